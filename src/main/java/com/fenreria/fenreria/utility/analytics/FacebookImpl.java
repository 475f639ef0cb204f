/*
 * Sends app events to the Facebook SDK's AppEventsLogger. Each implemented tracking method builds
 * a fresh logger for the context it is given and logs a fixed event name. Pause and resume tell
 * the SDK when the app leaves and returns to the foreground. No state is kept between calls, so
 * call order matters only for that pause and resume pair.
 */
package com.fenreria.fenreria.utility.analytics;

import android.app.Application;
import android.content.Context;

import com.facebook.AppEventsLogger;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.model.Wish;

import java.util.Date;

public class FacebookImpl implements AnalyticsImpl {

	/**
	 * The application is not kept; every call works only from the context passed to it.
	 */
	public FacebookImpl(final Application app) {}

	@Override
	public void trackVisit(final Context context) {
		final AppEventsLogger logger = AppEventsLogger.newLogger(context);
		logger.logEvent("Visit");
	}

	@Override
	public void trackRegister(final Context context) {
		final AppEventsLogger logger = AppEventsLogger.newLogger(context);
		logger.logEvent("Register");
	}

	@Override
	public void trackVerify(final Context context) {
		final AppEventsLogger logger = AppEventsLogger.newLogger(context);
		logger.logEvent("Verify");
	}

	@Override
	public void trackPost(Context context, Posting item) {
		final AppEventsLogger logger = AppEventsLogger.newLogger(context);
		// Only the event name is logged; the posting is not attached to the event.
		logger.logEvent("Post");
	}

	@Override
	public void trackClaim(Context context, Posting item) {
		final AppEventsLogger logger = AppEventsLogger.newLogger(context);
		logger.logEvent("Claim");
	}

	@Override
	public void trackTransact(Context context, Posting item) {
		final AppEventsLogger logger = AppEventsLogger.newLogger(context);
		logger.logEvent("Transact");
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
	public void setJoinedAtDate(Date date) {}

	@Override
	public void clearJoinedAtDate() {}

	@Override
	public void pause(final Context caller) {
		// Pairs with activateApp in resume; together they bracket the time the app spends in the
		// foreground for the SDK.
		AppEventsLogger.deactivateApp(caller);
	}

	@Override
	public void resume(final Context caller) {
		AppEventsLogger.activateApp(caller);
	}

}
