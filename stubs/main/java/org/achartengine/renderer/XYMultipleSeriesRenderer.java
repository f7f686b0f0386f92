package org.achartengine.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

import java.util.ArrayList;

/**
 * Stands in for AChartEngine (not served by Maven Central): the settings of a line chart (axis
 * ranges, margins, colours, labels) and its drawing. The plot area is the view less the margins;
 * x and y map linearly from the axis ranges onto it.
 */
public class XYMultipleSeriesRenderer {

    private final ArrayList<XYSeriesRenderer> mRenderers = new ArrayList<>();
    private int mBackgroundColor = Color.BLACK;
    private boolean mApplyBackgroundColor;
    private int mMarginsColor = Color.TRANSPARENT;
    private int[] mMargins = {20, 30, 10, 20}; // top, left, bottom, right
    private String mChartTitle = "";
    private float mChartTitleTextSize = 15;
    private String mXTitle = "";
    private String mYTitle = "";
    private float mAxisTitleTextSize = 12;
    private double mXMin = 0, mXMax = 1, mYMin = 0, mYMax = 1;
    private int mAxesColor = Color.LTGRAY;
    private int mLabelsColor = Color.LTGRAY;
    private int mXLabelsColor = Color.LTGRAY;
    private int mYLabelsColor = Color.LTGRAY;
    private int mGridColor = Color.TRANSPARENT;
    private float mLabelsTextSize = 10;
    private int mXLabels = 5, mYLabels = 5;
    private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
    private float mXAxisOffsetFromBottom;
    private float mPointSize = 3;
    private boolean mDisplayValues;
    private boolean mClickEnabled;
    private int mSelectableBuffer = 15;
    private boolean mZoomEnabled;
    private double mZoomInLimitX;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    /** Fills the plot area, when setApplyBackgroundColor(true). */
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    /** Margins around the plot area: top, left, bottom, right. */
    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public void setChartTitle(String title) {
        mChartTitle = title;
    }

    public void setChartTitleTextSize(float size) {
        mChartTitleTextSize = size;
    }

    public void setXTitle(String title) {
        mXTitle = title;
    }

    public void setYTitle(String title) {
        mYTitle = title;
    }

    public void setAxisTitleTextSize(float size) {
        mAxisTitleTextSize = size;
    }

    /** This stand-in draws no legend. */
    public void setShowLegend(boolean show) {
    }

    /** This stand-in draws no legend. */
    public void setLegendTextSize(float size) {
    }

    public void setXAxisMin(double min) {
        mXMin = min;
    }

    public void setXAxisMax(double max) {
        mXMax = max;
    }

    public void setYAxisMin(double min) {
        mYMin = min;
    }

