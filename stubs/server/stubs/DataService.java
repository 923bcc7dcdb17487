/*
 * Stand-in for the web data service: the version files (version_control-{lang}.json) and the
 * colour and product data files they name, with the pack shots and documents that the product
 * data links to. Serves GET /data/<path> from its own data folder, stubs/data/data/, and takes
 * PUT /data/<path> to publish a file (kept in memory, served before the folder's).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class DataService implements HttpHandler {
    private static final String PREFIX = "/data/";

    private final Path folder;
    private final Map<String, byte[]> published = new ConcurrentHashMap<>();

    DataService(Path folder) {
        this.folder = folder;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
        try {
            if (exchange.getRequestMethod().equals("PUT")) {
                published.put(name, exchange.getRequestBody().readAllBytes());
                send(exchange, 204, null, null);
                return;
            }
            byte[] body = published.get(name);
            Path file = folder.resolve(name).normalize();
            if (body == null && file.startsWith(folder) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            }
            if (body == null) {
                send(exchange, 404, "text/plain", ("No data file " + name).getBytes());
            } else {
                send(exchange, 200, contentType(name), body);
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".pdf")) {
            return "application/pdf";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
