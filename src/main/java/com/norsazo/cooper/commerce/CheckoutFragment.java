package com.norsazo.cooper.commerce;

import android.content.Context;

import com.norsazo.cooper.base.BaseFragment;

/**
 * A step of the shop's checkout (the basket, the account): it tells its host, when the host is a
 * {@link CheckoutControlListener}, that the checkout starts, the user logged in or went on without.
 */
public abstract class CheckoutFragment extends BaseFragment {

    public interface CheckoutControlListener {
        void onStartCheckout();

        void onLogInSuccess();

        void onSkipLogIn();
    }

    /**
     * No-op host used when the activity is not a CheckoutControlListener or the fragment is
     * detached, so subclasses can call checkoutControlListener without a null check.
     */
    private static final CheckoutControlListener NO_CHECKOUT = new CheckoutControlListener() {
        @Override
        public void onStartCheckout() {
        }

        @Override
        public void onLogInSuccess() {
        }

        @Override
        public void onSkipLogIn() {
        }
    };

    protected CheckoutControlListener checkoutControlListener = NO_CHECKOUT;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the activity is checked, not a parent fragment. It is chosen again on each attach,
        // since the host can change.
        checkoutControlListener = getActivity() instanceof CheckoutControlListener
                ? (CheckoutControlListener) getActivity() : NO_CHECKOUT;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset on detach so the fragment keeps no reference to the old activity.
        checkoutControlListener = NO_CHECKOUT;
    }
}
