/*
 * Lets screens cancel a running load through AsyncTask's own cancel method.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * A track info load running in the background, kept by the screens so that they can cancel it.
 */
public interface Loadable {
    boolean cancel(boolean mayInterruptIfRunning);
}
