/*
 * Shows a collection as one or more fixed grids of colour chips. fragmentForCollection stores only
 * the collection's name, and CollectionFragment looks it up again in onCreate. onViewCreated takes
 * either the collection itself, when it has an arrangement, or a parent's sub-collections. It adds
 * a horizontally scrolling grid for each non-empty arrangement, headed by its name when more than
 * one is listed. A chip tap goes to pickColour, which either returns the colour to the requester
 * or opens its detail screen.
 */
package com.norsazo.cooper.colour.collection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.colour.collection.Collection;
import com.norsazo.colour.collection.CollectionsRepository;
import com.norsazo.colour.collection.ColourArrangement;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.ColourPicking;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.colour.ColourDetailFragment;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.views.CollectionLayoutView;
import com.norsazo.cooper.views.PaintColourView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Small collections: a collection's colours laid out on its grid (its colour arrangement), one
 * grid per sub-collection for a collection that has them. A tap on a colour opens its detail, or
 * hands it back when the fragment provides a colour result.
 */
public final class SmallCollections {

    private static final String ARG_COLLECTION_NAME = "com.norsazo.cooper.COLLECTION_NAME";

    private SmallCollections() {
    }

    public static Fragment fragmentForCollection(Collection collection) {
        CollectionFragment fragment = new CollectionFragment();
        Bundle args = new Bundle();
        // Only the name is stored, so the argument survives recreation; the collection is found
        // again by name in onCreate.
        args.putString(ARG_COLLECTION_NAME, collection.getName());
        fragment.setArguments(args);
        return fragment;
    }

    public static class CollectionFragment extends BaseFragment {

        @Inject
        CollectionsRepository collectionsRepository;
        @Inject
        ColourDataRepository colourRepository;
        @Inject
        SavedItemsRepository savedItemsRepository;
        @Inject
        DataLocalization dataLocalization;

        /**
         * Stays NONE when the arguments hold no name.
         */
        private Collection collection = Collection.NONE;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String name = getArguments() == null ? null : getArguments().getString(ARG_COLLECTION_NAME);
            if (name != null) {
                collection = collectionsRepository.findCollectionWithName(name);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_small_collection, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            ViewGroup layouts = (ViewGroup) view.findViewById(R.id.collection_layouts);
            List<Collection> shown = new ArrayList<>();
            // A collection with its own arrangement is shown alone even if it has sub-collections;
            // otherwise a parent shows each child, and any other collection shows nothing.
            if (collection.getColourArrangement() != null) {
                shown.add(collection);
            } else if (collection.getType() == Collection.CollectionType.PARENT) {
                shown.addAll(collection.getSubCollections());
            }
            for (Collection each : shown) {
                // Entries without an arrangement or with zero rows are skipped, so no zero-height
                // scroller is added.
                if (each.getColourArrangement() == null || each.getColourArrangement().getRows() == 0) {
                    continue;
                }
                // Headers appear only when several collections are listed; the count includes
                // skipped ones, so a parent with one drawable child out of two still gets a
                // header.
                if (shown.size() > 1) {
                    View header = getLayoutInflater().inflate(R.layout.list_section_header, layouts, false);
                    ((TextView) header.findViewById(android.R.id.title))
                            .setText(dataLocalization.getLocalizedCollectionNameForMenu(each.getName()));
                    layouts.addView(header);
                }
                layouts.addView(arrangementView(each.getColourArrangement()));
            }
        }

        /**
         * Places each cell's chip at its row and column, spanning rowSpan by colSpan cells, and
         * wraps the grid in a horizontal scroller whose height is rows times the row-height
         * dimension. For example, 3 rows at 48 px give a 144 px scroller, while the grid's width
         * wraps its content.
         */
        private View arrangementView(ColourArrangement arrangement) {
            CollectionLayoutView grid = new CollectionLayoutView(getActivity(), null);
            // The grid's width follows from its height, so it scrolls sideways when it is wide.
            grid.setDimensions(arrangement.getRows(), arrangement.getColumns());
            int spacing = getResources().getDimensionPixelSize(R.dimen.colour_scheme_chip_spacing);
            for (ColourArrangement.Cell cell : arrangement.getCells()) {
                // The colour is captured per cell, so each chip's click picks its own colour.
                final Colour colour = colourRepository.getColourWithId(cell.colourId);
                PaintColourView chip = new PaintColourView(getActivity(), null);
                chip.setSize(PaintColourView.ChipSize.SMALL);
                chip.setColour(dataLocalization, colour);
                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickColour(colour);
                    }
                });
                CollectionLayoutView.LayoutParams layoutParams =
                        new CollectionLayoutView.LayoutParams(cell.row, cell.column, cell.rowSpan, cell.colSpan);
                layoutParams.setMargins(spacing, spacing, spacing, spacing);
                grid.addView(chip, layoutParams);
            }
            HorizontalScrollView scroller = new HorizontalScrollView(getActivity());
            int height = arrangement.getRows() * getResources().getDimensionPixelSize(R.dimen.small_collection_row_height);
            scroller.addView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
            scroller.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return scroller;
        }

        private void pickColour(Colour colour) {
            // When a caller waits for a colour, the pick is saved as a recent colour before its id
            // is handed back.
            if (ColourPicking.shouldProvideColourResult(this)) {
                savedItemsRepository.saveRecentColour(colour);
                ColourPicking.onFragmentFinishedWithColourId(this, colour.getId());
            } else {
                // Otherwise the host activity shows the colour's detail screen.
                listener.transitionToFragment(ColourDetailFragment.newInstance(colour.getId()));
            }
        }

        @Override
        public String getTitle() {
            // The localised menu name of the collection named in the arguments.
            return dataLocalization.getLocalizedCollectionNameForMenu(collection.getName());
        }

        @Override
        public String getAnalyticsName() {
            return "Collection";
        }
    }
}
