/*
 * Items are distinct colours kept in insertion order; each add or remove rewrites the comma-joined
 * colour ids in the shared preferences, and the constructor reloads them through addItem. Delivery
 * options are built from string maps: uncapped ones are always enabled, while capped ones are
 * enabled only when their price for the current item count is the lowest. Changes notify one
 * optional listener, first about delivery options and then about totals. The grand total is the
 * tester price times the count plus the selected option's price for that count. The payment query
 * combines fixed order fields, the colour names, a courier flag and, for credit card, the address.
 */
package com.norsazo.cooper.ordertesters;

import android.content.SharedPreferences;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.infrastructure.ordertesters.DeliveryAddress;
import com.norsazo.cooper.infrastructure.ordertesters.DeliveryOption;
import com.norsazo.cooper.infrastructure.ordertesters.PriceRepository;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Basket of tester colours, persisted in the shared preferences, together with the delivery
 * options, the delivery address and the query parameters for the payment web view.
 */
public class ShoppingBasket implements BaseActivity.OrderableItemsContainer {

    public enum PaymentOption { CREDIT_CARD, PAYPAL }

    /**
     * Keys of the entries describing a single delivery option.
     */
    public enum DeliveryOptionKey {CODE, NAME, CAPPED}

    /**
     * Used to inform of a change to the basket.
     */
    public interface ShoppingBasketListener {

        /**
         * Called when the items change in such a way that the delivery options which are available
         * or the individual prices of the options change.
         */
        void onInvalidateDeliveryOptions(ShoppingBasket basket);

        /**
         * Called when the overall totals change.
         */
        void onInvalidateTotals(ShoppingBasket basket);
    }

    // shopping cart state
    private List<Colour> items;
    /**
     * Null until chosen; getSelectedDeliveryOption then lazily picks the first enabled option.
     */
    private DeliveryOption selectedDeliveryOption;
    private DeliveryAddress deliveryAddress;
    /**
     * Keeps the order of the constructor's input, so the first enabled option in that order
     * becomes the default.
     */
    private List<DeliveryOption> deliveryOptions;

    // dependency injection
    private final PriceRepository priceRepo;
    private final SharedPreferences preferences;
    private final ColourDataRepository colourRepo;
    public final NumberFormat currencyFormatter;
    private String deliveryInfo; // template with the capped courier price filled in

    /**
     * Only one listener is held; setting another replaces it.
     */
    private ShoppingBasketListener listener = null;

    public ShoppingBasket(PriceRepository priceRepo,
                          String deliveryInfo,
                          NumberFormat nf,
                          ArrayList<HashMap<DeliveryOptionKey,String>> options,
                          SharedPreferences preferences,
                          ColourDataRepository colourRepo) {

        deliveryOptions = Lists.newArrayList();
        items = Lists.newArrayList();

        this.priceRepo = Preconditions.checkNotNull(priceRepo);
        this.currencyFormatter = Preconditions.checkNotNull(nf);
        this.deliveryInfo = Preconditions.checkNotNull(deliveryInfo);
        this.preferences = Preconditions.checkNotNull(preferences);
        this.colourRepo = Preconditions.checkNotNull(colourRepo);

        for (HashMap<DeliveryOptionKey, String> option : options) {
            String code = option.get(DeliveryOptionKey.CODE);
            String name = option.get(DeliveryOptionKey.NAME);
            // Only a case-insensitive "true" makes an option capped; for example "TRUE" is capped
            // and "yes" is not.
            boolean capped = option.get(DeliveryOptionKey.CAPPED).toLowerCase(Locale.US).equals("true");

            DeliveryOption deliveryOption = new DeliveryOption(priceRepo, code, name, capped);
            deliveryOptions.add(deliveryOption);

            // Any name containing "courier" in any case fills the placeholder with that option's
            // price for one item. The first replacement removes the placeholder, so later courier
            // options do not change the text.
            if(deliveryOption.name.toLowerCase(Locale.US).contains("courier")) {
                this.deliveryInfo = this.deliveryInfo.replace("{capped_courier_price}", nf.format(deliveryOption.getPrice(1)));
            }
        }

        // Must run after the options are built because addItem reads them to keep the selection
        // enabled; the listener is still null, so no callbacks fire.
        loadBasketColours();
    }

    private void loadBasketColours() {
        // Stored as comma-separated ids such as "12,7,30"; the empty default means an empty
        // basket.
        String colourIds = preferences.getString(SAVED_COLOURS_KEY, "");
        if(colourIds.length() > 0) {
            for(String id : colourIds.split(",")) {
                // Colours are restored in saved order; each addItem saves again, writing back the
                // same string.
                Colour c = colourRepo.getColourWithId(Integer.parseInt(id));
                addItem(c);
            }
        }
    }

