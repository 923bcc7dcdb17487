/*
 * Carries the choose-a-colour mode from an activity's intent to a fragment and back. An activity
 * started with the CHOOSE_COLOUR action flags its fragment's arguments with
 * applyChooseColourIntentAction. The fragment reads that flag with
 * shouldProvideColourResult(Fragment) and reports the picked id through
 * onFragmentFinishedWithColourId. The id reaches the activity only if the activity implements
 * ColourPickingListener, and the activity then checks its own intent with
 * shouldProvideColourResult(Activity) to decide how to finish.
 */
package com.norsazo.cooper.base;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Functions supporting the CHOOSE_COLOUR intent action implementation
 */
public class ColourPicking {
	
	private static final String PROVIDE_COLOUR_RESULT = "com.norsazo.cooper.provide_colour_result";
	
	private ColourPicking() {
		
	}

	/**
	 * Existing arguments are kept and only the flag is added. A fragment without arguments gets a
	 * new Bundle.
	 */
	public static void setFragmentShouldProvideColourResult(Fragment fragment) {
		Bundle arguments = fragment.getArguments();
		if (arguments == null) {
			arguments = new Bundle();
			
		}
		arguments.putBoolean(PROVIDE_COLOUR_RESULT, true);
		fragment.setArguments(arguments);
	}

	/**
	 * If there is no host activity, or it doesn't implement ColourPickingListener, the id is
	 * dropped without error.
	 */
	public static void onFragmentFinishedWithColourId(Fragment fragment, int colourId) {
		FragmentActivity activity = fragment.getActivity();
		if (activity instanceof ColourPickingListener) {
			((ColourPickingListener) activity).onFragmentFinishedWithColourId(colourId);
		}
	}
	
	public static void applyChooseColourIntentAction(Activity activity, Fragment fragment) {
		if ("com.norsazo.actions.CHOOSE_COLOUR".equals(activity.getIntent().getAction())) {
			setFragmentShouldProvideColourResult(fragment);
		}
	}

	public static boolean shouldProvideColourResult(Activity activity) {
		return "com.norsazo.actions.CHOOSE_COLOUR".equals(activity.getIntent().getAction());
	}

	public static boolean shouldProvideColourResult(Fragment fragment) {
		Bundle arguments = fragment.getArguments();
		// Missing arguments and a missing flag both count as false.
		return arguments != null && arguments.getBoolean(PROVIDE_COLOUR_RESULT, false);
	}

	public interface ColourPickingListener {
		void onFragmentFinishedWithColourId(int colourId);
	}
	
	public interface ColourPickingReceiver {
		void receivedPickedColourId(int colourId);
	}
	
}
