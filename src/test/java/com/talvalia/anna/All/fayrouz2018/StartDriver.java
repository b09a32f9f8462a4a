/*
 * Drives the app by hand. It can first store a player type in the app's preferences, then starts
 * the app at the launcher and prints its screen. After that it prints the output of each step from
 * the steps property, in order.
 */
package com.talvalia.anna.All.fayrouz2018;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app from its launcher icon under Robolectric and applies the steps given in -Dsteps
 * (separated by ';', see Host), printing what the screen shows after each. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDriver {
    @Test
    public void run() {
        String playerType = System.getProperty("playerType");
        // The value is committed before Host.start, so it is already stored when the app starts.
        if (playerType != null) {
            // The player type is a setting of the device's user: PODCAST keeps remote tracks in the download cache.
            RuntimeEnvironment.getApplication().getSharedPreferences(PodcastPreferences.PREFS_NAME, 0).edit()
                    .putString(PodcastPreferences.PLAYER_TYPE, playerType).commit();
        }
        Host host = Host.start();
        System.out.println("== start\n" + host.screen());
        String steps = System.getProperty("steps", "");
        // Blank pieces are skipped, so an unset property or "a;;b;" runs only the steps that are
        // named.
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("== " + step.trim() + "\n" + host.step(step.trim()));
            }
        }
    }
}
