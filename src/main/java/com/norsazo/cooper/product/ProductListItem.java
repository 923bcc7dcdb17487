/*
 * One row for the filter-products composite adapter; it builds or reuses a row view that shows a
 * product's name and small pack shot. Picasso loads the image in the background and shows a
 * placeholder until it arrives. ProductImageTransform scales the image to the size set in the
 * image view's layout parameters.
 */
package com.norsazo.cooper.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.ProductImageTransform;
import com.norsazo.cooper.infrastructure.Uris;
import com.norsazo.product.Product;
import com.squareup.picasso.Picasso;

class ProductListItem implements FilterProductsCompositeAdapter.FilterProductsRow {

  private final Context ctx;
  private final Product product;

  public ProductListItem(Context ctx, Product product) {
    this.ctx = ctx;
    this.product = product;
  }

  public Product getProduct() {
    return product;
  }

  @Override
  public View getView(View convertView, ViewGroup parent) {

    // Reuses the recycled row when the list supplies one and inflates a new row only when it does
    // not.
    if (convertView == null) {
      convertView = LayoutInflater.from(ctx).inflate(R.layout.list_product_item, parent, false);
    }

    String productName = this.product.getAttributeValue(Product.Attribute.PRODUCT_NAME);
    TextView productNameView = (TextView)convertView.findViewById(android.R.id.title);
    productNameView.setText(productName);

    ImageView packShotImageView = (ImageView)convertView.findViewById(android.R.id.icon);

    String packShotUrl = this.product.getPackShotUrl(Product.PackShotPreference.PREFER_SMALL);

    // Loading into a recycled ImageView replaces Picasso's earlier pending request for that view,
    // so a reused row does not end up with the previous product's image.
    Picasso.get()
        .load(Uris.getUriFromUrl(packShotUrl))
        .transform(new ProductImageTransform(packShotImageView.getLayoutParams().width,
                                             packShotImageView.getLayoutParams().height,
                                             false,
                                             ctx.getResources()))
        .placeholder(R.drawable.product_placeholder)
        .into(packShotImageView);

    return convertView;
  }

}
