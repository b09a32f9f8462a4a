/*
 * Checks, through the Host helper, what the launcher sends out of the app and what the app sets up
 * on its own. It covers the store link and its web fallback, the events logged when the app
 * starts, the attributes that the custom views read from a layout, and the screen that the
 * interstitial opens at each action timing. host.step taps a target by its shown text or performs
 * a named step. host.outside keeps the intents that left the app, in the order they were sent.
 * Each test starts its own Host.
 */
package com.talvalia.anna.All.fayrouz2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The store path shared by both links; only the scheme and host in front of it differ.
     */
    private static final String DETAILS = "details?id=com.talvalia.anna.All.fayrouz2018";

    @Test
    public void marketLinkOpensTheStoreAndFallsBackToItsWebPage() {
        Host host = Host.start();
        host.step("More apps");
        // Nothing checks whether an activity resolves the intent yet, so the first press leaves
        // with the market scheme.
        assertEquals("market://" + DETAILS, host.outside.get(0).getDataString());

        // Without a store app the link opens the store's web page.
        String web = "http://play.google.com/store/apps/" + DETAILS;
        // From here Robolectric starts only intents that a registered activity resolves, so the
        // market link can no longer open and only the web link, given a browser below, can.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        host.step("More apps");
        // Index 1 holds the web link, so the market attempt that could not start was not added
        // between the two entries.
        assertEquals(web, host.outside.get(1).getDataString());
    }

    @Test
    public void theAppStartStartsTheAnalyticsSession() {
        Host.start();
        // Starting the app alone must log both events; the launch event carries the package name
        // as its one parameter.
        assertTrue(com.flurry.android.a.events().contains("session_start"));
        assertTrue(com.flurry.android.a.events().contains(
                "app_launch {package_name=com.talvalia.anna.All.fayrouz2018}"));
    }

    @Test
    public void customViewsTakeTheirAttributes() {
        // Inflated without a parent, so the root is the layout's own top view, which is cast to
        // SlidingPanel below.
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.custom_views_example, null);
        TintableImageView tinted = root.findViewById(R.id.example_tinted);
        // Compared with equals against a newly built filter, so both the colour and the SRC_IN
        // mode must match the layout's tint attribute.
        assertEquals(new PorterDuffColorFilter(0xFFFF4081, PorterDuff.Mode.SRC_IN), tinted.getColorFilter());

        // The example image is twice as wide as it is high: its height follows its width.
        AspectRatioImageView aspect = root.findViewById(R.id.example_aspect);
        // Width exactly 200 and height unconstrained, so the view chooses its own height: 200 / 2
        // = 100.
        aspect.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(100, aspect.getMeasuredHeight());

        SlidingPanel panel = (SlidingPanel) root;
        // Ends the hide without running any animation and passes null, so the listener must not
        // read its argument and must set GONE on its own.
        panel.hideAnimationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void theInterstitialOpensAScreenOnceAtEachTiming() {
        // actionTiming is static and shared by every test in the process, so it is saved here and
        // restored in finally even when an assertion fails.
        int setting = AdManager.actionTiming;
        Host host = Host.start();
        try {
            // For each timing the tap must bring Audio237178 to the top, and one back must return
            // to Activity000; a second copy opened by the ad would still be on top after that
            // back.
            for (int timing : new int[] {ActionTiming.BEFORE_SHOW, ActionTiming.AFTER_SHOW, ActionTiming.ON_FAILURE, ActionTiming.ON_DISMISS}) {
                AdManager.actionTiming = timing;
                host.step("Fayrouz Songs");
                assertEquals("timing " + timing, Audio237178.class, host.current().getClass());
                // Opened once: one step back is the launcher.
                host.step("back");
                assertEquals("timing " + timing, Activity000.class, host.current().getClass());
            }
        } finally {
            AdManager.actionTiming = setting;
        }
    }
}
