// Stand-in for the remote track, playlist and live-stream servers: a small HTTP server on 127.0.0.1 serving a folder.
package localserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;

/**
 * Started by the tests and the start driver (never by the app). The port is the system property
 * {@code localserver.port} (default 8642, the port the app's data URLs name); the folder is the system property
 * {@code localserver.dir}, else the {@code server} folder of the test resources on the class path.
 */
public class LocalServer {

    public static final int DEFAULT_PORT = 8642;

    private static LocalServer running;

    private final HttpServer server;
    private final File folder;

    public LocalServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            try {
                if (!"GET".equals(exchange.getRequestMethod()) && !"HEAD".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                } else if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                    boolean head = "HEAD".equals(exchange.getRequestMethod());
                    exchange.sendResponseHeaders(200, head ? -1 : file.length());
                    if (!head) {
                        try (OutputStream out = exchange.getResponseBody()) {
                            Files.copy(file.toPath(), out);
                        }
                    }
                }
            } finally {
                exchange.close();
            }
        });
        server.createContext(LiveStream.PATH, new LiveStream(folder, 32));
        server.start();
    }

    /** Starts the shared server once (port and folder from the system properties) and returns it. */
    public static synchronized LocalServer start() throws IOException {
        if (running == null) {
            int port = Integer.getInteger("localserver.port", DEFAULT_PORT);
            String dir = System.getProperty("localserver.dir");
            running = new LocalServer(port, dir != null ? new File(dir) : resourceFolder());
        }
        return running;
    }

    private static File resourceFolder() throws IOException {
        URL url = LocalServer.class.getResource("/server");
        if (url == null) {
            throw new IOException("no localserver.dir and no server folder on the class path");
        }
        try {
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** Adds a handler for requests under the path (e.g. a live stream's status page). */
    public void addHandler(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public File getFolder() {
        return folder;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL of a path on this server, e.g. url("/track.mp3"). */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public void stop() {
        server.stop(0);
        synchronized (LocalServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".m4a")) return "audio/mp4";
        if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
        if (lower.endsWith(".pls")) return "audio/x-scpls";
        if (lower.endsWith(".xml")) return "text/xml";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }
}
