/*
 * Hosts the checkout steps as fragments in one container and drives the move from the local basket
 * to the shop. It starts on the saved-SKU list and moves to the account screen when checkout
 * starts. After a log-in or a skip, it shows a progress dialog while the injected basket
 * controller copies the local SKUs online. The controller calls back either with an error, which
 * is posted on the event bus, or with success, which opens the web basket. A success that lands
 * after state is saved is held in basketFinishPending and replayed in onPostResume.
 */
package com.norsazo.cooper.commerce;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norsazo.cooper.ErrorEvent;
import com.norsazo.cooper.ProgressDialogManager;
import com.norsazo.cooper.R;
import com.norsazo.cooper.account.errors.AccountError;
import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.CooperFragmentListener;
import com.norsazo.cooper.commerce.account.AccountFragment;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * The shop's basket and checkout: the basket kept on the device, then the account (log in or go
 * on without), then the basket is sent to the shop and its web basket takes the checkout over.
 */
public class CheckoutActivity extends BaseActivity implements CooperFragmentListener,
        CheckoutFragment.CheckoutControlListener, OnlineBasketController.OnlineBasketControllerListener {

    @Inject OnlineBasketController basketController;
    @Inject Bus bus;

    private ProgressDialogManager progress;
    /**
     * Set when the basket finished while the fragment state was saved, since a fragment
     * transaction is not allowed then; cleared once replayed.
     */
    private boolean basketFinishPending;

    public static Intent createIntent(Context context) {
        return new Intent(context, CheckoutActivity.class);
    }

    /** The shop is on where the commerceDomain setting names it. */
    public static boolean isShopConfigured(Context context) {
        // A value of only spaces counts as unset too.
        return !context.getString(R.string.commerceDomain).trim().isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        progress = new ProgressDialogManager(this);
        // The controller reports to this activity from here on.
        basketController.setListener(this);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                refreshTitle();
            }
        });
        // Only on a fresh start; after recreation the fragment manager restores the current step
        // and its back stack. commitNow makes the fragment current before refreshTitle below reads
        // it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.checkout_content, new SavedSkusFragment()).commitNow();
        }
        refreshTitle();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (basketFinishPending) {
            basketFinishPending = false;
            onFinishAddingProductsToBasket(basketController);
        }
    }

    @Override
    public String getAnalyticsName() {
        return null;
    }

    @Override
    public boolean isModalWorkflow() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // this is where the order-items entry leads
        MenuItem orderItems = menu.findItem(R.id.menu_orderitems);
        if (orderItems != null) {
            orderItems.setVisible(false);
        }
        return true;
    }

    // ****** CooperFragmentListener ******

    @Override
    public void refreshTitle() {
        // The title follows the fragment in the container; a fragment that is not a BaseFragment
        // leaves the title as it was.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.checkout_content);
        if (fragment instanceof BaseFragment) {
            setTitle(((BaseFragment) fragment).getTitle());
        }
    }

    @Override
    public void onFragmentFinished() {
        // Backs out one step; with an empty back stack the first step has finished, so the whole
        // activity closes.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }

    @Override
    public void transitionToFragment(Fragment fragment) {
        // Each step goes on the back stack, so Back returns to the previous one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.checkout_content, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onSearch() {
        startSearch();
    }

    // ****** CheckoutControlListener ******

    @Override
    public void onStartCheckout() {
        transitionToFragment(AccountFragment.newInstance(AccountFragment.ShowSkipLogIn.YES));
    }

    @Override
    public void onLogInSuccess() {
        // Logging in and skipping it lead to the same upload.
        sendBasketToShop();
    }

    @Override
    public void onSkipLogIn() {
        sendBasketToShop();
    }

    private void sendBasketToShop() {
        progress.show(getString(R.string.commerce_updating_basket));
        basketController.addLocalSkusToOnlineBasket();
    }

    // ****** OnlineBasketControllerListener ******

    @Override
    public void onFailWithError(OnlineBasketController controller, AccountError error) {
        progress.hide();
        bus.post(new ErrorEvent(this, error.getLocalisedErrorDescription(getResources())));
    }

    @Override
    public void onFinishAddingProductsToBasket(OnlineBasketController controller) {
        // The upload finishes asynchronously and may land while the activity is stopped; the step
        // is then put off to onPostResume rather than committed.
        if (getSupportFragmentManager().isStateSaved()) {
            basketFinishPending = true;
            return;
        }
        progress.hide();
        transitionToFragment(new WebBasketFragment());
    }
}
