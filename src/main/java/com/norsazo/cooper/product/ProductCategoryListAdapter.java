/*
 * Builds the rows for one level of the category tree: a header row, one row per sub-category that
 * has products, and, for the top-level category only, a trailing footer row. Each row is a
 * CategoryListItem that supplies its own view, view type and enabled flag, and the adapter passes
 * getView, getItemViewType and isEnabled straight to the item at that position. While the rows are
 * built, each sub-category's product codes are narrowed to those the repository reports as
 * available for Colour.NONE. The entries stay on their rows so that getCategoryEntry can hand them
 * to click handlers.
 */
package com.norsazo.cooper.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.JsonProductRepository;
import com.norsazo.cooper.infrastructure.LocalBitmapLoader;
import com.norsazo.cooper.infrastructure.TypefaceRepository;
import com.norsazo.cooper.views.ColourSansTextView;
import com.norsazo.product.CategoryEntry;
import com.norsazo.product.ProductRepository;
import com.google.common.collect.Lists;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Set;

/**
 * Lists the sub-categories of a category, preceded by a header and, for the top-level category,
 * followed by a footer.
 */
class ProductCategoryListAdapter extends BaseAdapter {

    private final List<CategoryListItem> listItems = Lists.newArrayList();

    public ProductCategoryListAdapter(Context context, CategoryEntry categoryRoot, ProductRepository productRepo) {

        super();

        // Only the top-level category gets header text; deeper levels leave it null, and
        // HeaderItem then hides its label, though the header row is still added.
        String headerText = null;
        if (categoryRoot.isTopLevelCategory()) {
            headerText = context.getString(R.string.subtitle_product_categories_list_header);
        }

        listItems.add(new HeaderItem(context, headerText));

        // The repository is cast to JsonProductRepository to reach
        // getAvailableProductCodesForColour, so this constructor needs that implementation.
        Set<String> productIdsForCurrentColour = ((JsonProductRepository) productRepo).getAvailableProductCodesForColour(Colour.NONE);

        for (CategoryEntry subCategory : categoryRoot.getChildEntries()) {
            // Do not show category if there aren't any products to show
            if (subCategory.getChildProductCount() > 0) {
                // The codes list is trimmed in place to the available set and then stored back on
                // the sub-category, so building this adapter changes the CategoryEntry itself; the
                // product-count check above runs before this trimming.
                List<String> productIds = subCategory.getProductCodes();
                productIds.retainAll(productIdsForCurrentColour);
                subCategory.setProductCodes(productIds);
                listItems.add(new CategoryEntryItem(context, subCategory));
            }
        }

        if (categoryRoot.isTopLevelCategory()) {
            listItems.add(new CategoryFooterItem(context));
        }
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // There are three row kinds, so each item's getItemViewType must return 0, 1 or 2;
        // ListView then only hands an item a recycled view of its own layout.
        return 3;
    }

