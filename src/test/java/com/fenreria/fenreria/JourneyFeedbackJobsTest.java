/*
 * Robolectric tests that drive the giving journey, rating a giver, feedback received, replies and
 * motivations from start to end against the test `server` inherited from AppTestCase. Each test
 * seeds deliveries, feedback or motivations, starts the app and logs in, then builds every next
 * screen from the intent the app recorded and clicks through its views. Starts are read with
 * nextStarted, which pops the application's started-activity queue, so an intent that is passed
 * over is gone for later reads. run advances the main looper's virtual clock for timed posts,
 * settle idles it in real time, and the inherited waitUntil polls a condition.
 */
package com.fenreria.fenreria;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenreria.fenreria.activity.CheckmarkActivity;
import com.fenreria.fenreria.activity.DetailsActivity;
import com.fenreria.fenreria.activity.FeedbackActivity;
import com.fenreria.fenreria.activity.FeedbackCustomActivity;
import com.fenreria.fenreria.activity.FeedbackReceivedActivity;
import com.fenreria.fenreria.activity.FeedbackSendActivity;
import com.fenreria.fenreria.activity.FulfillmentsActivity;
import com.fenreria.fenreria.activity.GiveActivity;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.activity.JourneyActivity;
import com.fenreria.fenreria.activity.MotivationReceivedActivity;
import com.fenreria.fenreria.activity.MyProfileActivity;
import com.fenreria.fenreria.activity.TrackActivity;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.view.FulfillmentView;
import com.fenreria.fenreria.api.view.JourneyLevelDialog;
import com.fenreria.fenreria.api.view.JourneyLevelView;
import com.fenreria.fenreria.api.view.UserDetailsStreamView;
import com.fenreria.fenreria.controllers.YDNavController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The giving journey, rating the giver, feedback received and the reply to it, and
 * motivations received. Deliveries, feedback and motivations are seeded on the stand-in server
 * (ApiServer.deliveredFulfillment, leftFeedback, sentMotivation).
 */
public class JourneyFeedbackJobsTest extends AppTestCase {

    /**
     * Fixture accounts. The first argument of deliveredFulfillment is the account that received
     * the items, and the giver comes from the item: the titles asserted below show BO as giver of
     * itm_6 and itm_4, and CY as giver of itm_9 and itm_7.
     */
    private static final String ANN = "ann@example.com", BO = "bo@example.com", CY = "cy@example.com";

    // my giving journey ------------------------------------------------------------------

    @Test
    public void journeyOpensByItselfAfterLogInAndUnlocksTheNewLevel() throws Exception {
        // BO gave itm_6, so this one delivered give is enough to put BO at level 1 on first
        // log-in.
        server.deliveredFulfillment(ANN, "itm_6");
        startApp();
        logIn(BO);
        // The app opens JourneyActivity by itself after log-in; nothing in the test starts it, and
        // showJourney only waits for that start.
        JourneyActivity journey = showJourney().get();
        // Six virtual seconds let the delayed level dialog appear and finish animating.
        run(6000);
        assertEquals("You are a Reuser!", text(find(journey, JourneyLevelDialog.class), R.id.title));
        // The seen level is stored per user. The next test relies on it, because a later log-in
        // opens the journey only when gives pass that stored level.
        assertEquals(1, Settings.getLastJourneyLevel(journey, SessionManager.getInstance().getCurrentUser()));

        // The first back press only closes the dialog; the second finishes the screen.
        journey.onBackPressed();
        run(1000);
        assertNull(findIn(journey.getWindow().getDecorView(), JourneyLevelDialog.class));
        journey.onBackPressed();
        assertTrue(journey.isFinishing());
    }

    @Test
    public void journeyOpensByItselfOnlyWhenGivesPassTheLevelThatUserSaw() throws Exception {
        server.deliveredFulfillment(ANN, "itm_6");
        server.deliveredFulfillment(CY, "itm_1");
        startApp();
        logIn(BO);
        // Going through pause, stop and destroy after each journey opens stores each user's seen
        // level before the next account logs in.
        showJourney().pause().stop().destroy();
        logInAs(ANN);
        showJourney().pause().stop().destroy();
        // logInAs waits until the session really belongs to BO, so the check below sees only
        // starts caused by BO's log-in.
        logInAs(BO);
        // The absence of a start cannot be polled for, so real time is allowed to pass for server
        // replies before the check.
        settle(2000);
        // nextStarted drains the queue until it is empty, so null means no JourneyActivity start
        // was recorded at all.
        assertNull(nextStarted(JourneyActivity.class));
    }

