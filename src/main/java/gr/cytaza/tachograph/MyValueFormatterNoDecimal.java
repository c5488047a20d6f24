/*
 * Formats a chart value with grouping separators and no decimals, then appends the suffix.
 * DecimalFormat rounds half-even, so with " %" the value 2.5f gives "2 %" and 3.5f gives "4 %".
 */
package gr.cytaza.tachograph;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

/**
 * Chart value/axis formatter: the value rounded to a whole number, followed by the suffix
 * (e.g. " %").
 */
public class MyValueFormatterNoDecimal extends ValueFormatter {

    private final DecimalFormat mFormat = new DecimalFormat("###,###,##0");
    private final String suffix;

    public MyValueFormatterNoDecimal(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public String getFormattedValue(float value) {
        return mFormat.format(value) + suffix;
    }
}
