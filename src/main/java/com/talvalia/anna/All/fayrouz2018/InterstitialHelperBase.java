/*
 * Base for interstitial helpers that decides when a caller's action runs relative to showing the
 * interstitial. show() stores the action, and the subclass's getState() value picks the moment:
 * before the show attempt, after it or on its failure, or later through onFailedState() or
 * onDismissedState(). A separate static broadcast receiver records the current audio item when
 * playback pauses.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * Holds the item captured from the last Paused broadcast that arrived while waitingForItem was
     * set.
     */
    static AudioItem currentItem;
    /**
     * Set elsewhere; the receiver fills currentItem only while this is true, then clears it, so
     * only one Paused broadcast is captured.
     */
    static boolean waitingForItem;
    static boolean awaitingFlag;
    static Context appContext;
    /**
     * At most one receiver is registered at a time; null means none is registered.
     */
    private static AudioServiceReceiver audioReceiver;
    boolean active = true;
    /**
     * The action from the latest show() call; it is cleared after it runs, so it cannot run twice.
     */
    private Runnable pendingAction;

    /**
     * Does nothing if a receiver already exists, so repeated calls do not register duplicates.
     */
    static void registerAudioReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even if unregistering threw, so a later register call creates a new
            // receiver.
            audioReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract void load();

    protected abstract int getState();

    protected abstract boolean isLoaded();

    protected abstract boolean isAvailable(Activity activity);

    protected abstract boolean tryShow(Activity activity);

    /**
     * Returns the result of tryShow; a false result also runs the action right away, so the
     * caller's action is not lost.
     */
    public final boolean show(Activity activity, Runnable action) {
        this.pendingAction = action;
        // With BEFORE_SHOW the action runs and is cleared here, so the later check below finds
        // nothing to run.
        if (this.getState() == ActionTiming.BEFORE_SHOW) {
            this.runPendingAction();
            AdManager.onInterstitialHandled();
        }
        boolean success = this.tryShow(activity);
        // For ON_FAILURE or ON_DISMISS, a successful show leaves the action stored for the
        // callbacks below.
        if (!success || this.getState() == ActionTiming.AFTER_SHOW) {
            this.runPendingAction();
            AdManager.onInterstitialHandled();
        }
        return success;
    }

    protected void onClosed() {
        // Do nothing. Override if needed.
    }

    protected final void onFailedState() {
        // ON_DISMISS also runs on failure, because no dismissal will follow a failed show.
        if (this.getState() == ActionTiming.ON_FAILURE || this.getState() == ActionTiming.ON_DISMISS) {
            this.runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    protected final void onDismissedState() {
        if (this.getState() == ActionTiming.ON_DISMISS) {
            this.runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");

                    // The extra must hold the exact name of a PlaybackState constant, or valueOf
                    // throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        case Paused:
                            // Only Paused is handled; every other state is ignored.
                            if (waitingForItem) {
                                currentItem = intent.getParcelableExtra("com.talvalia.anna.All.fayrouz2018.extra.CURRENT_ITEM");
                                waitingForItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }

}
