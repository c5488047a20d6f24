// Stand-in for MPAndroidChart: a series of entries. Its label, colours, value text and icons only
// change the drawing, which the stand-in does not do.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class DataSet<T extends Entry> {
    private List<T> values;

    protected DataSet(List<T> values, String label) {
        // Null stays null here; MPAndroidChart puts an empty list in its place.
        this.values = values;
    }

    public void setValues(List<T> values) {
        this.values = values;
    }

    public List<T> getValues() {
        return values;
    }

    public void setColor(int color) {
    }

    public void setColors(List<Integer> colors) {
    }

    public void setColors(int[] colors) {
    }

    public void setDrawValues(boolean enabled) {
    }

    public void setDrawIcons(boolean enabled) {
    }

    public void setValueTextSize(float size) {
    }
}
