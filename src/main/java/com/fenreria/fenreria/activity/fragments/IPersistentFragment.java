package com.fenreria.fenreria.activity.fragments;

import android.os.Bundle;

/**
 * Use this interface to create a persistent fragment. Persistent fragments are fragments that
 * exists in the FragmentManager but not necessarily in a FragmentLayout.
 * 
 * A fragment that implements IPersistentFragment can make sure the fragment stays up to date even
 * when it doesn't appear in a layout.
 */
public interface IPersistentFragment {
	
	/**
	 * Update the views inside of the fragment
	 */
	public void refresh();
	
	/**
	 * Save the view state of this fragment into the given bundle.
	 */
	public void saveViewState(Bundle outState);

}
