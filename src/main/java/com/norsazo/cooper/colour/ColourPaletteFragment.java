/*
 * Shows one colour palette as a local HTML page in a WebView, with a SeekBar strip beneath it that
 * acts as a scrollable overview of the page. The palette id and an optional product code come from
 * the fragment arguments, and the product code narrows which availability groups the page is told
 * to show. When the repository offers more than one mood filter, the action bar switches to a
 * spinner whose selection reloads the page and the overview image, and the chosen index survives
 * pause and recreation. The page calls back through a JavaScript bridge to pick a colour, reveal
 * itself and report its content width, which sets the SeekBar range.
 */
package com.norsazo.cooper.colour;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norsazo.base.ConfigurationLanguage;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.ColourPicking;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.infrastructure.LocalBitmapLoader;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.views.ScrollListenableWebView;
import com.norsazo.product.ProductRepository;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import dagger.Lazy;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;

public class ColourPaletteFragment extends BaseFragment implements ActionBar.OnNavigationListener {
  private static final String TAG = "ColourPaletteFragment";
  private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

  @Inject ColourDataRepository colourDataRepository;
  @Inject DataLocalization dataLocalization;
  @Inject SavedItemsRepository savedItemsRepo;
  @Inject Lazy<ProductRepository> productRepository;
  @Inject @ConfigurationLanguage Provider<String> configurationLanguage;

  private String paletteId;
  private String productCode;
  /**
   * Serialized to JSON and passed to the page after each load; it stays null when no product code
   * was given, and Gson then writes the literal null.
   */
  private Set<String> visibleAvailabilityGroups;

  /**
   * Index of the mood spinner item to restore on resume, where -1 means nothing to restore; it
   * starts at 0, so the first resume in list mode selects the first mood.
   */
  private int selectedNavigationItem;

  private RelativeLayout overlay;
  private ScrollListenableWebView browser;
  private SeekBar paletteOverview;

  private List<String> moodFilterNames;

  private JSInterface jsInterface;

  /**
   * Keeps the SeekBar thumb in step with the WebView's horizontal scroll; the SeekBar max is the
   * scrollable width in pixels, so the scroll offset maps straight onto progress.
   */
  private final ScrollListenableWebView.ScrollListener scrollListener = new ScrollListenableWebView.ScrollListener() {
    @Override
    public void onScrollChanged(int scrollPosition, int topPosition) {
      paletteOverview.setProgress(scrollPosition);
    }
  };

  /**
   * Turns a touch on the SeekBar into a WebView scroll; returning true consumes every event, so
   * the SeekBar never moves its own thumb, and the thumb follows through scrollListener instead.
   */
  private final View.OnTouchListener touchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      int action = event.getAction();

      if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
        // The track width excludes padding. Example: width 500 with 25 padding on each side gives
        // size 450; a touch at x 250 gives (250-25)/450 = 0.5, and with max 2000 the progress is
        // 1000.
        int size = paletteOverview.getWidth() - paletteOverview.getPaddingLeft() - paletteOverview.getPaddingRight();

        // Calculate relative seekbar progress
        float relativeProgress = (event.getX() - paletteOverview.getPaddingLeft()) / size;
        // Clamping to 0..1 makes touches past either end land on the first or last position.
        float progress = Math.min(Math.max(0, relativeProgress), 1) * paletteOverview.getMax();

