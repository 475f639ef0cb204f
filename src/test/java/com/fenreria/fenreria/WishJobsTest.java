/*
 * Robolectric tests of the wish screens: each starts the app, most log a user in, and the refiner,
 * wishlist, catcher and first-wish screens are then driven by taps. Server state is set up
 * directly over HTTP: wish posts a wish, grant checks an item out and marks its delivery
 * delivered, and pull marks an item in use, each after signing in for a token. Screens are started
 * from the Intents earlier screens queued, round-tripped through a Parcel on the way in, and views
 * are found by walking the view tree by type and text. Many tests end by comparing server.wishes
 * with the wishes the taps should have left.
 */
package com.fenreria.fenreria;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenreria.fenreria.activity.DetailsActivity;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.activity.MakeFirstWishActivity;
import com.fenreria.fenreria.activity.MyWishesActivity;
import com.fenreria.fenreria.activity.SignupActivity;
import com.fenreria.fenreria.activity.WishCatcherActivity;
import com.fenreria.fenreria.activity.WishRefinerActivity;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.view.StreamPostingView;
import com.fenreria.fenreria.api.view.UngrantedWishView;
import com.fenreria.fenreria.api.view.WishAttributeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wish jobs, each from the app's start against the stand-in server. */
public class WishJobsTest extends AppTestCase {

    /** Ann finds Bo's jeans in use in a search, taps them, refines the wish and makes it. */
    @Test
    public void makeWishForItemInUse() throws Exception {
        // Taking the jeans out of the stream first is what makes the first estimate long.
        pull("bo@example.com", "itm_4");
        home(ANN);
        WishRefinerActivity refiner = start(WishRefinerActivity.class, tapInSearch("jeans", "Denim jeans"));
        TextView estimate = refiner.findViewById(R.id.estimateValue);
        // The wait treats "..." as not loaded yet, so any other text counts as the estimate.
        waitUntil("the estimate", () -> !"...".contentEquals(estimate.getText()));
        assertEquals("about 30 days", estimate.getText().toString());
        // Any men's clothing instead: the fleece jacket is available, so the estimate drops
        chip(refiner, "Denim jeans").performClick();
        chip(refiner, "Levi's").performClick();
        chip(refiner, "Clothing").performClick();
        waitUntil("the new estimate", () -> "less than a day".contentEquals(estimate.getText()));
        refiner.findViewById(R.id.makeWishButton).performClick();
        waitUntil("the confirmation", () -> refiner.findViewById(R.id.wishConfirmTitle) != null);
        assertEquals(refiner.getString(R.string.wish_confirm_first_title),
                ((TextView) refiner.findViewById(R.id.wishConfirmTitle)).getText().toString());
        // Only the selected Clothing chip reaches the server.
        assertEquals(List.of("Clothing"), server.wishes(ANN));
    }

    /** The wishlist from the drawer: a wish still open, one granted by Cy's jacket, and the suggested items. */
    @Test
    public void myWishesShowUngrantedGrantedAndSuggested() throws Exception {
        // Granting itm_8 after the Clothing wish turns that wish granted, while the Levi's wish
        // made after it stays open.
        wish(ANN, "subdepartment", "men-clothing", "Clothing");
        grant(ANN, "itm_8");
        wish(ANN, "brand", "Levi's", "Levi's");
        MyWishesActivity wishes = start(MyWishesActivity.class, drawer(home(ANN), R.id.navWishlist));
        waitUntil("the granted wish", () -> text(wishes, "Fleece jacket") != null);
        assertNotNull(text(wishes, "Granted by Cy D"));
        assertNotNull(text(wishes, "Your wish: Clothing"));
        assertNotNull(text(wishes, "Levi's"));
        assertEquals(View.GONE, wishes.findViewById(R.id.wishesZeroState).getVisibility());
        // The "Suggested" tab holds the available item matching the open wish
        waitUntil("the suggested jeans", () -> cell(wishes, "Denim jeans") != null);
        // The server lists the granted wish with the item that granted it, and the open one by its
        // display value alone.
        assertEquals(List.of("Clothing -> itm_8", "Levi's"), server.wishes(ANN));
    }

    /** The zero state shows only while the user has no wish of either kind (granted alone hides it). */
    @Test
    public void wishlistZeroStateOnlyWithoutAnyWish() throws Exception {
        HomeActivity home = home(ANN);
        // Opened before any wish exists, so the zero state shows here; the second screen, opened
        // after a grant, hides it.
        MyWishesActivity empty = start(MyWishesActivity.class, drawer(home, R.id.navWishlist));
        waitUntil("the zero state", () -> empty.findViewById(R.id.wishesZeroState).getVisibility() == View.VISIBLE);
        wish(ANN, "subdepartment", "men-clothing", "Clothing");
        grant(ANN, "itm_8");
        MyWishesActivity granted = start(MyWishesActivity.class, drawer(home, R.id.navWishlist));
        waitUntil("the granted wish", () -> text(granted, "Fleece jacket") != null);
        assertEquals(View.GONE, granted.findViewById(R.id.wishesZeroState).getVisibility());
    }

