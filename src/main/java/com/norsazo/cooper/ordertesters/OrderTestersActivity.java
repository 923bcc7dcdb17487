/*
 * Decides how tester ordering is offered (an in-app flow, an external website behind a
 * confirmation dialog, or nothing) and hosts the in-app flow. That flow swaps fragments into one
 * container: choose testers, terms, delivery details for credit card only, payment web view, then
 * order complete. Each fragment posts an event on the Otto bus when it is done, and the @Subscribe
 * handlers here pick the next step. The chosen payment option is kept in a field and saved across
 * recreation. The injected basket decides whether delivery details are needed, builds the payment
 * query and parses the order id. Events are only received between onResume and onPause, while the
 * bus registration lasts.
 */
package com.norsazo.cooper.ordertesters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.infrastructure.AlertDialogs;
import com.norsazo.cooper.infrastructure.NetworkReceiver;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Map;

import javax.inject.Inject;

public class OrderTestersActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {

    @Inject Bus bus;
    @Inject ShoppingBasket basket;

    /**
     * Whatever fragment currently sits in rootViewGroup. It is recomputed in onResume and
     * onBackStackChanged, and onPrepareOptionsMenu reads it to decide menu visibility.
     */
    private Fragment currentFragment;
    /**
     * Base of the payment page; getPaymentUrl appends the basket's query parameters to it.
     */
    private Uri baseUri;
    /**
     * Null until onChooseTestersFinished sets it; later steps read it, and it is written to and
     * read back from the saved state bundle.
     */
    private ShoppingBasket.PaymentOption paymentOption;

    /**
     * Once set by showOrderCompleteFragment it is never cleared, so from then on the back key
     * finishes the activity.
     */
    private boolean showingOrderComplete = false;

    public static Intent createIntent(Context context) {
        return new Intent(context, OrderTestersActivity.class);
    }


    /* Testers ordering type enum and support methods */

    public enum TesterOrderingAbility { LOCAL_ORDER_PREPARATION, GENERIC_WEBSITE, COLOUR_SPECIFIC_WEBSITE, NONE };


    /**
     * A blank or whitespace-only resource becomes null, so callers test for null instead of an
     * empty string.
     */
    private static String getExternalSampleOrderingURL(Context context) {
        String url = context.getString(R.string.sampleOrderingURL).trim();
        return url.length() == 0 ? null : url;
    }

    private static boolean supportsExternalSampleOrdering(Context context) {
        return getExternalSampleOrderingURL(context) != null;
    }

    /**
     * Both conditions are needed: the colour must carry its own URL and the resource flag must
     * enable colour URLs for ordering.
     */
    private static boolean supportsExternalSampleOrderingForSpecificColour(Context context, Colour colour) {
        return colour.getUrl() != null && context.getResources().getBoolean(R.bool.isColourShareURLForTesterOrdering);
    }

    private static boolean supportsInternalSampleOrdering(Context context) {
        return context.getResources().getBoolean(R.bool.showSampleOrdering);
    }

    /**
     * The checks run in priority order: internal ordering wins over a colour page, which wins over
     * the generic site. For example, showSampleOrdering false, a colour with a URL but the flag
     * false, and a generic URL set gives GENERIC_WEBSITE.
     */
    public static TesterOrderingAbility getTesterOrderingAbility(Context context, Colour colour) {
        if (supportsInternalSampleOrdering(context)) {
            return TesterOrderingAbility.LOCAL_ORDER_PREPARATION;
        }
        else if (supportsExternalSampleOrderingForSpecificColour(context, colour)) {
            return TesterOrderingAbility.COLOUR_SPECIFIC_WEBSITE;
        }
        else if (supportsExternalSampleOrdering(context)) {
            return TesterOrderingAbility.GENERIC_WEBSITE;
        }
        else {
            return TesterOrderingAbility.NONE;
        }
    }

    public static TesterOrderingAbility getTesterOrderingAbility(Context context) {
        return getTesterOrderingAbility(context, Colour.NONE);
    }


    /* Start Ordering Testers Methods */

