/*
 * Each request runs on a pooled thread and goes through handle, which picks the reply by path and
 * always closes the exchange afterwards, so a handler never has to close it itself. The listener
 * counts and the address set are shared between those threads and are only touched under the
 * server's own lock. The constructor only binds the port; nothing is served until start calls the
 * server's start, and stop ends it without waiting.
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the media server the app's remote tracks live on (JDK HttpServer, on this machine
 * only). It serves the files of a folder (audio, .m3u playlists), a live stream at /live, and that
 * stream's status page /7.html in the plain 7.html form
 * {@code current,status,peak,max,unique,bitrate,title}, counted from its own connections and set by
 * its settings. Run it alone with {@code java mediaserver.MediaServer [port] [folder]}.
 */
public final class MediaServer {
    // The live stream's format: 8 kHz, 8-bit, mono PCM
    private static final int SAMPLE_RATE = 8000;
    private static final int BITS_PER_SAMPLE = 8;
    private static final int CHANNELS = 1;
    private final HttpServer server;
    private final File folder;
    private final int maxListeners;
    private final String title;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public MediaServer(int port, File folder, int maxListeners, String title) throws IOException {
        this.folder = folder;
        this.maxListeners = maxListeners;
        this.title = title;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on the port and folder the app's resources name, with the default settings.
     */
    public static MediaServer start(int port, File folder) throws IOException {
        MediaServer mediaServer = new MediaServer(port, folder, 32, "Evening news");
        mediaServer.server.start();
        return mediaServer;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                sendStatus(exchange);
            } else if (path.equals("/live")) {
                sendLiveStream(exchange);
            } else {
                sendFile(exchange, new File(folder, path.substring(1)));
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String statusLine() {
        return currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + listenerAddresses.size() + "," + SAMPLE_RATE * BITS_PER_SAMPLE * CHANNELS / 1000 + "," + title;
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        byte[] body = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + statusLine()
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * An endless tone in the stream's format after a WAV header, paced at real time, until the listener
     * leaves or the server stops.
     */
    private void sendLiveStream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            byte[] second = new byte[SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8];
            for (int i = 0; i < second.length; i++) {
                second[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / (double) SAMPLE_RATE));
            }
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static byte[] wavHeader() {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        header.putInt(16).putShort((short) 1).putShort((short) CHANNELS).putInt(SAMPLE_RATE)
                .putInt(SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8).putShort((short) (CHANNELS * BITS_PER_SAMPLE / 8))
                .putShort((short) BITS_PER_SAMPLE);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return header.array();
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".m3u") ? "audio/x-mpegurl" : name.endsWith(".html") ? "text/html"
                : "application/octet-stream";
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18077;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        start(port, folder);
        System.out.println("Media server on http://localhost:" + port + "/ serving " + folder);
    }
}
