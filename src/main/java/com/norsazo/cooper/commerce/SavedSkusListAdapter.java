/*
 * Renders each SKU in the local basket as a list row with a pack shot, colour and size badges,
 * unit and line prices, and quantity buttons. Each count and item call reads the basket list
 * through the repository, so notifyDataSetChanged is enough to show changes. The quantity buttons
 * do not edit the basket themselves. They report the requested new quantity to the listener, which
 * decides whether to update or remove the item. Rows are reused through a holder stored in the
 * view's tag, and each bind resets the row's labels, visibility, enabled state and click
 * listeners.
 */
package com.norsazo.cooper.commerce;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.infrastructure.ProductImageTransform;
import com.norsazo.cooper.views.PaintColourView;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;
import com.norsazo.product.ProductSku;
import com.google.common.collect.Sets;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashSet;

class SavedSkusListAdapter extends BaseAdapter {

    private final Context context;
    private final LocalBasketRepository basketRepository;
    private final ProductRepository productRepo;
    private final ColourDataRepository colourDataRepo;
    private final DataLocalization dataLocalization;
    private final SavedSkuListAdapterListener listener;

    /**
     * The adapter is passed into the callback so the handler can reach the basket through
     * getBasketRepository.
     */
    public interface SavedSkuListAdapterListener {
        void onChangeItemQuantity(SavedSkusListAdapter adapter, ProductSku sku, int newQuantity);
    }

    // optimization pattern to recycle views in listviewcells - view holder pattern
    static private class ViewHolder {
        ImageView packShotView;
        TextView titleLabel;
        TextView colourLabel;
        TextView sizeLabel;
        TextView individualPriceLabel;
        TextView totalPriceLabel;
        TextView quantityLabel;
        ImageButton quantityDownButton;
        ImageButton quantityUpButton;
    }

    public SavedSkusListAdapter(Context context,
                                LocalBasketRepository basketRepository,
                                ProductRepository productRepo,
                                ColourDataRepository colourDataRepo,
                                DataLocalization dataLocalization,
                                SavedSkuListAdapterListener listener) {
        this.context = context;
        this.basketRepository = basketRepository;
        this.productRepo = productRepo;
        this.colourDataRepo = colourDataRepo;
        this.dataLocalization = dataLocalization;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // The list is fetched from the repository on each call rather than cached, so the count
        // always matches the current basket.
        return basketRepository.getSavedSkus().size();
    }

