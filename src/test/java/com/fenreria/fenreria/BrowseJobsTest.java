/*
 * Runs the app's browsing screens against the test server: the home tabs, department and
 * collection streams, filters, search with suggestions, item pages and giver profiles, and the
 * people list. Each test starts the app, then follows the app's own navigation by taking the
 * intent it started, parcelling it as a real start would, and building that activity with
 * Robolectric. The test keeps control of the timing by running the main looper until a visible
 * text, a request in the server's log or a server-side record appears. Lookups go through find and
 * texts, which read only visible views, so hidden rows or emptied lists count as absent. Results
 * from picker screens are handed back by hand with receiveResult.
 */
package com.fenreria.fenreria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenreria.fenreria.activity.BrandActivity;
import com.fenreria.fenreria.activity.DetailsActivity;
import com.fenreria.fenreria.activity.FilterActivity;
import com.fenreria.fenreria.activity.FollowingActivity;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.activity.ItemCategoryActivity;
import com.fenreria.fenreria.activity.ReviewsActivity;
import com.fenreria.fenreria.activity.SearchActivity;
import com.fenreria.fenreria.activity.SignupActivity;
import com.fenreria.fenreria.activity.SubdepartmentActivity;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.view.AutocompleteSearchSuggestionView;
import com.fenreria.fenreria.api.view.DepartmentView;
import com.fenreria.fenreria.api.view.HorizontalStreamView;
import com.fenreria.fenreria.api.view.RecentSearchSuggestionView;
import com.fenreria.fenreria.api.view.StreamPostingView;
import com.fenreria.fenreria.api.view.StreamView;
import com.fenreria.fenreria.api.view.SubdepartmentView;
import com.fenreria.fenreria.api.view.TopBrandBigView;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.views.RangeSeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The browse jobs: home tabs, browse, filter, search, item and user details, people. */
public class BrowseJobsTest extends AppTestCase {

    @Test
    public void homeStreamTabListsItemsAndPagesOn() throws Exception {
        // Four items per page, so every request returns four items and paging is reached with few
        // items.
        server.setPageSize(4);
        HomeActivity home = home();
        ListView list = find(decor(home), StreamView.class, "").getListView();
        // A first page of two rows is too short to scroll, so the next page comes by itself.
        waitUntil("two pages", () -> list.getAdapter().getCount() == 4);
        list.setSelection(3); // scrolled to the end
        // Selecting the last row asks for a third page, after=8, which returns the two remaining
        // items as a fifth row.
        waitUntil("the third page", () -> list.getAdapter().getCount() == 5);
        list.setSelection(4);
        waitUntil("the last item", () -> texts(list).contains("Game console controller"));
        // after=8 shows the third request began after the eighth item.
        assertTrue(server.requests().toString().contains("/v3/inventory/feed/just-in?after=8"));

        find(list, StreamPostingView.class, "Game console controller").performClick();
        Intent opened = next(home);
        assertEquals("Posting", opened.getStringExtra(DetailsActivity.INTENT_EXTRA_TYPE));
        // The tenth item's id travels in the intent, with the Posting type telling DetailsActivity
        // what to load.
        assertEquals("itm_10", opened.getStringExtra(DetailsActivity.INTENT_EXTRA_ID));
    }

    @Test
    public void homeCategoriesOpenSubdepartmentsAndTheirStream() throws Exception {
        HomeActivity home = home();
        // Tab index 1 holds the departments.
        View tab = page(home, 1);
        waitUntil("the departments", () -> find(tab, DepartmentView.class, "Home") != null);
        find(tab, DepartmentView.class, "Home").performClick();
        SubdepartmentActivity dept = open(SubdepartmentActivity.class, next(home));
        waitUntil("the subdepartments", () -> texts(decor(dept)).contains("Kitchen"));
        find(decor(dept), SubdepartmentView.class, "Kitchen").performClick();
        // build keeps the controller so the screen can be recreated below.
        ActivityController<DetailsActivity> details = build(DetailsActivity.class, next(dept));
        waitUntil("the kitchen items", () -> texts(decor(details.get())).contains("Cast iron pan"));
        assertTrue(texts(decor(details.get())).contains("Ceramic mugs"));
        // Only the chosen subdepartment's items are listed.
        assertFalse(texts(decor(details.get())).contains("Blue rain jacket"));
        // Turning the phone rebuilds the screen, and the list comes back.
        details.recreate();
        waitUntil("the kitchen items again", () -> texts(decor(details.get())).contains("Cast iron pan"));
    }

