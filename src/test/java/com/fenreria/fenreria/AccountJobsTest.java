/*
 * Robolectric tests that drive the account-side screens end to end against a local test server.
 * Each test starts the home screen and logs a test user in through startAs or returnToAppAs. It
 * then opens a screen by clicking the view a user would tap, and checks both what the screen shows
 * and what the server recorded. A screen reached by an intent is built by Robolectric from that
 * same intent, so the extras and data the app set reach it. Answers from the server arrive
 * asynchronously and are polled with waitUntil, while effects on the main thread alone are flushed
 * by idling the main looper.
 */
package com.fenreria.fenreria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.widget.WebDialog;
import com.fenreria.fenreria.activity.AccountActivity;
import com.fenreria.fenreria.activity.AddressActivity;
import com.fenreria.fenreria.activity.CreditCardActivity;
import com.fenreria.fenreria.activity.ExperimentWebActivity;
import com.fenreria.fenreria.activity.FullWebViewActivity;
import com.fenreria.fenreria.activity.HelpActivity;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.activity.InviteActivity;
import com.fenreria.fenreria.activity.MyProfileActivity;
import com.fenreria.fenreria.activity.PromoActivity;
import com.fenreria.fenreria.activity.RelevanceActivity;
import com.fenreria.fenreria.activity.TourActivity;
import com.fenreria.fenreria.activity.WebActivity;
import com.fenreria.fenreria.activity.WishRefinerActivity;
import com.fenreria.fenreria.activity.adapters.TourAdapter;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.view.MyDetailsStreamView;
import com.fenreria.fenreria.api.view.StreamPostingView;
import com.fenreria.fenreria.api.view.UserDetailsView;
import com.fenreria.fenreria.controllers.YDNavController;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account settings, my profile, promo codes, invites, help, the promotion and
 * experiment pages and the interest survey, each reached from the app's start.
 */
public class AccountJobsTest extends AppTestCase {

    /**
     * The app's home screen, set fresh by startAs or returnToAppAs; every helper that taps
     * navigation views reads it, so one of those two must run first in each test.
     */
    private HomeActivity home;

    /** Starts the app, sets the first-run tour aside and logs the user in. */
    private void startAs(String email) throws Exception {
        home = startApp();
        // getNextStartedActivity takes one intent off the shadow's record of started activities;
        // without this pop, the next started() call would meet the tour intent instead of the
        // screen it expects.
        shadowOf(home).getNextStartedActivity();
        logIn(email);
    }

    /** Taps a view and starts the activity the tap asked for, as the system would. */
    private <T extends Activity> T tapOpen(Activity from, int viewId, Class<T> cls) {
        from.findViewById(viewId).performClick();
        // The click only records an intent on the activity's shadow; started() turns that intent
        // into a running screen.
        return started(from, cls);
    }

