/*
 * Turns StreamView into a user profile list that switches between the user's giving and gives
 * streams. The list gets two headers, a UserDetailsView and a tab strip. setUser looks up the
 * user's UserController, takes its two streams, shows the giving stream and refreshes; refresh
 * does nothing until a user is set. The selected stream is kept in the static mCurrentState, which
 * all instances share, and saveState and setSavedState write and restore it under "CurrentState".
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.fenreria.fenreria.activity.FeedbackActivity;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.views.UserStreamTabs;

public class UserDetailsStreamView extends StreamView {
	protected UserDetailsView mUserDetailsView;
	protected User mUser;
	protected UserController mUserController;
	protected Stream mInuse, mGives, mGiving;
	protected UserStreamTabs mTabs;
	private Context ctx;

	protected final static int STATE_GIVING = 1;
	protected final static int STATE_INUSE = 2;
	protected final static int STATE_GIVES = 3;
	/**
	 * Because this is static, the last stream shown by any instance is what isInUseStream reports
	 * and what saveState saves.
	 */
	protected static int mCurrentState;

	public UserDetailsStreamView(Context context) {
		super(context);
	}

	public UserDetailsStreamView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.ctx = context;
	}

	public UserDetailsStreamView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void init() {
		super.init();

		mUserDetailsView = new UserDetailsView(getContext());
		mTabs = new UserStreamTabs(getContext());

		// Headers appear in the order they are added, so the details sit above the tabs.
		mList.addHeaderView(mUserDetailsView);
		mList.addHeaderView(mTabs);

		setupTabs();
	}

	@Override
	public void refresh() {
		// The base refresh is skipped until setUser has run.
		if (mUser != null) {
			mUserDetailsView.refresh();

			mTabs.setGivesCount(mUser.getGivesCount());
			mTabs.setGivingCount(mUser.getGivingCount());

			super.refresh();
		}
	}

	protected void setupTabs() {
		// The in-use tab is disabled, and only the giving and gives tabs get click handlers.
		mTabs.disableInUseTab();
		mTabs.selectGiving();

		mTabs.setOnClickGiving(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGivingStream();
			}
		});

		mTabs.setOnClickGives(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGivesStream();
			}
		});
	}

	public void setUser(User user) {
		mUser = user;
		mUserController = (UserController) BaseController.getControllerForModel(mUser);
		mUserDetailsView.setUser(mUser);
		mUserDetailsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens FeedbackActivity only when the user has at least one review, and passes
				// the user as the "UserPostFirst" extra.
				if(hasFeedback(mUser))
				{
					Intent i = new Intent(getContext(), FeedbackActivity.class);
					i.putExtra("UserPostFirst", mUser);
					getContext().startActivity(i);
				}
			}
		});
		// Both streams must be fetched before showGivingStream, which hands mGiving to setStream.
		mGiving = mUserController.getGivingStream();
		mGives = mUserController.getGivesStream();

		showGivingStream();

		refresh();
	}

	public boolean hasFeedback(User u)
	{
		if(u!=null)
			{
				// For example, 0 positive and 0 negative reviews give false, while 0 and 1 give
				// true. A null user also gives false.
				if(u.getNegativeReviewCount()==0 && u.getPositiveReviewCount()==0)
				{
					return false;
				}
				else
					{
				return true;
					}
			}
		return false;

	}

	public void showGivingStream() {
		setStream(mGiving);

		mTabs.selectGiving();

		mCurrentState = STATE_GIVING;
	}

	public void showInuseStream() {
		setStream(mInuse);

		mTabs.selectInuse();

		mCurrentState = STATE_INUSE;
	}

	public static boolean isInUseStream() {
		boolean returnval = false;
		if (mCurrentState == STATE_INUSE) {
			returnval = true;
		}
		return returnval;
	}

	public void showGivesStream() {
		setStream(mGives);

		mTabs.selectGives();

		mCurrentState = STATE_GIVES;
	}

	@Override
	protected void startLoading() {
		// Overrides the base loading start so that it only sets the flag.
		isLoading = true;
	}

	@Override
	protected void showZeroState() {
		// Removing the footer first keeps repeated calls from adding the zero-state footer twice.
		mList.removeFooterView(mZeroStateView);
		mList.addFooterView(mZeroStateView);
	}

	@Override
	protected void hideZeroState() {
		mList.removeFooterView(mZeroStateView);
	}

	@Override
	public void saveState(Bundle outState) {
		super.saveState(outState);

		outState.putInt("CurrentState", mCurrentState);
	}

	@Override
	public void setSavedState(Bundle savedInstanceState) {
		super.setSavedState(savedInstanceState);

		if (savedInstanceState != null) {
			// A missing key falls back to STATE_GIVING, and any value that is not gives or in-use
			// also ends in the giving branch.
			mCurrentState = savedInstanceState.getInt("CurrentState", STATE_GIVING);

			if (STATE_GIVES == mCurrentState) {
				showGivesStream();
			} else if (STATE_INUSE == mCurrentState) {
				showInuseStream();
			} else {
				// default
				showGivingStream();
			}
		}
	}

	public UserDetailsView getUserView() {
		return mUserDetailsView;
	}
}
