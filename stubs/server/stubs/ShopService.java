/*
 * Stand-in for the shop's web service (the commerceDomain setting), under /shop: log-in and log-out
 * with the accounts of stubs/data/shop/accounts.json (sessions go by the JSESSIONID cookie), the
 * SKUs of stubs/data/shop/skus.json by product code, and one online basket per account, kept while
 * the server runs: its contents, adding an item, clearing it.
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

final class ShopService implements HttpHandler {

    private final JsonArray accounts;
    private final JsonObject skusByProduct;
    /** session id: user name */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** user name: basket items (itemid, note, quantity) */
    private final Map<String, List<Map<String, String>>> baskets = new ConcurrentHashMap<>();

    ShopService() throws IOException {
        accounts = StubExchange.json("shop/accounts.json").getAsJsonArray();
        skusByProduct = StubExchange.json("shop/skus.json").getAsJsonObject();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/shop".length());
        Map<String, String> query = StubExchange.params(exchange.getRequestURI().getRawQuery());
        String body = StubExchange.body(exchange);
        String session = StubExchange.cookie(exchange, "JSESSIONID");
        String user = session == null ? null : sessions.get(session);
        switch (path) {
            case "/api/login":
                logIn(exchange, StubExchange.params(body));
                return;
            case "/api/logout":
                if (session != null) {
                    sessions.remove(session);
                }
                StubExchange.sendJson(exchange, 200, Collections.emptyList());
                return;
            case "/api/skus":
                skus(exchange, query.get("code"));
                return;
            default:
        }
        if (user == null) {
            StubExchange.sendJson(exchange, 401, error("Please log in to use your basket."));
            return;
        }
        List<Map<String, String>> basket = baskets.computeIfAbsent(user, name -> Collections.synchronizedList(new ArrayList<>()));
        switch (path) {
            case "/api/basketdata":
                StubExchange.sendJson(exchange, 200, basket);
                return;
            case "/api/clearbasket":
                basket.clear();
                StubExchange.sendJson(exchange, 200, true);
                return;
            case "/api/addtobasket":
                StubExchange.sendJson(exchange, 200, add(basket, query.get("ItemID"), query.get("Quantity"), query.getOrDefault("Note", "")));
                return;
            default:
                StubExchange.sendJson(exchange, 404, error("No such page."));
        }
    }

    private void logIn(HttpExchange exchange, Map<String, String> form) throws IOException {
        for (JsonElement element : accounts) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("username").getAsString().equalsIgnoreCase(form.getOrDefault("username", ""))
                    && account.get("password").getAsString().equals(form.get("password"))) {
                String session = UUID.randomUUID().toString();
                sessions.put(session, account.get("username").getAsString());
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/shop");
                Map<String, Object> user = new LinkedHashMap<>();
                user.put("web_username", account.get("username").getAsString());
                user.put("ddc_account_name", account.get("accountName").getAsString());
                user.put("ddc_account_num", account.get("accountNumber").getAsString());
                Map<String, Object> pricing = new LinkedHashMap<>();
                pricing.put("live", account.get("pricingLive").getAsBoolean());
                pricing.put("not_live_message", account.get("pricingNotLiveMessage").getAsString());
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("type", "success");
                answer.put("currentUser", user);
                answer.put("userPricing", pricing);
                StubExchange.sendJson(exchange, 200, Collections.singletonList(answer));
                return;
            }
        }
        StubExchange.sendJson(exchange, 200, Collections.singletonList(error("The user name or password is not right.")));
    }

    private void skus(HttpExchange exchange, String productCode) throws IOException {
        JsonElement skus = productCode == null ? null : skusByProduct.get(productCode);
        if (skus == null) {
            StubExchange.sendJson(exchange, 200, Collections.singletonList(error("There are no items for product " + productCode + ".")));
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("type", "success");
        answer.put("skus", skus);
        StubExchange.sendJson(exchange, 200, Collections.singletonList(answer));
    }

    private Map<String, String> add(List<Map<String, String>> basket, String itemId, String quantity, String note) {
        if (!skuExists(itemId)) {
            return error("There is no item " + itemId + ".");
        }
        int count;
        try {
            count = Integer.parseInt(quantity);
        } catch (NumberFormatException e) {
            count = 0;
        }
        if (count < 1) {
            return error("The quantity must be 1 or more.");
        }
        synchronized (basket) {
            for (Map<String, String> item : basket) {
                if (item.get("itemid").equals(itemId) && item.get("note").equals(note)) {
                    item.put("quantity", String.valueOf(Integer.parseInt(item.get("quantity")) + count));
                    return Collections.singletonMap("type", "success");
                }
            }
            Map<String, String> item = new LinkedHashMap<>();
            item.put("itemid", itemId);
            item.put("note", note);
            item.put("quantity", String.valueOf(count));
            basket.add(item);
        }
        return Collections.singletonMap("type", "success");
    }

    private boolean skuExists(String itemId) {
        for (Map.Entry<String, JsonElement> product : skusByProduct.entrySet()) {
            for (JsonElement sku : product.getValue().getAsJsonArray()) {
                if (sku.getAsJsonObject().get("itemid").getAsString().equals(itemId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Map<String, String> error(String message) {
        Map<String, String> error = new LinkedHashMap<>();
        error.put("type", "error");
        error.put("errormessage", message);
        return error;
    }
}
