/*
 * Builds a colour scheme from a fixed base colour plus up to two colours the user taps on stripe
 * cards. The schemeColours array holds three slots: slot 0 is the base colour from the arguments,
 * and slots 1 and 2 back the first and second wells, with Colour.NONE meaning empty. A tap on a
 * stripe chip fills the current well and moves to the other well if that one is still empty.
 * Removing a colour starts an action mode whose delete item clears the current well.
 * updateViewStates syncs every chip, arrow and button with that state. Continue sends the chosen
 * IDs to the attached activity and opens ColourSchemeDetailFragment.
 */
package com.norsazo.cooper.colour;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.views.PaintColourView;
import com.norsazo.cooper.views.StripeCardView;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class StripeSchemeFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, ActionMode.Callback {

    public interface StripeSchemeFragmentListener {
        void onStripeSchemeColoursSelected(List<Integer> colourIds);
    }

    /**
     * A no-op default that lets acceptColourScheme call the listener without a null check when the
     * activity does not implement the interface or the fragment is detached.
     */
    private static final StripeSchemeFragmentListener DUMMY_LISTENER = new StripeSchemeFragmentListener() {
        public void onStripeSchemeColoursSelected(List<Integer> colourIds) {
        }
    };

    private static final String ARG_COLOUR_ID = "com.norsazo.cooper.COLOUR_ID";
    private static final String ARG_COORDINATING_STRIPES = "com.azkonobel.cooper.COORDINATING_STRIPES";

    private StripeSchemeFragmentListener stripeSchemeListener = DUMMY_LISTENER;

    @Override
    public String getTitle() {
        return getString(R.string.title_activity_stripe_scheme);
    }

    /**
     * Bundle.putSerializable needs a Serializable, so a list that is not one is copied into a
     * Guava ImmutableList, which is serializable.
     */
    private static <T> Serializable asSerializable(List<T> list) {
        return (list instanceof Serializable) ? (Serializable) list : ImmutableList.copyOf(list);
    }

    public static StripeSchemeFragment newInstance(int startingColourId, List<List<Integer>> coordinatingStripes) {
        StripeSchemeFragment fragment = new StripeSchemeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_COLOUR_ID, startingColourId);
        bundle.putSerializable(ARG_COORDINATING_STRIPES, asSerializable(coordinatingStripes));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity implementing the interface replaces the no-op listener; onDetach puts
        // it back.
        if (activity instanceof StripeSchemeFragmentListener) {
            stripeSchemeListener = (StripeSchemeFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stripeSchemeListener = DUMMY_LISTENER;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The base colour always comes from the arguments, so it is never saved; the two wells
            // come from saved state, and a missing key falls back to -1 when looked up.
            schemeColours[0] = colourRepository.getColourWithId(arguments.getInt(ARG_COLOUR_ID));
            //noinspection unchecked
            coordinatingStripes = (List<List<Integer>>) arguments.get(ARG_COORDINATING_STRIPES);
        }

        // Restore state if applicable
        if (savedInstanceState != null) {
            // Current Well
            currentWell = (savedInstanceState.getInt(SAVED_STATE_CURRENT_WELL, 0) == 0) ?
                    PaintWells.First : PaintWells.Second;

            // Colour IDs
            schemeColours[1] = colourRepository.getColourWithId(savedInstanceState.getInt(SAVED_STATE_FIRST_COLOUR_ID, -1));
            schemeColours[2] = colourRepository.getColourWithId(savedInstanceState.getInt(SAVED_STATE_SECOND_COLOUR_ID, -1));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_stripe_scheme, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        baseChip = view.findViewById(R.id.baseColourChip);
        firstLayout = view.findViewById(R.id.firstCustomColourLayout);
        firstLabel = view.findViewById(R.id.firstCustomColourText);
        firstChip = view.findViewById(R.id.firstCustomColourChip);
        secondLayout = view.findViewById(R.id.secondCustomColourLayout);
        secondLabel = view.findViewById(R.id.secondCustomColourText);
        secondChip = view.findViewById(R.id.secondCustomColourChip);
        currentWellMarker = view.findViewById(R.id.selectedCustomColourMarker);
        stripeCardLayout = view.findViewById(R.id.stripeCardLayout);
        firstStripeArrows = view.findViewById(R.id.firstCustomColourStripeArrows);
        secondStripeArrows = view.findViewById(R.id.secondCustomColourStripeArrows);
        continueButton = view.findViewById(R.id.continueButton);
        firstChipRemove = view.findViewById(R.id.firstChipRemove);
        secondChipRemove = view.findViewById(R.id.secondChipRemove);
        firstWellBackground = view.findViewById(R.id.firstCustomColourWell);
        secondWellBackground = view.findViewById(R.id.secondCustomColourWell);

        firstLayout.setOnClickListener(this);
        secondLayout.setOnClickListener(this);
        // The call order matters: onClick runs while mActionMode is still null, so it always
        // switches to this well. The action mode started next makes its delete item clear this
        // well.
        firstChipRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StripeSchemeFragment.this.onClick(firstLayout);
                mActionMode = getActivity().startActionMode(StripeSchemeFragment.this);
                updateViewStates();
            }
        });
        secondChipRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StripeSchemeFragment.this.onClick(secondLayout);
                mActionMode = getActivity().startActionMode(StripeSchemeFragment.this);
                updateViewStates();
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptColourScheme();
            }
        });

        // The base chip is set only here because slot 0 never changes after onCreate.
        baseChip.setColour(dataLocalization, schemeColours[0]);

        generateStripes();

        updateViewStates();

        // Wait until positions and widths/heights finalised before proceeding
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so it runs only once. setCurrentWell and
                // setMarkerPositions read getLeft, getTop and getWidth, which are only valid after
                // this first layout pass.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                setCurrentWell(currentWell);
                setMarkerPositions();
                updateViewStates();
            }
        });
    }

    /**
     * Derives every visibility from mActionMode and schemeColours, so callers change state and
     * then call this method. INVISIBLE rather than GONE keeps each view's space, so positions
     * measured from the layout stay valid. Continue needs at least one filled well and no action
     * mode, and remove buttons are hidden during action mode.
     */
    private void updateViewStates() {
        boolean isActionMode = mActionMode != null;
        getView().findViewById(R.id.overlay_view).setVisibility(isActionMode ? View.VISIBLE : View.GONE);

        boolean haveColours = schemeColours[1] != Colour.NONE || schemeColours[2] != Colour.NONE;
        continueButton.setVisibility(!isActionMode && haveColours ? View.VISIBLE : View.INVISIBLE);

        firstChip.setColour(dataLocalization, schemeColours[1]);
        boolean haveFirstChip = schemeColours[1] != Colour.NONE;
        firstChip.setVisibility(haveFirstChip ? View.VISIBLE : View.INVISIBLE);
        firstChipRemove.setVisibility(!isActionMode && haveFirstChip ? View.VISIBLE : View.INVISIBLE);
        firstStripeArrows.setVisibility(haveFirstChip ? View.VISIBLE : View.INVISIBLE);
        firstWellBackground.setVisibility(haveFirstChip ? View.INVISIBLE : View.VISIBLE);

        secondChip.setColour(dataLocalization, schemeColours[2]);
        boolean haveSecondChip = schemeColours[2] != Colour.NONE;
        secondChipRemove.setVisibility(!isActionMode && haveSecondChip ? View.VISIBLE : View.INVISIBLE);
        secondChip.setVisibility(haveSecondChip ? View.VISIBLE : View.INVISIBLE);
        secondStripeArrows.setVisibility(haveSecondChip ? View.VISIBLE : View.INVISIBLE);
        secondWellBackground.setVisibility(haveSecondChip ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The current well is stored as 0 or 1 and the wells as colour IDs; onCreate reverses both
     * mappings.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current well
        outState.putInt(SAVED_STATE_CURRENT_WELL, currentWell == PaintWells.First ? 0 : 1);

        // Save colour IDs
        outState.putInt(SAVED_STATE_FIRST_COLOUR_ID, schemeColours[1].getId());
        outState.putInt(SAVED_STATE_SECOND_COLOUR_ID, schemeColours[2].getId());
    }

    public static final String SAVED_STATE_CURRENT_WELL = "Current Well";
    public static final String SAVED_STATE_FIRST_COLOUR_ID = "First Colour ID";
    public static final String SAVED_STATE_SECOND_COLOUR_ID = "Second Colour ID";

    private enum PaintWells {First, Second}

    /**
     * Swaps the two labels so the current well says to choose below, then fits the marker inside
     * the target well, inset 2dp on every side. At density 2 the inset is 4px, so a well 200px
     * wide at left 50 gets a marker 192px wide at left 54.
     */
    private void setCurrentWell(PaintWells newWell) {
        RelativeLayout targetView = null;

        int offset = convertDipToPixels(2);
        switch (newWell) {
            case First:
                firstLabel.setText(getString(R.string.button_choose_colour_below));
                secondLabel.setText(getString(R.string.button_tap_to_change_colour));
                targetView = firstLayout;
                break;
            case Second:
                firstLabel.setText(getString(R.string.button_tap_to_change_colour));
                secondLabel.setText(getString(R.string.button_choose_colour_below));
                targetView = secondLayout;
                break;
        }

        if (targetView != null) {
            RelativeLayout.LayoutParams targetParams = (RelativeLayout.LayoutParams) currentWellMarker.getLayoutParams();
            targetParams.leftMargin = targetView.getLeft() + offset;
            targetParams.width = targetView.getWidth() - 2 * offset;
            targetParams.topMargin = targetView.getTop() + offset;
            targetParams.height = targetView.getHeight() - 2 * offset;
            currentWellMarker.setLayoutParams(targetParams);
        }

        currentWell = newWell;
    }

    /**
     * Rounds to the nearest pixel; for example, 7dp at density 1.5 gives 10.5, which rounds to
     * 11px.
     */
    private int convertDipToPixels(int dips) {
        return Math.round(dips * getResources().getDisplayMetrics().density);
    }

    /**
     * Each card is a third of the screen width minus 24dp. For example, 1080px at density 3 gives
     * 360 - 72 = 288px, plus 10dp (30px) margins on every side. All cards share one LayoutParams
     * object.
     */
    private void generateStripes() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int margin = convertDipToPixels(24);
        int width = (screenWidth / 3) - margin;

        LinearLayout.LayoutParams stripLayoutParams = new LinearLayout.LayoutParams(
                width,
                LinearLayout.LayoutParams.MATCH_PARENT);
        stripLayoutParams.setMargins(
                convertDipToPixels(10),
                convertDipToPixels(10),
                convertDipToPixels(10),
                convertDipToPixels(10));

        stripeCards.clear();

        // Each stripe's IDs become Colour objects in the same order, and each card is registered
        // both in the layout and in stripeCards, which stripeWithColour searches.
        for (List<Integer> stripe : coordinatingStripes) {
            List<Colour> colours = new ArrayList<>();
            for (int colourId : stripe) {
                colours.add(colourRepository.getColourWithId(colourId));
            }

            StripeCardView card = constructStripeCard(colours);
            card.setLayoutParams(stripLayoutParams);
            card.setOnTouchListener(this);
            stripeCardLayout.addView(card);
            stripeCards.add(card);
        }
    }

    private StripeCardView constructStripeCard(List<Colour> colours) {
        StripeCardView card = new StripeCardView(getActivity());
        card.setAddColourNames(true);
        card.setColours(dataLocalization, colours);

        return card;
    }

    /**
     * Starts at index 1 to skip the base colour. Each filled well gets its arrows on the first
     * card containing its colour, at that colour's chip index.
     */
    private void setMarkerPositions() {
        for (int i = 1; i < schemeColours.length; ++i) {
            if (schemeColours[i] != Colour.NONE) {
                StripeCardView card = stripeWithColour(schemeColours[i]);
                int index = card.getIndexOfColour(schemeColours[i]);

                setChipArrowsPosition(i == 1 ? PaintWells.First : PaintWells.Second, card, index);
            }
        }
    }

    /**
     * The switch maps the current well to slot 1 or 2; the default leaves 0, which the guard below
     * treats as nothing to do.
     */
    private void selectColourFromStripe(StripeCardView stripe, Colour colour) {
        int index;
        switch (currentWell) {
            case First:
                index = 1;
                break;
            case Second:
                index = 2;
                break;
            default:
                index = 0;
        }

        if (index > 0) {
            setChipArrowsPosition(currentWell, stripe, stripe.getIndexOfColour(colour));
            schemeColours[index] = colour;

            // 3 - index is the other well's slot (1 becomes 2, 2 becomes 1). From two empty wells,
            // a first tap fills slot 1 and moves to Second. A second tap fills slot 2 and stays on
            // Second, because slot 1 is filled.
            if (schemeColours[3 - index] == Colour.NONE) {
                setCurrentWell((currentWell == PaintWells.First ? PaintWells.Second : PaintWells.First));
            }

            updateViewStates();
        }
    }

    /**
     * The chip rectangle is relative to its card, so the card's left and top are added. The arrows
     * extend 7dp past the chip on each side (14dp wider in total) and match its height.
     */
    private void setChipArrowsPosition(PaintWells well, StripeCardView stripe, int index) {
        Rect chipRect = stripe.getRectOfChipAtIndex(index);

        ImageView arrows = well == PaintWells.First ? firstStripeArrows : secondStripeArrows;
        RelativeLayout.LayoutParams arrowLayoutParams = (RelativeLayout.LayoutParams) arrows.getLayoutParams();
        arrowLayoutParams.leftMargin = stripe.getLeft() + chipRect.left - convertDipToPixels(7);
        arrowLayoutParams.width = chipRect.width() + convertDipToPixels(14);
        arrowLayoutParams.topMargin = stripe.getTop() + chipRect.top;
        arrowLayoutParams.height = chipRect.height();
        arrows.setLayoutParams(arrowLayoutParams);

        arrows.setVisibility(View.VISIBLE);
    }

    /**
     * Clears only the slot of the current well, which the remove button set before starting the
     * action mode.
     */
    private void removeColourFromCurrentWell() {
        switch(currentWell) {
            case First:
                schemeColours[1] = Colour.NONE;
                break;
            case Second:
                schemeColours[2] = Colour.NONE;
                break;
        }
        updateViewStates();
    }

    private void acceptColourScheme() {
        // The listener is told first, then the detail screen opens. Both use the same ID array,
        // which is built twice.
        stripeSchemeListener.onStripeSchemeColoursSelected(Ints.asList(getSchemeColourIds()));

        ColourSchemeDetailFragment schemeFragment = new ColourSchemeDetailFragment();
        schemeFragment.setArguments(ColourSchemeDetailFragment.createColourSelectionArgsBundle(getSchemeColourIds()));
        listener.transitionToFragment(schemeFragment);
    }

    /**
     * The base colour is included and empty wells are skipped, keeping slot order. For example,
     * base 5, first NONE and second 9 give [5, 9].
     */
    private int[] getSchemeColourIds() {
        List<Integer> colourIds = new ArrayList<>();
        for (Colour colour : schemeColours) {
            if (colour != Colour.NONE) {
                colourIds.add(colour.getId());
            }
        }
        return Ints.toArray(colourIds);
    }

    /**
     * Returns the first card in creation order that contains the colour, or null if none does.
     */
    private StripeCardView stripeWithColour(Colour c) {
        for (StripeCardView card : stripeCards) {
            if (card.contains(c)) {
                return card;
            }
        }

        return null;
    }

    @Override
    public void onClick(View v) {
        if (v == firstLayout) {
            if (currentWell == PaintWells.Second &&
                    (firstChip.getColour() != Colour.NONE || mActionMode == null)) {
                setCurrentWell(PaintWells.First);
            }
        } else if (v == secondLayout) {
            if (currentWell == PaintWells.First &&
                    (secondChip.getColour() != Colour.NONE || mActionMode == null)) {
                setCurrentWell(PaintWells.Second);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Stripe touches are ignored while the delete context bar is shown, so wells cannot change
        // mid-removal.
        if (mActionMode != null) {
            return false;
        }

        // Only ACTION_DOWN selects a colour, so one press picks exactly once; returning true
        // consumes the gesture.
        if ((v instanceof StripeCardView) && event.getAction() == MotionEvent.ACTION_DOWN) {
            StripeCardView stripeCard = (StripeCardView) v;
            Colour colour = stripeCard.getColourOfChipAt(event.getX(), event.getY());
            selectColourFromStripe(stripeCard, colour);
            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.create_scheme_context_bar, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns false because the menu never changes after onCreateActionMode inflates it.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_delete) {
            removeColourFromCurrentWell();
            // finish() triggers onDestroyActionMode, which clears mActionMode and refreshes the
            // views.
            mActionMode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        updateViewStates();
    }

    @Override
    public String getAnalyticsName() {
        return "StripeScheme";
    }

    /**
     * Non-null only while the delete context bar is shown; most view-state and input checks branch
     * on this.
     */
    private ActionMode mActionMode;

    /**
     * Slot 0 is the base colour and slots 1 and 2 are the first and second wells, with Colour.NONE
     * marking an empty slot.
     */
    private Colour[] schemeColours = new Colour[]{Colour.NONE, Colour.NONE, Colour.NONE};
    private List<List<Integer>> coordinatingStripes = new ArrayList<>();

    /**
     * Which well the next stripe tap fills; it starts at First unless saved state says otherwise.
     */
    private PaintWells currentWell = PaintWells.First;

    @Inject
    ColourDataRepository colourRepository;

    @Inject
    DataLocalization dataLocalization;

    private PaintColourView baseChip;
    private RelativeLayout firstLayout;
    private PaintColourView firstChip;
    private TextView firstLabel;
    private RelativeLayout secondLayout;
    private PaintColourView secondChip;
    private TextView secondLabel;
    private ImageView currentWellMarker;
    private ImageButton continueButton;
    private LinearLayout stripeCardLayout;
    private ImageView firstStripeArrows;
    private ImageView secondStripeArrows;
    private ImageView firstChipRemove;
    private ImageView secondChipRemove;
    private ImageView firstWellBackground;
    private ImageView secondWellBackground;
    private List<StripeCardView> stripeCards = new ArrayList<>();
}
