package com.norsazo.cooper.base;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norsazo.cooper.CooperApplication;
import com.norsazo.cooper.R;
import com.norsazo.cooper.commerce.CheckoutActivity;
import com.norsazo.cooper.ordertesters.OrderTestersActivity;
import com.norsazo.cooper.saveditems.SavedItemsActivity;
import com.norsazo.cooper.search.SearchActivity;

import dagger.Lazy;

import javax.inject.Inject;

/**
 * The activity every screen extends: injects itself from the application's object graph, sets the
 * window (full screen, orientation, "up" for modal workflows) and offers the global options menu
 * (R.menu.global_action_bar: search, saved items, order items).
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * What the order-items entry of the menu counts.
     */
    public interface OrderableItemsContainer {
        int getItemCount();
    }

    @Inject
    Lazy<OrderableItemsContainer> orderableItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isFullScreen()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Injected before the fragments are restored and before subclasses use their fields.
        CooperApplication.get(this).inject(this);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getPreferredOrientation());
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isModalWorkflow()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The screen's name in analytics; null for none.
     */
    public abstract String getAnalyticsName();

    public boolean isFullScreen() {
        return false;
    }

    /**
     * A modal workflow (log-in, saved items, ordering...) is left through "up" in the action bar.
     */
    public boolean isModalWorkflow() {
        return false;
    }

    /**
     * Phones stay upright; large screens follow the sensor.
     */
    public int getPreferredOrientation() {
        return getResources().getBoolean(R.bool.large_screen)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T viewById(int id) {
        return (T) findViewById(id);
    }

    /**
     * Hands the intent's extras to the fragment as its arguments.
     */
    protected void setFragmentArgsFromIntent(Fragment fragment) {
        Bundle extras = getIntent().getExtras();
        fragment.setArguments(extras == null ? new Bundle() : new Bundle(extras));
    }

    /**
     * The search's pick comes back to this activity's onActivityResult, under request code 42.
     */
    public void startSearch() {
        Intent search = menuTarget(R.id.menu_search);
        if (search != null) {
            startActivityForResult(search, 42);
        }
    }

    /**
     * The screen that an entry of the global menu opens; null while the app has none (the entry is
     * then hidden).
     */
    private Intent menuTarget(int itemId) {
        if (itemId == R.id.menu_search) return SearchActivity.createIntent(this, SearchActivity.SourceScreen.OTHER);
        if (itemId == R.id.menu_saveditems) return new Intent(this, SavedItemsActivity.class);
        // the order items: the shop's basket where the shop is set, else the testers ordered in the app
        if (itemId == R.id.menu_orderitems && CheckoutActivity.isShopConfigured(this)) return CheckoutActivity.createIntent(this);
        if (itemId == R.id.menu_orderitems && OrderTestersActivity.getTesterOrderingAbility(this)
                == OrderTestersActivity.TesterOrderingAbility.LOCAL_ORDER_PREPARATION) return OrderTestersActivity.createIntent(this);
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global_action_bar, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean shown = super.onPrepareOptionsMenu(menu);
        for (int id : new int[] {R.id.menu_search, R.id.menu_saveditems, R.id.menu_orderitems}) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(menuTarget(id) != null);
            }
        }
        MenuItem orderItems = menu.findItem(R.id.menu_orderitems);
        if (orderItems != null) {
            int count = orderableItems.get().getItemCount();
            orderItems.setTitle(count == 0 ? getString(R.string.menu_title_order_items)
                    : getString(R.string.menu_title_order_items_count, count));
        }
        return shown;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home && isModalWorkflow()) {
            finish();
            return true;
        }
        if (id == R.id.menu_search) {
            startSearch();
            return true;
        }
        Intent target = menuTarget(id);
        if (target != null) {
            startActivity(target);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
