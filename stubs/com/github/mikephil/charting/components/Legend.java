// Stand-in for MPAndroidChart: a chart's legend. Where and how it would be drawn changes nothing
// here, as the stand-in draws no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendVerticalAlignment {
        BOTTOM
    }

    public enum LegendHorizontalAlignment {
        CENTER, RIGHT
    }

    public enum LegendOrientation {
        HORIZONTAL
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
    }

    public void setOrientation(LegendOrientation orientation) {
    }

    public void setDrawInside(boolean drawInside) {
    }

    public void setFormSize(float size) {
    }

    public void setFormToTextSpace(float space) {
    }

    public void setXEntrySpace(float space) {
    }
}
