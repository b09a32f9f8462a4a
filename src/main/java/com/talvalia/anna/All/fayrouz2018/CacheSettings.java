/*
 * A static holder of the cache switches and of the check that external storage is mounted.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.os.Environment;

/**
 * The cache's settings. Downloaded files are kept while caching is on, and entries left QUEUED (a
 * download the app did not get to finish) are downloaded again by the screens' sync task while
 * auto-download is on.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        // Both switches always return true, so caching and auto-download are always on.
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /**
     * The files are downloaded to external storage, so it must be mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
