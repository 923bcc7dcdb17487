/*
 * Keeps an ordered list of Vimeo video ids in SharedPreferences and turns them into Video objects
 * by fetching each one's oEmbed metadata from the endpoint configured in resources. loadVideos
 * reads the stored ids, requests them one after another, maps each response to a Video, and
 * delivers the whole list or a single error to a handler on the main thread. A successful load is
 * cached, and getVideoById searches only that cache, so lookups return null until a load has
 * succeeded.
 */
package com.norsazo.cooper.video;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.norsazo.cooper.R;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import hu.akarnokd.rxjava.interop.RxJavaInterop;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import retrofit.Endpoints;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

@Singleton
public class VimeoVideoRepository {

    private static final String VIDEO_IDS_KEY = "VideoIds";

    /**
     * Ids are joined with this separator, so the ids 123 and 456 are stored as "123|456".
     */
    private static final String VIDEO_IDS_SEPARATOR = "|";

    private final SharedPreferences sharedPreferences;

    /**
     * Null until the first successful loadVideos, and replaced as a whole by each later success.
     */
    private List<Video> videos;

    private final WebService webService;

    @Inject
    public VimeoVideoRepository(@Named("Default") SharedPreferences sharedPreferences, Resources resources) {
        this.sharedPreferences = sharedPreferences;

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(Endpoints.newFixedEndpoint(resources.getString(R.string.videoServiceURL)))
                .build();
        this.webService = adapter.create(WebService.class);
    }

    private interface WebService {
        @GET("/api/oembed.json")
        rx.Observable<VimeoVideoMetadata> getVimeoVideoMetadata(@Query("url") String videoUrl);
    }

    public void storeVideoIds(List<String> videoIds) {
        sharedPreferences.edit()
                .putString(VIDEO_IDS_KEY, Joiner.on(VIDEO_IDS_SEPARATOR).join(videoIds))
                .apply();
    }

    public List<String> getVideoIds() {
        String videoIds = sharedPreferences.getString(VIDEO_IDS_KEY, "");
        // Splitter would turn an empty string into a list holding one empty id, so the unset or
        // empty case returns an empty list instead.
        if (videoIds.length() == 0) {
            return Lists.newArrayList();
        }
        return Splitter.on(VIDEO_IDS_SEPARATOR).splitToList(videoIds);
    }

    public void loadVideos(final VideoRepositoryHandler handler) {
        Observable.fromIterable(getVideoIds())
                .concatMap(new Function<String, io.reactivex.Observable<VimeoVideoMetadata>>() {
                    @Override
                    public io.reactivex.Observable<VimeoVideoMetadata> apply(String videoId) {
                        String url = String.format("https://vimeo.com/%s", videoId);
                        return RxJavaInterop.toV2Observable(webService.getVimeoVideoMetadata(url));
                    }
                })
                .map(new Function<VimeoVideoMetadata, Video>() {
                    @Override
                    public Video apply(VimeoVideoMetadata vimeoVideoMetadata) {
                        String id = vimeoVideoMetadata.getVideoId();
                        String name = vimeoVideoMetadata.title;
                        String description = vimeoVideoMetadata.description;
                        String thumbnailUrl = vimeoVideoMetadata.thumbnailUrl;
                        String videoUrl = vimeoVideoMetadata.getVideoUrl();
                        return new Video(id, name, description, thumbnailUrl, videoUrl);
                    }
                })
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Video>>() {
                    @Override
                    public void accept(List<Video> v) {
                        // The cache is updated before the handler runs, so anything the handler
                        // triggers can already find these videos by id.
                        videos = v;
                        handler.onFinish(v, null);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On failure the cache keeps its previous contents and the handler gets a
                        // null list.
                        handler.onFinish(null, new Exception(throwable));
                    }
                });
    }

    public Video getVideoById(String id) {
        if (this.videos == null) {
            return null;
        }
        for (Video video : this.videos) {
            // Linear scan comparing string ids; these ids come from the metadata as the decimal
            // text of video_id.
            if (video.getId().equals(id)) {
                return video;
            }
        }
        return null;
    }

    public interface VideoRepositoryHandler {
        void onFinish(List<Video> videos, Exception e);
    }

    private class VimeoVideoMetadata {

        @SerializedName("video_id")
        private int videoId;

        private String description;

        @SerializedName("thumbnail_url")
        private String thumbnailUrl;

        private String title;

        public String getVideoId() {
            // A video_id of 123 yields the id "123", and getVideoUrl puts the same number at the
            // end of the player URL.
            return String.valueOf(videoId);
        }

        public String getVideoUrl() {
            return String.format("https://player.vimeo.com/video/%d", videoId);
        }
    }
}