    @Test
    public void homeCollectionsAndTopBrandsOpenTheirStreams() throws Exception {
        HomeActivity home = home();
        // Tab index 2 holds the collections.
        View collections = page(home, 2);
        waitUntil("the collections", () -> texts(collections).contains("Paperback novel"));
        find(collections, HorizontalStreamView.class, "Under 10 YRD").performClick();
        ActivityController<DetailsActivity> coll = build(DetailsActivity.class, next(home));
        waitUntil("the cheap items", () -> texts(decor(coll.get())).contains("Paperback novel"));
        // The request after four items is made when the list reaches its end; waiting for it means
        // the whole collection has been fetched.
        waitUntil("the end of the collection", () -> server.requests().toString().contains("collection/1?after=4"));
        settle();
        // Two rows of two items each: no item is shown twice even though the list was asked for
        // more.
        assertEquals("each item once, in two rows", 2, find(decor(coll.get()), ListView.class, "").getAdapter().getCount());
        assertTrue(texts(decor(coll.get())).contains("Under 10 YRD"));
        assertFalse(texts(decor(coll.get())).contains("Blue rain jacket"));
        coll.recreate();
        waitUntil("the cheap items again", () -> texts(decor(coll.get())).contains("Paperback novel"));

        // Tab index 3 holds the top brands.
        View brands = page(home, 3);
        waitUntil("the brand tiles", () -> find(brands, TopBrandBigView.class, "") != null);
        ((ViewGroup) find(brands, TopBrandBigView.class, "").getParent()).getChildAt(1).performClick(); // Nike
        DetailsActivity brand = open(DetailsActivity.class, next(home));
        waitUntil("the Nike items", () -> texts(decor(brand)).contains("Red running shoes"));
        assertFalse(texts(decor(brand)).contains("Paperback novel"));
    }

