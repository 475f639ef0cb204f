/*
 * Lets the user build or edit a wish from a set of selectable attributes, optionally showing a
 * live price estimate, and then submits it. Attributes come from a posting, a stream or an
 * existing wish, in that order of preference, and only the wish case puts the screen into edit
 * mode. Submission results travel back as events through EventManager to the @Subscribe handlers
 * here, which are registered only between onResume and onPause. Creating a new wish ends on a
 * slide-up confirmation view, while an edit refreshes the wish list and jumps to it after a short
 * delay.
 */
package com.fenreria.fenreria.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.Settings;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.Wish;
import com.fenreria.fenreria.api.model.WishAttribute;
import com.fenreria.fenreria.api.model.WishCreationResults;
import com.fenreria.fenreria.api.model.WishEstimateResult;
import com.fenreria.fenreria.api.util.FilterableStream;
import com.fenreria.fenreria.api.view.WishConfirmView;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.GoMyWishesEvent;
import com.fenreria.fenreria.utility.events.GoShoppingEvent;
import com.fenreria.fenreria.utility.events.RefreshWishesEvent;
import com.fenreria.fenreria.utility.events.WishAttributeToggledEvent;
import com.fenreria.fenreria.utility.events.WishCreatedEvent;
import com.fenreria.fenreria.views.Toolbar;
import com.fenreria.fenreria.views.WishRefiner;
import com.fenreria.fenreria.views.YDText;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Intent extras carry the posting uid, a parcelable stream, an existing wish uid and a flag asking
 * for estimates. The posting and wish are looked up in DataStore by uid.
 */
public class WishRefinerActivity extends YDActivity {
	public static final String INTENT_EXTRA_ITEM = "WishRefiner.Item";
	public static final String INTENT_EXTRA_STREAM = "WishRefiner.Stream";
	public static final String INTENT_EXTRA_WISH = "WishRefiner.Wish";
	public static final String INTENT_EXTRA_ESTIMATE = "WishRefiner.Estimate";
	
	private Toolbar mToolbar;
	private WishRefiner mRefiner;
	private View mNoEstimateLayout, mEstimateLayout;
	private TextView mEstimateValue;
	private String mItemUid, mWishUid;
	private Posting mPost;
	private FilterableStream mStream;
	/**
	 * mRequestEstimate is read once from the intent and also gates re-estimation on each attribute
	 * toggle. mIsEdit is true only when the attributes came from an existing wish.
	 */
	private boolean mRequestEstimate, mIsEdit;
	private Wish mWish;

	/**
	 * Kept so the delayed Handler in onWishCreated can pass the activity to the nav controller.
	 */
	private Activity thisActivity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs before setContentView, and YDActivity.setContentView calls
		// setupActionBar, so mToolbar is assigned before anything here touches the toolbar.
		super.onCreate(savedInstanceState);

		/* Setup the view. */
		setContentView(R.layout.activity_wish_refiner);
		
		thisActivity = this;
		
		/* Initialize view variables. */
		mRefiner = (WishRefiner) findViewById(R.id.wishRefiner);
		mNoEstimateLayout = findViewById(R.id.noEstimateLayout);
		mEstimateLayout = findViewById(R.id.estimateLayout);
		mEstimateValue = (TextView) findViewById(R.id.estimateValue);

		/* Load the post from the intent. */
		mItemUid = getIntent().getStringExtra(INTENT_EXTRA_ITEM);
		mPost = DataStore.getInstance().getPosting(mItemUid);
		mStream = getIntent().getParcelableExtra(INTENT_EXTRA_STREAM);
		mWishUid = getIntent().getStringExtra(INTENT_EXTRA_WISH);
		mWish = DataStore.getInstance().getWish(mWishUid);
		mRequestEstimate = getIntent().getBooleanExtra(INTENT_EXTRA_ESTIMATE, false);
		
