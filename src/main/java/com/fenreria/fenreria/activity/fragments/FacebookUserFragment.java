package com.fenreria.fenreria.activity.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

/**
 * Headless fragment that signs the user in to Facebook and fetches their profile. Once added it
 * opens the active Facebook session (with the login screen when no token is cached), then hands
 * the GraphUser to its IFacebookUserListener, or reports onCancelled when the login is cancelled
 * or fails. The listener is called at most once; the host removes the fragment afterwards.
 */
public class FacebookUserFragment extends YDFragment implements IFacebookLoginListener {

	private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email");
	private static final String USER_FIELDS = "id,name,first_name,last_name,email";

	private IFacebookUserListener mListener;

	private final Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Only the first open or close matters; later changes of this session are not ours.
			if (state.isOpened()) {
				session.removeCallback(this);
				onOpenSession(session);
			} else if (state.isClosed()) {
				session.removeCallback(this);
				onCancelled();
			}
		}
	};

	public static FacebookUserFragment newInstance(IFacebookUserListener listener) {
		FacebookUserFragment frag = new FacebookUserFragment();
		frag.mListener = listener;
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The login screen is started from this fragment, so its result comes back to
		// onActivityResult here.
		Session.openActiveSession(getActivity(), this, true, READ_PERMISSIONS, mStatusCallback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(getActivity(), requestCode, resultCode, data);
		}
	}

	/**
	 * The session is open: asks Facebook for the user behind it.
	 */
	@Override
	public void onOpenSession(Session session) {
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (user != null) {
					IFacebookUserListener listener = mListener;
					mListener = null;
					if (listener != null) {
						listener.onGetUser(user);
					}
				} else {
					onCancelled();
				}
			}
		});
		Bundle params = new Bundle();
		params.putString("fields", USER_FIELDS);
		request.setParameters(params);
		request.executeAsync();
	}

	@Override
	public void onCancelled() {
		IFacebookUserListener listener = mListener;
		mListener = null;
		if (listener != null) {
			listener.onCancelled();
		}
	}
}
