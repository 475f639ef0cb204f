/*
 * Renders one user as a search-style card with photo, level badge, name and location. It lets the
 * viewer follow or unfollow that user, or open their profile. init resolves a controller for the
 * signed-in session user once. setUser resolves a controller for the shown user and calls refresh
 * to fill the views. Both click handlers do nothing until a user is set.
 */
package com.fenreria.fenreria.api.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.ImageUtils;

public class FollowedUserView extends RelativeLayout implements View.OnClickListener {



    ImageView mUserImage;
    ImageView mLevelBadge;
    ImageView mLikeIcon;

    TextView mUserName;

    TextView mUserLocation;

    User mUser;
    UserController mController;
    /**
     * Controller for the session's current user, looked up once in init. Follow state is always
     * checked and changed through it, never through mController.
     */
    UserController loggedInController;


    public FollowedUserView(Context context) {
        super(context);
        init();
    }

    public FollowedUserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FollowedUserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.user_search_card, this);

        mUserImage = (ImageView) findViewById(R.id.userImage);
        mLevelBadge = (ImageView) findViewById(R.id.levelBadge);

        mLikeIcon = (ImageView) findViewById(R.id.likeIcon);
        mLikeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {

                    // Toggles following through the signed-in user's controller. The heart image
                    // itself is chosen only in refresh.
                    if (loggedInController.doesFollowUser(mUser)) {
                        loggedInController.unfollowUser(mUser);
                    }
                    else {
                        loggedInController.followUser(mUser);
                    }
                }
            }
        });

        mUserName = (TextView) findViewById(R.id.userName);

        mUserLocation = (TextView) findViewById(R.id.userLocation);

        loggedInController = (UserController) BaseController.getControllerForModel(SessionManager.getInstance().getCurrentUser());

        setOnClickListener(this);
    }

    public void setUser(User user) {
        mUser = user;
        // The shown user's controller is used only for drawing the level badge.
        mController = (UserController) BaseController.getControllerForModel(mUser);
        refresh();
    }

    /**
     * Assumes setUser has run, since every line reads mUser or mController.
     */
    void refresh() {
        ImageLoader.getInstance().displayImage(mUser.getPictureUrl(), mUserImage,
                ImageUtils.getProfileImageOptions(getContext()));

        mController.setUserBadge(mLevelBadge);

        mLikeIcon.setImageResource(loggedInController.doesFollowUser(mUser) ? R.drawable.ic_like_mini_active
                  : R.drawable.ic_like_mini_default);

        // Joins the first and last name with a single space.
        mUserName.setText(String.format("%s %s", mUser.getFirstName(), mUser.getLastName()));

        mUserLocation.setText(mUser.getDisplayLabel());
    }


    @Override
    public void onClick(View v) {
        if (mUser != null) {
            // Uses the static HomeActivity.mContext, cast to Activity, as the host for the details
            // screen instead of this view's own context.
            YDNavController.getInstance().openUserDetails((Activity) HomeActivity.mContext, mUser);
        }
    }
}
