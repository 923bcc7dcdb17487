/*
 * Shows every colour available for one product code as a list, grouped under sticky headers by
 * range and sorted by range and then by localized name. onViewCreated filters the colours by the
 * product's availability groups, sorts them and hands them to ColourListAdapter. The adapter gets
 * headers and fast-scroll sections from the same range function, so header ids and section indexes
 * are positions in its list of distinct range keys. A tapped colour either returns its id to the
 * calling fragment, after being saved as recent, or opens its detail fragment.
 */
package com.norsazo.cooper.colour;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseStickyHeaderListFragment;
import com.norsazo.cooper.base.ColourPicking;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.views.PaintColourView;
import com.norsazo.product.ProductRepository;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ColourListFragment extends BaseStickyHeaderListFragment {

    @Inject
    ProductRepository productRepository;

    @Inject
    ColourDataRepository colourRepo;

    @Inject
    SavedItemsRepository savedItemsRepo;

    @Inject
    DataLocalization dataLocalization;

    /**
     * Stores the product code under the key that onCreate reads back.
     */
    public static ColourListFragment newInstance(String productCode) {

        ColourListFragment fragment = new ColourListFragment();

        Bundle args = new Bundle();
        args.putString("com.norsazo.cooper.PRODUCT_CODE", productCode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_activity_colours_list);
    }

    private String productCode;
    private ColourListAdapter colourListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            // Without arguments productCode stays null and that null is passed to the repository
            // lookup.
            productCode = args.getString("com.norsazo.cooper.PRODUCT_CODE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_colour_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // A colour is kept only if its availability value is in this set.
        final Set<String> availabilityGroups = productRepository.getAvailabilityGroupsForProductCode(productCode);

        List<Colour> colours = colourRepo.getColours();

        // Used both as the primary sort key and as the section key. A null range becomes "", so
        // all such colours share one section, and it sorts first under natural string order.
        Function<Colour, String> rangeSelector = new Function<Colour, String>() {
            @Override
            public String apply(Colour input) {
                String range = input.getRange();

                return range == null ? "" : range;
            }
        };

        // Range first, then localized name for ties. Two colours in range "B" named "Ash" and
        // "Birch" appear in that order, after every colour in range "A".
        Ordering<Colour> rangeOrder = Ordering.<String>natural().onResultOf(rangeSelector);

        Ordering<Colour> nameOrder = Ordering.<String>natural().onResultOf(new Function<Colour, String>() {
            @Override
            public String apply(Colour input) {
                return dataLocalization.getLocalizedColourName(input);
            }
        });

        // The sort on range keeps each section's rows contiguous. The header and section lookups
        // in the adapter rely on that.
        List<Colour> sortedFilteredColours = FluentIterable.from(colours)
                                                           .filter(new Predicate<Colour>() {
                                                               @Override
                                                               public boolean apply(Colour input) {
                                                                   return availabilityGroups.contains(input.getAvailability());
                                                               }
                                                           })
                                                           .toSortedList(rangeOrder.compound(nameOrder));

        // The array resource is what the adapter uses to turn range keys into header and
        // fast-scroll text.
        colourListAdapter = new ColourListAdapter(getActivity(), sortedFilteredColours, rangeSelector, dataLocalization,
                R.array.keyvalue_colourHues);

        getListView().setAdapter(colourListAdapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Colour selectedColour = colourListAdapter.getItem(position);
        pickColour(selectedColour);
    }

    private void pickColour(Colour colour) {

        // The colour is saved as recent only in the result branch; opening the detail view does
        // not record it.
        if (ColourPicking.shouldProvideColourResult(this)) {

            savedItemsRepo.saveRecentColour(colour);

            ColourPicking.onFragmentFinishedWithColourId(ColourListFragment.this, colour.getId());
        } else {

            ColourDetailFragment colourDetailFragment = ColourDetailFragment.newInstance(colour.getId());
            listener.transitionToFragment(colourDetailFragment);
        }
    }

    @Override
    public String getAnalyticsName() {

        return "ColourList";
    }

    /**
     * Rows follow the sorted list it is given. sectionKeys holds each distinct range key once, in
     * the order it first appears, and a key's index there serves as both its header id and its
     * section number.
     */
    private static class ColourListAdapter extends ArrayAdapter<Colour> implements StickyListHeadersAdapter, SectionIndexer {

        private final DataLocalization dataLocalization;
        private final Function<Colour, String> sectionSelector;
        private final ImmutableList<String> sectionKeys;
        private final int sectionHeaderArrayId;

        public ColourListAdapter(Context context, List<Colour> colours, Function<Colour, String> sectionSelector,
                DataLocalization dataLocalization, int sectionHeaderArrayId) {

            super(context, 0, colours);

            this.dataLocalization = dataLocalization;
            this.sectionSelector = sectionSelector;
            this.sectionHeaderArrayId = sectionHeaderArrayId;

            this.sectionKeys = indexSections(colours, sectionSelector);
        }

        /**
         * ImmutableSet keeps the first-occurrence order, so keys A,A,B,C,C become [A,B,C] and B
         * has index 1. The set rejects null, which rangeSelector never returns.
         */
        private static ImmutableList<String> indexSections(Iterable<Colour> colours, Function<Colour, String> sectionSelector) {

            Iterable<String> sectionKeys = Iterables.transform(colours, sectionSelector);

            return ImmutableSet.copyOf(sectionKeys).asList();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Colour colour = getItem(position);
            PaintColourView chip;

            // Only newly inflated rows set the chip size; recycled rows already have it.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_colour_item, parent, false);

                chip = (PaintColourView) convertView.findViewById(R.id.chip);
                chip.setSize(PaintColourView.ChipSize.LARGE);
            } else {
                chip = (PaintColourView) convertView.findViewById(R.id.chip);
            }

            chip.setColour(dataLocalization, colour);

            return convertView;
        }

        /**
         * Rows with the same range key get the same id and so share one sticky header; a row in
         * range B gets 1 in the example above.
         */
        @Override
        public long getHeaderId(int position) {

            String headerKey = getSectionKey(position);
            return sectionKeys.indexOf(headerKey);
        }

        private String getSectionKey(int position) {

            Colour colour = getItem(position);
            return sectionSelector.apply(colour);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_section_header, parent, false);
            }

            String sectionKey = getSectionKey(position);

            String displayString = dataLocalization.localizedValue(sectionKey, sectionHeaderArrayId);

            TextView textView = (TextView) convertView.findViewById(android.R.id.title);
            textView.setText(displayString);

            return convertView;
        }

        /**
         * Clamps an out-of-range index to the nearest section, then scans for that key's first row
         * and returns 0 if none is found. With sections [A,B,C], index 5 becomes 2 and gives the
         * first C row.
         */
        @Override
        public int getPositionForSection(int sectionIndex) {

            if (sectionIndex >= sectionKeys.size()) {
                sectionIndex = sectionKeys.size() - 1;
            } else if (sectionIndex < 0) {
                sectionIndex = 0;
            }

            String sectionKey = sectionKeys.get(sectionIndex);

            for (int i = 0; i < getCount(); i++) {

                if (sectionKey.equals(getSectionKey(i))) {
                    return i;
                }
            }

            return 0;
        }

        /**
         * The inverse of getPositionForSection: a row's section is the index of its range key.
         */
        @Override
        public int getSectionForPosition(int position) {

            String sectionKey = getSectionKey(position);
            return sectionKeys.indexOf(sectionKey);
        }

        /**
         * Returns one label per entry of sectionKeys, in the same order, so label indexes match
         * getPositionForSection. Shorter titles are kept whole: "Blue" gives "Bl", while "A" stays
         * "A".
         */
        @Override
        public Object[] getSections() {

            // Number of letters of title displayed next to the fast scroller
            int convertedSectionKeyMaxLength = 2;

            Object[] converted = new Object[sectionKeys.size()];

            for (int i = 0; i < converted.length; i++) {

                String sectionTitle = dataLocalization.localizedValue(sectionKeys.get(i), sectionHeaderArrayId);
                int length = Math.min(sectionTitle.length(), convertedSectionKeyMaxLength);
                converted[i] = sectionTitle.substring(0, length);
            }

            return converted;
        }
    }
}
