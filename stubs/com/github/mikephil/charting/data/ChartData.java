// Stand-in for MPAndroidChart: what a chart shows, its data sets. The value formatter, value text
// colour and showing values only change the drawing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T> {
    protected final List<T> dataSets;

    protected ChartData(List<T> dataSets) {
        // Copies the list; MPAndroidChart keeps the caller's list itself.
        this.dataSets = new ArrayList<>(dataSets);
    }

    public void addDataSet(T dataSet) {
        dataSets.add(dataSet);
    }

    public T getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /** Nothing is derived from the entries here, so there is nothing to recompute. */
    public void notifyDataChanged() {
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
    }

    public void setValueTextColor(int color) {
    }

    public void setDrawValues(boolean enabled) {
    }
}
