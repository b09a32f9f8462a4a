// Stand-in for the ad service's interstitial: it loads no ad and shows none, so InterstitialHelperBase.show runs
// its action at once, whatever the timing.
package com.talvalia.anna.All.fayrouz2018;

import android.app.Activity;

final class NoAdInterstitial extends InterstitialHelperBase {

    @Override
    protected void load() {
    }

    @Override
    protected int getState() {
        return AdManager.actionTiming;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean isAvailable(Activity activity) {
        return false;
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }
}
