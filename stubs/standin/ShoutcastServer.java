/*
 * Stand-in for a Shoutcast-style stream server, for tests and the start only: it is not part of the app.
 * The station arrays point at it (string stand_in_stream_url). It serves
 *   /listen.pls  a playlist naming the stream (and its mirrors /stream?2 .. /stream?n, when set),
 *   /stream      audio bytes (silent MPEG frames) for as long as the client reads, and
 *   /7.html      the status page: current listeners, status, peak, max, unique listeners, bitrate, song.
 * The counts are those of the streams it is serving.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class ShoutcastServer {
    public static final int PORT = 18000;
    private static final int MAX_LISTENERS = 100;
    private static final int BITRATE = 128;
    /** One silent MPEG-1 Layer III frame, 128 kbps at 44.1 kHz: 417 bytes. */
    private static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x64;
    }

    private final HttpServer server;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;
    private volatile boolean online = true;
    private volatile String song = "Stand-in Artist - Stand-in Song";
    private volatile int streams = 1;

    public ShoutcastServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/listen.pls", this::playlist);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setSong(String song) {
        this.song = song;
    }

    public void setStreams(int streams) {
        this.streams = streams;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public synchronized int getListeners() {
        return listeners;
    }

    public void stop() {
        server.stop(0);
    }

    private void playlist(HttpExchange exchange) throws IOException {
        StringBuilder pls = new StringBuilder("[playlist]\nNumberOfEntries=" + streams + "\n");
        for (int i = 1; i <= streams; i++) {
            pls.append("File").append(i).append('=').append(base()).append("/stream").append(i > 1 ? "?" + i : "")
                    .append("\nTitle").append(i).append('=').append(song).append("\nLength").append(i).append("=-1\n");
        }
        send(exchange, "audio/x-scpls", pls + "Version=2\n");
    }

    private void status(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            body = listeners + "," + (online ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE + "," + song;
        }
        send(exchange, "text/html", "<html><body>" + body + "</body></html>");
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.sendResponseHeaders(200, 0);
        long end = System.currentTimeMillis() + 60_000;
        try (OutputStream out = exchange.getResponseBody()) {
            while (System.currentTimeMillis() < end) {
                out.write(FRAME);
                out.flush();
                Thread.sleep(26);
            }
        } catch (IOException | InterruptedException closed) {
            // the listener went away
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ShoutcastServer server = new ShoutcastServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("stand-in stream server at " + server.base());
    }
}
