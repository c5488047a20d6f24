// Stand-in for MPAndroidChart: the points of a line chart. Filling under the line only changes
// the drawing.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setDrawFilled(boolean filled) {
    }
}
