/*
 * The ad server's stand-in, not a rebuilt ad network: a JDK HTTP server on loopback serving one
 * folder. GET /ads answers the folder's ads.json with {base} replaced by this server's own
 * address; GET /event answers 200 and records its query; any other path is a file of the
 * folder, 404 when missing.
 *
 * Alone: java stubs/AdServer.java [port] [folder]   (port 0 takes a free one; folder stubs/data)
 * In-process (tests, the example): new AdServer(0, Paths.get("stubs/data")), then close().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdServer implements AutoCloseable {
    /** The query of each GET /event, in the order received. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final Path folder;

    public AdServer(int port, Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        byte[] body;
        if (path.equals("/ads")) {
            String ads = new String(Files.readAllBytes(folder.resolve("ads.json")), StandardCharsets.UTF_8);
            body = ads.replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (path.equals("/event")) {
            events.add(exchange.getRequestURI().getQuery());
            body = new byte[0];
        } else {
            Path file = folder.resolve(path.substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else {
                code = 404;
                body = new byte[0];
            }
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        AdServer server = new AdServer(port, folder);
        System.out.println("ad server stand-in at " + server.baseUrl() + " serving " + folder);
    }
}
