/*
 * Two static calls take an activity and a layout and change nothing, so a screen's ad layout stays
 * empty; the private constructor prevents instances.
 */
package com.mivorio.dev380672.app500318;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which is not part of this app and is not rebuilt. loadAd and reset
 * keep the calls of the screens working and do nothing: the ad layout stays empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void reset() {
    }
}
