/*
 * Stand-in for the visualizer: the real one is an engine that paints the launched colours onto the
 * camera's picture of a room (a camera renderer), which is not part of this build. This plain
 * screen takes its place: it shows the colours it was launched with, and a tap on one picks another
 * colour in its place (ChooseColourActivity, as the visualizer does).
 */
package com.norsazo.cooper.visualizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.base.Extras;
import com.norsazo.cooper.colour.chooser.ChooseColourActivity;
import com.norsazo.cooper.views.PaintColourView;

import javax.inject.Inject;

public class LaunchingActivity extends BaseActivity {

    /**
     * launchVisualizer and launchInfoFrom share this key.
     */
    private static final String EXTRA_LAUNCH_INFO = "com.norsazo.cooper.visualizer.LAUNCH_INFO";

    @Inject
    ColourDataRepository colourRepository;
    @Inject
    DataLocalization dataLocalization;

    public static void launchVisualizer(Activity activity, LaunchInfo launchInfo) {
        Intent intent = new Intent(activity, LaunchingActivity.class);
        intent.putExtra(EXTRA_LAUNCH_INFO, launchInfo);
        activity.startActivity(intent);
    }

    public static LaunchInfo launchInfoFrom(Intent intent) {
        // Returns null when the intent has no launch info.
        return (LaunchInfo) intent.getSerializableExtra(EXTRA_LAUNCH_INFO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visualizer_launching);
        LinearLayout colours = viewById(R.id.colour_scheme_view);
        LaunchInfo launchInfo = launchInfoFrom(getIntent());
        // Started without launch info, the screen shows no colours.
        if (launchInfo != null) {
            for (int colourId : launchInfo.getColourIds()) {
                PaintColourView chip = new PaintColourView(this, null);
                chip.setSize(PaintColourView.ChipSize.MEDIUM);
                chip.setColour(dataLocalization, colourRepository.getColourWithId(colourId));
                // The request code is read from the chip's position when tapped, not captured when
                // built, so it stays correct after earlier chips are removed.
                chip.setOnClickListener(view -> startActivityForResult(ChooseColourActivity.createIntent(this, true)
                        .setAction("com.norsazo.actions.CHOOSE_COLOUR"), colours.indexOfChild(view)));
                // Zero width with equal weights shares the row evenly among the chips.
                colours.addView(chip, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
        }
    }

    /** The picked colour takes the place of the tapped one (request code: its position); -1 removes it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LinearLayout colours = viewById(R.id.colour_scheme_view);
        // A request code past the chips still present is ignored.
        if (resultCode == RESULT_OK && requestCode < colours.getChildCount()) {
            int colourId = Extras.colourIdFromResult(data);
            // Removing a chip shifts every later chip down one position.
            if (colourId == -1) {
                colours.removeViewAt(requestCode);
            } else {
                ((PaintColourView) colours.getChildAt(requestCode)).setColour(dataLocalization, colourRepository.getColourWithId(colourId));
            }
        }
    }

    @Override
    public boolean isModalWorkflow() {
        return true;
    }

    @Override
    public String getAnalyticsName() {
        return "Visualizer";
    }
}