    /** A later wish gets the plain confirmation, and "view wishes" opens the wishlist. */
    @Test
    public void laterWishConfirmsPlainlyAndOpensWishlist() throws Exception {
        pull("bo@example.com", "itm_4");
        home(ANN);
        // The same wish is made twice: the first run expects the first-wish title, the second the
        // plain one, and only the second taps view wishes.
        for (String title : new String[] {"Your first wish is made!", "Wish made!"}) {
            WishRefinerActivity refiner = start(WishRefinerActivity.class, tapInSearch("jeans", "Denim jeans"));
            refiner.findViewById(R.id.makeWishButton).performClick();
            waitUntil("the confirmation", () -> refiner.findViewById(R.id.wishConfirmTitle) != null);
            assertEquals(title, ((TextView) refiner.findViewById(R.id.wishConfirmTitle)).getText().toString());
            if (title.startsWith("Wish")) {
                refiner.findViewById(R.id.viewWishes).performClick();
                waitUntil("the wishlist", refiner::isFinishing);
                Intent wishes = shadowOf(refiner).getNextStartedActivity();
                // Opened while the tabs reload, as making a wish reloads them: the pager waits for them.
                waitUntil("the wish's own reload", () -> !TaxonomyManager.getInstance().getTabs("wishes").isEmpty());
                TaxonomyManager.getInstance().clearTabs();
                MyWishesActivity list = start(MyWishesActivity.class, wishes);
                // With no tabs loaded the pager stays hidden, and only loadTabs makes it show.
                assertEquals(View.GONE, list.findViewById(R.id.pager).getVisibility());
                TaxonomyManager.getInstance().loadTabs();
                waitUntil("the wish tabs", () -> list.findViewById(R.id.pager).getVisibility() == View.VISIBLE);
            }
        }
        // Both runs reached the server as separate wishes.
        assertEquals(2, server.wishes(ANN).size());
    }

    /** With no attribute selected the wish is refused with the code's toast, and nothing is sent. */
    @Test
    public void wishWithoutSelectedAttributeIsRefused() throws Exception {
        pull("bo@example.com", "itm_4");
        home(ANN);
        WishRefinerActivity refiner = start(WishRefinerActivity.class, tapInSearch("jeans", "Denim jeans"));
        // These clicks deselect the two chips the item preselected, leaving none selected.
        chip(refiner, "Denim jeans").performClick();
        chip(refiner, "Levi's").performClick();
        refiner.findViewById(R.id.makeWishButton).performClick();
        // The toast is posted to the main looper, so that work is run before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please choose at least one option.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), server.wishes(ANN));
    }

    /** A search's wish banner opens the refiner with the search's own wish terms (the stream parcelled). */
    @Test
    public void makeWishFromSearchBanner() throws Exception {
        home(ANN);
        DetailsActivity details = search("jeans");
        waitUntil("the results", () -> cell(details, "Denim jeans") != null);
        View banner = details.findViewById(R.id.streamWish);
        assertEquals("Wish for jeans", ((TextView) banner.findViewById(R.id.title)).getText().toString());
        banner.performClick();
        WishRefinerActivity refiner = start(WishRefinerActivity.class, next(details));
        // The search term becomes a chip of its own, already selected.
        assertTrue(chip(refiner, "jeans").isSelected());
        TextView estimate = refiner.findViewById(R.id.estimateValue);
        waitUntil("the estimate", () -> "less than a day".contentEquals(estimate.getText()));
        // The chips show whole: the last row ends inside the chip box.
        ViewGroup box = refiner.findViewById(R.id.wishRefiner);
        View lastRow = box.getChildAt(box.getChildCount() - 1);
        // The failure message gives both numbers when the last row's bottom passes the box's inner
        // height.
        assertTrue(lastRow.getBottom() + " > " + box.getHeight(), lastRow.getBottom() <= box.getHeight() - box.getPaddingBottom());
        refiner.findViewById(R.id.makeWishButton).performClick();
        waitUntil("the confirmation", () -> refiner.findViewById(R.id.wishConfirmTitle) != null);
        assertEquals(List.of("jeans"), server.wishes(ANN));
    }

