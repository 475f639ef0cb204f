/*
 * Receives the result of a Facebook share: completion, an error with its results, or cancellation.
 */
package com.fenreria.fenreria.activity.fragments;

import android.os.Bundle;

public interface IFacebookShareListener {
	public void onShareComplete(Bundle results);
	public void onShareError(Exception error, Bundle results);
	public void onShareCancelled();
}
