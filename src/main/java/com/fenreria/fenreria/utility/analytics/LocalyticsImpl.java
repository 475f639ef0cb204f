/*
 * Forwards tracked actions to Localytics. The constructor hooks Localytics into the application's
 * activity lifecycle and subscribes this object to the app's EventManager. Besides the direct
 * calls, the object then reacts to VisitStartedEvent by tagging a session summary. The join date
 * lives in a Localytics custom dimension: it is set as a formatted day and cleared with null.
 */
package com.fenreria.fenreria.utility.analytics;

import android.app.Application;
import android.content.Context;

import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.model.Wish;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.VisitStartedEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LocalyticsImpl implements AnalyticsImpl {

	/**
	 * Custom dimension slot holding the join date; set and clear must use the same index.
	 */
	private static final int DIM_JOINED_AT = 1;

	public LocalyticsImpl(final Application app) {
		// Localytics observes activity starts and stops through these callbacks; pause and resume
		// below add nothing to it.
		app.registerActivityLifecycleCallbacks(
				new LocalyticsActivityLifecycleCallbacks(app)
		);
		// Without this registration, onVisitStarted is never called.
		EventManager.getInstance().registerForUpdates(this);
	}

	@Override
	public void trackVisit(final Context context) {
		Localytics.tagEvent("Visit");
	}

	@Override
	public void trackRegister(final Context context) {
		Localytics.tagEvent("Register");
	}

	@Override
	public void trackVerify(final Context context) {
		Localytics.tagEvent("Verify");
	}

	@Override
	public void trackPost(final Context context, final Posting item) {
		Localytics.tagEvent("Post");
	}

	@Override
	public void trackClaim(final Context context, final Posting item) {
		Localytics.tagEvent("Claim");
	}

	@Override
	public void trackTransact(final Context context, final Posting item) {
		Localytics.tagEvent("Transact");
	}

	@Override
	public void trackItemViewed(Context context, Posting item) {

	}

	@Override
	public void trackItemLiked(Context context, Posting item) {

	}

	@Override
	public void trackLogin(Context context) {

	}

	@Override
	public void trackLogout(Context context) {

	}

	@Override
	public void trackFollow(Context context, User user) {

	}

	@Override
	public void trackWish(Context context, Wish wish) {

	}

	@Override
	public void trackRelevancePrimed(Context context) {

	}

	@Override
	public void trackPromoCode(Context context) {

	}

	@Override
	public void setJoinedAtDate(Date date) {
		// The pattern keeps year, month and day, with month and day zero-padded, in the device's
		// default time zone, so the time of day is dropped.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String d = format.format(date);

		Localytics.setCustomDimension(DIM_JOINED_AT, d);
	}

	@Override
	public void clearJoinedAtDate() {
		// Null clears whatever value is stored under the same dimension index.
		Localytics.setCustomDimension(DIM_JOINED_AT, null);
	}

	@Override
	public void pause(Context caller) {
	}

	@Override
	public void resume(Context caller) {
	}

	@Subscribe
	public void onVisitStarted(final VisitStartedEvent event) {
		// The event's visit id is sent as the single attribute visitUid of a SessionSummary event.
		final Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("visitUid", event.getVisitUid());
		Localytics.tagEvent("SessionSummary", attrs);
	}
}
