// Stand-in for MPAndroidChart: the description text of a chart. Its text, size and colour only
// change the drawing, which the stand-in does not do.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    public void setText(String text) {
    }

    public void setTextSize(float size) {
    }

    public void setTextColor(int color) {
    }
}
