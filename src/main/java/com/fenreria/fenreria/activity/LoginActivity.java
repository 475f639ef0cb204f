/*
 * Builds an email sign-in request and a password reset request from the two text fields, and shows
 * a loading state while each one runs. The replies come back as bus events, which end the loading
 * state. A login closes the screen, a sent reset shows a dialog, and an error shows an error
 * dialog.
 */
package com.fenreria.fenreria.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cloudinary.utils.StringUtils;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.util.AuthObject;
import com.fenreria.fenreria.api.util.AuthService;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.PasswordRequestSentEvent;
import com.fenreria.fenreria.utility.events.UserLoginEvent;

/**
 * Email sign-in. It ends with RESULT_OK once the user is logged in, or with
 * YDNavController.RESULT_REQUEST_SIGNUP when the user asks to sign up instead.
 */
public class LoginActivity extends YDActivity implements View.OnClickListener {

	private EditText mEmail;
	private EditText mPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setTitle(getString(R.string.button_login));

		mEmail = (EditText) findViewById(R.id.emailEntry);
		mPassword = (EditText) findViewById(R.id.passwordEntry);

		// All three buttons share one listener, and onClick tells them apart by view id.
		findViewById(R.id.loginButton).setOnClickListener(this);
		findViewById(R.id.forgotPassword).setOnClickListener(this);
		findViewById(R.id.signupInstead).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Login, error and password events arrive only between onResume and onPause.
		EventManager.getInstance().registerForUpdates(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventManager.getInstance().unregisterForUpdates(this);
	}

	@Override
	public void onClick(View v) {
		// Taps on any other view fall through the switch and do nothing.
		switch (v.getId()) {
			case R.id.loginButton:
				logIn();
				break;
			case R.id.forgotPassword:
				requestPasswordReset();
				break;
			case R.id.signupInstead:
				// Only a result code is returned, with no data, so the caller decides where
				// sign-up starts.
				setResult(YDNavController.RESULT_REQUEST_SIGNUP);
				finish();
				break;
		}
	}

	private void logIn() {
		// Counted on every tap, before the request is sent and whatever its outcome.
		YDAnalytics.getInstance().trackLogin(this);

		AuthObject auth = new AuthObject();
		auth.setProvider(AuthService.Email);
		// Only the email is trimmed; the password is sent exactly as typed.
		auth.setEmail(mEmail.getText().toString().trim());
		auth.setPassword(mPassword.getText().toString());

		// The outcome comes back through the event bus as a UserLoginEvent or an ErrorEvent.
		startLoading();
		SessionManager.getInstance().logInUser(auth);
	}

	/**
	 * The reset link goes to the address in the email field, which must be filled in first.
	 */
	private void requestPasswordReset() {
		String email = mEmail.getText().toString().trim();
		// Blank covers both an empty field and one that holds only spaces.
		if (StringUtils.isBlank(email)) {
			handleError(R.string.account_create_no_email);
			return;
		}
		startLoading();
		ApiClient.getInstance().requestPasswordReset(email);
	}

	@Subscribe
	public void onUserLogin(UserLoginEvent event) {
		// The loading state ends before the result is set, so nothing stays on screen while the
		// activity closes.
		stopLoading();
		setResult(RESULT_OK);
		finish();
	}

	@Subscribe
	public void onPasswordRequestSent(PasswordRequestSentEvent event) {
		stopLoading();
		// The message reads the email field again when the reply arrives, so it shows whatever the
		// field holds then.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.login_reset_title)
				.setMessage(getString(R.string.login_reset_sent, mEmail.getText().toString().trim()))
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		// A dialog shown on a finishing activity would outlive its window, so it is built but not
		// shown in that case.
		if (!isFinishing()) {
			dialog.show();
		}
	}

	@Subscribe
	public void onError(ErrorEvent error) {
		// The loading state is cleared for any error, whether it came from the login or the reset
		// request.
		stopLoading();
		handleError(error);
	}
}
