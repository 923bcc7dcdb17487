/*
 * Builds the chooser row of recently viewed colours. getView inflates or reuses the shared item
 * layout, sets its header, clears the tile strip and fills it from the saved-items repository.
 * Each tile's tap reports that colour's id to the section listener.
 */
package com.norsazo.cooper.colour.chooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.views.PaintColourView;

/**
 * The colours looked at lately, newest first; a tap picks one.
 */
public class ChooseColourSectionRecentColours extends ChooseColourSection {

    private final SavedItemsRepository savedItemsRepository;
    private final DataLocalization dataLocalization;

    public ChooseColourSectionRecentColours(Context context, ChooseColourSectionListener listener,
            SavedItemsRepository savedItemsRepository, DataLocalization dataLocalization) {
        super(context, listener);
        this.savedItemsRepository = savedItemsRepository;
        this.dataLocalization = dataLocalization;
    }

    /**
     * Called by the adapter with a recycled row of the item view type or null; only the layout is
     * reused, and the contents are rebuilt on every call.
     */
    View getView(View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_choose_colour_item, parent, false);
        }

        TextView titleView = (TextView) view.findViewById(R.id.header_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.title_recent_colours);

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linear_layout);
        // A recycled row still holds the tiles of the section it showed before.
        linearLayout.removeAllViews();

        // Each tile is a square chipSize wide with spacing on all four sides, so a 40 px chip with
        // 4 px spacing takes 48 px of the row.
        int chipSize = getContext().getResources().getDimensionPixelSize(R.dimen.choose_colour_recent_chip_size);
        int spacing = getContext().getResources().getDimensionPixelSize(R.dimen.colour_scheme_chip_spacing);
        // With no recent colours the row shows only its header.
        for (final Colour colour : savedItemsRepository.getRecentColoursSortedByDate()) {
            PaintColourView chip = new PaintColourView(getContext(), null);
            chip.setSize(PaintColourView.ChipSize.SMALL);
            chip.setColour(dataLocalization, colour);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports only the id; the listener decides what picking it means.
                    getListener().onColourPickedWithId(colour.getId());
                }
            });
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(chipSize, chipSize);
            layoutParams.setMargins(spacing, spacing, spacing, spacing);
            linearLayout.addView(chip, layoutParams);
        }

        return view;
    }
}
