/*
 * Landing screen for the products tab: it inflates a row of four action buttons, colours and wires
 * them in order, and sends each tap either to the host listener or, for scanning, to a capture
 * activity. One ButtonColourIterator is created per onViewCreated, so each coloured button takes
 * the next colour in order and passes its own fallback resource. The scan flow starts in
 * onScanBarcode. Without camera permission it requests it, and a grant re-enters onScanBarcode;
 * with permission it opens the capture activity, whose OK result opens the product details for the
 * returned code.
 */
package com.norsazo.cooper.product;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.norsazo.cooper.PermissionRequestCodes;
import com.norsazo.cooper.R;
import com.norsazo.cooper.barcode.CaptureActivity;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.infrastructure.ButtonColourIterator;
import com.norsazo.cooper.views.CooperActionButton;

public class ProductsFragment extends BaseFragment {

    private static final String TAG = "ProductsFragment";
    /**
     * Request code checked in onActivityResult to pick out the scanner's result from other
     * activity results.
     */
    private static final int SCAN_REQUEST_CODE = 1234;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = PermissionRequestCodes.PRODUCT_FINDER_BARCODE_REQUEST_CAMERA;

    @Override
    public String getTitle() {
        return getString(R.string.title_tab_products_bar);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_products_landing, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // childCount starts as the number of children in the button row and drops for each button
        // hidden below; it only feeds the large-screen width choice.
        ViewGroup linearLayout = view.findViewById(R.id.button_layout);
        int childCount = linearLayout.getChildCount();

        ButtonColourIterator buttonColourIterator = new ButtonColourIterator(getResources());

        CooperActionButton filterButton = view.findViewById(R.id.filter_products_button);
        filterButton.setBackgroundColor(buttonColourIterator.nextColourWithFallback(R.color.action_button_filter_products_bg));
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFilterProducts();
            }
        });

        CooperActionButton browseButton = view.findViewById(R.id.browse_products_button);
        browseButton.setBackgroundColor(buttonColourIterator.nextColourWithFallback(R.color.action_button_browse_products_bg));
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBrowseProducts();
            }
        });

        CooperActionButton scanBarcodeButton = view.findViewById(R.id.scan_product_button);
        // When scanning is off, the scan button takes no colour from the iterator, so the search
        // button receives the colour the scan button would have had.
        if (getResources().getBoolean(R.bool.showBarcodeScanning)) {
            scanBarcodeButton.setBackgroundColor(buttonColourIterator.nextColourWithFallback(R.color.action_button_scan_bg));
            scanBarcodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onScanBarcode();
                }
            });
        } else {
            scanBarcodeButton.setVisibility(View.GONE);
            // Keeps childCount equal to the buttons actually shown, so the narrowing check below
            // ignores the hidden scan button.
            childCount--;
        }

        CooperActionButton searchButton = view.findViewById(R.id.search_product_button);
        searchButton.setBackgroundColor(buttonColourIterator.nextColourWithFallback(R.color.action_button_search_bg));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearch();
            }
        });

        if (getResources().getBoolean(R.bool.large_screen)) {
            int width = getResources().getDimensionPixelSize(R.dimen.choose_colour_actions_button_width);
            // Example: four visible buttons on a large screen that is not ten-inch, with a 300px
            // base width, give 4 > 3, so each button becomes (int)(300 * 0.8) = 240px.
            if (childCount > 3) {
                if (!getResources().getBoolean(R.bool.ten_inch_screen)) {
                    // Narrow the buttons when there is an additional button on a smaller large screen.
                    double modifier = 0.8;
                    width = (int) (width * modifier);
                }
            }
            // Every child gets the fixed width, hidden or not. Weight 0 stops the row from
            // stretching the buttons, and the cast requires the children to sit in a LinearLayout.
            for (int index = 0; index < linearLayout.getChildCount(); index++) {
                View child = linearLayout.getChildAt(index);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
                layoutParams.width = width;
                layoutParams.weight = 0;
                child.setLayoutParams(layoutParams);
            }
        } else {
            // hide the search button on smaller devices
            searchButton.setVisibility(View.GONE);
        }
    }

    public void onFilterProducts() {
        listener.transitionToFragment(FilterProductsFragment.newInstance());
    }

    public void onBrowseProducts() {

        // A resource flag chooses the browse target: a category list or a product grid.
        if (getResources().getBoolean(R.bool.showListOfProductCategories)) {
            listener.transitionToFragment(new ProductCategoryListFragment());
        } else {
            listener.transitionToFragment(ProductGridFragment.newInstance(null, false));
        }
    }

    public void onScanBarcode() {
        // Without camera permission the method only asks for it and returns;
        // onRequestPermissionsResult calls back into this method after a grant, and this check
        // then passes.
        boolean hasCameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        if (!hasCameraPermission) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
            return;
        }

        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        // A string extra puts the scanner in product mode; its result comes back to
        // onActivityResult under SCAN_REQUEST_CODE.
        intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
        startActivityForResult(intent, SCAN_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                // A denied or cancelled request, including an empty grantResults, does nothing, so
                // the user has to tap the scan button again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onScanBarcode();
                }
        }
    }

    public void onSearch() {
        listener.onSearch();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a successful scan started with this fragment's request code is handled; cancelled
        // scans and other request codes are ignored.
        if (requestCode == SCAN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The code extra set by the capture activity becomes the product id for the details
            // screen.
            String productId = data.getStringExtra("com.norsazo.cooper.PRODUCT_CODE");
            Log.d(TAG, "Product barcode identified!");
            Log.d(TAG, String.format("Product ID: %s", productId));
            listener.transitionToFragment(ProductDetailsFragment.newInstance(productId));
        }
    }

    @Override
    public String getAnalyticsName() {
        // Constant name that does not depend on locale, unlike getTitle, which reads a string
        // resource.
        return "ProductsLanding";
    }

}
