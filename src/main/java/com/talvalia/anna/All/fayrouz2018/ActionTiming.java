/*
 * Holds the int codes for when an interstitial's action runs; the private constructor keeps the
 * class from ever being instantiated.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * When the action behind an interstitial runs, as InterstitialHelperBase.getState() gives it.
 */
public final class ActionTiming {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_FAILURE = 2;
    public static final int ON_DISMISS = 3;

    private ActionTiming() {
    }
}
