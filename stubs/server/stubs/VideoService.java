/*
 * Stand-in for the video service (the videoServiceURL setting, /videos): GET
 * /videos/api/oembed.json?url=<a video's address, ending in its id> answers that video's
 * oEmbed-style metadata (video_id, title, description, thumbnail_url) from
 * stubs/data/videos/videos.json, and its thumbnail from stubs/data/videos/thumbs/<id>.png; an
 * unknown video is 404.
 */
package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

final class VideoService implements HttpHandler {

    private static final String THUMBS = "/videos/thumbs/";

    private final JsonObject videos;

    VideoService() throws IOException {
        videos = StubExchange.json("videos/videos.json").getAsJsonObject();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/videos/api/oembed.json")) {
            String url = StubExchange.params(exchange.getRequestURI().getRawQuery()).getOrDefault("url", "");
            String id = url.substring(url.lastIndexOf('/') + 1);
            JsonObject video = videos.getAsJsonObject(id);
            if (video != null && id.matches("[0-9]+")) {
                JsonObject answer = video.deepCopy();
                answer.addProperty("video_id", Long.parseLong(id));
                answer.addProperty("thumbnail_url", "http://localhost:" + StubServer.PORT + THUMBS + id + ".png");
                StubExchange.sendJson(exchange, 200, answer);
                return;
            }
        } else if (path.startsWith(THUMBS)) {
            Path thumb = StubServer.data("videos/thumbs").resolve(path.substring(THUMBS.length()).replace("..", ""));
            if (Files.isRegularFile(thumb)) {
                StubExchange.send(exchange, 200, "image/png", Files.readAllBytes(thumb));
                return;
            }
        }
        StubExchange.sendJson(exchange, 404, Collections.emptyMap());
    }
}
