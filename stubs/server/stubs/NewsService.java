/*
 * Stand-in for the news feed (the newsFeedURL setting, /news/feed.json) and its images, which the
 * feed's stories name under /web/images/iphone/news/thumb/ and /main/ of the same host. The
 * stories of stubs/data/news/stories.json are published from their time (create_tsp) on, newest
 * first; the images are those of stubs/data/news/images/.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class NewsService implements HttpHandler {

    private static final String IMAGES = "/web/images/iphone/news/";

    /** Under /news/, and under the images' path, which the feed's stories name. */
    static void register(HttpServer server) {
        NewsService news = new NewsService();
        server.createContext("/news/", news);
        server.createContext(IMAGES, news);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/news/feed.json")) {
            JsonObject feed = new JsonObject();
            feed.add("stories", published());
            StubExchange.sendJson(exchange, 200, feed);
            return;
        }
        Path image = StubServer.data("news/images").resolve(path.substring(IMAGES.length()).replace("..", ""));
        if (path.startsWith(IMAGES) && Files.isRegularFile(image)) {
            StubExchange.send(exchange, 200, "image/png", Files.readAllBytes(image));
        } else {
            StubExchange.sendJson(exchange, 404, Collections.emptyMap());
        }
    }

    private static JsonArray published() throws IOException {
        List<JsonObject> stories = new ArrayList<>();
        String now = LocalDateTime.now().toString().replace('T', ' ');
        for (JsonElement story : StubExchange.json("news/stories.json").getAsJsonArray()) {
            if (story.getAsJsonObject().get("create_tsp").getAsString().compareTo(now) <= 0) {
                stories.add(story.getAsJsonObject());
            }
        }
        stories.sort(Comparator.comparing((JsonObject story) -> story.get("create_tsp").getAsString()).reversed());
        JsonArray feed = new JsonArray();
        stories.forEach(feed::add);
        return feed;
    }
}
