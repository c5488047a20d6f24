// Stand-in for MPAndroidChart: the x axis. Position, label angle and granularity only change the
// drawing, which the stand-in does not do.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    public void setPosition(XAxisPosition position) {
    }

    public void setLabelRotationAngle(float angle) {
    }

    public void setGranularityEnabled(boolean enabled) {
    }
}
