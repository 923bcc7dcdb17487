/*
 * Builds the action row of the colour chooser list: up to four buttons that forward clicks to the
 * section listener as browse, pick, connect and search requests. The constructor decides from the
 * palette count whether browsing is offered. getView inflates or reuses the row, colours each
 * button and hides those that do not apply. It then fixes button widths on large screens, or on
 * smaller ones drops the search button when too many buttons remain.
 */
package com.norsazo.cooper.colour.chooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.ButtonColourIterator;
import com.norsazo.cooper.views.CooperActionButton;
import com.google.common.collect.Lists;

import java.util.List;

public class ChooseColourSectionActions extends ChooseColourSection {

    /**
     * The default of true is always overwritten by the constructor, so only the value set there
     * matters.
     */
    boolean shouldShowBrowseButton = true;

    public ChooseColourSectionActions(Context context, int paletteCount, final ChooseColourSectionListener listener) {
        super(context, listener);
        // The browse button is only offered when there is exactly one palette
        shouldShowBrowseButton = (paletteCount == 1);
    }

    /**
     * A non-null view is reused as is, so it must come from the same layout; the buttons are
     * looked up by id without checks.
     */
    View getView(View view, ViewGroup parent) {

        if(view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_choose_colour_actions, parent, false);
        }

        // Starts from the layout's child count and drops by one for each button hidden below; it
        // is read only on the small-screen path.
        int buttonCount = ((ViewGroup)view).getChildCount();

        String capsureDeviceName = getContext().getString(R.string.capsureDeviceName);
        boolean capsureOptionAvailable = capsureDeviceName.length() > 0;
        // A fresh iterator per call hands out colours in the order browse, pick, capsure, search,
        // even to buttons later hidden, so reordering these calls changes which button gets which
        // colour.
        ButtonColourIterator buttonColourIterator = new ButtonColourIterator(getContext().getResources());

        CooperActionButton browseButton = (CooperActionButton)view.findViewById(R.id.browse_range_button);
        browseButton.setBackgroundColor(buttonColourIterator.nextColourWithFallback(R.color.action_button_browse_colours_bg));
        browseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getListener().onBrowsePalette();
            }
        });

        if (!shouldShowBrowseButton) {
            buttonCount--;
            browseButton.setVisibility(View.GONE);
        }

        CooperActionButton pickColourButton = (CooperActionButton) view.findViewById(R.id.pick_colour_button);
        pickColourButton.setBackgroundColor(buttonColourIterator.nextColourWithFallback(R.color.action_button_pick_bg));
        pickColourButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                getListener().onPickColour();
            }
        });

        CooperActionButton connectCapsureButton = (CooperActionButton)view.findViewById(R.id.connect_capsure_button);
        connectCapsureButton.setBackgroundColor(buttonColourIterator.nextColourWithFallback(R.color.action_button_capsure_bg));
        connectCapsureButton.setTitle(getContext().getString(R.string.action_button_title_connect_capsure, capsureDeviceName));
        connectCapsureButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                getListener().onConnectCapsure();
            }
        });
        // An empty device-name string removes the capsure option entirely; otherwise the name is
        // also inserted into the button title above.
        if(!capsureOptionAvailable) {
            buttonCount--;
            connectCapsureButton.setVisibility(View.GONE);
        }

        CooperActionButton searchButton = (CooperActionButton) view.findViewById(R.id.search_colour_button);
        searchButton.setBackgroundColor(buttonColourIterator.nextColourWithFallback(R.color.action_button_search_bg));
        searchButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                getListener().onSearch();
            }
        });

        if (getContext().getResources().getBoolean(R.bool.large_screen)) {
            int buttonWidth = getContext().getResources().getDimensionPixelSize(R.dimen.choose_colour_actions_button_width);

            // The shrink applies only on large screens below ten-inch size when the capsure button
            // is shown; the compound assignment truncates, so 301 px becomes 240, not 241.
            if (capsureOptionAvailable && !getContext().getResources().getBoolean(R.bool.ten_inch_screen)) {
                buttonWidth *= 0.8;
            }
            List<CooperActionButton> buttons = Lists.newArrayList(browseButton,
                    pickColourButton,
                    connectCapsureButton,
                    searchButton);
            // All four buttons get the fixed width, hidden ones included; weight 0 stops the
            // LinearLayout from stretching them, and the cast needs the buttons' parent to be a
            // LinearLayout.
            for (CooperActionButton button : buttons) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)button.getLayoutParams();
                layoutParams.width = buttonWidth;
                layoutParams.weight = 0;
                button.setLayoutParams(layoutParams);
            }
        } else {
            // With a four-button layout, search survives only when browse and capsure are both
            // hidden: with one palette and a device name the count stays 4 and search is dropped;
            // with neither it is 2 and search is kept.
            if (buttonCount > 2) {
                searchButton.setVisibility(View.GONE);
            }
        }

        return view;
    }
}