    @Test
    public void giveHubBannerOpensJourneyWhereLevelsShowTheirDialog() throws Exception {
        server.deliveredFulfillment(ANN, "itm_6");
        HomeActivity home = startApp();
        logIn(BO);
        showJourney().pause().stop().destroy();
        // The give screen's start is recorded on the application queue and read back through
        // waitForStarted.
        YDNavController.getInstance().openGiveItem(home);
        GiveActivity give = Robolectric.buildActivity(GiveActivity.class, waitForStarted(GiveActivity.class)).setup().get();
        View banner = give.findViewById(R.id.journeyBanner);
        // With one give made, the banner counts down to a level four gives away.
        assertEquals("Give 4 more items for a high five", text(banner, R.id.bannerText));
        banner.performClick();
        JourneyActivity journey = showJourney().get();
        run(6000);
        assertNull("no gives since the last visit, nothing unlocks",
                findIn(journey.getWindow().getDecorView(), JourneyLevelDialog.class));

        // Level 10 lies beyond BO's single give, so its dialog carries the locked title. Tapping a
        // locked dialog only closes it, while tapping a reached one at level 1 opens
        // MyProfileActivity.
        levelRow(journey, 10).performClick();
        run(500);
        JourneyLevelDialog locked = find(journey, JourneyLevelDialog.class);
        assertEquals("Star (locked)", text(locked, R.id.title));
        locked.performClick();
        run(1000);
        assertNull(findIn(journey.getWindow().getDecorView(), JourneyLevelDialog.class));

        levelRow(journey, 1).performClick();
        run(500);
        JourneyLevelDialog reached = find(journey, JourneyLevelDialog.class);
        assertEquals("You are a Reuser!", text(reached, R.id.title));
        reached.performClick();
        waitForStarted(MyProfileActivity.class);
    }

    // rate the giver after receiving -----------------------------------------------

    @Test
    public void rateGiverFromPendingFeedbackAtStart() throws Exception {
        // ANN received itm_6, so a start logged in as ANN queues one pending rating.
        String delivery = server.deliveredFulfillment(ANN, "itm_6");
        FeedbackSendActivity send = pendingFeedbackAtStart(ANN);
        assertEquals("1/1", text(send, R.id.recCountText));
        assertEquals("How was swapping \nPaperback novel with Bo K?", text(send, R.id.swappingTitle));
        // touchEmoji sends only ACTION_DOWN, and that is enough to select the emoji row.
        touchEmoji(send, "Love it!");
        send.findViewById(R.id.btnDone).performClick();
        waitUntil("the feedback", () -> server.feedbackFor(delivery) != null);
        // The server stores feedback as fields joined by '|': type, emoji, text, then '+' or '-'
        // for the thumb.
        assertEquals("love|\uD83D\uDE0D|Love it!|+", server.feedbackFor(delivery));
        // The prompt is marked seen by a separate request, so it gets its own wait.
        waitUntil("the prompt seen", () -> "seen".equals(server.feedbackPrompt(delivery)));
        assertTrue(send.isFinishing());
    }

