package com.norsazo.cooper.commerce;

import android.net.Uri;

import com.norsazo.cooper.account.errors.AccountError;

/**
 * The shop's online basket: filled from the basket kept on the device before the web checkout,
 * read back into it afterwards, and the prices of the device's basket brought up to date.
 */
public abstract class OnlineBasketController {

    public interface OnlineBasketControllerListener {
        void onFailWithError(OnlineBasketController controller, AccountError error);

        void onFinishAddingProductsToBasket(OnlineBasketController controller);
    }

    /**
     * A no-op by default, so implementations can call listener without a null check. setListener
     * stores whatever it is given.
     */
    protected OnlineBasketControllerListener listener = new OnlineBasketControllerListener() {
        @Override
        public void onFailWithError(OnlineBasketController controller, AccountError error) {
        }

        @Override
        public void onFinishAddingProductsToBasket(OnlineBasketController controller) {
        }
    };

    public void setListener(OnlineBasketControllerListener listener) {
        this.listener = listener;
    }

    public abstract void addLocalSkusToOnlineBasket();

    /**
     * WebBasketFragment calls this each time a page matching uriForCheckoutSuccess starts loading.
     */
    public abstract void updateLocalBasket();

    public abstract void updateLocalPrices();

    /** The web page of the online basket, where the checkout starts. */
    public abstract Uri uriForShoppingBasket();

    /** The page the web checkout reaches once paid. */
    public abstract Uri uriForCheckoutSuccess();
}
