/*
 * Shows the local basket as a list with an empty-state message and a subtotal, and lets the user
 * change quantities, pick an item or start checkout. The fragment stays on the bus for its whole
 * lifetime, but the adapter is registered only while a view exists. Basket-change and price-update
 * events both lead to updateViews, which switches between the empty and totals panels, rewrites
 * the subtotal and redraws the list. Quantity changes come back from the adapter through the
 * listener callback. A positive value updates the repository directly, while zero or less first
 * asks for confirmation before the item is removed.
 */
package com.norsazo.cooper.commerce;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.infrastructure.AlertDialogs;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.saveditems.SelectedSaveableFragment;
import com.norsazo.product.ProductRepository;
import com.norsazo.product.ProductSku;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class SavedSkusFragment extends CheckoutFragment
		implements SavedSkusListAdapter.SavedSkuListAdapterListener {

	@Inject ProductRepository productRepo;
	@Inject ColourDataRepository colourDataRepo;
    @Inject SelectedSaveableFragment selectedSaveableFragment;
    @Inject Bus bus;
    @Inject DataLocalization dataLocalization;
    @Inject LocalBasketRepository basketRepository;

    private SavedSkusListAdapter adapter;

    @Override
    public String getTitle() {
        return getString(R.string.title_commerce_your_basket);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events can still arrive while no view
        // exists; updateViews returns early in that case because getView() is null.
        bus.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_saved_skus, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new adapter is built and registered every time the view is created, and onDestroyView
        // unregisters it, so its bus registration follows the view's lifetime. The adapter holds
        // the same basketRepository injected here.
        adapter = new SavedSkusListAdapter(getActivity(), basketRepository, productRepo, colourDataRepo, dataLocalization, this);
        bus.register(adapter);

        ListView listView = (ListView)view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProductSku sku = adapter.getItem(position);
                String code = sku.getProductCode();
                // Only the product code and the colour looked up from the SKU's colour id are
                // passed on; size and quantity are not part of the selection.
                SavedItemsRepository.ProductWithColour pwc = new SavedItemsRepository.ProductWithColour(code);
                pwc.colour = colourDataRepo.getColourWithId(sku.getColourId());
                selectedSaveableFragment.setSaveable(pwc);
                // The selection is stored in the injected holder before the activity closes, so it
                // is still there after this screen is gone.
                getActivity().finish();
            }
        });

        view.findViewById(R.id.checkout_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkoutControlListener.onStartCheckout();
            }
        });

        // Initial render, since no bus event has yet fired for the newly created views.
        updateViews();
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the discarded adapter from receiving basket events once its ListView has been torn
		// down.
		bus.unregister(adapter);
	}

    @Override
    public void onChangeItemQuantity(final SavedSkusListAdapter adapter, final ProductSku sku, int newQuantity) {
        // For example, pressing down at quantity 1 yields 0, so the item is not updated to zero
        // but goes through the confirmation dialog. The repository is reached through the adapter
        // that raised the callback.
        if (newQuantity > 0) {
            adapter.getBasketRepository().updateBasketItemQuantity(sku, newQuantity);
        } else {
            AlertDialogs.newThemedBuilder(getActivity())
                    .setMessage(getString(R.string.alert_message_delete_sku_item, sku.getSkuTitle()))
                    .setPositiveButton(R.string.button_confirm_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removal happens only on confirm; nothing here refreshes the list
                            // directly.
                            adapter.getBasketRepository().removeBasketItem(sku);
                        }
                    })
                    .setNegativeButton(R.string.button_reject_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling leaves the item at its current quantity.
                            dialog.cancel();
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public String getAnalyticsName() {
        return "CommerceYourBasket";
    }

    @Subscribe
    public void onBasketContentsChanged(LocalBasketRepository.CommerceBasketChangedContentsEvent event) {
        // The adapter also handles this event, but this handler additionally refreshes the
        // subtotal and the empty/totals visibility.
        updateViews();
    }

	@Subscribe
	public void onOnlineBasketUpdatedPrices(DDCOnlineBasketController.OnlineBasketUpdatedPrices event) {
		updateViews();
	}

    private void updateViews() {
        View view = this.getView();
        if (view != null) {
            // A count of zero shows the empty message and hides the totals; any other count does
            // the reverse, so exactly one of the two panels is visible.
            view.findViewById(R.id.basket_empty).setVisibility(basketRepository.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.totals_view).setVisibility(basketRepository.getItemCount() == 0 ? View.GONE : View.VISIBLE);
            ((TextView)view.findViewById(R.id.sub_total)).setText(basketRepository.getFormattedTotal(productRepo));
            adapter.notifyDataSetChanged();
        }
    }
}