    @Override
    public CategoryListItem getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getItemViewType();
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(convertView, parent);
    }

    /**
     * Returns null for the header and footer rows; only CategoryEntryItem rows carry an entry.
     */
    public CategoryEntry getCategoryEntry(int position) {
        CategoryEntry categoryEntry = null;
        CategoryListItem item = getItem(position);

        if (item instanceof CategoryEntryItem) {
            categoryEntry = ((CategoryEntryItem) item).getCategoryEntry();
        }

        return categoryEntry;
    }

    /**
     * One list row; each subclass pairs a layout with a fixed view type and enabled flag, and uses
     * the stored context to inflate its view.
     */
    private abstract static class CategoryListItem {

        protected Context context;

        public CategoryListItem(Context context) {
            this.context = context;
        }

        public abstract View getView(View convertView, ViewGroup parent);

        public abstract int getItemViewType();

        public abstract boolean isEnabled();
    }

    private static class HeaderItem extends CategoryListItem {

        private final CharSequence headerText;

        public HeaderItem(Context context, CharSequence headerText) {
            super(context);
            this.headerText = headerText;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {

            View view;
            ViewHolder holder;

            if (convertView == null) {

                view = createViewWithHolder(parent);
            } else {
                view = convertView;
            }

            // A recycled view always comes from the same view type, so its tag already holds this
            // item's ViewHolder.
            holder = (ViewHolder) view.getTag();

            // Both branches set the visibility, so the label does not keep whatever state a
            // recycled view had before.
            if (headerText == null) {
                holder.headerLabel.setVisibility(View.GONE);
            } else {
                holder.headerLabel.setText(headerText);
                holder.headerLabel.setVisibility(View.VISIBLE);
            }

            return view;
        }

        private View createViewWithHolder(ViewGroup parent) {

            View view = LayoutInflater.from(context).inflate(R.layout.list_product_category_header, parent, false);
            ViewHolder holder = new ViewHolder();
            view.setTag(holder);
            holder.headerLabel = (TextView) view.findViewById(R.id.header_view);

            return view;
        }

        private static class ViewHolder {

            TextView headerLabel;
        }

        @Override
        public int getItemViewType() {
            return 0;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }
    }

    private static class CategoryEntryItem extends CategoryListItem {

        private CategoryEntry categoryEntry;

        public CategoryEntryItem(Context context, CategoryEntry categoryEntry) {
            super(context);
            this.categoryEntry = categoryEntry;
        }

        public CategoryEntry getCategoryEntry() {
            return categoryEntry;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {

            View view;
            ViewHolder holder;

            if (convertView == null) {

                view = createViewWithHolder(parent);
            } else {
                view = convertView;
            }

            holder = (ViewHolder) view.getTag();

            CharSequence titleText = null;

            // A resource flag chooses whether the title carries the child product count, giving
            // for example "Paints (12)" instead of "Paints".
            if(context.getResources().getBoolean(R.bool.showProductCategoryCounts)) {
               titleText = String.format("%s (%d)", categoryEntry.getName(),
                                                        categoryEntry.getChildProductCount());
            } else {
               titleText = categoryEntry.getName();
            }

            holder.titleLabel.setText(titleText);

            // The icon is looked up in assets by the lower-cased category name; a category named
            // Wood maps to prod_cats/wood.png.
            String iconName = String.format("prod_cats/%s.png", categoryEntry.getName().toLowerCase());

            // Rows with an icon get a bold title and the icon loaded through Picasso, while rows
            // without one get a light title and a hidden icon; both branches set the typeface and
            // visibility, so a recycled row shows no leftover state.
            if (LocalBitmapLoader.doesBitmapExistInAssets(context, iconName)) {
                holder.titleLabel.setTypefaceVariant(TypefaceRepository.TypefaceVariant.BOLD);
                holder.iconView.setVisibility(View.VISIBLE);
                Picasso.get().load(LocalBitmapLoader.getUriForBitmapFromAssets(context, iconName)).into(holder.iconView);
            } else {
                holder.titleLabel.setTypefaceVariant(TypefaceRepository.TypefaceVariant.LIGHT);
                holder.iconView.setVisibility(View.GONE);
            }

            return view;
        }

        private View createViewWithHolder(ViewGroup parent) {

            View view = LayoutInflater.from(context).inflate(R.layout.list_product_category_item, parent, false);
            ViewHolder holder = new ViewHolder();

            view.setTag(holder);

            holder.iconView = (ImageView) view.findViewById(R.id.icon_view);
            holder.titleLabel = (ColourSansTextView) view.findViewById(R.id.title_view);

            return view;
        }

        private static class ViewHolder {

            ImageView iconView;
            ColourSansTextView titleLabel;
        }

        @Override
        public int getItemViewType() {
            return 1;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }

    private static class CategoryFooterItem extends CategoryListItem {

        public CategoryFooterItem(Context context) {
            super(context);
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {

            View view;

            // The footer has no per-row content, so a recycled view is returned unchanged.
            if (convertView == null) {

                view = LayoutInflater.from(context).inflate(R.layout.list_product_category_footer, parent, false);
            } else {
                view = convertView;
            }

            return view;
        }

        @Override
        public int getItemViewType() {
            return 2;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }
    }
}
