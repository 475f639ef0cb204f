/*
 * Robolectric tests that drive the app's give flow end to end: the give hub, the photo, info and
 * picker screens, drafts, and editing, pulling, re-giving and removing an item. Each screen is
 * built from the intent its predecessor started, taken from the shadow activity's queue, and is
 * handed back its result with receiveResult in the order the app asked for it. Assertions check
 * views, toasts, dialogs, the static draft count and what the test server holds for a posting.
 * Geocoder is shadowed to give one fixed address, and openInfo seeds the last known GPS fix before
 * each info screen starts.
 */
package com.fenreria.fenreria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.fenreria.fenreria.activity.BrandActivity;
import com.fenreria.fenreria.activity.DetailsActivity;
import com.fenreria.fenreria.activity.DraftsActivity;
import com.fenreria.fenreria.activity.GiveActivity;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.activity.ItemCategoryActivity;
import com.fenreria.fenreria.activity.ItemConditionActivity;
import com.fenreria.fenreria.activity.ItemPriceActivity;
import com.fenreria.fenreria.activity.JourneyActivity;
import com.fenreria.fenreria.activity.PostItemInfoActivity;
import com.fenreria.fenreria.activity.PostItemPhotoActivity;
import com.fenreria.fenreria.activity.SizeActivity;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.model.Condition;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.api.util.StreamResult;
import com.fenreria.fenreria.controllers.DraftController;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.BuildConfigHelper;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The give jobs: the give hub, posting an item, drafts, editing and re-giving. */
@Config(shadows = GiveJobsTest.DeviceGeocoder.class)
public class GiveJobsTest extends AppTestCase {

