/*
 * Checks that the About screen's three text lines match their string resources, that touching the
 * website line starts a view intent on that address, and that the Help screen's first child shows
 * the help text.
 */
package com.solrozo.app.mastech.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.solrozo.app.mastech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {

    @Test
    public void aboutShowsNameWebsiteCopyrightAndTouchOpensWebsite() {
        AboutActivity a = Robolectric.setupActivity(AboutActivity.class);
        TextView web = a.findViewById(R.id.about_line1);
        assertEquals(a.getString(R.string.app_name), ((TextView) a.findViewById(R.id.about_line0)).getText().toString());
        assertEquals(a.getString(R.string.company_website), web.getText().toString());
        assertEquals(a.getString(R.string.app_copyright), ((TextView) a.findViewById(R.id.about_line2)).getText().toString());

        // Only ACTION_DOWN is sent, with no ACTION_UP, so the website must open on the press
        // alone.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(a.getString(R.string.company_website), view.getDataString());
    }

    @Test
    public void helpShowsItsPage() {
        HelpActivity a = Robolectric.setupActivity(HelpActivity.class);
        // The page is found by its position, as the first child of the content view.
        TextView page = (TextView) ((android.view.ViewGroup) shadowOf(a).getContentView()).getChildAt(0);
        assertEquals(a.getString(R.string.settings_help_text), page.getText().toString());
    }
}
