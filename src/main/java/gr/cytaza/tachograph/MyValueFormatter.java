/*
 * Formats a chart value with grouping separators and exactly one decimal, then appends the suffix.
 * For example, 1234.56f with " kw" gives "1,234.6 kw" where the locale groups with commas.
 */
package gr.cytaza.tachograph;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

/**
 * Chart value/axis formatter: the value with one decimal, followed by the suffix (e.g. " kw").
 */
public class MyValueFormatter extends ValueFormatter {

    private final DecimalFormat mFormat = new DecimalFormat("###,###,##0.0");
    private final String suffix;

    public MyValueFormatter(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public String getFormattedValue(float value) {
        return mFormat.format(value) + suffix;
    }
}