		// If none of the three sources resolves, the refiner is left without attributes. makeWish
		// then shows the selection toast, and requestEstimate does nothing.
		if (mPost != null) {
			mRefiner.setWishAttributes(mPost.getWishAttributes());
		} else if (mStream != null) {
			mRefiner.setWishAttributes(mStream.getWishAttributes());
		} else if (mWish != null) {
			mRefiner.setWishAttributes(mWish.getWishAttributes());
			mIsEdit = true;
		}
		
		/* Make an estimate if desired. */
		if (mRequestEstimate) {
			requestEstimate();
		} else {
			showDefault();
		}
		
		/* Listener for wish button. */
		makeWishButton = (YDText) findViewById(R.id.makeWishButton);
		makeWishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				makeWish();
			}
		});
		
		// The button label is chosen once here from mIsEdit, so edit mode reads as save and new
		// wishes read as create.
		if(mIsEdit) {
			makeWishButton.setText(getString(R.string.wish_save));
		} else {
			makeWishButton.setText(getString(R.string.wish_create));
		}
	}
	
	@Override
	public void setupActionBar() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setIconAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		/* Refresh the title. */
		setTitle(getTitle());
	}
	
	@Override
	public void setTitle(CharSequence title) {
		mToolbar.setTitle(title.toString());
	}
	
	@Override
	public void addCreditsText() {
		mToolbar.addCreditsText();
	}
	
	@Override
	public void updateCreditText() {
		mToolbar.updateCreditsText();
	}
	
	@Override
	public void removeCreditsText() {
		mToolbar.removeCreditsText();
	}

	/**
	 * Registering here and unregistering in onPause means wish-created, error and toggle events
	 * posted while the activity is paused reach none of its handlers.
	 */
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

	/**
	 * Validates, shows the loader, then calls the API; success is not handled here but by
	 * onWishCreated via the posted WishCreatedEvent, which is also what calls stopLoading on
	 * success.
	 */
	private void makeWish() {
		boolean isOk = false;
		// Once isOk becomes true it stays true, so the check passes if any attribute is both
		// selected and visible. For example, with [hidden+selected, visible+selected,
		// visible+unselected], the second attribute sets it and the third does not reset it.
		for (WishAttribute attr : mRefiner.getWishAttributes()) {
			if (isOk || (attr.isSelected() && attr.isVisible()))
				isOk = true;
			else
				isOk = false;
		}
		if (!isOk) {
			Toast.makeText(this, R.string.wish_select_attribute, Toast.LENGTH_LONG).show();
		} else {
			/* Show activity indicator. */
			startLoading();
			
			// When editing, the new wish is created first and the old one is deleted only after
			// that succeeds, so a failed create leaves the old wish in place.
			if(mIsEdit) {
				/* Editing replaces the old wish: create the new one, then delete the old. */
				ApiClient.getInstance().createWish(mRefiner.getWishAttributes(), new Callback<WishCreationResults>() {
					@Override
					public void success(final WishCreationResults results, Response response) {
						// The results are final so this inner callback can read them. If the
						// delete fails, the error is shown but WishCreatedEvent is still posted,
						// because the new wish already exists.
						ApiClient.getInstance().deleteWish(mWish, new Callback<Object>() {
							@Override
							public void success(Object input, Response arg1) {
								EventManager.getInstance().postEvent(new WishCreatedEvent(results.getWish()));
							}
							
							@Override
							public void failure(RetrofitError error) {
								EventManager.getInstance().postEvent(new ErrorEvent(error));
								EventManager.getInstance().postEvent(new WishCreatedEvent(results.getWish()));
							}
						});
					}
					
					@Override
					public void failure(RetrofitError error) {
						stopLoading();
						EventManager.getInstance().postEvent(new ErrorEvent(error));
					}
				});
			} else {
				/* Create wish. */
				ApiClient.getInstance().createWish(mRefiner.getWishAttributes(), new Callback<WishCreationResults>() {
					@Override
					public void success(WishCreationResults results, Response response) {
						EventManager.getInstance().postEvent(new WishCreatedEvent(results.getWish()));
					}
					
					@Override
					public void failure(RetrofitError error) {
						stopLoading();
						EventManager.getInstance().postEvent(new ErrorEvent(error));
					}
				});
			}
		}
	}
	
	/**
	 * With zero attributes nothing is requested and the current layout stays as it is. Otherwise a
	 * "..." placeholder is shown until the reply replaces it, or the failure path reverts to the
	 * no-estimate layout.
	 */
	private void requestEstimate() {
		if (mRefiner.getWishAttributes().size() != 0) {
			showEstimate("...");
			ApiClient.getInstance().getWishEstimate(mRefiner.getWishAttributes(), new Callback<WishEstimateResult>() {
				@Override
				public void success(WishEstimateResult result, Response response) {
					showEstimate(result.getEstimate());
				}

				@Override
				public void failure(RetrofitError error) {
					/* As a backup just take the default value. */
					showDefault();
				}
			});
		}
	}
	
	/**
	 * Both layouts use INVISIBLE rather than GONE, so they keep their space and swapping them does
	 * not shift the screen.
	 */
	private void showEstimate(String estimate) {
		/* Turn on the estimate view. */
		mEstimateLayout.setVisibility(View.VISIBLE);
		mNoEstimateLayout.setVisibility(View.INVISIBLE);
		
		/* Set the estimate. */
		mEstimateValue.setText(estimate);
	}
	
	private void showDefault() {
		/* Swap out views. */
		mEstimateLayout.setVisibility(View.INVISIBLE);
		mNoEstimateLayout.setVisibility(View.VISIBLE);
	}
	
	@Subscribe
	public void onWishCreated(WishCreatedEvent event) {
		stopLoading();
		
		/* Track the new wish creation. */
		YDAnalytics.getInstance().trackWish(this, event.getWish());
		
		/* Add a confirmation screen. */
		if (mWish == null) {
			final WishConfirmView view = new WishConfirmView(this);
			// The wish count is read before updateWishCount below, so the very first wish sees 0
			// and is flagged as the first.
			view.setIsFirstWish(Settings.getWishCount(this) == 0);
			// This slides the view vertically from one parent height below (1.0) up to its resting
			// place (0.0) over 250 ms. Fill-after keeps it at the final position.
			final Animation anim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
			anim.setDuration(250);
			anim.setFillEnabled(true);
			anim.setFillAfter(true);
			
			addContentView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			view.startAnimation(anim);
		}
		
		Settings.updateWishCount(this);

		if(mWish != null)
		{
			startLoading();
			EventManager.getInstance().postEvent(new RefreshWishesEvent());
			// Waits 1500 ms under the loader to give the refresh time to run, then opens the wish
			// list and finishes. finish() sits outside the try, so it runs even if navigation
			// throws.
			new Handler() {
				public void handleMessage(Message msg)
				{
					try
					{
						stopLoading();
						YDNavController.getInstance().openWishlist(thisActivity);
					}
					catch(Exception e){}
					finish();
				}
			}.sendEmptyMessageDelayed(0, 1500);
		}
		
	}
	
	@Subscribe
	public void onAttributeToggled(WishAttributeToggledEvent event) {
		if (mRequestEstimate)
			requestEstimate();
	}
	
	/**
	 * Events from the confirmation view's buttons. Each handler finishes this screen, and whether
	 * it navigates first depends on whether an existing wish was loaded.
	 */
	@Subscribe
	public void onKeepShopping(GoShoppingEvent event) {
		if(mWish != null)
			YDNavController.getInstance().openHome(this);
		finish();
	}
	
	@Subscribe
	public void onShowWishes(GoMyWishesEvent event) {
		if(mWish == null)
			YDNavController.getInstance().openWishlist(this);
		finish();
	}
	
	@Subscribe
	public void onError(ErrorEvent error) {
		stopLoading();
		handleError(error);
	}

	YDText makeWishButton;
}
