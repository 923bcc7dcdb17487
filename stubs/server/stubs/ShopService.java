/*
 * Stand-in for the shop's web service (the commerceDomain setting), under /shop: log-in and log-out
 * with the accounts of stubs/data/shop/accounts.json (sessions go by the JSESSIONID cookie), the
 * SKUs of stubs/data/shop/skus.json by product code, and one online basket per account (or per guest
 * session, given to a request that comes without one), kept while the server runs: its contents,
 * adding an item, clearing it. Its web pages: the basket with its pay link, the payment result, the
 * special offers of stubs/data/shop/offers.json and the create-account page. Payment is never taken
 * (the pending page) unless a test's own POST /shop/api/basket/paid, in the basket's session, marks
 * that basket paid; paying it then places the order and empties the basket.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class ShopService implements HttpHandler {

    private final JsonArray accounts;
    private final JsonObject skusByProduct;
    /** session id: user name */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** user name: basket items (itemid, note, quantity) */
    private final Map<String, List<Map<String, String>>> baskets = new ConcurrentHashMap<>();
    private final JsonArray offers;
    /** guest session ids */
    private final Set<String> guests = ConcurrentHashMap.newKeySet();
    /** basket keys marked paid by a test */
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextOrder = new AtomicInteger(70001);

    ShopService() throws IOException {
        accounts = StubExchange.json("shop/accounts.json").getAsJsonArray();
        skusByProduct = StubExchange.json("shop/skus.json").getAsJsonObject();
        offers = StubExchange.json("shop/offers.json").getAsJsonArray();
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
            case "/api/special-offers":
                specialOffers(exchange);
                return;
            case "/profile/login":
                StubExchange.page(exchange, 200, "Create an account", "<p>Trade accounts are opened at your local trade centre.</p>");
                return;
            case "/api/paymentresult":
                StubExchange.page(exchange, 200, "Thank you", "<p>Order " + query.get("order") + " is placed.</p>");
                return;
            case "/api/paymentpending":
                StubExchange.page(exchange, 200, "Payment not taken", "<p>Your card was not charged; your basket is kept.</p>");
                return;
            default:
        }
        String basketKey = user;
        if (user == null && session == null) {
            session = UUID.randomUUID().toString();
            guests.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/shop");
        }
        if (user == null && guests.contains(session)) {
            basketKey = "guest:" + session;
        } else if (user == null) {
            StubExchange.sendJson(exchange, 401, error("Your session has ended; please log in again."));
            return;
        }
        List<Map<String, String>> basket = baskets.computeIfAbsent(basketKey, name -> Collections.synchronizedList(new ArrayList<>()));
        switch (path) {
            case "/api/mobilebasketdetails":
                basketPage(exchange, basket);
                return;
            case "/api/basket/paid":
                if (exchange.getRequestMethod().equals("POST")) {
                    paid.add(basketKey);
                }
                StubExchange.sendJson(exchange, 200, paid.contains(basketKey));
                return;
            case "/api/pay":
                if (basket.isEmpty()) {
                    StubExchange.redirect(exchange, "/shop/api/mobilebasketdetails");
                } else if (paid.remove(basketKey)) {
                    basket.clear();
                    StubExchange.redirect(exchange, "/shop/api/paymentresult?order=" + nextOrder.getAndIncrement());
                } else {
                    StubExchange.redirect(exchange, "/shop/api/paymentpending");
                }
                return;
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
        return sku(itemId) != null;
    }

    private JsonObject sku(String itemId) {
        for (Map.Entry<String, JsonElement> product : skusByProduct.entrySet()) {
            for (JsonElement sku : product.getValue().getAsJsonArray()) {
                if (sku.getAsJsonObject().get("itemid").getAsString().equals(itemId)) {
                    return sku.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private void basketPage(HttpExchange exchange, List<Map<String, String>> basket) throws IOException {
        StringBuilder rows = new StringBuilder("<ul>");
        BigDecimal total = BigDecimal.ZERO;
        synchronized (basket) {
            for (Map<String, String> item : basket) {
                JsonObject sku = sku(item.get("itemid"));
                BigDecimal line = sku.get("price_inc_vat").getAsBigDecimal().multiply(new BigDecimal(item.get("quantity")));
                total = total.add(line);
                rows.append("<li>").append(item.get("quantity")).append(" x ").append(sku.get("name").getAsString())
                        .append(item.get("note").isEmpty() ? "" : " (" + item.get("note") + ")")
                        .append(": &pound;").append(line.setScale(2, RoundingMode.HALF_UP)).append("</li>");
            }
        }
        rows.append("</ul><p>Total: &pound;").append(total.setScale(2, RoundingMode.HALF_UP)).append("</p>");
        if (!basket.isEmpty()) {
            rows.append("<p><a href=\"/shop/api/pay\">Pay now</a></p>");
        }
        StubExchange.page(exchange, 200, "Your basket", rows.toString());
    }

    private void specialOffers(HttpExchange exchange) throws IOException {
        StringBuilder list = new StringBuilder();
        for (JsonElement element : offers) {
            JsonObject offer = element.getAsJsonObject();
            list.append("<h2><a href=\"").append(offer.get("link").getAsString().replace("&", "&amp;")).append("\">")
                    .append(offer.get("title").getAsString()).append("</a></h2><p>").append(offer.get("text").getAsString()).append("</p>");
        }
        StubExchange.page(exchange, 200, "Special offers", list.toString());
    }

    private static Map<String, String> error(String message) {
        Map<String, String> error = new LinkedHashMap<>();
        error.put("type", "error");
        error.put("errormessage", message);
        return error;
    }
}
