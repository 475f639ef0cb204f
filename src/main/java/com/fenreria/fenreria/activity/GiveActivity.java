/*
 * Root screen for giving: a large post button, a row counting saved drafts, and a journey banner
 * for the user's next giving threshold. Anonymous users never see it, because the activity
 * finishes at once. Tapping the post button plays a shrink animation; its end starts a grow
 * animation, and the end of that opens the post flow, so the flow begins only after both finish.
 * Drafts and the banner refresh on every resume, and bus events arrive only between onResume and
 * onPause.
 */
package com.fenreria.fenreria.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.taxonomy.journey.JourneyStep;
import com.fenreria.fenreria.api.view.JourneyBannerView;
import com.fenreria.fenreria.controllers.DraftController;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.LevelUpBannerClickedEvent;

/**
 * This is the root activity view for giving items.
 */
public class GiveActivity extends YDRootActivity {

    private TextView mDraftCount;
    private View mDraftsContainer;
    private View mPostButton;
    private Animation up;
    private Animation down;
    private JourneyBannerView mBanner;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_give);

        // For an anonymous user the layout is inflated, but the activity finishes before any view
        // is wired.
        if (SessionManager.getInstance().isUserAnonymous()) {
            finish();
        } else {
            // setup the drawer
            navDrawer.setCurrentNavState(4);
            initGiveButton();
            initDrafts();
            initJourney();

            // Send to analytics
            YDAnalytics.getInstance().screenGive(this);
        }
    }

    @Override
    protected void setupActionBar() {
        // The toolbar is made transparent, with a white home icon and white text, and laid over
        // the content; search and the credits text are removed.
        super.setupActionBar();

        // set toolbar background and color
        mToolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
        mToolbar.setHomeIcon(R.drawable.ic_menu_white_24dp);
        mToolbar.setTextColor(getResources().getColor(R.color.white));

        navSearch.setVisibility(View.GONE);
        removeCreditsText();
        setToolbarAsOverlay();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent extras) {
        super.onActivityResult(requestCode, resultCode, extras);

        switch (requestCode) {
            // 1111 is the request code openDrafts uses; when the drafts screen returns RESULT_OK,
            // this screen closes as well.
            case 1111:
                if (RESULT_OK == resultCode) {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is refreshed and the drafts are recounted on every resume.
        mBanner.refresh();
        initDrafts();
        EventManager.getInstance().registerForUpdates(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventManager.getInstance().unregisterForUpdates(this);
    }

    private void initGiveButton() {
        mPostButton = findViewById(R.id.giveButton);

        Resources r = getResources();
        int width = r.getDimensionPixelSize(R.dimen.post_button_size);
        int height = r.getDimensionPixelSize(R.dimen.post_button_size);
        // Both animations pivot on the button's centre, half of post_button_size each way. Down
        // shrinks to 75% in 75 ms and up returns to full size in 125 ms, so the post flow opens
        // about 200 ms after the tap.
        down = new ScaleAnimation(1, 0.75f, 1, 0.75f,
                width / 2, height / 2);
        down.setDuration(75);
        down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPostButton.startAnimation(up);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
        });

        up = new ScaleAnimation(0.75f, 1, 0.75f, 1,
                width / 2, height / 2);
        up.setDuration(125);
        up.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                openPostFlow();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
        });

        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPostButton.startAnimation(down);
            }
        });
    }

    /**
     * Sets up the users drafts
     */
    private void initDrafts() {
        // get refs
        mDraftsContainer = findViewById(R.id.draftsContainer);
        // The views are looked up again on each call because this runs from onResume as well as
        // onCreate; each call sets a new click listener, which replaces the previous one.
        mDraftCount = (TextView) findViewById(R.id.draftText);

        if (DraftController.hasDrafts()) {
            mDraftsContainer.setVisibility(View.VISIBLE);
            // The draft count picks the plural form and is also formatted into it; with 3 drafts,
            // the plural text is used with 3 filled in.
            mDraftCount.setText(String.format(
                    getResources().getQuantityString(R.plurals.give_draft_count, DraftController.getDraftCount()),
                    DraftController.getDraftCount())
            );

            mDraftsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDrafts();
                }
            });
        } else {
            mDraftsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the journey
     */
    private void initJourney() {
        mBanner = (JourneyBannerView) findViewById(R.id.journeyBanner);
        mBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YDNavController.getInstance().openJourney();
            }
        });

        // The next threshold is looked up from how many gives the current user has made. A null
        // result means no threshold is left, so the banner is hidden instead of being given a
        // step.
        JourneyStep nextJourney = TaxonomyManager.getInstance().getNextJourneyThresholdForLevel(SessionManager.getInstance().getCurrentUser().getGivesCount());

        if (nextJourney == null) {
            mBanner.setVisibility(View.GONE);
        } else {
            mBanner.setStep(nextJourney);
        }
    }

    private void openPostFlow() {
        YDNavController.getInstance().openPostFlow(this);
    }

    private void openDrafts() {
        // show the drafts activity, requesting if the user finishes posting
        Intent intent = new Intent(this, DraftsActivity.class);

        startActivityForResult(intent, 1111);
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onLevelUpClicked(LevelUpBannerClickedEvent event) {
        // A level-up banner click posted on the bus opens the journey, the same place a tap on the
        // banner itself leads to.
        YDNavController.getInstance().openJourney();
    }
}
