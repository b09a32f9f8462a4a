/*
 * Gives every screen the same lifecycle. onCreate asks the subclass for its layout, installs the
 * layout's toolbar as the action bar when the subclass enables it, and reports a page view.
 * onPostCreate then passes the toolbar color to the subclass. The Up item resolves a parent class
 * through NavigationHelper and returns to it. isToolbarEnabled is asked both before and after the
 * layout is set, so it must give the same answer each time.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * The base of every screen: sets its layout and toolbar, takes Up to the screen's parent and sends
 * a page view to Analytics. Each screen answers the hooks below.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * Whether the layout holds its own toolbar (R.id.toolbar), which then serves as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Whether the screen colors its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Whether the screen shows the detail of another one.
     */
    protected abstract boolean isDetailActivity();

    /**
     * The class names of the screen's parents: Up goes to the first that the app holds.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Whether the toolbar offers Up; the screens ask their NavigationHelper.
     */
    protected abstract boolean isParentReachable();

    /**
     * The type string sent as the page view at the end of onCreate.
     */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called once the toolbar shows, with its background and text colors; -1 for a color it does
     * not give.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            // The layout's toolbar takes the place of the window's action bar.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // The subclass sets its layout only after the window feature request, since a window
        // feature must be requested before content is added.
        setContentView();

        if (isToolbarEnabled()) {
            // The layout must hold R.id.toolbar whenever isToolbarEnabled is true, because the
            // action bar read next comes from it.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }

        Analytics.trackPageView(getActivityTypeForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // After the screen's onCreate, so the views that take the toolbar's colors exist.
        if (isToolbarEnabled()) {
            // Only the background color is supplied; the -1 marks the foreground color as not
            // given.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends the screens' onCreateOptionsMenu once they have filled the menu. The app has no search,
     * and every screen passes false for createSearchView.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean createSearchView) {
        // Returns the platform's answer for the menu; neither the inflater nor createSearchView
        // changes it.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when the screen reports a parent. Any other item, or Home
        // without a parent, falls through to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, NavigationHelper.findParent(this));
            // With CLEAR_TOP and SINGLE_TOP, an existing parent instance is brought forward and
            // the screens above it are removed rather than a new copy being stacked; finish then
            // drops this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the parent that Up goes to. Every screen of the app, and its launcher, come in the one
     * flavor the screens ask for ("material"), so the flavor narrows nothing.
     */
    public static class NavigationHelper {

        public boolean isReachable(AndromoActivity activity, String flavor) {
            // The flavor argument is not consulted; reachability depends only on whether some
            // parent class loads.
            return findParent(activity) != null;
        }

        /**
         * Walks the parent names in order and returns the first one that Class.forName can load,
         * or null when none loads or the array is empty. For example, with names A and B where
         * only B is in the app, A throws and B is returned.
         */
        static String findParent(AndromoActivity activity) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // Loading is the only test. Class.forName also runs the class's static
                    // initializer, but no instance is created.
                    Class.forName(className);
                    return className;
                } catch (ClassNotFoundException e) {
                    // Not in this app: try the next.
                }
            }

            return null;
        }
    }
}
