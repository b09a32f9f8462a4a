/*
 * Plays the part of the device around the app in tests. A stack of Robolectric activity
 * controllers stands for the task, a map holds one live instance per service class, and step turns
 * a textual user action into taps, menu picks or lifecycle calls. After every step, settle
 * advances the main looper in slices, and deliver routes recorded service and activity starts to
 * real instances, pops finishing activities and resumes the one below. screen reports the visible
 * texts plus the toasts and outside intents gathered in news since the previous report, each only
 * once.
 */
package com.talvalia.anna.All.fayrouz2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of a run (a test helper, not the app): launches the launcher's intent as the launcher icon does,
 * delivers what the app starts or binds to real service instances and the activities it starts to real activities,
 * applies steps as a user's taps, and tells what the screen shows.
 *
 * Steps: a visible text (taps the row, button or dialog item that shows it); #idName (taps that view, or the
 * options-menu item with that id); long:text (long-taps it, opening its context menu); seek:#idName=N (drags a seek
 * bar to N); grant / deny (answers the last permission request); back; up (the toolbar's Up); rotate (turns the
 * device: the screen is made again from its saved state); wait:ms (lets that much time pass).
 */
public final class Host {
    /** Every data source plays this long: the media decoder's part. */
    static final int DECODED_DURATION_MS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The head of the deque is the screen on top; push and pop work at the head, and iteration
     * runs from top to bottom.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Keyed by class name, so every start and bind of a class reaches the same instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /** Intents for other apps (store, share, settings), in the order the app sent them. */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * Lines for the next screen() report: outside intents, services not found and new toasts;
     * cleared after each report.
     */
    private final List<String> news = new ArrayList<>();
    /**
     * How many of the app's shown toasts have been reported already.
     */
    private int toastsSeen;

    private Host() {
    }

