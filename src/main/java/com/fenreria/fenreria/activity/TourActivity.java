/*
 * Shows a swipeable tour with a dot page indicator and lets the user sign up or log in from it.
 * onCreate picks the adapter from the help extra, and every page change goes through
 * setSelectedPage, which redraws the dots, toggles the later button and logs analytics. The
 * first-use adapter is handed this activity as its listener. Email sign-up and login run as child
 * activities whose results are routed in onActivityResult. Facebook sign-up adds a
 * FacebookUserFragment whose user callback logs in through SessionManager, and the outcome comes
 * back as a bus event, handled only between onResume and onPause.
 */
package com.fenreria.fenreria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.adapters.FTUXTourAdapter;
import com.fenreria.fenreria.activity.adapters.TourAdapter;
import com.fenreria.fenreria.activity.fragments.FacebookUserFragment;
import com.fenreria.fenreria.activity.fragments.IFacebookUserListener;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.util.AuthObject;
import com.fenreria.fenreria.api.util.AuthService;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.TourPageClickedEvent;
import com.fenreria.fenreria.utility.events.UserLoginEvent;
import com.fenreria.fenreria.views.SignupView;

public class TourActivity extends YDActivity implements View.OnClickListener, SignupView.SignupViewListener, IFacebookUserListener {

	/**
	 * Boolean intent extra. When true the plain TourAdapter is used and the later button never
	 * appears.
	 */
	public static final String INTENT_EXTRA_FROM_HELP = "TourActivity.Help";
	
	/**
	 * Request codes that onActivityResult uses to tell registration, login and verification
	 * results apart; only their distinctness matters.
	 */
	private static final int REQUEST_REGISTER = 8653;
	private static final int REQUEST_LOGIN = 3248;
	private static final int REQUEST_VERIFY = 1512;
	
