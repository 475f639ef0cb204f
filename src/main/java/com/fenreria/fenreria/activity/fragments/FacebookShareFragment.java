package com.fenreria.fenreria.activity.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

/**
 * Headless fragment that shares a link on Facebook: through the Facebook app's share dialog when
 * it is installed, otherwise through the web feed dialog. The outcome goes to its
 * IFacebookShareListener once. The app dialog answers the host activity, which must forward
 * onActivityResult here.
 */
public class FacebookShareFragment extends YDFragment {

	private String mUrl;
	private IFacebookShareListener mListener;
	private FacebookDialog.PendingCall mPendingCall;

	public static FacebookShareFragment newInstance(String url, IFacebookShareListener listener) {
		FacebookShareFragment frag = new FacebookShareFragment();
		frag.mUrl = url;
		frag.mListener = listener;
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		share();
	}

	private void share() {
		Activity act = getActivity();
		if (FacebookDialog.canPresentShareDialog(act, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			mPendingCall = new FacebookDialog.ShareDialogBuilder(act).setLink(mUrl).build().present();
		} else {
			try {
				WebDialog dialog = new WebDialog.FeedDialogBuilder(act).setLink(mUrl)
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {
							@Override
							public void onComplete(Bundle values, FacebookException error) {
								// The feed dialog leaves out post_id when the user closes it.
								if (error == null && values != null && values.getString("post_id") != null) {
									reportComplete(values);
								} else if (error == null || error instanceof FacebookOperationCanceledException) {
									reportCancelled();
								} else {
									reportError(error, values);
								}
							}
						}).build();
				dialog.show();
			} catch (FacebookException e) {
				// No open session and no Facebook app id to share with.
				reportError(e, null);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mPendingCall == null || requestCode != mPendingCall.getRequestCode()) {
			return;
		}
		// Leaving the Facebook app with back returns no data at all.
		if (data == null) {
			reportCancelled();
			return;
		}
		FacebookDialog.handleActivityResult(getActivity(), mPendingCall, requestCode, data, new FacebookDialog.Callback() {
			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				if (FacebookDialog.COMPLETION_GESTURE_CANCEL.equals(FacebookDialog.getNativeDialogCompletionGesture(data))) {
					reportCancelled();
				} else {
					reportComplete(data);
				}
			}

			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				reportError(error, data);
			}
		});
	}

	private void reportComplete(Bundle data) {
		IFacebookShareListener listener = mListener;
		mListener = null;
		if (listener != null) {
			listener.onShareComplete(data);
		}
	}

	private void reportError(Exception error, Bundle data) {
		IFacebookShareListener listener = mListener;
		mListener = null;
		if (listener != null) {
			listener.onShareError(error, data);
		}
	}

	private void reportCancelled() {
		IFacebookShareListener listener = mListener;
		mListener = null;
		if (listener != null) {
			listener.onShareCancelled();
		}
	}
}
