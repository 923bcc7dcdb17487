/*
 * Builds the colour-choosing home screen from ChooseColourSection objects: an actions section, a
 * recent-colours section when saved colours exist, a palettes section when more than one palette
 * is available, and one section per collection. usesBackgroundImageLayout chooses between two
 * layouts. The image layout holds only actions and recent colours and is used when not started
 * from the visualizer, with no collections and fewer than two palettes; otherwise a ListView is
 * used. The fragment is the listener for every section. In visualizer mode picks end the flow
 * through ColourPicking; otherwise they push new screens through the host listener. onCreate reads
 * the arguments first, since layout choice and pick handling depend on them.
 */
package com.norsazo.cooper.colour.chooser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.norsazo.colour.ColourDataRepository;
import com.norsazo.colour.collection.Collection;
import com.norsazo.colour.collection.CollectionsRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.ColourPicking;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.colour.ColourDetailFragment;
import com.norsazo.cooper.colour.ColourPaletteFragment;
import com.norsazo.cooper.colour.PhotoSourceFragment;
import com.norsazo.cooper.colour.capsure.CapsureHomeFragment;
import com.norsazo.cooper.colour.collection.SmallCollections;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.inject.Inject;

public class ChooseColourFragment extends BaseFragment
        implements ChooseColourSection.ChooseColourSectionListener, ColourPicking.ColourPickingReceiver {

    private static final String EXTRA_STARTED_FROM_VISUALIZER =
            "com.norsazo.cooper.RUNNING_IN_VISUALIZER";

    private static final String EXTRA_HAS_EXISTING_COLOUR =
            "com.norsazo.cooper.HAS_EXISTING_COLOUR";

    /**
     * Result code set on the activity when the user asks to pick a colour while in visualizer
     * mode.
     */
    public static final int RESULT_PICK_COLOUR = 1234;

    @Inject SavedItemsRepository savedItemsRepo;
    @Inject CollectionsRepository collectionsRepo;
    @Inject ColourDataRepository colourRepo;
    @Inject DataLocalization dataLocalization;
    private ChooseColourAdapter adapter;
    private FrameLayout recentColoursFrame;
    private boolean startedFromVisualizer;
    private boolean hasExistingColour;
    private ListView listView;
    /**
     * Records whether the current adapter includes the recent-colours section, so onResume can
     * spot when that changes.
     */
    private boolean recentColoursItemAdded;

    public static Bundle createArgsBundle(final boolean startedFromVisualizer,
            final boolean hasExistingColour) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_STARTED_FROM_VISUALIZER, startedFromVisualizer);
        bundle.putBoolean(EXTRA_HAS_EXISTING_COLOUR, hasExistingColour);
        return bundle;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        // Without arguments both flags stay false, so the fragment acts as the standalone browser.
        if (arguments != null) {
            startedFromVisualizer = arguments.getBoolean(EXTRA_STARTED_FROM_VISUALIZER, false);
            hasExistingColour = arguments.getBoolean(EXTRA_HAS_EXISTING_COLOUR, false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // onViewCreated repeats the same check, so the views it looks up match the layout inflated
        // here.
        if (usesBackgroundImageLayout()) {
            return inflater.inflate(R.layout.fragment_choose_colour_image, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_choose_colour_list, container, false);
        }
    }

    @Override
    public void onViewCreated(final View view,
            final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (usesBackgroundImageLayout()) {
            ViewGroup actionsFrame = (ViewGroup) view.findViewById(R.id.actions_frame);
            recentColoursFrame =
                    (FrameLayout) view.findViewById(R.id.recent_colours_frame);
            // Sections build their views without a reusable view here, hence the null.
            actionsFrame.addView(getActionsItem().getView(null, actionsFrame));
        } else {
            listView = (ListView) view.findViewById(R.id.list_view);
            // The progress bar shows as the empty view until onResume sets an adapter.
            listView.setEmptyView(view.findViewById(R.id.progress_bar));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (usesBackgroundImageLayout()) {
            // Rebuilt on every resume so the recent-colours section appears or disappears as saved
            // colours change.
            recentColoursFrame.removeAllViews();
            //TODO: Find better way to manage this. Too complicated asking repository like that.
            if (savedItemsRepo.getRecentColoursSortedByDate().size() > 0) {
                View recentColoursItem =
                        getRecentColoursItem().getView(null, recentColoursFrame);
                recentColoursFrame.addView(recentColoursItem);
            }
        } else {
            //TODO: Find better way to manage this. Too complicated asking repository like that.
            if (adapter == null
                || (savedItemsRepo.getRecentColoursSortedByDate().size() > 0)
                != recentColoursItemAdded) {
                // Rebuilt only when there is no adapter yet or when the presence of recent colours
                // no longer matches recentColoursItemAdded, e.g. when the first recent colour
                // appears after returning from another screen.
                adapter = new ChooseColourAdapter(getActivity(), getAdapterItems());
            }
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.choose_colour, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem removeColourMenuItem = menu.findItem(R.id.menu_remove_colour);
        // Removing a colour only makes sense when the caller is refining an existing colour.
        removeColourMenuItem.setVisible(hasExistingColour);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_remove_colour) {
            if (listener != null) {
                // -1 is sent as the colour id for "remove colour"; with no listener the item falls
                // through to the superclass.
                ColourPicking.onFragmentFinishedWithColourId(this, -1);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void receivedPickedColourId(final int colourId) {
        handlePickedColourId(colourId);
    }

    private void handlePickedColourId(final int colourId) {
        // In visualizer mode a pick ends the flow with the id; otherwise the detail screen is
        // opened.
        if (startedFromVisualizer) {
            ColourPicking.onFragmentFinishedWithColourId(this, colourId);
        } else {
            ColourDetailFragment detailFragment = ColourDetailFragment.newInstance(colourId);
            listener.transitionToFragment(detailFragment);
        }
    }

    private List<String> getAvailablePaletteIds() {
        // The resource array gives the preferred order, which is handed to the repository to get
        // the available palette ids.
        String[] paletteIdPreferenceOrder = getResources().getStringArray(R.array.mainPaletteKeys);
        return colourRepo.getPaletteIds(paletteIdPreferenceOrder);
    }

    private List<ChooseColourSection> getAdapterItems() {
        List<ChooseColourSection> items = Lists.newArrayList();
        items.add(getActionsItem());

        // getAdapterItems sets recentColoursItemAdded as a side effect, and onResume compares
        // against it.
        if (savedItemsRepo.getRecentColoursSortedByDate().size() > 0) {
            items.add(getRecentColoursItem());
            recentColoursItemAdded = true;
        } else {
            recentColoursItemAdded = false;
        }

        // With exactly one palette no palettes section is listed; the actions section browses it
        // instead through onBrowsePalette.
        if (getAvailablePaletteIds().size() > 1) {
            items.add(getPalettesItem());
        }

        items.addAll(getCollectionItems());
        return items;
    }

    private ChooseColourSection getActionsItem() {
        // The actions section receives the palette count, which onBrowsePalette requires to be
        // exactly 1.
        return new ChooseColourSectionActions(getActivity(),
                getAvailablePaletteIds().size(),
                this);
    }

    private ChooseColourSection getRecentColoursItem() {
        return new ChooseColourSectionRecentColours(getActivity(), this,
                savedItemsRepo, dataLocalization);
    }

    private ChooseColourSection getPalettesItem() {
        return new ChooseColourSectionPalettes(getActivity(),
                getAvailablePaletteIds(), this);
    }

    private List<ChooseColourSection> getCollectionItems() {
        List<ChooseColourSection> collectionItems = Lists.newArrayList();
        for (Collection collection : collectionsRepo.getCollections()) {
            collectionItems.add(new ChooseColourSectionCollection(getActivity(),
                    this, collection,
                    dataLocalization));
        }

        return collectionItems;
    }

    private void showPaletteFragment(final String paletteId) {
        ColourPaletteFragment fragment = ColourPaletteFragment.newInstance(paletteId, null);
        // In visualizer mode the palette screen is told to return a result, so a pick there ends
        // the activity instead of opening details.
        if (startedFromVisualizer) {
            ColourPicking.setFragmentShouldProvideColourResult(fragment);
        }
        listener.transitionToFragment(fragment);
    }

    @Override
    public void onColourPickedWithId(final int colourId) {
        handlePickedColourId(colourId);
    }

    @Override
    public void onCollectionPicked(final Collection collection) {
        Fragment fragment = SmallCollections.fragmentForCollection(collection);
        if (startedFromVisualizer) {
            ColourPicking.setFragmentShouldProvideColourResult(fragment);
        }
        listener.transitionToFragment(fragment);
    }

    @Override
    public void onPalettePickedWithId(final String paletteId) {
        showPaletteFragment(paletteId);
    }

    @Override
    public void onBrowsePalette() {
        // We can only launch the palette directly from here when there is one
        List<String> paletteIds = getAvailablePaletteIds();
        // checkState throws IllegalStateException unless exactly one palette id is available.
        Preconditions.checkState(paletteIds.size() == 1, "Can only browse the main palette where exactly "
                                            + "one exists");
        showPaletteFragment(paletteIds.get(0));
    }

    @Override
    public void onConnectCapsure() {
        CapsureHomeFragment fragment = new CapsureHomeFragment();
        if (startedFromVisualizer) {
            ColourPicking.setFragmentShouldProvideColourResult(fragment);
        }
        listener.transitionToFragment(fragment);
    }

    @Override
    public void onPickColour() {
        if (startedFromVisualizer) {
            // In visualizer mode the activity finishes with RESULT_PICK_COLOUR instead of opening
            // the photo source screen.
            getActivity().setResult(RESULT_PICK_COLOUR);
            getActivity().finish();
        } else {
            PhotoSourceFragment photoSourceFragment = new PhotoSourceFragment();
            listener.transitionToFragment(photoSourceFragment);
        }
    }

    @Override
    public void onSearch() {
        listener.onSearch();
    }

    private boolean usesBackgroundImageLayout() {
        // For example, a standalone run with no collections and one palette gets the image layout,
        // while two palettes or any collection switch to the list.
        return !startedFromVisualizer
                && collectionsRepo.getCollections().size() == 0
                && getAvailablePaletteIds().size() < 2;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_tab_colours_bar);
    }

    @Override
    public String getAnalyticsName() {
        return "ChooseColour";
    }

}