    public void setYAxisMax(double max) {
        mYMax = max;
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    /** Colour of the chart and axis titles. */
    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    /** The chart has one y scale, 0. */
    public void setYLabelsColor(int scale, int color) {
        mYLabelsColor = color;
    }

    /** Grid lines at the labels, in this colour (none while transparent). */
    public void setGridColor(int color) {
        mGridColor = color;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    /** Number of steps between x labels; labels go at both ends of the range and between. */
    public void setXLabels(int count) {
        mXLabels = count;
    }

    public void setYLabels(int count) {
        mYLabels = count;
    }

    public void setYLabelsAlign(Paint.Align align) {
        mYLabelsAlign = align;
    }

    /** Where the x axis lies, as a part of the plot height above its bottom (0.5: the middle). */
    public void setXAxisOffsetFromBottom(float offset) {
        mXAxisOffsetFromBottom = offset;
    }

    public void setPointSize(float size) {
        mPointSize = size;
    }

    /** Writes each point's value over it, for every series. */
    public void setDisplayValues(boolean display) {
        mDisplayValues = display;
    }

    /** Lets a touch pick the nearest point (GraphicalView.getCurrentSeriesAndPoint). */
    public void setClickEnabled(boolean enabled) {
        mClickEnabled = enabled;
    }

    /** How far from a point, in pixels, a touch still picks it. */
    public void setSelectableBuffer(int buffer) {
        mSelectableBuffer = buffer;
    }

    /** Lets a pinch on the chart zoom both axes. */
    public void setZoomEnabled(boolean enabled) {
        mZoomEnabled = enabled;
    }

    /** The smallest x range a zoom in can reach. */
    public void setZoomInLimitX(double limit) {
        mZoomInLimitX = limit;
    }

    /** Scales both axis ranges about their middles: a factor above 1 zooms in. */
    public void zoom(float factor) {
        if (!mZoomEnabled || factor <= 0) {
            return;
        }
        double xSpan = Math.max((mXMax - mXMin) / factor, mZoomInLimitX);
        double xMid = (mXMin + mXMax) / 2, yMid = (mYMin + mYMax) / 2;
        double ySpan = (mYMax - mYMin) / factor;
        mXMin = xMid - xSpan / 2;
        mXMax = xMid + xSpan / 2;
        mYMin = yMid - ySpan / 2;
        mYMax = yMid + ySpan / 2;
    }

    /** The chart point (x, y) at the view position (px, py) in a view of width w and height h. */
    public double[] toRealPoint(float px, float py, int w, int h) {
        float left = mMargins[1], top = mMargins[0];
        float right = w - mMargins[3], bottom = h - mMargins[2];
        double x = mXMin + (px - left) / (right - left) * (mXMax - mXMin);
        double y = mYMin + (bottom - py) / (bottom - top) * (mYMax - mYMin);
        return new double[]{x, y};
    }

    private float screenX(double x, int w) {
        float left = mMargins[1], right = w - mMargins[3];
        return (float) (left + (x - mXMin) / (mXMax - mXMin) * (right - left));
    }

    private float screenY(double y, int h) {
        float top = mMargins[0], bottom = h - mMargins[2];
        return (float) (bottom - (y - mYMin) / (mYMax - mYMin) * (bottom - top));
    }

    /** The point nearest to the view position (px, py), if click is enabled and it lies within the selectable buffer; else null. */
    public SeriesSelection getSeriesAndPointAt(XYMultipleSeriesDataset dataset, float px, float py, int w, int h) {
        SeriesSelection best = null;
        double bestDistance = mSelectableBuffer;
        for (int s = 0; mClickEnabled && s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double d = Math.hypot(screenX(series.getX(i), w) - px, screenY(series.getY(i), h) - py);
                if (d <= bestDistance) {
                    bestDistance = d;
                    best = new SeriesSelection(s, i, series.getX(i));
                }
            }
        }
        return best;
    }

    /** Draws the chart of the dataset in a view of width w and height h. */
    public void draw(Canvas canvas, XYMultipleSeriesDataset dataset, int w, int h) {
        float left = mMargins[1], top = mMargins[0];
        float right = w - mMargins[3], bottom = h - mMargins[2];
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mMarginsColor);
        canvas.drawRect(0, 0, w, top, mPaint);
        canvas.drawRect(0, bottom, w, h, mPaint);
        canvas.drawRect(0, top, left, bottom, mPaint);
        canvas.drawRect(right, top, w, bottom, mPaint);
        if (mApplyBackgroundColor) {
            mPaint.setColor(mBackgroundColor);
            canvas.drawRect(left, top, right, bottom, mPaint);
        }

        float axisY = bottom - mXAxisOffsetFromBottom * (bottom - top);
        mPaint.setStrokeWidth(1);
        mPaint.setTextSize(mLabelsTextSize);
        for (int i = 0; i <= mXLabels; i++) {
            double x = mXMin + (mXMax - mXMin) * i / Math.max(mXLabels, 1);
            float sx = screenX(x, w);
            mPaint.setColor(mGridColor);
            canvas.drawLine(sx, top, sx, bottom, mPaint);
            mPaint.setColor(mXLabelsColor);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label(x), sx, axisY + mLabelsTextSize + 4, mPaint);
        }
        for (int i = 0; i <= mYLabels; i++) {
            double y = mYMin + (mYMax - mYMin) * i / Math.max(mYLabels, 1);
            float sy = screenY(y, h);
            mPaint.setColor(mGridColor);
            canvas.drawLine(left, sy, right, sy, mPaint);
            mPaint.setColor(mYLabelsColor);
            mPaint.setTextAlign(mYLabelsAlign);
            canvas.drawText(label(y), left - 4, sy + mLabelsTextSize / 3, mPaint);
        }
        mPaint.setColor(mAxesColor);
        canvas.drawLine(left, axisY, right, axisY, mPaint);
        canvas.drawLine(left, top, left, bottom, mPaint);

        mPaint.setColor(mLabelsColor);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(mChartTitleTextSize);
        canvas.drawText(mChartTitle == null ? "" : mChartTitle, w / 2f, mChartTitleTextSize, mPaint);
        mPaint.setTextSize(mAxisTitleTextSize);
        canvas.drawText(mXTitle == null ? "" : mXTitle, (left + right) / 2, h - 4, mPaint);
        canvas.drawText(mYTitle == null ? "" : mYTitle, mAxisTitleTextSize, (top + bottom) / 2, mPaint);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int s = 0; s < dataset.getSeriesCount() && s < mRenderers.size(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            int n = series.getItemCount();
            float[] sx = new float[n], sy = new float[n];
            for (int i = 0; i < n; i++) {
                sx[i] = screenX(series.getX(i), w);
                sy[i] = screenY(series.getY(i), h);
            }
            mRenderers.get(s).draw(canvas, series, sx, sy, mPointSize, mDisplayValues);
        }
        canvas.restore();
    }

    static String label(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(java.util.Locale.US, "%.2f", v);
    }
}
