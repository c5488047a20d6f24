// Stand-in for MPAndroidChart: an axis. Its label formatter and fixed ends only change the drawing,
// which the stand-in does not do.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    public void setValueFormatter(ValueFormatter valueFormatter) {
    }

    public void setAxisMinimum(float min) {
    }

    public void setAxisMaximum(float max) {
    }
}
