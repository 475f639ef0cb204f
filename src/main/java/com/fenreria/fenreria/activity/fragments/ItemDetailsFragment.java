/*
 * Shows one posting with a stream of related items below it, and swaps between two toolbars as the
 * list scrolls. newInstance and init resolve the posting from the shared DataStore by id, creating
 * and storing a Posting that holds only the id when none is cached, and fetch its
 * PostingController; after recreation the id comes from the saved state and init runs again. The
 * related-items stream comes from that controller and feeds a PostingDetailsStreamAdapter. A clear
 * toolbar shows first; once the summed scroll reaches three quarters of the screen width, a solid
 * toolbar slides in while the clear one fades out, and the reverse happens below that mark. While
 * resumed, the fragment handles bus events for fees, flags, pulls, email requests and posting
 * clicks.
 */
package com.fenreria.fenreria.activity.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.cloudinary.utils.StringUtils;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.activity.adapters.PostingDetailsStreamAdapter;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.PostingController;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.view.RecyclerStreamView;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.FeeObtainedEvent;
import com.fenreria.fenreria.utility.events.PostingFlaggedEvent;
import com.fenreria.fenreria.utility.events.PostingLikedEvent;
import com.fenreria.fenreria.utility.events.PostingPulledEvent;
import com.fenreria.fenreria.utility.events.PostingUnlikedEvent;
import com.fenreria.fenreria.utility.events.PostingViewClickedEvent;
import com.fenreria.fenreria.utility.events.UserEmailEvent;
import com.fenreria.fenreria.views.ClearToolbar;
import com.fenreria.fenreria.views.Toolbar;

public class ItemDetailsFragment extends YDDetailsFragment {

	private static final String TAG_SCROLL_STATE = "ScrollState";

	private static void Log(String msg, Object... args) {
		android.util.Log.d("ItemDetails", String.format(msg, args));
	}

	private static final String TAG_SELECTED_IMG = "SelectedImage";
	/**
	 * Id of the shown posting and the only value written to the saved state; the posting and
	 * controller are rebuilt from it.
	 */
	private String mPostId;

	private Posting mPost;
	private PostingController mController;
	private PostingDetailsStreamAdapter mAdapter;
	/**
	 * Request code checked in onActivityResult; a RESULT_OK reply with it refreshes the view and
	 * shows the won message.
	 */
	private static final int GET_ITEM = 4667;
	private RecyclerStreamView mStreamView; 

	private Toolbar mScrollToolbar;
	private Toolbar mDefaultToolbar;
	/**
	 * Default shows the clear toolbar and scrolled shows the solid one. Transition blocks further
	 * switches until the running animation commits the next state.
	 */
	private static final int TOOLBAR_STATE_SCROLLED = 1;
	private static final int TOOLBAR_STATE_DEFAULT = 0;
	private static final int TOOLBAR_STATE_TRANSITION = -1;

	private ViewGroup mToolbarContainer;
	private int mToolbarState = TOOLBAR_STATE_DEFAULT;
	/**
	 * State to enter when the current animation finishes; the end listeners of fadeOut and
	 * slideOut copy it into mToolbarState.
	 */
	private int mNextToolbarState = mToolbarState;
	/**
	 * Scroll distance in pixels at which the solid toolbar appears, set in onCreateView to 75% of
	 * the screen width.
	 */
	private int mScrollThreshold;

	/**
	 * Sum of every dy reported since onCreateView reset it to 0, compared against
	 * mScrollThreshold.
	 */
	private int mLastScrollPosition;

	private Animation fadeIn;
	private Animation fadeOut;
	private Animation slideIn;
	private Animation slideOut;

	public static ItemDetailsFragment newInstance(String _id) {

		ItemDetailsFragment frag = new ItemDetailsFragment();
		frag.mPostId = _id;
		frag.init();

		return frag;
	}

