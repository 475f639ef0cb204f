/*
 * Drives the item-getting flows end to end under Robolectric: each test logs a test user in, walks
 * the screens from item details through checkout, purchase, address and card entry, confirmation,
 * motivation and tracking, and checks both what the screens show and what the server object
 * records. The test does not launch screens itself; the app's own code starts them, and build()
 * picks the intent the app started for a given screen class and creates that activity from it.
 * returnResult() carries a finished screen's result back to the screen that started it.
 * Asynchronous work is awaited with waitUntil on visible UI or server state rather than fixed
 * delays.
 */
package com.fenreria.fenreria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenreria.fenreria.activity.AddressActivity;
import com.fenreria.fenreria.activity.BundlePostingActivity;
import com.fenreria.fenreria.activity.CheckoutActivity;
import com.fenreria.fenreria.activity.CreditCardActivity;
import com.fenreria.fenreria.activity.DetailsActivity;
import com.fenreria.fenreria.activity.GetActivity;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.activity.PurchaseActivity;
import com.fenreria.fenreria.activity.CheckmarkActivity;
import com.fenreria.fenreria.activity.MotivationCustomActivity;
import com.fenreria.fenreria.activity.TrackActivity;
import com.fenreria.fenreria.activity.FulfillmentsActivity;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.view.FirstPurchaseConfirmView;
import com.fenreria.fenreria.api.view.MotivationView;
import com.fenreria.fenreria.api.view.PurchaseConfirmView;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.views.NoFulfillmentsInboundView;
import com.fenreria.fenreria.views.NoFulfillmentsOutboundView;
import com.fenreria.fenreria.views.NoItemsBasicView;
import com.fenreria.fenreria.views.PagerContainer;

import com.stripe.Stripe;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Getting items: checkout and bundling, pay and confirm, motivation, tracking. */
public class GetJobsTest extends AppTestCase {
    /**
     * Intents the app started but no test has built yet, newest first; JUnit makes a new instance
     * per test method, so each test starts with an empty list.
     */
    private final List<Intent> startedIntents = new ArrayList<>();
    /**
     * Emails of the three test accounts, passed to logIn and to the server's per-user lookups.
     */
    private static final String ANN = "ann@example.com", BO = "bo@example.com", CY = "cy@example.com";

    /** stripe-java has no setting of its own and the app sets none: it is pointed at the app's api_root. */
    @Before
    public void pointStripeAtTheStandIn() {
        // Runs before every test, so every card call made through enterCard goes to the same base
        // as the app's own API instead of Stripe's default host.
        Stripe.overrideApiBase(RuntimeEnvironment.getApplication().getString(R.string.api_root));
    }

    // ------------------------------------------------------------------ checkout, pay

