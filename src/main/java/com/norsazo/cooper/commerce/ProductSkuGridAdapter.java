/*
 * Feeds a grid from a fixed list of ProductSku: getView reuses a recycled cell or inflates one,
 * fills it from the SKU at that position, looks up the SKU's colour id in the colour repository to
 * style the colour button, and wires both buttons to the callback handler with that SKU. The
 * adapter keeps no selection state; choosing a colour and adding to the basket are left to the
 * handler.
 */
package com.norsazo.cooper.commerce;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.views.PaintColourView;
import com.norsazo.product.ProductSku;

import java.text.NumberFormat;
import java.util.List;

/**
 * The SKUs of a product in a grid: name, pack size, price, the colour chosen for the SKU (or its
 * colour group; none for a product that takes no colour) and an add-to-basket button. The SKU named by a special offer is highlighted.
 */
public class ProductSkuGridAdapter extends BaseAdapter {

    public interface ProductSkuListItemCallbackHandler {
        void onAddToBasket(View clickedView, ProductSku sku);

        void onChooseColour(ProductSku sku);
    }

    private final Context context;
    private final List<ProductSku> skus;
    private final String highlightSkuId;
    private final DataLocalization dataLocalization;
    private final NumberFormat currencyFormatter;
    private final ColourDataRepository colourRepo;
    private final ProductSkuListItemCallbackHandler callbackHandler;
    /**
     * Only sets the colour button's visibility; the colour lookup, styling and click listener run
     * either way.
     */
    private final boolean offersColour;

    public ProductSkuGridAdapter(Context context, List<ProductSku> skus, String highlightSkuId,
                                 DataLocalization dataLocalization, NumberFormat currencyFormatter,
                                 ColourDataRepository colourRepo, ProductSkuListItemCallbackHandler callbackHandler,
                                 boolean offersColour) {
        this.context = context;
        this.skus = skus;
        this.highlightSkuId = highlightSkuId;
        this.dataLocalization = dataLocalization;
        this.currencyFormatter = currencyFormatter;
        this.colourRepo = colourRepo;
        this.callbackHandler = callbackHandler;
        this.offersColour = offersColour;
    }

    @Override
    public int getCount() {
        return skus.size();
    }

    @Override
    public ProductSku getItem(int position) {
        return skus.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a SKU only while the list keeps its
        // order.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled cell still shows its previous SKU's background, texts and listeners, which is
        // why each of them is set below on every call.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_product_sku_item, parent, false);
        }
        final ProductSku sku = getItem(position);
        // A null highlightSkuId highlights no cell, since it is the argument of equals, not the
        // receiver.
        view.setBackgroundResource(sku.getSkuId().equals(highlightSkuId) ? R.color.commerce_sku_highlight : android.R.color.transparent);
        ((TextView) view.findViewById(R.id.sku_name)).setText(sku.getSkuName());
        ((TextView) view.findViewById(R.id.sku_pack_size)).setText(sku.getPackSize());
        ((TextView) view.findViewById(R.id.sku_price)).setText(currencyFormatter.format(sku.getPriceIncVat()));

        Button colourButton = (Button) view.findViewById(R.id.sku_colour_button);
        colourButton.setVisibility(offersColour ? View.VISIBLE : View.GONE);
        Colour colour = colourRepo.getColourWithId(sku.getColourId());
        // Compared by reference, so only the repository's Colour.NONE object counts as no colour.
        if (colour == Colour.NONE) {
            // Without a colour, a non-empty colour group gives the in-group prompt with the
            // group's name filled in, and an empty group the plain choose-colour prompt.
            colourButton.setText(sku.getColourGroup().length() > 0
                    ? context.getString(R.string.commerce_choose_colour_in_group, sku.getColourGroup())
                    : context.getString(R.string.commerce_choose_colour));
            colourButton.setBackgroundColor(context.getResources().getColor(R.color.ios_dark_grey_color));
            colourButton.setTextColor(Color.WHITE);
        } else {
            // The same three channels set the background and feed complementaryTextColour, so the
            // text colour is chosen against exactly the colour shown.
            int[] rgb = new int[] {colour.getRed(), colour.getGreen(), colour.getBlue()};
            colourButton.setText(dataLocalization.getLocalizedColourName(colour));
            colourButton.setBackgroundColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
            colourButton.setTextColor(PaintColourView.complementaryTextColour(rgb));
        }
        // Fresh listeners on every bind capture this call's final sku, so a recycled cell reports
        // the SKU it now shows.
        colourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackHandler.onChooseColour(sku);
            }
        });
        view.findViewById(R.id.sku_add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackHandler.onAddToBasket(v, sku);
            }
        });
        return view;
    }
}
