/*
 * Presents wish suggestions one at a time as overlays that slide up from the bottom. Suggestions
 * come from YDWishSuggestionManager, either at once in onCreate or after a refresh announced by
 * WishSuggestionsFoundEvent, and processSuggestions consumes them from the front of the list. A
 * suggestion with merchandise shows a WishCatcherView; one without it, or an empty list when none
 * were ever found, shows a WishMisserView. Rejecting a suggestion slides the catcher out, and the
 * end of that animation removes the overlay and shows the next one, finishing once a list that had
 * entries runs dry.
 */
package com.fenreria.fenreria.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cloudinary.utils.StringUtils;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.model.Wish;
import com.fenreria.fenreria.api.view.WishCatcherView;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.controllers.YDWishSuggestionManager;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.GoShoppingEvent;
import com.fenreria.fenreria.utility.events.WishSuggestionRejectedEvent;
import com.fenreria.fenreria.utility.events.WishSuggestionsFoundEvent;
import com.fenreria.fenreria.views.WishMisserView;

import java.util.List;

public class WishCatcherActivity extends YDActivity {
	
	public static final String INTENT_EXTRA_WISH_TERM = "WishCatcher.Term";
	
	private List<Wish> mSuggestions;
	private WishCatcherView mCatcherView;
	private WishMisserView mMisserView;
	private Animation mAnimIn, mAnimOut;
	private String mTerm;
	/**
	 * Latches true once any non-empty list is seen, so running out of suggestions then finishes
	 * instead of showing the misser.
	 */
	private boolean mHadSuggestions = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_wish_catcher);
		super.onCreate(savedInstanceState);
		
		// Slides from one parent height below into place in 250 ms; fill-after keeps the end
		// position once it stops.
		mAnimIn = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		mAnimIn.setDuration(250);
		mAnimIn.setFillEnabled(true);
		mAnimIn.setFillAfter(true);
		// The reverse slide, shared by every rejection; its end handler drives the move to the
		// next suggestion.
		mAnimOut = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1.0f);
		mAnimOut.setDuration(250);
		mAnimOut.setFillEnabled(true);
		mAnimOut.setFillAfter(true);
		mAnimOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) { }
			public void onAnimationRepeat(Animation animation) { }

			// Both overlays are removed before processSuggestions so only the next one is left on
			// screen.
			public void onAnimationEnd(Animation animation) {
				if(mCatcherView != null) {
					((ViewGroup) mCatcherView.getParent()).removeView(mCatcherView);
					mCatcherView = null;
				}
				if(mMisserView != null) {
					((ViewGroup) mMisserView.getParent()).removeView(mMisserView);
					mMisserView = null;
				}
				processSuggestions();
			}
		});
		
		mTerm = getIntent().getStringExtra(INTENT_EXTRA_WISH_TERM);

		// The returned list is consumed by remove(0) in processSuggestions.
		mSuggestions = YDWishSuggestionManager.getInstance().getWishSuggestions();
		mHadSuggestions = mHadSuggestions || mSuggestions.size() > 0;
		if(mSuggestions.size() > 0) {
			processSuggestions();
		} else {
			// An empty list triggers a refresh; onWishSuggestionsFound or onError ends the loading
			// state.
			startLoading();
			YDWishSuggestionManager.getInstance().refreshWishes();
		}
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
	
	@Override
	protected void setupActionBar() {
		// do nothing.
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// do nothing
	}
	
	private void processSuggestions() {
		if(mSuggestions.size() == 0) {
			if(mHadSuggestions) {
				finish();
			} else {
				runWishMisser(mTerm);
			}
		} else {
			// Takes the head of the list: with three suggestions, the third rejection empties it
			// and the next call finishes.
			Wish suggestion = mSuggestions.remove(0);
			if(suggestion.getSuggestedMerchandise().size() == 0) {
				// The misser label is the intent term when not blank, otherwise the suggestion's
				// display values joined with spaces.
				runWishMisser(StringUtils.isNotBlank(mTerm) ? mTerm : StringUtils.join(suggestion.getDisplayValues(), " "));
			} else {
				runWishCatcher(suggestion);
			}
		}
	}
	
	private void runWishCatcher(Wish suggestion) {
		mCatcherView = new WishCatcherView(this);
		mCatcherView.setSuggestion(suggestion);

		ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addContentView(mCatcherView, params);
		mCatcherView.startAnimation(mAnimIn);
	}
	
	private void runWishMisser(String wishTerm) {
		WishMisserView wishMisserView = new WishMisserView(this);
		wishMisserView.setWishTerm(wishTerm);

		ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addContentView(wishMisserView, params);
		
		// Builds its own in-animation instead of reusing mAnimIn, with the same slide and timing.
		Animation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		anim.setDuration(250);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		wishMisserView.startAnimation(anim);
	}
	
	@Subscribe
    public void onWishSuggestionsFound(WishSuggestionsFoundEvent event) {
		stopLoading();
		// The list is read again because the refresh produced it after onCreate's read.
		mSuggestions = YDWishSuggestionManager.getInstance().getWishSuggestions();
		mHadSuggestions = mHadSuggestions || mSuggestions.size() > 0;
		processSuggestions();
	}
	@Subscribe
	public void onWishSuggestionRejected(WishSuggestionRejectedEvent event) {
		// Slides the current catcher out; the next suggestion is shown from mAnimOut's end
		// handler.
		mCatcherView.startAnimation(mAnimOut);
	}
	@Subscribe
	public void onGoShopping(GoShoppingEvent event) {
		// Opens home and then closes this screen.
		YDNavController.getInstance().openHome(this);
		finish();
	}
	
	@Subscribe
	public void onError(ErrorEvent event) {
		stopLoading();
		handleError(event);
	}
}
