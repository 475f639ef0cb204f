/*
 * Drives the app's email sign-up, email log-in, password reset and Facebook sign-in from the last
 * page of the first-run tour, each against the server that AppTestCase starts. Each flow builds
 * the screen the tour asked for from the intent the tour recorded, types and taps into it, and
 * runs the main looper until the server's answers have landed. It then hands that screen's result
 * code back to the tour with receiveResult, so the tour's own result handling runs. Helpers set
 * the device state the app reads: a last known location, a Geocoder shadow that answers with a
 * static place, and a cached Facebook token. The place and the active Facebook session are static,
 * so they are cleared after every test.
 */
package com.fenreria.fenreria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.activity.LoginActivity;
import com.fenreria.fenreria.activity.RegisterActivity;
import com.fenreria.fenreria.activity.TourActivity;
import com.fenreria.fenreria.activity.fragments.FacebookUserFragment;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.view.SignupConfirmView;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign up with email, log in with email (and reset the password), and the
 * app's part of signing in with Facebook, each from the first-run tour.
 */
@Config(shadows = AuthJobsTest.ShadowPlaceGeocoder.class)
public class AuthJobsTest extends AppTestCase {

    /**
     * An account the server already holds: it logs in with password123 and is turned away as a new
     * sign-up.
     */
    private static final String ANN = "ann@example.com";
    /**
     * An email with no account until a test signs it up; server.userId returns -1 for it before
     * that.
     */
    private static final String DEE = "dee@example.com";
    private static final int REQUEST_FACEBOOK_LOGIN = 64206;

    @Before
    public void newFacebookSdkState() throws Exception {
        // The SDK keeps the first Application it saw, which a new process would not have.
        Field staticContext = Session.class.getDeclaredField("staticContext");
        staticContext.setAccessible(true);
        // With the static Context gone, the SDK takes this test's Application the next time it
        // needs one, instead of the previous test's.
        staticContext.set(null, null);
    }

    /**
     * Both values are static and would carry into the next test: a leftover place makes the
     * geocoder answer for a test that placed no device, and a leftover session is already open
     * when a later test taps Facebook.
     */
    @After
    public void forgetDeviceState() {
        ShadowPlaceGeocoder.place = null;
        Session.setActiveSession(null);
    }

    // ------------------------------------------------------------------ sign up with email

    @Test
    public void signUpWithEmailPhotoAndLocation() throws Exception {
        // Set before the app starts, so the register screen finds a fix and a place that the
        // server accepts.
        deviceIn("Portland", "Oregon");
        TourActivity tour = lastTourPage();
        tour.findViewById(R.id.emailButton).performClick();
        // The tour starts the register screen for a result; the recorded intent is needed later to
        // hand that result back.
        IntentForResult asked = shadowOf(tour).getNextStartedActivityForResult();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, asked.intent).setup().get();
        type(reg, R.id.emailEntry, DEE);
        type(reg, R.id.passwordEntry, "secret123");
        reg.findViewById(R.id.signupButton).performClick();
        // The second step of the form carries over the email typed in the first.
        assertEquals(DEE, text(reg, R.id.creationEmailEntry));

