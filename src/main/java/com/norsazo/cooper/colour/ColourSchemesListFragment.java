/*
 * Lists every colour scheme the repository returns for one base colour, grouped under category
 * titles, with hand-picked schemes drawn as chip rows and stripe-card schemes as stripe cards.
 * onCreate reads the base colour and the optional header text from the arguments. onViewCreated
 * adds the header and a new adapter, which flattens the grouped schemes into one item list when it
 * is constructed. Each item type supplies its own layout, binding, view type and selectability,
 * and the adapter forwards to it. A click on a scheme notifies the activity's listener, if the
 * activity implements one, and opens a stripe or detail fragment for that scheme.
 */
package com.norsazo.cooper.colour;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.colour.ColourScheme;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseListFragment;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.base.Extras;
import com.norsazo.cooper.views.ColourSchemeView;
import com.norsazo.cooper.views.PaintColourView;
import com.norsazo.cooper.views.StripeCardView;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ColourSchemesListFragment extends BaseListFragment {

    /**
     * Null object used whenever no activity listener is attached, so onListItemClick can call the
     * listener without a null check.
     */
    private static final ColourSchemesListFragmentListener DUMMY_LISTENER = new ColourSchemesListFragmentListener() {
        @Override
        public void onColourSchemeSelected(Colour baseColour, ColourScheme selectedColourScheme) {
            // nothing happens
        }
    };

    @Override
    public String getAnalyticsName() {
        return null;
    }

    public interface ColourSchemesListFragmentListener {
        public void onColourSchemeSelected(Colour baseColour, ColourScheme selectedColourScheme);
    }

    @Inject
    ColourDataRepository colourRepository;
    @Inject
    DataLocalization dataLocalization;

    /**
     * Starts as the dummy and is reset to it in onDetach, so it never keeps a detached activity.
     */
    private ColourSchemesListFragmentListener colourSchemeListener = DUMMY_LISTENER;

    private CoordinatingColoursListAdapter listAdapter;
    /**
     * Stays Colour.NONE when the fragment has no arguments; the adapter then asks the repository
     * for schemes using that colour's id.
     */
    private Colour baseColour = Colour.NONE;
    private String headerString;

    @Override
    public String getTitle() {
        return getString(R.string.title_activity_coordinating_colours);
    }

    /**
     * The header text may be null, and then onViewCreated adds no header.
     */
    public static ColourSchemesListFragment newInstance(Colour colour, String customNameForBaseColour) {
        ColourSchemesListFragment fragment = new ColourSchemesListFragment();
        Bundle args = new Bundle();
        args.putInt("com.norsazo.cooper.COLOUR_ID", colour.getId());
        args.putString("com.norsazo.cooper.HEADER_STRING", customNameForBaseColour);
        fragment.setArguments(args);
        return fragment;
    }

    public ColourSchemesListFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only an activity that implements the listener replaces the dummy; with any other host,
        // selections go unreported.
        if(activity instanceof ColourSchemesListFragmentListener) {
            colourSchemeListener = (ColourSchemesListFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        colourSchemeListener = DUMMY_LISTENER;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            baseColour = colourRepository.getColourWithId(args.getInt("com.norsazo.cooper.COLOUR_ID", -1));
            // The header is built for each view in onViewCreated, since a view coming back from
            // the back stack is new.
            headerString = args.getString("com.norsazo.cooper.HEADER_STRING");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setDivider(null);

        if(headerString != null) {
            // The header is added as not selectable and takes list position 0, which moves every
            // adapter item down by one position.
            getListView().addHeaderView(Extras.getHeaderView(getActivity(), headerString),null, false);
        }

        // A new adapter is made for each created view, so the grouped items are rebuilt from the
        // repository each time.
        listAdapter = new CoordinatingColoursListAdapter(getActivity(), colourRepository,dataLocalization,baseColour);
        setListAdapter(listAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the adapter when the view is destroyed drops the adapter, and the context it
        // holds, together with the old list view.
        setListAdapter(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Reading through the list view rather than the adapter accounts for the header: with a
        // header, position 1 maps to adapter item 0. Title rows are disabled by the adapter, so
        // only scheme rows get here.
        CoordinatingColoursListAdapter.CoordinatingColoursListItem item = (CoordinatingColoursListAdapter.CoordinatingColoursListItem) getListView().getItemAtPosition(position);
        ColourScheme clicked = item.getModelObject();
        Preconditions.checkState(clicked instanceof ColourScheme, "Only colour schemes should be clickable in the list");

        if(clicked != null) {
            // The activity listener is told about the selection before the fragment transition.
            colourSchemeListener.onColourSchemeSelected(baseColour, clicked);
            Fragment fragment = null;
            // Stripe schemes pass their ids grouped per stripe, and hand-picked schemes pass one
            // flat row list whose first id becomes the detail's base colour. Any other type leaves
            // fragment null, and nothing opens.
            switch (clicked.getSchemeType()) {
                case STRIPE_CARD:
                    List<List<Integer>> stripes = clicked.getCoordinatingColourIdsByStripe();
                    fragment = StripeSchemeFragment.newInstance(baseColour.getId(), stripes);
                    break;
                case HAND_PICKED:
                    int[] ids = Ints.toArray(clicked.getCoordinatingColourIdsByRow());
                    fragment = new ColourSchemeDetailFragment();
                    fragment.setArguments(ColourSchemeDetailFragment.createSchemeArgsBundle(ids));
                    break;
            }

            if(fragment != null) {
                listener.transitionToFragment(fragment);
            }
        }

    }

    /**
     * Holds a flat list of title, chip and stripe items; each item builds its own row, so getView
     * only forwards to it with the adapter's context.
     */
    static class CoordinatingColoursListAdapter extends BaseAdapter {

        /**
         * View type ids must stay within 0..2 to fit getViewTypeCount. ListView only passes a
         * recycled row to a row of the same type, so each item's onBindView finds the views of its
         * own layout.
         */
        public static final int TITLE_LIST_ITEM = 0;
        public static final int CHIP_LIST_ITEM = 1;
        public static final int STRIPE_LIST_ITEM = 2;

        private Context ctx;
        private List<CoordinatingColoursListItem> coordinatingColoursItems;
        private final ColourDataRepository colourRepository;
        private final DataLocalization dataLocalization;
        private final Colour baseColour;

        public CoordinatingColoursListAdapter(Context context, ColourDataRepository colourRepository, DataLocalization dataLocalization, Colour baseColour) {
            super();
            // ctx must be set before the items are built, because chip and stripe items read
            // dimensions from it in their constructors.
            this.ctx = context;
            this.colourRepository = colourRepository;
            this.dataLocalization = dataLocalization;
            this.baseColour = baseColour;
            createCoordinatingColoursItems();
        }

        private CoordinatingColoursListItem itemForScheme(ColourScheme scheme) {
            CoordinatingColoursListItem item = null;
            switch(scheme.getSchemeType()) {
                case HAND_PICKED:
                    item = new CoordinatingColourChipsItem(scheme);
                    break;
                case STRIPE_CARD:
                    item = new CoordinatingColourStripesItem(scheme);
                    break;
            }

            // A scheme type with no case here fails at once with an AssertionError while the list
            // is being built.
            if(item == null) throw new AssertionError("Unhandled scheme type: " + scheme.getSchemeType());

            return item;
        }

        private void createCoordinatingColoursItems() {

            // Group by scheme category
            ListMultimap<String, ColourScheme> schemesByCategory = Multimaps.index(colourRepository.getSchemesForColourId(baseColour.getId()),
                    new Function<ColourScheme, String>() {
                        @Override
                        public String apply(ColourScheme input) {
                            return input.getSchemeCategory();
                        }
                    });

            // Multimaps.index keeps categories in order of first appearance and keeps input order
            // within each; for schemes A in X, B in Y and C in X, the list becomes title X, A, C,
            // title Y, B.
            List<CoordinatingColoursListItem> listItems = Lists.newArrayList();
            for (String category: schemesByCategory.keySet()) {
                List<ColourScheme> schemesForCategory = schemesByCategory.get(category);
                // Add title item only if there are colour schemes to display
                if(schemesForCategory.size() > 0) {
                    // Category keys are shown through the localized custom-scheme names table.
                    listItems.add(new CategoryTitleItem(dataLocalization.localizedValue(category, R.array.keyvalue_customSchemeNames)));
                    for(ColourScheme scheme: schemesForCategory) {
                        listItems.add(itemForScheme(scheme));
                    }
                }
            }

            coordinatingColoursItems = listItems;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getItemViewType();
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of item type constants above.
            return 3;
        }

        @Override
        public int getCount() {
            return coordinatingColoursItems.size();
        }

        @Override
        public CoordinatingColoursListItem getItem(int position) {
            return coordinatingColoursItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across rebuilds, which is why hasStableIds
            // reports false.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position).isSelectable();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because category title rows are disabled, which tells ListView that not every
            // row is clickable.
            return false;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CoordinatingColoursListItem item = getItem(position);
            return item.getView(convertView, parent, ctx);
        }


        /**
         * Static because it uses nothing from the adapter; it has no model object and is never
         * selectable.
         */
        private static class CategoryTitleItem extends CoordinatingColoursListItem {

            private final String title;

            public CategoryTitleItem(String title) {
                this.title = title;
            }

            @Override
            protected int getLayoutId() {
                return R.layout.list_section_header;
            }

            @Override
            protected void onBindView(View convertView) {
                TextView textView = (TextView) convertView.findViewById(android.R.id.title);
                textView.setText(title);
            }

            @Override
            public int getItemViewType() {
                return CoordinatingColoursListAdapter.TITLE_LIST_ITEM;
            }

            @Override
            public ColourScheme getModelObject() {
                return null;
            }

            @Override
            public boolean isSelectable() {
                return false;
            }
        }

        /**
         * Inner class so it can use the adapter's context, repository and localization.
         */
        private class CoordinatingColourChipsItem extends CoordinatingColoursListItem {
            private final ColourScheme scheme;
            /**
             * Read once per item, while the adapter builds its list.
             */
            private final int minimumColourChipHeight = ctx.getResources().getDimensionPixelSize(R.dimen.coord_colours_minimum_colour_chip_height);

            public CoordinatingColourChipsItem(ColourScheme scheme) {
                this.scheme = scheme;
            }

            @Override
            protected int getLayoutId() {
                return R.layout.list_coordinating_colours_item;
            }

            @Override
            public ColourScheme getModelObject() {
                return scheme;
            }

            @Override
            protected void onBindView(View convertView) {
                String colourSchemeName = dataLocalization.localizedValue(scheme.getName(), R.array.keyvalue_customSchemeNames);
                TextView nameView = ((TextView) convertView.findViewById(R.id.name));
                nameView.setText(colourSchemeName);
                // Hidden when the localized name is null or empty, so an unnamed scheme shows
                // chips only.
                nameView.setVisibility((colourSchemeName != null && colourSchemeName.length()>0) ? View.VISIBLE : View.GONE);
                ColourSchemeView chipsView = (ColourSchemeView) convertView.findViewById(R.id.chips);

                // reuse of views means views could already be in the scheme, so we remove any existing chips
                chipsView.removeAllViews();

                // Zero width with weight 1 shares the row equally: in a row of four chips, each
                // gets a quarter of the width.
                LinearLayout.LayoutParams pcLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                pcLayoutParams.weight = 1f;

                for(int id : scheme.getCoordinatingColourIdsByRow()) {
                    PaintColourView pcv = new PaintColourView(convertView.getContext(), null);
                    pcv.setMinimumHeight(minimumColourChipHeight);
                    pcv.setSize(PaintColourView.ChipSize.MEDIUM);
                    pcv.setColour(dataLocalization, colourRepository.getColourWithId(id));
                    chipsView.addView(pcv, pcLayoutParams);
                }
            }

            @Override
            public int getItemViewType() {
                return CoordinatingColoursListAdapter.CHIP_LIST_ITEM;
            }

            @Override
            public boolean isSelectable() {
                return true;
            }
        }

        private class CoordinatingColourStripesItem extends CoordinatingColoursListItem {
            private final ColourScheme scheme;
            /**
             * Card width in pixels, read in the constructor from the adapter's context.
             */
            private final int stripeCardWidth;

            public CoordinatingColourStripesItem(ColourScheme scheme) {
                stripeCardWidth = ctx.getResources().getDimensionPixelSize(R.dimen.coord_colours_stripe_card_width);
                this.scheme = scheme;
            }

            @Override
            protected int getLayoutId() {
                return R.layout.list_coordinating_stripes_item;
            }

            @Override
            public ColourScheme getModelObject() {
                return scheme;
            }

            @Override
            protected void onBindView(View convertView) {
                ((TextView) convertView.findViewById(R.id.name)).setText(
                        dataLocalization.localizedValue(scheme.getName(), R.array.keyvalue_customSchemeNames));

                LinearLayout stripesLayout = (LinearLayout) convertView.findViewById(R.id.stripes);

                // A recycled row may still hold stripe cards from its last scheme, so they are
                // removed before new ones are added.
                stripesLayout.removeAllViews();

                LinearLayout.LayoutParams stripesLayoutParams = new LinearLayout.LayoutParams(stripeCardWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                // Each card gets a fixed width and 5-pixel side margins, so cards keep their size
                // instead of sharing the row.
                stripesLayoutParams.setMargins(5, 0, 5, 0);

                // One StripeCardView per stripe, each filled with the colours looked up from that
                // stripe's ids.
                for(List<Integer> stripeIds : scheme.getCoordinatingColourIdsByStripe()) {
                    StripeCardView stripe = new StripeCardView(convertView.getContext());
                    List<Colour> actualStripeColours = new ArrayList<>();
                    for(int colourId : stripeIds) {
                        actualStripeColours.add(colourRepository.getColourWithId(colourId));
                    }
                    stripe.setColours(dataLocalization, actualStripeColours);
                    stripesLayout.addView(stripe, stripesLayoutParams);
                }
            }

            @Override
            public int getItemViewType() {
                return CoordinatingColoursListAdapter.STRIPE_LIST_ITEM;
            }

            @Override
            public boolean isSelectable() {
                return true;
            }
        }

        /**
         * Base for list rows: getView inflates the item's layout only when no recycled view is
         * given, and it always binds, so onBindView must reset everything it sets.
         */
        abstract static class CoordinatingColoursListItem {

            public final View getView(View convertView, ViewGroup parent, Context ctx) {
                if(convertView == null) {
                    convertView = onCreateView(parent, ctx);
                }
                onBindView(convertView);
                return convertView;
            }

            protected View onCreateView(ViewGroup parent, Context ctx) {
                return LayoutInflater.from(ctx).inflate(getLayoutId(), parent, false);
            }

            protected abstract int getLayoutId();

            protected abstract void onBindView(View convertView);

            public abstract int getItemViewType();

            public abstract boolean isSelectable();

            /**
             * Null for rows that have no scheme, such as category titles.
             */
            public abstract ColourScheme getModelObject();

        }


    }

}
