/*
 * Stand-in for the tester-ordering website and its payment pages (the sampleOrderingBaseURL
 * setting), under /testers. /testers/order takes the app's order (testers, courier or post, the
 * pages to go on to, and for a card the delivery address), prices it from
 * stubs/data/testers/prices.json and sends the browser on to the payment page of the new order;
 * paying leads to the success page only once the order is marked paid by
 * POST /testers/orders/{id}/paid (a test's own call): until then the payment is not taken and the
 * browser is sent to the order's fail page. Orders are kept while the server runs.
 */
package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class TesterOrderService implements HttpHandler {

    private static final String PREFIX = "/testers";
    private static final List<String> ADDRESS = Arrays.asList("title", "firstname", "lastname", "email", "address", "town", "county", "postcode");

    private static final class Order {
        final int id;
        final List<String> testers;
        final BigDecimal total;
        final String failPage;
        volatile boolean paid;

        Order(int id, List<String> testers, BigDecimal total, String failPage) {
            this.id = id;
            this.testers = testers;
            this.total = total;
            this.failPage = failPage;
        }
    }

    private final JsonObject prices;
    private final AtomicInteger nextId = new AtomicInteger(50001);
    private final Map<Integer, Order> orders = new ConcurrentHashMap<>();

    TesterOrderService() throws IOException {
        prices = StubExchange.json("testers/prices.json").getAsJsonObject();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> query = StubExchange.params(exchange.getRequestURI().getRawQuery());
        if (path.equals("/order")) {
            order(exchange, query);
            return;
        }
        if (path.startsWith("/orders/") && path.endsWith("/paid") && exchange.getRequestMethod().equals("POST")) {
            Order order = orders.get(number(path.substring("/orders/".length(), path.length() - "/paid".length())));
            if (order == null) {
                StubExchange.sendJson(exchange, 404, Map.of("error", "no such order"));
            } else {
                order.paid = true;
                StubExchange.sendJson(exchange, 200, Map.of("order", order.id, "paid", true));
            }
            return;
        }
        Order order = orders.get(number(query.get("order")));
        switch (path) {
            case "/mobile/checkout/confirm_details.jsp":
            case "/mobile/checkout/paypal_mobile_checkout.jsp":
                if (order == null) {
                    StubExchange.page(exchange, 404, "No such order", "<p>There is no such order.</p>");
                } else {
                    StubExchange.page(exchange, 200, "Order " + order.id, "<p>" + order.testers.size() + " testers: "
                            + String.join(", ", order.testers) + "</p><p>Total: &pound;" + order.total + "</p>"
                            + "<p><a href=\"" + PREFIX + "/mobile/checkout/pay?order=" + order.id + "\">Pay</a></p>");
                }
                return;
            case "/mobile/checkout/pay":
                if (order == null) {
                    StubExchange.page(exchange, 404, "No such order", "<p>There is no such order.</p>");
                } else if (order.paid) {
                    StubExchange.redirect(exchange, PREFIX + "/mobile/checkout/iphone_success.jsp?orderId=" + order.id);
                } else {
                    StubExchange.redirect(exchange, PREFIX + order.failPage + "?order=" + order.id + "&reason=not_paid");
                }
                return;
            case "/mobile/checkout/iphone_success.jsp":
                StubExchange.page(exchange, 200, "Thank you", "<p>Order " + query.get("orderId") + " is paid.</p>");
                return;
            case "/mobile/checkout/checkout_fail.jsp":
                StubExchange.page(exchange, 200, "Not ordered", "<p>The payment was not taken (" + query.get("reason") + ").</p>");
                return;
            default:
                StubExchange.page(exchange, 404, "Not found", "<p>No such page.</p>");
        }
    }

    private void order(HttpExchange exchange, Map<String, String> query) throws IOException {
        String successPage = query.getOrDefault("successURL", "");
        String failPage = query.getOrDefault("failURL", "/mobile/checkout/checkout_fail.jsp");
        List<String> testers = Arrays.asList(query.getOrDefault("ItemIDs", "").split(","));
        String problem = null;
        if (!"multiadd".equals(query.get("action")) || !"sku".equals(query.get("ItemType"))) {
            problem = "bad_request";
        } else if (testers.contains("")) {
            problem = "no_testers";
        } else if (successPage.isEmpty()) {
            problem = "no_payment_page";
        } else if (successPage.endsWith("confirm_details.jsp")) {
            for (String field : ADDRESS) {
                if (query.getOrDefault(field, "").isEmpty()) {
                    problem = "no_" + field;
                    break;
                }
            }
        }
        if (problem != null) {
            StubExchange.redirect(exchange, PREFIX + failPage + "?reason=" + problem);
            return;
        }
        JsonObject delivery = prices.getAsJsonObject("Y".equals(query.get("courier")) ? "courier" : "post");
        BigDecimal total = new BigDecimal(prices.get("tester").getAsString()).multiply(new BigDecimal(testers.size()))
                .add(new BigDecimal(delivery.get("first").getAsString()))
                .add(new BigDecimal(delivery.get("additional").getAsString()).multiply(new BigDecimal(testers.size() - 1)));
        Order order = new Order(nextId.getAndIncrement(), testers, total, failPage);
        orders.put(order.id, order);
        StubExchange.redirect(exchange, PREFIX + successPage + "?order=" + order.id);
    }

    private static int number(String text) {
        try {
            return text == null ? -1 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

}
