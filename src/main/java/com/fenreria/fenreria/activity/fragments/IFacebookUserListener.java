/*
 * Receives the fetched Facebook GraphUser, or notice that the request was cancelled.
 */
package com.fenreria.fenreria.activity.fragments;

import com.facebook.model.GraphUser;

public interface IFacebookUserListener {
	public void onGetUser(GraphUser user);
	public void onCancelled();
}
