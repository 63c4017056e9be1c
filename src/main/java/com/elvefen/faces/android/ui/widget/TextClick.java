/*
 * Holds three plain values with no checks; nothing here ties the positions to the text or requires
 * start to come before end.
 */
package com.elvefen.faces.android.ui.widget;

/**
 * One clickable name found in a WordClickTextView's text: the name and where it starts and ends.
 */
public class TextClick {

    private String text;
    /**
     * Both positions stay 0 until they are set.
     */
    private int startPosition;
    private int endPosition;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(int endPosition) {
        this.endPosition = endPosition;
    }
}
