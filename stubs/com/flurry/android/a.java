// Stand-in for the analytics service's agent (an obfuscated name that no registry serves), written from
// its callers: it sends nothing, records the events and properties it is given and writes them to the log.
package com.flurry.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class a {
    private static final String TAG = "Analytics";
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private static b listener;
    private static boolean initialized;

    private a() {
    }

    /** Starts the agent where the app starts, with the listener it tells of each session start. */
    public static void a(b launchListener) {
        listener = launchListener;
        initialized = true;
    }

    /** Whether the agent has been started, so that events are worth recording. */
    public static boolean a() {
        return initialized;
    }

    /** Starts a session and tells the listener. */
    public static void b() {
        record("session_start", null);
        if (listener != null) {
            listener.a();
        }
    }

    /** Records an event with its parameters. */
    public static void a(String event, Map<String, String> parameters) {
        record(event, parameters);
    }

    /** Records a property of the session. */
    public static void a(String name, String value) {
        record(name + "=" + value, null);
    }

    /** What has been recorded so far, oldest first: the event name, then its parameters if any. */
    public static List<String> events() {
        synchronized (events) {
            return new ArrayList<String>(events);
        }
    }

    private static void record(String event, Map<String, String> parameters) {
        String entry = parameters == null ? event : event + " " + parameters;
        events.add(entry);
        Log.i(TAG, entry);
    }
}
