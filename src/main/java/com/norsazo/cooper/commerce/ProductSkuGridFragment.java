/*
 * Shows a grid of one product's SKUs fetched from SkuService, and lets the user pick a colour for
 * a SKU and add SKUs to the local basket. The SKU list loads in onCreate. It reloads on reconnect
 * when it is empty, and whenever DDCOnlineBasketController posts OnlineBasketUpdatedPrices. Each
 * reload first saves the per-SKU colours into a Bundle, then reapplies them by list index.
 * Choosing a colour opens a palette dialog or goes straight to a picker fragment, and the picked
 * colour comes back through receivedPickedColourId. Bus events are received only between
 * onViewCreated and onDestroyView.
 */
package com.norsazo.cooper.commerce;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.ErrorEvent;
import com.norsazo.cooper.R;
import com.norsazo.cooper.account.errors.AccountError;
import com.norsazo.cooper.account.errors.NetworkError;
import com.norsazo.cooper.account.errors.ServerSpecifiedError;
import com.norsazo.cooper.animation.ViewAnimator;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.ColourPicking;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.colour.ColourPaletteSelectionDialogFragment;
import com.norsazo.cooper.infrastructure.NetworkReceiver;
import com.norsazo.cooper.product.ColourPickerHelper;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;
import com.norsazo.product.ProductSku;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import retrofit.RetrofitError;

