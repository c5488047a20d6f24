// Stand-in for MPAndroidChart: turns a chart value (or an axis position) into its label.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public abstract String getFormattedValue(float value);
}