	/**
	 * Storing a newly created Posting makes later lookups by the same id return this same object.
	 * BaseController then supplies the matching controller, cast to PostingController.
	 */
	private void init() {
		Posting post = DataStore.getInstance().getPosting(mPostId);
		if (post == null) {
			post = new Posting(mPostId);
			DataStore.getInstance().putPosting(mPostId, post);
		}
		this.mPost = post;
		this.mController = (PostingController) BaseController.getControllerForModel(this.mPost);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {

			// mPost is lost on recreation, so the id is read back and init rebuilds the posting
			// and controller.
			mPostId = savedInstanceState.getString("ItemId");
			if (StringUtils.isBlank(mPostId)) {
				Toast.makeText(getActivity(), "Error in recovering from saved instance state!", Toast.LENGTH_SHORT).show();
				return;
			}
			init();
		} else {
			// Viewing is tracked only on first creation, so a restore after rotation does not
			// count as a new view.
			YDAnalytics.getInstance().trackItemViewed(getActivity(), mPost);
		}

		// Fill-after keeps the final alpha of 1; the start listener makes the clear toolbar
		// visible before it fades in.
		fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(250);
		fadeIn.setFillEnabled(true);
		fadeIn.setFillAfter(true);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mDefaultToolbar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		fadeOut = new AlphaAnimation(1f, 0f);
		fadeOut.setDuration(250);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding the clear toolbar and committing mNextToolbarState ends the transition,
				// which lets the scroll listener switch again.
				mDefaultToolbar.setVisibility(View.GONE);
				mToolbarState = mNextToolbarState;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// The slide distance is the theme's action bar height in pixels, or 100 pixels if the
		// theme does not resolve that attribute.
		TypedValue tv = new TypedValue();
		int dy = 100;
		if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			dy = TypedValue.complexToDimensionPixelSize(tv.data,
					getResources().getDisplayMetrics());
		}

