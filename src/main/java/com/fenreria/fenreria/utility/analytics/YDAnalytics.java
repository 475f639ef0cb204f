/*
 * A process-wide singleton that sends the app's analytics events to several back ends. Some
 * methods loop over the list of AnalyticsImpl delegates built in the constructor. Others call the
 * Segment client and Amplitude directly, sending the same event name and property to both.
 * initialize(app) must run before getInstance() returns anything other than null.
 * registerAnalytics must also succeed before identifyAnalytics does anything, because it reads the
 * static Segment client that registerAnalytics stores. Each direct back-end call sits in its own
 * try block, so a failure in one normally does not stop the other.
 */
package com.fenreria.fenreria.utility.analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.segment.analytics.Analytics;
import com.segment.analytics.AnalyticsContext;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.model.Wish;
import com.fenreria.fenreria.utility.EventManager;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class YDAnalytics {

	private static void Log(String msg, Object...args){
		android.util.Log.d("YDAnalytics", String.format(msg, args));
	}

	/**
	 * Set only by initialize; it stays null, and getInstance returns null, until initialize has
	 * run.
	 */
	private static YDAnalytics instance;
	/**
	 * The Segment client built by registerAnalytics; identifyAnalytics treats null here as not yet
	 * registered and does nothing.
	 */
	private static Analytics analytics;
	/**
	 * Only the first call creates the instance; later calls, even with a different Application,
	 * leave the existing one in place.
	 */
	public static void initialize(Application app) {
		if (instance == null) {
			instance = new YDAnalytics(app);
		}
	}

	public static YDAnalytics getInstance() {
		return instance;
	}

	private Application app;
	/**
	 * Builds the delegate list in a fixed order, and every fan-out method below visits the
	 * delegates in that order. The instance is handed to EventManager as a listener here, so
	 * registration happens once, on the single construction done by initialize.
	 */
	private YDAnalytics(Application _app) {
		this.app = _app;
		implementations = new ArrayList<AnalyticsImpl>();
		implementations.add(new FacebookImpl(app));
		implementations.add(new LocalyticsImpl(app));
		implementations.add(new GoogleImpl(app));
		EventManager.getInstance().registerForUpdates(this);
	}

	/**
	 * Filled in the constructor and not reassigned afterwards; it is the only route by which
	 * delegate-based methods reach the AnalyticsImpl objects.
	 */
	private List<AnalyticsImpl> implementations;

	/**
	 * The two setup steps are in separate try blocks, so Amplitude is still initialised when
	 * building or installing the Segment client throws. Both keys come from string resources, and
	 * failures are only logged.
	 */
	public void registerAnalytics(Context context) {
		try {
			analytics = new Analytics.Builder(context, context.getString(R.string.segment_key)).build();
			// Resets the new client before it becomes the singleton that later
			// Analytics.with(context) calls return.
			analytics.reset();
			Analytics.setSingletonInstance(analytics);

		}
		catch (Exception e){
			Log.i("Fenreria Error","Analytics " + e.toString());
		}

		try {
			// enableForegroundTracking needs an Application, so the app context is cast. If the
			// cast fails, the catch below logs the error.
			Application myApp = (Application) FenreriaApp.getAppContext();

			Amplitude.getInstance().initialize(context, context.getString(R.string.amplitude_key)).enableForegroundTracking(myApp);
		}
		catch (Exception e){
			Log.i("Fenreria Error","Analytics " + e.toString());
		}
	}

	public void identifyAnalytics(Context context) {
		try {
			if (analytics != null) {
				AnalyticsContext analyticsContext = analytics.getAnalyticsContext();
				String anonymousId = analyticsContext.traits().anonymousId();
				Branch branch = Branch.getInstance(context);


				if (SessionManager.getInstance().isUserLoggedIn()) {

					// Segment is first identified with the anonymous id and then with the email
					// plus an email trait, so the email is the last user id it receives.
					Analytics.with(context).identify(anonymousId);
					Analytics.with(context).identify(SessionManager.getInstance().getCurrentUser().getEmail(), new Traits().putEmail(SessionManager.getInstance().getCurrentUser().getEmail()), null);

					Amplitude.getInstance()
							.setUserId(SessionManager.getInstance().getCurrentUser().getEmail());

					branch.setIdentity(SessionManager.getInstance().getCurrentUser().getEmail());
				} else {
					Analytics.with(context).identify(anonymousId);

					Amplitude.getInstance()
							.setUserId(anonymousId);

					branch.setIdentity(anonymousId);
				}
			}
		}
		catch (Exception e){
			Log.i("Fenreria Error","Analytics " + e.toString());
		}
	}

	/**
	 * Forwards the lifecycle pause to every delegate in list order. No try block is used here, so
	 * a delegate's exception reaches the caller.
	 */
	public void pause(Context context){
		for(AnalyticsImpl impl : implementations){
			impl.pause(context);
		}
	}

	/**
	 * Mirror of pause for the resume lifecycle step.
	 */
	public void resume(Context context){
		for(AnalyticsImpl impl : implementations){
			impl.resume(context);
		}
	}

	/*
			Add var for each event in lists
	 */

	private final String shopFeedsView = "Shop - Feeds View";
	private final String shopItemDetailView = "Shop - Item Detail View";
	private final String shopItemGetView = "Shop - Item Get It View";
	private final String shopItemCheckoutView = "Shop - Item Checkout View";
	private final String shopCollectionCatView = "Shop - Collection/Category View";
	private final String wishesView = "Wishes View";
	private final String giveView = "Give View";
	private final String activityView = "Activity View";
	private final String profileView = "Profile View";
	private final String loginView = "Login View";
	private final String registerView = "Register View";
	private final String introView = "Intro View";
	private final String postFirstView = "Exp - Post First Modal View";
	private final String refPageView = "Referral Page View";

	private final String screenProperty = "screen";

	/**
	 * Both back ends are inside one outer try. A JSONException from building the Amplitude
	 * properties is ignored silently, while any other failure is logged by the outer catch. The
	 * screen property is sent as an empty string.
	 */
	public void trackItemDetail(Context context){

		try {
			Analytics.with(context).screen(null, shopItemDetailView, new Properties().putValue(screenProperty, ""));

			try {
				JSONObject eventProperties = new JSONObject();
				eventProperties.put(screenProperty, "");
				Amplitude.getInstance().logEvent(shopItemDetailView, eventProperties);
			} catch (JSONException ex) {

			}
		}
		catch (Exception e){
			Log.i("Fenreria Error","Analytics " + e.toString());
		}
	}

	/**
	 * Segment failures are swallowed without a log. Only JSONException is caught around the
	 * Amplitude call, so other exceptions from it reach the caller.
	 */
	public void trackFeedsView(Context context, String viewOn){
		try {
			Analytics.with(context).screen(null, shopFeedsView, new Properties().putValue(screenProperty, viewOn));
		}
		catch (Exception e){
		}

		try {
			JSONObject eventProperties = new JSONObject();
			eventProperties.put(screenProperty, viewOn);
			Amplitude.getInstance().logEvent(shopFeedsView, eventProperties);
		}
		catch (JSONException e){
			Log.i("Fenreria Error","Analytics " + e.toString());
		}

	}

	/**
	 * Uses the same screen name as trackCollection, and the two are told apart only by the
	 * property key, "department" here versus "collection".
	 */
	public void trackDepartment(Context context, String viewOn){

		try {
			Analytics.with(context).screen(null, shopCollectionCatView, new Properties().putValue("department", viewOn));
		}
		catch (Exception e){
		}


		try {
			JSONObject eventProperties = new JSONObject();
			eventProperties.put("department", viewOn);
			Amplitude.getInstance().logEvent(shopCollectionCatView, eventProperties);
		}
		catch (JSONException e){
			Log.i("Fenreria Error","Analytics " + e.toString());
		}

	}

	/**
	 * Same screen name as trackDepartment, but the value is stored under "collection", and a
	 * Segment failure is logged rather than ignored.
	 */
	public void trackCollection(Context context, String viewOn){
		try {
			Analytics.with(context).screen(null, shopCollectionCatView, new Properties().putValue("collection", viewOn));
		}
		catch (Exception e){
			Log.i("Fenreria Error","Analytics " + e.toString());
		}

		try {
			JSONObject eventProperties = new JSONObject();
			eventProperties.put("collection", viewOn);
			Amplitude.getInstance().logEvent(shopCollectionCatView, eventProperties);
		}
		catch (JSONException e){
			Log.i("Fenreria Error","Analytics " + e.toString());
		}

	}

	/**
	 * Both back ends receive viewOn under the shared screen property key, and failures in either
	 * block are logged.
	 */
	public void trackProfileView(Context context, String viewOn){

		try {
			Analytics.with(context).screen(null, profileView, new Properties().putValue(screenProperty, viewOn));
		}
		catch (Exception e){
			Log.i("Fenreria Error","Analytics " + e.toString());
		}


		try {
			JSONObject eventProperties = new JSONObject();
			eventProperties.put(screenProperty, viewOn);
			Amplitude.getInstance().logEvent(profileView, eventProperties);
		}
		catch (JSONException e){
			Log.i("Fenreria Error","Analytics " + e.toString());
		}

	}

	/**
	 * Same two-step pattern as trackProfileView, using the wishes screen name.
	 */
	public void trackWishSeg(Context context, String viewOn){
		try {
			Analytics.with(context).screen(null, wishesView, new Properties().putValue(screenProperty, viewOn));
		}
		catch (Exception e){
			Log.i("Fenreria Error","Analytics " + e.toString());
		}


		try {
			JSONObject eventProperties = new JSONObject();
			eventProperties.put(screenProperty, viewOn);
			Amplitude.getInstance().logEvent(wishesView, eventProperties);
		}
		catch (JSONException e){
			Log.i("Fenreria Error","Analytics " + e.toString());
		}

	}

	/**
	 * Same two-step pattern as trackProfileView, using the activity screen name.
	 */
	public void trackAcvitityView(Context context, String viewOn){
		try {
			Analytics.with(context).screen(null, activityView, new Properties().putValue(screenProperty, viewOn));
		}
		catch (Exception e){
			Log.i("Fenreria Error","Analytics " + e.toString());
		}

		try {
			JSONObject eventProperties = new JSONObject();
			eventProperties.put(screenProperty, viewOn);
			Amplitude.getInstance().logEvent(activityView, eventProperties);
		}
		catch (JSONException e){
			Log.i("Fenreria Error","Analytics " + e.toString());
		}

	}

	/**
	 * Errors from both back ends are discarded without logging, and the screen property is always
	 * an empty string.
	 */
	public void screenShopGetIt(Context context){

		try {
			Analytics.with(context).screen(null, shopItemGetView, new Properties().putValue(screenProperty, ""));
		}
		catch (Exception e){
		}

		try {
			JSONObject eventProperties = new JSONObject();
			eventProperties.put(screenProperty, "");
			Amplitude.getInstance().logEvent(shopItemGetView, eventProperties);
		}
		catch (JSONException e){
		}
	}

	public void screenGive(Context context){
		try {
			Analytics.with(context).screen(null, giveView, new Properties().putValue(screenProperty, ""));
		}
		catch (Exception e){
		}

		try {
			JSONObject eventProperties = new JSONObject();
			eventProperties.put(screenProperty, "");
			Amplitude.getInstance().logEvent(giveView, eventProperties);
		}
		catch (JSONException e){
		}
	}

	/**
	 * A plain click event with no properties. Both blocks catch every Exception silently, so this
	 * method never throws.
	 */
	public void trackGive(Context context){
		try {
			Analytics.with(context).track("Clicked - Give Something");
		}
		catch (Exception e){
		}
		try {
			Amplitude.getInstance().logEvent("Clicked - Give Something");
		}
		catch (Exception e){
		}
	}

	public void trackSaveForLater(Context context){
		try {
			Analytics.with(context).track("Clicked - Save for Later");
		}
		catch (Exception e){
		}
		try {
			Amplitude.getInstance().logEvent("Clicked - Save for Later");
		}
		catch (Exception e){
		}
	}

	/**
	 * The two back ends get different shapes. Segment receives key "added" with a null value,
	 * while Amplitude receives key "Bundle" with value "added", both under event name "Bundle".
	 */
	public void trackAddBundle(Context context){
		try {
			Analytics.with(context).track("Bundle", new Properties().putValue("added", null));
		}
		catch (Exception e){
		}
		try {

			JSONObject eventProperties = new JSONObject();
			eventProperties.put("Bundle", "added");
			Amplitude.getInstance().logEvent("Bundle", eventProperties);
		}
		catch (JSONException e){
		}
	}

	/**
	 * Counterpart of trackAddBundle: Segment gets key "removed" with a null value, and Amplitude
	 * gets "Bundle" set to "removed".
	 */
	public void trackRemoveBundle(Context context){
		try {
			Analytics.with(context).track("Bundle", new Properties().putValue("removed", null));
		}
		catch (Exception e){
		}

		try {
			JSONObject eventProperties = new JSONObject();
			eventProperties.put("Bundle", "removed");
			Amplitude.getInstance().logEvent("Bundle", eventProperties);
		}
		catch (JSONException e){
		}
	}

	public void trackNotifRec(Context context){
		try {
			Analytics.with(context).track("Notif Received");
		}
		catch (Exception e){
		}
		try {
			Amplitude.getInstance().logEvent("Notif Received");
		}
		catch (Exception e){
		}
	}

	/**
	 * The flag is stored as a boolean under "bundle" in both back ends, for example bundle=true
	 * for a bundled claim.
	 */
	public void trackClaimed(Context context, boolean isBundle){
		try {
			Analytics.with(context).track("Claimed", new Properties().putValue("bundle", isBundle));
		}
		catch (Exception e){
		}

		try {
			JSONObject eventProperties = new JSONObject();
			eventProperties.put("bundle", isBundle);
			Amplitude.getInstance().logEvent("Claimed", eventProperties);
		}
		catch (JSONException e){
		}
	}

	public void trackGetIt(Context context){
		try {
			Analytics.with(context).track("Clicked - Get It");
		}
		catch (Exception e){
		}
		try {
			Amplitude.getInstance().logEvent("Clicked - Get It");
		}
		catch (Exception e){
		}
	}

	public void trackConfirmPurchase(Context context){
		try {
			Analytics.with(context).track("Clicked - Confirm Purchase");
		}
		catch (Exception e){
		}
		try {
			Amplitude.getInstance().logEvent("Clicked - Confirm Purchase");
		}
		catch (Exception e){
		}
	}

	// Analytics events
	public void trackVisit(Context context) {
		// Delegate-only event: no direct Segment or Amplitude call is made.
		for(AnalyticsImpl impl : implementations){
			impl.trackVisit(context);
		}
	}

	/**
	 * Runs every delegate's trackRegister first, outside any try, and then records the register
	 * screen in Segment and Amplitude with where as the screen property.
	 */
	public void screenRegister(Context context, String where) {
		for(AnalyticsImpl impl : implementations){
			impl.trackRegister(context);
		}

		try {
			Analytics.with(context).screen(null, registerView, new Properties().putValue(screenProperty, where));
		}
		catch (Exception e){
		}

		try {
			JSONObject eventProperties = new JSONObject();
			eventProperties.put(screenProperty, where);
			Amplitude.getInstance().logEvent(registerView, eventProperties);
		}
		catch (JSONException e){
		}
	}
	/**
	 * Click event for the register button; unlike screenRegister, it does not notify the
	 * delegates.
	 */
	public void trackRegister(Context context){
		try {
			Analytics.with(context).track("Clicked - Register");
		}
		catch (Exception e){
		}
		try {
			Amplitude.getInstance().logEvent("Clicked - Register");
		}
		catch (Exception e){
		}
	}

	/**
	 * pageOn goes in as a number, not a string, so page 2 is sent as screen=2 to both back ends.
	 */
	public void trackIntro(Context context,int pageOn){
		try {
			Analytics.with(context).screen(null, introView, new Properties().putValue(screenProperty, pageOn));
		}
		catch (Exception e){
		}

		try {
			JSONObject eventProperties = new JSONObject();
			eventProperties.put(screenProperty, pageOn);
			Amplitude.getInstance().logEvent(introView, eventProperties);
		}
		catch (JSONException e){
		}
	}

	/**
	 * The cohort value is stored under "versionId" on the post-first screen event in both back
	 * ends.
	 */
	public void TrackPostFirstView(Context context, String cohortVal){

		try {
			Analytics.with(context).screen(null, postFirstView, new Properties().putValue("versionId", cohortVal));
		}
		catch (Exception e){
		}

		try {
			JSONObject eventProperties = new JSONObject();
			eventProperties.put("versionId", cohortVal);
			Amplitude.getInstance().logEvent(postFirstView, eventProperties);
		}
		catch (JSONException e){
		}
	}

	/**
	 * deliveryMethod is attached under "delivery" to the same click event name in both back ends.
	 */
	public void trackCheckout(Context context, String deliveryMethod){
		try {
			Analytics.with(context).track("Clicked - Check Out", new Properties().putValue("delivery", deliveryMethod));
		}
		catch (Exception e){
		}
		try {
			JSONObject eventProperties = new JSONObject();
			eventProperties.put("delivery", deliveryMethod);
			Amplitude.getInstance().logEvent("Clicked - Check Out", eventProperties);
		}
		catch (JSONException e){
		}
	}

	/**
	 * Screen event with no properties, sent to both back ends.
	 */
	public void screenCheckout(Context context){
		try {
			Analytics.with(context).screen(null, shopItemCheckoutView);
		}
		catch (Exception e){
		}
		try {
			Amplitude.getInstance().logEvent(shopItemCheckoutView);
		}
		catch (Exception e){
		}
	}

	/**
	 * Delegate-only event.
	 */
	public void trackVerify(Context context) {
		for(AnalyticsImpl impl : implementations){
			impl.trackVerify(context);
		}
	}

	/**
	 * Each delegate receives trackPost and then trackTransact for the same item before the next
	 * delegate is called.
	 */
	public void trackPost(Context context, Posting item) {
		for(AnalyticsImpl impl : implementations){
			impl.trackPost(context, item);
			impl.trackTransact(context, item);
		}
	}

	/**
	 * Same per-delegate pairing as trackPost, with trackClaim followed by trackTransact.
	 */
	public void trackClaim(Context context, Posting item) {
		for(AnalyticsImpl impl : implementations){
			impl.trackClaim(context, item);
			impl.trackTransact(context, item);
		}
	}

	/**
	 * Delegate-only event for viewing an item.
	 */
	public void trackItemViewed(Context context, Posting item) {
		for(AnalyticsImpl impl : implementations){
			impl.trackItemViewed(context, item);
		}
	}

	/**
	 * Delegate-only event for liking an item.
	 */
	public void trackItemLiked(Context context, Posting item) {
		for(AnalyticsImpl impl : implementations){
			impl.trackItemLiked(context, item);
		}
	}

	/**
	 * Notifies the delegates through trackLogin, then records the login screen. Segment gets an
	 * empty screen property, while Amplitude gets the bare event with no properties.
	 */
	public void screenLogin(Context context){
		for(AnalyticsImpl impl : implementations){
			impl.trackLogin(context);
		}
		try {
			Analytics.with(context).screen(null, loginView, new Properties().putValue(screenProperty, ""));
		}
		catch (Exception e){
		}

		try {
			Amplitude.getInstance().logEvent(loginView);
		}
		catch (Exception e){
		}
	}

	/**
	 * Click event for the login button; the delegates are not notified.
	 */
	public void trackLogin(Context context){
		try {
			Analytics.with(context).track("Clicked - Login");
		}
		catch (Exception e){
		}
		try {
			Amplitude.getInstance().logEvent("Clicked - Login");
		}
		catch (Exception e){
		}
	}

	/**
	 * Notifies every delegate first, then sends "Logged Out" to Segment and then to Amplitude.
	 */
	public void trackLogout(Context context) {
		for(AnalyticsImpl impl : implementations){
			impl.trackLogout(context);
		}
		Analytics.with(context).track("Logged Out");

		try {
			Amplitude.getInstance().logEvent("Logged Out");
		}
		catch (Exception e){
		}

	}

	/**
	 * Plain event with no properties; failures in either back end are ignored.
	 */
	public void trackSearch(Context context) {
		try {
			Analytics.with(context).track("Searched");
		}
		catch (Exception e){
		}

		try {
			Amplitude.getInstance().logEvent("Searched");
		}
		catch (Exception e){
		}

	}

	/**
	 * Plain event with no properties; failures in either back end are ignored.
	 */
	public void trackCreditCardEntered(Context context){
		try {
			Analytics.with(context).track("CC Entered");
		}
		catch (Exception e){
		}

		try {
			Amplitude.getInstance().logEvent("CC Entered");
		}
		catch (Exception e){
		}
	}

	/**
	 * Delegate-only event carrying the followed user.
	 */
	public void trackFollow(Context context, User user) {
		for(AnalyticsImpl impl : implementations){
			impl.trackFollow(context, user);
		}
	}

	/**
	 * Delegate-only event carrying the wish.
	 */
	public void trackWish(Context context, Wish wish) {
		for(AnalyticsImpl impl : implementations){
			impl.trackWish(context, wish);
		}
	}

	/**
	 * Delegate-only event with no extra data.
	 */
	public void trackRelevancePrimed(Context context) {
		for(AnalyticsImpl impl : implementations){
			impl.trackRelevancePrimed(context);
		}
	}

	/**
	 * Delegate-only event with no extra data.
	 */
	public void trackPromoCode(Context context) {
		for(AnalyticsImpl impl : implementations){
			impl.trackPromoCode(context);
		}
	}

	/**
	 * Hands the same Date argument to every delegate in list order.
	 */
	public void setJoinedAtDate(Date joinedAtDate) {
		for(AnalyticsImpl impl : implementations){
			impl.setJoinedAtDate(joinedAtDate);
		}
	}

	/**
	 * Clears the joined-at date on every delegate, undoing setJoinedAtDate.
	 */
	public void clearJoinedAtDate() {
		for(AnalyticsImpl impl : implementations){
			impl.clearJoinedAtDate();
		}
	}
}
