/*
 * Hosts ColourFromPhotoFragment, which works on an image passed in the launch intent, inside a
 * frame built in code. When started with the CHOOSE_COLOUR action, the fragment is flagged to
 * report a colour. The picked id comes back through onFragmentFinishedWithColourId, where the
 * activity either finishes with that colour as its result or just closes. Fragments pushed with
 * transitionToFragment go on the back stack and are popped by onFragmentFinished.
 */
package com.norsazo.cooper.colour;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.base.ColourPicking;
import com.norsazo.cooper.base.CooperFragmentListener;
import com.norsazo.cooper.base.Extras;

public class ColourFromPhotoActivity extends BaseActivity implements CooperFragmentListener, ColourPicking.ColourPickingListener {

	/**
	 * The image is stored in the extras in the fragment's own argument bundle format.
	 */
	public static Intent createIntent(Context context, Uri image) {
		Intent intentToLaunch = new Intent(context, ColourFromPhotoActivity.class);
		intentToLaunch.putExtras(ColourFromPhotoFragment.createArgsBundle(image));
		return intentToLaunch;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.setId(R.id.fragment_frame);
		setContentView(frameLayout);

		// On recreation the fragment manager restores the fragment, so a new one is only created
		// on first launch. Intent arguments are applied before the colour flag, which keeps
		// existing arguments and adds to them.
		if (savedInstanceState == null) {
			ColourFromPhotoFragment fragment = new ColourFromPhotoFragment();
			setFragmentArgsFromIntent(fragment);
			ColourPicking.applyChooseColourIntentAction(this, fragment);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_frame, fragment).commit();
		}
	}

	@Override
	public int getPreferredOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	}

	@Override
	public String getAnalyticsName() {
		return null;
	}

	@Override
	public void refreshTitle() {
	}

	@Override
	public void onSearch() {
	}

	@Override
	public void onFragmentFinishedWithColourId(int colourId) {
		// Decided by this activity's launch action, not by the fragment's flag.
		if (ColourPicking.shouldProvideColourResult(this)) {
			Extras.finishWithResultFromColourId(this, colourId);
		} else {
			finish();
		}
	}

	@Override
	public void transitionToFragment(Fragment fragment) {
		// Each transition is added to the back stack, so onFragmentFinished can return to the
		// previous fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_frame, fragment, null).addToBackStack(null).commit();
	}

	@Override
	public void onFragmentFinished() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.popBackStack();
		// Runs the pop at once rather than later, so the previous fragment is showing when this
		// returns.
		fragmentManager.executePendingTransactions();
	}

}
