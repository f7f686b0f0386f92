package com.jeremyfeinstein.slidingmenu.lib.app;

import androidx.fragment.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Stands in for the SlidingMenu library's SlidingFragmentActivity (not served by Maven Central):
 * an androidx FragmentActivity whose content view and behind (menu) view are held side by side in
 * one SlidingMenu.
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
        }
        return mSlidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        getSlidingMenu().setContent(getLayoutInflater().inflate(layoutResID, null));
        super.setContentView(getSlidingMenu());
    }

    public void setBehindContentView(int layoutResID) {
        getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, null));
    }

    public void toggle() {
        getSlidingMenu().toggle();
    }
}
