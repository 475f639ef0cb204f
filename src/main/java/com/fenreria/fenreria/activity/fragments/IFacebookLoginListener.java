/*
 * Receives the result of a Facebook login: an opened session, or cancellation.
 */
package com.fenreria.fenreria.activity.fragments;

import com.facebook.Session;

public interface IFacebookLoginListener {
	public void onOpenSession(Session session);
	public void onCancelled();
}
