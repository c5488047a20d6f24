// Stand-in for MPAndroidChart: one point of a chart; it keeps its value y (x only places it).
package com.github.mikephil.charting.data;

public class Entry {
    private final float y;

    public Entry(float x, float y) {
        this.y = y;
    }

    public float getY() {
        return y;
    }
}
