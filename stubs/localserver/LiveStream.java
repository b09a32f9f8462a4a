// Stand-in for a live stream's server (a SHOUTcast-style radio): the stream and its status page, computed from its own state.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Served under {@link #PATH}: any path but the status page plays the stream, which airs the mp3
 * files of the server's folder in turn, one song a request. The status page {@code 7.html} reads
 * "current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song":
 * a listener is a connection that asked for the stream in the last {@link #LISTENING_MILLIS}, the
 * unique ones are their distinct addresses, the status is 1 while there are songs to air, and the
 * bitrate is the one of the song on the air.
 */
public class LiveStream implements HttpHandler {

    public static final String PATH = "/live/";
    public static final String STATUS_PAGE = "7.html";
    public static final long LISTENING_MILLIS = 60_000;

    // MPEG-1 layer III bitrates in kbit/s, by the index in a frame header.
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};

    private final File folder;
    private final int maxListeners;
    // Listener (address and port) -> when it last asked for the stream.
    private final Map<String, Long> listeners = new HashMap<>();
    private int peakListeners;
    private int songIndex = -1;

    public LiveStream(File folder, int maxListeners) {
        this.folder = folder;
        this.maxListeners = maxListeners;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            long now = System.currentTimeMillis();
            listeners.values().removeIf(time -> now - time > LISTENING_MILLIS);
            File[] songs = songs();
            if (exchange.getRequestURI().getPath().equals(PATH + STATUS_PAGE)) {
                sendStatus(exchange, songs);
            } else if (songs.length == 0) {
                exchange.sendResponseHeaders(404, -1);
            } else if (listeners.size() >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
            } else {
                // Listeners here are requests of the last minute, keyed by address and port,
                // whereas a SHOUTcast server counts open connections.
                listeners.put(exchange.getRemoteAddress().toString(), now);
                peakListeners = Math.max(peakListeners, listeners.size());
                songIndex = (songIndex + 1) % songs.length;
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, songs[songIndex].length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(songs[songIndex].toPath(), out);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void sendStatus(HttpExchange exchange, File[] songs) throws IOException {
        Set<String> addresses = new HashSet<>();
        for (String listener : listeners.keySet()) {
            addresses.add(listener.substring(0, listener.lastIndexOf(':')));
        }
        File song = songs.length > 0 ? songs[Math.max(songIndex, 0) % songs.length] : null;
        String page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + listeners.size() + "," + (song != null ? 1 : 0) + "," + peakListeners + ","
                + maxListeners + "," + addresses.size() + "," + (song != null ? bitrate(song) : 0) + ","
                + (song != null ? song.getName().replaceFirst("\\.mp3$", "") : "")
                + "</body></html>";
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private File[] songs() {
        File[] songs = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".mp3"));
        if (songs == null) {
            return new File[0];
        }
        Arrays.sort(songs);
        return songs;
    }

    // The bitrate in the header of the song's first frame (0 if it isn't MPEG-1 layer III).
    private static int bitrate(File song) throws IOException {
        try (InputStream in = Files.newInputStream(song.toPath())) {
            int previous = 0;
            for (int b; (b = in.read()) != -1; previous = b) {
                if (previous == 0xFF && (b & 0xFE) == 0xFA) {
                    int next = in.read();
                    return next == -1 ? 0 : BITRATES[next >> 4];
                }
            }
        }
        return 0;
    }
}