    @Test
    public void pendingFeedbackRatesEachItemOnScreenAndCloseSkipsTheRest() throws Exception {
        // Items are shown in the reverse of the seeding order. The novel, seeded last, is 1/3, and
        // the headphones delivery, seeded first, is 3/3.
        String headphones = server.deliveredFulfillment(ANN, "itm_7", "itm_10");
        String mugs = server.deliveredFulfillment(ANN, "itm_9");
        String novel = server.deliveredFulfillment(ANN, "itm_6");
        FeedbackSendActivity send = pendingFeedbackAtStart(ANN);
        assertEquals("1/3", text(send, R.id.recCountText));
        assertEquals("How was swapping \nPaperback novel with Bo K?", text(send, R.id.swappingTitle));
        touchEmoji(send, "Thank you!");
        send.findViewById(R.id.btnDone).performClick();
        assertEquals("2/3", text(send, R.id.recCountText));
        assertEquals("How was swapping \nCeramic mugs (set of 4) with Cy D?", text(send, R.id.swappingTitle));

        // Choosing "Write your own" turns Done into Next. Next starts FeedbackCustomActivity for a
        // result, and the screen moves to item 3 only once that result is handed back.
        touchEmoji(send, "Write your own");
        assertEquals("Next", ((TextView) send.findViewById(R.id.btnDone)).getText().toString());
        send.findViewById(R.id.btnDone).performClick();
        writeCustomFeedback(send, "Lovely mugs", false);
        assertEquals("3/3", text(send, R.id.recCountText));
        assertEquals("How was swapping \nWireless headphones and 1 other items with Cy D?", text(send, R.id.swappingTitle));
        // Closing on the third item marks only it skipped. The two earlier items keep the feedback
        // already sent for them.
        send.findViewById(R.id.closeView).performClick();

        waitUntil("the last skipped", () -> "skipped".equals(server.feedbackPrompt(headphones)));
        waitUntil("the custom feedback", () -> server.feedbackFor(mugs) != null
                && "seen".equals(server.feedbackPrompt(mugs)));
        assertEquals("grateful|\uD83D\uDE4F|Thank you!|+", server.feedbackFor(novel));
        // The trailing '-' comes from passing false (thumbs down) to writeCustomFeedback.
        assertEquals("custom|\u270F\uFE0F|Lovely mugs|-", server.feedbackFor(mugs));
        assertNull(server.feedbackFor(headphones));
        assertTrue(send.isFinishing());
    }