		// slideIn brings the solid toolbar down from dy pixels above its place; slideOut moves it
		// up by the same amount.
		slideIn = new TranslateAnimation(0,0,-dy,0);
		slideIn.setDuration(250);
		slideIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mScrollToolbar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		slideOut = new TranslateAnimation(0,0,0,-dy);
		slideOut.setDuration(250);
		slideOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mScrollToolbar.setVisibility(ViewGroup.GONE);
				// For a switch back to default only this listener commits the state, as fadeOut
				// does for the switch to scrolled; fadeIn and slideIn commit nothing.
				mToolbarState = mNextToolbarState;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle data) {

		View v = inflater.inflate(R.layout.frag_item_details, null);
		mStreamView = (RecyclerStreamView) v.findViewById(R.id.streamView);
        // The adapter built in onViewCreated uses the same related-items stream from the
        // controller.
        mStreamView.setStream(mController.getRelatedItemsStream());
		mStreamView.setOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// Example on a 1080-pixel-wide screen: the threshold is 810, so once the sum
				// reaches 810 the solid toolbar slides in, and dropping below 810 brings the clear
				// one back.
				mLastScrollPosition += dy;
				if (mLastScrollPosition >= mScrollThreshold) {
					// Switches happen only from a settled state, so events during the transition
					// are ignored and the next scroll after the animation ends decides.
					if (mToolbarState == TOOLBAR_STATE_DEFAULT) {
						switchToScrollToolbar();
					}
				}
				else {
					if (TOOLBAR_STATE_SCROLLED == mToolbarState) {
						switchToDefaultToolbar();
					}
				}
			}
		});

		mToolbarContainer = (ViewGroup) v.findViewById(R.id.toolbarContainer);
		mScrollToolbar = new Toolbar(getActivity());
		mDefaultToolbar = new ClearToolbar(getActivity());
		mToolbarContainer.addView(mDefaultToolbar);
		mToolbarContainer.addView(mScrollToolbar);

		mScrollToolbar.setVisibility(View.GONE);
		// Tracking restarts with each new view, so the clear toolbar always shows first.
		mLastScrollPosition = 0;
		mToolbarState = TOOLBAR_STATE_DEFAULT;
		mNextToolbarState = TOOLBAR_STATE_DEFAULT;

		if (mOnBackPressed != null) {
			mScrollToolbar.setIconAction(mOnBackPressed);
			mDefaultToolbar.setIconAction(mOnBackPressed);
		}

		// Set here rather than in onCreate because it needs the resources once the view is being
		// built; the listener above reads it on every scroll.
		mScrollThreshold = (int) ((float) getResources().getDisplayMetrics().widthPixels * 0.75f);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle data) {
		super.onViewCreated(view, data);

		// The adapter gets both the related-items stream and the posting it is shown under.
		mAdapter = new PostingDetailsStreamAdapter(mController.getRelatedItemsStream(), 
                FenreriaApp.getAppContext());
		mAdapter.setPosting(mPost);
		mStreamView.setAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		System.gc();
		EventManager.getInstance().registerForUpdates(this);
		mController.updateModel();
		// setTitle writes only to the solid toolbar, so the title shows once the list has been
		// scrolled.
		setTitle(mPost.getTitle());
		addCreditsText();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventManager.getInstance().unregisterForUpdates(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen empties the image loader's memory cache; images are loaded again on
		// return.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
		System.gc();
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putString("ItemId", mPostId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		// Any other request code or result is ignored.
		if (GET_ITEM == requestCode && Activity.RESULT_OK == resultCode) {
			refresh();
			Toast.makeText(getActivity(), R.string.details_won, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void refresh() {
		setTitle(mPost.getTitle());
		mAdapter.dataSetChanged();
	}

	@Override
	public void saveViewState(Bundle outState) {
		View view = getView();
	}

	@Override
	public void setTitle(String title) {
		// Needs onCreateView to have run; the clear toolbar never receives a title from this
		// fragment.
		mScrollToolbar.setTitle(title);
	}


	@Override
	public void setOnBackPressed(View.OnClickListener onBackPressed) {
		mOnBackPressed = onBackPressed;
		// Both toolbars are created together in onCreateView, so checking one of them is enough.
		if (mDefaultToolbar != null) {
			mDefaultToolbar.setIconAction(mOnBackPressed);
			mScrollToolbar.setIconAction(mOnBackPressed);
		}
	}

	@Override
	public void addCreditsText() {
		mDefaultToolbar.addCreditsText();
		mScrollToolbar.addCreditsText();
	}

	@Override
	public void updateCreditsText() {
		mDefaultToolbar.updateCreditsText();
		mScrollToolbar.updateCreditsText();
	}

	@Override
	public void removeCreditsText() {
		mDefaultToolbar.removeCreditsText();
		mScrollToolbar.removeCreditsText();
	}


	/**
	 * The solid toolbar slides in and the clear one fades out; fadeOut's end listener later
	 * commits the scrolled state.
	 */
	private void switchToScrollToolbar() {
		mScrollToolbar.startAnimation(slideIn);
		mDefaultToolbar.startAnimation(fadeOut);
		mToolbarState = TOOLBAR_STATE_TRANSITION;
		mNextToolbarState = TOOLBAR_STATE_SCROLLED;
	}

	/**
	 * Mirror of the switch above; slideOut's end listener commits the default state.
	 */
	private void switchToDefaultToolbar() {
		mScrollToolbar.startAnimation(slideOut);
		mDefaultToolbar.startAnimation(fadeIn);
		mToolbarState = TOOLBAR_STATE_TRANSITION;
		mNextToolbarState = TOOLBAR_STATE_DEFAULT;
	}

	@Subscribe public void onFeeObtained(FeeObtainedEvent event) {
        // Redraws only if the fee belongs to the shown posting, matched by uid.
        if (mPost.getUid().equals(event.getPosting().getUid())) {
            mAdapter.dataSetChanged();
        }
	}
	
	@Subscribe
	public void onFlag(PostingFlaggedEvent event) {
		Toast.makeText(getActivity(), R.string.flag_success, Toast.LENGTH_SHORT).show();
	}

	@Subscribe public void onPostingLiked(PostingLikedEvent event) {
		
	}

	@Subscribe public void onPostingUnliked(PostingUnlikedEvent event) {
		
	}
	
	@Subscribe public void onPostingPulled(PostingPulledEvent event) {
		// Update the model w/ the posting now
		mController.updateModel();
	}
	
	@Subscribe public void onUserEmail(UserEmailEvent event) {
        // Builds a mailto link to the given address. Subject and body are chosen by whether the
        // posting is still available, each part is percent-encoded with Uri.encode, and the user
        // picks an email app from a chooser.
        String email = event.getEmail();
        
        String subject = getResources().getString(
        		mController.isAvailable() ? R.string.message_item_open_subj : R.string.message_item_close_subj, 
        				mPost.getTitle());
        // The body is formatted with the giver's privacy name and the posting title, in that
        // order.
        String message = getResources().getString(
        		mController.isAvailable() ? R.string.message_item_open_body : R.string.message_item_close_body, 
        				mPost.getGiver().getPrivacyName(), mPost.getTitle());

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String msg = String.format("mailto:%s?subject=%s&body=%s", 
                Uri.encode(email), Uri.encode(subject), Uri.encode(message));

        intent.setData(Uri.parse(msg));
        startActivity(Intent.createChooser(intent, 
                getResources().getString(R.string.message_item_chooser)));
    }
	
	@Subscribe public void onPostingViewClicked(PostingViewClickedEvent event) {
		// Same choice as in the stream fragments, except the experiment flag is read from this
		// posting's related-items stream.
		String uid = event.getClickedPostingUid();
    	Posting post = DataStore.getInstance().getPosting(uid);
    	PostingController controller = (PostingController) BaseController.getControllerForModel(post);
    	
    	// If the item is not available and was not given by the user
    	if (!controller.isAvailable() && !controller.isGivenByCurrentUser()) {
    		YDNavController.getInstance().openWishForItem(getActivity(), post, mController.getRelatedItemsStream().hasExperiment("requestDeliveryEstimate"));
    	} else {
            YDNavController.getInstance().openItemDetails(getActivity(), post);
    	}
	}
}
