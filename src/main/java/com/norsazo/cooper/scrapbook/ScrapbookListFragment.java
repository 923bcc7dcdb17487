/*
 * Shows the scrapbook of the scrapbook account, switching between a logged-in list view and an
 * embedded login fragment. A successful login or a finished logout calls
 * updateViewsForLoggedInState. That method checks stored credentials, toggles the two views and,
 * when logged in, starts a load through ScrapbookDataController. Each load builds a fresh adapter
 * whose row callbacks log out, toggle an item's saved state or open the visualizer, and tapping a
 * row opens its colour or product details.
 */
package com.norsazo.cooper.scrapbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.ErrorEvent;
import com.norsazo.cooper.R;
import com.norsazo.cooper.account.AccountController;
import com.norsazo.cooper.account.AccountControllerFactory;
import com.norsazo.cooper.account.AccountType;
import com.norsazo.cooper.account.LogInFragment;
import com.norsazo.cooper.account.ProgressFragment;
import com.norsazo.cooper.account.errors.UserDisplayableError;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.colour.AnimatedSaveCallback;
import com.norsazo.cooper.colour.ColourDetailFragment;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.product.ProductDetailsFragment;
import com.norsazo.cooper.visualizer.LaunchInfo;
import com.norsazo.cooper.visualizer.LaunchingActivity;
import com.norsazo.saveditems.Saveable;
import com.google.common.collect.Lists;
import com.squareup.otto.Bus;

import java.util.List;

