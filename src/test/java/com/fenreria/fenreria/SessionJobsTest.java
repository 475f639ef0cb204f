/*
 * Robolectric tests for the login gate, log-out, session persistence across simulated process
 * restarts, link and push handling, and the credits popup. Each test starts the launcher through
 * AppTestCase helpers, reads the intents an activity recorded through its shadow, builds the next
 * screen from them, and hands results back with receiveResult as the system would. gate reads the
 * for-result start of SignupActivity and empties that activity's start queue, so later assertions
 * see only new starts. restartProcess clears singletons and reruns Application.onCreate while
 * keeping the files dir, so the saved sessionData decides whether the next startApp is restored or
 * anonymous.
 */
package com.fenreria.fenreria;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fenreria.fenreria.activity.DetailsActivity;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.activity.LoginActivity;
import com.fenreria.fenreria.activity.MyProfileActivity;
import com.fenreria.fenreria.activity.MyWishesActivity;
import com.fenreria.fenreria.activity.SignupActivity;
import com.fenreria.fenreria.activity.SubdepartmentActivity;
import com.fenreria.fenreria.activity.TourActivity;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.GcmIntentService;
import com.fenreria.fenreria.views.YRDPopup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login gate, log out, session restore, deep links, push, credits popup.
 */
public class SessionJobsTest extends AppTestCase {

    private static final String ANN = "ann@example.com";
    private static final String CY = "cy@example.com";

    // ------------------------------------------------------------------ login gate