    /** The device's geocoding service, which Robolectric leaves empty: every fix is in Oakland. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Ignores the coordinates and the max count: each call returns a one-element list whose
         * address has only locality and admin area set, so the info screen's location label and
         * the posted display location both come from it.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setLocality("Oakland");
            address.setAdminArea("California");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void giveHubShowsTheJourneyAndNoDraftsRow() throws Exception {
        GiveActivity give = openGive("bo@example.com");
        // The hub text is checked for bo. The drafts row must stay GONE because no draft has been
        // saved yet in this test.
        assertEquals("Give 1 more items to become a Reuser",
                ((TextView) give.findViewById(R.id.bannerText)).getText().toString());
        assertEquals(View.GONE, give.findViewById(R.id.draftsContainer).getVisibility());
        // The banner tap must start JourneyActivity; nextStarted fails the test if no such intent
        // was queued.
        give.findViewById(R.id.journeyBanner).performClick();
        nextStarted(give, JourneyActivity.class);
    }

    @Test
    public void postAnItem() throws Exception {
        GiveActivity give = openGive("bo@example.com");
        PostItemPhotoActivity photo = openPhotoScreen(give);
        pickAndCropPhoto(photo, "a");
        pickAndCropPhoto(photo, "b");
        // Remove the second photo: a long press arms it, a tap asks, yes removes it.
        View second = photo.findViewById(R.id.itemImage2);
        // A long press alone removes nothing: the tap then opens an AlertDialog, and answerDialog
        // clicks yes and idles the main looper so the removal has run before the visibility check.
        second.performLongClick();
        second.performClick();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // The slot's image goes INVISIBLE rather than GONE, so the check is on that exact value.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.itemImage).getVisibility());
        photo.findViewById(R.id.keepPhotos).performClick();

        // A second photo is added from the info screen while the first is still uploading.
        server.holdUploads(true);
        PostItemInfoActivity info = openInfo(photo);
        info.findViewById(R.id.itemImage1).performClick();
        // Peek leaves the intent queued so start can still find it through nextStarted, and keeps
        // a copy to match in receiveResult.
        Intent editPhotos = shadowOf(info).peekNextStartedActivityForResult().intent;
        PostItemPhotoActivity edit = start(info, PostItemPhotoActivity.class);
        pickAndCropPhoto(edit, "c");
        edit.findViewById(R.id.keepPhotos).performClick();
        // Returning the edit screen's result code with no data intent hands control back to the
        // info screen as the system would after the edit screen finishes.
        shadowOf(info).receiveResult(editPhotos, shadowOf(edit).getResultCode(), null);
        server.holdUploads(false);
        // Photos a and c remain (b was removed), so two uploads are expected. Letting all later
        // requests land before the exact check means a duplicate upload would push the count to 3
        // and fail.
        waitUntil("both uploads", () -> server.imagesUploaded() >= 2);
        letRequestsLand();
        assertEquals("each photo once", 2, server.imagesUploaded());

        EditText title = info.findViewById(R.id.itemTitle);
        title.setText("Green wool scarf");
        ((EditText) info.findViewById(R.id.itemDescription)).setText("Hand knit, warm.");
        // Department 0, subdepartment 1 is the second child of the first group; its label is
        // checked as "Shoes".
        pickCategory(info, 0, 1);
        assertEquals("Shoes", ((TextView) info.findViewById(R.id.categoryLabel)).getText().toString());
        // Size options are found by a view tag equal to the size text; tapping one finishes the
        // picker, which pick waits for.
        pick(info, R.id.sizeButton, SizeActivity.class, size -> size.findViewById(R.id.container).findViewWithTag("8").performClick());
        assertEquals("8", ((TextView) info.findViewById(R.id.sizeLabel)).getText().toString());
        pick(info, R.id.brandButton, BrandActivity.class, brand -> {
            ListView list = brand.findViewById(android.R.id.list);
            // getView(0, null, list) builds the first row directly, without a layout pass. The
            // brand is later compared with whatever label the info screen shows, not with a fixed
            // name.
            list.getAdapter().getView(0, null, list).performClick();
        });
        pick(info, R.id.conditionButton, ItemConditionActivity.class, c -> c.findViewById(R.id.optionUsed).performClick());
        pick(info, R.id.priceButton, ItemPriceActivity.class, price -> {
            EditText field = price.findViewById(R.id.itemPrice);
            // A pasted long number is cut below the maximum, as a typed extra digit is.
            field.setText("12345678901");
            assertEquals("123", field.getText().toString());
            field.setText("30");
            price.findViewById(R.id.setPriceButton).performClick();
        });
        info.findViewById(R.id.pickupButton).performClick();
        // The pickup tap looks up the location from the fix openInfo set and the shadowed
        // Geocoder; the label fills in later, so the test waits for it to be non-empty.
        waitUntil("the location label", () -> ((TextView) info.findViewById(R.id.location)).getText().length() > 0);

        info.findViewById(R.id.giveButton).performClick();
        String uid = openedItemPage(info);
        assertEquals("available", server.postingState(uid));
        Posting posted = serverPosting(uid);
        assertEquals("Green wool scarf", posted.getTitle());
        assertEquals(2, posted.getPhotoUrls().size());
        // The geocoded locality and admin area come back as "Oakland, CA".
        assertEquals("Oakland, CA", posted.getDisplayLocation());
        assertEquals("8", posted.getStructuredSize());
        assertEquals(((TextView) info.findViewById(R.id.brandLabel)).getText().toString(), posted.getBrand());
        assertEquals(Condition.Used, posted.getCondition());
        assertEquals(30, posted.getSalePrice());
        // The feed URL is built from the API root and bo's server-side user id, giving the user's
        // available-items stream.
        Stream givers = new Stream(BuildConfigHelper.getApiRoot() + "/v3/inventory/feed/user/by-user-id/"
                + server.userId("bo@example.com") + "/available");
        // One page is fetched through the app's client, and process loads it into the stream so
        // getResults can be searched for the new uid.
        fetch((Callback<StreamResult> cb) -> ApiClient.getInstance().getStreamData(givers, cb)).process(givers);
        assertTrue(givers.getResults().contains(uid));
    }

    @Test
    public void theTitleLimitAndAMissingPhotoTitleOrCategoryStopTheGive() throws Exception {
        PostItemPhotoActivity photo = openPhotoScreen(openGive("bo@example.com"));
        View keep = photo.findViewById(R.id.keepPhotos);
        // Keep stays disabled until at least one photo has been picked and cropped.
        assertFalse(keep.isEnabled());
        pickAndCropPhoto(photo, "a");
        assertTrue(keep.isEnabled());
        keep.performClick();
        PostItemInfoActivity info = openInfo(photo);
        // A store reload, as a log-in brings, leaves the screen waiting for the user's give.
        int toasts = ShadowToast.shownToastCount();
        TaxonomyManager.getInstance().refreshStore();
        letRequestsLand();
        assertEquals(toasts, ShadowToast.shownToastCount());
        EditText title = info.findViewById(R.id.itemTitle);
        // new String(new char[70]) is 70 NUL characters; replacing them gives 70 'x', which the
        // field cuts to 60.
        title.setText(new String(new char[70]).replace('\0', 'x'));
        assertEquals(60, title.length());
        // Three spaces count as no title. Once a real title is set, the next check in order, the
        // category, gives its toast.
        title.setText("   ");
        info.findViewById(R.id.giveButton).performClick();
        assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());
        title.setText("Lamp");
        info.findViewById(R.id.giveButton).performClick();
        assertEquals("Please choose a category.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSizePickersDoneKeepsTheChosenSizeAndClearDropsIt() throws Exception {
        PostItemPhotoActivity photo = openPhotoScreen(openGive("bo@example.com"));
        pickAndCropPhoto(photo, "a");
        photo.findViewById(R.id.keepPhotos).performClick();
        PostItemInfoActivity info = openInfo(photo);
        pickCategory(info, 0, 1);
        TextView size = info.findViewById(R.id.sizeLabel);
        // Done with no size chosen leaves the label empty.
        pick(info, R.id.sizeButton, SizeActivity.class, s -> s.findViewById(R.id.acceptButton).performClick());
        assertEquals("", size.getText().toString());
        // Tapping "9" both picks the size and finishes the picker. The next Done, with no tap,
        // must keep 9, so the picker opens with the current size.
        pick(info, R.id.sizeButton, SizeActivity.class, s -> s.findViewById(R.id.container).findViewWithTag("9").performClick());
        pick(info, R.id.sizeButton, SizeActivity.class, s -> s.findViewById(R.id.acceptButton).performClick());
        assertEquals("9", size.getText().toString());
        pick(info, R.id.sizeButton, SizeActivity.class, s -> {
            // The clear option is the last child of the action bar's options container; tapping it
            // empties the label.
            ViewGroup options = s.getActionBar().getCustomView().findViewById(R.id.optionsContainer);
            options.getChildAt(options.getChildCount() - 1).performClick();
        });
        assertEquals("", size.getText().toString());
    }

    @Test
    public void aFinishedPostFlowClosesTheGiveHub() throws Exception {
        GiveActivity give = openGive("bo@example.com");
        PostItemPhotoActivity photo = openPhotoScreen(give);
        // This pops the photo screen's request from the for-result queue, which is separate from
        // the one nextStarted drained in openPhotoScreen.
        Intent toPhotos = shadowOf(give).getNextStartedActivityForResult().intent;
        pickAndCropPhoto(photo, "a");
        photo.findViewById(R.id.keepPhotos).performClick();
        Intent toInfo = shadowOf(photo).peekNextStartedActivityForResult().intent;
        // The photo screen stays open while the info screen is up, and finishes only once the info
        // screen returns RESULT_OK.
        assertFalse(photo.isFinishing());
        shadowOf(photo).receiveResult(toInfo, Activity.RESULT_OK, null);
        assertTrue(photo.isFinishing());
        // The photo screen's result code, passed on to the hub, makes the hub finish as well.
        shadowOf(give).receiveResult(toPhotos, shadowOf(photo).getResultCode(), null);
        assertTrue(give.isFinishing());
    }

    @Test
    public void saveADraftThenResumeAndDeleteDrafts() throws Exception {
        GiveActivity give = openGive("bo@example.com");
        for (String title : new String[] {"Desk lamp", "Toaster"}) {
            PostItemPhotoActivity photo = openPhotoScreen(give);
            // Each draft gets its own photo file, named after the title's first letter.
            pickAndCropPhoto(photo, title.substring(0, 1));
            photo.findViewById(R.id.keepPhotos).performClick();
            PostItemInfoActivity info = openInfo(photo);
            ((EditText) info.findViewById(R.id.itemTitle)).setText(title);
            pick(info, R.id.priceButton, ItemPriceActivity.class, price -> {
                ((EditText) price.findViewById(R.id.itemPrice)).setText("16");
                price.findViewById(R.id.setPriceButton).performClick();
            });
            // Saving a draft shows the toast and closes the info screen; the loop then opens a
            // fresh photo screen from the same hub.
            info.findViewById(R.id.saveDraft).performClick();
            assertEquals("Draft saved", ShadowToast.getTextOfLatestToast());
            assertTrue(info.isFinishing());
        }
        // The hub counts drafts when it comes back, and when it is opened.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(give);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(give);
        assertEquals("2 drafts", ((TextView) give.findViewById(R.id.draftText)).getText().toString());
        give = Robolectric.buildActivity(GiveActivity.class, give.getIntent()).setup().get();
        assertEquals("2 drafts", ((TextView) give.findViewById(R.id.draftText)).getText().toString());
        give.findViewById(R.id.draftsContainer).performClick();
        DraftsActivity drafts = start(give, DraftsActivity.class);
        RecyclerView grid = drafts.findViewById(R.id.draftsContainer);
        // A RecyclerView creates no child views until it is measured and laid out, so layOut must
        // run before getChildCount.
        layOut(grid);
        assertEquals(2, grid.getChildCount());

        // Delete one: a long press starts selecting; delete with nothing selected is refused.
        grid.getChildAt(0).performLongClick();
        View delete = drafts.getActionBar().getCustomView().findViewById(R.id.delete);
        delete.performClick();
        assertEquals("Select a draft to delete first.", shownDialogMessage());
        // A tap in selection mode selects the row; delete then asks, and yes drops the static
        // draft count from 2 to 1.
        grid.getChildAt(0).performClick();
        delete.performClick();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, DraftController.getDraftCount());

        // Resume the other: the info screen comes back filled in, and the draft leaves the list.
        String left = DraftController.getDrafts().get(0).getTitle();
        layOut(grid);
        grid.getChildAt(0).performClick();
        PostItemInfoActivity resumed = openInfo(drafts);
        assertEquals(left, ((EditText) resumed.findViewById(R.id.itemTitle)).getText().toString());
        assertEquals(View.VISIBLE, resumed.findViewById(R.id.itemPrice).getVisibility());
        assertEquals("16", ((TextView) resumed.findViewById(R.id.itemPrice).findViewById(R.id.value)).getText().toString());
        // Resuming the last draft brings the count to 0 and closes the drafts screen.
        assertEquals(0, DraftController.getDraftCount());
        assertTrue(drafts.isFinishing());
    }

    @Test
    public void editMyAvailableItem() throws Exception {
        // ann's available itm_3 shows Edit; that button opens the info screen in update mode,
        // labelled Update.
        DetailsActivity details = openMyItem("ann@example.com", "itm_3", "Edit");
        details.findViewById(R.id.btnViewOrder).performClick();
        PostItemInfoActivity info = openInfo(details);
        Button update = info.findViewById(R.id.giveButton);
        assertEquals("Update", update.getText().toString());
        ((EditText) info.findViewById(R.id.itemTitle)).setText("Cast iron skillet");
        update.performClick();
        // The info screen finishes only after the update has been answered, so the toast and
        // server title are checked after it.
        waitUntil("the update", info::isFinishing);
        assertEquals("Item updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Cast iron skillet", serverPosting("itm_3").getTitle());
        assertEquals("available", server.postingState("itm_3"));
    }

    @Test
    public void pullMyItemThenGiveItAgain() throws Exception {
        DetailsActivity details = openMyItem("ann@example.com", "itm_2", "Edit");
        // Pull is chosen from the bottom sheet and confirmed; the server marks the posting
        // "in-use".
        chooseFromSheet(details, R.id.pullItem);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        waitUntil("the pull", () -> "in-use".equals(server.postingState("itm_2")));

        Button give = details.findViewById(R.id.btnViewOrder);
        // After the pull the same button changes to the Give string; contentEquals compares it
        // with the CharSequence the button holds.
        waitUntil("the Give button", () -> details.getString(R.string.button_give).contentEquals(give.getText()));
        give.performClick();
        PostItemInfoActivity info = openInfo(details);
        info.findViewById(R.id.giveButton).performClick();
        // Re-giving reopens the same uid instead of making a new posting, and the server sets it
        // back to "available".
        assertEquals("itm_2", openedItemPage(info));
        waitUntil("the item back up", () -> "available".equals(server.postingState("itm_2")));
    }

    @Test
    public void removeMyItem() throws Exception {
        DetailsActivity details = openMyItem("ann@example.com", "itm_1", "Edit");
        chooseFromSheet(details, R.id.removeItem);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // A confirmed removal sets the posting's server state to "exiled".
        waitUntil("the removal", () -> "exiled".equals(server.postingState("itm_1")));
    }

    /** Starts the app (logged in as email, unless null), opens the item's page and waits for its button. */
    private DetailsActivity openMyItem(String email, String uid, String button) throws Exception {
        HomeActivity home = startApp();
        // With a null email the app is used logged out.
        if (email != null) {
            logIn(email);
        }
        YDNavController.getInstance().openItemDetails(home, uid);
        DetailsActivity details = start(home, DetailsActivity.class);
        // The button may not exist or may carry other text until the item has loaded, so both are
        // checked on each poll.
        waitUntil("the " + button + " button", () -> {
            Button b = details.findViewById(R.id.btnViewOrder);
            return b != null && button.contentEquals(b.getText());
        });
        return details;
    }

