package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Description (Maven Central doesn't serve the library): keeps the
 * description text; BarChart does not draw it.
 */
public class Description extends ComponentBase {

    /**
     * Starts empty, unlike MPAndroidChart's "Description Label".
     */
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
