package com.fenreria.fenreria.activity.fragments;

/**
 * Implementing this on a Fragment marks it as one that can be returned to 
 * when the user presses the back button. 
 */
public interface IRootFragment {
	
	/**
	 * Called when the user presses 'back' to return to this fragment.
	 * 
	 * The fragment can update the view contents to reflect the state of the app if
	 * it has changed since this fragment has been on the back stack. 
	 */
	public void refresh();
}
