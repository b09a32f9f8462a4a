package com.talvalia.anna.All.fayrouz2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.flurry.android.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The screens' base, run from the launcher for each screen that it lists: title, page view, Up, interstitial. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    /** The launcher's screens, each by its class name and the title the launcher shows. */
    private static Map<String, String> screens() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String[] entries = res.getStringArray(R.array.activity_000_entries);
        TypedArray titles = res.obtainTypedArray(R.array.activity_000_titles);
        Map<String, String> screens = new LinkedHashMap<>();
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].startsWith("Audio")) {
                screens.put(entries[i], titles.getString(i));
            }
        }
        titles.recycle();
        return screens;
    }

    @Test
    public void aScreenShowsItsTitleAndSendsAPageView() {
        Host host = Host.start();
        for (Map.Entry<String, String> screen : screens().entrySet()) {
            List<String> before = a.events();
            String shown = host.step(screen.getValue());
            assertTrue(shown, shown.startsWith("[" + screen.getValue() + "] " + screen.getKey() + "\n"));
            List<String> events = a.events();
            assertEquals(screen.getKey(), before.size() + 1, events.size());
            assertEquals("page_view {activity_type=Audio, package_name=com.talvalia.anna.All.fayrouz2018}",
                    events.get(before.size()));
            host.step("back");
        }
    }

    @Test
    public void upGoesBackToTheLauncher() {
        Host host = Host.start();
        for (Map.Entry<String, String> screen : screens().entrySet()) {
            host.step(screen.getValue());
            int options = ((AppCompatActivity) host.current()).getSupportActionBar().getDisplayOptions();
            assertTrue(screen.getKey(), (options & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            host.step("up");
            assertEquals(screen.getKey(), Activity000.class, host.current().getClass());
        }
    }

    @Test
    public void theInterstitialOpensAScreenOnceAtEachTiming() {
        Map.Entry<String, String> screen = screens().entrySet().iterator().next();
        int setting = AdManager.actionTiming;
        Host host = Host.start();
        try {
            for (int timing : new int[] {ActionTiming.BEFORE_SHOW, ActionTiming.AFTER_SHOW, ActionTiming.ON_FAILURE, ActionTiming.ON_DISMISS}) {
                AdManager.actionTiming = timing;
                host.step(screen.getValue());
                assertEquals("timing " + timing, screen.getKey(), host.current().getClass().getSimpleName());
                // Opened once: one step back is the launcher.
                host.step("back");
                assertEquals("timing " + timing, Activity000.class, host.current().getClass());
            }
        } finally {
            AdManager.actionTiming = setting;
        }
    }
}
