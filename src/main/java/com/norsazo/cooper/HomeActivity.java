/*
 * Builds the tab bar from R.array.globalTabOrder in onCreate, keeping tabs and the bar's child
 * views index-aligned; selecting a tab clears the back stack and replaces home_content with a new
 * fragment from the tab's Screen. Fragments pushed by transitionToFragment stack on top, and every
 * back-stack change refreshes the title from the fragment shown. A pick travels by first popping
 * the finishing fragment and then handing the result to whichever fragment is exposed. The bus
 * subscription lasts from onResume to onPause, and on a fresh start either the promotional dialog
 * or the rating prompt is started, not both.
 */
package com.norsazo.cooper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.BaseListFragment;
import com.norsazo.cooper.base.ColourPicking;
import com.norsazo.cooper.base.CooperFragmentListener;
import com.norsazo.cooper.base.Extras;
import com.norsazo.cooper.colour.ColourDetailFragment;
import com.norsazo.cooper.colour.chooser.ChooseColourFragment;
import com.norsazo.cooper.commerce.account.AccountFragment;
import com.norsazo.cooper.commerce.specialoffers.SpecialOffersFragment;
import com.norsazo.cooper.connect.ConnectFragment;
import com.norsazo.cooper.connect.SocialEngagement;
import com.norsazo.cooper.infrastructure.PromotionalDialog;
import com.norsazo.cooper.news.NewsGridFragment;
import com.norsazo.cooper.product.ProductDetailsFragment;
import com.norsazo.cooper.product.ProductGridFragment;
import com.norsazo.cooper.product.ProductsFragment;
import com.norsazo.cooper.project.ChooseProjectFragment;
import com.norsazo.cooper.project.ProjectPicking;
import com.norsazo.cooper.rate.RateAppPrompt;
import com.norsazo.cooper.rate.RateAppPromptDialogFragment;
import com.norsazo.cooper.stockist.FindStockistFragment;
import com.norsazo.cooper.stockist.FindStockistWebsiteFragment;
import com.norsazo.cooper.video.VideoListFragment;
import com.norsazo.cooper.scrapbook.ScrapbookListFragment;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The home screen: one tab per entry of R.array.globalTabOrder whose screen the app has, each
 * opening its screen's fragment. The fragments move between screens through this activity
 * (CooperFragmentListener); a fragment that finishes with a picked colour or project is taken off
 * and the fragment below it receives the pick. Also shows the promotion or the rating prompt.
 */
