/*
 * Reports conversions to Google's AdWords conversion tracking. The constructor keeps the
 * Application behind a weak reference. Each implemented tracking method fetches it, then reports
 * one conversion under the shared conversion id and a label specific to that action. The context
 * passed to each method is not used, and if the application has been collected the report is
 * skipped without error.
 */
package com.fenreria.fenreria.utility.analytics;

import android.app.Application;
import android.content.Context;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.model.Wish;

import java.lang.ref.WeakReference;
import java.util.Date;

public class GoogleImpl implements AnalyticsImpl {

	/**
	 * Conversion id sent with every report; the actions differ only in the label passed beside it.
	 */
	private static final String GOOGLE_APP_ID = "YOUR_GOOGLE_CONVERSION_ID";
	/**
	 * Weak, so this object does not by itself keep the Application alive; it is read through get()
	 * before each report.
	 */
	private WeakReference<Application> mApp;

	public GoogleImpl(final Application app) {
		mApp = new WeakReference<Application>(app);
	}

	@Override
	public void trackVisit(final Context context) {
		final Application app = mApp.get();
		// get() returns null once the Application is no longer reachable, and then nothing is
		// reported.
		if (app != null) {
			// The value "0.00" records no monetary amount, and true marks the conversion as
			// repeatable, so it is counted each time and not once per install.
			AdWordsConversionReporter.reportWithConversionId(
					app, GOOGLE_APP_ID, "YOUR_VISIT_CONVERSION_LABEL", "0.00", true
			);
		}
	}

	@Override
	public void trackRegister(final Context context) {
		final Application app = mApp.get();
		if (app != null) {
			AdWordsConversionReporter.reportWithConversionId(
					app, GOOGLE_APP_ID, "YOUR_REGISTER_CONVERSION_LABEL", "0.00", true
			);
		}
	}

	@Override
	public void trackVerify(final Context context) {
		final Application app = mApp.get();
		if (app != null) {
			AdWordsConversionReporter.reportWithConversionId(
					app, GOOGLE_APP_ID, "YOUR_VERIFY_CONVERSION_LABEL", "0.00", true
			);
		}
	}

	/**
	 * The posting is not used; a post is reported like the other actions, with zero value.
	 */
	@Override
	public void trackPost(final Context context, final Posting item) {
		final Application app = mApp.get();
		if (app != null) {
			AdWordsConversionReporter.reportWithConversionId(
					app, GOOGLE_APP_ID, "YOUR_POST_CONVERSION_LABEL", "0.00", true
			);
		}
	}

	@Override
	public void trackClaim(final Context context, final Posting item) {
		final Application app = mApp.get();
		if (app != null) {
			AdWordsConversionReporter.reportWithConversionId(
					app, GOOGLE_APP_ID, "YOUR_CLAIM_CONVERSION_LABEL", "0.00", true
			);
		}
	}

	@Override
	public void trackTransact(final Context context, final Posting item) {
		final Application app = mApp.get();
		if (app != null) {
			AdWordsConversionReporter.reportWithConversionId(
					app, GOOGLE_APP_ID, "YOUR_TRANSACT_CONVERSION_LABEL", "0.00", true
			);
		}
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

	}

	@Override
	public void clearJoinedAtDate() {

	}

	@Override
	public void pause(Context caller) {
	}

	@Override
	public void resume(Context caller) {
	}

}