    private static void chooseFromSheet(Activity screen, int itemId) {
        screen.findViewById(R.id.submenuButton).performClick();
        // Idling lets the sheet dialog show before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        GridView sheet = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < sheet.getCount(); i++) {
            // Sheet entries are matched by menu item id, not by position; the click passes the
            // found position and that id, and a missing id fails the test.
            if (((MenuItem) sheet.getAdapter().getItem(i)).getItemId() == itemId) {
                sheet.performItemClick(null, i, itemId);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no such choice in the sheet");
    }

    private static void layOut(View v) {
        // EXACTLY specs force a 480 by 800 size whatever the view asks for.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    private static String shownDialogMessage() {
        // Idling first lets a dialog posted to the main looper show before its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The device's location (a fix in Oakland) is set before the info screen looks for it. */
    private PostItemInfoActivity openInfo(Activity from) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.80);
        here.setLongitude(-122.27);
        // The fix carries the current time; provider and last known location are set before the
        // screen starts because it looks for them when it opens.
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        return start(from, PostItemInfoActivity.class);
    }

    /** Taps the row on the info screen, does what the user does on the picker, and hands its result back. */
    private <T extends Activity> void pick(PostItemInfoActivity info, int row, Class<T> picker, Consumer<T> choose) throws Exception {
        info.findViewById(row).performClick();
        // Peek leaves the intent for start to consume; the copy is the request that receiveResult
        // must match.
        Intent request = shadowOf(info).peekNextStartedActivityForResult().intent;
        T screen = start(info, picker);
        choose.accept(screen);
        // The picker's choice must finish it, and then its result code and data are handed to the
        // info screen.
        waitUntil(picker.getSimpleName() + " to return", screen::isFinishing);
        shadowOf(info).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private void pickCategory(PostItemInfoActivity info, int department, int subdepartment) throws Exception {
        pick(info, R.id.categoryButton, ItemCategoryActivity.class, cat -> {
            ExpandableListView list = cat.findViewById(android.R.id.list);
            list.expandGroup(department);
            // The packed group and child position is mapped to a flat position that counts
            // expanded group headers; with group 0 expanded, child 1 sits at flat position 2
            // (header 0, child 0 at 1).
            list.performItemClick(null, list.getFlatListPosition(
                    ExpandableListView.getPackedPositionForChild(department, subdepartment)), 0);
        });
    }

    private PostItemPhotoActivity openPhotoScreen(GiveActivity give) throws Exception {
        give.findViewById(R.id.giveButton).performClick();
        // The give button runs an animation before starting the next screen, so the test waits for
        // any started activity first.
        waitUntil("the give button animation", () -> shadowOf(give).peekNextStartedActivity() != null);
        PostItemPhotoActivity photo = start(give, PostItemPhotoActivity.class);
        // The device: a back camera, and the preview surface coming up. (A snap can't be taken
        // here: Robolectric's holder has no Surface, so the preview never gets ready, and its
        // camera would hand back an empty JPEG.)
        Camera.CameraInfo back = new Camera.CameraInfo();
        // One back-facing camera with id 0 and orientation 90 is registered before the surface
        // callbacks run.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        SurfaceView surface = photo.findViewById(R.id.surfaceView);
        // Each registered callback gets created then changed at 480 by 800, so the screen's
        // preview setup runs as it would on a device.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
            cb.surfaceChanged(surface.getHolder(), 0, 480, 800);
        }
        return photo;
    }