public class HomeActivity extends BaseActivity implements CooperFragmentListener, ColourPicking.ColourPickingListener,
        ProjectPicking.ProjectPickingListener, RateAppPromptDialogFragment.RateAppPromptDialogListener {

    /**
     * Bundle key under which selectedTab survives recreation.
     */
    private static final String STATE_SELECTED_TAB = "selected_tab";
    /**
     * Passed to RateAppPrompt in onCreate as its launch and day thresholds: 5 launches and 7 days.
     */
    private static final long RATE_MIN_LAUNCHES = 5;
    private static final long RATE_MIN_DAYS = 7;

    @Inject
    SocialEngagement socialEngagement;

    @Inject
    Bus bus;

    /**
     * A tab's index in this list equals the child index of its view in tabBar, because addTabView
     * appends to both together; markSelectedTab relies on that.
     */
    private final List<Tab> tabs = new ArrayList<>();
    private ViewGroup tabBar;
    /**
     * -1 means no tab is selected, for example when globalTabOrder holds no known id; it is saved
     * and restored across recreation.
     */
    private int selectedTab = -1;
    private RateAppPrompt rateAppPrompt;

    /** A tab's title (the one its screen gives) and its screen. */
    static final class Tab {
        final int titleRes;
        final Screen screen;

        Tab(int titleRes, Screen screen) {
            this.titleRes = titleRes;
            this.screen = screen;
        }
    }

    /**
     * A factory rather than an instance, so each selectTab builds a new fragment and the tab
     * starts its screen from scratch.
     */
    interface Screen {
        Fragment create();
    }

    /**
     * The tab of each id in R.array.globalTabOrder; null for an id whose screen the app doesn't
     * have (its tab is left out).
     */
    private Tab tabFor(String id) {
        // Resources choose the variant: PRODUCTS opens ProductsFragment when displayProductsMenu
        // is true, else a ProductGridFragment; STOCKISTS opens FindStockistFragment when
        // stockistWebsiteURL is empty, else FindStockistWebsiteFragment. Matching is exact and
        // case-sensitive, so "colours" gives null.
        switch (id) {
            case "COLOURS": return new Tab(R.string.title_tab_colours_bar, ChooseColourFragment::new);
            case "PRODUCTS": return new Tab(R.string.title_tab_products_bar, getResources().getBoolean(R.bool.displayProductsMenu)
                    ? ProductsFragment::new : () -> ProductGridFragment.newInstance(null, false));
            case "OFFERS": return new Tab(R.string.title_fragment_special_offers, SpecialOffersFragment::new);
            case "STOCKISTS": return new Tab(R.string.title_tab_stockists, getString(R.string.stockistWebsiteURL).isEmpty()
                    ? FindStockistFragment::newInstance : FindStockistWebsiteFragment::newInstance);
            case "PROJECTS": return new Tab(R.string.title_tab_projects, ChooseProjectFragment::new);
            case "SCRAPBOOK": return new Tab(R.string.title_scrapbook_list, ScrapbookListFragment::new);
            case "NEWS": return new Tab(R.string.title_tab_news, NewsGridFragment::new);
            case "VIDEOS": return new Tab(R.string.title_tab_videos, VideoListFragment::new);
            case "CONNECT": return new Tab(R.string.title_tab_connect, ConnectFragment::new);
            case "ACCOUNT": return new Tab(R.string.title_fragment_account, () -> AccountFragment.newInstance(AccountFragment.ShowSkipLogIn.NO));
            default:
                return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        tabBar = viewById(R.id.home_tabs);
        for (String id : getResources().getStringArray(R.array.globalTabOrder)) {
            Tab tab = tabFor(id);
            if (tab != null) {
                addTabView(tab);
            }
        }
        // Every push or pop changes the fragment in home_content, so the title is recomputed from
        // it.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                refreshTitle();
            }
        });

        rateAppPrompt = new RateAppPrompt(this, socialEngagement);
        rateAppPrompt.setMinLaunchesUntilPrompt(RATE_MIN_LAUNCHES);
        rateAppPrompt.setMinDaysUntilPrompt(RATE_MIN_DAYS);

        // Only on a fresh start: after recreation the FragmentManager restores the fragments
        // itself, and selecting tab 0 again would discard them, so only the highlight is restored.
        if (savedInstanceState == null) {
            if (!tabs.isEmpty()) {
                selectTab(0);
            }
            // One dialog at a time: the promotion while it runs, else the rating prompt.
            if (PromotionalDialog.shouldDisplay(this)) {
                PromotionalDialog.display(this);
            } else {
                rateAppPrompt.init();
            }
        } else {
            markSelectedTab(savedInstanceState.getInt(STATE_SELECTED_TAB, -1));
        }
        refreshTitle();
    }

    private void addTabView(Tab tab) {
        // Taken before the add, so the click listener selects this tab's own position; for
        // example, the third tab added gets index 2.
        final int index = tabs.size();
        tabs.add(tab);
        TextView view = (TextView) getLayoutInflater().inflate(R.layout.home_tab, tabBar, false);
        view.setText(tab.titleRes);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(index);
            }
        });
        tabBar.addView(view);
    }

    /**
     * Shows the tab's screen afresh, with the screens opened from the tab before taken off.
     */
    private void selectTab(int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops every back-stack entry (a null name with POP_BACK_STACK_INCLUSIVE), so screens
        // opened from the previous tab are not left underneath. commitNow then applies the replace
        // synchronously, so refreshTitle reads the new fragment.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.home_content, tabs.get(index).screen.create())
                .commitNow();
        markSelectedTab(index);
        refreshTitle();
    }

    private void markSelectedTab(int index) {
        selectedTab = index;
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setSelected(i == index);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so onFragmentToShow runs only between onResume and
        // onPause.
        bus.register(this);
    }

    @Override
    protected void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    /**
     * A screen opened from another activity (a saved item chosen in the saved items) shows here.
     */
    @Subscribe
    public void onFragmentToShow(Fragment fragment) {
        transitionToFragment(fragment);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_TAB, selectedTab);
    }

    @Override
    public String getAnalyticsName() {
        // The screens are the tabs' fragments, which give their own names.
        return null;
    }

    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.home_content);
    }

    // ****** CooperFragmentListener ******

    @Override
    public void refreshTitle() {
        // Both base classes are checked because they are separate types; any other fragment, a
        // null title or an empty container falls back to app_name.
        Fragment fragment = currentFragment();
        String title = null;
        if (fragment instanceof BaseFragment) {
            title = ((BaseFragment) fragment).getTitle();
        } else if (fragment instanceof BaseListFragment) {
            title = ((BaseListFragment) fragment).getTitle();
        }
        setTitle(title != null ? title : getString(R.string.app_name));
    }

    @Override
    public void transitionToFragment(Fragment fragment) {
        // The fragment goes on the back stack, so Back or onFragmentFinished returns to the
        // previous screen. commit is asynchronous, so currentFragment can still return the old
        // fragment right after this call.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_content, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onFragmentFinished() {
        // Does nothing and returns false when the back stack is empty, as on a tab's first screen.
        getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onSearch() {
        startSearch();
    }

    /**
     * The search's pick (request code 42, see startSearch): the picked colour or product opens on
     * the current tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A colour id wins over a product code when both are present; an OK result with neither,
        // or a result that isn't OK, opens nothing.
        if (requestCode != 42) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_OK && Extras.colourIdFromResult(data) != -1) {
            transitionToFragment(ColourDetailFragment.newInstance(Extras.colourIdFromResult(data)));
        } else if (resultCode == RESULT_OK && data.getStringExtra(Extras.PRODUCT_CODE) != null) {
            transitionToFragment(ProductDetailsFragment.newInstance(data.getStringExtra(Extras.PRODUCT_CODE)));
        }
    }

    // ****** Picking: the finished fragment goes, the one below receives the pick ******

    @Override
    public void onFragmentFinishedWithColourId(int colourId) {
        // The pick is delivered only if a pop actually happened and the exposed fragment
        // implements the receiver; otherwise it is dropped. Popping immediately means
        // currentFragment already returns the fragment below when the check runs.
        if (getSupportFragmentManager().popBackStackImmediate()
                && currentFragment() instanceof ColourPicking.ColourPickingReceiver) {
            ((ColourPicking.ColourPickingReceiver) currentFragment()).receivedPickedColourId(colourId);
        }
    }

    @Override
    public void onFragmentFinishedWithProjectId(int senderReqCode, int reqCode, long projectId) {
        // Same rule as for colour picks; both request codes pass through unchanged, so the
        // receiver can tell which request the project answers.
        if (getSupportFragmentManager().popBackStackImmediate()
                && currentFragment() instanceof ProjectPicking.ProjectPickingReceiver) {
            ((ProjectPicking.ProjectPickingReceiver) currentFragment()).receivedPickedProjectId(senderReqCode, reqCode, projectId);
        }
    }

    @Override
    public void onClick(DialogFragment dialog, RateAppPromptDialogFragment.SelectedOption op) {
        // Forwarded so the RateAppPrompt created in onCreate handles the dialog's choice.
        rateAppPrompt.onClick(dialog, op);
    }
}
