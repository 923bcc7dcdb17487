/*
 * Shows one colour filling the screen. createIntent puts the colour's id into the intent, onCreate
 * looks the colour up again in the injected repository and sets a large chip as the whole content
 * view, and a tap on it finishes the activity.
 */
package com.norsazo.cooper.colour;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.views.PaintColourView;

import javax.inject.Inject;

/**
 * The colour over the whole screen; a tap closes it.
 */
public class FullScreenColourActivity extends BaseActivity {

    private static final String EXTRA_COLOUR_ID = "com.norsazo.cooper.COLOUR_ID";

    @Inject
    ColourDataRepository colourRepository;
    @Inject
    DataLocalization dataLocalization;

    public static Intent createIntent(Context context, Colour colour) {
        // Only the id travels in the intent; the Colour itself is fetched again in onCreate.
        return new Intent(context, FullScreenColourActivity.class).putExtra(EXTRA_COLOUR_ID, colour.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaintColourView colourView = new PaintColourView(this, null);
        colourView.setSize(PaintColourView.ChipSize.LARGE);
        // -1 is read when the extra is absent, as when the activity is started without
        // createIntent.
        colourView.setColour(dataLocalization, colourRepository.getColourWithId(getIntent().getIntExtra(EXTRA_COLOUR_ID, -1)));
        colourView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setContentView(colourView);
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public String getAnalyticsName() {
        return "FullScreenColour";
    }
}
