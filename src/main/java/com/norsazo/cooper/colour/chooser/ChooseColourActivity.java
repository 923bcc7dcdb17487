/*
 * Hosts a ChooseColourFragment in a frame built in code and turns colour picks into activity
 * results. The fragment and the screens it opens call back through CooperFragmentListener:
 * transitionToFragment replaces the frame's content and pushes onto the back stack, and
 * onFragmentFinished pops it again synchronously. Search is started with startActivityForResult
 * using request code 42. onActivityResult matches that code and, on RESULT_OK, finishes with the
 * returned colour id through Extras.
 */
package com.norsazo.cooper.colour.chooser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.base.ColourPicking;
import com.norsazo.cooper.base.CooperFragmentListener;
import com.norsazo.cooper.base.Extras;
import com.norsazo.cooper.search.SearchActivity;

/**
 * The ChooseColourActivity hosts a ChooseColourFragment. Its intent carries the
 * com.norsazo.cooper.RUNNING_IN_VISUALIZER extra, which causes the fragment to
 * run having started from visualizer.
 */
public class ChooseColourActivity extends BaseActivity
        implements CooperFragmentListener, ColourPicking.ColourPickingListener {

    /**
     * Always marks the fragment as started from the visualizer; the second flag controls whether
     * the remove-colour menu item is shown.
     */
    public static Intent createIntent(final Context ctx,
            final boolean isRefiningExistingPaintColour) {
        Intent intent = new Intent(ctx, ChooseColourActivity.class);
        intent.putExtras(ChooseColourFragment.createArgsBundle(true,
                isRefiningExistingPaintColour));
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frame gets R.id.fragment_frame in code so every fragment transaction here can target
        // it without a layout file.
        FrameLayout fragmentFrame = new FrameLayout(this);
        fragmentFrame.setId(R.id.fragment_frame);
        setContentView(fragmentFrame);

        // After recreation the fragment manager restores the existing fragment, so adding another
        // one here would stack a duplicate.
        if (savedInstanceState == null) {
            ChooseColourFragment fragment = new ChooseColourFragment();
            setFragmentArgsFromIntent(fragment);
            ColourPicking.applyChooseColourIntentAction(this, fragment);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_frame, fragment)
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode,
            final Intent data) {
        // 42 is the request code used in startSearch; any other request is passed to the
        // superclass.
        if (requestCode == 42) {
            if (resultCode == RESULT_OK) {
                // Cancelled or failed searches leave the activity open.
                Extras.finishWithResultFromColourId(this, Extras.colourIdFromResult(data));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public String getAnalyticsName() {
        return null;
    }

    @Override
    public int getPreferredOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    @Override
    public void refreshTitle() {
        // Does not have a title.
    }

    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.visualizer_choose_colour_action_bar, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_search) {
            onSearch();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentFinishedWithColourId(final int resultColourId) {
        // Returns the id as the activity result only in picking mode; otherwise it just finishes.
        if (ColourPicking.shouldProvideColourResult(this)) {
            Extras.finishWithResultFromColourId(this, resultColourId);
        } else {
            finish();
        }
    }

    @Override
    public void transitionToFragment(final Fragment fragment) {
        // Replacing instead of adding keeps a single fragment visible, and the back-stack entry is
        // what onFragmentFinished pops.
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

        // Use replace with addToBackStack instead of add.
        tx.replace(R.id.fragment_frame, fragment, null).addToBackStack(null).commit();
    }

    @Override
    public void onFragmentFinished() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack();
        // Runs the pop immediately instead of on a later frame, so the previous fragment is back
        // before this call returns.
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void onSearch() {
        startSearch();
    }

    /**
     * The visualizer's search looks for colours only.
     */
    @Override
    public void startSearch() {
        startActivityForResult(SearchActivity.createIntent(this, SearchActivity.SourceScreen.VISUALIZER), 42);
    }

}