    @Test
    public void filterADepartmentByCategoryBrandConditionAndPrice() throws Exception {
        // Men's department, opened through the app's navigation controller.
        DetailsActivity men = department(home(), "men");
        waitUntil("the men's items", () -> texts(decor(men)).contains("Fleece jacket"));

        decor(men).findViewById(R.id.defaultSettings).performClick();
        Intent filterIntent = next(men);
        FilterActivity filter = open(FilterActivity.class, filterIntent);
        // The size button stays hidden until a category with sizes is picked.
        assertEquals(View.GONE, filter.findViewById(R.id.sizeButton).getVisibility());

        filter.findViewById(R.id.categoryButton).performClick();
        Intent pick = next(filter);
        ItemCategoryActivity category = open(ItemCategoryActivity.class, pick);
        ExpandableListView groups = (ExpandableListView) category.findViewById(android.R.id.list);
        // The department's index in the store's list is also its group index in the category
        // picker.
        int dept = TaxonomyManager.getInstance().getDepartments().indexOf(TaxonomyManager.getInstance().getDepartmentByTag("men"));
        // The picker opens with the current department's group already expanded.
        assertTrue("the current department is open", groups.isGroupExpanded(dept));
        // Clicks the first child of that group; the flat position turns a (group, child) pair into
        // the list row it is drawn on.
        groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(dept, 0)), 0);
        // The picker finishes with its choice in the result intent; the filter screen reads it
        // when the result is handed back.
        shadowOf(filter).receiveResult(pick, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
        assertEquals("Clothing", ((TextView) filter.findViewById(R.id.categoryLabel)).getText().toString());
        assertEquals("a sized category offers sizes", View.VISIBLE, filter.findViewById(R.id.sizeButton).getVisibility());

        filter.findViewById(R.id.brandButton).performClick();
        pick = next(filter);
        BrandActivity brand = open(BrandActivity.class, pick);
        ((EditText) brand.findViewById(R.id.searchBar)).setText("lev");
        waitUntil("the brand row", () -> find(decor(brand), TextView.class, "Levi's") != null);
        ((View) find(decor(brand), TextView.class, "Levi's").getParent()).performClick();
        // The picked brand finishes the brand screen with the choice in its result.
        waitUntil("the brand picked", brand::isFinishing);
        shadowOf(filter).receiveResult(pick, shadowOf(brand).getResultCode(), shadowOf(brand).getResultIntent());

        find(filter.findViewById(R.id.conditionContainer), TextView.class, "Like new").performClick();
        RangeSeekBar<?> price = find(filter.findViewById(R.id.priceContainer), RangeSeekBar.class, "");
        // Drags from the centre of the right thumb, taken as half the bar's height in from its
        // right edge, to a fifth of its width; on a 500 by 40 bar that is x=480 to x=100.
        drag(price, price.getWidth() - price.getHeight() / 2f, price.getWidth() * 0.2f);
        String high = texts(filter.findViewById(R.id.highPrice));
        // Non-digits are stripped from the label, so "$18" reads as 18; the top price must end at
        // 20 or below.
        assertTrue(high, Integer.parseInt(high.replaceAll("\\D", "")) <= 20);

        // Applying the filter finishes the screen with the choices in its result.
        filter.findViewById(R.id.btnViewOrder).performClick();
        assertTrue(filter.isFinishing());
        shadowOf(men).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        waitUntil("the filtered stream", () -> server.requests().toString().contains("condition=like_new"));
        waitUntil("the jeans", () -> texts(decor(men)).contains("Denim jeans"));
        assertFalse(texts(decor(men)).contains("Fleece jacket"));
        String sent = server.requests().toString();
        // The apostrophe in Levi's is sent URL-encoded as %27, and the price range is sent with 1
        // as its low end.
        assertTrue(sent, sent.contains("subdepartment=men-clothing") && sent.contains("brand=Levi%27s") && sent.contains("yrdprice=1.."));
    }

    @Test
    public void searchSuggestsShowsResultsAndRemembersTheQuery() throws Exception {
        HomeActivity home = home();
        decor(home).findViewById(R.id.navSearch).performClick();
        SearchActivity search = open(SearchActivity.class, next(home));
        EditText box = (EditText) search.findViewById(R.id.searchBar);
        box.setText("jack");
        // Text typed into the box asks the server for type-ahead suggestions without any submit.
        waitUntil("typeahead suggestions", () -> find(decor(search), AutocompleteSearchSuggestionView.class, "fleece jacket") != null);
        assertTrue(server.requests().toString().contains("GET /v0/type-ahead?q=jack"));

        box.setText(" jacket ");
        // The search action trims the text, so the stream is asked for q=jacket, not with the
        // spaces.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent submitted = next(search);
        assertEquals(Intent.ACTION_SEARCH, submitted.getAction());
        DetailsActivity results = open(DetailsActivity.class, submitted);
        waitUntil("the jackets", () -> texts(decor(results)).contains("Fleece jacket"));
        assertTrue(texts(decor(results)).contains("Blue rain jacket"));
        // Only items matching the query come back.
        assertFalse(texts(decor(results)).contains("Denim jeans"));
        assertTrue(server.requests().toString().contains("/v3/inventory/stream/available/everything?q=jacket"));

        decor(home).findViewById(R.id.navSearch).performClick();
        SearchActivity again = open(SearchActivity.class, next(home));
        // A second search screen lists the submitted query as a recent search.
        waitUntil("the recent search", () -> find(decor(again), RecentSearchSuggestionView.class, "jacket") != null);
        EditText box2 = (EditText) again.findViewById(R.id.searchBar);
        box2.setText("mug");
        // Recent searches are narrowed to those that match the typed text, so "mug" hides
        // "jacket".
        waitUntil("only what matches the text", () -> find(decor(again), RecentSearchSuggestionView.class, "jacket") == null);
        box2.setText("");
        // Clearing the text lists all recent searches again.
        waitUntil("the recent search again", () -> find(decor(again), RecentSearchSuggestionView.class, "jacket") != null);
        find(decor(again), RecentSearchSuggestionView.class, "jacket").performClick();
        Intent recent = next(again);
        // A recent search starts the results with the app's own action, not ACTION_SEARCH.
        assertEquals("com.fenreria.fenreria.ACTION_RECENT_SEARCH", recent.getAction());
        DetailsActivity repeated = open(DetailsActivity.class, recent);
        waitUntil("the jackets again", () -> texts(decor(repeated)).contains("Fleece jacket"));
    }

    @Test
    public void searchDoesNothingBeforeTypingAndBlankTextClearsSuggestions() throws Exception {
        HomeActivity home = home();
        decor(home).findViewById(R.id.navSearch).performClick();
        SearchActivity search = open(SearchActivity.class, next(home));
        EditText box = (EditText) search.findViewById(R.id.searchBar);
        // Submitting an empty box starts nothing.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertNull(shadowOf(search).getNextStartedActivity());

        box.setText("mug");
        waitUntil("typeahead suggestions", () -> find(decor(search), AutocompleteSearchSuggestionView.class, "mug") != null);
        box.setText("  ");
        // Text of spaces only counts as blank, so every suggestion row goes; an empty search text
        // in find matches any such view.
        waitUntil("no suggestions", () -> find(decor(search), AutocompleteSearchSuggestionView.class, "") == null);
    }

    @Test
    public void clearingTheFiltersAsksFirst() throws Exception {
        DetailsActivity men = department(home(), "men");
        decor(men).findViewById(R.id.defaultSettings).performClick();
        FilterActivity filter = open(FilterActivity.class, next(men));
        TextView newChip = find(filter.findViewById(R.id.conditionContainer), TextView.class, "New");
        newChip.performClick();
        assertTrue(newChip.isSelected());

        // Clear is a text view, only shown while some filter is set.
        find(decor(filter), TextView.class, "Clear").performClick();
        // The negative button dismisses the dialog without clearing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue("cancel keeps the filter", newChip.isSelected());

        find(decor(filter), TextView.class, "Clear").performClick();
        // The positive button resets every filter, the category included.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(newChip.isSelected());
        assertEquals("All categories", ((TextView) filter.findViewById(R.id.categoryLabel)).getText().toString());
        // Clear is hidden once nothing is set, so find skips it and returns null.
        assertNull("nothing left to clear", find(decor(filter), TextView.class, "Clear"));
    }

    @Test
    public void viewAnItemWithPhotosGiverFeesAndRelatedItems() throws Exception {
        HomeActivity home = home();
        // Logged in, so the item page offers Get it to this user.
        signIn("bo@example.com");
        DetailsActivity item = item(home, "itm_9");
        // The page draws its own toolbar: the window has no action bar above it.
        assertNull(item.getActionBar());
        View v = decor(item);
        assertTrue(texts(v).contains("Given by Cy D"));
        // The item has two photos, one gallery page each.
        assertEquals(2, ((ViewPager) v.findViewById(R.id.itemImageGallery)).getAdapter().getCount());
        // Get it stays disabled until the fee has come back from the server.
        waitUntil("the fee that enables Get it", () -> v.findViewById(R.id.btnViewOrder).isEnabled());
        assertEquals("Get it", ((TextView) v.findViewById(R.id.btnViewOrder)).getText().toString());
        RecyclerView related = find(v, RecyclerView.class, "");
        waitUntil("the related items", () -> related.getAdapter().getItemCount() > 2);
        // Related items arrive off screen; scrolling the last one into view makes its text appear.
        related.scrollToPosition(related.getAdapter().getItemCount() - 1);
        waitUntil("the related item shown", () -> texts(v).contains("Cast iron pan"));
    }

    @Test
    public void likeAnItemSeeItInMyLikesThenUnlikeIt() throws Exception {
        HomeActivity home = home();
        signIn("bo@example.com");
        DetailsActivity item = item(home, "itm_9");
        TextView count = (TextView) item.findViewById(R.id.likeCount);
        assertEquals("0", count.getText().toString());
        item.findViewById(R.id.likeButton).performClick();
        // The count changes before the server answers; the request follows.
        assertEquals("1", count.getText().toString());
        waitUntil("the like on the server", () -> server.likes("bo@example.com").contains("itm_9"));

        YDNavController.getInstance().openLikes(item);
        // The likes list is opened from the item screen, so its intent is recorded on that screen.
        DetailsActivity likes = open(DetailsActivity.class, next(item));
        waitUntil("my liked items", () -> texts(decor(likes)).contains("Ceramic mugs"));

        item.findViewById(R.id.likeButton).performClick();
        assertEquals("0", count.getText().toString());
        waitUntil("the unlike on the server", () -> !server.likes("bo@example.com").contains("itm_9"));
    }

    @Test
    public void anonymousLikeGoesThroughTheLoginGate() throws Exception {
        HomeActivity home = home();
        DetailsActivity item = item(home, "itm_9");
        item.findViewById(R.id.likeButton).performClick();
        // An anonymous user is sent to sign up, and the like is neither counted nor sent.
        assertEquals(SignupActivity.class.getName(), next(item).getComponent().getClassName());
        assertEquals("0", ((TextView) item.findViewById(R.id.likeCount)).getText().toString());
        assertFalse(server.requests().toString().contains("itm_9/like"));
    }

    @Test
    public void flagAnItemWithAReasonAndShareIt() throws Exception {
        HomeActivity home = home();
        signIn("bo@example.com");
        DetailsActivity item = item(home, "itm_9");
        item.findViewById(R.id.shareItemButton).performClick();
        // The share button opens a bottom sheet; flagging is one of its entries.
        pickFromSheet("Flag item");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.reasonEntry)).setText("Chipped mug");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the flag on the server", () -> server.flagReasons("itm_9").contains("Chipped mug"));
        // Waits for the toast after the server has the flag, as the app shows it on success.
        waitUntil("the thanks", () -> item.getString(R.string.flag_success).equals(ShadowToast.getTextOfLatestToast()));

        item.findViewById(R.id.shareItemButton).performClick();
        pickFromSheet("Share item");
        Intent chooser = next(item);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Ceramic mugs (set of 4)"));
    }

    @Test
    public void viewAGiverFollowMessageAndReadTheirReviews() throws Exception {
        // A delivered exchange with positive feedback gives the giver one positive review before
        // the app starts.
        server.leftFeedback(server.deliveredFulfillment("cy@example.com", "itm_2"), "custom", "", "Lovely shoes", true);
        HomeActivity home = home();
        signIn("bo@example.com");
        DetailsActivity item = item(home, "itm_1");
        item.findViewById(R.id.giverContainer).performClick();
        DetailsActivity user = open(DetailsActivity.class, next(item));
        View v = decor(user);
        // The giver's page shows both the profile and the items they give.
        waitUntil("Ann's profile and items", () -> texts(v).contains("Ann L") && texts(v).contains("Blue rain jacket"));

        v.findViewById(R.id.likeIcon).performClick();
        // likeIcon on a profile follows the user; the server records the followed user's id.
        waitUntil("the follow on the server", () -> server.following("bo@example.com").contains(1));
        // A second tap unfollows, leaving Bo following nobody.
        v.findViewById(R.id.likeIcon).performClick();
        waitUntil("the unfollow on the server", () -> server.following("bo@example.com").isEmpty());

        v.findViewById(R.id.messageButton).performClick();
        Intent chooser = next(user);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail goes to a relay address, checked against the pattern the server hands out, not
        // to the giver's own email.
        assertTrue(mail.getData().toString(), mail.getData().getSchemeSpecificPart().matches("u1\\..*-2@relay\\.invalid"));

        // The count comes from the feedback seeded at the start.
        assertEquals("1", ((TextView) v.findViewById(R.id.posFeedback)).getText().toString());
        v.findViewById(R.id.feedbackButton).performClick();
        // The reviews screen's start is taken from home's queue of started activities.
        ReviewsActivity reviews = open(ReviewsActivity.class, next(home));
        waitUntil("the review", () -> texts(decor(reviews)).contains("Lovely shoes"));
    }

    @Test
    public void anonymousFollowOpensSignUp() throws Exception {
        HomeActivity home = home();
        DetailsActivity item = item(home, "itm_1");
        item.findViewById(R.id.giverContainer).performClick();
        DetailsActivity user = open(DetailsActivity.class, next(item));
        user.findViewById(R.id.likeIcon).performClick();
        // An anonymous follow goes to sign-up and sends nothing.
        assertEquals(SignupActivity.class.getName(), next(user).getComponent().getClassName());
        assertFalse(server.requests().toString().contains("/follows"));
    }

    @Test
    public void peopleIFollowAndFindPeople() throws Exception {
        HomeActivity home = home();
        signIn("cy@example.com");
        YDNavController.getInstance().openLikedPeople(home);
        FollowingActivity people = open(FollowingActivity.class, next(home));
        waitUntil("the people Cy follows", () -> texts(decor(people)).contains("Ann L") && texts(decor(people)).contains("Bo K"));

        EditText search = (EditText) people.findViewById(R.id.peopleSearch);
        search.setText("Bo");
        settle();
        // Two letters are under the three-letter minimum, so no user search is sent and the
        // empty-search state shows.
        assertFalse("under three letters asks nothing", server.requests().toString().contains("/v2/users?q="));
        assertEquals(View.VISIBLE, people.findViewById(R.id.zeroStateSearch).getVisibility());

        search.setText("Ann");
        // The search result replaces the followed list: Ann is found, Bo is no longer listed.
        waitUntil("the search result", () -> texts(decor(people)).contains("Ann L") && !texts(decor(people)).contains("Bo K"));
        assertTrue(server.requests().toString().contains("/v2/users?q=Ann"));

        people.findViewById(R.id.clearSearch).performClick();
        // Clearing the search brings back the followed list.
        waitUntil("the followed list again", () -> texts(decor(people)).contains("Bo K"));
    }

    // ---------------------------------------------------------------------------------------

    /** Taps the entry with this title in the bottom sheet on screen. */
    private static void pickFromSheet(String title) throws Exception {
        // The bottom sheet is the latest dialog shown.
        Dialog sheet = ShadowDialog.getLatestDialog();
        AbsListView entries = find(sheet.getWindow().getDecorView(), AbsListView.class, "");
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            Object entry = entries.getAdapter().getItem(i);
            // Entries are menu items; their titles are compared as text.
            if (entry instanceof MenuItem && title.contentEquals(((MenuItem) entry).getTitle())) {
                // Uses the child at the same index, which lines up only while the list is not
                // scrolled.
                entries.performItemClick(entries.getChildAt(i), i, entries.getAdapter().getItemId(i));
                // Runs the main looper so that what the tap posts, such as the flag dialog, is
                // shown before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the sheet");
    }

    private static DetailsActivity department(HomeActivity home, String tag) throws Exception {
        // Departments come from the store, which loads after start-up; openStream needs the loaded
        // department.
        waitUntil("the store", () -> TaxonomyManager.getInstance().getDepartmentByTag(tag) != null);
        YDNavController.getInstance().openStream(home, TaxonomyManager.getInstance().getDepartmentByTag(tag));
        return open(DetailsActivity.class, next(home));
    }

    private static DetailsActivity item(HomeActivity home, String uid) throws Exception {
        YDNavController.getInstance().openItemDetails(home, uid);
        DetailsActivity item = open(DetailsActivity.class, next(home));
        // The title is set only once the item has loaded, so an empty title means the load is not
        // done.
        waitUntil("the item", () -> item.findViewById(R.id.itemTitle) != null
                && ((TextView) item.findViewById(R.id.itemTitle)).getText().length() > 0);
        return item;
    }

    /** Logs in and lets the start of the session (the user's profile fetch) finish, as a person would. */
    private void signIn(String email) throws Exception {
        logIn(email);
        // The profile fetch is the first request of the new session; waiting for it keeps later
        // requests from racing it.
        waitUntil("the profile fetch", () -> server.requests().contains("GET /v2/users/" + server.userId(email)));
        settle();
    }

    /** Lets answers still on their way arrive. */
    private static void settle() throws InterruptedException {
        // About half a second: ten passes of the main looper with a 50 ms pause each.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void drag(View v, float fromX, float toX) {
        float y = v.getHeight() / 2f;
        // A down, a move halfway and an up, at the view's vertical centre and 10 ms apart.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private HomeActivity home() throws Exception {
        HomeActivity home = startApp();
        // Takes the tour's intent off the queue, so later next(home) calls find the screens the
        // test starts.
        shadowOf(home).getNextStartedActivity(); // the first run's tour
        return home;
    }

    private static View page(HomeActivity home, int index) throws Exception {
        ViewPager pager = find(decor(home), ViewPager.class, "");
        // No smooth scroll, so the page is current at once.
        pager.setCurrentItem(index, false);
        // The tab's section is the tag its page view carries.
        String section = TaxonomyManager.getInstance().getTabs("shop").get(index).getSection();
        View[] page = new View[1];
        // The one-slot array lets the lambda hand back the view it found.
        waitUntil("the " + section + " page", () -> (page[0] = pager.findViewWithTag(section)) != null);
        return page[0];
    }

    private static Intent next(Activity from) throws Exception {
        Intent[] i = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call sees a later start.
        waitUntil("a started screen", () -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
        return i[0];
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return build(type, intent).get();
    }

    private static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        // Fails early if the app started a different screen than the test expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Across processes the extras are parcelled, as they are here.
        Parcel parcel = Parcel.obtain();
        // Writing and reading the intent through a Parcel drops anything that would not survive a
        // real start, such as extras that cannot be parcelled.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent sent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Needed so parcelled extras of the app's own classes can be read back.
        sent.setExtrasClassLoader(type.getClassLoader());
        // setup takes the activity through create, start and resume, so its views are ready for
        // the test.
        return Robolectric.buildActivity(type, sent).setup();
    }

    private static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * Texts are joined with '|', so a search for one text does not match across two neighbouring
     * texts by accident.
     */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Hidden subtrees add nothing, so their texts do not count as shown.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The first visible view of the type whose texts contain the given text. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // Checks a view before its children, so the outermost matching view wins; an empty text
        // matches any visible view of the type.
        if (type.isInstance(v) && texts(v).contains(text)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        }
        // Null when no visible view of the type has the text.
        return null;
    }
}