    /** Tapping a wish opens it to edit; saving replaces it on the server and reopens the wishlist. */
    @Test
    public void editWish() throws Exception {
        // Levi's is selected and Clothing is not, since wish() selects only the first triple.
        wish(ANN, "brand", "Levi's", "Levi's", "subdepartment", "men-clothing", "Clothing");
        MyWishesActivity wishes = start(MyWishesActivity.class, drawer(home(ANN), R.id.navWishlist));
        waitUntil("the wish", () -> row(wishes) != null);
        row(wishes).performClick();
        WishRefinerActivity refiner = start(WishRefinerActivity.class, next(wishes));
        assertEquals("Save wish", ((TextView) refiner.findViewById(R.id.makeWishButton)).getText().toString());
        // Selecting Clothing too; the saved wish then holds both values, as the expected "Levi's
        // Clothing" shows.
        chip(refiner, "Clothing").performClick();
        refiner.findViewById(R.id.makeWishButton).performClick();
        // Saving closes the wishlist it came from before the refiner itself goes.
        waitUntil("the old wishlist closing", wishes::isFinishing);
        assertEquals(List.of("Levi's Clothing"), server.wishes(ANN));
        // Runs 1.5 s of posted main-looper work before the refiner's close is checked, so a
        // delayed finish is covered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(refiner.isFinishing());
        assertEquals(MyWishesActivity.class.getName(), next(refiner).getComponent().getClassName());
    }

    /** Delete takes two taps (icon, then the revealed text); the row goes once the server drops it. */
    @Test
    public void deleteWishTakesTwoTaps() throws Exception {
        wish(ANN, "brand", "Levi's", "Levi's");
        MyWishesActivity wishes = start(MyWishesActivity.class, drawer(home(ANN), R.id.navWishlist));
        waitUntil("the wish", () -> row(wishes) != null);
        letRequestsLand(); // the first wish shown makes the screen rebuild its tabs
        View deleteText = row(wishes).findViewById(R.id.deleteText);
        // The delete text is held invisible, not gone, until the icon is tapped.
        assertEquals(View.INVISIBLE, deleteText.getVisibility());
        row(wishes).findViewById(R.id.imageDelete).performClick();
        waitUntil("the delete text", deleteText::isShown);
        deleteText.performClick();
        // The row goes only once the server has dropped the wish; with no wish left the zero state
        // shows.
        waitUntil("the row gone", () -> row(wishes) == null);
        assertEquals(List.of(), server.wishes(ANN));
        assertEquals(View.VISIBLE, wishes.findViewById(R.id.wishesZeroState).getVisibility());
    }

    /** Tapping a suggested (available) item on the wishlist opens its details. */
    @Test
    public void openMatchFromWishlist() throws Exception {
        wish(ANN, "brand", "Levi's", "Levi's");
        MyWishesActivity wishes = start(MyWishesActivity.class, drawer(home(ANN), R.id.navWishlist));
        waitUntil("the suggested jeans", () -> cell(wishes, "Denim jeans") != null);
        cell(wishes, "Denim jeans").performClick();
        Intent details = next(wishes);
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen gets the item's uid in the Details.Id extra.
        assertEquals("itm_4", details.getStringExtra("Details.Id"));
    }

    /** The drawer's wish catcher shows each suggestion; "no thanks" shows the next; a tap opens the item. */
    @Test
    public void catchWishSuggestions() throws Exception {
        // With LEGO and Sony wishes the catcher offers the headphones first and the blocks set
        // next, as the waits below expect.
        wish(ANN, "brand", "LEGO", "LEGO");
        wish(ANN, "brand", "Sony", "Sony");
        WishCatcherActivity catcher = start(WishCatcherActivity.class, drawer(home(ANN), R.id.navWishSuggestions));
        waitUntil("the first suggestion", () -> text(catcher, "Wireless headphones") != null);
        catcher.findViewById(R.id.noThanksButton).performClick();
        waitUntil("the next suggestion", () -> text(catcher, "Building blocks set") != null);
        assertNull(text(catcher, "Wireless headphones"));
        catcher.findViewById(R.id.suggestion).performClick();
        Intent details = next(catcher);
        assertEquals("itm_5", details.getStringExtra("Details.Id"));
        // A no-thanks with no suggestion left closes the catcher.
        catcher.findViewById(R.id.noThanksButton).performClick();
        waitUntil("the catcher to close when none are left", catcher::isFinishing);
    }

