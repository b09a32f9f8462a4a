// Stand-in for the ad service, which can't be had here: it loads no ad, so a screen's contentAdLayout stays empty
// and the action behind an interstitial runs at once, at whichever ActionTiming is set.
package com.talvalia.anna.All.fayrouz2018;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    /** When the action behind an interstitial runs. */
    static int actionTiming = ActionTiming.ON_DISMISS;
    private static InterstitialHelperBase interstitial;

    private AdManager() {
    }

    /** Loads a banner into the screen's ad layout: there is none, so the layout stays empty. */
    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    /** Loads a fresh banner when a screen comes back: there is none. */
    public static void refresh() {
    }

    /** The interstitial shown before the launcher opens a screen; the first call joins its audio receiver. */
    public static InterstitialHelperBase interstitial(Activity activity) {
        if (interstitial == null) {
            InterstitialHelperBase.appContext = activity.getApplicationContext();
            InterstitialHelperBase.registerAudioReceiver(InterstitialHelperBase.appContext);
            interstitial = new NoAdInterstitial();
            interstitial.load();
        }
        return interstitial;
    }

    /** The interstitial has had its turn: the next one is loaded. */
    static void onInterstitialHandled() {
        interstitial.load();
    }
}
