/*
 * Checks how MetadataFetchTask.parse reads a stream's status page. The comma-separated values in
 * the body map, in order, to current listeners, status, peak, max, unique listeners and bitrate,
 * and everything after the sixth comma is the song title, commas included. A page with no body or
 * fewer than seven values gives null, and a count that is not a number throws
 * NumberFormatException.
 */
package com.talvalia.anna.All.fayrouz2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules of a live stream's status page. */
public class MetadataFetchTaskTest {
    @Test
    public void statusPageParsing() {
        // Upper-case tags here and lower-case ones below, where the body is still found, so tag
        // case doesn't matter.
        TrackInfo2 info = MetadataFetchTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>3,1,5,32,2,128,Fairuz - Kifak Inta, live</BODY></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Fairuz - Kifak Inta, live", info.getSongTitle());
        // Not a status page: no body, or fewer than seven values.
        assertNull(MetadataFetchTask.parse("<html><head></head></html>"));
        assertNull(MetadataFetchTask.parse("<html><body>1,1,1</body></html>"));
        try {
            // Reaching the throw means parse returned without throwing, which fails the test.
            MetadataFetchTask.parse("<html><body>one,1,5,32,2,128,song</body></html>");
            throw new AssertionError("a count that isn't a number");
        } catch (NumberFormatException expected) {
        }
    }
}
