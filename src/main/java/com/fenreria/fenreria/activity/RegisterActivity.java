/*
 * Runs sign-up for a new account, by email and password or from a Facebook profile passed in the
 * launching intent. Email users fill two fields whose contents gate the signup button; pressing it
 * copies them into mUser and slides an AccountCreationView over the screen, while Facebook users
 * get that view at once, prefilled. The view's create button runs processRegister, which validates
 * mUser, builds an AuthObject for the chosen provider and hands both to SessionManager. Results
 * come back as bus events, handled only between onResume and onPause: a login shows a confirmation
 * panel, errors show dialogs, and geocode labels fill displayLocation. A cropped profile photo is
 * uploaded to Cloudinary on a worker thread, and its URL is stored on mUser.
 */
package com.fenreria.fenreria.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cloudinary.Cloudinary;
import com.cloudinary.android.Utils;
import com.cloudinary.utils.StringUtils;
import com.facebook.Session;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.model.RegistrationUser;
import com.fenreria.fenreria.api.util.AuthObject;
import com.fenreria.fenreria.api.util.AuthService;
import com.fenreria.fenreria.api.view.AccountCreationView;
import com.fenreria.fenreria.api.view.SignupConfirmView;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.utility.ReverseGeocoderTask;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.GeocodeLookupEvent;
import com.fenreria.fenreria.utility.events.UserLoginEvent;
import com.fenreria.fenreria.views.Toolbar;

import org.apache.http.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Acts as the click listener for both the signup and login buttons; onClick dispatches on the view
 * id.
 */
public class RegisterActivity extends YDPhotoActivity implements OnClickListener {
	protected static final int REQUEST_LOGIN = 2345;

	protected static void Log(final String msg, final Object... args) {
		Log.d("RegisterActivity", String.format(msg, args));
	}

	/**
	 * Collects every registration field (names, email, password, photo, location label); the
	 * creation view is bound to this same instance, so later edits show up after refresh.
	 */
	private RegistrationUser mUser;
	/**
	 * Stays Email unless the launching intent carries a Facebook provider extra.
	 */
	private AuthService mProvider = AuthService.Email;
	private AccountCreationView mCreationView;
	private EditText mEmailEntry;
	private EditText mPasswordEntry;
	/**
	 * Remains null until a geocode event arrives, so a registration made before then sends a null
	 * display label.
	 */
	private String displayLocation;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it from the upload thread run
	 * on the UI thread.
	 */
	private Handler handler;

