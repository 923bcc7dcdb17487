/*
 * Lists products in a ListView, either all products for a paint colour or a fixed set of product
 * codes, depending on which factory built the arguments. An optional header string becomes a
 * non-selectable header row. Clicking a product opens ProductDetailsFragment with the product's
 * code and this fragment's colour id through the host listener. The fragment is registered on the
 * event bus only while it is resumed.
 */
package com.norsazo.cooper.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseListFragment;
import com.norsazo.cooper.base.Extras;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.squareup.otto.Bus;

import java.util.List;

import javax.inject.Inject;

public class ProductListFragment extends BaseListFragment {

  private static final String TAG = ProductListFragment.class.getSimpleName();

  private static final int SCAN_REQUEST_CODE = 1234;

  @Inject
  ProductRepository productRepo;

  @Inject
  ColourDataRepository colourRepo;

  @Inject
  Bus bus;

  /**
   * Stays at the default until onCreate replaces it with the repository's colour for the argument
   * id; the product-codes factory stores no id, so that lookup uses -1.
   */
  private Colour paintColour = Colour.NONE;
  /**
   * Non-null only for instances built from a list of codes, and it decides which adapter
   * constructor onViewCreated uses.
   */
  private List<String> productCodes;
  private String headerString;

  @Override
  public String getTitle() {
    return getString(R.string.title_activity_product_list);
  }

  /**
   * Colour-based instance; a null headerString means no header row.
   */
  public static ProductListFragment newInstance(Colour colour, String headerString) {
    ProductListFragment myFragment = new ProductListFragment();

    Bundle args = new Bundle();
    args.putInt("com.norsazo.cooper.COLOUR_ID", colour.getId());
    args.putString("com.norsazo.cooper.HEADER_STRING", headerString);
    myFragment.setArguments(args);

    return myFragment;
  }

  /**
   * Copies the codes into an ArrayList because Bundle stores string lists as ArrayList.
   */
  public static ProductListFragment newInstance(List<String> productCodes) {
    ProductListFragment myFragment = new ProductListFragment();

    Bundle args = new Bundle();
    args.putStringArrayList("com.norsazo.cooper.PRODUCT_CODES", Lists.newArrayList(productCodes));
    myFragment.setArguments(args);

    return myFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    Bundle args = getArguments();
    if (args != null) {
      paintColour = colourRepo.getColourWithId(args.getInt("com.norsazo.cooper.COLOUR_ID", -1));
      productCodes = args.getStringArrayList("com.norsazo.cooper.PRODUCT_CODES");
      headerString = args.getString("com.norsazo.cooper.HEADER_STRING");
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Removes the divider lines between rows.
    getListView().setDivider(null);

    if (headerString != null) {
      // Each view gets its own header, since a view coming back from the back stack is new. The
      // header is not selectable, so list positions include it but clicks on it never reach
      // onListItemClick.
      getListView().addHeaderView(Extras.getHeaderView(getActivity(), headerString), null, false);
    }

    // When codes are present, the list shows exactly those; otherwise it shows products for
    // paintColour.
    setListAdapter(
        productCodes == null
        ? new ProductListAdapter(getActivity(), productRepo, paintColour)
        : new ProductListAdapter(getActivity(), productRepo, productCodes));
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Releases the adapter along with the view; onViewCreated sets a fresh one when the view is
    // rebuilt.
    setListAdapter(null);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registering in onResume and unregistering in onPause keeps the calls paired; Otto throws
    // when asked to unregister an object that is not registered.
    bus.register(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    bus.unregister(this);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    // Reads through the ListView, not the adapter, so the position counts the header; for example,
    // with a header, position 1 is the adapter's first product.
    Object item = getListView().getItemAtPosition(position);

    // Throws IllegalStateException if a row that is not a Product is ever clicked.
    Preconditions.checkState(item instanceof Product, "Only products should be clickable in the list");

    Product product = (Product)item;

    ProductDetailsFragment fragment = ProductDetailsFragment.newInstance(product.getProductCode(),
                                                                         this.paintColour.getId());
    listener.transitionToFragment(fragment);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only successful results for SCAN_REQUEST_CODE open the details screen, and that screen gets
    // the product code without a colour id.
    if (requestCode == SCAN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      String productCode = data.getStringExtra("com.norsazo.cooper.PRODUCT_CODE");
      Log.d(TAG, "Product barcode identified!");
      Log.d(TAG, String.format("Product ID: %s", productCode));
      ProductDetailsFragment fragment = ProductDetailsFragment.newInstance(productCode);

      listener.transitionToFragment(fragment);
    }
  }

  @Override
  public String getAnalyticsName() {
    return "ProductList";
  }
}
