/*
 * Shows a user's profile summary above their reviews. setUser stores the user, looks up its
 * UserController and calls refresh. refresh fills the picture, level badge, full name, join date,
 * and positive and negative review counts, and does nothing until a user has been set.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.utility.ImageUtils;

import java.text.SimpleDateFormat;

public class ReviewHeader extends LinearLayout {

	/**
	 * Static and shared by every header. Unlike ReviewView, the join date here always includes the
	 * year.
	 */
	private static SimpleDateFormat defaultYearFormatter = new SimpleDateFormat("MMM d, yyyy");

	private ImageView userImage, levelBadge;
	private TextView userName, joinDate, posFeedback, negFeedback;

	private UserController mController;
	private User mUser;

	public ReviewHeader(Context context) {
		super(context);
		init();
	}

	public ReviewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ReviewHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.reviews_header, this);

		userImage = (ImageView) findViewById(R.id.userImage);
		levelBadge = (ImageView) findViewById(R.id.levelBadge);
		userName = (TextView) findViewById(R.id.userName);
		joinDate = (TextView) findViewById(R.id.joinDate);
		posFeedback = (TextView) findViewById(R.id.posFeedback);
		negFeedback = (TextView) findViewById(R.id.negFeedback);
	}

	public void refresh() {

		if (mUser != null) {
			ImageLoader.getInstance().displayImage(mUser.getPictureUrl(), userImage, ImageUtils.getLargeProfileImageOptions(getContext()));
			// The controller draws the badge, so mController must belong to mUser; setUser assigns
			// both before calling refresh.
			mController.setUserBadge(levelBadge);
			userName.setText(String.format("%s %s", mUser.getFirstName(), mUser.getLastName()));
			joinDate.setText(getResources().getString(R.string.joined_at, defaultYearFormatter.format(mUser.getCreatedAtDate())));
			// Adding an empty string makes the count text, so setText gets a String; a bare int
			// would be read as a string resource id.
			posFeedback.setText(mUser.getPositiveReviewCount() + "");
			negFeedback.setText(mUser.getNegativeReviewCount() + "");
		}
	}

	public void setUser(User user) {

		mUser = user;
		mController = (UserController) BaseController.getControllerForModel(mUser);
		
		refresh();
	}
}
