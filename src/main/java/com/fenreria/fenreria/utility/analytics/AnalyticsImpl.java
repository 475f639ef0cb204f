package com.fenreria.fenreria.utility.analytics;

import android.content.Context;

import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.model.Wish;

import java.util.Date;

/**
 * Common contract for the analytics backends. Each method reports one app event or session change
 * to a single service. A backend may leave any method empty, so a caller cannot rely on every
 * backend recording a given event. The Posting, User and Wish arguments are part of the signature
 * only; no shown backend reads them. pause and resume should be called as a pair from the caller's
 * lifecycle.
 */
public interface AnalyticsImpl {

	/**
	 * Tracks a visit.
	 *
	 * @param context The applicable context
	 */
	public void trackVisit(Context context);

	/**
	 * Tracks a registration.
	 *
	 * @param context The applicable context
	 */
	public void trackRegister(Context context);

	/**
	 * Tracks a verification.
	 *
	 * @param context The applicable context
	 */
	public void trackVerify(Context context);

	/**
	 * Tracks when an item was posted.
	 *
	 * @param context The applicable context
	 */
	public void trackPost(Context context, Posting item);

	/**
	 * Tracks when a user claims an item.
	 *
	 * @param context The applicable context
	 */
	public void trackClaim(Context context, Posting item);

	/**
	 * Tracks when an item has been successfully transacted.
	 *
	 * @param context The applicable context
	 */
	public void trackTransact(Context context, Posting item);

	/**
	 * Tracks when a user views an item.
	 *
	 * @param context The applicable context
	 */
	public void trackItemViewed(Context context, Posting item);

	/**
	 * Tracks when a user likes an item.
	 *
	 * @param context The applicable context
	 */
	public void trackItemLiked(Context context, Posting item);

	/**
	 * Tracks when a user logs in.
	 *
	 * @param context The applicable context
	 */
	public void trackLogin(Context context);

	/**
	 * Tracks when a user logs out.
	 *
	 * @param context The applicable context
	 */
	public void trackLogout(Context context);

	/**
	 * Tracks when a user follows a user.
	 *
	 * @param context The applicable context
	 * @param user    The user that was followed
	 */
	public void trackFollow(Context context, User user);

	/**
	 * Tracks a wish.
	 *
	 * @param context The applicable context
	 * @param wish    The wish
	 */
	public void trackWish(Context context, Wish wish);

	/**
	 * Tracks when a user has successfully primed his or her relevance.
	 *
	 * @param context The applicable context
	 */
	public void trackRelevancePrimed(Context context);

	/**
	 * Tracks when a user uses a promotion code.
	 *
	 * @param context The applicable context
	 */
	public void trackPromoCode(Context context);

	/**
	 * Sets the user's date of joining.
	 *
	 * @param date The user's date of joining
	 */
	public void setJoinedAtDate(Date date);

	/**
	 * Clears the previously set date of joining.
	 */
	public void clearJoinedAtDate();

	/**
	 * To be called when an activity or application is paused.
	 *
	 * @param caller The applicable activity or application
	 */
	public void pause(final Context caller);

	/**
	 * To be called when an activity or application resumes.
	 *
	 * @param caller The applicable activity or application
	 */
	public void resume(final Context caller);

}
