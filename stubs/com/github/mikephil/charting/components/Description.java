// Stand-in for MPAndroidChart: the description text of a chart. Its size and colour only change
// the drawing, which the stand-in does not do.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setTextSize(float size) {
    }

    public void setTextColor(int color) {
    }
}
