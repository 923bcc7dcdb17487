/*
 * Holds every product the repository lists under any category, sorted by name, and shows a subset
 * of them in a list with one sticky header. The constructor caches the full list in allProducts
 * but leaves the adapter's own rows empty, so nothing is displayed until filterProducts is called.
 * Each call to filterProducts rebuilds the displayed rows from that cache, and the header text
 * comes from comparing the displayed count with the cached total.
 */
package com.norsazo.cooper.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.R;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Represents all products from the product repository, sorted by name, with optional filtering
 * support that will remove products not found in the filtered set.
 */
public class FilterProductsProductsAdapter extends ArrayAdapter<FilterProductsCompositeAdapter.FilterProductsRow> implements StickyListHeadersAdapter {

    /**
     * Only these attributes are requested for each product looked up in getAllProductRows.
     */
    private static final Set<Product.Attribute> REQUIRED_ATTRIBUTES = Sets.newHashSet(Product.Attribute.PRODUCT_NAME, Product.Attribute.SMALL_PACKSHOT_URL, Product.Attribute.MEDIUM_PACKSHOT_URL, Product.Attribute.LARGE_PACKSHOT_URL);

    /**
     * The full sorted list, filled once in the constructor; filterProducts reads from it and
     * getHeaderView compares against its size.
     */
    private final List<ProductListItem> allProducts = Lists.newArrayList();

    public FilterProductsProductsAdapter(Context context, ProductRepository productRepo) {
        super(context, 0, Lists.<FilterProductsCompositeAdapter.FilterProductsRow>newArrayList());
        allProducts.addAll(getAllProductRows(productRepo));
    }

    private List<ProductListItem> getAllProductRows(ProductRepository productRepo) {

        // A product code may appear under more than one category, so the looked-up products are
        // collected into a HashSet, which drops any that compare equal, before being sorted by
        // name.
        ListMultimap<String, String> productsByCategory = productRepo.getCategorisedProductCodesForColour(Colour.NONE);
        Set<Product> uniqueProducts = Sets.newHashSet();

        for (String productCode : productsByCategory.values()) {
            uniqueProducts.add(productRepo.getProductByCode(productCode, REQUIRED_ATTRIBUTES));
        }

        List<ProductListItem> products = Lists.newArrayList();

        for (Product product : Product.ORDERING_BY_NAME.sortedCopy(uniqueProducts)) {
            products.add(new ProductListItem(getContext(), product));
        }

        return products;
    }

    /**
     * A null set means no filter and keeps every product; otherwise only products whose code is in
     * the set are kept, still in name order.
     */
    void filterProducts(final Set<String> filteredProductIds) {

        List<ProductListItem> filteredProducts = FluentIterable.from(allProducts).filter(new Predicate<ProductListItem>() {

            @Override public boolean apply(ProductListItem input) {
                return filteredProductIds == null || filteredProductIds.contains(input.getProduct().getProductCode());
            }
        }).toList();

        // Notifications are paused so that clear and each add do not each trigger a redraw; the
        // single notifyDataSetChanged at the end publishes the whole change, and ArrayAdapter
        // turns notify-on-change back on there.
        setNotifyOnChange(false);
        clear();
        for (ProductListItem product : filteredProducts) {
            add(product);
        }
        notifyDataSetChanged();
    }

    @Override public ProductListItem getItem(int position) {
        // The cast holds because filterProducts only ever adds ProductListItem rows.
        return (ProductListItem) super.getItem(position);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(convertView, parent);
    }

    @Override public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_section_header, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(android.R.id.title);

        // Fewer displayed rows than cached products means the filter removed some; a filter that
        // matches every product still shows the all-products text.
        if (getCount() < allProducts.size()) {
            textView.setText(R.string.subtitle_filter_products_filtered_products);
        } else {
            textView.setText(R.string.subtitle_filter_products_all_products);
        }

        return convertView;
    }

    @Override public long getHeaderId(int position) {
        // Every position shares header id 1, so a single sticky header spans all rows.
        return 1;
    }
}
