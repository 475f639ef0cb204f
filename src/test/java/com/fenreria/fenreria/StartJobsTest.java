/*
 * Robolectric tests that launch the home screen against the API server held by AppTestCase and
 * check what a first run shows. One test waits for the visit and department data, then reads the
 * tab pager and the credit count. Another raises the server's minimum version and follows the
 * blocking update dialog to the store link. Two more open the intro tour that Home starts for a
 * result, one paging through it and one with the server stopped; the helpers find the page on
 * screen by its position and tap it.
 */
package com.fenreria.fenreria;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.activity.TourActivity;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.stubserver.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cold start with its version gate, and the first-run intro tour.
 */
public class StartJobsTest extends AppTestCase {

    @Test
    public void coldStartShowsTabsAndCreditsForAnAnonymousVisitor() throws Exception {
        HomeActivity home = startApp();
        // Both parts must hold together, one visit seen by the server and a non-empty department
        // list, so the assertions below read loaded data and not an empty store.
        waitUntil("a visit and the store", () -> server.visitsStarted() == 1
                && !TaxonomyManager.getInstance().getDepartments().isEmpty());

        assertNull("the version gate passes", ShadowAlertDialog.getLatestAlertDialog());
        // Exactly one anonymous token request reached the server, and the session it opened is the
        // anonymous one.
        assertEquals(1, server.anonymousTokens());
        assertTrue(SessionManager.getInstance().isUserAnonymous());
        assertEquals("Women", TaxonomyManager.getInstance().getDepartments().get(0).getDisplay());
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals("JUST IN", pager.getAdapter().getPageTitle(0).toString());
        // The credit count sits in a child with id value inside the userCredits block, so the
        // lookup takes two steps.
        assertEquals("25", ((TextView) home.findViewById(R.id.userCredits).findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void anAppBelowTheMinimumVersionIsBlockedUntilUpdated() throws Exception {
        // Set before the activity is built, since the version check runs as the app starts.
        server.setMinVersion("1.0.1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Drains the tour Intent so the later getNextStartedActivity returns the store link and
        // not the tour.
        shadowOf(home).getNextStartedActivity(); // the first-run tour
        waitUntil("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.update_title), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // The gate holds the session back: no anonymous token is requested while the dialog blocks
        // the app.
        assertEquals("no session is started", 0, server.anonymousTokens());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the store to open", home::isFinishing);
        assertEquals("market://details?id=com.fenreria.fenreria",
                shadowOf(home).getNextStartedActivity().getData().toString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void tourPagesAdvanceOnTapAndLaterLeadsHome() throws Exception {
        TourActivity tour = tour();
        ViewPager pager = (ViewPager) tour.findViewById(R.id.gallery);
        TextView done = (TextView) tour.findViewById(R.id.textView1);
        TextView left = (TextView) tour.findViewById(R.id.textView2);

        // From page 0 one tap moves to page 1; the indicator then shows one mark in the done text
        // and four in the left text.
        tapPage(tour);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("\u2022 ", done.getText().toString());
        assertEquals(" \u2022 \u2022 \u2022 \u2022", left.getText().toString());
        assertEquals(View.GONE, tour.findViewById(R.id.laterButton).getVisibility());

        // Five taps from page 1 would reach index 6, but the pager stops at 5, its last page,
        // where the indicator hides and the later button can be tapped.
        for (int i = 0; i < 5; i++) {
            tapPage(tour);
        }
        assertEquals("a tap on the last page stays there", 5, pager.getCurrentItem());
        assertEquals(View.GONE, tour.findViewById(R.id.pageIndicator).getVisibility());
        tour.findViewById(R.id.laterButton).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tour.isFinishing());
    }

    @Test
    public void anErrorWhileTheTourIsUpIsShownWithoutFacebook() throws Exception {
        // With the server down every request from the start fails, which raises the error dialog
        // over the tour.
        server.stop();
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            TourActivity tour = Robolectric.buildActivity(TourActivity.class,
                    shadowOf(home).getNextStartedActivity()).setup().get();
            waitUntil("an error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(tour.getString(R.string.error_network_title),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertNull("no registration opens", shadowOf(tour).getNextStartedActivity());
        } finally {
            // Assigned back to the field so the other tests find a running server even when an
            // assertion above fails.
            server = ApiServer.start(PORT);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the app on a first run and opens the tour Home starts on top of itself. */
    private TourActivity tour() throws Exception {
        HomeActivity home = startApp();
        // Home starts the tour for a result, so it is read from the for-result queue; the
        // assertion fails early if another screen came first.
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(TourActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(TourActivity.class, started.intent).setup().get();
    }

    /** Taps the page the user sees. */
    private static void tapPage(TourActivity tour) throws Exception {
        ViewPager pager = (ViewPager) tour.findViewById(R.id.gallery);
        int before = pager.getCurrentItem();
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // ViewPager lays pages side by side, each one page width further right, so the shown
            // page is the child whose left edge is index times width: index 2 in a 480 pixel pager
            // gives 960. If two children match, the later one wins.
            if (child.getLeft() == before * pager.getWidth()) {
                page = child;
            }
        }
        page.performClick();
        // The condition holds at once, so this call adds only what waitUntil itself runs before
        // its first check.
        waitUntil("the tap", () -> true);
    }
}
