/*
 * Shows one scrapbook entry, a product with an optional colour, as a list row, and passes its
 * visualize and save button taps to the listener held by the parent ScrapbookListItem. getView
 * inflates the row layout only when no recycled view is given. It keeps the child views in a
 * ViewHolder stored as the view's tag, then rebinds the title, pack shot, colour chip and button
 * state on every call. Saved state is read from the SavedItemsRepository using a key built from
 * the product code and the entry's colour.
 */
package com.norsazo.cooper.scrapbook;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.infrastructure.Uris;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.views.CooperActionButton;
import com.norsazo.cooper.views.PaintColourView;
import com.norsazo.product.Product;
import com.norsazo.saveditems.Saveable;
import com.squareup.picasso.Picasso;

public class ScrapbookListItemProduct extends ScrapbookListItem {

    private final DataLocalization dataLocalization;
    private final ScrapbookDataController.ScrapbookItem scrapbookItem;
    private final SavedItemsRepository savedItemsRepository;

    ScrapbookListItemProduct(
            Context context,
            DataLocalization dataLocalization,
            ScrapbookDataController.ScrapbookItem scrapbookItem,
            SavedItemsRepository savedItemsRepository,
            ScrapbookListItemListener listener) {
        super(context, listener);
        this.dataLocalization = dataLocalization;
        this.scrapbookItem = scrapbookItem;
        this.savedItemsRepository = savedItemsRepository;
    }

    public ScrapbookDataController.ScrapbookItem getScrapbookItem(){
        return scrapbookItem;
    }


    @Override
    public View getView(View convertView, ViewGroup parent) {
        // Inflation and the findViewById lookups run only for a new row. A recycled row already
        // holds its ViewHolder in its tag, and the cast below depends on that.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_scrapbook_product_item, parent, false);

            ScrapbookListItemProduct.ViewHolder viewHolder = new ScrapbookListItemProduct.ViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.product_title);
            viewHolder.packshotImage = (ImageView) convertView.findViewById(R.id.pack_shot);
            viewHolder.paintColourView = (PaintColourView) convertView.findViewById(R.id.paint_colour_view);
            viewHolder.visualizeButton = (CooperActionButton) convertView.findViewById(R.id.visualize_button);
            viewHolder.saveButton = (CooperActionButton) convertView.findViewById(R.id.save_button);
            convertView.setTag(viewHolder);
        }

        ScrapbookListItemProduct.ViewHolder viewHolder = (ScrapbookListItemProduct.ViewHolder) convertView.getTag();
        viewHolder.titleView.setText(scrapbookItem.product.getAttributeValue(Product.Attribute.PRODUCT_NAME));

        String imageUrl = scrapbookItem.product.getPackShotUrl(Product.PackShotPreference.PREFER_SMALL);
        Uri uri = Uris.getUriFromUrl(imageUrl);
        // Picasso shows the placeholder until the pack shot arrives. On a recycled row, loading
        // into the same ImageView replaces the request made for the item it showed before.
        Picasso.get().load(uri).placeholder(R.drawable.product_placeholder).into(viewHolder.packshotImage);

        // Colour.NONE marks an entry without a colour, so its chip and visualize button are
        // hidden. Both branches set visibility explicitly because a recycled row may still carry
        // the other state.
        if (scrapbookItem.colour == Colour.NONE) {
            viewHolder.paintColourView.setVisibility(View.GONE);
            viewHolder.visualizeButton.setVisibility(View.GONE);
        } else {
            viewHolder.paintColourView.setVisibility(View.VISIBLE);
            viewHolder.visualizeButton.setVisibility(View.VISIBLE);
            viewHolder.paintColourView.setColour(dataLocalization, scrapbookItem.colour);
        }

        // Click listeners are reassigned on every bind so that a recycled row's buttons act on
        // this item rather than on the last item the row showed.
        viewHolder.visualizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onVisualize(scrapbookItem.colour);
            }
        });

        viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the pack shot view along with the saveable. The icon is
                // refreshed afterwards from the repository, so it shows whatever state the
                // listener left.
                getListener().onSaveItem(getSaveable(), viewHolder.packshotImage);

                updateSavedIcon(viewHolder.saveButton);
            }
        });
        // Sets the icon and title on each bind, because a recycled button may still show another
        // item's saved state.
        updateSavedIcon(viewHolder.saveButton);

        return convertView;
    }

    /**
     * Builds a new ProductWithColour on each call from the product code and colour, for use as a
     * save request and as the lookup key for saved state.
     */
    private Saveable getSaveable() {
        SavedItemsRepository.ProductWithColour saveable = new SavedItemsRepository.ProductWithColour(scrapbookItem.product.getProductCode());
        saveable.colour = scrapbookItem.colour;

        return saveable;
    }

    /**
     * Picks the saved or unsaved icon and title from the repository's current answer for this
     * item's key.
     */
    private void updateSavedIcon(CooperActionButton button) {
        if (savedItemsRepository.isItemSaved(getSaveable())) {
            button.setIconDrawable(getContext().getResources().getDrawable(R.drawable.ic_saveable_saveditems_saved));
            button.setTitle(getContext().getString(R.string.action_button_title_saved_product));
        } else {
            button.setIconDrawable(getContext().getResources().getDrawable(R.drawable.ic_saveable_saveditems_normal));
            button.setTitle(getContext().getString(R.string.action_button_title_save_product));
        }
    }

    /**
     * Every product row reports itself as enabled, so the list lets it be tapped.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Holds the row's child views so that findViewById runs only once per inflated row.
     */
    private static class ViewHolder {
        public TextView titleView;
        public ImageView packshotImage;
        public PaintColourView paintColourView;
        public CooperActionButton visualizeButton;
        public CooperActionButton saveButton;
    }

}
