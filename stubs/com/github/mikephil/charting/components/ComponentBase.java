// Stand-in for MPAndroidChart: a part of a chart (axis, legend, description); turning it off only
// changes the drawing.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    public void setEnabled(boolean enabled) {
    }
}
