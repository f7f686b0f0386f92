package org.achartengine.model;

import java.util.ArrayList;

/** Stands in for AChartEngine (not served by Maven Central): the series a chart draws, in order. */
public class XYMultipleSeriesDataset {

    private final ArrayList<XYSeries> mSeries = new ArrayList<>();

    public void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public void removeSeries(XYSeries series) {
        mSeries.remove(series);
    }

    public int getSeriesCount() {
        return mSeries.size();
    }

    public XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }
}