    @Test
    public void leaveFeedbackOnADeliveredFulfilmentWithCustomText() throws Exception {
        String delivery = server.deliveredFulfillment(ANN, "itm_6");
        // This reaches the rating screen from the received-items list instead of the start-up
        // prompt. After sending, this path starts TrackActivity.
        FeedbackSendActivity send = leaveFeedbackFromReceivedItems(delivery);
        touchEmoji(send, "Write your own");
        send.findViewById(R.id.btnDone).performClick();
        writeCustomFeedback(send, "Great read", false);
        waitUntil("the feedback", () -> server.feedbackFor(delivery) != null);
        assertEquals("custom|\u270F\uFE0F|Great read|-", server.feedbackFor(delivery));
        waitUntil("the prompt seen", () -> "seen".equals(server.feedbackPrompt(delivery)));
        assertEquals(TrackActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
        assertTrue(send.isFinishing());
    }

    @Test
    public void leaveFeedbackNeedsAnEmojiForDoneAndCloseSkipsIt() throws Exception {
        String delivery = server.deliveredFulfillment(ANN, "itm_6");
        FeedbackSendActivity send = leaveFeedbackFromReceivedItems(delivery);
        // Done without a chosen emoji does nothing; the screen stays open.
        send.findViewById(R.id.btnDone).performClick();
        assertFalse(send.isFinishing());

        assertTrue(send.findViewById(R.id.closeView).isShown());
        send.findViewById(R.id.closeView).performClick();
        waitUntil("the prompt skipped", () -> "skipped".equals(server.feedbackPrompt(delivery)));
        assertTrue(send.isFinishing());
        assertNull(server.feedbackFor(delivery));
    }

    // feedback others left me ----------------------------------------------------------

    @Test
    public void feedbackLeftForMeShowsAfterTheHeartsAndEachIsMarkedSeen() throws Exception {
        String novel = server.deliveredFulfillment(ANN, "itm_6");
        String jeans = server.deliveredFulfillment(CY, "itm_4");
        // The jeans feedback is left before the novel feedback, yet the novel is shown first
        // (1/2), as the counts below confirm.
        server.leftFeedback(jeans, "custom", "\u270F\uFE0F", "Too small for me", false);
        server.leftFeedback(novel, "love", "\uD83D\uDE0D", "Love it!", true);
        startApp();
        logIn(BO);
        // Setting up HomeActivity again while logged in runs the start-up checks, and these queue
        // FeedbackReceivedActivity.
        Robolectric.buildActivity(HomeActivity.class).setup();
        ActivityController<FeedbackReceivedActivity> screen = Robolectric.buildActivity(FeedbackReceivedActivity.class,
                waitForStarted(FeedbackReceivedActivity.class));
        // Only create runs here, so topLayout can be seen hidden before the hearts animation
        // starts.
        FeedbackReceivedActivity received = screen.create().get();
        assertEquals(View.INVISIBLE, received.findViewById(R.id.topLayout).getVisibility());
        screen.start().resume().visible();
        waitUntil("the feedback", () -> "1/2".equals(text(received, R.id.recCountText)));
        // 2.5 virtual seconds cover the hearts shown before topLayout becomes visible.
        run(2500);
        assertEquals(View.VISIBLE, received.findViewById(R.id.topLayout).getVisibility());
        assertEquals("Ann L is grateful for your \nPaperback novel", text(received, R.id.claimerName));
        assertEquals("Love it!", text(received, R.id.emojiText));

        received.findViewById(R.id.btnDone).performClick();
        // The server appends "|seen" to the stored feedback once the app marks it.
        waitUntil("the first seen", () -> server.feedbackFor(novel).endsWith("|seen"));
        assertEquals("2/2", text(received, R.id.recCountText));
        assertEquals("Cy D gave you a thumbs down for your \nDenim jeans", text(received, R.id.claimerName));
        assertTrue(received.findViewById(R.id.txtCustomMsg).isShown());
        // The same views are reused for every item: emojiText is hidden for a custom message and
        // txtCustomMsg is shown instead.
        assertFalse("the first one's text is gone", received.findViewById(R.id.emojiText).isShown());
        assertEquals("Too small for me", text(received, R.id.txtCustomMsg));

        received.findViewById(R.id.btnDone).performClick();
        waitUntil("the second seen", () -> server.feedbackFor(jeans).endsWith("|seen"));
        assertTrue(received.isFinishing());
    }

    // read a user's feedback and reply to my own ----------------------------------------

    @Test
    public void replyToMyFeedbackFromMyUserPageAndABlankReplySendsNothing() throws Exception {
        // The default time zone is pinned for the feedback dates this screen handles. The finally
        // block restores the saved zone so later tests in the same JVM keep theirs.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            String delivery = server.deliveredFulfillment(ANN, "itm_6");
            server.leftFeedback(delivery, "love", "\uD83D\uDE0D", "Love it!", true);
            // Left in the same second as the first: both are listed.
            server.leftFeedback(server.deliveredFulfillment(CY, "itm_4"), "custom", "\u270F\uFE0F", "Too small for me", false);
            HomeActivity home = startApp();
            logIn(BO);
            // The server's numeric id for BO, used to open BO's own details page.
            int bo = server.userId(BO);
            YDNavController.getInstance().openUserDetails(home, bo);
            DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                    waitForStarted(DetailsActivity.class)).setup().get();
            // The single thumbs-up feedback gives a positive count of 1 once the profile has
            // loaded.
            waitUntil("the profile", () -> DataStore.getInstance().getUser(bo).getPositiveReviewCount() == 1);
            find(details, UserDetailsStreamView.class).getUserView().performClick();
            FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                    waitForStarted(FeedbackActivity.class)).setup().get();
            ViewGroup rows = (ViewGroup) feedback.findViewById(R.id.mainfeedbackcontainer);
            waitUntil("the feedback rows", () -> rows.getChildCount() == 2);
            assertEquals("1", text(feedback, R.id.thumbsuptext));
            // Both rows share a timestamp, so their order is not fixed and the "Love it!" row is
            // picked by its text.
            View row = rows.getChildAt("\uD83D\uDE0D Love it!".equals(text(rows.getChildAt(0), R.id.feedbackTextClaimer)) ? 0 : 1);
            assertEquals("\uD83D\uDE0D Love it!", text(row, R.id.feedbackTextClaimer));

            row.findViewById(R.id.feedbackGetterLayout).performClick();
            EditText reply = (EditText) row.findViewById(R.id.feedbackTextGiver);
            assertEquals(View.VISIBLE, reply.getVisibility());
            // A reply of only spaces is not sent: the field stays enabled and no CheckmarkActivity
            // start is queued.
            reply.setText("   ");
            reply.onEditorAction(EditorInfo.IME_ACTION_SEND);
            assertTrue(reply.isEnabled());
            assertNull(nextStarted(CheckmarkActivity.class));

            reply.setText("Glad you like it");
            reply.onEditorAction(EditorInfo.IME_ACTION_SEND);
            // A sent reply is appended by the server as "|reply: " followed by the text, and the
            // field is then disabled.
            waitUntil("the reply", () -> server.feedbackFor(delivery).endsWith("|reply: Glad you like it"));
            assertFalse(reply.isEnabled());
            waitForStarted(CheckmarkActivity.class);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // motivations received --------------------------------------------------------------