	/**
	 * Re-checks the signup button after every edit to either entry field.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
			RegisterActivity.this.verifySignupButton();
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The content view is set before super.onCreate, so any layout lookups made during the
		// superclass's creation already find these views.
		this.setContentView(R.layout.activity_register);

		super.onCreate(savedInstanceState);
		// The creation view must exist before setupForFacebook below binds mUser to it and adds it
		// to the screen.
		this.initAccountCreationView();

		this.mEmailEntry = (EditText) this.findViewById(R.id.emailEntry);
		this.mEmailEntry.addTextChangedListener(this.mTextWatcher);
		this.mPasswordEntry = (EditText) this.findViewById(R.id.passwordEntry);
		this.mPasswordEntry.addTextChangedListener(this.mTextWatcher);

		this.findViewById(R.id.signupButton).setOnClickListener(this);
		this.findViewById(R.id.loginButton).setOnClickListener(this);
		// Runs once up front so the button starts disabled while both fields are empty.
		this.verifySignupButton();

		this.mUser = new RegistrationUser();
		this.handler = new Handler();
		this.setupLocation();
		final Intent intent = this.getIntent();
		// Only the extra's presence is tested; if it holds a provider other than Facebook, nothing
		// is prefilled and the keyboard is not raised.
		if (intent.hasExtra("Facebook.Provider")) {
			this.mProvider = (AuthService) intent.getSerializableExtra("Facebook.Provider");
			if (AuthService.Facebook.equals(this.mProvider)) {
				this.setupForFacebook(intent.getStringExtra("Facebook.ID")
					, intent.getStringExtra("Facebook.FirstName")
					, intent.getStringExtra("Facebook.LastName")
					, intent.getStringExtra("Facebook.Email")
				);
			}
		} else {
			// Posting with a 150 ms delay runs the focus and keyboard request after onCreate has
			// returned rather than during it.
			this.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					RegisterActivity.this.mEmailEntry.requestFocus();
					final InputMethodManager imm = (InputMethodManager) RegisterActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.showSoftInput(RegisterActivity.this.mEmailEntry, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 150);

		}
		YDAnalytics.getInstance().screenRegister(this, "sign_up");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Bus events (login, error, geocode) reach the @Subscribe methods below only while
		// registered here, from resume to pause.
		EventManager.getInstance().registerForUpdates(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventManager.getInstance().unregisterForUpdates(this);
	}

	@Override
	public void setupActionBar() {
		final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		toolbar.setIconAction(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				RegisterActivity.this.onBackPressed();
			}
		});
	}

	@Override
	public void updateCreditText() {
		// nothing
	}

	private void initAccountCreationView() {
		this.mCreationView = new AccountCreationView(this);
		final AccountCreationView view = this.mCreationView;
		view.setOnUserImageClick(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				RegisterActivity.this.openPickImage(false);
			}
		});
		view.setOnCreateClick(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				RegisterActivity.this.processRegister();
			}

		});
	}

	/**
	 * The button is enabled only if the trimmed email is non-blank and the trimmed password is at
	 * least 8 characters: "  abcd1234 " trims to 8 and enables it, while "abc1234" (7) leaves it
	 * off.
	 */
	private void verifySignupButton() {
		final String email = this.mEmailEntry.getText().toString().trim();
		final String pass = this.mPasswordEntry.getText().toString().trim();
		this.findViewById(R.id.signupButton).setEnabled(!(StringUtils.isBlank(email) || StringUtils.isBlank(pass) || pass.length() < 8));
	}

	/**
	 * Copies the trimmed field values into mUser, so a password with surrounding spaces is stored
	 * without them.
	 */
	private void setupForEmail() {
		final String email = this.mEmailEntry.getText().toString().trim();
		final String pass = this.mPasswordEntry.getText().toString().trim();
		this.mUser.setEmail(email);
		this.mUser.setPassword(pass);
		this.mCreationView.setUser(this.mUser);
		final LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.addContentView(this.mCreationView, params);
		// Slides the overlay up from one full view height below (Y from 1 to 0 of its own height)
		// over 250 ms; fill-after holds it in its final position.
		final Animation anim = new TranslateAnimation(Animation.ABSOLUTE, 0F, Animation.ABSOLUTE, 0F
			, Animation.RELATIVE_TO_SELF, 1F, Animation.RELATIVE_TO_SELF, 0F);
		anim.setDuration(250);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		this.mCreationView.startAnimation(anim);
		YDAnalytics.getInstance().screenRegister(this, "your_account");
	}

	/**
	 * Prefills mUser from the Facebook profile and shows the creation view at once, without the
	 * slide-in animation used for email sign-up.
	 */
	private void setupForFacebook(final String userId, final String firstName, final String lastName, final String email) {
		this.mUser.setFirstName(firstName);
		this.mUser.setLastName(lastName);
		this.mUser.setEmail(email);
		this.mUser.setFacebookUserId(userId);
		// The picture URL is built from the user id alone and asks for a square image 600 pixels
		// high.
		this.mUser.setPictureUrl(String.format("http://graph.facebook.com/%s/picture?type=square&height=600", userId));

		this.mProvider = AuthService.Facebook;
		this.mCreationView.setUser(this.mUser);
		final LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.addContentView(this.mCreationView, params);
	}