    @Override
    public ProductSku getItem(int position) {
        return basketRepository.getSavedSkus().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable when an item before a row is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder tag is always present on reused views because createViewWithHolder sets it
        // when it inflates the row.
        if (convertView == null) {
            convertView = createViewWithHolder(parent);
        }
        final ViewHolder holder = (ViewHolder)convertView.getTag();

        final ProductSku productSku = getItem(position);
        final Colour colour = colourDataRepo.getColourWithId(productSku.getColourId());
        String productTitle = productSku.getSkuTitle();

        // Only the pack-shot attributes are requested from the product repository, since only the
        // image URL is needed here.
        HashSet<Product.Attribute> attributeSet = Sets.newHashSet(Product.Attribute.SMALL_PACKSHOT_URL, Product.Attribute.MEDIUM_PACKSHOT_URL, Product.Attribute.LARGE_PACKSHOT_URL);
        Product product = productRepo.getProductByCode(productSku.getProductCode(), attributeSet);
        String imageUrl = product.getPackShotUrl(Product.PackShotPreference.PREFER_MEDIUM);

        // A placeholder shows while the image loads, and the transform is sized to the image
        // view's layout-param width and height.
        Picasso.get().load(imageUrl)
                .placeholder(R.drawable.product_placeholder)
                .transform(new ProductImageTransform(holder.packShotView.getLayoutParams().width, holder.packShotView.getLayoutParams().height, false, context.getResources()))
                .into(holder.packShotView);

        holder.titleLabel.setText(productTitle);

        // When the SKU has no paint colour, the colour-group text is shown on a grey badge, or the
        // badge is hidden if that text is empty.
        if (colour == Colour.NONE) {
            if (productSku.getColourGroup().length() > 0) {
                holder.colourLabel.setText(productSku.getColourGroup());
                holder.colourLabel.setBackgroundDrawable(getDefaultLabelBackground());
                holder.colourLabel.setTextColor(Color.WHITE);
                holder.colourLabel.setVisibility(View.VISIBLE);
            } else {
                holder.colourLabel.setVisibility(View.GONE);
            }
        } else {
            // For a real colour, the badge is filled with the colour's RGB, and the text colour is
            // chosen from the same RGB for contrast.
            int[] rgb = new int[] {colour.getRed(), colour.getGreen(),colour.getBlue()};

            holder.colourLabel.setText(dataLocalization.getLocalizedColourName(colour));

            holder.colourLabel.setBackgroundDrawable(getLabelBackground(rgb[0], rgb[1], rgb[2]));
            holder.colourLabel.setTextColor(PaintColourView.complementaryTextColour(rgb));
            holder.colourLabel.setVisibility(View.VISIBLE);
        }

        // An empty pack size hides the badge rather than showing an empty pill.
        if (productSku.getPackSize().length() > 0) {
            holder.sizeLabel.setBackgroundDrawable(getDefaultLabelBackground());
            holder.sizeLabel.setText(productSku.getPackSize());
            holder.sizeLabel.setTextColor(Color.WHITE);
            holder.sizeLabel.setVisibility(View.VISIBLE);
        } else {
            holder.sizeLabel.setVisibility(View.GONE);
        }

        NumberFormat formatter = basketRepository.getCurrencyFormatter();
        holder.individualPriceLabel.setText(formatter.format(productSku.getPriceIncVat()));
        // The line total is the unit price times the quantity; for example, 12.50 × 3 = 37.50,
        // formatted with the basket's currency formatter.
        holder.totalPriceLabel.setText(formatter.format(productSku.getPriceIncVat().multiply(new BigDecimal(productSku.getQuantity()))));
        holder.quantityLabel.setText(String.valueOf(productSku.getQuantity()));
        // The up button is disabled at 100 or more, which caps increases through this UI. The down
        // button is never disabled, so at 1 it requests 0.
        if (productSku.getQuantity() >= 100) {
            holder.quantityUpButton.setEnabled(false);
        } else {
            holder.quantityUpButton.setEnabled(true);
        }

        // Listeners are replaced on every bind so that a recycled row acts on its current SKU. The
        // new quantity is computed from that SKU's quantity at click time.
        holder.quantityDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChangeItemQuantity(SavedSkusListAdapter.this, productSku, productSku.getQuantity() - 1);
            }
        });

        holder.quantityUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChangeItemQuantity(SavedSkusListAdapter.this, productSku, productSku.getQuantity() + 1);
            }
        });

        return convertView;
    }

    private Drawable getDefaultLabelBackground() {
        // Only the red channel of the colour resource is used, repeated for green and blue, so the
        // result is a grey at that red level.
        int color = context.getResources().getColor(R.color.ios_dark_grey_color);
        int r = Color.red(color);
        return getLabelBackground(r, r, r);
    }

    private Drawable getLabelBackground(int r, int g, int b) {
        ShapeDrawable colour;
        float radius = context.getResources().getDimension(R.dimen.commerce_rounded_rect_radius);
        // RoundRectShape takes an x/y radius pair for each of the four corners, hence eight equal
        // values.
        float[] radii = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};
        // Null inset and inner radii give a solid filled rounded rectangle with no hole.
        RoundRectShape shape = new RoundRectShape(radii, null, null);
        colour = new ShapeDrawable();
        colour.setShape(shape);
        colour.getPaint().setColor(Color.rgb(r, g, b));
        return colour;
    }

    private View createViewWithHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.list_saved_sku_item, parent, false);

        ViewHolder holder = new ViewHolder();
        // The tag is what lets getView recover the holder when the view is reused.
        view.setTag(holder);
        holder.packShotView = (ImageView)view.findViewById(R.id.pack_shot);
        holder.titleLabel = (TextView)view.findViewById(R.id.title);
        holder.colourLabel = (TextView)view.findViewById(R.id.colour_label);
        holder.sizeLabel = (TextView)view.findViewById(R.id.pack_size);
        holder.individualPriceLabel = (TextView)view.findViewById(R.id.individual_price);
        holder.totalPriceLabel = (TextView)view.findViewById(R.id.total_price);
        holder.quantityLabel = (TextView)view.findViewById(R.id.quantity);
        holder.quantityUpButton = (ImageButton) view.findViewById(R.id.increase_quantity_button);
        holder.quantityDownButton = (ImageButton) view.findViewById(R.id.decrease_quantity_button);
        return view;
    }

    public LocalBasketRepository getBasketRepository() {
        return basketRepository;
    }

    @Subscribe
    public void onBasketContentsChanged(LocalBasketRepository.CommerceBasketChangedContentsEvent event) {
        // Redraws the rows when the basket changes while this adapter is registered, which is
        // while the fragment's view exists.
        notifyDataSetChanged();
    }
}