    @Test
    public void loginGateOpensTheProtectedScreenAfterSigningIn() throws Exception {
        // home() has already popped the tour start, so the next start read from home is the gate.
        HomeActivity home = home();
        home.findViewById(R.id.navWishlist).performClick();
        IntentForResult gate = gate(home);
        // Home is paused as it would be under the gate and resumed only after the results come
        // back, so it handles them as a returning screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);

        ActivityController<SignupActivity> gateScreen = Robolectric.buildActivity(SignupActivity.class, gate.intent).setup();
        SignupActivity signup = gateScreen.get();
        // The signup screen's login button starts LoginActivity normally, not for a result.
        signup.findViewById(R.id.loginButton).performClick();
        Intent loginIntent = shadowOf(signup).getNextStartedActivity();
        gateScreen.pause();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        type(login, R.id.emailEntry, ANN);
        type(login, R.id.passwordEntry, "password123");
        login.findViewById(R.id.loginButton).performClick();
        waitUntil("the login screen to close", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Results are chained back from login to signup, which finishes with its own code, then
        // from signup to home. Home then starts the parked MyWishesActivity.
        shadowOf(signup).receiveResult(loginIntent, Activity.RESULT_OK, null);
        assertTrue(signup.isFinishing());
        shadowOf(home).receiveResult(gate.intent, shadowOf(signup).getResultCode(), null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertStarted(home, MyWishesActivity.class);
        assertEquals(server.userId(ANN), SessionManager.getInstance().getCurrentUser().getId());
        // Home, back in front after the sign-in, shows the signed-in user's tabs.
        waitUntil("the user's tabs", () -> home.findViewById(R.id.titleStrip).getVisibility() == View.VISIBLE);
    }

    @Test
    public void closingTheLoginGateDropsTheParkedScreen() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.navWishlist).performClick();
        // A cancelled gate must clear the wishlist request that was waiting on it.
        shadowOf(home).receiveResult(gate(home).intent, Activity.RESULT_CANCELED, null);

        // A later sign-in from the drawer must not open the wishlist the user backed out of.
        home.findViewById(R.id.navSignIn).performClick();
        IntentForResult signIn = gate(home);
        logIn(ANN);
        shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        // After the later successful sign-in, null shows that nothing parked was started.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ log out

    @Test
    public void logOutFromTheDrawerClearsTheSessionAndShowsHome() throws Exception {
        HomeActivity home = home();
        logIn(ANN);
        home.findViewById(R.id.navUserHeader).performClick();
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The session file exists only once a log-in has been saved.
        assertTrue(sessionFile().exists());

        profile.findViewById(R.id.navLogOut).performClick();
        waitUntil("the logout", () -> SessionManager.getInstance().isUserAnonymous());
        assertStarted(profile, HomeActivity.class);
        // Log-out leaves an empty token, deletes the saved file, and has the app request a second
        // anonymous token, the first coming at start.
        assertEquals("", SessionManager.getInstance().getV2SessionToken());
        assertFalse(sessionFile().exists());
        waitUntil("a new anonymous token", () -> server.anonymousTokens() == 2);
        // The profile's drawer switches back to showing sign-in instead of log-out.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.navSignIn).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.navLogOut).getVisibility());
    }

    // ------------------------------------------------------------------ session restore

    @Test
    public void aSecondStartRestoresTheCachedSession() throws Exception {
        HomeActivity first = home();
        logIn(CY);
        first.finish();

        // false keeps the same server, which still knows the session, so the restored session is
        // refreshed exactly once.
        restartProcess(false);
        HomeActivity second = startApp();
        waitUntil("the refreshed session", () -> SessionManager.getInstance().getCurrentUser() != null
                && server.sessionRefreshes() == 1);
        assertEquals(server.userId(CY), SessionManager.getInstance().getCurrentUser().getId());
        // "100" is CY's balance on the server, while an anonymous start shows "25", as the next
        // tests assert.
        assertEquals("100", credits(second));
        assertEquals(View.VISIBLE, second.findViewById(R.id.navLogOut).getVisibility());
    }

    @Test
    public void aSessionTheServerNoLongerKnowsIsClosedOnStart() throws Exception {
        home();
        logIn(CY);

        // A fresh server rejects the saved session, so the app deletes the file and starts
        // anonymous.
        restartProcess(true);
        HomeActivity second = startApp();
        waitUntil("the anonymous start", () -> SessionManager.getInstance().isUserAnonymous()
                && !sessionFile().exists());
        assertEquals("25", credits(second));
    }

    @Test
    public void aSessionFileCutShortStartsAnonymous() throws Exception {
        home();
        logIn(CY);
        // Pending requests are let finish so the session file is fully written before it is read.
        // A 200-byte file, for example, is then cut to 100 bytes.
        letRequestsLand();
        // The app was killed while it wrote its session: half of the file is left.
        byte[] whole = Files.readAllBytes(sessionFile().toPath());
        Files.write(sessionFile().toPath(), Arrays.copyOf(whole, whole.length / 2));

        restartProcess(false);
        HomeActivity second = startApp();
        // This is checked right after start with no wait, so the truncated file is rejected while
        // the app is still starting up.
        assertTrue(SessionManager.getInstance().isUserAnonymous());
        assertEquals("25", credits(second));
    }

    // ------------------------------------------------------------------ deep links

    @Test
    public void deepLinksOpenAnItemAndADepartment() throws Exception {
        // Home is started from a view intent instead of the launcher and forwards the item link to
        // DetailsActivity.
        HomeActivity home = startHome(view("fenreria://postings/itm_2"));
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        DetailsActivity item = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
        waitUntil("the item", () -> hasText(item.getWindow().getDecorView(), "Red running shoes"));

        // Still anonymous, with the app running: the link opens at once.
        newIntent(home, view("fenreria://departments/women/shoes"));
        Intent dept = shadowOf(home).getNextStartedActivity();
        assertEquals(SubdepartmentActivity.class.getName(), dept.getComponent().getClassName());
        // The department and subdepartment path segments arrive as extras under the nav
        // controller's keys.
        assertEquals("women", dept.getStringExtra(YDNavController.INTENT_EXTRA_DEPARTMENT));
        assertEquals("shoes", dept.getStringExtra(YDNavController.INTENT_EXTRA_SUB_DEPARTMENT));
    }

    @Test
    public void aWishlistLinkWaitsBehindTheLoginGate() throws Exception {
        // An anonymous wishlist link goes to the gate first, and MyWishesActivity starts only
        // after an OK result.
        HomeActivity home = startHome(view("fenreria://wishlist"));
        IntentForResult gate = gate(home);
        logIn(ANN);
        shadowOf(home).receiveResult(gate.intent, Activity.RESULT_OK, null);
        assertStarted(home, MyWishesActivity.class);
    }

    // ------------------------------------------------------------------ push

    @Test
    public void aPushShowsANotificationWhoseTapOpensItsLink() throws Exception {
        HomeActivity home = home();
        logIn(ANN);
        // Logging in registers the device with the server, and the stored token carries the
        // asserted prefix.
        waitUntil("the device registration", () -> server.deviceToken(ANN, FenreriaApp.DEVICE_ID) != null);
        assertTrue(server.deviceToken(ANN, FenreriaApp.DEVICE_ID).startsWith("local-"));

        Notification n = push("Your item shipped", "fenreria://postings/itm_3");
        assertEquals("Your item shipped", n.extras.getString(Notification.EXTRA_TEXT));
        // The notification's PendingIntent resolves to HomeActivity. Delivered as a new intent, it
        // opens DetailsActivity with the pushed item id under "Details.Id".
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(tap, 0).activityInfo.name);
        newIntent(home, tap);
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals("itm_3", details.getStringExtra("Details.Id"));
    }