	private void setupLocation() {
		final LocationManager mgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Reads the last known fix from the first provider the manager lists; with no cached fix
		// nothing is looked up and displayLocation stays null.
		final Location loc = mgr.getLastKnownLocation(mgr.getAllProviders().get(0));
		if (null != loc) {
			new ReverseGeocoderTask(this).execute(loc);
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.signupButton:
				YDAnalytics.getInstance().trackRegister(this);
				this.setupForEmail();
				break;
			case R.id.loginButton:
				// Tells the caller to switch to login instead, then closes this screen.
				this.setResult(YDNavController.RESULT_REQUEST_LOGIN);
				this.finish();
				break;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 2 always finishes this activity, passing RESULT_OK on only if it came back
		// OK; REQUEST_LOGIN finishes only on RESULT_OK and otherwise keeps the user here.
		if (2 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				this.setResult(Activity.RESULT_OK);
			}
			this.finish();
		} else if (REQUEST_LOGIN == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				this.setResult(Activity.RESULT_OK);
				this.finish();
			}
		}
	}

	/**
	 * Checks that both names are present first, then the email; each failure shows its own
	 * dismiss-only dialog and returns before any loading or network call.
	 */
	private void processRegister() {
		// determine type, and process it.
		if (StringUtils.isBlank(this.mUser.getFirstName()) || StringUtils.isBlank(this.mUser.getLastName())) {
			new AlertDialog.Builder(this).setMessage(R.string.account_create_no_name)
			                             .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				                             @Override
				                             public void onClick(final DialogInterface dialog, final int which) {
					                             dialog.dismiss();
				                             }
			                             }).show();
			return;
		}

		if (StringUtils.isBlank(this.mUser.getEmail())) {
			new AlertDialog.Builder(this).setMessage(R.string.account_create_no_email)
			                             .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				                             @Override
				                             public void onClick(final DialogInterface dialog, final int which) {
					                             dialog.dismiss();
				                             }
			                             }).show();
			return;
		}

		this.startLoading();
		// Copies whatever geocode label has arrived so far, which may be null.
		this.mUser.setDisplayLabel(RegisterActivity.this.displayLocation);

		final AuthObject auth = new AuthObject();
		auth.setProvider(this.mProvider);
		// Email sign-up sends email and password; Facebook sign-up sends the active Facebook
		// session's access token plus the stored Facebook user id instead.
		if (AuthService.Email.equals(this.mProvider)) {
			auth.setEmail(this.mUser.getEmail());
			auth.setPassword(this.mUser.getPassword());
		} else if (AuthService.Facebook.equals(this.mProvider)) {
			auth.setExternalToken(Session.getActiveSession().getAccessToken());
			auth.setExternalIdentifier(this.mUser.getFacebookUserId());
		}
		this.startLoading();
		// No result is returned here; the loading state is cleared only by onUserLogin or onError.
		SessionManager.getInstance().registerUser(this.mUser, auth);
	}

	/**
	 * Hides any open keyboard, then slides a confirmation panel for the session's current user
	 * over the screen with the same 250 ms animation as the creation view.
	 */
	private void showConfirmation() {
		final View view = this.getCurrentFocus();
		if (null != view) {
			final InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		final SignupConfirmView confirmView = new SignupConfirmView(this);
		confirmView.setUser(SessionManager.getInstance().getCurrentUser());
		// A tap anywhere on the panel returns RESULT_OK to the caller and closes this screen.
		confirmView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				RegisterActivity.this.setResult(Activity.RESULT_OK);
				RegisterActivity.this.finish();
			}
		});
		final LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.addContentView(confirmView, params);
		final Animation anim = new TranslateAnimation(Animation.ABSOLUTE, 0F, Animation.ABSOLUTE, 0F
			, Animation.RELATIVE_TO_SELF, 1F, Animation.RELATIVE_TO_SELF, 0F);
		anim.setDuration(250);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		confirmView.startAnimation(anim);
	}

	@Subscribe
	public void onUserLogin(final UserLoginEvent event) {
		this.stopLoading();
		this.showConfirmation();
	}

	@Subscribe
	public void onError(final ErrorEvent error) {
		this.stopLoading();
		// A 409 conflict offers two choices: Login returns RESULT_REQUEST_LOGIN and finishes,
		// while Try Again only dismisses the dialog so the user can edit and retry. Every other
		// status goes to the shared handleError.
		if (HttpStatus.SC_CONFLICT == error.getStatusCode()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.register_dupe_title)
			                                                        .setMessage(R.string.register_dupe_action)
			                                                        .setPositiveButton(R.string.button_login, new DialogInterface.OnClickListener() {
				                                                        @Override
				                                                        public void onClick(final DialogInterface dialog, final int which) {
					                                                        dialog.dismiss();
					                                                        RegisterActivity.this.setResult(YDNavController.RESULT_REQUEST_LOGIN);
					                                                        RegisterActivity.this.finish();
				                                                        }
			                                                        }).setNegativeButton(R.string.button_try, new DialogInterface.OnClickListener() {
				                                                        @Override
				                                                        public void onClick(final DialogInterface dialog, final int which) {
					                                                        dialog.dismiss();
				                                                        }
			                                                        }).create();
			dialog.show();
		} else {
			this.handleError(error);
		}
	}

	@Subscribe
	public void onLocation(final GeocodeLookupEvent event) {
		final String label = event.getResult();
		// A label ending in "AK" or "HI" shows a non-cancelable error dialog whose only button
		// closes this activity; the label is still stored below either way.
		if (label.endsWith("AK") || label.endsWith("HI")) {
			final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.error)
			                                                   .setMessage(R.string.error_out_of_bounds)
			                                                   .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				                                                   @Override
				                                                   public void onClick(final DialogInterface dialog, final int which) {
					                                                   RegisterActivity.this.finish();
				                                                   }
			                                                   })
			                                                   .setCancelable(false).create();
			dialog.show();
		}
		this.displayLocation = label;
	}

	@Override
	protected void handleCropImage(final Uri resultImage) {
		this.mUser.setUserImage(ImageUtils.getBitmap(resultImage, this));
		if (this.mUser.getUserImage() == null) {
			this.handleError("An error occurred while processing your photo!");
		} else {
			this.mCreationView.refresh();
			// Compressing and uploading run off the main thread; every UI change (loading state,
			// errors, refresh) is posted back through handler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						RegisterActivity.this.handler.post(new Runnable() {

							@Override
							public void run() {
								RegisterActivity.this.startLoading();
							}
						});
						final ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// Encodes the bitmap as JPEG at quality 50 into memory, and that byte
						// buffer is then streamed to the uploader.
						RegisterActivity.this.mUser.getUserImage().compress(Bitmap.CompressFormat.JPEG, 50, bos);
						final byte[] bitmapdata = bos.toByteArray();
						final ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
						// Cloudinary settings are read from the application context, and the URL
						// in the upload result replaces mUser's picture URL.
						final Cloudinary cloudinary = new Cloudinary(Utils.cloudinaryUrlFromContext(RegisterActivity.this.getApplicationContext()));
						final Map results = cloudinary.uploader().upload(bs, null);
						RegisterActivity.this.mUser.setPictureUrl(results.get("url").toString());
					} catch (final IOException e) {
						e.printStackTrace();
						RegisterActivity.this.handler.post(new Runnable() {

							@Override
							public void run() {
								RegisterActivity.this.handleError("An error occurred while uploading your photo!");
							}
						});
					} finally {
						// Always clears the loading state and refreshes the creation view, whether
						// the upload succeeded or failed.
						RegisterActivity.this.handler.post(new Runnable() {

							@Override
							public void run() {
								RegisterActivity.this.stopLoading();
								RegisterActivity.this.mCreationView.refresh();
							}
						});
					}
				}
			}).start();
		}
	}
}
