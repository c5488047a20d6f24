// Stand-in for MPAndroidChart: a pie chart view. Its shape, labels, offsets and rotation only
// change the drawing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

/**
 * Every setter here has an empty body and stores nothing, unlike MPAndroidChart, where each one
 * sets how the pie is drawn.
 */
public class PieChart extends Chart<PieData> {
    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawCenterText(boolean enabled) {
    }

    public void setDrawEntryLabels(boolean enabled) {
    }

    public void setEntryLabelColor(int color) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
    }

    public void setDrawMarkers(boolean enabled) {
    }

    public void setHoleRadius(float percent) {
    }

    public void setMaxAngle(float degrees) {
    }

    public void setRotationAngle(float degrees) {
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setExtraTopOffset(float offset) {
    }

    public void setExtraBottomOffset(float offset) {
    }

    public void setExtraLeftOffset(float offset) {
    }

    public void setExtraRightOffset(float offset) {
    }
}