    public static void startOrderingTesters(final Context ctx, final Colour colour) {
        // NONE has no case, so nothing is started or shown.
        switch (getTesterOrderingAbility(ctx, colour)) {
            case LOCAL_ORDER_PREPARATION:
                ctx.startActivity(OrderTestersActivity.createIntent(ctx));
                break;
            case COLOUR_SPECIFIC_WEBSITE:
            case GENERIC_WEBSITE:
                // Both website cases share one confirmation dialog. The site opens only from the
                // positive button; the negative button has a null listener and just dismisses.
                AlertDialog.Builder builder = AlertDialogs.newCustomTitleBuilder(
                        ctx,
                        ctx.getString(R.string.menu_order_testers_item),
                        android.R.drawable.ic_dialog_info
                );

                builder.setMessage(R.string.alert_message_external_tester_ordering);

                builder.setNegativeButton(R.string.alert_neg_button_external_tester_ordering, null);

                builder.setPositiveButton(R.string.alert_pos_button_external_tester_ordering, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The colour URL is used when colour-specific ordering applies; otherwise the
                        // generic URL. For GENERIC_WEBSITE this relies on the generic URL being
                        // non-null, which getTesterOrderingAbility guarantees when it returns that value.
                        Uri url = Uri.parse(supportsExternalSampleOrderingForSpecificColour(ctx, colour) ? colour.getUrl() : getExternalSampleOrderingURL(ctx));
                        // ACTION_VIEW hands the URL to whichever installed app handles it,
                        // typically a browser.
                        Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        ctx.startActivity(intent);
                    }
                });

