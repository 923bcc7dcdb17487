package com.norsazo.cooper.product;

import com.norsazo.product.Product;

import java.util.List;

/**
 * One section of a product grid: a category's title and its products, in the order shown.
 */
public class Category {

    private final String title;
    private final List<Product> products;

    /**
     * The list is held as given, not copied. Positions index it in that order.
     */
    public Category(String title, List<Product> products) {
        this.title = title;
        this.products = products;
    }

    public String getTitle() {
        return title;
    }

    public int getItemCount() {
        return products.size();
    }

    /**
     * position must be from 0 to getItemCount() - 1.
     */
    public Product getProduct(int position) {
        return products.get(position);
    }
}
