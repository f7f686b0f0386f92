package org.achartengine.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYSeries;

/**
 * Stands in for AChartEngine (not served by Maven Central): how one series is drawn, its line,
 * its points, the values written over them and the point marked by a touch.
 */
public class XYSeriesRenderer {

    private int mColor = Color.BLUE;
    private PointStyle mPointStyle = PointStyle.CIRCLE;
    private boolean mFillPoints;
    private float mLineWidth = 1;
    private boolean mDisplayChartValues;
    private float mChartValuesTextSize = 10;
    private int mChartValuesTextColor = Color.WHITE;
    private boolean mChartValuesWithXValue;
    private double mCurrentTouchXValue = Double.NaN;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void setColor(int color) {
        mColor = color;
    }

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setDisplayChartValues(boolean display) {
        mDisplayChartValues = display;
    }

    public void setChartValuesTextSize(float size) {
        mChartValuesTextSize = size;
    }

    public void setChartValuesTextColor(int color) {
        mChartValuesTextColor = color;
    }

    /** Values are written as "x,y" instead of "y". */
    public void setChartValuesWithXValue(boolean withX) {
        mChartValuesWithXValue = withX;
    }

    /** Marks the point of this series whose x is nearest to the given x, with its value above it. */
    public void setCurrentTouchXValue(double x) {
        mCurrentTouchXValue = x;
    }

    /** Draws the series from the screen positions sx, sy of its points. */
    public void draw(Canvas canvas, XYSeries series, float[] sx, float[] sy, float pointSize, boolean displayValues) {
        int n = sx.length;
        mPaint.setColor(mColor);
        mPaint.setStrokeWidth(mLineWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        for (int i = 1; i < n; i++) {
            canvas.drawLine(sx[i - 1], sy[i - 1], sx[i], sy[i], mPaint);
        }
        mPaint.setStyle(mFillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
        for (int i = 0; i < n; i++) {
            if (mPointStyle == PointStyle.CIRCLE) {
                canvas.drawCircle(sx[i], sy[i], pointSize, mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mChartValuesTextColor);
        mPaint.setTextSize(mChartValuesTextSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        if (mDisplayChartValues || displayValues) {
            for (int i = 0; i < n; i++) {
                canvas.drawText(valueText(series, i), sx[i], sy[i] - pointSize - 4, mPaint);
            }
        }
        if (!Double.isNaN(mCurrentTouchXValue) && n > 0) {
            int nearest = 0;
            for (int i = 1; i < n; i++) {
                if (Math.abs(series.getX(i) - mCurrentTouchXValue) < Math.abs(series.getX(nearest) - mCurrentTouchXValue)) {
                    nearest = i;
                }
            }
            canvas.drawText(valueText(series, nearest), sx[nearest], sy[nearest] - pointSize - 8 - mChartValuesTextSize, mPaint);
            mPaint.setColor(mColor);
            canvas.drawCircle(sx[nearest], sy[nearest], pointSize + 6, mPaint);
        }
    }

    private String valueText(XYSeries series, int i) {
        String y = XYMultipleSeriesRenderer.label(series.getY(i));
        return mChartValuesWithXValue ? XYMultipleSeriesRenderer.label(series.getX(i)) + "," + y : y;
    }
}
