/*
 * Sizes and positions views as fractions of a 9:16 portrait reference box fitted inside the
 * screen. The constructor derives that box once from the display metrics into dispWidth and
 * dispHeigth. Every other method multiplies a fraction by one of them and writes the truncated
 * pixel result into layout params or a text size. Widths and left/right margins scale with
 * dispWidth; heights, top/bottom margins and text sizes scale with dispHeigth.
 */
package com.solrozo.app.mastech.main.view;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ScreenAdjustUtils {

    /**
     * Reference box in pixels, never larger than the screen in either direction.
     */
    private int dispWidth, dispHeigth;


    public ScreenAdjustUtils(DisplayMetrics metrics) {


        System.out.println("ini x:" + metrics.widthPixels + " y:" + metrics.heightPixels);
        // The width-to-height ratio is compared with 9/16 to decide which side limits the box.
        float m = (float) metrics.widthPixels / (float) metrics.heightPixels;


        System.out.println("m:" + m);
        // Screens as wide as 9:16 or wider keep the full height: a 1920x1080 landscape screen
        // gives height 1080 and width 1080*9/16 = 607. Taller screens keep the full width:
        // 1080x2400 gives width 1080 and height 1080*16/9 = 1920.
        if (m >= 9f / 16f) {
            dispHeigth = metrics.heightPixels;
            dispWidth = metrics.heightPixels * 9 / 16;
            System.out.println("p1");

        } else {
            dispWidth = metrics.widthPixels;
            dispHeigth = metrics.widthPixels * 16 / 9;
            System.out.println("p2");

        }

        System.out.println("adj x:" + dispWidth + " y:" + dispHeigth);

    }

    /**
     * v must already hold RelativeLayout.LayoutParams, which fails the cast for any other params
     * type. For example, wi 0.5 on a 1080-wide box gives 540px.
     */
    public void viewSizeSet(float wi, float hi, View v) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();

        params.width = (int) (dispWidth * wi);
        params.height = (int) (dispHeigth * hi);

        v.setLayoutParams(params);
    }

    /**
     * Same as viewSizeSet, but v's existing params must be LinearLayout.LayoutParams.
     */
    public void viewSizeSetLine(float wi, float hi, View v) {

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();

        params.width = (int) (dispWidth * wi);
        params.height = (int) (dispHeigth * hi);

        v.setLayoutParams(params);
    }

    public void linearLayoutSizeSet(float wi, float hi, LinearLayout ll) {

        // Builds fresh params instead of editing the current ones, so any margins, weight or
        // gravity set earlier on ll are dropped.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        params.width = (int) (dispWidth * wi);
        params.height = (int) (dispHeigth * hi);

        ll.setLayoutParams(params);
    }

    public void relativeLayoutSizeSet(float wi, float hi, RelativeLayout rl) {

        // Fresh params also drop any existing margins and relative rules such as alignment or
        // placement below another view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        params.width = (int) (dispWidth * wi);
        params.height = (int) (dispHeigth * hi);

        rl.setLayoutParams(params);
    }

    /**
     * Gives a LinearLayout RelativeLayout params, for a LinearLayout placed inside a
     * RelativeLayout; existing rules are replaced in the same way.
     */
    public void relativeLayoutSizeSetL(float wi, float hi, LinearLayout ll) {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        params.width = (int) (dispWidth * wi);
        params.height = (int) (dispHeigth * hi);

        ll.setLayoutParams(params);
    }


    /**
     * Top margin as a fraction of the box height. All four margin methods need existing
     * RelativeLayout.LayoutParams and leave the other margins unchanged.
     */
    public void viewAwayFromTop(float top, View v) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();

        params.topMargin = (int) (dispHeigth * top);
        v.setLayoutParams(params);
    }

    public void viewAwayFromBottom(float bot, View v) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();

        params.bottomMargin = (int) (dispHeigth * bot);
        v.setLayoutParams(params);
    }

    public void viewAwayFromLeft(float left, View v) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();

        params.leftMargin = (int) (dispWidth * left);
        v.setLayoutParams(params);
    }

    public void viewAwayFromRight(float right, View v) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();

        params.rightMargin = (int) (dispWidth * right);
        v.setLayoutParams(params);
    }

    /**
     * Text size in raw pixels from the box height, e.g. 0.03 of 1920 gives 57px, so text scales
     * with the box and not with the user's font scale.
     */
    public void textViewTextSizeSet(float size, TextView t) {

        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (dispHeigth * size));
    }

    public void buttonTextSizeSet(float size, Button t) {

        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (dispHeigth * size));
    }

}
