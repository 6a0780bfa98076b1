/*
 * Stand-in for the outside servers the app talks to (episode files, feeds, audio streams): a small
 * HTTP server on 127.0.0.1 that serves the files of one folder. The app's resources point their URLs
 * at http://127.0.0.1:8089/. It also stands for a SHOUTcast radio server: a file named "stream" is
 * sent as a live stream, over and over for as long as the listener stays, and /7.html is the
 * server's one-line status page "current,status,peak,max,unique,bitrate,title", built from the
 * number of listeners connected now (all local, so each one counts as unique). Start it by hand with
 *   java -cp target/classes localserver.LocalServer 8089 <folder>
 * or from a test with LocalServer.start(port, folder).
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalServer implements HttpHandler {
    private final File folder;
    private final HttpServer server;
    // Streams run until their listener leaves, so each request gets its own thread.
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private int listeners;
    private int peakListeners;

    private LocalServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(threads);
        server.start();
    }

    // Serves the files of a folder on 127.0.0.1 at the given port.
    public static LocalServer start(int port, File folder) throws IOException {
        return new LocalServer(port, folder);
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                sendStatusPage(exchange);
                return;
            }
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if ("stream".equals(file.getName())) {
                sendStream(exchange, file);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : file.length());
            if (!head) {
                copy(new FileInputStream(file), exchange.getResponseBody());
            }
        } finally {
            exchange.close();
        }
    }

    private void sendStatusPage(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // Status 1, maximum 32, bitrate 128 and the song title are fixed in this stub, whereas
            // a SHOUTcast server reports its real stream state, configured maximum, bitrate and
            // current title.
            line = listeners + ",1," + peakListeners + ",32," + listeners + ",128,Stand-in stream";
        }
        byte[] page = ("<html><body>" + line + "</body></html>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
    }

    // Sends the file again and again until the listener leaves, counting it while it listens.
    private void sendStream(HttpExchange exchange, File file) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // Only a Content-Type header is sent, and a length of 0 makes the body chunked; a
        // SHOUTcast v1 server instead answers with an ICY status line and icy- headers that
        // describe the stream.
        exchange.sendResponseHeaders(200, 0);
        synchronized (this) {
            peakListeners = Math.max(peakListeners, ++listeners);
        }
        try {
            while (true) {
                copy(new FileInputStream(file), exchange.getResponseBody());
            }
        } catch (IOException e) {
            // The listener has left.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, new File(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + port + "/");
    }
}