    /** Starts the app from its launcher icon. */
    public static Host start() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DECODED_DURATION_MS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            LocalServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Host host = new Host();
        // Binders are registered before the launch, so the first screen's binds already reach the
        // real services.
        host.bindServices();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        host.open(launch);
        // Ten slices of 20 ms let the launch's queued work run.
        host.settle(10);
        return host;
    }

    /** The screen on top. */
    public Activity current() {
        return stack.peek().get();
    }

    /** The running instance of a service of the app, created when it was first started or bound. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName());
    }

    /** Applies one step as a user would, lets the app react, and returns what it showed since the last step. */
    public String step(String step) {
        // Taken before the step acts, so back and #id go to the dialog that was showing when the
        // step began.
        Dialog dialog = showingDialog();
        if (step.equals("back")) {
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                current().onBackPressed();
            }
        } else if (step.equals("up")) {
            menuItem(android.R.id.home);
        } else if (step.equals("rotate")) {
            rotate();
        } else if (step.equals("grant") || step.equals("deny")) {
            answerPermission(step.equals("grant"));
        } else if (step.startsWith("wait:")) {
            // One slice is 20 ms of looper time: wait:100 runs 5 slices, and a wait under 20 ms
            // runs none.
            settle(Integer.parseInt(step.substring(5)) / 20);
            return screen();
        } else if (step.startsWith("seek:#")) {
            // seek:#bar=30 leaves bar=30, which is split into the id name and the progress.
            String[] parts = step.substring(6).split("=");
            seek((SeekBar) current().findViewById(id(parts[0])), Integer.parseInt(parts[1]));
        } else if (step.startsWith("#")) {
            // The dialog's view is tried first; when no view is found or the view is hidden, the
            // options menu item with that id is used.
            View view = dialog != null ? dialog.findViewById(id(step.substring(1))) : null;
            if (view == null) {
                view = current().findViewById(id(step.substring(1)));
            }
            if (view != null && view.isShown()) {
                view.performClick();
            } else {
                menuItem(id(step.substring(1)));
            }
        } else if (step.startsWith("long:")) {
            View view = find(step.substring(5));
            // Climbs to the nearest long-clickable ancestor, or stops at the top view if there is
            // none.
            while (!view.isLongClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performLongClick();
        } else if (!tapListItem(step)) {
            tap(find(step));
        }
        settle(10);
        return screen();
    }

    /** The screen is made again from its saved state, and the managed dialog that showed is made and shown again. */
    private void rotate() {
        // Looked up before recreation, as the id and the dialog belong to the old activity.
        Integer id = shadowOf(current()).getLastShownDialogId();
        Dialog dialog = id != null ? shadowOf(current()).getDialogById(id) : null;
        stack.peek().recreate();
        if (dialog != null && dialog.isShowing()) {
            // The old dialog is dismissed and the new activity shows the same dialog id, which
            // builds it anew.
            dialog.dismiss();
            current().showDialog(id);
        }
    }

    /** Lets queued work run: the main thread, what the app started, and a little time for background threads. */
    public void settle(int slices) {
        for (int i = 0; i < slices; i++) {
            // In each slice, main-thread work up to 20 ms ahead runs, started services and
            // activities are handed over, 5 ms of real time pass for background threads, and what
            // they posted is then run and delivered.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            deliver();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper();
            deliver();
        }
    }

    /** What the screen shows now: its title, visible texts, a showing dialog, and the toasts and intents since the last call. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        // The first line holds the activity title in brackets and the activity class name.
        out.append("[").append(activity.getTitle()).append("] ").append(activity.getClass().getSimpleName()).append('\n');
        texts(activity.getWindow().getDecorView(), out, "  ");
        Dialog dialog = showingDialog();
        if (dialog != null) {
            out.append("dialog:\n");
            CharSequence title = shadowOf(dialog).getTitle();
            if (title != null && title.length() > 0) {
                out.append("    ").append(title).append('\n');
            }
            texts(dialog.getWindow().getDecorView(), out, "    ");
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Only toasts past toastsSeen are added, so each is reported once.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            news.add("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        for (String line : news) {
            out.append(line).append('\n');
        }
        // Cleared so the next call reports only newer events.
        news.clear();
        return out.toString();
    }

    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                continue; // Robolectric lists binds among the started services: this one is the cache service's bind
            }
            Service service = serviceFor(intent);
            if (service != null) {
                // Start id 1 is passed every time; the service gets the intent as a start command.
                service.onStartCommand(intent, 0, 1);
            } else {
                // A service class that is not in the build is reported in the screen text and does
                // not fail the step.
                news.add("service not found: " + intent);
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            open(intent);
        }
        // Each finishing activity on top is popped and destroyed, and the one it exposes is
        // restarted and resumed; this repeats while the new top is also finishing.
        while (!stack.isEmpty() && current().isFinishing()) {
            ActivityController<? extends Activity> finished = stack.pop();
            finished.pause().stop().destroy();
            if (!stack.isEmpty()) {
                stack.peek().restart().start().resume();
            }
        }
    }

    private void open(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            // An implicit intent is resolved to the component that handles it, if any.
            component = intent.resolveActivity(app.getPackageManager());
        }
        // Anything unresolved or in another package is recorded and not opened.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            news.add("intent: " + intent);
            return;
        }
        // With CLEAR_TOP and an instance of that class already on the stack, the topmost one is
        // reused: everything above it is destroyed, and it gets the intent through onNewIntent.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> open : stack) {
                if (open.get().getClass().getName().equals(component.getClassName())) {
                    while (stack.peek() != open) {
                        stack.pop().pause().stop().destroy();
                    }
                    open.newIntent(intent).restart().start().resume();
                    return;
                }
            }
        }
        if (!stack.isEmpty()) {
            // The covered activity is paused and stopped, not destroyed, so back can resume it.
            stack.peek().pause().stop();
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            // setup takes the new activity through create, start and resume, with the intent as
            // its own.
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("not in the build: " + component.getClassName(), e);
        }
    }

    /** The screens bind the playback and cache services: their binds get the binders of the real instances. */
    private void bindServices() {
        Intent audio = new Intent(app, AudioService.class);
        // Each binder comes from serviceFor, so binding and starting share one instance per class.
        shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(), serviceFor(audio).onBind(audio));
        Intent cache = new Intent(app, AudioCacheService.class);
        // The cache service's binder is registered for this exact intent, and the audio service's
        // for its component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                serviceFor(cache).onBind(cache));
    }

    private Service serviceFor(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                // Created on the first start or bind, with that intent, and kept for the rest of
                // the run.
                service = Robolectric.buildService(type, intent).create().get();
                services.put(name, service);
            } catch (ClassNotFoundException e) {
                // A null result makes deliver report the intent and not start it.
                return null;
            }
        }
        return service;
    }

    private void menuItem(int id) {
        Activity activity = current();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The inflated options menu is tried first and clickMenuItem is the fallback; an id found
        // in neither is an error.
        MenuItem item = menu != null ? menu.findItem(id) : null;
        if (item != null) {
            activity.onOptionsItemSelected(item);
        } else if (!shadowOf(activity).clickMenuItem(id)) {
            throw new IllegalArgumentException("no view or menu item " + app.getResources().getResourceEntryName(id));
        }
    }

    private void answerPermission(boolean grant) {
        Activity activity = current();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Every requested permission gets the same answer.
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            // Granted permissions are also recorded for the app, so later permission checks see
            // them.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static void seek(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = ((ShadowSeekBar) shadowOf(bar)).getOnSeekBarChangeListener();
        // Sends the listener the calls a drag makes: start, a progress change made by the user,
        // stop.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    private int id(String name) {
        // The app's ids come first; "android" covers platform ids such as list or home.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(name, "id", "android");
        }
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    /** The shown view whose text is the given one: in the dialog when one shows, else on the screen. */
    private View find(String text) {
        Dialog dialog = showingDialog();
        View view = dialog != null ? find(dialog.getWindow().getDecorView(), text) : null;
        if (view == null) {
            view = find(current().getWindow().getDecorView(), text);
        }
        if (view == null) {
            // The message carries a screen dump, and building it also takes up the pending toasts
            // and news.
            throw new IllegalArgumentException("nothing shows \"" + text + "\"\n" + screen());
        }
        return view;
    }

    /** Taps the item of a list (the dialog's, else the screen's) that shows the text, also when the list is longer than the window. */
    private boolean tapListItem(String text) {
        Dialog dialog = showingDialog();
        ListView list = listIn(dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView());
        // Matches the string form of the adapter item, not a laid-out row, so items out of view
        // count; the view passed to the click is null.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return true;
            }
        }
        return false;
    }

    /**
     * Searches depth-first and returns the first ListView found, hidden or not.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView list = listIn(group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        // A hidden view hides its whole subtree from the search.
        if (!view.isShown()) {
            return null;
        }
        // Only whole-text equality matches, and the first depth-first match wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a view: the first clickable one of it and its parents, or the list item it stands in. */
    private static void tap(View view) {
        View child = view;
        while (!child.isClickable() && child.getParent() instanceof View) {
            View parent = (View) child.getParent();
            // Meeting a list before any clickable view means the view sits inside a row, so the
            // row's position is clicked in the list.
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            child = parent;
        }
        (child.isClickable() ? child : view).performClick();
    }

    private Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, and only while it is still showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void texts(View view, StringBuilder out, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out; every visible TextView, buttons included, gives one
            // indented line.
            if (text != null && text.length() > 0) {
                out.append(indent).append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out, indent);
            }
        }
    }
}
