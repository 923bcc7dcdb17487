/*
 * Stand-in for the stockist locator web services: GET /stockists/search (DecoWS form) and
 * /stockists/nearby (Dulux form) with lat, lon, radius (km) and range answer the stockists of
 * stubs/data/stockists/stockists.json within the radius, nearest first, that carry the range
 * ("ALL", or no range, carries every stockist). The DecoWS form answers the entries as stored; the
 * Dulux form, {"stockists": [...]}, is made from them.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StockistService implements HttpHandler {

    private static final String ALL_STORES = "ALL";
    private static final double EARTH_RADIUS_KM = 6371.0;

    private final JsonArray stockists;

    StockistService() throws IOException {
        try (Reader reader = Files.newBufferedReader(StubServer.data("stockists/stockists.json"))) {
            stockists = JsonParser.parseReader(reader).getAsJsonArray();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        boolean dulux = path.equals("/stockists/nearby");
        if (!(dulux || path.equals("/stockists/search")) || !query.containsKey("lat") || !query.containsKey("lon")) {
            send(exchange, 404, "[]");
            return;
        }
        double lat = Double.parseDouble(query.get("lat"));
        double lon = Double.parseDouble(query.get("lon"));
        double radius = Double.parseDouble(query.getOrDefault("radius", "50"));
        String range = query.getOrDefault("range", ALL_STORES);

        List<JsonObject> found = new ArrayList<>();
        Map<JsonObject, Double> distances = new HashMap<>();
        for (JsonElement element : stockists) {
            JsonObject stockist = element.getAsJsonObject();
            JsonObject location = stockist.getAsJsonObject("StoreDetails").getAsJsonObject("Location");
            double distance = distanceKm(lat, lon, location.get("Latitude").getAsDouble(), location.get("Longitude").getAsDouble());
            if (distance <= radius && carries(stockist, range)) {
                found.add(stockist);
                distances.put(stockist, distance);
            }
        }
        found.sort(Comparator.comparing(distances::get));
        JsonArray answer = new JsonArray();
        for (JsonObject stockist : found) {
            answer.add(dulux ? duluxForm(stockist) : stockist);
        }
        if (dulux) {
            JsonObject wrapped = new JsonObject();
            wrapped.add("stockists", answer);
            send(exchange, 200, wrapped.toString());
        } else {
            send(exchange, 200, answer.toString());
        }
    }

    private static JsonObject duluxForm(JsonObject stockist) {
        JsonObject details = stockist.getAsJsonObject("StoreDetails");
        JsonObject location = details.getAsJsonObject("Location");
        JsonObject contact = details.getAsJsonObject("ContactDetails");
        JsonObject hours = details.getAsJsonObject("OpeningHours");
        JsonObject dulux = new JsonObject();
        dulux.add("name", stockist.get("Name"));
        JsonArray address = new JsonArray();
        address.add(location.get("Address"));
        dulux.add("address", address);
        dulux.add("town", location.get("Town"));
        dulux.add("postcode", location.get("Postcode"));
        dulux.add("country", location.get("Country"));
        dulux.add("phone", contact.get("Phone"));
        dulux.add("email", contact.get("EmailAddress"));
        dulux.add("website", contact.get("Homepage_URL"));
        dulux.addProperty("latitude", location.get("Latitude").getAsDouble());
        dulux.addProperty("longitude", location.get("Longitude").getAsDouble());
        JsonArray open = new JsonArray();
        JsonArray closed = new JsonArray();
        for (String key : hours.keySet()) {
            (key.startsWith("Open") ? open : closed).add(hours.get(key));
        }
        dulux.add("open", open);
        dulux.add("closed", closed);
        return dulux;
    }

    private static boolean carries(JsonObject stockist, String range) {
        if (ALL_STORES.equals(range)) {
            return true;
        }
        for (JsonElement carried : stockist.getAsJsonObject("ProductDetails").getAsJsonArray("Ranges")) {
            if (carried.getAsString().equals(range)) {
                return true;
            }
        }
        return false;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(h));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
