/*
 * Stand-in for the account service (the santaMariaBaseUrl setting), under /santamaria: each call
 * needs the X-API-Key of stubs/data/santamaria/site.json. Users register (fields checked, errors by
 * field), log in and out with sessions (Session-Id header), read their scrapbook, and colours are
 * named by id and language. The users of stubs/data/santamaria/users.json are there from the start;
 * those registered are kept while the server runs.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

final class AccountService implements HttpHandler {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final JsonObject site;
    private final JsonObject colours;
    /** email (lower case): user */
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    /** session id: email (lower case) */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    AccountService() throws IOException {
        site = StubExchange.json("santamaria/site.json").getAsJsonObject();
        colours = StubExchange.json("santamaria/colours.json").getAsJsonObject();
        for (JsonElement user : StubExchange.json("santamaria/users.json").getAsJsonArray()) {
            users.put(user.getAsJsonObject().get("email").getAsString().toLowerCase(), user.getAsJsonObject());
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/santamaria".length());
        String method = exchange.getRequestMethod();
        String body = StubExchange.body(exchange);
        if (!site.get("apiKey").getAsString().equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
            StubExchange.sendJson(exchange, 403, Collections.singletonMap("message", "Unknown API key"));
            return;
        }
        String sessionId = exchange.getRequestHeaders().getFirst("Session-Id");
        String email = sessionId == null ? null : sessions.get(sessionId);
        if (path.equals("/api/users") && method.equals("POST")) {
            register(exchange, StubExchange.GSON.fromJson(body, JsonObject.class));
        } else if (path.equals("/api/sessions") && method.equals("POST")) {
            logIn(exchange, StubExchange.GSON.fromJson(body, JsonObject.class));
        } else if (path.equals("/api/sessions") && method.equals("DELETE")) {
            StubExchange.sendJson(exchange, email != null && sessions.remove(sessionId) != null ? 200 : 404, Collections.emptyMap());
        } else if (path.equals("/api/sessions") && method.equals("GET")) {
            StubExchange.sendJson(exchange, email != null ? 200 : 401, Collections.emptyMap());
        } else if (path.startsWith("/api/scrapbooks/")) {
            JsonObject user = email == null ? null : users.get(email);
            if (user == null || !path.substring("/api/scrapbooks/".length()).equals(user.get("scrapbookId").getAsString())) {
                StubExchange.sendJson(exchange, user == null ? 401 : 403, Collections.emptyMap());
            } else {
                StubExchange.sendJson(exchange, 200, Collections.singletonMap("projects", Collections.singletonList(user.get("scrapbook"))));
            }
        } else if (path.startsWith("/api/colors/")) {
            colour(exchange, path.substring("/api/colors/".length()).split("/"), exchange.getRequestHeaders().getFirst("Accept-Language"));
        } else {
            StubExchange.sendJson(exchange, 404, Collections.emptyMap());
        }
    }

    private void register(HttpExchange exchange, JsonObject form) throws IOException {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        for (String field : new String[] {"title", "firstNames", "surname", "email"}) {
            if (text(form, field).isEmpty()) {
                errors.put(field, Collections.singletonList("required"));
            }
        }
        String email = text(form, "email").toLowerCase();
        if (!email.isEmpty() && !EMAIL.matcher(email).matches()) {
            errors.put("email", Collections.singletonList("invalid"));
        } else if (users.containsKey(email)) {
            errors.put("email", Collections.singletonList("taken"));
        }
        String password = text(form, "password");
        if (!password.isEmpty() && password.length() < 6) {
            errors.put("password", Collections.singletonList("tooShort"));
        }
        if (!form.has("acceptTCs") || !form.get("acceptTCs").getAsBoolean()) {
            errors.put("acceptTCs", Collections.singletonList("required"));
        }
        if (!knownSite(text(form, "siteCode"))) {
            errors.put("siteCode", Collections.singletonList("unknown"));
        }
        if (!errors.isEmpty()) {
            StubExchange.sendJson(exchange, 422, errors);
            return;
        }
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("title", text(form, "title"));
        user.addProperty("firstNames", text(form, "firstNames"));
        user.addProperty("surname", text(form, "surname"));
        user.addProperty("optIntoMarketing", form.has("optIntoMarketing") && form.get("optIntoMarketing").getAsBoolean());
        user.addProperty("scrapbookId", UUID.randomUUID().toString());
        JsonObject scrapbook = new JsonObject();
        scrapbook.add("products", new JsonArray());
        scrapbook.add("colors", new JsonArray());
        user.add("scrapbook", scrapbook);
        users.put(email, user);
        Map<String, String> answer = new LinkedHashMap<>();
        if (form.has("withSession") && form.get("withSession").getAsBoolean()) {
            answer.put("sessionId", newSession(email));
        }
        StubExchange.sendJson(exchange, 201, answer);
    }

    private void logIn(HttpExchange exchange, JsonObject form) throws IOException {
        String email = text(form, "email").toLowerCase();
        JsonObject user = users.get(email);
        // users signed up for the newsletter alone have no password and can't log in
        if (user == null || user.get("password").getAsString().isEmpty()
                || !user.get("password").getAsString().equals(text(form, "password"))) {
            StubExchange.sendJson(exchange, 401, Collections.singletonMap("message", "Unknown email or wrong password"));
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("sessionId", newSession(email));
        answer.put("email", user.get("email").getAsString());
        answer.put("scrapbook", Collections.singletonMap("id", user.get("scrapbookId").getAsString()));
        StubExchange.sendJson(exchange, 200, answer);
    }

    private void colour(HttpExchange exchange, String[] siteAndId, String language) throws IOException {
        JsonObject colour = siteAndId.length == 2 && knownSite(siteAndId[0])
                ? colours.getAsJsonObject(siteAndId[1]) : null;
        if (colour == null) {
            StubExchange.sendJson(exchange, 404, Collections.emptyMap());
            return;
        }
        JsonElement name = language == null ? null : colour.get(language);
        List<String> languages = new ArrayList<>(colour.keySet());
        StubExchange.sendJson(exchange, 200, Collections.singletonMap("name",
                (name != null ? name : colour.get(languages.get(0))).getAsString()));
    }

    private boolean knownSite(String siteCode) {
        for (JsonElement code : site.getAsJsonArray("siteCodes")) {
            if (code.getAsString().equals(siteCode)) {
                return true;
            }
        }
        return false;
    }

    private String newSession(String email) {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, email);
        return sessionId;
    }

    private static String text(JsonObject form, String field) {
        JsonElement value = form == null ? null : form.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }
}
