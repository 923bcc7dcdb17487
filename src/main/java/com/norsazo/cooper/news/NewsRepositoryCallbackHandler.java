package com.norsazo.cooper.news;

import java.util.List;

/**
 * Receives, on the main thread, the articles of the type asked for, or why there are none.
 */
public interface NewsRepositoryCallbackHandler {

    /**
     * Why a request produced no articles: an unparseable feed, or no reply at all.
     */
    enum FailureReason {
        JSON_SYNTAX_ERROR,
        NO_RESPONSE_FROM_SERVER
    }

    void newsArticleRepositoryFinished(List<NewsArticle> articles);

    void newsArticleRepositoryFailed(FailureReason reason);
}
