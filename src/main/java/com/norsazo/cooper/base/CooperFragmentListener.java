package com.norsazo.cooper.base;

import androidx.fragment.app.Fragment;

/*
 * Interface which activities implement to allow their fragments to interact with the
 * enclosing activity. 
 */
public interface CooperFragmentListener {
	
	/**
	 * Ask the activity to refresh the displayed title
	 */
	public void refreshTitle();
	
	/**
	 * A Fragment calls this when it is finished (which will be handled so as to close the
	 * activity or refresh back navigation)
	 */
	public void onFragmentFinished();
	
	/**
	 * Ask the activity to switch to show a fragment
	 * @param fragment to show
	 */
	public void transitionToFragment(Fragment fragment);

	/**
	 * Called from fragments to ask the activity to start a search.
	 */
	public void onSearch();
	
}
