/*
 * Shows products in a GridView backed by a ProductGridAdapter, built from the product repository
 * and an optional category taken from the arguments. Tapping a cell, or a successful barcode scan
 * in CaptureActivity, builds a ProductDetailsFragment for that product code and hands it to the
 * host listener. A filter dialog opens on first display when the arguments ask for it, or from the
 * action bar item. It reports back through the dialog listener methods here, which switch the
 * adapter between all products and a list of codes and then dismiss the dialog.
 */
package com.norsazo.cooper.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import com.norsazo.base.ProductFiltersRepository;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.barcode.CaptureActivity;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.ProductFilters;
import com.norsazo.product.ProductRepository;

import java.util.List;

import javax.inject.Inject;

public class ProductGridFragment  extends BaseFragment
    implements AdapterView.OnItemClickListener, ProductFilterDialogFragment.ProductFilterDialogListener {

  private static final String TAG = ProductGridFragment.class.getSimpleName();

  /**
   * Matched in onActivityResult so that only results from the barcode scan started here open a
   * product.
   */
  private static final int SCAN_REQUEST_CODE = 1234;

  @Inject
  ProductRepository productRepo;

  @Inject
  ColourDataRepository colourRepo;

  @Inject
  @ProductFilters.ProductWizard
  ProductFiltersRepository productFilterRepo;

  /**
   * Stays null unless the arguments carry a category; when it is set, onPrepareOptionsMenu also
   * hides the filter item.
   */
  private String category;

  /**
   * Built on the first showFilterDialog call and reused after that, so later opens keep the same
   * listener and filter set.
   */
  private ProductFilterDialogFragment productFilterDialog;
  private ProductGridAdapter adapter;
  private GridView gridView;
  /**
   * Read from the arguments in onCreate and cleared once the dialog has been shown, so a new view
   * in the same fragment instance does not open the dialog again.
   */
  private boolean showFilters;

  @Override
  public String getTitle() {
    return getString(R.string.title_activity_product_list);
  }

  /**
   * Puts both values in the arguments Bundle, which the platform keeps across fragment recreation;
   * onCreate reads them back under the same keys.
   */
  public static ProductGridFragment newInstance(String category, boolean showFilters) {
    ProductGridFragment myFragment = new ProductGridFragment();

    Bundle args = new Bundle();
    args.putString("com.norsazo.cooper.CATEGORY", category);
    args.putBoolean("com.norsazo.cooper.SHOW_PRODUCT_FILTERS", showFilters);
    myFragment.setArguments(args);

    return myFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    Bundle args = getArguments();
    if (args != null) {
      String category = args.getString("com.norsazo.cooper.CATEGORY");
      // A missing category leaves the field null, which keeps the filter menu item available.
      if (category != null) {
          this.category = category;
      }
      showFilters = args.getBoolean("com.norsazo.cooper.SHOW_PRODUCT_FILTERS", false);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_product_grid, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    gridView = view.findViewById(R.id.gridView);

    // Show the dialog only on a fresh start: with saved state, the fragment manager restores a
    // dialog shown earlier, and showing it again would stack a second copy.
    boolean showFilters = this.showFilters && savedInstanceState == null;
    if (showFilters) {
      // Reset the flag so the dialog is not shown again
      this.showFilters = false;

      showFilterDialog();
    }

    // Both switches are boolean resources, so the button appears only when scanning is enabled and
    // the products menu is not.
    boolean scanButtonEnabled = getResources().getBoolean(R.bool.showBarcodeScanning)
            && !getResources().getBoolean(R.bool.displayProductsMenu);
    if (scanButtonEnabled) {
      Button scanBarcodeButton = view.findViewById(R.id.buttonScanBarcode);
      scanBarcodeButton.setVisibility(View.VISIBLE);
      scanBarcodeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(getActivity(), CaptureActivity.class);
          intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
          // The scan result comes back through onActivityResult under SCAN_REQUEST_CODE.
          startActivityForResult(intent, SCAN_REQUEST_CODE);
        }
      });
    }

    adapter = new ProductGridAdapter(getActivity(), productRepo, category);

    gridView.setOnItemClickListener(this);
    gridView.setAdapter(adapter);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.product_grid_action_bar, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The filter item is hidden when the repository has no filters or when a category was given;
    // for example, any non-null category hides it even if filters exist.
    if (productFilterRepo.getProductFilters() == null || category != null) {
      menu.findItem(R.id.menu_filter).setVisible(false);
    }
  }

  /**
   * Gives the dialog this fragment as its listener and the repository's filters before the first
   * show, then shows it under a fixed tag.
   */
  public void showFilterDialog() {
    if (productFilterDialog == null) {
      productFilterDialog = new ProductFilterDialogFragment();
      productFilterDialog.setProductFilterDialogListener(this);
      productFilterDialog.setProductFilters(productFilterRepo.getProductFilters());
    }

    productFilterDialog.show(getActivity().getSupportFragmentManager(), "ProductFilterDialogFragment");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_filter) {
      showFilterDialog();
    }

    // Returns true for every item, not just menu_filter, so other handlers never see these
    // selections.
    return true;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  // -----------------------------------------------------------------------------------------------------------------
  // OnItemClickListener interface implementation
  // -----------------------------------------------------------------------------------------------------------------

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position indexes the adapter directly because the grid has no header rows.
    ProductDetailsFragment fragment = ProductDetailsFragment.newInstance(adapter.getItem(position).getProductCode());

    listener.transitionToFragment(fragment);
  }

  /**
   * Leaves the grid contents as they are.
   */
  @Override
  public void onCancelClick(DialogFragment dialog) {
    // No implementation
  }

  @Override
  public void onShowAllProductsClick(DialogFragment dialog) {
    adapter.displayAllProducts();
    dialog.dismiss();
  }

  @Override
  public void onFilterComplete(DialogFragment dialog, List<String> productCodes) {
    // Replaces the grid contents with only the given product codes.
    adapter.displayFilteredProducts(productCodes);
    dialog.dismiss();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled scans and results for other request codes are ignored, and the extra is read only
    // on RESULT_OK.
    if (requestCode == SCAN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      String productCode = data.getStringExtra("com.norsazo.cooper.PRODUCT_CODE");
      Log.d(TAG, "Product barcode identified!");
      Log.d(TAG, String.format("Product ID: %s", productCode));
      ProductDetailsFragment fragment = ProductDetailsFragment.newInstance(productCode);

      listener.transitionToFragment(fragment);
    }
  }

  /**
   * Same analytics name as ProductListFragment.
   */
  @Override
  public String getAnalyticsName() {
    return "ProductList";
  }
}
