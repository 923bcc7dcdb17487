/*
 * Shows news articles in a grid, with a spinner that picks the article type, and opens a detail
 * fragment when an article is tapped. The selected type lives in currentArticleType, is saved as
 * its ordinal across recreation, and decides what each updateArticles call asks NewsRepository
 * for. A load starts from a spinner selection or from a connected network event on the Otto bus,
 * which reaches this fragment only between onResume and onPause. A status text and a progress
 * indicator report loading, offline, empty and error states.
 */
package com.norsazo.cooper.news;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseGridFragment;
import com.norsazo.cooper.infrastructure.NetworkReceiver;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.List;

import javax.inject.Inject;

public class NewsGridFragment extends BaseGridFragment implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

	@Inject
	NewsRepository newsRepo;

	@Inject
	Bus bus;

	private static final String NEWS_TYPE_STATE = "News Type State";
	private NewsRepository.ArticleType currentArticleType = NewsRepository.ArticleType.NEWS;

	@Override
	public String getTitle() {
		return getString(R.string.title_tab_news);
	}

	@Override
	public String getAnalyticsName() {
		return "NewsList";
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		if (savedInstanceState != null && savedInstanceState.containsKey(NEWS_TYPE_STATE)) {
			// The saved int is the enum ordinal, which equals its index here because
			// getArticleTypes lists values() in declaration order, so 1 restores HOT_TOPICS.
			currentArticleType = NewsRepository.getArticleTypes().get(savedInstanceState.getInt(NEWS_TYPE_STATE));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_news_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getGridView().setOnItemClickListener(this);

		Spinner newsTypeSpinner = (Spinner) view.findViewById(R.id.newsType);

		List<NewsRepository.ArticleType> types = NewsRepository.getArticleTypes();

		// Rows show each type's localized name instead of the enum's toString; both the closed
		// spinner and its dropdown build rows from the dropdown layout set below, whose root is a
		// CheckedTextView, which setViewTitle relies on when it casts.
		ArrayAdapter<NewsRepository.ArticleType> adapter = new ArrayAdapter<NewsRepository.ArticleType>(getActivity(),
				android.R.layout.simple_spinner_item, types) {


			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				return setViewTitle(position, v);
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				return setViewTitle(position, v);
			}

			private View setViewTitle(int position, View v) {
				CheckedTextView tv = (CheckedTextView) v;
				tv.setText(getItem(position).getLocalizedName(getResources()));
				return tv;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		newsTypeSpinner.setAdapter(adapter);
		// Puts the spinner on the restored or default type so it matches currentArticleType.
		newsTypeSpinner.setSelection(NewsRepository.getArticleTypes().indexOf(currentArticleType));
		newsTypeSpinner.setOnItemSelectedListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as an ordinal so onCreate can map it back through getArticleTypes().get.
		outState.putInt(NEWS_TYPE_STATE, currentArticleType.ordinal());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registration is tied to the resumed state so network events never reach a paused
		// fragment.
		bus.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	private void updateArticles() {
		updateStatusMessage(Status.LOADING);
		newsRepo.requestNewsArticles(currentArticleType, new NewsRepositoryCallbackHandler() {
			@Override
			public void newsArticleRepositoryFinished(final List<NewsArticle> articles) {
				// The callback can arrive after the fragment has left its activity; returning here
				// avoids building an adapter without a context.
				if (getActivity() == null) {
					return;
				}
				setAdapter(new NewsArticleAdapter(getActivity(), articles));
				// The status text switches to the no-articles message 500 ms later, posted on the
				// grid view's message queue.
				getGridView().postDelayed(new Runnable() {
					@Override
					public void run() {
						updateStatusMessage(Status.NO_ARTICLES);
					}
				}, 500);
			}

			@Override
			public void newsArticleRepositoryFailed(FailureReason reason) {
				switch (reason) {
					case JSON_SYNTAX_ERROR:
						updateStatusMessage(Status.ERROR_JSON);
						break;
					case NO_RESPONSE_FROM_SERVER:
						updateStatusMessage(Status.ERROR_NO_RESPOSE);
						break;
				}
			}
		});
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		// Each selection replaces the current type and reloads, so the grid always shows the type
		// the spinner displays.
		currentArticleType = (NewsRepository.ArticleType) adapterView.getItemAtPosition(i);
		updateArticles();
	}

	@Subscribe
	public void networkStatusUpdated(NetworkReceiver.NetworkStatusEvent event) {
		// Reconnecting triggers a fresh load of the current type, and losing the connection only
		// changes the status text.
		if (event.isConnected()) {
			updateArticles();
		} else {
			updateStatusMessage(Status.OFFLINE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		Object obj = adapterView.getItemAtPosition(i);
		// Only NewsArticle items open the detail screen, which receives just the article id.
		if (obj instanceof NewsArticle) {
			NewsArticle article = (NewsArticle) obj;
			Fragment fragment = new NewsArticleDetailFragment();
			fragment.setArguments(NewsArticleDetailFragment.createArgsBundle(article.getId()));
			listener.transitionToFragment(fragment);
		}
	}

	private void updateStatusMessage(Status status) {
		// Does nothing once the view is gone, since repository callbacks can outlive the view.
		if (getView() != null) {
			((TextView) getView().findViewById(R.id.status)).setText(status.statusMessageRes);
			getView().findViewById(R.id.no_news_downloaded_progress).setVisibility(status.progressVisibility);
		}
	}

	/**
	 * Each status pairs a message string resource with the visibility of the progress indicator;
	 * only LOADING shows the indicator.
	 */
	private enum Status {
		OFFLINE(R.string.subtitle_news_offline, View.GONE),
		LOADING(R.string.subtitle_news_loading, View.VISIBLE),
		NO_ARTICLES(R.string.subtitle_no_news_articles, View.GONE),
		ERROR_JSON(R.string.subtitle_news_json_invalid, View.GONE),
		ERROR_NO_RESPOSE(R.string.subtitle_news_server_not_responding, View.GONE);

		public final int statusMessageRes;
		public final int progressVisibility;

		private Status(int statusMessageRes, int progressVisibility) {
			this.statusMessageRes = statusMessageRes;
			this.progressVisibility = progressVisibility;
		}
	}

	private class NewsArticleAdapter extends ArrayAdapter<NewsArticle> {

		public NewsArticleAdapter(Context context, List<NewsArticle> articles) {
			super(context, 0, articles);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the grid offers one and inflates a new row only when none
			// is given.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_news_article_item, parent, false);
			}

			ImageView thumbnailImageView = (ImageView) convertView.findViewById(R.id.thumbnail);
			TextView name = (TextView) convertView.findViewById(R.id.name);

			NewsArticle article = getItem(position);
			// The thumbnail is resized to the ImageView's layout-param width and height and then
			// center-cropped, so the item layout must give it fixed sizes; match_parent and
			// wrap_content are negative values that Picasso's resize rejects.
			Picasso.get()
					.load(newsRepo.getThumbnailUrlString(article))
					.placeholder(R.drawable.news_placeholder)
					.resize(thumbnailImageView.getLayoutParams().width, thumbnailImageView.getLayoutParams().height)
					.centerCrop()
					.into(thumbnailImageView);
			name.setText(article.getTitle());

			return convertView;
		}
	}
}
