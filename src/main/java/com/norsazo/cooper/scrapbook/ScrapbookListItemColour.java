/*
 * One colour row of the scrapbook list. getView inflates or reuses the colour layout, shows the
 * colour on the chip, and wires the visualize and save buttons to the listener. The save button's
 * icon and title follow SavedItemsRepository and are read again on every bind and after every save
 * tap.
 */
package com.norsazo.cooper.scrapbook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.views.CooperActionButton;
import com.norsazo.cooper.views.PaintColourView;

/**
 * List row for a colour of the scrapbook: its chip, and visualize and save actions.
 */
public class ScrapbookListItemColour extends ScrapbookListItem {

    private final DataLocalization dataLocalization;
    private final Colour colour;
    private final SavedItemsRepository savedItemsRepository;

    ScrapbookListItemColour(Context context, DataLocalization dataLocalization, Colour colour,
                            SavedItemsRepository savedItemsRepository, ScrapbookListItemListener listener) {
        super(context, listener);
        this.dataLocalization = dataLocalization;
        this.colour = colour;
        this.savedItemsRepository = savedItemsRepository;
    }

    public Colour getColour() {
        return colour;
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        // The adapter only passes views from rows of this same class, so the lookups below find
        // their views.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_scrapbook_colour_item, parent, false);
        }
        final PaintColourView chip = (PaintColourView) convertView.findViewById(R.id.paint_colour_view);
        final CooperActionButton saveButton = (CooperActionButton) convertView.findViewById(R.id.save_button);
        chip.setColour(dataLocalization, colour);

        // Both click listeners are replaced on every bind, so a recycled view acts on this row's
        // colour and not on the previous one.
        convertView.findViewById(R.id.visualize_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onVisualize(colour);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chip is the sender the save animation starts from. The refresh reads the
                // repository just after onSaveItem returns, so the icon shows the new state only
                // if the listener saved synchronously.
                getListener().onSaveItem(colour, chip);
                updateSavedIcon(saveButton);
            }
        });
        updateSavedIcon(saveButton);
        return convertView;
    }

    private void updateSavedIcon(CooperActionButton button) {
        // The one lookup decides both the icon and the title, so the two always agree.
        boolean saved = savedItemsRepository.isItemSaved(colour);
        button.setIconDrawable(getContext().getResources().getDrawable(
                saved ? R.drawable.ic_saveable_saveditems_saved : R.drawable.ic_saveable_saveditems_normal));
        button.setTitle(getContext().getString(saved ? R.string.action_button_title_saved_colour
                : R.string.action_button_title_save_colour));
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
