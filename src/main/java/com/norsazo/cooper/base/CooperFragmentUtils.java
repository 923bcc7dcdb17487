/*
 * Keeps a CooperFragment's listener non-null for its whole lifecycle. onAttach uses the activity
 * when it implements CooperFragmentListener, and otherwise a shared no-op listener, which onDetach
 * also restores. Fragment code can therefore call its listener without null checks.
 */
package com.norsazo.cooper.base;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Utility methods for {@link CooperFragment}
 */
final class CooperFragmentUtils {
	
	public static final CooperFragmentListener DUMMY_LISTENER = new CooperFragmentListener() {
		
		@Override
		public void transitionToFragment(Fragment fragment) {
		}
		
		@Override
		public void refreshTitle() {
		}
		
		@Override
		public void onFragmentFinished() {
		}

		@Override
		public void onSearch() {			
		}

	};
	
	private CooperFragmentUtils() {
	}

	public static void onAttach(CooperFragment fragment, Activity activity) {
		if (activity instanceof CooperFragmentListener) {
			fragment.setListener((CooperFragmentListener) activity);
		} else {
			fragment.setListener(DUMMY_LISTENER);
		}
	}
	
	public static void onDetach(CooperFragment fragment) {
		fragment.setListener(DUMMY_LISTENER);
	}
	
	/**
	 * Asks the activity to rebuild its options menu, and does nothing once the fragment has no
	 * activity.
	 */
	public static void updateMenuIcons(Fragment fragment) {
		FragmentActivity activity = fragment.getActivity();
		if (activity != null) {
			activity.supportInvalidateOptionsMenu();
		}
	}
	
}
