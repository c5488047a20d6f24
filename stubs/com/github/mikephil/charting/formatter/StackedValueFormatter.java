// Stand-in for MPAndroidChart: a value with a fixed count of decimals and a suffix. The charts
// here draw no stacked bars, so drawWholeStack changes nothing.
package com.github.mikephil.charting.formatter;

import java.util.Locale;

public class StackedValueFormatter extends ValueFormatter {
    private final String suffix;
    private final int decimals;

    public StackedValueFormatter(boolean drawWholeStack, String suffix, int decimals) {
        this.suffix = suffix;
        this.decimals = decimals;
    }

    @Override
    public String getFormattedValue(float value) {
        // No thousands grouping here; MPAndroidChart's pattern groups digits.
        return String.format(Locale.getDefault(), "%." + decimals + "f", value) + suffix;
    }
}
