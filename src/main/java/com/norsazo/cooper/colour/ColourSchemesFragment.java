/*
 * Shows one paint colour at the top and hosts a child list of its coordinating colour schemes
 * below it. newInstance stores the colour id in the arguments and onCreate reads it back.
 * onViewCreated then fills the colour chip and adds the list fragment, passing it the same
 * arguments.
 */
package com.norsazo.cooper.colour;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.views.PaintColourView;

import javax.inject.Inject;

public class ColourSchemesFragment extends BaseFragment {

    @Inject
    ColourDataRepository colourRepository;
    @Inject
    DataLocalization dataLocalization;

    private int colourId;

    @Override
    public String getAnalyticsName() {
        return "ColourScheme";
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_activity_coordinating_colours);
    }

    public static ColourSchemesFragment newInstance(int colourId) {
        ColourSchemesFragment fragment = new ColourSchemesFragment();
        Bundle args = new Bundle();
        args.putInt("com.norsazo.cooper.COLOUR_ID", colourId);
        fragment.setArguments(args);
        return fragment;
    }

    public ColourSchemesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args!=null) {
            // -1 marks a missing id; onViewCreated skips filling the chip for any negative value.
            colourId = args.getInt("com.norsazo.cooper.COLOUR_ID",-1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_colour_schemes, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PaintColourView paintColourView = (PaintColourView) view.findViewById(R.id.paintColourView);
        if(colourId >= 0) {
            paintColourView.setColour(dataLocalization, colourRepository.getColourWithId(colourId));
        }

        // The child fragment manager restores the list after recreation, so a new list is added
        // only when the frame holds none yet; without this check a second list would be stacked on
        // the first.
        ColourSchemesListFragment fragment = (ColourSchemesListFragment) getChildFragmentManager().findFragmentById(R.id.coordinating_colours_frame);
        if (fragment == null) {
            fragment = new ColourSchemesListFragment();
            // The list reads COLOUR_ID from these shared arguments; newInstance sets no
            // HEADER_STRING, so in that case the list shows no header.
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.coordinating_colours_frame, fragment).commit();
        }
    }
}
