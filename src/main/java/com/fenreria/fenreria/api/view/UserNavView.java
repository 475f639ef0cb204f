/*
 * Compact user summary for navigation. It shows avatar, cover, badge, name, review counts and
 * gives, in-use and giving counts, all tinted white over a cover photo or default_text otherwise.
 * Each of the three count buttons starts MyProfileActivity with INTENT_EXTRA_SELECTED_STREAM set
 * to the matching stream constant. setUser ignores null; otherwise it binds the user's
 * UserController, registers as its ApiListener and refreshes. onUpdateComplete refreshes again,
 * and refresh does nothing until a user is set.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.MyProfileActivity;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.User;

public class UserNavView extends RelativeLayout implements ApiListener {
	protected User mUser;
	protected UserController mController;
	protected TextView mUserName;
	protected ImageView mUserImage, mUserBackground, mLevelBadge;
	protected TextView mPosFeedback, mNegFeedback;
	protected TextView mGivesLabel, mGivesCount;
	protected TextView mInuseLabel, mInuseCount;
	protected TextView mGivingLabel, mGivingCount;
	protected View mBackgroundGradient;

	public UserNavView(Context context) {
		super(context);
		init();
	}

	public UserNavView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public UserNavView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init() {
		inflate(getContext(), R.layout.user_nav_view, this);

		mUserBackground = (ImageView) findViewById(R.id.userBackground);
		mBackgroundGradient = findViewById(R.id.backgroundGradient);
		mUserImage = (ImageView) findViewById(R.id.userImage);
		mLevelBadge = (ImageView) findViewById(R.id.levelBadge);
		mUserName = (TextView) findViewById(R.id.userName);

		mPosFeedback = (TextView) findViewById(R.id.posFeedback);
		mNegFeedback = (TextView) findViewById(R.id.negFeedback);

		mGivesLabel = (TextView) findViewById(R.id.givesLabel);
		mGivesCount = (TextView) findViewById(R.id.givesCount);

		mInuseLabel = (TextView) findViewById(R.id.inuseLabel);
		mInuseCount = (TextView) findViewById(R.id.inuseCount);

		mGivingLabel = (TextView) findViewById(R.id.givingLabel);
		mGivingCount = (TextView) findViewById(R.id.givingCount);

		// One local variable is reused for all three buttons, since each only needs a click
		// listener.
		View button = findViewById(R.id.givingButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), MyProfileActivity.class);
				// The extra carries GIVING_STREAM; the other two buttons differ only in this
				// constant.
				i.putExtra(MyProfileActivity.INTENT_EXTRA_SELECTED_STREAM, MyProfileActivity.GIVING_STREAM);

				getContext().startActivity(i);
			}
		});

		button = findViewById(R.id.inuseButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), MyProfileActivity.class);
				i.putExtra(MyProfileActivity.INTENT_EXTRA_SELECTED_STREAM, MyProfileActivity.INUSE_STREAM);

				getContext().startActivity(i);
			}
		});

		button = findViewById(R.id.givesButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), MyProfileActivity.class);
				i.putExtra(MyProfileActivity.INTENT_EXTRA_SELECTED_STREAM, MyProfileActivity.GIVES_STREAM);

				getContext().startActivity(i);
			}
		});
	}

	public void refresh() {
		if (mUser != null) {
			// sets all of the image view src and background
			mController.setUserBadge(mLevelBadge);
			mController.setCoverPhoto(mUserBackground);

			mBackgroundGradient.setVisibility(mUser.allowsCoverPhoto() ? View.VISIBLE : View.GONE);

			// The avatar loads through Universal Image Loader's shared ImageLoader instance.
			ImageLoader.getInstance().displayImage(mUser.getPictureUrl(), mUserImage);

			// For example, a user allowed a cover photo gets white text, and any other user gets
			// default_text; the same color is applied to every label below.
			int color =
					getResources().getColor(mUser.allowsCoverPhoto() ? android.R.color.white : R.color.default_text);

			mUserName.setText(mController.getDisplayName());
			mUserName.setTextColor(color);

			mPosFeedback.setText("" + mUser.getPositiveReviewCount());
			mPosFeedback.setTextColor(color);

			mNegFeedback.setText("" + mUser.getNegativeReviewCount());
			mNegFeedback.setTextColor(color);

			// Counts are turned into Strings by concatenation so setText does not read them as
			// resource ids.
			mGivesCount.setText("" + mUser.getGivesCount());
			mGivesCount.setTextColor(color);

			mGivesLabel.setTextColor(color);

			mInuseCount.setText("" + mUser.getInUseCount());
			mInuseCount.setTextColor(color);

			mInuseLabel.setTextColor(color);

			mGivingCount.setText("" + mUser.getGivingCount());
			mGivingCount.setTextColor(color);

			mGivingLabel.setTextColor(color);
		}
	}

	public void setUser(User user) {
		// A null user is ignored, so any previous user and controller stay in place.
		if (user != null) {
			mUser = user;
			mController = (UserController) BaseController.getControllerForModel(mUser);
			// After registering, each onUpdateComplete from the controller re-runs refresh.
			mController.registerListener(this);

			refresh();
		}
	}

	@Override
	public void onUpdateStarted() {
	}

	@Override
	public void onUpdateComplete() {
		refresh();
	}
}