    private void saveBasketColours() {
        List<String> colourIdList = Lists.newArrayList();
        for(Colour c : getItems()) {
            colourIdList.add(String.valueOf(c.getId()));
        }

        String savedColourString = Joiner.on(",").join(colourIdList);
        // commit writes synchronously.
        preferences.edit().putString(SAVED_COLOURS_KEY, savedColourString).commit();
    }

    public void setListener(ShoppingBasketListener listener) {
        this.listener = listener;
    }

    public void setDeliveryAddress(DeliveryAddress address) {
        this.deliveryAddress = address;
    }

    public void setSelectedDeliveryOption(DeliveryOption selectedDeliveryOption) {
        // Compared by identity; setting the same object fires no callbacks.
        if(this.selectedDeliveryOption != selectedDeliveryOption) {
            this.selectedDeliveryOption = selectedDeliveryOption;
            if(this.listener != null) {
                listener.onInvalidateDeliveryOptions(this);
                listener.onInvalidateTotals(this);
            }
        }
    }

    public DeliveryOption getSelectedDeliveryOption() {
        // Needs at least one enabled delivery option, since it takes the first one.
        if(selectedDeliveryOption == null) {
            setSelectedDeliveryOption(getEnabledDeliveryOptions().get(0));
        }
        return selectedDeliveryOption;
    }

    public void addItem(Colour item) {

        // Uses equals; a duplicate is ignored with no save and no callbacks.
        if(items.contains(item)) {
            return;
        }

        items.add(item);
        saveBasketColours();
        // Must follow the change because which options are enabled depends on the new count.
        keepSelectedDeliveryOptionEnabled();

        if(listener != null) {
            listener.onInvalidateDeliveryOptions(this);
            listener.onInvalidateTotals(this);
        }
    }

    public void removeItem(Colour item) {

        if(!items.contains(item)) {
            return;
        }

        items.remove(item);
        saveBasketColours();
        keepSelectedDeliveryOptionEnabled();

        if(this.listener != null) {
            listener.onInvalidateDeliveryOptions(this);
            listener.onInvalidateTotals(this);
        }
    }

    /**
     * After the count changes a capped option may no longer be the cheapest. The selection moves to
     * the first enabled option when it dropped out.
     */
    private void keepSelectedDeliveryOptionEnabled() {
        // With no enabled options the selection is left alone; getSelectedDeliveryOption may
        // itself make a lazy selection and fire the listener.
        if(getEnabledDeliveryOptions().size() > 0) {
            if (!getEnabledDeliveryOptions().contains(getSelectedDeliveryOption())) {
                setSelectedDeliveryOption(getEnabledDeliveryOptions().get(0));
            }
        }
    }

    public void removeAllItems() {
        items.clear();
        // An empty list joins to an empty string, so the next load finds no items.
        saveBasketColours();

        if(listener != null) {
            listener.onInvalidateDeliveryOptions(this);
            listener.onInvalidateTotals(this);
        }
    }

    public boolean hasItem(Colour item) {
        return items.contains(item);
    }

    /**
     * A copy, so changes to the returned list do not reach the basket.
     */
    public List<DeliveryOption> getAvailableDeliveryOptions() {
        ArrayList<DeliveryOption> deliveryOptionList = Lists.newArrayList();
        for(DeliveryOption deliveryOption : deliveryOptions) {
            deliveryOptionList.add(deliveryOption);
        }
        return deliveryOptionList;
    }

    public List<DeliveryOption> getEnabledDeliveryOptions() {
        // Starts from a huge value so the first option's price always lowers it.
        BigDecimal currentLowest = new BigDecimal(Float.MAX_VALUE);

        for(DeliveryOption deliveryOption : deliveryOptions) {
            // The lowest price covers all options, uncapped ones included.
            currentLowest = currentLowest.min(deliveryOption.getPrice(items.size()));
        }

        List<DeliveryOption> deliveryOptionList = Lists.newArrayList();
        for(DeliveryOption deliveryOption : deliveryOptions) {
            if(deliveryOption.capped) {
                BigDecimal price = deliveryOption.getPrice(items.size());
                // Ties count as lowest. Example with 3 items: uncapped 4.00 and capped 5.00
                // excludes the capped option; capped 3.50 makes it the lowest, so it stays.
                if(price.compareTo(currentLowest) <= 0) {
                    deliveryOptionList.add(deliveryOption);
                }
            } else {
                deliveryOptionList.add(deliveryOption);
            }
        }

        return deliveryOptionList;
    }

