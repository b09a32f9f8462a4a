package com.talvalia.anna.All.fayrouz2018;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its launcher icon under Robolectric and applies the steps given in -Dsteps
 * (separated by ';', see Host), printing what the screen shows after each. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDriver {
    @Test
    public void run() {
        Host host = Host.start();
        System.out.println("== start\n" + host.screen());
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("== " + step.trim() + "\n" + host.step(step.trim()));
            }
        }
    }
}