                builder.create().show();
                break;
        }
    }

    public static void startOrderingTesters(final Context ctx) {
        startOrderingTesters(ctx, Colour.NONE);
    }


    /* BaseActivity and lifecycle methods */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_testers);

        baseUri = Uri.parse(getString(R.string.sampleOrderingBaseURL));

        // On recreation the fragment manager restores the fragments and the back stack by itself,
        // so adding the first step again would duplicate it; only the payment option needs
        // restoring by hand.
        if (savedInstanceState == null) {
            // The first step is not put on the back stack, so back from it leaves the activity,
            // and onBackStackChanged falls back to the order-testers title when the stack is
            // empty.
            showSherlockFragment(new ChooseTestersFragment(), R.string.title_testers_order_testers, false);
        } else {
            paymentOption = (ShoppingBasket.PaymentOption) savedInstanceState.getSerializable("paymentOption");
        }

        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back.
        outState.putSerializable("paymentOption", paymentOption);
    }

    @Override
    public String getAnalyticsName() {
        return null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Every item is shown only while the choose step is visible; the orderitems item is then
        // hidden in all cases.
        boolean isChooseTestersShown = currentFragment instanceof ChooseTestersFragment;

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(isChooseTestersShown);
        }

        // hide custom ActionItem
        MenuItem item = menu.findItem(R.id.menu_orderitems);

        // findItem returns null when the menu has no such item.
        if (item != null) {
            item.setVisible(false);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bus.register(this);
        // The fragment may have changed while paused or been restored after recreation without
        // onBackStackChanged firing, so the field and the menu are refreshed here.
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.rootViewGroup);
        supportInvalidateOptionsMenu();
    }

    // this replaces the current root fragment; if addToBackStack is true,
    // the transaction is also added to the back stack, with the title as its breadcrumb.
    private void showSherlockFragment(Fragment fragment, int titleResId, boolean addToBackStack) {
        if (fragment instanceof Fragment || fragment instanceof ListFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.replace(R.id.rootViewGroup, fragment);
            // This breadcrumb title is read back by onBackStackChanged to set the activity title.
            transaction.setBreadCrumbTitle(titleResId);
            if (addToBackStack)
                transaction.addToBackStack(null);

            transaction.commit();
            // Runs the transaction at once, so the new fragment is already in the container when
            // this method returns.
            getSupportFragmentManager().executePendingTransactions();
        }
    }


    /* Event handlers */

    // Helper Methods
    private String getPaymentUrl() {
        // The parameters depend on paymentOption, so it must be set before this runs.
        Map<String, String> params = basket.getQueryStringParameters(paymentOption);
        Uri.Builder builder = baseUri.buildUpon();
        for (Map.Entry<String, String> p : params.entrySet()) {
            // HashMap iteration order is not fixed, so the order of the query parameters may vary;
            // appendQueryParameter encodes each key and value.
            builder.appendQueryParameter(p.getKey(), p.getValue());
        }
        return builder.build().toString();
    }

    private void showPaymentFragment() {
        Fragment frag = new PaymentFragment();
        // The URL is built now, so basket changes after this point do not alter the loaded page.
        frag.setArguments(PaymentFragment.createArgsBundle(getPaymentUrl()));
        showSherlockFragment(frag, R.string.title_testers_payment, true);
    }

    private void showDeliveryDetailsFragment() {
        showSherlockFragment(new DeliveryDetailsFragment(), R.string.title_testers_delivery_details, true);
    }

    private void showOrderCompleteFragment(String orderId) {
        // Set before the fragment is shown so that a back press from this point finishes the flow.
        showingOrderComplete = true;
        Fragment frag = new OrderCompleteFragment();
        frag.setArguments(OrderCompleteFragment.createArgsBundle(orderId));
        showSherlockFragment(frag, R.string.title_testers_complete, true);
    }

    @Subscribe
    public void onConnectivityChanged(NetworkReceiver.NetworkStatusEvent evt) {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.noConnectivityLayout);
        if (evt.isConnected()) {
            // INVISIBLE hides the overlay but keeps its space in the layout.
            rl.setVisibility(View.INVISIBLE);
        } else {
            rl.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onChooseTestersFinished(ChooseTestersFragment.ChooseTestersFinishedEvent evt) {
        // Stored before the terms step because the terms, delivery and payment steps all read it.
        paymentOption = evt.paymentOption;

        showSherlockFragment(new TermsAndConditionsFragment(), R.string.title_testers_terms_and_conditions, true);
    }

    @Subscribe
    public void onTermsAndConditionsFinished(TermsAndConditionsFragment.TermsAndConditionsFinishedEvent evt) {
        // Accepting goes to delivery details for credit card or straight to payment for PayPal;
        // declining pops the terms transaction and returns to the choose step; any other value
        // does nothing.
        if (evt == TermsAndConditionsFragment.TermsAndConditionsFinishedEvent.TERMS_ACCEPTED) {
            if (basket.areDeliveryDetailsNeeded(paymentOption)) {
                showDeliveryDetailsFragment();
            } else {
                showPaymentFragment();
            }
        } else if (evt == TermsAndConditionsFragment.TermsAndConditionsFinishedEvent.TERMS_DECLINED) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Subscribe
    public void onPaymentStartedLoadingUrl(PaymentFragment.PaymentStartedLoadingUrlEvent evt) {
        // Called for every page the payment web view starts; only the success page yields an order
        // id, and every other page is ignored.
        String orderId = basket.orderIdFromUrl(evt.url);
        if (orderId != null) {
            showOrderCompleteFragment(orderId);
        }
    }

    @Subscribe
    public void onDeliveryDetailsFinished(DeliveryDetailsFragment.DeliveryDetailsFinishedEvent evt) {
        // The address is stored before the payment URL is built because the credit-card parameters
        // include it.
        basket.setDeliveryAddress(evt.getDeliveryAddress());
        showPaymentFragment();
    }

    @Subscribe
    public void onOrderCompleteFinished(OrderCompleteFragment.OrderCompleteFinishedEvent evt) {
        // The event is not read, which lets onBackPressed pass null.
        finish();
    }

    @Override
    public void onBackStackChanged() {
        // The top entry's breadcrumb is the title given in showSherlockFragment; an empty stack
        // means only the first, unstacked step is showing.
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        int lastEntryIndex = stackCount - 1;

        if (lastEntryIndex >= 0) {
            FragmentManager.BackStackEntry e = getSupportFragmentManager().getBackStackEntryAt(lastEntryIndex);
            setTitle(e.getBreadCrumbTitle());
        }
        else {
            setTitle(R.string.title_testers_order_testers);
        }

        currentFragment = getSupportFragmentManager().findFragmentById(R.id.rootViewGroup);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // if order complete screen is currently showing onBackPressed() event
        // should make same call as "hitting Done" button handler
        if(showingOrderComplete) {
            // Going back from the completion screen would return to the payment page, so back ends
            // the flow just as Done does.
            onOrderCompleteFinished(null);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean isModalWorkflow() {
        return true;
    }
}