    @Test
    public void boBundlesTwoOfCysItemsAddsAddressAndCardAndPays() throws Exception {
        // checkout() has already waited for suggested items, so the bundling intro dialog is
        // expected to be showing by now.
        CheckoutActivity checkout = checkout(BO, "itm_7");
        Dialog coachmark = ShadowDialog.getLatestDialog();
        assertTrue("the bundling intro shows", coachmark != null && coachmark.isShowing());
        coachmark.dismiss();

        // Tap the first suggested item of the same giver, then Add on its screen.
        ListView list = (ListView) checkout.findViewById(android.R.id.list);
        // The first data row sits right after the header views, so the header count is the adapter
        // position of the first suggested item.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.one).performClick();
        idle();
        BundlePostingActivity bundle = build(BundlePostingActivity.class);
        // The added item's uid is read from the screen's launch intent before Add finishes it, for
        // the posting-state check at the end.
        String added = bundle.getIntent().getStringExtra("Uid");
        bundle.findViewById(R.id.btnConfirm).performClick();
        // Without handing the bundle screen's result back, the checkout cart would still hold only
        // the item it began with.
        returnResult(checkout, bundle);

        PurchaseActivity purchase = purchase(checkout);
        assertEquals("Bundle of 2 items", text(purchase, R.id.itemTitle));
        // 70 credits of items less Bo's 25: 45 bought, $7 shipping, $1 bundling, $0.99 service.
        assertEquals("itm_8", added);
        // The parts in the comment above sum to 45 + 7 + 1 + 0.99 = $53.99.
        assertEquals("$53.99", text(purchase, R.id.totalCost));
        // Confirm stays disabled while the purchase has neither an address nor a card.
        assertFalse(purchase.findViewById(R.id.btnConfirm).isEnabled());

        // No address yet: the address screen, then the card screen.
        purchase.findViewById(R.id.enterAddress).performClick();
        AddressActivity address = build(AddressActivity.class);
        type(address, R.id.address1Entry, "5 Elm St");
        type(address, R.id.addressCity, "Oakland");
        type(address, R.id.addressState, "CA");
        type(address, R.id.addressZip, "94607");
        address.findViewById(R.id.btnOk).performClick();
        // Saving the address is asynchronous; the screen finishes only once the save has returned.
        waitUntil("the saved address", address::isFinishing);
        returnResult(purchase, address);
        assertTrue(text(purchase, R.id.userAddress).contains("Oakland, CA 94607"));

        // Card entry below would otherwise get the decline used in the declined-card test.
        server.setStripeAccepts(true);
        CreditCardActivity card = enterCard(purchase, "4242424242424242", "1230", "123");
        waitUntil("the saved card", card::isFinishing);
        returnResult(purchase, card);
        assertEquals("Visa", text(purchase, R.id.creditCardType));
        assertTrue(server.userProfile(BO).has("payment_method"));

        purchase.findViewById(R.id.btnConfirm).performClick();
        waitUntil("the confirmation", () -> find(purchase, PurchaseConfirmView.class) != null);
        // The 25 credits BO had plus the 45 bought, less the 70 the two items cost, leave exactly
        // 0.
        assertEquals(0, server.userCredits(BO));
        // The toolbar and the next invoice read the balance the purchase left.
        View credits = purchase.findViewById(R.id.userCredits);
        // The balance is read from the value label inside the toolbar's credits view, which
        // updates asynchronously after the purchase.
        waitUntil("the new balance", () -> "0".equals(((TextView) credits.findViewById(R.id.value)).getText().toString()));
        assertEquals("in-transit", server.postingState("itm_7"));
        assertEquals("in-transit", server.postingState(added));
    }

    /**
     * Covers three rules: the starting item can't be removed from the cart, choosing pickup buys
     * the starting item alone, and the bundling intro is not shown a second time.
     */
    @Test
    public void theKeyItemStaysInTheCartPickupTakesItAloneAndTheIntroShowsOnce() throws Exception {
        CheckoutActivity checkout = checkout(ANN, "itm_7");
        ShadowDialog.getLatestDialog().dismiss();
        ListView list = (ListView) checkout.findViewById(android.R.id.list);
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.one).performClick();
        idle();
        BundlePostingActivity bundle = build(BundlePostingActivity.class);
        bundle.findViewById(R.id.btnConfirm).performClick();
        returnResult(checkout, bundle);

        // The item the checkout began with has no Remove.
        ViewPager cart = ((PagerContainer) checkout.findViewById(R.id.pager_container)).getViewPager();
        // The starting item plus the one just added from the suggestions.
        assertEquals(2, cart.getAdapter().getCount());
        // Cart pages carry the item uid as their view tag, which is how the starting item's page
        // is found.
        cart.findViewWithTag("itm_7").performClick();
        idle();
        BundlePostingActivity key = build(BundlePostingActivity.class);
        // The starting item's bundle screen hides its Add/Remove button, so it can't leave the
        // cart.
        assertEquals(View.GONE, key.findViewById(R.id.btnConfirm).getVisibility());

        checkout.findViewById(R.id.pickupOption).performClick();
        idle();
        PurchaseActivity purchase = purchase(checkout);
        // Even with a second item in the cart, pickup purchases only the starting item.
        assertEquals("Wireless headphones", text(purchase, R.id.itemTitle));

