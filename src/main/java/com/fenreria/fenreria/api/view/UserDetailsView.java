/*
 * Profile header for one user: it inflates user_details, fills in name, location, avatar, level
 * badge, cover photo and review counts, and wires up the buttons. setUser fetches the user's
 * UserController, registers this view as its ApiListener and refreshes, and each onUpdateComplete
 * refreshes again. Taps on the avatar, the location and the background-edit button only forward to
 * listeners set by the host, and only when the controller's isMe is true. The follow button
 * toggles follow state through the signed-in user's controller and model, or opens registration
 * when nobody is signed in.
 */
package com.fenreria.fenreria.api.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.ImageUtils;

public class UserDetailsView extends RelativeLayout implements ApiListener {
	protected User mUser;
	protected UserController mController;
	protected TextView mUserName, mUserLocation;
	protected ImageView mUserImage, mLevelBadge, mFollowButton, mUserBackground;
	protected TextView mPosFeedback, mNegFeedback;
	protected View mEditBackgroundButton, mMessageButton, mBackgroundGradient, mFeedbackButton;
	protected View mEditLocation;
	protected View mLocationContainer;

	protected View mDivider;
	protected View.OnClickListener mMessageUserClickListener;
	protected View.OnClickListener mUserImageClickListener;
	protected View.OnClickListener mEditBackgroundClickListener;
	protected View.OnClickListener mEditLocationClickListener;

	public UserDetailsView(Context context) {
		super(context);
		init();
	}

	public UserDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public UserDetailsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init() {
		inflate(getContext(), R.layout.user_details, this);

		mUserBackground = (ImageView) findViewById(R.id.userBackground);
		mBackgroundGradient = findViewById(R.id.backgroundGradient);

		mLevelBadge = (ImageView) findViewById(R.id.levelBadge);
		mUserImage = (ImageView) findViewById(R.id.userImage);

		mUserImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUser != null) {
					// mUser is checked first because mController is only assigned in setUser.
					if (mController.isMe() && mUserImageClickListener != null) {
						mUserImageClickListener.onClick(v);
					}
				}
			}
		});

		mUserName = (TextView) findViewById(R.id.userName);
		mUserLocation = (TextView) findViewById(R.id.userLocation);
		mEditLocation = findViewById(R.id.userLocationEditButton);

		mLocationContainer = findViewById(R.id.userLocationContainer);

		mLocationContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUser != null) {
					if (mController.isMe() && mEditLocationClickListener != null) {
						mEditLocationClickListener.onClick(v);
					}
				}
			}
		});

		mDivider = findViewById(R.id.divider);

		mPosFeedback = (TextView) findViewById(R.id.posFeedback);
		mNegFeedback = (TextView) findViewById(R.id.negFeedback);
		mFeedbackButton = findViewById(R.id.feedbackButton);

		mFeedbackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The feedback screen is opened with HomeActivity.mContext cast to Activity, not
				// with this view's context, and is keyed by the shown user's id.
				if (mUser != null && mController.hasFeedback()) {
					YDNavController.getInstance().openFeedback((Activity) HomeActivity.mContext,
							mUser.getId());
				}
			}
		});

		mFollowButton = (ImageView) findViewById(R.id.likeIcon);
		mFollowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The follower is the session user, not the user this header shows.
				User msgUser = SessionManager.getInstance().getCurrentUser();
				if (msgUser == null) {
					YDNavController.getInstance().openRegister(
							YDNavController.getInstance().getCurrentActivity());
				} else {
					UserController uc =
							(UserController) BaseController.getControllerForModel(msgUser);

					// The session user's controller and model are both updated, then refresh
					// redraws the follow icon.
					if (uc.doesFollowUser(mUser)) {
						uc.unfollowUser(mUser);
						msgUser.unfollowUser(mUser);
					} else {
						uc.followUser(mUser);
						msgUser.followUser(mUser);
					}

					refresh();
				}
			}
		});

		mMessageButton = findViewById(R.id.messageButton);
		mMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Message taps do nothing unless the host has registered a listener.
				if (mMessageUserClickListener != null) {
					mMessageUserClickListener.onClick(v);
				}
			}
		});

		mEditBackgroundButton = findViewById(R.id.editBackgroundButton);
		mEditBackgroundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUser != null) {
					// Cover editing needs both isMe and a user who allows a cover photo.
					if (mController.isMe() && mUser.allowsCoverPhoto()) {
						if (mEditBackgroundClickListener != null) {
							mEditBackgroundClickListener.onClick(v);
						}
					}
				}
			}
		});
	}

	public void refresh() {
		if (mUser != null) {
			// sets all of the image view src and background
			mController.setUserBadge(mLevelBadge);
			mController.setCoverPhoto(mUserBackground);

			// With a cover photo the gradient shows and text turns white; without one the gradient
			// is gone and text uses default_text.
			mBackgroundGradient.setVisibility(mUser.allowsCoverPhoto() ? View.VISIBLE : View.GONE);

			setTextColor(
					getResources().getColor(mUser.allowsCoverPhoto() ? android.R.color.white : R.color.default_text));

			ImageUtils.loadItemImage(getContext(), mUser.getPictureUrl(), mUserImage);

			mUserName.setText(mController.getDisplayName());
			mUserLocation.setText(mUser.getDisplayLabel());

			// Concatenation turns the count into a String, because setText given a bare int would
			// treat it as a string resource id.
			mPosFeedback.setText("" + mUser.getPositiveReviewCount());
			mNegFeedback.setText("" + mUser.getNegativeReviewCount());

			mFollowButton.setImageResource(
					mController.isFollowedByCurrentUser() ? R.drawable.like_pressed : R.drawable.like);
			// Follow and message buttons are hidden on the user's own profile.
			mFollowButton.setVisibility(mController.isMe() ? View.GONE : View.VISIBLE);
			mMessageButton.setVisibility(mController.isMe() ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Gives the labels and the divider one color, chosen in refresh from whether a cover photo is
	 * shown.
	 */
	private void setTextColor(int color) {
		mUserName.setTextColor(color);
		mUserLocation.setTextColor(color);
		mPosFeedback.setTextColor(color);
		mNegFeedback.setTextColor(color);
		mDivider.setBackgroundColor(color);
	}

	public void setUser(User user) {
		mUser = user;
		mController = (UserController) BaseController.getControllerForModel(mUser);
		// Registering lets the controller call onUpdateComplete, which refreshes this view.
		mController.registerListener(this);

		refresh();
	}

	@Override
	public void onUpdateStarted() {
	}

	@Override
	public void onUpdateComplete() {
		refresh();
	}

	public void setUserImageClickListener(View.OnClickListener listener) {
		mUserImageClickListener = listener;
	}

	public void setEditBackgroundClickListener(View.OnClickListener listener) {
		mEditBackgroundClickListener = listener;

		// Visibility is only switched on here, so call this after setUser; with no user set, the
		// button keeps whatever state the layout gave it.
		if (mUser != null && mController.isMe() && mUser.allowsCoverPhoto()) {
			mEditBackgroundButton.setVisibility(View.VISIBLE);
		}
	}

	public void setEditLocationClickListener(View.OnClickListener listener) {
		mEditLocationClickListener = listener;

		// The location edit button is likewise only shown if a user is already set and isMe is
		// true.
		if (mUser != null && mController.isMe()) {
			mEditLocation.setVisibility(View.VISIBLE);
		}
	}

	public void setMessageUserClickListener(View.OnClickListener listener) {
		mMessageUserClickListener = listener;
	}
}
