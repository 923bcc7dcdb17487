/*
 * Lays out product packshots in a grid with a sticky header for each category, reading the
 * categories list kept by ProductBaseAdapter. displayAllProducts and displayFilteredProducts each
 * rebuild that list and then notify the grid. getItem maps the flat position the grid asks for
 * onto a category and an offset within it. getCount, getNumHeaders and getCountForHeader read the
 * same list, so the item and header counts agree.
 */
package com.norsazo.cooper.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.ProductImageTransform;
import com.norsazo.cooper.infrastructure.Uris;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;
import com.google.common.collect.Lists;
import com.squareup.picasso.Picasso;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.List;

/**
 * Provides an adapter that displays product packshots grouped by category, either for all products
 * or for a filtered set of product codes.
 */
public class ProductGridAdapter extends ProductBaseAdapter implements StickyGridHeadersBaseAdapter {

    public ProductGridAdapter(Context ctx, ProductRepository productRepo, String parentCategory) {

        super(ctx, productRepo, Colour.NONE, parentCategory);
    }

    /**
     * Keeps only the codes in each category that appear in productIDs and sorts the survivors with
     * sortProductsByConfiguration. Categories left empty are dropped, so no header appears without
     * items; the contains test on a List scans it once for each code.
     */
    public void displayFilteredProducts(List<String> productIDs) {

        categories.clear();

        for (String categoryName : productCodesByCategory.keySet()) {

            List<String> productsInCategory = productCodesByCategory.get(categoryName);
            List<Product> filteredProducts = Lists.newArrayList();

            for (String productId : productsInCategory) {
                if (productIDs.contains(productId)) {
                    filteredProducts.add(productRepo.getProductByCode(productId, getRequiredAttributes()));
                }
            }

            filteredProducts = sortProductsByConfiguration(filteredProducts);

            if (filteredProducts.size() > 0) {
                Category category = new Category(categoryName, filteredProducts);
                categories.add(category);
            }
        }
        notifyDataSetChanged();
    }

    public void displayAllProducts() {

        categories.clear();
        populateAllCategories();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        int count = 0;

        // The total is the sum of each category's count, which matches the per-header counts the
        // grid uses.
        for (Category category : categories) {
            count += category.getItemCount();
        }

        return count;
    }

    @Override
    public Product getItem(int position) {

        // Subtracts whole category sizes until the position falls inside one. With counts 3 and 5,
        // position 4 passes the first category and leaves offset 1 in the second. Positions must
        // be below getCount(), or the walk runs past the last category.
        int adjustedPosition = position;
        int categoryIndex = 0;

        while (adjustedPosition >= categories.get(categoryIndex).getItemCount()) {
            adjustedPosition -= categories.get(categoryIndex).getItemCount();
            ++categoryIndex;
        }

        return categories.get(categoryIndex).getProduct(adjustedPosition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Product product = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.grid_product_item, parent, false);
        }

        String productName = product.getAttributeValue(Product.Attribute.PRODUCT_NAME);
        ((TextView) convertView.findViewById(android.R.id.title)).setText(productName);

        ImageView imageView = (ImageView) convertView.findViewById(android.R.id.icon);

        String packshotUrl = product.getPackShotUrl(Product.PackShotPreference.PREFER_MEDIUM);

        // Picasso loads the packshot, passes it through ProductImageTransform with the ImageView's
        // layout width and height, and shows the placeholder while loading; loading into a
        // recycled ImageView replaces any earlier request for that view.
        Picasso
            .get()
            .load(Uris.getUriFromUrl(packshotUrl))
            .transform(new ProductImageTransform(imageView.getLayoutParams().width, imageView.getLayoutParams().height, false, ctx.getResources()))
            .placeholder(R.drawable.product_placeholder)
            .into(imageView);

        return convertView;
    }

    @Override
    public int getNumHeaders() {
        return categories.size();
    }

    @Override
    public int getCountForHeader(int header) {
        return categories.get(header).getItemCount();
    }

    @Override
    public View getHeaderView(int header, View convertView, ViewGroup parent) {

        Category category = categories.get(header);

        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.grid_section_header, parent, false);
        }

        ((TextView) convertView.findViewById(android.R.id.title)).setText(category.getTitle());

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every grid cell is a product, so all cells are clickable.
        return true;
    }
}
