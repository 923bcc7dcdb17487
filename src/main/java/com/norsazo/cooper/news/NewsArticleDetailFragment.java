/*
 * Shows one news article. After the view is inflated, the id that createArgsBundle stored is read
 * back from the arguments, and the injected repository turns it into the article. The title and
 * text are then set, and the main image loads asynchronously through Picasso.
 */
package com.norsazo.cooper.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.squareup.picasso.Picasso;

import javax.inject.Inject;

/**
 * One article of the news list: its title, main image and text, looked up by the id in the
 * arguments among the articles the list loaded.
 */
public class NewsArticleDetailFragment extends BaseFragment {

    /**
     * createArgsBundle writes under this key and getArticle reads under it, so the lookup only
     * finds the id when both use the same key.
     */
    private static final String ARTICLE_ID_ARG = "com.norsazo.cooper.ARTICLE_ID";

    @Inject
    NewsRepository newsRepo;

    public static Bundle createArgsBundle(String articleId) {
        Bundle bundle = new Bundle();
        bundle.putString(ARTICLE_ID_ARG, articleId);
        return bundle;
    }

    /**
     * Looks the article up again on every call. The fragment must have been created with the
     * bundle from createArgsBundle, because onViewCreated uses the result directly.
     */
    private NewsArticle getArticle() {
        return newsRepo.getArticleWithId(getArguments().getString(ARTICLE_ID_ARG));
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_tab_news);
    }

    @Override
    public String getAnalyticsName() {
        return "NewsArticle";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_article_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NewsArticle article = getArticle();
        ((TextView) view.findViewById(R.id.title)).setText(article.getTitle());
        ((TextView) view.findViewById(R.id.contents)).setText(article.getContents());
        // The image URL comes from the repository rather than from the article. Picasso shows
        // news_placeholder until the download finishes, then fills the image view.
        Picasso.get()
                .load(newsRepo.getMainImageUrlString(article))
                .placeholder(R.drawable.news_placeholder)
                .into((ImageView) view.findViewById(R.id.image));
    }
}