    @Test
    public void motivationsReceivedAtStartAreAcceptedOnDoneAndTheRestSkippedOnClose() throws Exception {
        String novel = server.deliveredFulfillment(ANN, "itm_6");
        String jeans = server.deliveredFulfillment(CY, "itm_4");
        // Motivations are shown in seeding order here: first is 1/3.
        String first = server.sentMotivation(novel, "excited", "\uD83E\uDD29", "Can't wait!");
        String second = server.sentMotivation(jeans, "custom_message", "\u270F\uFE0F", "Need these for a trip");
        String third = server.sentMotivation(novel, "thanks", "\uD83D\uDE4F", "Thank you!");
        startApp();
        logIn(BO);
        Robolectric.buildActivity(HomeActivity.class).setup();
        MotivationReceivedActivity received = Robolectric.buildActivity(MotivationReceivedActivity.class,
                waitForStarted(MotivationReceivedActivity.class)).setup().get();
        assertEquals("1/3", text(received, R.id.recCountText));
        assertEquals("Ann L can't wait to receive your", text(received, R.id.msgTitle));
        assertEquals("Can't wait!", text(received, R.id.emojiText));

        // Done accepts the motivation on screen and advances. Close then marks the one on screen
        // and every later one skipped, leaving first accepted.
        received.findViewById(R.id.btnDone).performClick();
        assertEquals("2/3", text(received, R.id.recCountText));
        assertEquals("Need these for a trip", text(received, R.id.txtCustomMsg));
        assertEquals(View.VISIBLE, received.findViewById(R.id.txtCustomMsg).getVisibility());
        received.findViewById(R.id.closeView).performClick();
        waitUntil("the rest skipped", () -> "skipped".equals(server.motivationState(second))
                && "skipped".equals(server.motivationState(third)));
        assertEquals("accepted", server.motivationState(first));
        assertTrue(received.isFinishing());
    }

    // ---------------------------------------------------------------------------------------

    /** The journey screen the app opened, shown; a second opening from the same log-in is dropped. */
    private static ActivityController<JourneyActivity> showJourney() throws Exception {
        // setup runs create, start, resume and visible on the intent the app recorded.
        ActivityController<JourneyActivity> journey = Robolectric.buildActivity(JourneyActivity.class,
                waitForStarted(JourneyActivity.class)).setup();
        // One real second gives the app time to record its second start of the journey. Popping it
        // keeps it away from later waitForStarted or null checks, such as the one in
        // journeyOpensByItselfOnlyWhenGivesPassTheLevelThatUserSaw.
        settle(1000);
        nextStarted(JourneyActivity.class);
        return journey;
    }

    /** Logs in and starts the app again, as a logged-in user would: HomeActivity asks the start-up checks. */
    private FeedbackSendActivity pendingFeedbackAtStart(String email) throws Exception {
        // Building HomeActivity after logIn makes its creation happen with a logged-in session.
        startApp();
        logIn(email);
        Robolectric.buildActivity(HomeActivity.class).setup();
        FeedbackSendActivity send = Robolectric.buildActivity(FeedbackSendActivity.class,
                waitForStarted(FeedbackSendActivity.class)).setup().get();
        // The emojis and pending items load asynchronously. The count text holds "/" only once the
        // items have arrived.
        waitForEmojis(send);
        waitUntil("the pending items", () -> text(send, R.id.recCountText).contains("/"));
        return send;
    }

    /** Received items (completed inbound fulfilments) → the row's "leave feedback" action. */
    private FeedbackSendActivity leaveFeedbackFromReceivedItems(String delivery) throws Exception {
        startApp();
        logIn(ANN);
        // This call takes no activity, so its start lands on the application queue that
        // nextStarted reads.
        YDNavController.getInstance().openCompletedInboundFulfillments();
        FulfillmentsActivity list = Robolectric.buildActivity(FulfillmentsActivity.class,
                waitForStarted(FulfillmentsActivity.class)).setup().get();
        waitUntil("the received items", () -> findIn(list.getWindow().getDecorView(), FulfillmentView.class) != null);
        // Only the first FulfillmentView is used, and callers seed a single delivery.
        TextView action = (TextView) find(list, FulfillmentView.class).findViewById(R.id.primaryAction);
        action.performClick();
        Intent intent = waitForStarted(FeedbackSendActivity.class);
        // The row's action passes the delivery id under "delivery_id"; the screen is then built
        // from that same intent.
        assertEquals(delivery, intent.getStringExtra("delivery_id"));
        FeedbackSendActivity send = Robolectric.buildActivity(FeedbackSendActivity.class, intent).setup().get();
        waitForEmojis(send);
        return send;
    }

