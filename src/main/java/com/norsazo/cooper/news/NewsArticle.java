/*
 * Holds one news story that Gson fills from the feed JSON, with each field bound to a key by
 * @SerializedName, and derives display values from it: a title with a fallback to the title-cased
 * subject, two image paths built from the same file name, and a hot-topic flag.
 */
package com.norsazo.cooper.news;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class NewsArticle {
	@SerializedName("id")
	private String id;
	@SerializedName("article_type")
	private String articleType;
	@SerializedName("hot_topic")
	private String hotTopic;

	@SerializedName("thumburl")
	private String thumbnailUrl;

	@SerializedName("create_tsp")
	private String createdDate;
	@SerializedName("thread_id")
	private String threadId;
	@SerializedName("subject")
	private String subject;
	@SerializedName("message_id")
	private String messageId;
	@SerializedName("title")
	private String title;
	@SerializedName("message")
	private String messageContents;
	@SerializedName("site")
	private String site;

	/**
	 * Splits on single spaces, upper-cases each word's first character and lower-cases the rest
	 * with the US locale, for example "LOCAL EVENTS" becomes "Local Events".
	 */
	private String makeTitleCase(String s) {
		String[] words = s.split(" ");

		StringBuilder sb = new StringBuilder();

		for (String word : words) {
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(Character.toTitleCase(word.charAt(0)));
			sb.append(word.substring(1).toLowerCase(Locale.US));
		}

		return sb.toString();
	}

	public String getId() {
		return id;
	}

	public String getSubject() {
		// Underscores become spaces before title-casing, so "LOCAL_EVENTS" reads as "Local
		// Events".
		return makeTitleCase(subject.replace('_', ' '));
	}

	public String getTitle() {
		// A null or empty title falls back to the formatted subject.
		if (title != null && title.length() > 0) {
			return title;
		}
		return getSubject();
	}

	public String getThumbnailPath() {
		// These are root-relative paths; NewsRepository resolves them against the feed URL to get
		// full image URLs.
		return String.format("/web/images/iphone/news/thumb/%s", thumbnailUrl);
	}

	public String getMainImagePath() {
		return String.format("/web/images/iphone/news/main/%s", thumbnailUrl);
	}

	public String getContents() {
		return messageContents;
	}

	public boolean isHotTopic() {
		// Any text other than "true", ignoring case, counts as not hot.
		return hotTopic.equalsIgnoreCase("true");
	}
}
