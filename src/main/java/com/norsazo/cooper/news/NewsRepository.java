/*
 * Fetches the news feed JSON, caches every article in memory, and hands lists filtered by article
 * type to callers through NewsRepositoryCallbackHandler. articles stays null until a response
 * parses, so each request before then issues a GET to the injected feed URL, and later requests
 * are served from the cache. Every success and failure callback is posted through the main-thread
 * executor. The feed URL is also the base for resolving image paths, and a lookup by id works only
 * once the cache is filled.
 */
package com.norsazo.cooper.news;

import android.content.res.Resources;
import android.util.Log;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.Threading;
import com.norsazo.cooper.infrastructure.network.http.DefaultJsonResponseHandler;
import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class NewsRepository {

	public static final String TAG = "NewsRepository";
	private final Executor mainThreadExecutor;
	private final WebClient webClient;
	private final URL newsUrl;

	/**
	 * The list is in ordinal order, which NewsGridFragment relies on when it saves a type as its
	 * index.
	 */
	public static List<ArticleType> getArticleTypes() {
		return Arrays.asList(ArticleType.values());
	}

    public enum ArticleType {
		NEWS(R.string.title_news_article_type_news),
		HOT_TOPICS(R.string.title_news_article_type_hot_topics);

		final int nameRes;

		ArticleType(int nameRes) {
			this.nameRes = nameRes;
		}

		public String getLocalizedName(Resources resources) {
			return resources.getString(nameRes);
		}
	}

	@Inject
	public NewsRepository(@Threading.MainThread Executor mainThreadExecutor, WebClient webClient, @Named("NewsFeedURL") URL newsUrl) {
		this.mainThreadExecutor = mainThreadExecutor;
		this.webClient = webClient;
		this.newsUrl = newsUrl;
	}

	private void notifyHandlerOfFailure(final NewsRepositoryCallbackHandler handler, final NewsRepositoryCallbackHandler.FailureReason reason) {
		mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                handler.newsArticleRepositoryFailed(reason);
            }
        });
	}

	private void notifyHandlerOfArticlesOfType(final NewsRepositoryCallbackHandler handler, ArticleType type) {
		// Throws IllegalStateException if called before a response has been parsed into articles.
		Preconditions.checkState(articles != null, "Articles must be set to notify handler");
		// The list is filtered on the calling thread, and only the finished list is posted to the
		// handler.
		final List<NewsArticle> filteredArticles = filterArticles(type);
		mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                handler.newsArticleRepositoryFinished(filteredArticles);
            }
        });
	}

	private List<NewsArticle> articles;
	private Gson gson = new Gson();

	public void requestNewsArticles(final ArticleType type, final NewsRepositoryCallbackHandler handler) {
		Preconditions.checkNotNull(handler);
		if (articles == null) {
            webClient.get(newsUrl.toExternalForm(), new DefaultJsonResponseHandler() {
				@Override
				public void handleJsonResponse(JsonReader jsonReader) throws IOException {
					// The whole response body is read as a RawNewsResponse, and only its stories
					// list is kept as the cache.
					articles = gson.<RawNewsResponse>fromJson(jsonReader,
							new TypeToken<RawNewsResponse>() {
							}.getType()).getNewsArticles();

					notifyHandlerOfArticlesOfType(handler, type);
				}

				@Override
				public void handleException(Exception e) {
					Log.e(TAG, "Error loading news", e);

					// A JSON syntax problem maps to JSON_SYNTAX_ERROR; every other exception is
					// reported as NO_RESPONSE_FROM_SERVER.
					if (e instanceof JsonSyntaxException) {
						notifyHandlerOfFailure(handler, NewsRepositoryCallbackHandler.FailureReason.JSON_SYNTAX_ERROR);
					} else {
						notifyHandlerOfFailure(handler, NewsRepositoryCallbackHandler.FailureReason.NO_RESPONSE_FROM_SERVER);
					}
				}
			});
		} else {
			notifyHandlerOfArticlesOfType(handler, type);
		}
	}

	public class RawNewsResponse {
		private List<NewsArticle> stories = Lists.newArrayList();

		public List<NewsArticle> getNewsArticles() {
			return stories;
		}
	}

	private List<NewsArticle> filterArticles(ArticleType type) {
		List<NewsArticle> filtered = Lists.newArrayList();
		for (NewsArticle article : articles) {
			// && binds tighter than ||, so NEWS takes the articles that are not hot and HOT_TOPICS
			// takes the hot ones, and each article lands in exactly one of the two lists.
			if (type == ArticleType.NEWS && article.isHotTopic() == false ||
					type == ArticleType.HOT_TOPICS && article.isHotTopic() == true) {
				filtered.add(article);
			}
		}
		return filtered;
	}

	/**
	 * Searches the cache linearly by id and returns null when no article matches.
	 */
	public NewsArticle getArticleWithId(String id) {
		if (articles == null) {
			throw new IllegalStateException("getArticleWithId() can only be called once articles has been populated");
		}
		for (NewsArticle article : articles) {
			if (article.getId().equals(id)) {
				return article;
			}
		}
		return null;
	}

	private String urlStringRelativeToNewsUrl(String relativeUrl) {
		try {
			// The image paths begin with "/", so the result keeps the feed URL's scheme and host
			// and replaces its whole path; a malformed result yields null, which is then passed on
			// as the image URL.
			return new URL(newsUrl, relativeUrl).toString();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public String getThumbnailUrlString(NewsArticle article) {
		return urlStringRelativeToNewsUrl(article.getThumbnailPath());
	}

	public String getMainImageUrlString(NewsArticle article) {
		return urlStringRelativeToNewsUrl(article.getMainImagePath());
	}
}