        browser.flingScroll(0, 0);
        // The scroll runs about one frame (16 ms) after the fling call and keeps the current
        // vertical position.
        browser.postDelayed(new Runnable() {
          @Override public void run() {
            browser.scrollTo((int) progress, browser.getScrollY());
            browser.invalidate();
          };
        }, 16);
      }
      return true;
    }
  };

  /**
   * Puts the loaded overview image behind the SeekBar; the target is held in a field because
   * Picasso keeps targets only weakly.
   */
  private final Target paletteOverviewBackgroundTarget = new Target() {
    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
      Log.e(TAG, "Failed to load local bitmap for palette overview");
    }

    @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      // The bitmap can arrive after the fragment is detached, when getResources would throw.
      if (getActivity() == null) return;

      paletteOverview.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
    }
  };

  @Override public String getTitle() {
    // With a mood spinner in the action bar no title is returned, matching onResume hiding the
    // title.
    return moodFilterNames.size() > 1 ? null : dataLocalization.getLocalizedPaletteTitle(paletteId);
  }

  /**
   * Both values go into the arguments bundle, so they are restored with the fragment; productCode
   * may be null.
   */
  public static ColourPaletteFragment newInstance(String paletteId, String productCode) {
    ColourPaletteFragment fragment = new ColourPaletteFragment();
    Bundle args = new Bundle();
    args.putString("com.norsazo.cooper.PALETTE_ID", paletteId);
    args.putString("com.norsazo.cooper.PRODUCT_CODE", productCode);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle arguments = getArguments();
    if (arguments != null) {
      paletteId = arguments.getString("com.norsazo.cooper.PALETTE_ID");
      productCode = arguments.getString("com.norsazo.cooper.PRODUCT_CODE");
    }

    // Element 0 is read when there is only one name, so at least one name is expected.
    moodFilterNames = colourDataRepository.getMoodFilterNames();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_colours_palette, container, false);
  }

  @Override
  public void onViewCreated(View rootView, Bundle savedInstanceState) {
    super.onViewCreated(rootView, savedInstanceState);

    overlay = (RelativeLayout) rootView.findViewById(R.id.overlay);

    browser = (ScrollListenableWebView) rootView.findViewById(R.id.webView);
    browser.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    // Consuming every long click stops the WebView's own long-press handling, such as text
    // selection.
    browser.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return true;
      }
    });
    browser.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView webView, String url) {
        // Each finished load re-sends the availability groups to the new page's script.
        updateBrowserForNewContent();
      }
    });
    browser.setScrollListener(scrollListener);

    // Expose native callbacks to the palette page
    WebSettings settings = browser.getSettings();
    settings.setJavaScriptEnabled(true);
    jsInterface = new JSInterface();
    // The page reaches the JSInterface methods under the name jsInterface.
    browser.addJavascriptInterface(jsInterface, "jsInterface");

    paletteOverview = (SeekBar) rootView.findViewById(R.id.paletteOverview);
    paletteOverview.setOnTouchListener(touchListener);

    // Without a product code, the availability groups stay null.
    if (productCode != null) {
      setVisibleAvailabilityGroups(productRepository.get().getAvailabilityGroupsForProductCode(productCode));
    }

    if (savedInstanceState != null) {
      // -1 when the key is missing, which happens when onSaveInstanceState had nothing to store.
      selectedNavigationItem = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM, -1);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    Function<String, String> localizer = new Function<String, String>() {
      @Override public String apply(String keyValue) {
        return dataLocalization.localizedValue(keyValue, R.array.keyvalue_colourFilterNames);
      }
    };

    // Several moods use spinner navigation, and onNavigationItemSelected loads the page; a single
    // mood is loaded directly.
    if (moodFilterNames.size() > 1) {
      final ActionBar actionBar = getActivity().getActionBar();

      actionBar.setDisplayShowTitleEnabled(false);

      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
      actionBar.setListNavigationCallbacks(
          new MoodSpinnerAdapter(
              getActivity(),
              FluentIterable.from(moodFilterNames).transform(localizer).toArray(String.class)),
          this);

      if (selectedNavigationItem >= 0) {
        actionBar.setSelectedNavigationItem(selectedNavigationItem);
        // Reset after one use so a later resume does not reapply a stale index.
        selectedNavigationItem = -1;
      }
    } else {
      setMoodFilterName(moodFilterNames.get(0));
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // The action bar belongs to the activity, so the spinner and the hidden title are undone
    // before another fragment uses it; the current index is kept first for onResume and
    // onSaveInstanceState.
    final ActionBar actionBar = getActivity().getActionBar();

    if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
      selectedNavigationItem = actionBar.getSelectedNavigationIndex();
    }

    actionBar.setDisplayShowTitleEnabled(true);

    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    final ActionBar actionBar = getActivity().getActionBar();
    // The index is read from the bar in list mode; otherwise the index kept by onPause is saved.
    if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
      outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, actionBar.getSelectedNavigationIndex());
    } else if (selectedNavigationItem >= 0) {
      outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, selectedNavigationItem);
    }
  }

  @Override
  public boolean onNavigationItemSelected(int position, long id) {
    // The position indexes moodFilterNames directly because the adapter was built from the same
    // list in the same order.
    setMoodFilterName(moodFilterNames.get(position));
    return true;
  }

  /**
   * Reached from the page through JSInterface.setContentWidth. Example: content width 1200 at
   * scale 2.0 in a 600 px view gives a max of 1800.
   */
  public void setSeekbarRangeFromContentWidth(int contentWidth) {
    // Adjust SeekBar max range based on full WebView contents width.
    float scaledWidth = contentWidth * browser.getScale() - browser.getWidth();
    paletteOverview.setMax((int) scaledWidth);
  }

  /**
   * Called when the page invokes revealBrowser; setMoodFilterName shows the overlay again on each
   * load.
   */
  public void hideOverlay() {
    // Show actual webview
    overlay.setVisibility(View.INVISIBLE);
  }

  /**
   * Bridge calls arrive on a background thread, so every method except writeLog posts its work to
   * the browser's UI thread before touching views.
   */
  private class JSInterface {
    @JavascriptInterface public void writeLog(String message) {
      Log.i(TAG, message);
    }

    @JavascriptInterface public void chooseColour(final int colourId) {
      browser.post(new Runnable() {
        @Override public void run() {
          colourPicked(colourId);
        }
      });
    }

    @JavascriptInterface public void revealBrowser() {
      browser.post(new Runnable() {
        @Override public void run() {
          hideOverlay();
        }
      });
    }

    @JavascriptInterface
    public void setContentWidth(final int value) {
      browser.post(new Runnable() {
        @Override public void run() {
          setSeekbarRangeFromContentWidth(value);
        }
      });
    }
  }

  /**
   * The overlay covers the WebView until the page calls revealBrowser. Example: palette id p, mood
   * m and language l load palette/p_palettem-l.html and the image palette/p_palettem.png.
   */
  public void setMoodFilterName(String moodFilterName) {
    overlay.setVisibility(View.VISIBLE);

    // Set browser
    String language = configurationLanguage.get();
    browser.loadUrl(String.format("file:///android_asset/palette/%s_palette%s-%s.html", paletteId, moodFilterName, language));

    // Set new palette overview
    String bitmapPath = String.format("palette/%s_palette%s.png", paletteId, moodFilterName);
    Uri uri = LocalBitmapLoader.getUriForBitmapFromAssets(getActivity(), bitmapPath);
    Picasso.get().load(uri).into(paletteOverviewBackgroundTarget);

    // onPageFinished also calls this once the new page has finished loading.
    updateBrowserForNewContent();
  }

  /**
   * In pick-for-result mode the colour is recorded as recent and handed back; otherwise the
   * colour's detail screen opens through the listener field.
   */
  public void colourPicked(int colourId) {
    if (ColourPicking.shouldProvideColourResult(this)) {
      if (listener != null) {
        savedItemsRepo.saveRecentColour(colourId);
        ColourPicking.onFragmentFinishedWithColourId(this, colourId);
      }
    } else {
      ColourDetailFragment dest = ColourDetailFragment.newInstance(colourId);
      listener.transitionToFragment(dest);
    }
  }

  private void updateBrowserForNewContent() {
    Gson gson = new Gson();
    // The set becomes a JSON array inside the script call, so groups A and B give
    // updateForNewContent(["A","B"]); and a null set gives updateForNewContent(null);.
    String availabilityGroups = gson.toJson(this.visibleAvailabilityGroups);
    browser.loadUrl("javascript:updateForNewContent(" +
        availabilityGroups +
        ");");
  }

  public void setVisibleAvailabilityGroups(Set<String> visibleAvailabilityGroups) {
    this.visibleAvailabilityGroups = visibleAvailabilityGroups;
  }

  /**
   * getView draws the closed spinner with spinner_mood_view, and getDropDownView draws the list
   * rows with spinner_mood_item; both reuse convertView when one is given and cast the layout's
   * root to TextView.
   */
  private class MoodSpinnerAdapter extends ArrayAdapter<String> {
    public MoodSpinnerAdapter(Context context, String[] strings) {
      super(context, R.layout.spinner_mood_item, strings);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        view = LayoutInflater.from(getContext())
            .inflate(R.layout.spinner_mood_view, parent, false);
      }

      String item = getItem(position);
      TextView textView = (TextView) view;
      textView.setText(item);

      return view;
    }

    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        view = LayoutInflater.from(getContext())
            .inflate(R.layout.spinner_mood_item, parent, false);
      }

      String item = getItem(position);
      TextView textView = (TextView) view;
      textView.setText(item);

      return view;
    }
  }

  @Override
  public String getAnalyticsName() {
    return "ColourPalette";
  }
}