    private <T extends Activity> T started(Activity from, Class<T> cls) {
        // Each intent is taken off the record once, so an intent left from an earlier tap makes
        // the class check fail instead of passing by accident.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + cls.getSimpleName(), next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the returned screen has
        // run its onCreate work and is laid out.
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    private static String text(Activity a, int id) {
        // The id must name a TextView or a subclass such as a Button, or the cast throws.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String shownTitle(Activity a) {
        // These screens put their title in a custom action bar view, so the title is read from its
        // R.id.title child and not from getTitle().
        return ((TextView) a.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
    }

    private static String dialogMessage() {
        // Only the newest alert dialog is read, so callers first make sure the dialog they mean
        // has been shown, as apply() does by waiting for one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // ---------------------------------------------------------------------------------------
    // Account settings

    @Test
    public void accountShowsServerCardAndAddressAndOpensItsPages() throws Exception {
        startAs("ann@example.com");
        AccountActivity account = tapOpen(home, R.id.navAccount, AccountActivity.class);
        // The address comes from the server after the screen opens, so the test waits for it
        // before reading any of the account fields.
        waitUntil("the address", () -> text(account, R.id.userAddress).contains("1 Market St"));

        // The address block is the name, the street lines and the city line joined by newlines.
        assertEquals("Ann Lee\n1 Market St\nApt 4\nSan Francisco, CA 94105", text(account, R.id.userAddress));
        assertEquals("Visa", text(account, R.id.creditCardType));
        // Only the last digits are checked, so the masking around them may change without breaking
        // the test.
        assertTrue(text(account, R.id.creditCardNumber).contains("4242"));

        WebActivity web = tapOpen(account, R.id.emailButton, WebActivity.class);
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        // The e-mail page is opened with the session token as the last query value; the page is
        // then fetched straight from the test server to check that it serves the logged-in user's
        // details.
        assertTrue(url, url.endsWith("token=" + SessionManager.getInstance().getV2SessionToken()));
        try (Scanner page = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The \\A delimiter makes Scanner return the whole stream as one token.
            assertTrue(page.useDelimiter("\\A").next().contains("E-mail for Ann Lee: ann@example.com"));
        }

        // These two taps only check that the right screen starts, which tapOpen asserts by class
        // name.
        tapOpen(account, R.id.creditCardButton, CreditCardActivity.class);
        tapOpen(account, R.id.addressButton, AddressActivity.class);
    }

    @Test
    public void accountWithoutCardOrAddressShowsPlaceholders() throws Exception {
        startAs("bo@example.com");
        AccountActivity account = tapOpen(home, R.id.navAccount, AccountActivity.class);
        // One field being filled is not enough: the test waits until both are non-empty before it
        // checks the placeholders.
        waitUntil("the account", () -> text(account, R.id.creditCardType).length() > 0
                && text(account, R.id.userAddress).length() > 0);

        // With no card on file, the type field shows the account_cc string and the number field is
        // hidden; with no address, the address field shows account_address.
        assertEquals(account.getString(R.string.account_cc), text(account, R.id.creditCardType));
        assertEquals(View.GONE, account.findViewById(R.id.creditCardNumber).getVisibility());
        assertEquals(account.getString(R.string.account_address), text(account, R.id.userAddress));
    }

    // ---------------------------------------------------------------------------------------
    // Promo codes

    private PromoActivity openPromo(String email) throws Exception {
        startAs(email);
        // The promo screen opens from the navigation entry once the user is logged in.
        return tapOpen(home, R.id.navPromoCode, PromoActivity.class);
    }

    private void apply(PromoActivity promo, String code) throws Exception {
        ((EditText) promo.findViewById(R.id.codeEntry)).setText(code);
        // The code is typed in before the click.
        promo.findViewById(R.id.applyButton).performClick();
        // Success and failure are both answered with an alert dialog, so this wait ends either way
        // and callers read the dialog's message.
        waitUntil("the server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void seededPromoCodeAddsCreditsAndShowsItsMessage() throws Exception {
        PromoActivity promo = openPromo("bo@example.com");
        // The code is typed with spaces around it, and the assertions below show that it is still
        // accepted.
        apply(promo, " welcome10 ");

        assertEquals("You got 10 YRD!", dialogMessage());
        // Worked number: this user starts at 25 credits, as the unknown-code test shows, and the
        // code adds 10, giving 35 on the server.
        assertEquals(35, server.userCredits("bo@example.com"));
        // The app's cached balance catches up after the server does, so it is polled instead of
        // asserted at once.
        waitUntil("the app's new balance", () -> SessionManager.getInstance().getCurrentYRD() == 35);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the OK button's click work finish the screen before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(promo.isFinishing());
    }

    @Test
    public void unknownOrBlankPromoCode() throws Exception {
        PromoActivity promo = openPromo("bo@example.com");
        Button apply = (Button) promo.findViewById(R.id.applyButton);
        // Apply starts disabled while the field is empty, and whitespace alone keeps it disabled.
        assertFalse(apply.isEnabled());
        ((EditText) promo.findViewById(R.id.codeEntry)).setText("   ");
        assertFalse(apply.isEnabled());

        apply(promo, "NOPE");
        assertEquals("Invalid promo code", dialogMessage());
        // A rejected code leaves the balance at 25 and the screen open.
        assertEquals(25, server.userCredits("bo@example.com"));
        assertFalse(promo.isFinishing());
    }

    // ---------------------------------------------------------------------------------------
    // Help

    @Test
    public void helpOpensSupportTermsAndTheTour() throws Exception {
        startAs("bo@example.com");
        HelpActivity help = tapOpen(home, R.id.navHelp, HelpActivity.class);

        WebActivity support = tapOpen(help, R.id.helpSupport, WebActivity.class);
        // The support and terms pages load their URLs from string resources exactly as given, with
        // no token added as on the account page.
        assertEquals(help.getString(R.string.support_url),
                shadowOf((WebView) support.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(help.getString(R.string.nav_support), shownTitle(support));
        WebActivity tos = tapOpen(help, R.id.helpTOS, WebActivity.class);
        assertEquals(help.getString(R.string.tos_url),
                shadowOf((WebView) tos.findViewById(R.id.webView)).getLastLoadedUrl());

        // The tour replayed from help is the plain five pages, without the first run's Later.
        TourActivity tour = tapOpen(help, R.id.helpTour, TourActivity.class);
        // The tour's pager must use TourAdapter and show five pages.
        ViewPager pager = (ViewPager) tour.findViewById(R.id.gallery);
        assertEquals(TourAdapter.class, pager.getAdapter().getClass());
        assertEquals(5, pager.getAdapter().getCount());
        // Jumping to the last page without animation and then idling lets the pager's callbacks
        // update the buttons for the final page.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, tour.findViewById(R.id.laterButton).getVisibility());
        assertEquals(View.VISIBLE, tour.findViewById(R.id.pageIndicator).getVisibility());
    }

    // ---------------------------------------------------------------------------------------
    // My profile

    private MyProfileActivity openProfile(String email) throws Exception {
        startAs(email);
        MyProfileActivity profile = tapOpen(home, R.id.navUserHeader, MyProfileActivity.class);
        // The profile counts as loaded once the logged-in user's first name shows among the
        // visible texts.
        waitUntil("the profile", () -> texts(profile).contains(SessionManager.getInstance().getCurrentUser().getFirstName()));
        letRequestsLand(); // the profile screen reloads the user and its streams
        return profile;
    }

    private static UserDetailsView header(MyProfileActivity profile) {
        // The user header sits inside the profile's stream view, so its buttons are found through
        // getUserView() and not on the activity itself.
        return ((MyDetailsStreamView) profile.findViewById(R.id.profile)).getUserView();
    }

    @Test
    public void profileShowsMyAvailableInUseAndGivenItems() throws Exception {
        // These two deliveries give the profile something to show: itm_1 later appears among the
        // given items and itm_7 among the items in use.
        server.deliveredFulfillment("cy@example.com", "itm_1");
        server.deliveredFulfillment("ann@example.com", "itm_7");
        MyProfileActivity profile = openProfile("ann@example.com");

        waitUntil("my available items", () -> texts(profile).contains("Red running shoes"));
        assertTrue(texts(profile).contains("Cast iron pan"));
        // The stream shows only the selected tab's items, so the given item must not appear yet.
        assertFalse(texts(profile).contains("Blue rain jacket"));

        profile.findViewById(R.id.gotItems).performClick();
        waitUntil("my items in use", () -> texts(profile).contains("Wireless headphones"));
        assertFalse(texts(profile).contains("Red running shoes"));

        tapItem(profile, "Wireless headphones");
        // An item in use opens its details screen with the item id under Details.Id.
        assertEquals("itm_7", shadowOf(profile).getNextStartedActivity().getStringExtra("Details.Id"));

        profile.findViewById(R.id.givenItems).performClick();
        waitUntil("my given items", () -> texts(profile).contains("Blue rain jacket"));
        assertFalse(texts(profile).contains("Wireless headphones"));
        tapItem(profile, "Blue rain jacket");
        // A given item opens the wish refiner for that item instead.
        Intent wish = shadowOf(profile).getNextStartedActivity();
        assertEquals(WishRefinerActivity.class.getName(), wish.getComponent().getClassName());
        assertEquals("itm_1", wish.getStringExtra("WishRefiner.Item"));
    }

    @Test
    public void changeMyPhotoAndCoverPhoto() throws Exception {
        MyProfileActivity profile = openProfile("ann@example.com");

        // Tapping the photo asks for an image; pick() answers that request under code 1234 with a
        // real PNG.
        header(profile).findViewById(R.id.userImage).performClick();
        pick(profile, 1234);
        // For the profile photo the app then starts the crop screen for a result.
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        View done = cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done);
        // Done is clicked again on each poll until the cropper finishes, since the crop may not be
        // ready on the first click.
        waitUntil("the crop", () -> done.performClick() && cropper.isFinishing());
        // The cropper's result code and intent are delivered to the profile screen, which then
        // uploads the cropped photo.
        shadowOf(profile).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitUntil("the new photo on the server", () -> uploaded(server.userProfile("ann@example.com"), "picture_url"));

        View editCover = header(profile).findViewById(R.id.editBackgroundButton);
        // This user has a cover photo, so the cover edit button is shown.
        assertEquals(View.VISIBLE, editCover.getVisibility());
        editCover.performClick();
        // No crop screen is driven for the cover; the upload wait that follows is all the test
        // needs.
        pick(profile, 2345);
        waitUntil("the new cover on the server", () -> uploaded(server.userProfile("ann@example.com"), "background_picture_url"));
        // The session's cached user must carry the same picture URL that the server stored from
        // the photo upload.
        assertEquals(server.userProfile("ann@example.com").get("picture_url").getAsString(),
                SessionManager.getInstance().getCurrentUser().getPictureUrl());
    }

    @Test
    public void pickerWithoutImageAndUserWithoutCoverPhoto() throws Exception {
        MyProfileActivity profile = openProfile("bo@example.com");
        // The photo URL before the attempt, kept to show that the failed pick changes nothing.
        String photo = server.userProfile("bo@example.com").get("picture_url").getAsString();

        header(profile).findViewById(R.id.userImage).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        // Clears every intent recorded so far, so the null check below sees only what follows the
        // empty result.
        shadowOf(profile).clearNextStartedActivities();
        // An OK result whose intent carries no image data.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertEquals("An error occurred while processing your photo!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(profile).getNextStartedActivity());
        assertEquals(photo, server.userProfile("bo@example.com").get("picture_url").getAsString());

        View editCover = header(profile).findViewById(R.id.editBackgroundButton);
        // This user has no cover photo, so the button is hidden, and clicking it anyway starts
        // nothing.
        assertEquals(View.GONE, editCover.getVisibility());
        editCover.performClick();
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void editMyLocationLine() throws Exception {
        MyProfileActivity profile = openProfile("ann@example.com");
        // Tapping the location line opens an alert dialog with a text entry, and its positive
        // button sends the new line to the server.
        header(profile).findViewById(R.id.userLocationContainer).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.messageEntry)).setText("Mission District, SF");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the location on the server", () -> "Mission District, SF".equals(
                server.userProfile("ann@example.com").get("display_location").getAsString()));
        // The text on screen is waited on separately from the server's value.
        waitUntil("the location shown", () -> texts(profile).contains("Mission District, SF"));
    }

    /** Taps the stream cell that shows this title. */
    private static void tapItem(Activity a, String title) {
        // find() searches depth-first for a TextView whose text equals the title exactly.
        View v = find(a.getWindow().getDecorView(), title);
        while (!(v instanceof StreamPostingView)) v = (View) v.getParent();
        // The loop climbs from the text to its StreamPostingView ancestor, so the click lands on
        // the cell itself and not on the text inside it.
        v.performClick();
        // Idling runs any click work posted to the main thread before the caller reads the started
        // intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        // contentEquals compares against the CharSequence as shown, styled text included, without
        // turning it into a String first.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            // Children are searched in order, so the first match in depth-first order wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void pick(Activity from, int requestCode) throws Exception {
        // The app starts a chooser for a result, and its request code tells which request the
        // picked image answers.
        ShadowActivity.IntentForResult chooser = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(requestCode, chooser.requestCode);
        // The gallery pick intent sits inside the chooser as EXTRA_INTENT.
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A real file is written so the app can open and decode the returned URI, and the request
        // code in the file name keeps the two picks in one test apart.
        File picked = new File(from.getCacheDir(), "picked-" + requestCode + ".png");
        writePng(picked);
        // The result is sent for the chooser intent, as if the user had chosen this picture in the
        // gallery.
        shadowOf(from).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    private static void writePng(File f) throws Exception {
        // A blank 64 by 48 RGB image, written with the JVM's ImageIO, is enough to be a valid PNG.
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "png", f);
    }

    private static boolean uploaded(JsonObject user, String field) {
        // An image counts as uploaded once the field exists and its URL holds the upload path.
        return user.has(field) && user.get(field).getAsString().contains("/fenreria/image/upload/");
    }

    private static String texts(Activity a) {
        // Joins every visible text with a '|' after each, so callers check for a text by
        // substring.
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not VISIBLE cuts off its whole subtree, so text under a hidden tab or
        // header never counts.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Invite friends

    @Test
    public void inviteCopiesAndSharesTheReferralLink() throws Exception {
        startAs("ann@example.com");
        InviteActivity invite = tapOpen(home, R.id.navInvite, InviteActivity.class);
        // The expected link is built from the test server's address and port.
        String link = "http://127.0.0.1:" + server.port() + "/r/1";
        assertEquals(link, text(invite, R.id.userUrl));
        ImageView picture = (ImageView) invite.findViewById(R.id.imageView);
        // The invite picture loads asynchronously, so the test polls until the ImageView has a
        // drawable.
        waitUntil("the invite picture", () -> picture.getDrawable() != null);

        invite.findViewById(R.id.userUrl).performClick();
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the link copies it as the first clip item and confirms with the clipboard toast.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(invite.getString(R.string.clipboard), ShadowToast.getTextOfLatestToast());

        invite.findViewById(R.id.inviteText).performClick();
        // Sharing by text uses an smsto: intent with the message in sms_body; the two spaces
        // before the link are part of the expected text.
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Give and get things you need:  " + link, sms.getStringExtra("sms_body"));

        invite.findViewById(R.id.inviteEmail).performClick();
        // E-mail goes through a chooser, so the mailto intent is read from its EXTRA_INTENT;
        // subject and body are URI-encoded into the data string.
        Intent mail = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:?subject=" + Uri.encode(invite.getString(R.string.invite_email_subject))
                + "&body=" + Uri.encode("I give and get things I need here. Join me:  " + link), mail.getDataString());

        invite.findViewById(R.id.inviteTwitter).performClick();
        // Twitter sharing opens a web intent, and its url and text query values are checked
        // separately.
        Uri tweet = shadowOf(invite).getNextStartedActivity().getData();
        assertEquals("twitter.com", tweet.getHost());
        assertEquals(link, tweet.getQueryParameter("url"));
        assertEquals("Giving away things I no longer use. Join me: ", tweet.getQueryParameter("text"));
    }

    @Test
    public void facebookShareGoesToTheFeedDialogAndEndsWhenClosed() throws Exception {
        startAs("ann@example.com");
        InviteActivity invite = tapOpen(home, R.id.navInvite, InviteActivity.class);

        invite.findViewById(R.id.inviteFacebook).performClick();
        // Idling lets the fragment transaction commit and the feed dialog show.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(invite.getSupportFragmentManager().findFragmentByTag("Facebook"));
        Dialog feed = ShadowDialog.getLatestDialog();
        assertTrue(feed instanceof WebDialog);
        // The loader stays visible while the feed dialog is open.
        assertEquals(View.VISIBLE, invite.findViewById(R.id.loader).getVisibility());

        // Cancelling the dialog must remove the fragment tagged Facebook and hide the loader
        // again.
        feed.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(invite.getSupportFragmentManager().findFragmentByTag("Facebook"));
        assertEquals(View.GONE, invite.findViewById(R.id.loader).getVisibility());
    }

    // ---------------------------------------------------------------------------------------
    // Promotion and experiment pages

    private String page(String name) {
        // A page served by the test server, used as the target of banners and experiments.
        return "http://127.0.0.1:" + server.port() + "/pages/" + name;
    }

    @Test
    public void homeBannerOpensThePromotionPage() throws Exception {
        // The banner settings are put on the server before the app starts, because the app reads
        // them at startup.
        server.setPromotionalBanner("http://127.0.0.1:" + server.port() + "/static/img/promo-ff8800.png", page("support"));
        startAs("bo@example.com");
        View banner = home.findViewById(R.id.promoBanner);
        // The banner appears only after the startup data arrives, so its visibility is polled.
        waitUntil("the banner", () -> banner.getVisibility() == View.VISIBLE);

        FullWebViewActivity promo = tapOpen(home, R.id.promoBanner, FullWebViewActivity.class);
        WebView view = (WebView) promo.findViewById(R.id.fullwebview);
        assertEquals(page("support"), shadowOf(view).getLastLoadedUrl());
        // The loader shows until the page finishes; onPageFinished is called by hand because the
        // shadow WebView loads nothing.
        assertEquals(View.VISIBLE, promo.findViewById(R.id.loader).getVisibility());
        shadowOf(view).getWebViewClient().onPageFinished(view, page("support"));
        assertEquals(View.GONE, promo.findViewById(R.id.loader).getVisibility());
    }

    @Test
    public void bannerWithAnAppLinkRoutesItAndWithABadLinkOpensNothing() throws Exception {
        String image = "http://127.0.0.1:" + server.port() + "/static/img/promo-ff8800.png";
        // A banner link in the app's own scheme is routed inside the app, here to the invite
        // screen.
        server.setPromotionalBanner(image, "fenreria://share");
        startAs("ann@example.com");
        waitUntil("the banner", () -> home.findViewById(R.id.promoBanner).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.promoBanner).performClick();
        // Each poll takes one started intent, so intents for other screens are drained until the
        // invite screen's intent turns up.
        waitUntil("the routed link", () -> {
            Intent i = shadowOf(home).getNextStartedActivity();
            return i != null && InviteActivity.class.getName().equals(i.getComponent().getClassName());
        });

        // A link to the web site routes the same way.
        server.setPromotionalBanner(image, "https://fenreria.com/go/share");
        // runStartup reads the settings from the server again, and the wait below makes sure the
        // new link is in place before the banner is tapped.
        TaxonomyManager.getInstance().runStartup();
        waitUntil("the web link", () -> "https://fenreria.com/go/share".equals(
                TaxonomyManager.getInstance().getFeatures().getPromotionalBanner().getDeepLinkPath()));
        home.findViewById(R.id.promoBanner).performClick();
        waitUntil("the routed web link", () -> {
            Intent i = shadowOf(home).getNextStartedActivity();
            return i != null && InviteActivity.class.getName().equals(i.getComponent().getClassName());
        });

        // A value that is not a link at all must open nothing, even after the looper is idled.
        server.setPromotionalBanner(image, "not a link");
        TaxonomyManager.getInstance().runStartup();
        waitUntil("the new settings", () -> "not a link".equals(
                TaxonomyManager.getInstance().getFeatures().getPromotionalBanner().getDeepLinkPath()));
        home.findViewById(R.id.promoBanner).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** Starts the app, logs in and brings the app back from the background, as a user would. */
    private void returnToAppAs(String email) throws Exception {
        // Built straight from a controller, not through startApp, so the controller is kept for
        // the pause and restart below.
        ActivityController<HomeActivity> app = Robolectric.buildActivity(HomeActivity.class).setup();
        home = app.get();
        // Loaded home tabs show that startup has finished before the user logs in.
        waitUntil("the home tabs", () -> !TaxonomyManager.getInstance().getTabs("shop").isEmpty());
        // Drops the first-run tour intent, as startAs does.
        shadowOf(home).getNextStartedActivity();
        logIn(email);
        // Pause and stop, then restart and resume: the lifecycle order Android follows when an app
        // comes back to the foreground.
        app.pause().stop();
        app.restart().resume();
    }

    @Test
    public void controlCohortGetsNoExperimentPage() throws Exception {
        // The cohort and its page are set on the server before the app starts.
        server.setPostFirstCohort("bo@example.com", "control", page("tos"));
        returnToAppAs("bo@example.com");
        // The control cohort only has the time it was seen recorded.
        waitUntil("the cohort seen", () -> home.getSharedPreferences("fenreria_prefs", Context.MODE_PRIVATE)
                .getString("PostFirstExpirationDate", null) != null);
        // Idling gives any posted start a chance to run, so the null check covers late starts as
        // well.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void experimentPageRoutesAppLinksAfterItsFirstLoad() throws Exception {
        server.setPostFirstCohort("bo@example.com", "post_first_a", page("tos"));
        returnToAppAs("bo@example.com");
        // A one-slot array lets the lambda hand back the intent it popped, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        waitUntil("the experiment page", () -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(ExperimentWebActivity.class.getName(), next[0].getComponent().getClassName());
        ExperimentWebActivity exp = Robolectric.buildActivity(ExperimentWebActivity.class, next[0]).setup().get();
        WebView view = (WebView) exp.findViewById(R.id.fullwebview);
        assertEquals(page("tos"), shadowOf(view).getLastLoadedUrl());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // Before the first page load finishes, links in the app's scheme are not taken over.
        assertFalse(client.shouldOverrideUrlLoading(view, "fenreria://promo-code"));
        client.onPageFinished(view, page("tos"));
        // After the first load, app-scheme links are taken over (true), while ordinary web pages
        // still load in the view (false).
        assertTrue(client.shouldOverrideUrlLoading(view, "fenreria://promo-code"));
        assertFalse(client.shouldOverrideUrlLoading(view, page("support")));
        // The promo-code link routes to the promo screen.
        waitUntil("the routed link", () -> {
            Intent i = shadowOf(exp).getNextStartedActivity();
            return i != null && PromoActivity.class.getName().equals(i.getComponent().getClassName());
        });
    }

    // ---------------------------------------------------------------------------------------
    // Interest survey

    private RelevanceActivity openSurvey() throws Exception {
        startAs("bo@example.com");
        home.findViewById(R.id.navRelevance).performClick();
        ShadowActivity.IntentForResult survey = shadowOf(home).getNextStartedActivityForResult();
        // The survey is started for a result with the nav controller's request code, so the home
        // screen learns when it ends.
        assertEquals(YDNavController.REQUEST_RELEVANCE, survey.requestCode);
        assertEquals(RelevanceActivity.class.getName(), survey.intent.getComponent().getClassName());
        RelevanceActivity act = Robolectric.buildActivity(RelevanceActivity.class, survey.intent).setup().get();
        // The list fills asynchronously, so the test waits until it has child views.
        waitUntil("the tiles", () -> list(act).getChildCount() > 0);
        return act;
    }

    private static ListView list(RelevanceActivity survey) {
        // The survey's list uses the platform's android.R.id.list id.
        return (ListView) survey.findViewById(android.R.id.list);
    }

    /** Scrolls the tile into view and taps it. */
    private static View tap(RelevanceActivity survey, int index) {
        ListView list = list(survey);
        // setSelection scrolls the tile into the list's window of views, and idling lets that
        // layout happen.
        list.setSelection(index);
        shadowOf(Looper.getMainLooper()).idle();
        // A ListView keeps children only for the rows on screen, so the child index is the
        // position minus the first visible position.
        View tile = list.getChildAt(index - list.getFirstVisiblePosition());
        tile.performClick();
        return tile;
    }

    private static View submit(RelevanceActivity survey) {
        // The submit check mark sits in the custom action bar view.
        return survey.getActionBar().getCustomView().findViewById(R.id.check);
    }

    @Test
    public void surveyChoicesAreSentAndRemembered() throws Exception {
        RelevanceActivity survey = openSurvey();
        // Three tiles are chosen, and the server then holds five category entries, so one tile can
        // stand for more than one category.
        for (int i : new int[] {2, 5, 6}) tap(survey, i);
        submit(survey).performClick();
        waitUntil("the survey dialog", () -> ShadowDialog.getLatestDialog() != null);

        assertEquals(Arrays.asList("Women > Bags & Wallets:5", "Men > Bags & Wallets:5", "Unisex > Bags & Wallets:1",
                "Electronics & Games > Phones & Accessories:5", "Electronics & Games > Computers & Tablets:5"),
                server.categoryPreferences("bo@example.com"));
        // Completion is stored per user id under Pref.DoneRelevance in the FenreriaSettings
        // preferences.
        assertTrue(survey.getSharedPreferences("FenreriaSettings", Context.MODE_PRIVATE)
                .getBoolean("Pref.DoneRelevance." + server.userId("bo@example.com"), false));
        // The shop button on the closing dialog ends the survey with RESULT_OK for the caller.
        ShadowDialog.getLatestDialog().findViewById(R.id.shopButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(survey).getResultCode());
        assertTrue(survey.isFinishing());
    }

    @Test
    public void surveySubmitShowsOnlyWithThreeChoices() throws Exception {
        RelevanceActivity survey = openSurvey();
        tap(survey, 0);
        tap(survey, 1);
        // With two choices, submit stays hidden.
        assertEquals(View.GONE, submit(survey).getVisibility());
        tap(survey, 2);
        // Once three tiles are chosen, a fourth cannot be selected, and its selection view stays
        // disabled.
        assertFalse(tap(survey, 3).findViewById(R.id.entrySelected).isEnabled());
        assertEquals(View.VISIBLE, submit(survey).getVisibility());
        // like3 becomes enabled once three tiles are chosen.
        assertTrue(survey.findViewById(R.id.like3).isEnabled());

        // Tapping a chosen tile again deselects it, which hides submit and disables like3 again.
        tap(survey, 1);
        assertEquals(View.GONE, submit(survey).getVisibility());
        assertFalse(survey.findViewById(R.id.like3).isEnabled());
    }
}
