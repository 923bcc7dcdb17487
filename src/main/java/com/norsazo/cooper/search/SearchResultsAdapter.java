/*
 * Supplies the search list with colour and product rows under sticky section headers, and filters
 * them off the UI thread through Android's Filter. The full candidate list is built on the first
 * filter pass from the data source's colour and product futures, blocking until both finish, and
 * then kept. Each pass keeps only the first product for each trimmed display name and skips any
 * kind switched off by setIncludeColours or setIncludeProducts. It puts name matches ahead of
 * matches on other product attributes. publishResults swaps in the list that getCount, getItem and
 * getView read. Each item supplies its own layout and view type id, and the id doubles as the
 * header id.
 */
package com.norsazo.cooper.search;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.infrastructure.ProductImageTransform;
import com.norsazo.cooper.infrastructure.Uris;
import com.norsazo.cooper.views.PaintColourView;
import com.norsazo.product.Product;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.squareup.picasso.Picasso;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SearchResultsAdapter extends BaseAdapter implements StickyListHeadersAdapter, Filterable {

    private final Context ctx;
    private final SearchDataSource searchDataSource;
    private final DataLocalization dataLocalization;
    /**
     * Created when the adapter is built, so the setters can write to it before getFilter is ever
     * called and getFilter's null check never creates a second one.
     */
    private SearchResultsFilter filter = new SearchResultsFilter();
    /**
     * Starts empty so the list has no rows before the first filter pass; publishResults replaces
     * it as a whole.
     */
    private ImmutableList<SearchResultsItem> searchResultsItems = ImmutableList.of();
    private final List<Product.Attribute> searchableProductAttributes;
    /**
     * Stays null until the first filter pass, which builds it off the UI thread.
     */
    private ImmutableList<SearchResultsItem> filterableItems;

    public SearchResultsAdapter(Context ctx, SearchDataSource searchDataSource, DataLocalization dataLocalization, List<Product.Attribute> searchableProductAttributes) {
        this.ctx = ctx;
        this.searchDataSource = searchDataSource;
        this.dataLocalization = dataLocalization;
        this.searchableProductAttributes = searchableProductAttributes;
    }

    /**
     * Futures.getUnchecked blocks until each future completes and rethrows a failure unchecked.
     * Colours are added before products, which keeps colours ahead of products in the results.
     */
    private ImmutableList<SearchResultsItem> getFilterableItems() {
        if (filterableItems == null) {
            ImmutableList.Builder<SearchResultsItem> builder = ImmutableList.builder();
            for (Colour colour : Futures.getUnchecked(searchDataSource.getColoursFuture())) {
                builder.add(new ColourSearchResultsItem(colour, dataLocalization));
            }
            for (Product product : Futures.getUnchecked(searchDataSource.getProductsFuture())) {
                builder.add(new ProductSearchResultsItem(product));
            }
            filterableItems = builder.build();
        }
        return filterableItems;
    }

    @Override
    public int getCount() {
        return searchResultsItems.size();
    }

    @Override
    public SearchResultsItem getItem(int position) {
        return searchResultsItems.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewTypeId();
    }

    /**
     * The two view types match the VIEW_TYPE_ID values 0 and 1 of the item classes; ListView needs
     * every type id to be below this count.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Hands the recycled view, the parent and the context to the item so it can build or
        // rebind its own row.
        return searchResultsItems.get(position).getView(convertView, parent, ctx);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new SearchResultsFilter();
        }
        return filter;
    }

    public void setIncludeColours(boolean includeColours) {
        this.filter.includeColours = includeColours;
    }

    public void setIncludeProducts(boolean includeProducts) {
        this.filter.includeProducts = includeProducts;
    }

    /**
     * The header id equals the view type, so rows of one kind share a header. Colours always come
     * before products in the results, so each kind forms a single run under one header.
     */
    @Override
    public long getHeaderId(int position) {
        return getItemViewType(position);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        String title;
        int viewType = getItemViewType(position);

        switch (viewType) {
            case ColourSearchResultsItem.VIEW_TYPE_ID:
                title = ctx.getResources().getString(R.string.subtitle_search_colours_results);
                break;
            case ProductSearchResultsItem.VIEW_TYPE_ID:
                title = ctx.getResources().getString(R.string.subtitle_search_products_results);
                break;
            default:
                // Reached only if an item reports a view type other than the two ids handled
                // above.
                throw new AssertionError("Unrecognised item view type ID: " + viewType);
        }

        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.list_section_header, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.title)).setText(title);
        return convertView;
    }

    public class ProductSearchResultsItem extends SearchResultsItem {

        /**
         * Must stay below getViewTypeCount and differ from ColourSearchResultsItem's id.
         */
        public static final int VIEW_TYPE_ID = 1;

        private Product product;

        public ProductSearchResultsItem(Product product) {
            this.product = product;
        }

        @Override
        protected int getLayoutId() {
            return R.layout.list_product_item;
        }

        protected int getViewTypeId() {
            return VIEW_TYPE_ID;
        }

        public Product getProduct() {
            return product;
        }

        @Override
        protected void onBindView(View result) {
            ((TextView) result.findViewById(android.R.id.title)).setText(product.getAttributeValue(Product.Attribute.PRODUCT_NAME));
            // The icon's layout-param width and height are given to the transform applied to the
            // loaded pack shot.
            ImageView iconView = (ImageView) result.findViewById(android.R.id.icon);

            final String imageUrl = product.getPackShotUrl(Product.PackShotPreference.PREFER_SMALL);

            Uri uri = Uris.getUriFromUrl(imageUrl);

            Picasso.get()
                    .load(uri)
                    .placeholder(R.drawable.product_placeholder)
                    .transform(new ProductImageTransform(iconView.getLayoutParams().width, iconView.getLayoutParams().height, false, ctx.getResources()))
                    .into(iconView);
        }

        /**
         * This name is both the dedupe key and the text checked for name matches.
         */
        public String toString() {
            return product.getAttributeValue(Product.Attribute.PRODUCT_NAME);
        }

        /**
         * Joins the configured attributes, each preceded by a space. For example, two attributes
         * with values "Matt" and "Interior" give " Matt Interior", which is searched only when the
         * name does not match.
         */
        protected String getSecondarySearchString() {
            String s = "";
            for (int i = 0; i < searchableProductAttributes.size(); i++) {
                s += " " + product.getAttributeValue(searchableProductAttributes.get(i));
            }
            return s;
        }
    }

    public class ColourSearchResultsItem extends SearchResultsItem {

        public static final int VIEW_TYPE_ID = 0;

        private Colour colour;
        private DataLocalization dataLocalization;

        public ColourSearchResultsItem(Colour colour, DataLocalization dataLocalization) {
            this.colour = colour;
            this.dataLocalization = dataLocalization;
        }

        public Colour getColour() {
            return colour;
        }

        /**
         * The chip size is set once when the row is created, not on each bind.
         */
        protected View onCreateView(ViewGroup parent, Context ctx) {
            View v = super.onCreateView(parent, ctx);
            ((PaintColourView) v.findViewById(R.id.chip)).setSize(PaintColourView.ChipSize.LARGE);
            return v;
        }

        @Override
        protected int getLayoutId() {
            return R.layout.list_colour_item;
        }

        protected int getViewTypeId() {
            return VIEW_TYPE_ID;
        }

        @Override
        protected void onBindView(View result) {
            PaintColourView paintColourView = (PaintColourView) result.findViewById(R.id.chip);
            paintColourView.setColour(dataLocalization, colour);
        }

        /**
         * Joins the localized name and the code, so a query can match words from either. For
         * example, "blue 10" needs both "blue" and "10" to appear somewhere in the name or the
         * code.
         */
        public String toString() {
            return dataLocalization.getLocalizedColourName(colour) + " " + colour.getCode();
        }

        /**
         * Colours match only by name and code. Any non-blank word fails on this empty string, so
         * colours never land among the content matches.
         */
        protected String getSecondarySearchString() {
            return "";
        }
    }

    private class SearchResultsFilter extends Filter {

        private boolean includeColours = true;
        private boolean includeProducts = true;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null or empty constraint returns no results without building the candidate list.
            if (constraint == null || constraint.length() == 0) {
                results.values = ImmutableList.of();
                results.count = 0;
            } else {

                // Dedupe the array of filterable items according to string representation
                Map<String, SearchResultsItem> map = new LinkedHashMap<String, SearchResultsItem>();

                for (SearchResultsItem item : getFilterableItems()) {
                    String itemName = item.toString().trim();

                    // A colour is always put, and a colour with the same key replaces the earlier
                    // one while keeping its position. For products, only the first one with a
                    // given name is kept.
                    if (!(item instanceof ProductSearchResultsItem) || !map.keySet().contains(itemName)) {
                        map.put(itemName, item);
                    }
                }

                ImmutableList.Builder<SearchResultsItem> matchesFromName = ImmutableList.builder();
                ImmutableList.Builder<SearchResultsItem> matchesFromContent = ImmutableList.builder();

                // LinkedHashMap keeps insertion order, so colours precede products within each group.
                for (SearchResultsItem item : map.values()) {
                    // These flags are set on the UI thread by the adapter's setters and read here
                    // during filtering.
                    if ((item instanceof ColourSearchResultsItem && !includeColours)
                            || (item instanceof ProductSearchResultsItem && !includeProducts)) {
                        // skip over this item
                        continue;
                    }

                    // A name match wins, so an item that matches both ways appears only once,
                    // among the name matches.
                    if (isMatch(item.toString(), constraint)) {
                        // Matched the item name
                        matchesFromName.add(item);
                    } else if (isMatch(item.getSecondarySearchString(), constraint)) {
                        // Matched some other reference field
                        matchesFromContent.add(item);
                    }
                }

                // Name matches come first and content matches follow, each group in candidate
                // order.
                matchesFromName.addAll(matchesFromContent.build());

                ImmutableList<SearchResultsItem> itemList = matchesFromName.build();
                results.values = itemList;
                results.count = itemList.size();
            }

            return results;
        }

        /**
         * Every whitespace-separated word of the constraint must appear somewhere in the string,
         * in any order and ignoring case under the default locale. For example, "sky blue" matches
         * "Blue Sky 123". A whitespace-only constraint trims to one empty word, which every string
         * contains, so every item matches.
         */
        private boolean isMatch(String string, CharSequence constraint) {

            // Strip out zero-width spaces
            string = string.replaceAll("\\u200B", "");

            // Split the constraint into whitespace-separated words; every word must be contained
            String[] constraintWords = constraint.toString().toLowerCase(Locale.getDefault()).trim().split("\\s+");
            boolean match = true;

            for (String word : constraintWords) {
                if (!string.toLowerCase(Locale.getDefault()).contains(word)) {
                    // The loop keeps going after a failed word, but the result stays false.
                    match = false;
                }
            }

            return match;
        }

        /**
         * Runs on the UI thread and replaces the list that getCount, getItem and getView read. A
         * positive count refreshes the rows, while zero results invalidate the list's data.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            searchResultsItems = (ImmutableList<SearchResultsItem>) results.values;

            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
