// Stand-in for the support library's obfuscated menu-item helper (a name that no registry serves), written from the
// screens' calls: it shows and hides the progress that the refresh item holds as its collapsible action view.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    /** Hides the item's progress. */
    public static void a(MenuItem item) {
        item.collapseActionView();
    }

    /** Shows the item's progress. */
    public static void b(MenuItem item) {
        item.expandActionView();
    }
}
