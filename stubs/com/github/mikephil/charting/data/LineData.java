// Stand-in for MPAndroidChart: what a line chart shows.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class LineData extends ChartData<LineDataSet> {
    public LineData() {
        super(new ArrayList<LineDataSet>());
    }
}