        reg.findViewById(R.id.creationImage).performClick();
        IntentForResult pick = shadowOf(reg).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // The photo picker is a chooser whose answer is given by hand: a 400 by 300 file, which
        // the app passes on to the crop screen.
        shadowOf(reg).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(400, 300))));
        IntentForResult crop = shadowOf(reg).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // CropImageActivity is never built here, so the test writes the square file that the crop
        // would have left at the output path.
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(cropped.getPath()));
        shadowOf(reg).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        // The count is read before the looper runs, so once the upload is counted, the callback
        // that hides the loader gets one more pass before loading is checked.
        waitUntil("the photo upload", () -> {
            boolean uploaded = server.imagesUploaded() == 1;
            shadowOf(Looper.getMainLooper()).idle();
            return uploaded && !loading(reg);
        });

        type(reg, R.id.firstNameEntry, "Dee");
        type(reg, R.id.lastNameEntry, "Park");
        reg.findViewById(R.id.createButton).performClick();
        // The greeting view only exists once the server has created the account, so its presence
        // is the signal that the create call has come back.
        waitUntil("the welcome", () -> reg.findViewById(R.id.userGreeting) != null);
        assertEquals("Welcome, Dee!", text(reg, R.id.userGreeting));
        confirmWelcome(reg);
        backToTheTour(tour, asked, reg);

        JsonObject dee = server.userProfile(DEE);
        // The geocoder gave the full state name "Oregon", and the stored location holds the
        // two-letter form.
        assertEquals("Portland, OR", dee.get("display_location").getAsString());
        // The stored picture URL points at the uploaded image path, showing that the app sent the
        // URL it got back from the upload.
        assertTrue(dee.get("picture_url").getAsString().contains("/fenreria/image/upload/"));
        assertEquals(server.userId(DEE), SessionManager.getInstance().getCurrentUser().getId());
    }

    @Test
    public void signUpNeedsAnEightCharacterPasswordAndBothNames() throws Exception {
        // No location is set in this test, but the checks below act only on the form.
        RegisterActivity reg = emailSignUp();
        View signup = reg.findViewById(R.id.signupButton);
        assertFalse(signup.isEnabled());
        type(reg, R.id.emailEntry, DEE);
        // Leading and trailing spaces are not counted: "  abcdefg " trims to seven characters, one
        // short of eight, so the button stays off.
        type(reg, R.id.passwordEntry, "  abcdefg ");
        assertFalse("seven characters once trimmed", signup.isEnabled());
        // Eight characters with no spaces is the least that turns the button on.
        type(reg, R.id.passwordEntry, "abcdefgh");
        assertTrue(signup.isEnabled());

        signup.performClick();
        type(reg, R.id.firstNameEntry, "Dee");
        reg.findViewById(R.id.createButton).performClick();
        // With no last name, the app shows its own error before any request is made.
        assertEquals(reg.getString(R.string.account_create_no_name), dialogMessage());
        // The condition is already true, so this runs the main looper once, letting anything the
        // click posted run before the server is checked.
        waitUntil("the server", () -> true);
        // -1 means the server never received a create call for this email.
        assertEquals(-1, server.userId(DEE));
    }

    @Test
    public void signUpWithATakenEmailOffersTheLogin() throws Exception {
        TourActivity tour = lastTourPage();
        tour.findViewById(R.id.emailButton).performClick();
        IntentForResult asked = shadowOf(tour).getNextStartedActivityForResult();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, asked.intent).setup().get();
        type(reg, R.id.emailEntry, ANN);
        type(reg, R.id.passwordEntry, "another-password");
        reg.findViewById(R.id.signupButton).performClick();
        type(reg, R.id.firstNameEntry, "Ann");
        type(reg, R.id.lastNameEntry, "Again");
        reg.findViewById(R.id.createButton).performClick();
        // The server turns the create call down because the email is taken, and the app answers
        // with a dialog.
        waitUntil("the account-exists dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reg.getString(R.string.register_dupe_title), shadowOf(dialog).getTitle().toString());
        // The positive button finishes the register screen with a result code that makes the tour
        // open the log-in screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the register screen to close", reg::isFinishing);
        // The result code alone carries the choice; no data intent is needed.
        shadowOf(tour).receiveResult(asked.intent, shadowOf(reg).getResultCode(), null);
        assertStarted(tour, LoginActivity.class);
    }

    @Test
    public void aDeviceOutsideTheServedAreaCannotSignUp() throws Exception {
        // The geocoder names a state outside the area the app serves, so the register screen
        // refuses as soon as it starts.
        deviceIn("Anchorage", "Alaska");
        RegisterActivity reg = emailSignUp();
        waitUntil("the out-of-area dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reg.getString(R.string.error_out_of_bounds), shadowOf(dialog).getMessage().toString());
        // Not cancelable: the only way out is the button, which closes the register screen.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the register screen to close", reg::isFinishing);
    }

    // ------------------------------------------------------------------ log in with email

    @Test
    public void logInWithEmailFromTheTour() throws Exception {
        TourActivity tour = lastTourPage();
        tour.findViewById(R.id.loginButton).performClick();
        IntentForResult asked = shadowOf(tour).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
        type(login, R.id.emailEntry, ANN);
        type(login, R.id.passwordEntry, "password123");
        // The server accepts ANN with password123, which finishes the screen with RESULT_OK.
        login.findViewById(R.id.loginButton).performClick();
        waitUntil("the login screen to close", login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        backToTheTour(tour, asked, login);
        // The session now holds ANN's server id, not the anonymous user from start-up.
        assertEquals(server.userId(ANN), SessionManager.getInstance().getCurrentUser().getId());
    }

    @Test
    public void aWrongPasswordShowsTheServersError() throws Exception {
        LoginActivity login = login();
        type(login, R.id.emailEntry, ANN);
        type(login, R.id.passwordEntry, "password124");
        login.findViewById(R.id.loginButton).performClick();
        waitUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // The message text comes from the server's answer, not from the app's string resources.
        assertEquals("Invalid email or password", dialogMessage());
        assertFalse(login.isFinishing());
        assertFalse(loading(login));
        // A failed log-in leaves the anonymous session in place.
        assertTrue(SessionManager.getInstance().isUserAnonymous());
    }

    @Test
    public void aPasswordResetGoesToTheTypedEmail() throws Exception {
        LoginActivity login = login();
        // With the email field empty, the app shows the no-email error and sends nothing.
        login.findViewById(R.id.forgotPassword).performClick();
        assertEquals(login.getString(R.string.account_create_no_email), dialogMessage());

        type(login, R.id.emailEntry, ANN);
        login.findViewById(R.id.forgotPassword).performClick();
        // The confirmation names the typed email, so the wait ends only on that dialog, not on the
        // earlier error.
        waitUntil("the confirmation", () -> dialogMessage().contains(ANN));
        assertEquals(login.getString(R.string.login_reset_sent, ANN), dialogMessage());
        assertTrue(server.passwordResetRequested(ANN));
    }

    // ------------------------------------------------------------------ Facebook

    @Test
    public void facebookAsksTheSdkToLogInAndABackOutStopsTheLoader() throws Exception {
        TourActivity tour = lastTourPage();
        tour.findViewById(R.id.facebookButton).performClick();
        // The SDK's LoginActivity is started from the tour, so the wait ends once that start has
        // been recorded.
        waitUntil("the Facebook login", () -> shadowOf(tour).peekNextStartedActivityForResult() != null);
        // The fragment is added in the content area while the log-in runs; the loader is shown
        // with it.
        assertTrue(tour.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof FacebookUserFragment);
        assertTrue(loading(tour));

        IntentForResult fbLogin = shadowOf(tour).getNextStartedActivityForResult();
        assertEquals(com.facebook.LoginActivity.class.getName(), fbLogin.intent.getComponent().getClassName());
        // Backing out of Facebook returns RESULT_CANCELED, which must take down both the loader
        // and the fragment while the tour stays open.
        shadowOf(tour).receiveResult(fbLogin.intent, Activity.RESULT_CANCELED, null);
        waitUntil("the loader to stop", () -> !loading(tour));
        assertFalse(tour.isFinishing());
        assertNull(tour.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void aNewFacebookUserFinishesTheFacebookSignUp() throws Exception {
        // The server has no account linked to this Facebook id, so the tour goes on to a sign-up.
        TourActivity tour = facebookUserArrives(facebookUser("31337", "Fay", "Bell", "fay@example.com"));
        waitUntil("the Facebook sign-up", () -> shadowOf(tour).peekNextStartedActivityForResult() != null);
        IntentForResult asked = shadowOf(tour).getNextStartedActivityForResult();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, asked.intent).setup().get();
        // The register form arrives filled from the Facebook user's fields.
        assertEquals("Fay", text(reg, R.id.firstNameEntry));
        assertEquals("Bell", text(reg, R.id.lastNameEntry));
        assertEquals("fay@example.com", text(reg, R.id.creationEmailEntry));

        // No password is typed: a Facebook sign-up creates the account without one.
        reg.findViewById(R.id.createButton).performClick();
        waitUntil("the welcome", () -> reg.findViewById(R.id.userGreeting) != null);
        confirmWelcome(reg);
        backToTheTour(tour, asked, reg);
        assertEquals("Fay", server.userProfile("fay@example.com").get("first_name").getAsString());
    }

    @Test
    public void aKnownFacebookUserIsLoggedIn() throws Exception {
        // Links ANN to this Facebook id, so the same flow logs her in instead of signing her up.
        server.linkFacebook(ANN, "4242");
        TourActivity tour = facebookUserArrives(facebookUser("4242", "Ann", "Lee", ANN));
        // No further screen is needed: the tour finishes with RESULT_OK straight away.
        waitUntil("the tour to close", tour::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tour).getResultCode());
        assertEquals(server.userId(ANN), SessionManager.getInstance().getCurrentUser().getId());
    }

    // ------------------------------------------------------------------ helpers

    /** The device's last fix lies in this place, and the platform geocoder names it so. */
    private static void deviceIn(String city, String state) {
        Address place = new Address(Locale.US);
        place.setLocality(city);
        place.setAdminArea(state);
        ShadowPlaceGeocoder.place = place;
        // The coordinates themselves do not matter to the shadow geocoder, which ignores them; a
        // fix has to exist for every provider the app might ask.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getAllProviders()) {
            Location fix = new Location(provider);
            fix.setLatitude(45.5);
            fix.setLongitude(-122.6);
            shadowOf(lm).setLastKnownLocation(provider, fix);
        }
    }

    /** Starts the app on a first run and taps through the tour to its last page. */
    private TourActivity lastTourPage() throws Exception {
        HomeActivity home = startApp();
        TourActivity tour = Robolectric.buildActivity(TourActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        ViewPager pager = (ViewPager) tour.findViewById(R.id.gallery);
        // Stops when page index 5 is current; every loop advances one page.
        while (pager.getCurrentItem() < 5) {
            int page = pager.getCurrentItem();
            for (int i = 0; i < pager.getChildCount(); i++) {
                // Pages sit side by side at multiples of the pager's width, so the child whose
                // left edge is page times width is the current page; for page 2 that is left
                // 2*width. Tapping it moves the tour on.
                if (pager.getChildAt(i).getLeft() == page * pager.getWidth()) {
                    pager.getChildAt(i).performClick();
                }
            }
            // page is a new local on each pass, so the lambda sees the value from before the tap.
            waitUntil("the next page", () -> pager.getCurrentItem() == page + 1);
        }
        return tour;
    }

    private RegisterActivity emailSignUp() throws Exception {
        TourActivity tour = lastTourPage();
        tour.findViewById(R.id.emailButton).performClick();
        return Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(tour).getNextStartedActivityForResult().intent).setup().get();
    }

    private LoginActivity login() throws Exception {
        TourActivity tour = lastTourPage();
        tour.findViewById(R.id.loginButton).performClick();
        return Robolectric.buildActivity(LoginActivity.class,
                shadowOf(tour).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * The user taps Facebook on the tour's last page while signed in to Facebook on the device;
     * FacebookUserFragment opens the session and asks Facebook's graph for the user, and this
     * hands the answer to the tour, the fragment's IFacebookUserListener. Facebook's servers are
     * not rebuilt here, so the graph request is held back instead of sent.
     */
    private TourActivity facebookUserArrives(GraphUser user) throws Exception {
        // A cached token in the SDK's shared-preference cache lets the session open from it
        // without showing Facebook's log-in screen.
        Bundle token = new Bundle();
        TokenCachingStrategy.putToken(token, "fb-token-" + user.getId());
        // An expiry an hour ahead keeps the cached token valid for the whole test.
        TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600000L);
        TokenCachingStrategy.putLastRefreshMilliseconds(token, System.currentTimeMillis());
        TokenCachingStrategy.putPermissions(token, Arrays.asList("public_profile", "email"));
        TokenCachingStrategy.putSource(token, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
        new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
        Executor sdkExecutor = com.facebook.Settings.getExecutor();
        // The SDK's background work runs on this executor; a do-nothing executor drops the graph
        // request for the user.
        com.facebook.Settings.setExecutor(command -> { });
        try {
            TourActivity tour = lastTourPage();
            tour.findViewById(R.id.facebookButton).performClick();
            waitUntil("the Facebook session", () -> Session.getActiveSession() != null && Session.getActiveSession().isOpened());
            // The answer the graph request would have delivered is handed straight to the tour.
            tour.onGetUser(user);
            return tour;
        } finally {
            // Restored in finally, so the SDK executor is put back even when a wait times out.
            com.facebook.Settings.setExecutor(sdkExecutor);
        }
    }

    private static GraphUser facebookUser(String id, String first, String last, String email) throws Exception {
        JSONObject json = new JSONObject().put("id", id).put("first_name", first).put("last_name", last).put("email", email);
        // Wraps the JSON in the SDK's typed view, as the graph answer would be.
        return GraphObject.Factory.create(json, GraphUser.class);
    }

    private static void confirmWelcome(RegisterActivity reg) {
        View v = reg.findViewById(R.id.userGreeting);
        // Precondition: the greeting sits inside a SignupConfirmView; the walk goes up the parents
        // until it reaches one.
        while (!(v instanceof SignupConfirmView)) {
            v = (View) v.getParent();
        }
        // Tapping the confirm view finishes the register screen at once, with RESULT_OK.
        v.performClick();
        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
    }

    /** The screen the tour asked for hands its result back; the tour then closes as signed in. */
    private static void backToTheTour(TourActivity tour, IntentForResult asked, Activity done) {
        // Passes on the finished screen's result code with no data; a successful screen makes the
        // tour finish with RESULT_OK.
        shadowOf(tour).receiveResult(asked.intent, shadowOf(done).getResultCode(), null);
        assertTrue(tour.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tour).getResultCode());
    }

    private static void assertStarted(Activity from, Class<?> cls) {
        // getNextStartedActivity takes the intent off the queue, so a second call would see the
        // next start.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
    }

    private static File photo(int width, int height) throws Exception {
        // A temp file stands for the picked image; only its dimensions and format are set.
        File f = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    private static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static boolean loading(Activity act) {
        View loader = act.findViewById(R.id.loader);
        // A screen with no loader view counts as not loading.
        return loader != null && loader.getVisibility() == View.VISIBLE;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty string when no dialog has been shown, so contains checks on it do not throw.
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    /** The platform geocoder on a device that is in {@link #place}. */
    @Implements(Geocoder.class)
    public static class ShadowPlaceGeocoder {
        /**
         * Static because Robolectric makes its own shadow objects; the test sets it through the
         * class and forgetDeviceState clears it.
         */
        static Address place;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The same place for any coordinates, and at most one result whatever maxResults asks
            // for; an empty list when no place is set.
            return place == null ? Collections.<Address>emptyList() : Collections.singletonList(place);
        }
    }
}
