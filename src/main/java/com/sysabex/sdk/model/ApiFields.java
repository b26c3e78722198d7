/*
 * String constants for field names such as "point", "element" and "parent", followed by names for
 * kinds of UI element.
 */
package com.sysabex.sdk.model;

public class ApiFields {
    public static final String POINT = "point";
    public static final String ELEMENT = "element";
    public static final String TYPE = "type";
    public static final String ID = "id";
    public static final String TEXT = "text";
    public static final String TITLE = "title";
    public static final String ORIENTATION = "orientation";
    public static final String ACTION = "action";
    public static final String PARENT = "parent";

    /**
     * From here the constants name element kinds rather than fields.
     */
    public static final String BUTTON = "button";
    public static final String TEXT_VIEW = "text_view";
    public static final String CHECK_BOX = "check_box";
    public static final String LIST_ITEM = "list_item";
    public static final String EDIT_TEXT = "edit_text";
    public static final String CUSTOM_VIEW = "custom";

}
