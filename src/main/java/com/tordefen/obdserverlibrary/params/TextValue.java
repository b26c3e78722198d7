/*
 * Wraps a piece of text, given directly or as an int's decimal form, and hands it back from
 * toString.
 */
package com.tordefen.obdserverlibrary.params;

public class TextValue {

    private String text;

    public TextValue(int value) {
        this.text = new Integer(value).toString();
    }

    public TextValue(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
