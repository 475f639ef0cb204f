/*
 * Shows a list of interest groups built from the static entries table and lets the user pick them,
 * then sends the weighted categories of the picked groups to the server as the user's preferences.
 * The adapter reports picks and un-picks as messages to RelevanceHandler. The handler changes
 * mSelected and calls updateSelected, which lights one indicator per pick and shows the submit
 * button at three picks. Submitting needs a signed-in session: anonymous users are sent to signup,
 * and a successful return resubmits the same picks. On success the activity records completion for
 * the user, shows a dialog, and finishes with RESULT_OK.
 */
package com.fenreria.fenreria.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.Settings;
import com.fenreria.fenreria.activity.adapters.RelevanceAdapter;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.ErrorEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RelevanceActivity extends YDListActivity {

    /**
     * Formats msg with String.format and the given args, then logs it at debug level under this
     * activity's tag.
     */
    private static void Log(String msg, Object... args) {
        Log.d("RelevanceActivity", String.format(msg, args));
    }

    @SuppressWarnings("unused")
    private static class RelevanceHandler extends Handler {

        /**
         * Held weakly so queued messages do not keep a destroyed activity alive; once it is
         * collected, handleMessage drops every message.
         */
        private WeakReference<RelevanceActivity> mAct;

        public RelevanceHandler(RelevanceActivity act) {
            this.mAct = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            RelevanceActivity act = mAct.get();
            if (act != null) {
                // 17: option selected, 18: option deselected
                if (17 == msg.what) {
                    // msg.obj is the option id, which is the option's index in entries.
                    act.mSelected.add((Integer) msg.obj);
                    act.updateSelected();
                } else if (18 == msg.what) {
                    // Passing msg.obj as an Object calls List.remove(Object), which removes the
                    // matching value; unboxing it to int would instead remove by position.
                    act.mSelected.remove(msg.obj);
                    act.updateSelected();
                }
            }
        }
    }

    /**
     * Request code for the signup screen, matched in onActivityResult to resume submission.
     */
    private static final int REQUEST_LOGIN_FOR_RELEVANCE = 5812;

    /**
     * Number of picks needed before submit appears; also passed to the adapter.
     */
    private static final int MAX_ENTRY_SELECTED = 3;
    /**
     * Each entry is a title, an image URL, then category/weight string pairs; its array index
     * becomes the option id. For example, "Bags & Wallets" yields three categories weighted "5",
     * "5" and "1".
     */
    private static final RelevanceEntry[] entries = new RelevanceEntry[] {
            new RelevanceEntry("Women’s Clothing & Shoes","http://res.cloudinary.com/fenreria/image/upload/v1425679640/relevance_women_clothing_shoes_rgb2mo.png","Women > Clothing","5","Women > Shoes","5","Women > Accessories","5","Unisex > Clothing","1","Unisex > Accessories","1"),
            new RelevanceEntry("Jewelry & Accessories","http://res.cloudinary.com/fenreria/image/upload/v1425679640/relevance_women_jewelry_mjuxbd.png","Women > Jewelry","5","Women > Accessories","5","Women > Bags & Wallets","5","Men > Accessories","1","Men > Jewelry","1","Unisex > Accessories","1","Unisex > Jewelry","1"),
            new RelevanceEntry("Bags & Wallets","http://res.cloudinary.com/fenreria/image/upload/v1425679643/relevance_men_bags_wallets_nj6nbx.png","Women > Bags & Wallets","5","Men > Bags & Wallets","5","Unisex > Bags & Wallets","1"),
            new RelevanceEntry("Men’s Clothing & Shoes","http://res.cloudinary.com/fenreria/image/upload/v1425679640/relevance_men_clothing_shoes_p7fvav.png","Men > Clothing","5","Men > Bags & Wallets","5","Men > Accessories","5","Men > Shoes","5","Unisex > Shoes","1","Men > Jewelry","1","Unisex > Clothing","1"),
            new RelevanceEntry("Kids & Baby","http://res.cloudinary.com/fenreria/image/upload/v1425679641/relevance_kids_baby_tnnhcm.png","Baby > Clothing & Accessories","5","Baby > Activities & Toys","5","Baby > Health & Safety","5","Kids > Boys' Clothing","5","Kids > Activities","5","Kids > Toys","5","Kids > Girl's Clothing","5","Baby > Nursery","1","Baby > Baby & Grooming","1","Baby > Strollers & Carriers","1","Kids > Girls' Accessories","1","Kids > Girls' Shoes","1","Kids > Boys' Accessories","1","Kids > Boys' Shoes","1","Kids > Boys' Accessories","1","Kids > Boys' Shoes","1","Kids > Movies","1","Kids > Books","1","Kids > Video Games","1"),
            new RelevanceEntry("Phones & Accessories","http://res.cloudinary.com/fenreria/image/upload/v1425679638/relevance_electronics_games_phones_accessories_wy7xbx.png","Electronics & Games > Phones & Accessories","5"),
            new RelevanceEntry("Computers & Tablets","http://res.cloudinary.com/fenreria/image/upload/v1425679641/relevance_elecronics_games_computers_tablets_wnjj2m.png","Electronics & Games > Computers & Tablets","5"),
            new RelevanceEntry("Audio & Electronics","http://res.cloudinary.com/fenreria/image/upload/v1425679640/relevance_electronics_games_audio_ipods_yiakjo.png","Electronics & Games > Audio & iPods","5","Electronics & Games > Photo & Video Cameras","5"),
            new RelevanceEntry("Sports & Outdoors","http://res.cloudinary.com/fenreria/image/upload/v1425679638/relevance_sports_outdoors_thtjqv.png","Sports & Outdoor > Camping & Outdoor","5","Sports & Outdoor > Sports Equipment","5","Sports & Outdoor > Exercise & Fitness","1","Sports & Outdoor > Cycling","1","Sports & Outdoor > Cooling & Water Bottles","1"),
            new RelevanceEntry("Bath & Body","http://res.cloudinary.com/fenreria/image/upload/v1425679640/relevance_health_beauty_pavxzj.png","Health & Beauty > Bath & Body","1","Health & Beauty > Personal Care","1","Health & Beauty > Cosmetics","1","Health & Beauty > Fragrances","1","Health & Beauty > Hair Care","1","Health & Beauty > Diet & Nutrition","1"),
            new RelevanceEntry("Home & Kitchen","http://res.cloudinary.com/fenreria/image/upload/v1425679640/relevance_home_kitchen_kcwcvg.png","Home > Kitchen & Dining","5","Home > Appliances","5","Home > Furniture & Décor","5","Home > Bedding & Bath","1","Home > Storage & Organization","1"),
            new RelevanceEntry("Collectibles","http://res.cloudinary.com/fenreria/image/upload/v1425679639/relevance_hobbies_diy_collectibles_ueez0y.png","Hobbies & DIY > Collectibles","1"),
            new RelevanceEntry("Arts & Crafts","http://res.cloudinary.com/fenreria/image/upload/v1425679638/relevance_hobbies_diy_arts_crafts_u5ab9l.png","Hobbies & DIY > Arts & Crafts","1","Hobbies & DIY > DIY & Kits","1","Hobbies & DIY > Sewing & Knitting","1"),
            new RelevanceEntry("Books & Games","http://res.cloudinary.com/fenreria/image/upload/v1425679642/relevance_books_games_inzv8f.png","Books > Fiction","5","Books > Nonfiction","5","Books > Textbooks","1","Books > Cookbooks","1","Electronics & Games > Board Games","1"),
            new RelevanceEntry("Movies & Music","http://res.cloudinary.com/fenreria/image/upload/v1425679639/relevance_tv_movies_mqqq89.png","Movies & Music > Movies & TV","1","Movies & Music > CDs & Vinyl","1"),
            new RelevanceEntry("Video Games","http://res.cloudinary.com/fenreria/image/upload/v1425679640/relevance_electronics_games_video_games_rqqufr.png","Electronics & Games > Video Games","1","Kids > Video Games","1"),
    };

    private View submitButton;
    private List<RelevanceAdapter.RelevanceOption> mData;

    /**
     * Entry indices in the order they were picked; submitSelections reads them to look up entries.
     */
    private List<Integer> mSelected;

    private ImageView like1;
    private ImageView like2;
    private ImageView like3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relevance);

        like1 = (ImageView)findViewById(R.id.like1);
        like2 = (ImageView)findViewById(R.id.like2);
        like3 = (ImageView)findViewById(R.id.like3);

        mSelected = new ArrayList<Integer>();
        mData = new ArrayList<RelevanceAdapter.RelevanceOption>();
        // The adapter gets the same mData list, so populateOptions fills it in place and then
        // notifies the adapter.
        setListAdapter(new RelevanceAdapter(this, mData, MAX_ENTRY_SELECTED, new RelevanceHandler(this)));

        populateOptions();
        // With nothing picked yet, this disables all three indicators and hides the submit button.
        updateSelected();
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        // Restyles the custom action bar view with the relevance header colour, white title text
        // and a white back arrow.
        View v = getActionBar().getCustomView();
        v.setBackgroundColor(getResources().getColor(R.color.relevance_header));
        ((TextView) v.findViewById(R.id.title)).setTextColor(0xffffffff);
        ((ImageView) v.findViewById(R.id.homeButton)).setImageResource(R.drawable.ic_arrow_back_white_24dp);
        // updateSelected dereferences submitButton, so this setup must have run before onCreate
        // first calls updateSelected.
        submitButton = v.findViewById(R.id.check);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSelections();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bus delivers ErrorEvents to onError only between this registration and the matching
        // one in onPause.
        EventManager.getInstance().registerForUpdates(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventManager.getInstance().unregisterForUpdates(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the bitmaps the image loader cached for the option backgrounds.
        ImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful signup resubmits; mSelected is untouched meanwhile, so the same picks
        // are sent. Any other result leaves the screen as it was.
        if (REQUEST_LOGIN_FOR_RELEVANCE == requestCode && Activity.RESULT_OK == resultCode) {
            submitSelections();
        }
    }

    private void populateOptions() {
        for (int i = 0; i < entries.length; i++) {
            RelevanceAdapter.RelevanceOption opt = new RelevanceAdapter.RelevanceOption();
            RelevanceEntry entry = entries[i];
            opt.label = entry.title;
            // Inserts a scale transform into the image path so the server returns it at screen
            // width; with a width of 1080, ".../upload/v1425.../x.png" becomes
            // ".../upload/c_scale,w_1080/v1425.../x.png".
            opt.backgroundUrl = entry.image.replace("upload", String.format("upload/c_scale,w_%d", getResources().getDisplayMetrics().widthPixels));
            // The id is the index into entries that submitSelections later uses.
            opt.id = i;
            mData.add(opt);
        }

        getListAdapter().notifyDataSetChanged();
    }

    /**
     * Each indicator turns on once the count passes its position: with two picks like1 and like2
     * are enabled and like3 is not. The button shows only when size exceeds MAX_ENTRY_SELECTED -
     * 1, so at three or more picks.
     */
    private void updateSelected() {
        like1.setEnabled(mSelected.size() > 0);
        like2.setEnabled(mSelected.size() > 1);
        like3.setEnabled(mSelected.size() > 2);
        submitButton.setVisibility(mSelected.size() > MAX_ENTRY_SELECTED - 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Request body for setUserRelevance, holding the combined categories of all picked entries.
     */
    private static class RelevanceObject {
        List<RelevanceCategory> preferences;

        @SuppressWarnings("unused")
        public RelevanceObject() {
            this.preferences = new ArrayList<RelevanceCategory>();
        }
    }

    /**
     * One selectable group: its display title, background image URL and weighted categories.
     */
    private static class RelevanceEntry {
        String title;
        String image;

        List<RelevanceCategory> categories;

        public RelevanceEntry(String title, String image, String... data) {
            this.title = title;
            this.image = image;

            this.categories = new ArrayList<RelevanceCategory>();

            // data holds (category, weight) pairs
            for (int i = 0; i < data.length; i++) {
                // The index advances twice per pass: data[i++] reads the category and data[i]
                // reads its weight, and the loop's i++ moves to the next pair. With
                // ("A","5","B","1"), pass one reads A/5 at 0 and 1, and pass two reads B/1 at 2
                // and 3.
                this.categories.add(new RelevanceCategory(data[i++], data[i]));
            }
        }
    }

    private static class RelevanceCategory {
        String category;
        /**
         * Kept as the string given in entries, with no numeric parsing.
         */
        String weight;

        public RelevanceCategory(String category, String weight) {
            this.category = category;
            this.weight = weight;
        }
    }

    private void submitSelections() {
        // Anonymous users go to signup first; onActivityResult calls back here after a successful
        // signup.
        if (SessionManager.getInstance().isUserAnonymous()) {
            Intent i = new Intent(this, SignupActivity.class);
            startActivityForResult(i, REQUEST_LOGIN_FOR_RELEVANCE);
        } else {
            RelevanceObject obj = new RelevanceObject();

            // Categories are appended in pick order with no merging, so one found in two picked
            // entries appears twice; "Women > Accessories" is in both of the first two entries.
            for (int index : mSelected) {
                RelevanceEntry entry = entries[index];
                obj.preferences.addAll(entry.categories);
            }

            // The loading state stays on until either callback calls stopLoading.
            startLoading();
            ApiClient.getInstance().setUserRelevance(SessionManager.getInstance().getCurrentUser(), obj, new Callback<Object>() {
                @Override
                public void success(Object o, Response response) {
                    stopLoading();
                    showLoveIt();
                }

                @Override
                public void failure(RetrofitError error) {
                    stopLoading();
                    // The failure goes onto the event bus and returns to onError while this
                    // activity is registered.
                    EventManager.getInstance().postEvent(new ErrorEvent(error));
                }
            });
        }
    }

    private void showLoveIt() {
        // Marks relevance as done for this user id, then tracks the event in analytics.
        Settings.setUserHasDoneRelevance(this, SessionManager.getInstance().getCurrentUser().getId());
        YDAnalytics.getInstance().trackRelevancePrimed(this);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_celebrate);
        // Not cancelable, so the shop button is the only way to close the dialog and leave the
        // screen.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_relevance);
        dialog.findViewById(R.id.shopButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Tells the caller the preferences were saved, then closes this screen.
                setResult(RESULT_OK);
                finish();
            }
        });
        dialog.show();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onError(ErrorEvent event) {
        handleError(event);
    }
}