import javax.inject.Inject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ScrapbookListFragment extends ProgressFragment implements LogInFragment.LogInFragmentListener {
    @Inject
    AccountControllerFactory accountControllerFactory;
    @Inject
    DataLocalization         dataLocalization;
    @Inject
    ScrapbookDataController  scrapbookDataController;
    @Inject
    SavedItemsRepository     savedItemsRepository;
    @Inject
    Bus                      bus;

    /**
     * Null until the first load finishes; it is replaced, not updated, on every load.
     */
    private ScrapbookListAdapter     adapter;
    private StickyListHeadersListView listView;

    @Override
    public String getTitle() {
        return getString(R.string.title_scrapbook_list);
    }

    /**
     * Looked up from the factory on each call rather than cached.
     */
    private AccountController getAccountController() {
        return accountControllerFactory.getAccountControllerWithType(AccountType.SCRAPBOOK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate with the activity's inflater rather than the one passed in
        LayoutInflater activityInflater = LayoutInflater.from(getActivity());

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return activityInflater.inflate(R.layout.fragment_scrapbook_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        // The login fragment is added only when the child manager holds no fragment yet, so it is
        // not added twice. It reports to this fragment, its parent (a target fragment must be in
        // the same manager).
        if (fm.getFragments().isEmpty()) {
            LogInFragment logInFragment = LogInFragment.newInstance(AccountType.SCRAPBOOK);

            fm.beginTransaction()
                    .add(R.id.not_logged_in_view, logInFragment)
                    .commit();
        }
        listView = (StickyListHeadersListView) view.findViewById(R.id.list_view);
        // Rows exist only once a load has set an adapter, so adapter is non-null whenever a click
        // arrives.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScrapbookListItem item = adapter.getItem(position);
                showItemDetails(item);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the rows from the current adapter data when the screen returns; before the first
        // load there is nothing to refresh.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void renewAdapter() {
        // The progress indicator stays up until the handler below runs.
        showProgress(getString(R.string.santamaria_scrapbook_loading));
        scrapbookDataController.retrieveScrapbookItems(new ScrapbookDataController.ScrapbookItemHandler() {
            @Override
            public void onFinish(List<ScrapbookDataController.ScrapbookItem> scrapbookItems, UserDisplayableError error) {

                // Progress is hidden before the isAdded check, so it is cleared even when the
                // screen was left.
                hideProgress();
                // A load that ends after the screen was left has no list to fill.
                if (!isAdded()) {
                    return;
                }

                if (error != null) {
                    // On error the list is emptied and the message is posted as an ErrorEvent on
                    // the bus.
                    scrapbookItems = Lists.newArrayList();
                    bus.post(new ErrorEvent(getActivity(), error.getLocalisedErrorDescription(getResources())));
                }

                adapter = new ScrapbookListAdapter(getActivity(), dataLocalization, scrapbookItems, savedItemsRepository, new ScrapbookListItem.ScrapbookListItemListener() {
                    @Override
                    public void onLogOut() {
                        startLogOut();
                    }

                    @Override
                    public void onSaveItem(Saveable saveable, View sender) {
                        saveSaveable(saveable, sender);
                    }

                    @Override
                    public void onVisualize(Colour colour) {
                        // The visualizer is launched with a one-element list holding this colour's
                        // id.
                        LaunchInfo launchInfo = LaunchInfo.newChooserInstance(Lists.newArrayList(colour.getId()));
                        LaunchingActivity.launchVisualizer(getActivity(), launchInfo);
                    }
                });
                listView.setAdapter(adapter);
            }
        });
    }

    @Override
    public void onLogInSuccess() {
        updateViewsForLoggedInState();
    }

    private void startLogOut() {
        // The progress message stays until the account controller reports that logout finished;
        // the views are then rechecked against stored credentials.
        showProgress(getString(R.string.log_out_progress_message));

        AccountController controller = getAccountController();
        controller.logOut(new AccountController.LogOutHandler() {
            @Override
            public void onFinish() {
                hideProgress();
                updateViewsForLoggedInState();
            }
        });
    }

    private void saveSaveable(final Saveable saveable, View sender) {
        // toggleSaveable saves the item or removes it, and the callback is built on the tapped
        // view.
        savedItemsRepository.toggleSaveable(saveable, new AnimatedSaveCallback(sender) {
            @Override
            public void onSaved() {
                if (saveable instanceof Colour) {
                } else if (saveable instanceof SavedItemsRepository.ProductWithColour) {
                }
            }

            @Override
            public void onRemoved() {
                if (saveable instanceof Colour) {
                } else if (saveable instanceof SavedItemsRepository.ProductWithColour) {
                }
            }
        });
    }

    /**
     * Colour rows open colour details and product rows open product details; any other row type
     * leaves fragment null, so nothing happens.
     */
    private void showItemDetails(ScrapbookListItem item) {
        BaseFragment fragment = null;

        if (item instanceof ScrapbookListItemColour) {
            ScrapbookListItemColour colourItem = (ScrapbookListItemColour) item;
            fragment = ColourDetailFragment.newInstance(colourItem.getColour().getId());
        } else if (item instanceof ScrapbookListItemProduct) {
            ScrapbookDataController.ScrapbookItem scrapbookItem = ((ScrapbookListItemProduct) item).getScrapbookItem();
            // Passes both the product code and the scrapbook item's colour id, which may belong to
            // Colour.NONE.
            fragment = ProductDetailsFragment.newInstance(scrapbookItem.product.getProductCode(), scrapbookItem.colour.getId());
        }

        if (fragment != null) {
            listener.transitionToFragment(fragment);
        }
    }

    private void updateViewsForLoggedInState() {
        // getView is null once the view is gone, for example when a logout finishes after the
        // screen was left; then nothing is updated.
        if (getView() != null) {
            View logInView = getView().findViewById(R.id.logged_in_view);
            FrameLayout notLoggedInView = (FrameLayout) getView().findViewById(R.id.not_logged_in_view);

            // Stored credentials alone decide which view is shown, and only the logged-in branch
            // starts a load.
            if (getAccountController().hasStoredCredentials()) {
                logInView.setVisibility(View.VISIBLE);
                notLoggedInView.setVisibility(View.GONE);
                renewAdapter();
            } else {
                logInView.setVisibility(View.GONE);
                notLoggedInView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public String getAnalyticsName() {
        return "ScrapbookList";
    }
}
