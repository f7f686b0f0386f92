package org.achartengine.model;

/** Stands in for AChartEngine (not served by Maven Central): the chart point picked by a touch. */
public class SeriesSelection {

    private final int mSeriesIndex;
    private final int mPointIndex;
    private final double mXValue;

    public SeriesSelection(int seriesIndex, int pointIndex, double xValue) {
        mSeriesIndex = seriesIndex;
        mPointIndex = pointIndex;
        mXValue = xValue;
    }

    public int getSeriesIndex() {
        return mSeriesIndex;
    }

    public int getPointIndex() {
        return mPointIndex;
    }

    public double getXValue() {
        return mXValue;
    }
}