public class ProductSkuGridFragment extends BaseFragment
        implements ColourPaletteSelectionDialogFragment.ColourPaletteSelectionListener,
        ProductSkuGridAdapter.ProductSkuListItemCallbackHandler, ColourPicking.ColourPickingReceiver {

    // To use this, pass the product and, optionally, specify a SKU to highlight.

    private static final String SKU_COLOUR_MAP_STATE = "com.akznobel.cooper.SKU_COLOUR_MAP_STATE";

    /**
     * Saves indexForColourSelection so that a colour picked after the fragment is recreated goes
     * to the same list position.
     */
    private static final String SELECTED_SKU_INDEX_STATE = "com.norsazo.cooper.SELECTED_SKU_INDEX";

    /**
     * A colour picked while the SKU list is empty, or while the index is -1, is parked here and
     * applied once SKUs load; -1 means nothing is pending.
     */
    private int selectedColourId = -1;

    //position of the sku within the list which initiated the selection of a colour
    private int indexForColourSelection;

    private ColourPaletteSelectionDialogFragment paletteSelectionDialog;

    private ProductSkuGridAdapter adapter;

    @Inject
    Bus bus;
    @Inject
    ProductRepository productRepo;
    @Inject
    DataLocalization dataLocalization;
    @Inject
    NumberFormat currencyFormatter;
    @Inject
    LocalBasketRepository localBasketRepository;
    @Inject
    ColourDataRepository colourDataRepository;
    @Inject
    ColourPickerHelper colourPickerHelper;
    @Inject
    SkuService webService;

    /**
     * The adapter uses this same list; each reload clears and refills it in place and then
     * notifies the adapter.
     */
    private List<ProductSku> productSkus = Lists.newArrayList();

    private Product product;

    /**
     * The SKU id taken from the arguments and passed to the adapter to highlight.
     */
    private String specialOfferSkuItemId;

    private ProductRepository.ProductColourAvailability availability;

    private List<String> availablePaletteIds;

    private TextView loadingText;

    private ProgressBar loadingWheel;

    @Override
    public String getTitle() {
        return getString(R.string.commerce_sku_list_fragment_title);
    }

    /**
     * Only the product code and SKU id go into the arguments; onCreate looks the product up again
     * by its code.
     */
    public static ProductSkuGridFragment newInstance(
            final Product product, final String skuId) {
        ProductSkuGridFragment fragment = new ProductSkuGridFragment();

        Bundle args = new Bundle();
        args.putString("com.norsazo.cooper.PRODUCT_CODE", product.getProductCode());
        args.putString("com.norsazo.cooper.SKU_ID", skuId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        product = productRepo.getProductByCode(
                args.getString("com.norsazo.cooper.PRODUCT_CODE"), Collections.emptySet());
        specialOfferSkuItemId = args.getString("com.norsazo.cooper.SKU_ID");
        availability = colourPickerHelper.getColourAvailability(product);
        availablePaletteIds = colourPickerHelper.getAvailablePaletteIds(getResources().getStringArray(R.array.mainPaletteKeys), product);

        // The last argument turns on colour choice in the grid only when the product has some
        // colour availability.
        adapter = new ProductSkuGridAdapter(
                getActivity(), productSkus, specialOfferSkuItemId,
                dataLocalization, currencyFormatter,
                colourDataRepository, ProductSkuGridFragment.this,
                availability != ProductRepository.ProductColourAvailability.NONE);

        // Only the index is restored here. The saved colours are reapplied after the SKUs load,
        // because the list is empty until then.
        if (savedInstanceState != null) {
            indexForColourSelection =
                    savedInstanceState.getInt(SELECTED_SKU_INDEX_STATE);
        }
        updateSkusFromWebService(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_product_skus, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingText = view.findViewById(R.id.loading_text);
        loadingWheel = view.findViewById(R.id.loading_wheel);
        GridView gridView = view.findViewById(R.id.grid_view);
        // While the adapter has no SKUs, the loading layout is shown in place of the grid;
        // networkStatusUpdated changes the text and spinner in that layout.
        gridView.setEmptyView(view.findViewById(R.id.loading_layout));
        gridView.setAdapter(adapter);
        // Registered here rather than in onCreate because the bus handlers use loadingText and
        // loadingWheel, which exist only once the view is created.
        bus.register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bus.unregister(this);
    }

    @Override
    public String getAnalyticsName() {
        return "ProductSkuList";
    }

    /**
     * Gathers every emitted map into receivedSkus and moves them into productSkus only on
     * completion, so a failed request never fills the grid partway. savedInstanceState is either a
     * real saved state or the snapshot made by refreshSkus.
     */
    private void updateSkusFromWebService(final Bundle savedInstanceState) {
        final List<ProductSku> receivedSkus = Lists.newArrayList();
        webService.getSkus(product.getProductCode()).subscribe(new Observer<Map<String, ProductSku>>() {
            @Override
            public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
            }

            public void onNext(@io.reactivex.annotations.NonNull Map<String, ProductSku> skus) {
                receivedSkus.addAll(skus.values());
            }

            public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                if (e instanceof RetrofitError) {
                    handleError(AccountError.fromRetrofitError((RetrofitError) e));
                } else {
                    handleError(null);
                }
            }

            public void onComplete() {
                productSkus.clear();
                productSkus.addAll(receivedSkus);
                if (savedInstanceState != null) {
                    //noinspection unchecked
                    Map<Integer,Integer> skusColourIds =
                            (Map<Integer,Integer>) savedInstanceState.getSerializable(SKU_COLOUR_MAP_STATE);
                    // Colours are restored by list index, which assumes the service returns SKUs
                    // in the same order as before; entries beyond a shorter list are skipped.
                    for (Map.Entry<Integer,Integer> skuColourId : skusColourIds.entrySet()) {
                        if (skuColourId.getKey() < productSkus.size()) {
                            productSkus.get(skuColourId.getKey()).setColourId(skuColourId.getValue());
                        }
                    }
                }
                // Applies a colour picked before the list loaded. For example, with index 2, a
                // pending colour and four SKUs, SKU 2 gets the colour and the pending value is
                // cleared; with only two SKUs, the value stays pending.
                if (selectedColourId > -1 && indexForColourSelection >= 0
                        && indexForColourSelection < productSkus.size()) {
                    productSkus.get(indexForColourSelection)
                            .setColourId(selectedColourId);
                    selectedColourId = -1;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void handleError(AccountError error) {
        // Every error path except a network error closes the fragment through onFragmentFinished;
        // once it is closed (a second request's error), there is nothing left to close.
        if (!isAdded() || error instanceof NetworkError) {
            //there is already an error indicating network unavailability so no need for a second one
            return;
        } else if (error instanceof ServerSpecifiedError) {
            bus.post(new ErrorEvent(getActivity(), error.getLocalisedErrorDescription(getResources())));
        } else {
            // A null error, which comes from a failure that is not a RetrofitError, also ends up
            // here with the general SKU error message.
            bus.post(new ErrorEvent(getActivity(), getString(R.string.error_message_general_sku_error)));
        }
        listener.onFragmentFinished();
    }

    @Subscribe
    public void networkStatusUpdated(final NetworkReceiver.NetworkStatusEvent event) {
        // Reconnecting reloads the list only if nothing is loaded, for example after the first
        // request failed while offline.
        if (event.isConnected()) {
            loadingText.setText(R.string.commerce_label_loading_text);
            loadingWheel.setVisibility(View.VISIBLE);

            if (productSkus.size() == 0) {
                refreshSkus();
            }
        } else {
            loadingText.setText(R.string.commerce_label_no_network_text);
            loadingWheel.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the colour state before clearing, so the reload can reapply colours by index; saving
     * after the clear would store an empty map.
     */
    public void refreshSkus() {
        Bundle bundle = new Bundle();
        this.onSaveInstanceState(bundle);
        productSkus.clear();
        updateSkusFromWebService(bundle);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(SELECTED_SKU_INDEX_STATE, indexForColourSelection);

        //save the colours chosen for each sku
        HashMap<Integer,Integer> skusColourIds = Maps.newHashMap();
        // Only SKUs whose colour differs from Colour.NONE are stored, keyed by list index; for
        // example, colours on SKUs 0 and 3 give a map with two entries.
        for (int i = 0; i < productSkus.size(); i++) {
            ProductSku sku = productSkus.get(i);
            if (sku.getColourId() != Colour.NONE.getId()) {
                skusColourIds.put(i, sku.getColourId());
            }
        }
        outState.putSerializable(SKU_COLOUR_MAP_STATE, skusColourIds);
    }

    private void chooseColour() {
        // Shows the palette dialog only when the helper says it should; otherwise the picker opens
        // with a null palette id.
        if(colourPickerHelper.shouldShowPaletteSelection(availability, availablePaletteIds)) {
            paletteSelectionDialog = ColourPaletteSelectionDialogFragment.newInstance(availablePaletteIds, this);
            paletteSelectionDialog.show(getFragmentManager(), null);
        } else {
            transitionToFragmentForPalette(null);
        }
    }

    private void transitionToFragmentForPalette(String paletteId) {
        Fragment fragment = colourPickerHelper.fragmentForPickingColour(paletteId, product, availability, availablePaletteIds);
        // Marks the picker fragment so that it returns its picked colour as a result instead of
        // using it elsewhere.
        ColourPicking.setFragmentShouldProvideColourResult(fragment);
        listener.transitionToFragment(fragment);
    }

    public void onCancelPaletteSelection() {
        paletteSelectionDialog.dismiss();
    }

    public void onPaletteIdSelected(final String paletteId) {
        paletteSelectionDialog.dismiss();
        transitionToFragmentForPalette(paletteId);
    }

    /**
     * The item is stored at once, but the menu icons are refreshed only after the animation toward
     * the basket menu item finishes.
     */
    public void onAddToBasket(final View clickedView, final ProductSku selectedSku) {
        localBasketRepository.addBasketItem(selectedSku);
        ViewAnimator.animateToView(
                clickedView, getActivity().findViewById(R.id.menu_orderitems),
                new ViewAnimator.CompletionListener() {
                    @Override
                    public void finished() {
                        updateMenuIcons();
                    }
                });
    }

    public void onChooseColour(final ProductSku sku) {
        // indexOf returns -1 for a SKU that is not in the list, and receivedPickedColourId then
        // parks the colour instead of applying it.
        indexForColourSelection = productSkus.indexOf(sku);
        chooseColour();
    }

    @Override
    public void receivedPickedColourId(int colourId) {
        // The colour is applied straight away only when SKUs are loaded and the index is not
        // negative; otherwise it waits in selectedColourId for updateSkusFromWebService.
        if (productSkus.size() > 0 && indexForColourSelection >= 0) {
            ProductSku skuForColour = productSkus.get(indexForColourSelection);
            skuForColour.setColourId(colourId);
        } else {
            selectedColourId = colourId;
        }

        adapter.notifyDataSetChanged();
    }


    /**
     * Reloads the SKUs after the basket controller finishes updating prices; the snapshot taken in
     * refreshSkus keeps the chosen colours.
     */
    @Subscribe
    public void onOnlineBasketUpdatedPrices(DDCOnlineBasketController.OnlineBasketUpdatedPrices res){
        refreshSkus();
    }

}
