/*
 * Fetches a stream server's status page on a background thread and parses its comma-separated body
 * into a TrackInfo2. It then reports on the main thread to a ResultListener, with either the info
 * or the stream's url and a code naming the step that failed. doInBackground stores url and
 * errorCode in fields for onPostExecute to read. Cancelling clears the listener, so nothing is
 * reported.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status page of a live stream's server, the "7.html" page beside the stream's url,
 * whose body reads: current listeners, status, peak listeners, max listeners, unique listeners,
 * bitrate, song title.
 */
public final class MetadataFetchTask extends AsyncTask<String, Void, TrackInfo2> implements Loadable {

    public interface ResultListener {
        void onResult(TrackInfo2 result);

        /**
         * For a page that isn't a status page (-1) or whose values aren't numbers (-3), url is the
         * stream's url, which a listener may keep so that the stream isn't asked again; -2 is a
         * page that couldn't be fetched.
         */
        void onError(String url, int errorCode);
    }

    static final int NOT_A_STATUS_PAGE = -1;
    static final int NOT_FETCHED = -2;
    static final int BAD_VALUES = -3;

    private static final String STATUS_PAGE = "7.html";

    private ResultListener listener;
    private String url;
    private int errorCode;

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        url = urls[0];
        try {
            TrackInfo2 info = parse(read(new URL(new URL(url), STATUS_PAGE)));
            if (info == null) {
                errorCode = NOT_A_STATUS_PAGE;
            }
            return info;
        } catch (NumberFormatException e) {
            errorCode = BAD_VALUES;
        } catch (IOException e) {
            errorCode = NOT_FETCHED;
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        // With the listener cleared, a cancelled task never reports.
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackInfo2 result) {
        if (!isCancelled() && listener != null) {
            if (result != null) {
                listener.onResult(result);
            } else {
                listener.onError(url, errorCode);
            }
        }
    }

    /**
     * The status in a status page, or null if the page has no body of seven values. The song
     * title, the last value, may hold commas. Throws NumberFormatException if a count isn't a
     * number.
     */
    static TrackInfo2 parse(String html) {
        // Tags are searched for in a lower-cased copy so that "<BODY>" matches too, while the
        // values are cut from the original text so the title keeps its case.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 leaves any commas after the sixth inside the title:
        // "3,1,10,100,2,128,Song, Live" gives the title "Song, Live". Fewer than six commas give
        // fewer than seven values, and parse returns null.
        String[] values = html.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        return new TrackInfo2(number(values[0]), number(values[1]), number(values[2]),
                number(values[3]), number(values[4]), number(values[5]), values[6].trim());
    }

    private static int number(String value) {
        return Integer.parseInt(value.trim());
    }

    private static String read(URL page) throws IOException {
        InputStream in = page.openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
