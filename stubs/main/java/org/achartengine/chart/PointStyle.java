package org.achartengine.chart;

/** Stands in for AChartEngine (not served by Maven Central): the shape drawn at each point. */
public enum PointStyle {
    CIRCLE
}
