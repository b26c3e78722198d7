/*
 * Describes one parameter slot: its default value, maximum length, base, a volatile flag and an
 * affectedByFs flag, with the current value starting out as the default. typeOf maps any object to
 * a small type code, and getTypeCode applies it to the default value so callers can tell which
 * Java type the field carries.
 */
package com.tordefen.obdserverlibrary.params;

public class DataField {

    private final int maxLength; //maxlength allowed
    private final boolean volatileFlag;
    private final boolean affectedByFs;
    private final int base;
    private Object defaultValue; // default value to apply
    private Object current; //current value

    /**
     * Creates a datafield with defaultValue and maxLength.
     *
     * @param defaultValue
     * @param maxLength
     */
    public DataField(Object defaultValue, int maxLength, int base, boolean volatileFlag, boolean affectedbyFS) {
        super();
        this.defaultValue = defaultValue;
        this.maxLength = maxLength;
        this.volatileFlag = volatileFlag;
        this.affectedByFs = affectedbyFS;
        this.base = base;
        // The current value starts equal to the default, and this class never reassigns it
        // afterwards.
        current = defaultValue;
    }

    // type code: 0 null, 1 String, 2 Integer, 3 Long, 4 Float, 5 Boolean, 6 TextValue, 7 other
    protected static final int typeOf(Object obj) {
        // Null is tested first so it maps to 0; without this check it would fall through to 7,
        // since instanceof is false for null.
        if (obj == null) {
            return 0;
        } else if (obj instanceof String) {
            return 1;
        } else if (obj instanceof Integer) {
            return 2;
        } else if (obj instanceof Long) {
            return 3;
        } else if (obj instanceof Float) {
            return 4;
        } else if (obj instanceof Boolean) {
            return 5;
        } else if (obj instanceof TextValue) {
            return 6;
        } else {
            return 7;
        }
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public int getBase() {
        return base;
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    public boolean isVolatile() {
        return volatileFlag;
    }

    public boolean isAffectedByFs() {
        return affectedByFs;
    }

    /**
     * The type is taken from the default value, so a default of Integer 5 gives 2 and a null
     * default gives 0.
     */
    public int getTypeCode() {
        return typeOf(getDefaultValue());
    }

    @Override
    public String toString() {
        return "DataField, defaultValue=" + defaultValue + " ,maxLength=" + maxLength + " ,base=" + base
                + " ,isVolatile=" + volatileFlag + " ,isAffectedbyFS=" + affectedByFs;
    }

}