    /** Opens the custom text screen the Next button started, writes, votes and hands the result back. */
    private static void writeCustomFeedback(FeedbackSendActivity send, String text, boolean thumbsUp) {
        // This reads the for-result start from send's own shadow, so the Next click must come
        // before the call.
        Intent started = shadowOf(send).getNextStartedActivityForResult().intent;
        FeedbackCustomActivity custom = Robolectric.buildActivity(FeedbackCustomActivity.class, started).setup().get();
        ((EditText) custom.findViewById(R.id.customFeedbackText)).setText(text);
        custom.findViewById(thumbsUp ? R.id.thumbsupimage : R.id.thumbsdownimage).performClick();
        custom.findViewById(R.id.btnDone).performClick();
        assertTrue(custom.isFinishing());
        // Handing back the custom screen's result code and intent to the same request intent plays
        // the part of onActivityResult.
        shadowOf(send).receiveResult(started, shadowOf(custom).getResultCode(), shadowOf(custom).getResultIntent());
    }

    private static void logInAs(String email) throws Exception {
        logIn(email);
        // logIn can return before the session switches accounts, so the current user's email is
        // polled.
        waitUntil("the login of " + email, () -> email.equals(SessionManager.getInstance().getCurrentUser().getEmail()));
    }

    private static void waitForEmojis(Activity a) throws Exception {
        waitUntil("the emojis", () -> ((ViewGroup) a.findViewById(R.id.emojiContainer)).getChildCount() > 1);
    }

    /** The next started activity of this class, skipping others (such as the first-run tour); null if none. */
    private static Intent nextStarted(Class<? extends Activity> cls) {
        Intent i;
        // Each call pops one intent, and intents for other classes are thrown away, not kept for
        // later calls.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents without a component are skipped rather than dereferenced.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        return null;
    }

    private static Intent waitForStarted(Class<? extends Activity> cls) throws Exception {
        // A one-element array lets the lambda store the intent it found, since it cannot assign a
        // local.
        final Intent[] found = new Intent[1];
        waitUntil(cls.getSimpleName() + " started", () -> (found[0] = nextStarted(cls)) != null);
        return found[0];
    }

    /** Lets the main looper's clock run, for the app's timed posts and animations. */
    private static void run(long millis) {
        // Time advances in 50 ms steps so each frame's posts run in turn. A length that is not a
        // multiple of 50 rounds up: run(120) idles three steps, 150 ms.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Lets replies from the server arrive for a while when there is nothing to wait for. */
    private static void settle(long millis) throws InterruptedException {
        // This is wall-clock time: the main looper is idled every 20 ms until the deadline,
        // without moving its virtual clock.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The journey row of a level, scrolled into view. */
    private static JourneyLevelView levelRow(JourneyActivity journey, int giveCount) {
        ListView list = (ListView) journey.findViewById(android.R.id.list);
        // Rows sit at position 25 minus their give count, so level 10 is scrolled to position 15
        // and level 1 to position 24.
        list.setSelection(25 - giveCount);
        run(100);
        // The row is found by its tag, the boxed give count. If the row is not laid out after
        // scrolling, findViewWithTag returns null and this throws.
        return (JourneyLevelView) list.findViewWithTag(giveCount).findViewById(R.id.levelView);
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        // The cast fails with ClassCastException if the id belongs to a view that is not a
        // TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void touchEmoji(Activity a, String label) {
        ViewGroup container = (ViewGroup) a.findViewById(R.id.emojiContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            if (label.equals(text(row, R.id.emojiText))) {
                long now = SystemClock.uptimeMillis();
                // Only a touch-down at (1,1) with no meta state is sent; no ACTION_UP follows.
                row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                return;
            }
        }
        throw new AssertionError("no emoji " + label);
    }

    private static <T extends View> T find(Activity a, Class<T> cls) {
        T v = findIn(a.getWindow().getDecorView(), cls);
        if (v == null) {
            throw new AssertionError("no " + cls.getSimpleName() + " on screen");
        }
        return v;
    }

    private static <T extends View> T findIn(View v, Class<T> cls) {
        // The search is depth-first in child order and checks the root itself first, so the first
        // match in layout order wins.
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = findIn(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