    /** The wish deep link with nothing to suggest shows the misser; "keep shopping" goes home. */
    @Test
    public void wishLinkWithoutSuggestionsShowsMisser() throws Exception {
        HomeActivity home = home(ANN);
        // Delivers the deep link to the running home screen as a new Intent; the encoded term
        // red%20bike appears decoded in the misser title.
        new Instrumentation().callActivityOnNewIntent(home,
                new Intent(Intent.ACTION_VIEW, Uri.parse("fenreria://wish?wish_term=red%20bike")));
        WishCatcherActivity catcher = start(WishCatcherActivity.class, next(home));
        waitUntil("the misser", () -> text(catcher, "You missed red bike") != null);
        catcher.findViewById(R.id.keepShopping).performClick();
        waitUntil("the catcher to close", catcher::isFinishing);
        assertEquals(HomeActivity.class.getName(), next(catcher).getComponent().getClassName());
    }

    /** MakeFirstWishActivity (started by nothing): its button opens the refiner, or sign-up for an anonymous user. */
    @Test
    public void makeFirstWishOpensRefinerOrSignup() throws Exception {
        HomeActivity home = startApp();
        // The item must be in the local store before the first-wish screen opens on it.
        waitUntil("an item in the store", () -> DataStore.getInstance().getPosting("itm_4") != null);
        Intent intent = new Intent(home, MakeFirstWishActivity.class).putExtra(MakeFirstWishActivity.INTENT_EXTRA_ITEM_ID, "itm_4");
        MakeFirstWishActivity anonymous = start(MakeFirstWishActivity.class, intent);
        anonymous.findViewById(R.id.makeWishButton).performClick();
        // Before logIn the session is anonymous, so the button goes to sign-up.
        assertEquals(SignupActivity.class.getName(), next(anonymous).getComponent().getClassName());
        logIn(ANN);
        MakeFirstWishActivity user = start(MakeFirstWishActivity.class, intent);
        user.findViewById(R.id.makeWishButton).performClick();
        Intent refiner = next(user);
        assertEquals("itm_4", refiner.getStringExtra(WishRefinerActivity.INTENT_EXTRA_ITEM));
        assertTrue(user.isFinishing());
        // A refiner started with that item preselects the item's own chip.
        assertTrue(chip(start(WishRefinerActivity.class, refiner), "Denim jeans").isSelected());
    }

    // ---------------------------------------------------------------------------------------

    private static final String ANN = "ann@example.com";

    /** Starts the app, logs the user in and drops the first-run tour the launcher starts. */
    private HomeActivity home(String email) throws Exception {
        HomeActivity home = startApp();
        logIn(email);
        // Drains every queued Intent, the tour included, so later next() and drawer() calls see
        // only what the test itself starts.
        while (shadowOf(home).getNextStartedActivity() != null) { }
        return home;
    }

    /** Taps a drawer entry of the home screen; returns what it started. */
    private static Intent drawer(HomeActivity home, int item) {
        home.findViewById(item).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Fails with a message if the tap queued no screen.
        assertNotNull("the drawer started nothing", next);
        return next;
    }

    /**
     * Returns the first shown TextView, in tree order, whose text begins with start, or null; a
     * prefix match lets texts with trailing words count.
     */
    private static TextView text(Activity act, String start) {
        for (TextView t : views(act.getWindow().getDecorView(), TextView.class)) {
            if (t.isShown() && t.getText().toString().startsWith(start)) return t;
        }
        return null;
    }

    /** A wish the user made earlier: (type, value, display) triples, the first selected, the rest not. */
    private void wish(String email, String... attrs) throws Exception {
        StringBuilder json = new StringBuilder();
        // Each triple becomes one attribute object, and i == 0 marks only the first selected;
        // ("brand","Levi's","Levi's") gives
        // {"wish":{"attributes":[{"type":"brand","value":"Levi's","displayValue":"Levi's","selected":true,"visible":true}]}}.
        // Arguments must come in threes, or the index runs past the array and throws.
        for (int i = 0; i < attrs.length; i += 3) {
            json.append(i == 0 ? "" : ",").append("{\"type\":\"").append(attrs[i]).append("\",\"value\":\"").append(attrs[i + 1])
                    .append("\",\"displayValue\":\"").append(attrs[i + 2]).append("\",\"selected\":").append(i == 0).append(",\"visible\":true}");
        }
        http("POST", "/v3/wishes", v3Auth(email), "{\"wish\":{\"attributes\":[" + json + "]}}");
    }

