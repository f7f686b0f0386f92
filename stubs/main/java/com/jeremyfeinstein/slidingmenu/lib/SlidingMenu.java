package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Stands in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which Maven Central does
 * not serve. The menu (behind view) and the content sit side by side in one row: the menu shows at
 * the left, as wide as the screen less the behind offset, and hides again. It opens and closes at
 * once, without a slide.
 */
public class SlidingMenu extends LinearLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout mMenu;
    private final FrameLayout mContent;
    private int mBehindOffset;
    private int mShadowWidth;
    private Drawable mShadowDrawable;

    public SlidingMenu(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        mMenu = new FrameLayout(context);
        mMenu.setVisibility(View.GONE);
        addView(mMenu, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        mContent = new FrameLayout(context);
        addView(mContent, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    public void setContent(View view) {
        mContent.removeAllViews();
        mContent.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        mMenu.removeAllViews();
        mMenu.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The menu is on the left, the only side this stand-in has. */
    public void setMode(int mode) {
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(Drawable d) {
        mShadowDrawable = d;
        invalidate();
    }

    /** The content keeps this much width visible while the menu shows. */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** The menu opens at once, so there is no slide to fade. */
    public void setFadeDegree(float degree) {
    }

    /** No touch gesture opens this menu: only toggle() and showContent() move it. */
    public void setTouchModeAbove(int mode) {
    }

    /** The menu opens at once, so there is no slide to scroll it with. */
    public void setBehindScrollScale(float scale) {
    }

    public void showContent() {
        mMenu.setVisibility(View.GONE);
    }

    public void toggle() {
        mMenu.setVisibility(mMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMenu.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The shadow lies along the content's left edge, over the menu.
        if (mShadowDrawable != null && mMenu.getVisibility() == View.VISIBLE) {
            int edge = mContent.getLeft();
            mShadowDrawable.setBounds(edge - mShadowWidth, 0, edge, getHeight());
            mShadowDrawable.draw(canvas);
        }
    }
}
