package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Stands in for AChartEngine (not served by Maven Central): the view that draws a line chart of
 * its dataset with its renderer, remembers the last touch for picking a point, and zooms on a
 * pinch when the renderer allows it.
 */
public class GraphicalView extends View {

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final ScaleGestureDetector mScaleDetector;
    private float mTouchX, mTouchY;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mRenderer.zoom(detector.getScaleFactor());
                invalidate();
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRenderer.draw(canvas, mDataset, getWidth(), getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchX = event.getX();
            mTouchY = event.getY();
        }
        mScaleDetector.onTouchEvent(event);
        super.onTouchEvent(event);
        return true;
    }

    /** The point nearest to the last touch, or null when none lies within the selectable buffer. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        return mRenderer.getSeriesAndPointAt(mDataset, mTouchX, mTouchY, getWidth(), getHeight());
    }

    /** The last touch in chart values {x, y}; the chart has one scale, 0. */
    public double[] toRealPoint(int scale) {
        return mRenderer.toRealPoint(mTouchX, mTouchY, getWidth(), getHeight());
    }

    /** The view drawn into a new bitmap of its size, or null before it has a size. */
    public Bitmap toBitmap() {
        if (getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
