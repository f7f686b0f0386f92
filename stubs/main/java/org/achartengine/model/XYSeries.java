package org.achartengine.model;

import java.util.ArrayList;

/** Stands in for AChartEngine (not served by Maven Central): one line of (x, y) points, in the order added. */
public class XYSeries {

    private final ArrayList<Double> mX = new ArrayList<>();
    private final ArrayList<Double> mY = new ArrayList<>();

    /** The title would name the series in a legend; this stand-in draws no legend. */
    public XYSeries(String title) {
    }

    public void add(double x, double y) {
        mX.add(x);
        mY.add(y);
    }

    public void clear() {
        mX.clear();
        mY.clear();
    }

    public int getItemCount() {
        return mX.size();
    }

    public double getX(int index) {
        return mX.get(index);
    }

    public double getY(int index) {
        return mY.get(index);
    }
}
