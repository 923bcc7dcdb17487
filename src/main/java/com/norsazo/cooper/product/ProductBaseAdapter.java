package com.norsazo.cooper.product;

import android.content.Context;
import android.widget.BaseAdapter;

import com.norsazo.colour.Colour;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The products that come in a colour, by category (only the parent category's when one is given),
 * as sections of {@link Category}; subclasses show them.
 */
public abstract class ProductBaseAdapter extends BaseAdapter {

    protected final Context ctx;
    protected final ProductRepository productRepo;
    protected final List<Category> categories = Lists.newArrayList();
    /** Category name to its product codes, in the order of the category data. */
    protected final ListMultimap<String, String> productCodesByCategory;

    /**
     * populateAllCategories runs inside this constructor. Subclass overrides of the hooks below
     * therefore run before the subclass's own fields are set.
     */
    public ProductBaseAdapter(Context ctx, ProductRepository productRepo, Colour colour, String parentCategory) {
        this.ctx = ctx;
        this.productRepo = productRepo;
        ListMultimap<String, String> codes = productRepo.getCategorisedProductCodesForColour(colour);
        // With a parent category, only that key's codes are kept, as an immutable copy. A category
        // with no codes in this colour gives no sections.
        this.productCodesByCategory = parentCategory == null ? codes
                : ImmutableListMultimap.copyOf(Multimaps.filterKeys(codes, Predicates.equalTo(parentCategory)));
        populateAllCategories();
    }

    /** The attributes that the adapter shows: the name and the pack shots. */
    protected Set<Product.Attribute> getRequiredAttributes() {
        return EnumSet.of(Product.Attribute.PRODUCT_NAME, Product.Attribute.SMALL_PACKSHOT_URL,
                Product.Attribute.MEDIUM_PACKSHOT_URL, Product.Attribute.LARGE_PACKSHOT_URL);
    }

    /** A section's products by name. */
    protected List<Product> sortProductsByConfiguration(List<Product> products) {
        return Product.ORDERING_BY_NAME.sortedCopy(products);
    }

    /** One section per category that has products. */
    protected void populateAllCategories() {
        // Every multimap key has at least one code, so no section is made without products.
        for (String categoryName : productCodesByCategory.keySet()) {
            List<Product> products = Lists.newArrayList();
            for (String productCode : productCodesByCategory.get(categoryName)) {
                products.add(productRepo.getProductByCode(productCode, getRequiredAttributes()));
            }
            // Each section is sorted on its own. Subclasses may override the order.
            categories.add(new Category(categoryName, sortProductsByConfiguration(products)));
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the sections change.
        return position;
    }
}