    /** The user gets an item by pickup and marks it received, which grants a wish it matches. */
    private void grant(String email, String uid) throws Exception {
        // Checkout by pickup answers with the delivery id inside a dlv_ string.
        String out = http("PUT", "/v3/retail/checkout", v3Auth(email),
                "{\"itemUids\":[\"" + uid + "\"],\"fulfillmentType\":\"pickup\"}");
        // Keeps the digits between dlv_ and the next hyphen; the greedy leading .* makes the last
        // such match win, so a body holding "dlv_42-" gives 42. If nothing matches, replaceAll
        // returns the body unchanged.
        String id = out.replaceAll("(?s).*\"dlv_(\\d+)-.*", "$1");
        // The delivery update uses the v2 token from a fresh session, sent in a Token header, not
        // the Basic v3 auth.
        String v2 = session(email).replaceAll("(?s).*\"token\":\"([^\"]+)\".*", "$1");
        http("PUT", "/v2/deliveries/" + id, "Token token=\"" + v2 + "\"", "{\"delivery\":{\"state\":\"delivered\"}}");
    }

    private DetailsActivity search(String query) {
        // Built as a search is handed over: ACTION_SEARCH with the query in SearchManager.QUERY.
        Intent search = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(DetailsActivity.class, search).setup().get();
    }

    /** What the activity started last, once the main looper has run. */
    private static Intent next(Activity act) {
        // Runs queued main-looper work first, since a tap's start may be posted rather than done
        // at once.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertNotNull("nothing started from " + act.getClass().getSimpleName(), next);
        return next;
    }

    private static UngrantedWishView row(Activity act) {
        // Returns the first shown wish row in tree order, or null once none is left.
        for (UngrantedWishView v : views(act.getWindow().getDecorView(), UngrantedWishView.class)) {
            if (v.isShown()) return v;
        }
        return null;
    }

    /** Searches the way SearchActivity does, and taps the cell titled so; returns the started Intent. */
    private Intent tapInSearch(String query, String title) throws Exception {
        DetailsActivity details = search(query);
        waitUntil("the cell " + title, () -> cell(details, title) != null);
        cell(details, title).performClick();
        return next(details);
    }

    private static WishAttributeView chip(Activity refiner, String text) {
        // Looks only inside the refiner box and needs an exact text match; a missing chip fails
        // the test instead of returning null.
        for (WishAttributeView v : views(refiner.findViewById(R.id.wishRefiner), WishAttributeView.class)) {
            if (text.contentEquals(v.getText())) return v;
        }
        throw new AssertionError("no chip " + text);
    }

    private static View cell(Activity act, String title) {
        // Returns the whole posting cell, not its title, so performClick hits the cell's own
        // listener; the title must match exactly.
        for (StreamPostingView v : views(act.getWindow().getDecorView(), StreamPostingView.class)) {
            for (TextView t : views(v, TextView.class)) {
                if (title.contentEquals(t.getText())) return v;
            }
        }
        return null;
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // The Intent must target the asked class, which catches a tap that opened another screen.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Marshalled as on its way through the system, so Parcelable extras are rebuilt
        Parcel parcel = Parcel.obtain();
        // Writing and then reading back from position 0 yields a new Intent whose extras are
        // rebuilt from the bytes.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(cls, delivered).setup().get();
    }

    private static <T extends View> List<T> views(View root, Class<T> cls) {
        List<T> out = new ArrayList<>();
        // Pre-order walk: the root comes before its children, so results are in tree order, which
        // the first-match helpers rely on.
        if (cls.isInstance(root)) out.add(cls.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i), cls));
            }
        }
        return out;
    }

    /** The giver takes an available item of theirs out of the stream (server side, as another user would). */
    private void pull(String email, String uid) throws Exception {
        // Marks the item in use with the giver's own token, as another user's device would.
        http("PUT", "/v3/retail/" + uid + "/in-use", v3Auth(email), "{}");
    }

    private String session(String email) throws Exception {
        // Signs in by email with a fixed password and returns the raw body for the callers'
        // regexes.
        return http("POST", "/v2/sessions", null,
                "{\"provider\":\"email\",\"email\":\"" + email + "\",\"password\":\"password123\"}");
    }

    private String v3Auth(String email) throws Exception {
        String body = session(email);
        // Pulls authn_token out of the session body; it is then sent as Basic auth with an empty
        // user name and the token as password, so a token abc goes out as Basic OmFiYw==.
        String token = body.replaceAll("(?s).*\"authn_token\":\"([^\"]+)\".*", "$1");
        return "Basic " + Base64.getEncoder().encodeToString((":" + token).getBytes(StandardCharsets.UTF_8));
    }

    private String http(String method, String path, String auth, String body) throws Exception {
        // Each call opens its own connection to the server's local port.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (auth != null) c.setRequestProperty("Authorization", auth);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Checked before reading, so a non-200 reply fails with the method and path in the
        // message.
        assertEquals(method + " " + path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole body one token; an empty body yields "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }
}
