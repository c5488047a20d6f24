// Stand-in for MPAndroidChart: what a bar chart shows.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike MPAndroidChart's BarData, this stub has no bar width setting.
 */
public class BarData extends ChartData<IBarDataSet> {
    public BarData() {
        super(new ArrayList<IBarDataSet>());
    }

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public BarData(BarDataSet dataSet) {
        super(Collections.<IBarDataSet>singletonList(dataSet));
    }
}