        Dialog intro = ShadowDialog.getLatestDialog();
        checkout.finish();
        checkout(ANN, "itm_8");
        // If the second checkout had shown the intro again, the latest dialog would be a new
        // object, not the one captured before.
        assertTrue("no second bundling intro", ShadowDialog.getLatestDialog() == intro);
    }

    @Test
    public void theAddressNeedsATwoLetterStateAndAFiveDigitZip() throws Exception {
        PurchaseActivity purchase = purchase(checkout(BO, "itm_1"));
        // Tapping the address area opens the address screen, which starts with the user's name
        // filled in.
        purchase.findViewById(R.id.addressLayout).performClick();
        AddressActivity address = build(AddressActivity.class);
        assertEquals("Bo Kim", text(address, R.id.nameEntry));
        type(address, R.id.address1Entry, "5 Elm St");
        type(address, R.id.addressCity, "Oakland");
        type(address, R.id.addressState, "C");
        type(address, R.id.addressZip, "94607");
        // A one-letter state keeps OK disabled even with a five-digit zip.
        assertFalse(address.findViewById(R.id.btnOk).isEnabled());
        type(address, R.id.addressState, "CA");
        type(address, R.id.addressZip, "9460");
        // A four-digit zip keeps OK disabled even with a valid state.
        assertFalse(address.findViewById(R.id.btnOk).isEnabled());
        type(address, R.id.addressZip, "94607");
        assertTrue(address.findViewById(R.id.btnOk).isEnabled());
    }

    /**
     * The bad number and bad date are rejected with their dialogs at once, with no wait, which
     * shows the checks run locally before any Stripe call.
     */
    @Test
    public void cardChecksRunBeforeStripeAndADeclinedCardIsNotSaved() throws Exception {
        PurchaseActivity purchase = purchase(checkout(BO, "itm_1"));
        CreditCardActivity card = enterCard(purchase, "4242424242424241", "1230", "123");
        assertEquals(purchase.getString(R.string.cc_invalid_card), dialogMessage());
        card.finish();
        card = enterCard(purchase, "4242424242424242", "0120", "123");
        assertEquals(purchase.getString(R.string.cc_invalid_date), dialogMessage());
        card.finish();

        // Stripe's stand-in declines until the test says otherwise.
        CreditCardActivity declined = enterCard(purchase, "4242424242424242", "1230", "123");
        // The Stripe answer arrives asynchronously, so the decline message is awaited rather than
        // read at once.
        waitUntil("Stripe's answer", () -> "Your card was declined.".equals(dialogMessage()));
        // After a decline the card screen stays open, no payment method reaches the profile and
        // the purchase still can't be confirmed.
        assertFalse(declined.isFinishing());
        assertFalse(server.userProfile(BO).has("payment_method"));
        assertFalse(purchase.findViewById(R.id.btnConfirm).isEnabled());
    }

    @Test
    public void anItemTakenMeanwhileIsNotBoughtAndTheServerSaysWhy() throws Exception {
        PurchaseActivity purchase = purchase(checkout(ANN, "itm_10"));
        // The item is delivered to another user after ANN's purchase screen is already open.
        server.deliveredFulfillment(BO, "itm_10");
        purchase.findViewById(R.id.btnConfirm).performClick();
        waitUntil("the error", () -> dialogMessage() != null);
        assertTrue(dialogMessage().contains("no longer available"));
        // ANN's 40 credits are untouched, no delivery is created and the purchase screen stays
        // open for the error.
        assertEquals(40, server.userCredits(ANN));
        assertTrue(server.deliveriesTo(ANN).isEmpty());
        assertFalse(purchase.isFinishing());
    }

    // ------------------------------------------------------------------ the legacy "get it" screen

    @Test
    public void getActivityOpensByItsIntentAndReachesThePurchase() throws Exception {
        // Used only to start the app, log in as BO and load the item; the checkout screen itself
        // is closed.
        checkout(BO, "itm_7").finish();
        // The get screen is built from an explicit intent carrying the item id, not from an intent
        // the app started.
        GetActivity get = Robolectric.buildActivity(GetActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GetActivity.class).putExtra(GetActivity.INTENT_EXTRA_ITEM_ID, "itm_7"))
                .setup().get();
        waitUntil("the shipping price", () -> "$7".equals(text(get, R.id.shipPrice)));
        // A quote without the chosen method's fee ends the wait and opens nothing.
        server.setFeesQuoted(false);
        get.findViewById(R.id.btnCheckout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the end of the wait", () -> get.findViewById(R.id.loader).getVisibility() == View.GONE);
        server.setFeesQuoted(true);
        get.findViewById(R.id.btnCheckout).performClick();
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        // With BO's 25 credits, 15 more make up the 40 this item needs on its own.
        assertEquals("You need 15 more credits. Buy them at checkout?", shadowOf(buy).getMessage().toString());
        buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        PurchaseActivity purchase = build(PurchaseActivity.class);
        assertEquals("Wireless headphones", text(purchase, R.id.itemTitle));
        // 15 credits bought ($15.00), shipping $7.00, service $0.99.
        assertEquals("$22.99", text(purchase, R.id.totalCost));
    }

    @Test
    public void getActivityWithoutAKnownItemSaysSo() throws Exception {
        // A logged-in session comes first, so the toasts below come from the item-id checks.
        startApp();
        logIn(BO);
        // No item-id extra at all gives the first toast; an id the server doesn't know gives the
        // second.
        Robolectric.buildActivity(GetActivity.class).setup();
        assertEquals("Forgot Item ID?", ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(GetActivity.class, new Intent(RuntimeEnvironment.getApplication(), GetActivity.class)
                .putExtra(GetActivity.INTENT_EXTRA_ITEM_ID, "itm_404")).setup();
        assertEquals("Invalid Item ID!", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ motivation, tick

    @Test
    public void afterBuyingAnnSendsAThankYouAndSeesTrackingAndTheTick() throws Exception {
        PurchaseActivity purchase = purchase(checkout(ANN, "itm_10"));
        // Confirm is enabled straight away for ANN, with no address or card entered.
        assertTrue(purchase.findViewById(R.id.btnConfirm).isEnabled());
        purchase.findViewById(R.id.btnConfirm).performClick();
        waitUntil("the confirmation", () -> find(purchase, PurchaseConfirmView.class) != null);
        // ANN's 40 credits drop to 30 after buying this item.
        assertEquals(30, server.userCredits(ANN));

        find(purchase, PurchaseConfirmView.class).findViewById(R.id.btnMotivation).performClick();
        MotivationView sheet = find(purchase, MotivationView.class);
        ViewGroup emojis = (ViewGroup) sheet.findViewById(R.id.emojiContainer);
        // The emoji samples load asynchronously; the wait needs more than one child before the
        // first is tapped.
        waitUntil("the emoji samples", () -> emojis.getChildCount() > 1);
        emojis.getChildAt(0).findViewById(R.id.emojiButton).performClick();
        sheet.findViewById(R.id.btnDone).performClick();

        // Track and tick screens are both started by Done; started() keeps every intent, so the
        // order these are built in doesn't matter.
        TrackActivity track = build(TrackActivity.class);
        CheckmarkActivity tick = build(CheckmarkActivity.class);
        assertTrue(purchase.isFinishing());
        String delivery = server.deliveriesTo(ANN).get(0);
        // The server stores each motivation as a key, an emoji and a text joined by pipes.
        assertEquals(Collections.singletonList("thanks|\uD83D\uDE4F|Thank you!"), server.motivationsFor(delivery));
        assertEquals("shipping_paid", server.fulfillmentState(delivery));
        waitUntil("the incoming delivery", () -> track.getListAdapter().getCount() == 1);
        // The tick screen closes itself without any tap.
        waitUntil("the tick to close", tick::isFinishing);
    }

    @Test
    public void aCustomMotivationGoesThroughItsOwnScreen() throws Exception {
        PurchaseActivity purchase = purchase(checkout(CY, "itm_1"));
        purchase.findViewById(R.id.btnConfirm).performClick();
        waitUntil("the confirmation", () -> find(purchase, PurchaseConfirmView.class) != null);
        find(purchase, PurchaseConfirmView.class).findViewById(R.id.btnMotivation).performClick();
        MotivationView sheet = find(purchase, MotivationView.class);
        ViewGroup emojis = (ViewGroup) sheet.findViewById(R.id.emojiContainer);
        waitUntil("the emoji samples", () -> emojis.getChildCount() > 1);
        // The second-to-last sample leads to a custom message, which turns Done into Next.
        emojis.getChildAt(emojis.getChildCount() - 2).findViewById(R.id.emojiButton).performClick();
        assertEquals("Next", ((TextView) sheet.findViewById(R.id.btnDone)).getText().toString());
        sheet.findViewById(R.id.btnDone).performClick();

        MotivationCustomActivity custom = build(MotivationCustomActivity.class);
        type(custom, R.id.customMotivationText, "See you Saturday!");
        custom.findViewById(R.id.btnDone).performClick();
        // Building the tick screen consumes its intent so it doesn't linger in the started list.
        build(CheckmarkActivity.class);
        // The custom screen's result has to reach the purchase screen before the purchase
        // finishes.
        returnResult(purchase, custom);
        assertTrue(purchase.isFinishing());
        assertEquals(2600, shadowOf(purchase).getResultIntent().getIntExtra("result", 0));
        String delivery = server.deliveriesTo(CY).get(0);
        assertEquals(Collections.singletonList("custom_1|\uD83D\uDCAC|See you Saturday!"), server.motivationsFor(delivery));
    }

    // ------------------------------------------------------------------ track deliveries

    @Test
    public void aPickupIsTrackedUntilAnnMarksItReceived() throws Exception {
        CheckoutActivity checkout = checkout(ANN, "itm_9");
        checkout.findViewById(R.id.pickupOption).performClick();
        idle();
        PurchaseActivity purchase = purchase(checkout);
        // A pickup needs no address or shipping, so both sections are hidden.
        assertEquals(View.GONE, purchase.findViewById(R.id.addressContainer).getVisibility());
        assertEquals(View.GONE, purchase.findViewById(R.id.shippingContainer).getVisibility());
        purchase.findViewById(R.id.btnConfirm).performClick();
        // This pickup purchase confirms with the first-purchase view, not the regular confirmation
        // used in the other tests.
        waitUntil("the pickup confirmation", () -> find(purchase, FirstPurchaseConfirmView.class) != null);
        find(purchase, FirstPurchaseConfirmView.class).findViewById(R.id.btnViewOrder).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());

        TrackActivity track = build(TrackActivity.class);
        waitUntil("the incoming pickup", () -> track.getListAdapter().getCount() == 1);
        View row = track.getListAdapter().getView(0, null, null);
        assertEquals("Pickup arranged", ((TextView) row.findViewById(R.id.currentStatus)).getText().toString());
        row.findViewById(R.id.primaryAction).performClick();
        // Marking the pickup received asks for confirmation first; the positive button sends it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String delivery = server.deliveriesTo(ANN).get(0);
        waitUntil("the delivery", () -> "delivered".equals(server.fulfillmentState(delivery)));
        assertEquals("in-use", server.postingState("itm_9"));
        assertEquals(106, server.userCredits(CY));
        // Once the only incoming delivery is received, the incoming list shows its empty state.
        waitUntil("the empty incoming list", () -> find(track, NoFulfillmentsInboundView.class) != null);

        // From the empty incoming state, the button leads to the list of received items, which now
        // holds the pickup.
        find(track, NoFulfillmentsInboundView.class).findViewById(R.id.sentButton).performClick();
        FulfillmentsActivity received = build(FulfillmentsActivity.class);
        waitUntil("the received items", () -> received.getListAdapter().getCount() == 1);
    }

    @Test
    public void cyPrintsTheLabelOfWhatAnnBoughtAndTheDeliveryIsShipped() throws Exception {
        PurchaseActivity purchase = purchase(checkout(ANN, "itm_10"));
        purchase.findViewById(R.id.btnConfirm).performClick();
        waitUntil("the confirmation", () -> find(purchase, PurchaseConfirmView.class) != null);
        String delivery = server.deliveriesTo(ANN).get(0);

        logIn(CY);
        // Logging in is asynchronous; the session has to belong to CY before CY's outgoing
        // deliveries are opened.
        waitUntil("Cy's session", () -> SessionManager.getInstance().getCurrentUser().getId() == server.userId(CY));
        YDNavController.getInstance().openOutboundFulfillments();
        TrackActivity track = build(TrackActivity.class);
        waitUntil("the outgoing delivery", () -> track.getListAdapter().getCount() == 1);
        View row = track.getListAdapter().getView(0, null, null);
        assertEquals("Ready to ship", ((TextView) row.findViewById(R.id.currentStatus)).getText().toString());
        row.findViewById(R.id.primaryAction).performClick();

        // The label opens in the browser; the browser's visit is what tells the server.
        Intent label = shadowOf(track).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, label.getAction());
        // The test does the browser's fetch of the label URL itself, and that request is what
        // moves the delivery to shipped.
        HttpURLConnection browser = (HttpURLConnection) new URL(label.getDataString()).openConnection();
        assertEquals(200, browser.getResponseCode());
        assertEquals("shipped", server.fulfillmentState(delivery));
    }

    @Test
    public void withNothingGivenOrGotTrackShowsBothEmptyStates() throws Exception {
        startApp();
        logIn(BO);
        // BO has neither given nor received anything here, so both track lists and the sent list
        // are empty.
        YDNavController.getInstance().openOutboundFulfillments();
        TrackActivity track = build(TrackActivity.class);
        waitUntil("the empty outgoing list", () -> find(track, NoFulfillmentsOutboundView.class) != null);
        // Switching to the incoming tab reloads the list, which then shows the incoming empty
        // state.
        track.findViewById(R.id.inboundItems).performClick();
        waitUntil("the empty incoming list", () -> find(track, NoFulfillmentsInboundView.class) != null);
        YDNavController.getInstance().openCompletedOutboundFulfillments();
        FulfillmentsActivity sent = build(FulfillmentsActivity.class);
        // The sent list shows its empty state as a single footer view rather than as rows.
        waitUntil("the sent list", () -> ((ListView) sent.findViewById(android.R.id.list)).getFooterViewsCount() == 1);
        assertNotNull(find(sent, NoItemsBasicView.class));
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the app, logs the user in and taps Get on an item's details. */
    private CheckoutActivity checkout(String email, String uid) throws Exception {
        // startApp and logIn run again on every call, so a test may call this more than once.
        HomeActivity home = startApp();
        logIn(email);
        YDNavController.getInstance().openItemDetails(home, uid);
        DetailsActivity details = build(DetailsActivity.class);
        // The Get button is enabled only once the item details have loaded.
        waitUntil("the Get button", () -> details.findViewById(R.id.btnViewOrder).isEnabled());
        details.findViewById(R.id.btnViewOrder).performClick();
        CheckoutActivity checkout = build(CheckoutActivity.class);
        ListView list = (ListView) checkout.findViewById(android.R.id.list);
        // Returns only once at least one suggested-item row follows the headers, so callers can
        // tap the first row at once.
        waitUntil("the items to bundle", () -> list.getAdapter().getCount() > list.getHeaderViewsCount());
        return checkout;
    }

    /** Taps Checkout and opens the purchase screen the checkout screen starts. */
    private PurchaseActivity purchase(CheckoutActivity checkout) throws Exception {
        checkout.findViewById(R.id.btnCheckout).performClick();
        return build(PurchaseActivity.class);
    }

    /**
     * Null when no alert dialog was shown or the latest one has been dismissed, so it can be
     * polled in waitUntil.
     */
    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    /**
     * Opens the card screen from the purchase screen, fills number, expiry and CVV, and taps OK;
     * the caller checks the outcome, since saving is asynchronous.
     */
    private CreditCardActivity enterCard(PurchaseActivity purchase, String number, String date, String cvv)
            throws Exception {
        purchase.findViewById(R.id.enterCard).performClick();
        CreditCardActivity card = build(CreditCardActivity.class);
        type(card, R.id.creditCardEntry, number);
        type(card, R.id.dateEntry, date);
        type(card, R.id.cvvEntry, cvv);
        card.findViewById(R.id.btnOk).performClick();
        return card;
    }

    /** Waits until the app starts the given screen and builds it from the app's intent. */
    private <T extends Activity> T build(Class<T> cls) throws Exception {
        // setup() drives the new activity through create, start and resume, so its views are ready
        // to query on return.
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    /** The latest intent the app started for the given screen (all started intents are kept). */
    private Intent started(Class<?> cls) throws Exception {
        // A one-element array lets the lambda hand back the matching intent, since a lambda can
        // only capture effectively final locals.
        Intent[] found = new Intent[1];
        waitUntil(cls.getSimpleName(), () -> {
            Intent i;
            // Drains every intent started since the last call, inserting each at the front, so the
            // list stays newest first.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                startedIntents.add(0, i);
            }
            // The first match in the newest-first list is the latest start of that screen; it is
            // removed so a later build of the same class needs a new start.
            for (Intent s : startedIntents) {
                if (s.getComponent() != null && cls.getName().equals(s.getComponent().getClassName())) {
                    found[0] = s;
                    // remove returns true because s was just found in the list, which ends the
                    // wait.
                    return startedIntents.remove(s);
                }
            }
            // No match yet, so waitUntil keeps polling; intents for other screens stay in the list
            // for their own build calls.
            return false;
        });
        return found[0];
    }

    /** Hands a finished screen's result to the screen that started it for a result. */
    private static void returnResult(Activity parent, Activity child) {
        // The result is only read once the child has finished, which also fails the test early if
        // the screen stayed open.
        assertTrue(child.isFinishing());
        // The child's launch intent tells Robolectric which of the parent's requests this result
        // answers.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        // Runs whatever the parent posted to the main looper while handling the result.
        idle();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as clicks or results the screens posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static <V extends View> V find(Activity a, Class<V> cls) {
        // Searches the whole window from its decor view, so views added outside the content
        // layout, such as the confirmation and motivation views, are found too.
        return find(a.getWindow().getDecorView(), cls);
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V find(View v, Class<V> cls) {
        // Depth-first, parent before children: the first match in child order wins, and the result
        // is null when nothing in the tree matches.
        if (cls.isInstance(v)) {
            return (V) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
