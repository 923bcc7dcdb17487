/*
 * Backs a list of products with a fixed list built up front. The constructors resolve each product
 * code through the repository, request only the name and pack shot attributes, and drop codes that
 * find no product. The colour constructor flattens the colour's category map into distinct codes
 * and delegates to the code-list constructor. getView then binds rows from that list, reusing
 * recycled rows and loading each pack shot with Picasso.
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
import com.norsazo.cooper.infrastructure.ProductImageTransform;
import com.norsazo.cooper.infrastructure.Uris;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.squareup.picasso.Picasso;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A list of products, each with its name and small pack shot: those that come in a colour (once
 * each, though a product may stand in several categories), or those of the given codes.
 */
public class ProductListAdapter extends BaseAdapter {

    /**
     * One attribute set for every lookup. A row reads the name and a pack shot URL from among
     * these.
     */
    private static final Set<Product.Attribute> ATTRIBUTES = EnumSet.of(Product.Attribute.PRODUCT_NAME,
            Product.Attribute.SMALL_PACKSHOT_URL, Product.Attribute.MEDIUM_PACKSHOT_URL,
            Product.Attribute.LARGE_PACKSHOT_URL);

    private final Context ctx;
    private final List<Product> products = Lists.newArrayList();

    public ProductListAdapter(Context ctx, ProductRepository productRepo, Colour colour) {
        // The LinkedHashSet drops codes repeated across categories and keeps first-seen order. For
        // example, values [A, B, A, C] become [A, B, C].
        this(ctx, productRepo, Lists.newArrayList(
                Sets.newLinkedHashSet(productRepo.getCategorisedProductCodesForColour(colour).values())));
    }

    public ProductListAdapter(Context ctx, ProductRepository productRepo, List<String> productCodes) {
        this.ctx = ctx;
        for (String productCode : productCodes) {
            Product product = productRepo.getProductByCode(productCode, ATTRIBUTES);
            // Codes the repository returns null for are skipped. Positions therefore count only
            // the products found, and getCount can be smaller than the number of codes passed in.
            if (product != null) {
                products.add(product);
            }
        }
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Product getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids. The list only changes inside the constructors, so an id keeps
        // meaning the same product.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is offered; a recycled row keeps its views and is
        // rebound below.
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.list_product_item, parent, false);
        }
        Product product = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.title))
                .setText(product.getAttributeValue(Product.Attribute.PRODUCT_NAME));

        // The transform is sized from the image's fixed layout size.
        ImageView imageView = convertView.findViewById(android.R.id.icon);
        // Picasso ties the request to the ImageView, so a recycled row's earlier load gives way to
        // this one. The layout params are used as raw values, and MATCH_PARENT or WRAP_CONTENT
        // would pass -1 or -2 as sizes.
        Picasso.get()
                .load(Uris.getUriFromUrl(product.getPackShotUrl(Product.PackShotPreference.PREFER_SMALL)))
                .transform(new ProductImageTransform(imageView.getLayoutParams().width,
                        imageView.getLayoutParams().height, false, ctx.getResources()))
                .placeholder(R.drawable.product_placeholder)
                .into(imageView);
        return convertView;
    }
}
