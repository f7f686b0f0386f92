/*
 * Sizes and places views as fractions of a 9:16 portrait box fitted inside the screen, instead of
 * the raw screen, so layouts keep the same proportions on screens of other shapes. The constructor
 * fits the box once from the display metrics. Every other method multiplies a fraction by the box
 * width or height, truncates the result to whole pixels and writes it into a view's layout
 * parameters or text size.
 */
package com.jaltabex.slidingmenu.demo.view;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ScreenAdjustUtils {
    private int dispWidth;
    private int dispHeigth;

    public ScreenAdjustUtils(DisplayMetrics dm) {
        System.out.println("ini x:" + dm.widthPixels + " y:" + dm.heightPixels);

        // The width-to-height ratio decides which side limits the box. At or above 9/16 = 0.5625
        // the height is kept; below it the width is kept. A 1080x2340 screen gives 0.46, so the
        // box is 1080x1920. A 1920x1080 screen keeps the height of 1080 and gets 1080*9/16 = 607
        // as the width, since the multiply comes before the integer divide.
        float m = (float) dm.widthPixels / dm.heightPixels;
        System.out.println("m:" + m);

        // 按 9:16 比例计算可用显示区域
        if (m >= 0.5625) {
            dispHeigth = dm.heightPixels;
            dispWidth = dispHeigth * 9 / 16;
            System.out.println("p1");
        } else {
            dispWidth = dm.widthPixels;
            dispHeigth = dispWidth * 16 / 9;
            System.out.println("p2");
        }

        System.out.println("adj x:" + dispWidth + " y:" + dispHeigth);
    }

    /**
     * The view must already sit in a RelativeLayout with its params set, or the cast fails. The
     * existing params object is kept, so its margins and rules stay. An x_scale of 0.5 on a
     * 1080-wide box gives 540 px.
     */
    public void viewSizeSet(float x_scale, float y_scale, View view) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.width = (int) (dispWidth * x_scale);
        params.height = (int) (dispHeigth * y_scale);
        view.setLayoutParams(params);

    }
    /**
     * Same as viewSizeSet, for views whose params are LinearLayout ones.
     */
    public void viewSizeSetLine(float x_scale, float y_scale, View view) {

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = (int) (dispWidth * x_scale);
        params.height = (int) (dispHeigth * y_scale);
        view.setLayoutParams(params);

    }


    /**
     * Replaces the layout's params with fresh LinearLayout ones, so margins or gravity set earlier
     * are lost. This suits a layout whose parent is a LinearLayout.
     */
    public void linearLayoutSizeSet(float x_scale, float y_scale, LinearLayout layout) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.width = (int) (dispWidth * x_scale);
        params.height = (int) (dispHeigth * y_scale);
        layout.setLayoutParams(params);

    }

    public void relativeLayoutSizeSet(float x_scale, float y_scale, RelativeLayout layout) {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.width = (int) (dispWidth * x_scale);
        params.height = (int) (dispHeigth * y_scale);
        layout.setLayoutParams(params);

    }

    /**
     * Gives a LinearLayout RelativeLayout params, for a LinearLayout that sits inside a
     * RelativeLayout; like the two methods above, it drops earlier params.
     */
    public void relativeLayoutSizeSetL(float x_scale, float y_scale, LinearLayout layout) {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.width = (int) (dispWidth * x_scale);
        params.height = (int) (dispHeigth * y_scale);
        layout.setLayoutParams(params);

    }


    /**
     * Margins scale with the box as well: top and bottom from its height, left and right from its
     * width. Each method keeps the view's other params.
     */
    public void viewAwayFromTop(float y_scale, View view) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.topMargin = (int) (dispHeigth * y_scale);
        view.setLayoutParams(params);

    }

    public void viewAwayFromBottom(float y_scale, View view) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.bottomMargin = (int) (dispHeigth * y_scale);
        view.setLayoutParams(params);

    }

    public void viewAwayFromLeft(float x_scale, View view) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin = (int) (dispWidth * x_scale);
        view.setLayoutParams(params);

    }

    public void viewAwayFromRight(float x_scale, View view) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.rightMargin = (int) (dispWidth * x_scale);
        view.setLayoutParams(params);

    }



    /**
     * Sets the text size in raw pixels from the box height, so the user's font scale is not
     * applied: 0.03 on a 1920-high box gives 57 px.
     */
    public void textViewTextSizeSet(float y_scale, TextView textView) {

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (dispHeigth * y_scale));

    }

    public void buttonTextSizeSet(float y_scale, Button button) {

        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (dispHeigth * y_scale));

    }



}