	/**
	 * Index last passed to setSelectedPage; onPageClicked advances from it.
	 */
	int selectedPage;
	TextView dotsBefore, dotsAfter;
	ViewPager mViewPager;
	TourAdapter mAdapter;
	FacebookUserFragment fbFragment;
	/**
	 * Registration intent filled from the Facebook profile in onGetUser. It is non-null only until
	 * the next login or error event, which decides whether it is used.
	 */
	Intent fbSignupIntent;
	private boolean mFromHelp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tour);

		// Read before the adapter is built, because it selects which adapter to use.
		mFromHelp = getIntent().getBooleanExtra(INTENT_EXTRA_FROM_HELP, false);
		getActionBar().hide();

		mViewPager = (ViewPager) findViewById(R.id.gallery);
		if(mFromHelp) {
			mAdapter = new TourAdapter(this);
		} else {
			mAdapter = new FTUXTourAdapter(this, this);
		}
		mViewPager.setAdapter(mAdapter);
		mViewPager.setPageTransformer(false, new TourAdapter.TourPageTransformer());
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			// Only selection matters here; both swipes and setCurrentItem from onPageClicked reach
			// setSelectedPage.
			@Override public void onPageSelected(int position) { setSelectedPage(position); }
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override public void onPageScrollStateChanged(int state) { }
		});

		dotsBefore = (TextView) findViewById(R.id.textView1);
		dotsAfter = (TextView) findViewById(R.id.textView2);

		// The listener does not fire for the initial page, so page 0 is drawn here; this must
		// follow the lookups of dotsBefore and dotsAfter.
		setSelectedPage(0);

		findViewById(R.id.laterButton).setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		EventManager.getInstance().registerForUpdates(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		EventManager.getInstance().unregisterForUpdates(this);
	}

	private void setSelectedPage(int index) {
		// mNumPages is the index of the last page, not the page count. With 5 pages and index 1,
		// dotsBefore gets one "• " and dotsAfter gets three " •". The index must stay within
		// 0..getCount()-1, because a negative char array length throws NegativeArraySizeException.
		final int mNumPages = mAdapter.getCount() - 1;
		final int numSelectedDots = index;
		final int numEmptyDots = mNumPages - numSelectedDots;
		dotsBefore.setText((new String(new char[numSelectedDots]).replace("\0", "\u2022 ")));
		dotsAfter.setText((new String(new char[numEmptyDots]).replace("\0", " \u2022")));
		
		// On the last page of the first-use tour the later button replaces the dots; with 5 pages
		// that is index 4. From help the dots always stay.
		findViewById(R.id.laterButton).setVisibility(index == mNumPages && !mFromHelp ? View.VISIBLE : View.GONE);
		findViewById(R.id.pageIndicator).setVisibility(index == mNumPages && !mFromHelp ? View.GONE : View.VISIBLE);
		
		selectedPage = index;
		// Tracking runs for every selection, including the initial call from onCreate.
		YDAnalytics.getInstance().trackIntro(this, selectedPage);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.laterButton:
				Intent i = new Intent(this, HomeActivity.class);
				startActivity(i);
				// Finishing removes the tour from the back stack, so back from home does not
				// return here.
				finish();
				break;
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

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// RESULT_REQUEST_LOGIN from registration switches to login, and RESULT_REQUEST_SIGNUP from
		// login switches to registration. This lets the user move between the two without coming
		// back through the tour.
		if(REQUEST_REGISTER == requestCode) {
			if(RESULT_OK == resultCode) {
				// Passes success on to whoever started the tour.
				setResult(RESULT_OK);
				finish();
			} else if (YDNavController.RESULT_REQUEST_LOGIN == resultCode) {
				openLogin();
			}
		} else if (REQUEST_LOGIN == requestCode) {
			if(RESULT_OK == resultCode) {
				setResult(RESULT_OK);
				finish();
			} else if (YDNavController.RESULT_REQUEST_SIGNUP == resultCode) {
				signupWithEmail();
			}
		} else if (REQUEST_VERIFY == requestCode) {
			if (RESULT_OK == resultCode) {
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
		// The loading state stays until onCancelled, onUserLogin or onError calls stopLoading.
		startLoading();
		
		// The fragment covers the whole content view. It is created and added once, and reused
		// until one of its callbacks removes it.
		if(fbFragment == null) {
			fbFragment = FacebookUserFragment.newInstance(this);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fbFragment).commit();
		}
	}
	
	// callback from Facebook Sdk
	@Override
	public void onGetUser(GraphUser user) {
		AuthObject auth = new AuthObject();
		auth.setExternalIdentifier(user.getId());
		auth.setProvider(AuthService.Facebook);
		// Reads the token from the active Facebook session, so one must exist when this callback
		// runs.
		auth.setExternalToken(Session.getActiveSession().getAccessToken());

		fbSignupIntent = new Intent(this, RegisterActivity.class);
		fbSignupIntent.putExtra("Facebook.Provider", AuthService.Facebook);
		// Email is optional in the profile, so that extra is only added when present.
		Object emailObj = user.getProperty("email");
		fbSignupIntent.putExtra("Facebook.ID", user.getId());
		fbSignupIntent.putExtra("Facebook.FirstName", user.getFirstName());
		fbSignupIntent.putExtra("Facebook.LastName", user.getLastName());
		if(emailObj != null) {
			fbSignupIntent.putExtra("Facebook.Email", emailObj.toString());
		}

		// The login result arrives later as a UserLoginEvent or ErrorEvent; fbSignupIntent is
		// built before this call so onError can fall back to registration.
		SessionManager.getInstance().logInUser(auth);
		
		// Removing the fragment and clearing the field lets a later tap add a fresh one.
		getSupportFragmentManager().beginTransaction().remove(fbFragment).commit();
		fbFragment = null;
	}

	@Override
	public void onCancelled() {
		getSupportFragmentManager().beginTransaction().remove(fbFragment).commit();
		fbFragment = null;
		
		stopLoading();
	}

	@Subscribe
	public void onUserLogin(UserLoginEvent event) {
		stopLoading();
		// Clearing the intent keeps a later ErrorEvent from opening Facebook registration.
		fbSignupIntent = null;
		
		// Finishes only when a user is actually set; otherwise the tour stays open with loading
		// hidden.
		if(SessionManager.getInstance().getCurrentUser() != null) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Subscribe
	public void onError(ErrorEvent error) {
		stopLoading();
		
		// After a Facebook user was fetched, an ErrorEvent opens registration with the intent built
		// in onGetUser; any other error is shown.
		if (fbSignupIntent != null) {
			startActivityForResult(fbSignupIntent, REQUEST_REGISTER);
			fbSignupIntent = null;
		} else {
			handleError(error);
		}
	}
	
	@Subscribe
	public void onPageClicked(TourPageClickedEvent event) {
		final int numPages = mAdapter.getCount() - 1;
		// Clamped to the last index: tapping page 4 of 5 calls setCurrentItem(4) and stays there.
		mViewPager.setCurrentItem(Math.min(selectedPage + 1, numPages), true);
	}
}