    @Test
    public void pushesAreDroppedWhenAnonymousAndEmojiLinksRefreshPrompts() throws Exception {
        home();
        // While anonymous, a push posts no notification, so push returns null.
        assertNull(push("Hello", "fenreria://postings/itm_3"));
        logIn(ANN);
        // The push starts a new process, which has not read the saved session yet.
        restartProcess(false);
        Notification n = push("You got a \uD83D\uDE00", "fenreria://postings/itm_3");
        // For this emoji message, the tap intent carries a fixed link in place of the pushed one.
        assertEquals("fenreria://new_emoji", shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }

    // ------------------------------------------------------------------ credits

    @Test
    public void theCreditBalanceOpensItsExplanation() throws Exception {
        HomeActivity home = home();
        assertEquals("25", credits(home));
        logIn(CY);
        // The balance shown is polled until it matches the server's figure for CY.
        waitUntil("Cy's balance", () -> credits(home).equals(String.valueOf(server.userCredits(CY))));

        home.findViewById(R.id.userCredits).performClick();
        // The popup is added inside the activity's decor view, and tapping it detaches it again.
        YRDPopup popup = findPopup(home.getWindow().getDecorView());
        assertNotNull(popup);
        assertEquals("100", ((TextView) popup.findViewById(R.id.popupCredits).findViewById(R.id.value)).getText().toString());
        popup.performClick();
        waitUntil("the popup to close", () -> popup.getParent() == null);
    }

    // ------------------------------------------------------------------ helpers

    /** The launcher on a first run, with the tour it opens on top taken off the list. */
    private HomeActivity home() throws Exception {
        HomeActivity home = startApp();
        assertStarted(home, TourActivity.class);
        return home;
    }

    /** The launcher started by a link, as startApp() starts it from the launcher. */
    private HomeActivity startHome(Intent intent) throws Exception {
        // The home is built from the given intent, then the "shop" taxonomy tabs are waited for so
        // the screen has finished loading.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        waitUntil("the home tabs", () -> !TaxonomyManager.getInstance().getTabs("shop").isEmpty());
        return home;
    }

    /** The login gate the screen opened for a result; the list of started screens is emptied. */
    private static IntentForResult gate(Activity from) {
        // This requires a for-result start of SignupActivity with REQUEST_LOGIN; anything else
        // fails the test.
        IntentForResult gate = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(SignupActivity.class.getName(), gate.intent.getComponent().getClassName());
        assertEquals(YDNavController.REQUEST_LOGIN, gate.requestCode);
        // Emptying the plain start queue makes later assertStarted and null checks see only starts
        // made after the gate.
        while (shadowOf(from).getNextStartedActivity() != null) {
            // the same start, recorded once more
        }
        return gate;
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /** What a singleTask launcher gets for a new link: paused, handed the intent, resumed. */
    private static void newIntent(Activity act, Intent intent) throws Exception {
        android.app.Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(act);
        in.callActivityOnNewIntent(act, intent);
        in.callActivityOnResume(act);
        waitUntil("the link", () -> true);
    }

    /** Hands a GCM message to the app's receiver and runs the service it starts. */
    private Notification push(String alert, String link) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This is the push receive action. The receiver reads the message text from "alert" and
        // the link from "u".
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcm.putExtra("alert", alert);
        gcm.putExtra("u", link);
        app.sendOrderedBroadcast(gcm, null);
        waitUntil("the broadcast", () -> true);
        // The receiver must have started GcmIntentService. handleIntent then runs it synchronously
        // on the test thread.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Notifications are cleared so the next call returns only its own. The last one posted is
        // returned, or null when none was posted.
        nm.cancelAll();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    private static void assertStarted(Activity from, Class<?> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + cls.getSimpleName(), next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
    }

    private static String credits(Activity act) {
        // The credits widget shows its number in a child with id value.
        return ((TextView) act.findViewById(R.id.userCredits).findViewById(R.id.value)).getText().toString();
    }

    private static File sessionFile() {
        // The session is saved as "sessionData" in the app's files dir, which survives
        // restartProcess.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "sessionData");
    }

    private static YRDPopup findPopup(View v) {
        if (v instanceof YRDPopup) {
            return (YRDPopup) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                YRDPopup p = findPopup(((ViewGroup) v).getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
        // The match is a substring one, so "Red running shoes" also matches a longer title that
        // contains it.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A new process for the same install: the app's singletons are cleared as AppTestCase does
     * after a test (its files, such as the cached session, stay), and the Application starts
     * again. With freshServer the server is a new one that knows no earlier session.
     */
    private void restartProcess(boolean freshServer) throws Exception {
        // With a fresh server, the old server is stopped and the app reset together, then a new
        // server that knows no session is started.
        if (freshServer) {
            stopServerAndResetApp();
            startServer();
        } else {
            // Pending requests are let finish before the singletons are cleared.
            letRequestsLand();
            resetApp();
        }
        // onCreate is run again on the same Application object, as a new process would run it.
        RuntimeEnvironment.getApplication().onCreate();
    }
}
