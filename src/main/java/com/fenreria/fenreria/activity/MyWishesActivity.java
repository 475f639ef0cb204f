/*
 * Shows the current user's wishes in a tabbed pager backed by a MyWishesAdapter over a
 * UserWishesController. It reacts to bus events for wish selection, wish deletion, posting clicks
 * and tab reloads. It registers with the bus in onCreate and unregisters only in onDestroy, so it
 * also handles events while paused. When an update moves the ungranted wish count between zero and
 * non-zero, it asks TaxonomyManager to refresh the tabs.
 */
package com.fenreria.fenreria.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.activity.adapters.MyWishesAdapter;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.PostingController;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.Wish;
import com.fenreria.fenreria.api.util.UserWishes;
import com.fenreria.fenreria.api.util.UserWishesController;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.DeleteWishEvent;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.PostingViewClickedEvent;
import com.fenreria.fenreria.utility.events.RefreshWishesEvent;
import com.fenreria.fenreria.utility.events.TabsClearedEvent;
import com.fenreria.fenreria.utility.events.TabsUpdatedEvent;
import com.fenreria.fenreria.utility.events.WishSelectedEvent;

//TODO: See if the onCreate is called more than once.
public class MyWishesActivity extends YDListActivity implements ApiListener {

	private ViewPager mPager;
	private PagerSlidingTabStrip mTitleStrip;
	private MyWishesAdapter mAdapter;
	private UserWishesController mWishesController;
	/**
	 * Ungranted wish count taken at the last update start or completion; -1 until then, a value
	 * that matches neither transition tested in onUpdateComplete.
	 */
	private int mWishCount = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_wishes);
		EventManager.getInstance().registerForUpdates(this);
		mWishesController = new UserWishesController(SessionManager.getInstance().getCurrentUser(),
				new UserWishes());
		mWishesController.registerListener(this);
		mAdapter = new MyWishesAdapter(this, mWishesController);
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mTitleStrip = (PagerSlidingTabStrip)findViewById(R.id.titleStrip);
		mTitleStrip.setViewPager(mPager);
		mTitleStrip.setTextColor(getResources().getColor(R.color.default_text));
		mTitleStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen.body_1_text_size));
		updateTabsVisibility();
        YDAnalytics.getInstance().trackWishSeg(FenreriaApp.getAppContext(), "my_wishes");
        mTitleStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {


            }

            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            // Page 1 is logged as the matches segment; the first segment is logged once in
            // onCreate, and returning to page 0 logs nothing.
            public void onPageSelected(int position) {
                if(position==1)
                    YDAnalytics.getInstance().trackWishSeg(FenreriaApp.getAppContext(), "my_matches");
            }

        });

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventManager.getInstance().unregisterForUpdates(this);
	}

	@Subscribe
	public void onError(ErrorEvent event) {
		handleError(event);
	}

	@Subscribe
	public void onWishSelected(WishSelectedEvent event) {
		Wish wish = DataStore.getInstance().getWish(event.getSelectedWishId());
        YDNavController.getInstance().openWishFromWish(this, wish);
	}

	@Subscribe
	public void onDeleteWish(DeleteWishEvent event) {
		mWishesController.deleteWish(event.getWish());
	}

	@Subscribe
	public void onItemClicked(PostingViewClickedEvent event) {
		Posting post = DataStore.getInstance().getPosting(event.getClickedPostingUid());
		PostingController controller = (PostingController)BaseController.getControllerForModel(post);
		// Unlike the profile screen, only available postings open details; an in-use posting leads
		// to the wish screen.
		if (controller.isAvailable()) {
            YDNavController.getInstance().openItemDetails(this, post);
		}
		else {
            YDNavController.getInstance().openWishForItem(this, post, false);
		}
	}

	@Subscribe
	public void onTabsCleared(TabsClearedEvent event) {
		// Clearing and reloading tabs bracket the loading indicator; on reload the adapter and
		// strip are notified before visibility is rechecked, so an empty tab set hides the pager
		// again.
		startLoading();
	}

	@Subscribe
	public void onTabsLoaded(TabsUpdatedEvent event) {
		stopLoading();
		mAdapter.dataSetChanged();
		mTitleStrip.notifyDataSetChanged();
		updateTabsVisibility();
	}

	/**
	 * As on the home screen, the tab strip cannot lay out a pager without pages, so both are
	 * hidden until tabs arrive.
	 */
	private void updateTabsVisibility() {
		int visibility = mAdapter.getCount() > 0 ? View.VISIBLE : View.GONE;
		mPager.setVisibility(visibility);
		mTitleStrip.setVisibility(visibility);
	}

	@Override
	public void onUpdateStarted() {
		startLoading();
		// Snapshot taken before the update, compared with the new count in onUpdateComplete.
		mWishCount = mWishesController.getUngrantedWishCount();
	}

	@Subscribe
	public void RefreshWishesEvent(RefreshWishesEvent event)
	{
		// A refresh-wishes event closes this screen rather than reloading it in place.
		finish();
	}

	@Override
	public void onUpdateComplete() {
		stopLoading();
		int newCount = mWishesController.getUngrantedWishCount();
		// && binds tighter than ||, so tabs refresh only when the count crosses zero: 3 to 0 or 0
		// to 2 refreshes, while 2 to 5 or -1 to 0 does not.
		if (newCount == 0 && mWishCount > 0 || (newCount > 0 && mWishCount == 0)) {
			TaxonomyManager.getInstance().refreshTabs();
		}
		mWishCount = newCount;
	}

}