    private void pickAndCropPhoto(PostItemPhotoActivity photo, String name) throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        // A 64 by 48 red PNG is written to the cache dir so the picked Uri points to a real,
        // decodable file; PNG ignores the quality value of 100.
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        photo.findViewById(R.id.pickPhoto).performClick();
        Intent chooser = shadowOf(photo).getNextStartedActivityForResult().intent;
        // The chooser's result carries the file Uri; the app answers by starting the crop screen
        // for a result, which is read next.
        shadowOf(photo).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent cropIntent = shadowOf(photo).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // Done does nothing until the crop frame is up (android-crop sets it up in the background).
        View done = crop.findViewById(com.soundcloud.android.crop.R.id.btn_done);
        // performClick returns true only when a click listener ran; Done is tapped on each poll
        // until the crop screen is finishing.
        waitUntil("the cropped photo", () -> done.performClick() && crop.isFinishing());
        // The crop's result code and data go back to the photo screen, which adds the cropped
        // photo.
        shadowOf(photo).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Waits for the screen to open an item's page (fenreria://postings/<uid>) and returns the uid. */
    private static String openedItemPage(Activity from) throws Exception {
        // A one-element array lets the lambda store the Uri. The loop drains started intents and
        // drops any that are not a VIEW with the fenreria scheme.
        Uri[] page = new Uri[1];
        waitUntil("an item's page", () -> {
            for (Intent i; page[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction()) && "fenreria".equals(i.getScheme())) {
                    page[0] = i.getData();
                }
            }
            return page[0] != null;
        });
        return page[0].getLastPathSegment();
    }

    private static Posting serverPosting(String uid) throws Exception {
        // A Posting holding only the uid is passed as the lookup key.
        return fetch((Callback<Posting> cb) -> ApiClient.getInstance().getPosting(new Posting(uid), cb));
    }

    /** Makes one call through the app's API client and waits for the server's answer. */
    @SuppressWarnings("unchecked")
    private static <T> T fetch(Consumer<Callback<T>> call) throws Exception {
        // The array holds either the success value or the RetrofitError, whichever callback runs;
        // the error is rethrown so the test fails with the server's failure.
        Object[] answer = new Object[1];
        call.accept(new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                answer[0] = t;
            }

            @Override
            public void failure(RetrofitError error) {
                answer[0] = error;
            }
        });
        waitUntil("the server's answer", () -> answer[0] != null);
        if (answer[0] instanceof RetrofitError) {
            throw (RetrofitError) answer[0];
        }
        return (T) answer[0];
    }

    private static void answerDialog(int button) {
        // Clicks the given button on the newest AlertDialog, then idles the main looper so its
        // handler's work has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Activity from, Class<T> cls) {
        // setup runs the new activity through creation to a resumed, visible state before the test
        // touches its views.
        return Robolectric.buildActivity(cls, nextStarted(from, cls)).setup().get();
    }

    private GiveActivity openGive(String email) throws Exception {
        HomeActivity home = startApp();
        logIn(email);
        // The nav tap starts the hub, which is built from the intent home queued.
        home.findViewById(R.id.navGive).performClick();
        return Robolectric.buildActivity(GiveActivity.class, nextStarted(home, GiveActivity.class)).setup().get();
    }

    /** The next activity the screen started of this class, skipping others (e.g. the first-run tour). */
    private static Intent nextStarted(Activity from, Class<?> cls) {
        // Each intent is popped from the queue; ones for other classes, or with no component, are
        // dropped for good.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        // fail throws, so the null return is never reached.
        fail(from.getClass().getSimpleName() + " started no " + cls.getSimpleName());
        return null;
    }
}
