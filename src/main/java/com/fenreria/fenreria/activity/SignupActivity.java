package com.fenreria.fenreria.activity;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.fragments.FacebookUserFragment;
import com.fenreria.fenreria.activity.fragments.IFacebookUserListener;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.util.AuthObject;
import com.fenreria.fenreria.api.util.AuthService;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.UserLoginEvent;
import com.fenreria.fenreria.views.SignupView;

/**
 * This activity is designed to allow users to register.
 * It allows them to register either through Facebook or through an email
 */
@SuppressWarnings("CyclicClassDependency")
public class SignupActivity extends YDActivity implements SignupView.SignupViewListener, IFacebookUserListener {

	
	/**
	 * Basic intent request codes
	 */
	private static final int REQUEST_REGISTER = 6498;
	private static final int REQUEST_LOGIN = 8713;
	private static final int REQUEST_VERIFY = 5142;

	/**
	 * This fragment is responsible for retrieving data from Facebook
	 */
	private FacebookUserFragment fbFragment;
	/**
	 * This is the intent that is sent if we fail to log in via FB after we retrieve the user's information
	 */
	private Intent fbRegisterIntent;

	/**
	 * Sets up the layout for this activity.
	 * Retrieves the signup view and sets this activity to be the
	 * listener for all of the view objects
	 * @param savedInstanceState The instance state of the application
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base onCreate runs; keep this order unless the base class
		// is checked for what it expects.
		setContentView(R.layout.activity_signup);
		super.onCreate(savedInstanceState);

		SignupView view = (SignupView)findViewById(R.id.signupView);
		view.setListener(this);
	}


	/**
	 * Whenever the view is resumed, it will register itself so it receives otto events
	 */
	@Override
	public void onResume() {
		super.onResume();
		EventManager.getInstance().registerForUpdates(this);
	}

	/**
	 * Whenever the view is not currently active, we unregister it from otto events
	 */
	@Override
	public void onPause() {
		super.onPause();
		EventManager.getInstance().unregisterForUpdates(this);
	}


	/**
	 * An event we receive whenever the user logs in.
	 * We just kill this view when this happens.
	 * @param event the UserLoginEvent event raised from the SessionManager
	 */
	@Subscribe
	public void onUserLogin(UserLoginEvent event) {
		// The event alone does not close the screen. It closes only once SessionManager actually
		// holds a current user.
		if (SessionManager.getInstance().getCurrentUser() != null) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * If an error occurs after retrieving the Facebook user, we open the registration activity;
	 * otherwise we just display the error
	 * @param error The error that occurred
	 */
	@Subscribe
	public void onApiError(ErrorEvent error) {
		stopLoading();
		// fbRegisterIntent is set only after a Facebook user was fetched. A failed login with that
		// user then falls back to registration with the Facebook details prefilled. The field is
		// cleared once used, so later API errors are shown normally.
		if (fbRegisterIntent != null) {
			startActivityForResult(fbRegisterIntent, REQUEST_REGISTER);
			fbRegisterIntent = null;
		}
		else {
			handleError(error);
		}
	}

	@Override
	public void onClickFacebook() {
		signupWithFacebook();
	}

	@Override
	public void onClickEmail() {
		signupWithEmail();
	}

	@Override
	public void onClickLogin() {
		openLogin();
	}


	/**
	 * Whenever our child activities respond, we can do various actions here
	 * For instance, if the user logs in, we want to immediately finish and continue our journey
	 * If they register, we want to continue
	 * If they receive a verification, we can just log in
	 * @param requestCode The request that we sent
	 * @param resultCode The resulting code from this activity
	 * @param data The intent data, in the case we sent one
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (REQUEST_REGISTER == requestCode) {	//if we are returning from the registration activity
			if (RESULT_OK == resultCode) {	//and we succeeded, we can stop here
				setResult(RESULT_OK);
				finish();
			}
			else if (YDNavController.RESULT_REQUEST_LOGIN == resultCode) {	//we redirected to the login activity
				openLogin();
			}
		}
		else if (REQUEST_LOGIN == requestCode) {
			if (RESULT_OK == resultCode) {	//we succesfully logged in after redirecting here from the register activity
				setResult(RESULT_OK);
				finish();
			}

			else if (YDNavController.RESULT_REQUEST_SIGNUP == resultCode) {	//we redirected from the login page to register
				signupWithEmail();
			}
		}
		else if (REQUEST_VERIFY == requestCode) {
			if (RESULT_OK == resultCode) {	//we succesfully verified after the registration process
				//we should be logged in then by this point
				setResult(RESULT_OK);
				finish();
			}
		}
	}


	private void openLogin() {
		Intent i = new Intent(this, LoginActivity.class);
		startActivityForResult(i, REQUEST_LOGIN);
	}

	private void signupWithEmail() {
		Intent i = new Intent(this, RegisterActivity.class);
		startActivityForResult(i, REQUEST_REGISTER);
	}

	private void signupWithFacebook() {
		startLoading();
		if (fbFragment == null) {
			// The fragment is reused if one is already held, and it is only added when newly created.
			fbFragment = FacebookUserFragment.newInstance(this);
			getSupportFragmentManager().beginTransaction().
					add(android.R.id.content, fbFragment).commit();
		}
	}

	@Override
	public void onGetUser(GraphUser user) {
		AuthObject authObject = new AuthObject();
		authObject.setExternalIdentifier(user.getId());
		authObject.setProvider(AuthService.Facebook);
		// This needs an active Facebook session at the time the user arrives.
		authObject.setExternalToken(Session.getActiveSession().getAccessToken());

		fbRegisterIntent = new Intent(this, RegisterActivity.class);
		fbRegisterIntent.putExtra("Facebook.Provider", AuthService.Facebook);

		// The email property may be absent, so the extra is only added when present.
		Object email = user.getProperty("email");
		fbRegisterIntent.putExtra("Facebook.ID", user.getId());
		fbRegisterIntent.putExtra("Facebook.FirstName", user.getFirstName());
		fbRegisterIntent.putExtra("Facebook.LastName", user.getLastName());

		if (email != null) {
			fbRegisterIntent.putExtra("Facebook.Email", email.toString());
		}

		// Login is tried first. The registration intent is built beforehand so onApiError can use
		// it if login fails.
		SessionManager.getInstance().logInUser(authObject);
		getSupportFragmentManager().beginTransaction().remove(fbFragment).commit();
		// Cleared so the next Facebook signup creates a fresh fragment.
		fbFragment = null;
	}

	@Override
	public void onCancelled() {
		getSupportFragmentManager().beginTransaction().remove(fbFragment).commit();
		fbFragment = null;
		// This ends the loading state started in signupWithFacebook.
		stopLoading();
	}
}
