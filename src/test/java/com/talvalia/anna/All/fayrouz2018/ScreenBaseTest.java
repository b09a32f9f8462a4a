/*
 * Runs two checks on each Audio screen that the launcher lists, one test instance per screen, and
 * both open the screen from the launcher by its title through Host. One check covers the heading
 * and confirms that exactly one page_view entry reaches the static event list in a. The other
 * confirms that Up is shown and leads back to Activity000.
 */
package com.talvalia.anna.All.fayrouz2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.flurry.android.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

/** The screens' base, run from the launcher for each screen that it lists: title, page view, Up. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenBaseTest {
    private final String screen;

    public ScreenBaseTest(String screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        return Screens.listed();
    }

    @Test
    public void aScreenShowsItsTitleAndSendsAPageView() {
        Host host = Host.start();
        // The list keeps entries from earlier cases, so it is counted first: with 5 entries
        // before, there must be 6 after, and the new one is at index 5.
        List<String> before = a.events();
        String shown = host.step(Screens.title(screen));
        assertTrue(shown, shown.startsWith("[" + Screens.title(screen) + "] " + screen + "\n"));
        List<String> events = a.events();
        assertEquals(before.size() + 1, events.size());
        assertEquals("page_view {activity_type=Audio, package_name=com.talvalia.anna.All.fayrouz2018}",
                events.get(before.size()));
    }

    @Test
    public void upGoesBackToTheLauncher() {
        Host host = Host.start();
        host.step(Screens.title(screen));
        int options = ((AppCompatActivity) host.current()).getSupportActionBar().getDisplayOptions();
        assertTrue((options & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        host.step("up");
        assertEquals(Activity000.class, host.current().getClass());
    }
}
