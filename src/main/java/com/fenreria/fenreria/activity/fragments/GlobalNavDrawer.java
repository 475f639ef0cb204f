/*
 * Builds the drawer's entries from the nav_drawer layout and sends every tap to a single click
 * handler. The handler maps the entry to a YDNavController call, or to a started activity, or to a
 * logout request. Two state values decide what is drawn. mNavState decides which entry is
 * highlighted. Whether the session is anonymous decides which of the header, sign in and log out
 * is shown. The user state is refreshed on resume and on login, logout and user update events, and
 * only while the fragment is resumed.
 */
package com.fenreria.fenreria.activity.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.HelpActivity;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.view.UserNavView;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.LogoutRequestEvent;
import com.fenreria.fenreria.utility.events.NavDrawerClickEvent;
import com.fenreria.fenreria.utility.events.UserLoginEvent;
import com.fenreria.fenreria.utility.events.UserLogoutEvent;
import com.fenreria.fenreria.utility.events.UserUpdatedEvent;

/**
 * The left nav menu of every root activity. Each tap posts NavDrawerClickEvent, which the root
 * activity answers by closing the drawer, and then opens the chosen screen. The root activity
 * marks its own entry with setCurrentNavState; tapping that entry only closes the drawer.
 */
public class GlobalNavDrawer extends YDFragment implements View.OnClickListener {

	/**
	 * Only the home, profile, track and give entries map to a state; every other entry maps to
	 * NAV_STATE_NONE.
	 */
	public static final int NAV_STATE_NONE = 0;
	public static final int NAV_STATE_HOME = 1;
	public static final int NAV_STATE_PROFILE = 2;
	public static final int NAV_STATE_TRACK = 3;
	public static final int NAV_STATE_GIVE = 4;

	/**
	 * Every tappable entry; each id must exist in nav_drawer, because each one gets a click
	 * listener and a selection update.
	 */
	private static final int[] ITEM_IDS = {
			R.id.navUserHeader, R.id.navHome, R.id.navWishlist, R.id.navGive, R.id.navTrack,
			R.id.navLikes, R.id.navFollowing, R.id.navInvite, R.id.navPromoCode, R.id.navAccount,
			R.id.navHelp, R.id.navWishSuggestions, R.id.navRelevance, R.id.navSignIn, R.id.navLogOut
	};

	/**
	 * NAV_STATE_NONE until the host activity calls setCurrentNavState, and nothing is highlighted
	 * until then.
	 */
	private int mNavState = NAV_STATE_NONE;
	private View mView;
	private UserNavView mUserHeader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.nav_drawer, container, false);
		mUserHeader = (UserNavView) mView.findViewById(R.id.navUserHeader);

		for (int id : ITEM_IDS) {
			mView.findViewById(id).setOnClickListener(this);
		}

		// setCurrentNavState may have run before the view existed, so the saved state is applied
		// here.
		updateUser();
		updateSelection();
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		EventManager.getInstance().registerForUpdates(this);
		// Sign-in state may have changed while the screen was hidden.
		updateUser();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventManager.getInstance().unregisterForUpdates(this);
	}

	/**
	 * Marks the entry of the screen that holds this drawer: NAV_STATE_HOME, _PROFILE, _TRACK or
	 * _GIVE.
	 */
	public void setCurrentNavState(int state) {
		mNavState = state;
		updateSelection();
	}

	private int getNavState(int itemId) {
		switch (itemId) {
			case R.id.navHome:
				return NAV_STATE_HOME;
			case R.id.navUserHeader:
				return NAV_STATE_PROFILE;
			case R.id.navTrack:
				return NAV_STATE_TRACK;
			case R.id.navGive:
				return NAV_STATE_GIVE;
			default:
				return NAV_STATE_NONE;
		}
	}

	private void updateSelection() {
		// No view yet: mNavState is kept, and onCreateView applies it later.
		if (mView == null) {
			return;
		}
		for (int id : ITEM_IDS) {
			int state = getNavState(id);
			// Example: with mNavState NAV_STATE_TRACK, only navTrack is selected. Entries that map
			// to NAV_STATE_NONE are never selected, even when mNavState is NAV_STATE_NONE.
			mView.findViewById(id).setSelected(state != NAV_STATE_NONE && state == mNavState);
		}
	}

	/**
	 * A signed-in user gets the profile header and log out; an anonymous user gets sign in.
	 */
	private void updateUser() {
		if (mView == null) {
			return;
		}
		boolean anonymous = SessionManager.getInstance().isUserAnonymous();
		mUserHeader.setVisibility(anonymous ? View.GONE : View.VISIBLE);
		mView.findViewById(R.id.navSignIn).setVisibility(anonymous ? View.VISIBLE : View.GONE);
		mView.findViewById(R.id.navLogOut).setVisibility(anonymous ? View.GONE : View.VISIBLE);
		if (!anonymous) {
			mUserHeader.setUser(SessionManager.getInstance().getCurrentUser());
		}
	}

	@Override
	public void onClick(View v) {
		// Posted before any check, so the drawer closes even when the tap opens nothing.
		EventManager.getInstance().postEvent(new NavDrawerClickEvent());

		int id = v.getId();
		int state = getNavState(id);
		// Example: on the home screen, mNavState is NAV_STATE_HOME, so tapping Home stops here and
		// leaves only the close.
		if (state != NAV_STATE_NONE && state == mNavState) {
			return;
		}

		Activity act = getActivity();
		YDNavController nav = YDNavController.getInstance();
		switch (id) {
			case R.id.navHome:
				nav.openHome(act);
				break;
			case R.id.navUserHeader:
				nav.openMyProfile(act);
				break;
			case R.id.navWishlist:
				nav.openWishlist(act);
				break;
			case R.id.navGive:
				nav.openGiveItem(act);
				break;
			case R.id.navTrack:
				// This call is the only one here that takes no activity.
				nav.openOutboundFulfillments();
				break;
			case R.id.navLikes:
				nav.openLikes(act);
				break;
			case R.id.navFollowing:
				nav.openLikedPeople(act);
				break;
			case R.id.navInvite:
				nav.openInviteFriends(act);
				break;
			case R.id.navPromoCode:
				nav.openPromoCode(act);
				break;
			case R.id.navAccount:
				nav.openAccountSettings(act);
				break;
			case R.id.navHelp:
				// Help is the only entry that starts an activity directly instead of going through
				// YDNavController.
				act.startActivity(new Intent(act, HelpActivity.class));
				break;
			case R.id.navWishSuggestions:
				nav.openWishSuggestions(act);
				break;
			case R.id.navRelevance:
				nav.openRelevance(act);
				break;
			case R.id.navSignIn:
				nav.openLoginFlow(act);
				break;
			case R.id.navLogOut:
				// Logout is only requested here; whichever subscriber receives the event performs
				// it.
				EventManager.getInstance().postEvent(new LogoutRequestEvent());
				break;
		}
	}

	@Subscribe
	public void onUserLogin(UserLoginEvent event) {
		// The header and the sign in and log out entries follow the new session.
		updateUser();
	}

	@Subscribe
	public void onUserLogout(UserLogoutEvent event) {
		updateUser();
	}

	@Subscribe
	public void onUserUpdated(UserUpdatedEvent event) {
		updateUser();
	}
}
