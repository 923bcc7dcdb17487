/*
 * Provides a modal search screen over colours and products. Every text edit or checkbox change
 * re-runs the adapter's filter with the current text and checkbox states. A tapped result finishes
 * the activity with the colour's id or the product's code as its result. The caller names its
 * source screen as an enum ordinal extra, which sets the checkbox defaults and hint in onCreate
 * and the orientation in getPreferredOrientation. While a filter runs, search and
 * SearchFilterListener toggle the list, the spinner and the no-results text, and the listener
 * ignores completions for any term but the latest. The activity is registered on the event bus
 * only between onResume and onPause.
 */
package com.norsazo.cooper.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.base.Extras;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;
import com.squareup.otto.Bus;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, TextWatcher {

    /**
     * Extra key holding a SourceScreen ordinal. createIntent writes it, and onCreate and
     * getPreferredOrientation read it.
     */
    private static final String SOURCE_SCREEN_EXTRA = "com.norsazo.cooper.SOURCE_SCREEN";

    @Inject
    ColourDataRepository colourRepo;
    @Inject
    ProductRepository productRepo;
    @Inject
    SearchDataSource searchDataSource;
    @Inject
    DataLocalization dataLocalization;
    @Inject
    Bus bus;
    @Inject
    @Named("SearchableProductAttributes")
    List<Product.Attribute> searchableProductAttributes;

    private EditText searchBox;
    private CheckBox coloursCheckBox;
    private CheckBox productsCheckBox;
    private ProgressBar progressBar;
    private RelativeLayout stickyListWrapper;

    /**
     * Holds the latest term sent to the filter; SearchFilterListener compares against it to drop
     * outdated completions. It starts empty rather than null so that equals never meets null.
     */
    private String searchTerm = "";
    private SearchResultsAdapter adapter;

    private TextView noResultsText;

    public SearchActivity() {
    }

    public static Intent createIntent(Context ctx, SourceScreen sourceScreen) {
        Intent intent = new Intent(ctx, SearchActivity.class);
        // The screen travels as an ordinal, so changing the order of the SourceScreen constants
        // changes how the extra is read.
        intent.putExtra(SOURCE_SCREEN_EXTRA, sourceScreen.ordinal());
        return intent;
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        searchBox = viewById(R.id.editText_search);
        searchBox.addTextChangedListener(this);
        TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action hides the keyboard. Returning true still consumes every
                // editor action, so the default handling never runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                }
                return true;
            }
        };
        searchBox.setOnEditorActionListener(onEditorActionListener);

        View checkBoxContainer = viewById(R.id.checkbox_container);
        coloursCheckBox = viewById(R.id.checkBox_search_colours);
        productsCheckBox = viewById(R.id.checkBox_search_products);
        Bundle extras = getIntent().getExtras();

        // An empty colour repository takes priority over the source screen and limits search to
        // products. With no extras at all, neither branch runs and the checkboxes keep the states
        // the layout gives them.
        if (colourRepo.isEmpty()) {
            // if colour data source isn't available, update the interface accordingly :
            coloursCheckBox.setChecked(false);
            productsCheckBox.setChecked(true);
            checkBoxContainer.setVisibility(View.GONE);
            searchBox.setHint(R.string.hint_search_no_colour);
        } else if (extras != null) {
            // A missing key falls back to ordinal 0, which is VISUALIZER. An ordinal outside the
            // enum would throw ArrayIndexOutOfBoundsException.
            SourceScreen sourceScreen = SourceScreen.values()[extras.getInt(SOURCE_SCREEN_EXTRA, 0)];

            switch (sourceScreen) {
                case VISUALIZER:
                    searchBox.setHint(R.string.hint_search_colours_only);
                    coloursCheckBox.setChecked(true);
                    productsCheckBox.setChecked(false);
                    // hide the entire check box bar :
                    checkBoxContainer.setVisibility(View.GONE);
                    break;
                case OTHER:
                    coloursCheckBox.setChecked(true);
                    productsCheckBox.setChecked(true);
                    break;
                default:
                    // not supported
                    break;
            }
        }

        progressBar = viewById(R.id.progressBar);
        stickyListWrapper = viewById(R.id.listwrapper);
        StickyListHeadersListView stickyListHeadersListView = viewById(R.id.list);
        adapter = new SearchResultsAdapter(this, searchDataSource, dataLocalization, searchableProductAttributes);
        stickyListHeadersListView.setAdapter(adapter);
        stickyListHeadersListView.setOnItemClickListener(this);
        noResultsText = viewById(R.id.text_no_results);

        // These listeners are attached only after the setChecked calls above. Otherwise those
        // calls would run search while the adapter was still null.
        coloursCheckBox.setOnCheckedChangeListener(this);
        productsCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so the activity gets bus events
        // only while it is resumed.
        bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean shown = super.onPrepareOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);

        // Ensure search item is hidden as we can't have a search view in a search view!
        if (searchItem != null) {
            searchItem.setVisible(false);
            // Returns true even if the superclass returned false, so the menu stays shown once the
            // search item is hidden.
            return true;
        }

        return shown;
    }

    @Override
    public int getPreferredOrientation() {
        Bundle extras = getIntent().getExtras();
        // Large screens always use sensor landscape. Other screens rotate with the sensor only
        // when the visualizer opened the search, and otherwise stay in portrait. The default of -1
        // never equals an ordinal, so a missing key gives portrait.
        return getResources().getBoolean(R.bool.large_screen)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : extras != null && extras.getInt(SOURCE_SCREEN_EXTRA, -1) == SourceScreen.VISUALIZER.ordinal()
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Hides the list, the spinner and the no-results text, copies both checkbox states into the
     * filter, then starts filtering. The spinner appears only for a non-empty term, since an empty
     * constraint returns no results straight away.
     */
    private void search() {
        searchTerm = searchBox.getText().toString();
        stickyListWrapper.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        noResultsText.setVisibility(View.GONE);
        adapter.setIncludeColours(coloursCheckBox.isChecked());
        adapter.setIncludeProducts(productsCheckBox.isChecked());
        // Android's Filter runs the filtering off the UI thread and calls this listener on the UI
        // thread once results are published. Each call gets its own listener holding the term it
        // searched for.
        adapter.getFilter().filter(searchTerm, new SearchFilterListener(searchTerm));
        if (searchTerm.length() > 0) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        search();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        SearchResultsItem item = adapter.getItem(position);

        // A tapped row is either a colour or a product item, and each branch finishes the activity
        // through Extras with that item's identifier.
        if (item instanceof SearchResultsAdapter.ColourSearchResultsItem) {
            Extras.finishWithResultFromColourId(this, ((SearchResultsAdapter.ColourSearchResultsItem) item).getColour().getId());
        }
        if (item instanceof SearchResultsAdapter.ProductSearchResultsItem) {
            Extras.finishWithResultFromProductCode(this, ((SearchResultsAdapter.ProductSearchResultsItem) item).getProduct().getProductCode());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Fires after every edit, so each keystroke starts a new filter pass.
     */
    @Override
    public void afterTextChanged(Editable s) {
        search();
    }

    @Override
    public String getAnalyticsName() {
        return "Search";
    }

    @Override
    public boolean isModalWorkflow() {
        return true;
    }

    /**
     * Ordinals of these constants are passed in intent extras. Ordinal 0 (VISUALIZER) is what
     * onCreate falls back to.
     */
    public enum SourceScreen {
        VISUALIZER,
        OTHER
    }

    private class SearchFilterListener implements Filter.FilterListener {

        public SearchFilterListener(String filterTerm) {
            this.filterTerm = filterTerm;
        }

        private String filterTerm;

        public void onFilterComplete(int count) {
            // Only the listener for the current term changes visibility, so an earlier, slower
            // pass cannot hide the spinner or show the wrong outcome for a newer query.
            if (filterTerm.equals(searchTerm)) {
                progressBar.setVisibility(View.GONE);
                if (count > 0) {
                    stickyListWrapper.setVisibility(View.VISIBLE);
                } else {
                    noResultsText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