    public List<Colour> getItems() {
        // An immutable snapshot, so callers cannot modify the basket through it and later changes
        // do not show through.
        return ImmutableList.copyOf(items);
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    public String getDeliveryInfo() {
        return deliveryInfo;
    }

    public BigDecimal getSingleItemPrice() {
        return priceRepo.getTesterPrice();
    }

    public BigDecimal getItemSubtotal() {
        // For example, a tester price of 2.50 with 3 items gives 7.50.
        BigDecimal itemCount = new BigDecimal(getItemCount());
        return priceRepo.getTesterPrice().multiply(itemCount);
    }

    public BigDecimal getDeliverySubtotal() {
        // May trigger the lazy default selection and its listener callbacks.
        return getSelectedDeliveryOption().getPrice(getItemCount());
    }

    public BigDecimal getGrandTotal() {
        return getItemSubtotal().add(getDeliverySubtotal());
    }

    public boolean areDeliveryDetailsNeeded(PaymentOption option) {
        // Only credit card collects an address; PayPal goes straight to payment.
        return option == PaymentOption.CREDIT_CARD;
    }

    private String getPaintColourId(Colour col) {
        // Lowercases and replaces spaces only; "Dark Oak" becomes "dark_oak".
        return col.getName().toLowerCase(Locale.US).replaceAll(" ", "_");
    }

    private String getBasketItemsParameter() {
        List<String> colourIds = Lists.newArrayList();
        for(Colour c : getItems()) {
            colourIds.add(getPaintColourId(c));
        }
        return Joiner.on(",").join(colourIds);
    }

    private Map<String, String> getQueryStringParamsForDeliveryDetails() {
        Map<String, String> params = Maps.newHashMap();
        // Without an address the map is empty and no address fields are sent.
        if (deliveryAddress != null) {
            params.put("title", deliveryAddress.title);
            params.put("firstname", deliveryAddress.firstName);
            params.put("lastname", deliveryAddress.lastName);
            params.put("companyname", "--");
            params.put("email", deliveryAddress.email);
            params.put("address", deliveryAddress.street);
            params.put("town", deliveryAddress.town);
            params.put("county", deliveryAddress.county);
            params.put("postcode", deliveryAddress.postcode);
        }
        return params;
    }

    private Map<String, String> getQueryStringParamsForOrder() {
        Map<String, String> params = Maps.newHashMap();
        params.put("siteId", "EUKDLX");
        params.put("action", "multiadd");
        params.put("ItemType", "sku");
        params.put("ItemIDs", getBasketItemsParameter());
        params.put("additionalinfo", "iPhone");
        params.put("Submit", "Submit");
        params.put("reset", "Y");
        // Reads the field directly instead of calling getSelectedDeliveryOption, so a selection
        // must already exist; it needs an exact case-insensitive "Courier" name, unlike the
        // constructor's substring check.
        String courierText = selectedDeliveryOption.name.equalsIgnoreCase("Courier") ? "Y" : "N";
        params.put("courier", courierText);
        params.put("ff","3");
        return params;
    }

    public Map<String, String> getQueryStringParameters(PaymentOption option) {
        Map<String, String> params = getQueryStringParamsForOrder();
        // Both options share the same failURL and differ only in successURL; credit card also
        // merges in the address keys, which don't overlap the order keys.
        switch(option) {
            case CREDIT_CARD:
                params.put("successURL", "/mobile/checkout/confirm_details.jsp");
                params.put("failURL", "/mobile/checkout/checkout_fail.jsp");
                params.putAll(getQueryStringParamsForDeliveryDetails());
                break;
            case PAYPAL:
                params.put("successURL", "/mobile/checkout/paypal_mobile_checkout.jsp");
                params.put("failURL", "/mobile/checkout/checkout_fail.jsp");
                break;
        }
        return params;
    }

    public String orderIdFromUrl(String url) {
        if(url.toLowerCase(Locale.US).contains("/mobile/checkout/iphone_success.jsp")) {
            // Takes the text after the first '?' and then after the first '='; for
            // "…/iphone_success.jsp?orderId=42" it returns "42".
            String orderPart = url.split("\\?")[1];
            String orderId = orderPart.split("=")[1];
            return orderId;
        } else {
            return null;
        }
    }

    /**
     * The preference key shared by loadBasketColours and saveBasketColours.
     */
    private static final String SAVED_COLOURS_KEY = "SavedBasketColours";
}
