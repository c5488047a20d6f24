// Stand-in for MPAndroidChart: what a pie chart shows, one data set.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class PieData extends ChartData<PieDataSet> {
    public PieData() {
        super(new ArrayList<PieDataSet>());
    }

    public PieData(PieDataSet dataSet) {
        this();
        setDataSet(dataSet);
    }

    public void setDataSet(PieDataSet dataSet) {
        dataSets.clear();
        dataSets.add(dataSet);
    }
}
