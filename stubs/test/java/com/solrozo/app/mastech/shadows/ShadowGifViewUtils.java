package com.solrozo.app.mastech.shadows;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native part of android-gif-drawable under Robolectric: its GIF decoder is a
 * native library that cannot load on the JVM. GifViewUtils.setResource answers false, so
 * GifImageView / GifImageButton fall back to ImageView's own drawable for the resource.
 * Applied to every run through src/test/resources/robolectric.properties.
 */
@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {

    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        return false;
    }
}
