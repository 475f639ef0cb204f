package com.fenreria.fenreria.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.astuetz.PagerSlidingTabStrip;
import com.cloudinary.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.adapters.HomeTabsAdapter;
import com.fenreria.fenreria.activity.fragments.GlobalNavDrawer;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.PostingController;
import com.fenreria.fenreria.api.model.Features;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.PromotionalBanner;
import com.fenreria.fenreria.api.taxonomy.Collection;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.api.taxonomy.TabSection;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.controllers.YDStartupManager;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.CollectionSelectedEvent;
import com.fenreria.fenreria.utility.events.DeeplinkEvent;
import com.fenreria.fenreria.utility.events.DepartmentSelectedEvent;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.NavDrawerClickEvent;
import com.fenreria.fenreria.utility.events.PostingViewClickedEvent;
import com.fenreria.fenreria.utility.events.ShowExperimentEvent;
import com.fenreria.fenreria.utility.events.ShowPromoBannerEvent;
import com.fenreria.fenreria.utility.events.TabsClearedEvent;
import com.fenreria.fenreria.utility.events.TabsUpdatedEvent;
import com.fenreria.fenreria.utility.events.TopBrandSelectedEvent;
import com.fenreria.fenreria.utility.events.UserCreditUpdatedEvent;

import java.util.List;

/**
 * The launcher: the shop tabs from TaxonomyManager in a pager under the nav toolbar, with the
 * settings' promotional banner above them. It also turns the fenreria:// links it is started with
 * into DeeplinkEvents, and starts the tour on the first run.
 */
public class HomeActivity extends YDRootActivity {

	/**
	 * The live home screen. Views outside any activity use it to start screens.
	 */
	public static Context mContext;

	public static final String INTENT_EXTRA_FEED_LABEL = "FeedLabel";

	private static final String TAB_PAGE = "shop";
	private static final int REQUEST_TOUR = 4127;
	private static final String PREFS_NAME = "HomeActivity";
	private static final String PREF_TOUR_SHOWN = "Home.TourShown";
	private static final String INTENT_EXTRA_WEB_URL = "intent.weburl";

	private ViewPager mPager;
	private PagerSlidingTabStrip mTitleStrip;
	private HomeTabsAdapter mAdapter;
	private ImageView mPromoBanner;
	/**
	 * A feed asked for before the tabs have loaded; it is selected once they arrive.
	 */
	private String mPendingFeed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_home);
		navDrawer.setCurrentNavState(GlobalNavDrawer.NAV_STATE_HOME);
		addCreditsText();

		mPromoBanner = (ImageView) findViewById(R.id.promoBanner);
		mPromoBanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPromoBanner();
			}
		});

		mAdapter = new HomeTabsAdapter(this);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mTitleStrip = (PagerSlidingTabStrip) findViewById(R.id.titleStrip);
		mTitleStrip.setViewPager(mPager);
		mTitleStrip.setTextColor(getResources().getColor(R.color.default_text));
		mTitleStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen.body_1_text_size));
		updateTabsVisibility();
		mTitleStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				List<TabSection> tabs = TaxonomyManager.getInstance().getTabs(TAB_PAGE);
				if (position < tabs.size()) {
					YDAnalytics.getInstance().trackFeedsView(HomeActivity.this, tabs.get(position).getDisplayValue());
				}
			}
		});

		// A re-created screen was already started with this intent, so its link and feed are not
		// handled a second time.
		if (savedInstanceState == null) {
			handleIntent(getIntent());

			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (!prefs.getBoolean(PREF_TOUR_SHOWN, false)) {
				prefs.edit().putBoolean(PREF_TOUR_SHOWN, true).apply();
				// Every sign-in path of the tour ends with RESULT_OK and comes back here.
				startActivityForResult(new Intent(this, TourActivity.class), REQUEST_TOUR);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * A VIEW link goes to the nav controller; a "FeedLabel" extra selects that tab.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Uri data = intent.getData();
		if (data != null) {
			EventManager.getInstance().postEvent(new DeeplinkEvent(data));
		}
		String feed = intent.getStringExtra(INTENT_EXTRA_FEED_LABEL);
		if (StringUtils.isNotBlank(feed)) {
			mPendingFeed = feed;
			selectPendingFeed();
		}
	}

	/**
	 * The label matches a tab by its section or its shown name, ignoring case. It stays pending
	 * while no tab matches.
	 */
	private void selectPendingFeed() {
		if (mPendingFeed == null) {
			return;
		}
		List<TabSection> tabs = TaxonomyManager.getInstance().getTabs(TAB_PAGE);
		for (int i = 0; i < tabs.size() && i < mAdapter.getCount(); i++) {
			TabSection tab = tabs.get(i);
			if (mPendingFeed.equalsIgnoreCase(tab.getSection()) || mPendingFeed.equalsIgnoreCase(tab.getDisplayValue())) {
				mPager.setCurrentItem(i, false);
				mPendingFeed = null;
				return;
			}
		}
	}

	@Override
	protected void setupActionBar() {
		super.setupActionBar();
		navSearch.setEnabled(true);
		navSearch.setVisibility(View.VISIBLE);
		setToolbarAsActionBar();
	}

	@Override
	public void onResume() {
		super.onResume();
		EventManager.getInstance().registerForUpdates(this);
		updateCreditText();

		// Tabs and the banner may have changed while another screen was in front.
		refreshTabs();
		showPromoBanner();

		YDStartupManager.getInstance().getInboundFulfillmentsFeedback();
		YDStartupManager.getInstance().refreshFeedbackUnseen();
		YDStartupManager.getInstance().refreshMotivations();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventManager.getInstance().unregisterForUpdates(this);
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(navDrawerView)) {
			drawerLayout.closeDrawer(navDrawerView);
		} else {
			super.onBackPressed();
		}
	}

	private void refreshTabs() {
		mAdapter.refresh();
		// As in onTabsCleared: a resume while the tabs reload must not empty the strip.
		if (mAdapter.getCount() > 0) {
			mTitleStrip.notifyDataSetChanged();
		}
		updateTabsVisibility();
		selectPendingFeed();
	}

	/**
	 * The tab strip cannot lay out a pager without pages, so both are hidden until tabs arrive.
	 */
	private void updateTabsVisibility() {
		int visibility = mAdapter.getCount() > 0 ? View.VISIBLE : View.GONE;
		mPager.setVisibility(visibility);
		mTitleStrip.setVisibility(visibility);
	}

	/**
	 * Shows the settings' promotional banner when it has a valid image.
	 */
	private void showPromoBanner() {
		PromotionalBanner banner = getPromoBanner();
		if (banner != null && URLUtil.isValidUrl(banner.getImageUrl())) {
			mPromoBanner.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(banner.getImageUrl(), mPromoBanner);
		} else {
			mPromoBanner.setVisibility(View.GONE);
		}
	}

	private PromotionalBanner getPromoBanner() {
		Features features = TaxonomyManager.getInstance().getFeatures();
		return features == null ? null : features.getPromotionalBanner();
	}

	/**
	 * An app link (fenreria:// or the fenreria.com site) is routed as a deeplink; any other web
	 * link opens in the full web view.
	 */
	private void openPromoBanner() {
		PromotionalBanner banner = getPromoBanner();
		if (banner == null || StringUtils.isBlank(banner.getDeepLinkPath())) {
			return;
		}
		Uri link = Uri.parse(banner.getDeepLinkPath());
		String host = link.getHost();
		if ("fenreria".equals(link.getScheme()) || (host != null && host.startsWith("fenreria.com"))) {
			EventManager.getInstance().postEvent(new DeeplinkEvent(link));
		} else if (URLUtil.isValidUrl(banner.getDeepLinkPath())) {
			Intent i = new Intent(this, FullWebViewActivity.class);
			i.putExtra(INTENT_EXTRA_WEB_URL, banner.getDeepLinkPath());
			startActivity(i);
		}
	}

	@Subscribe
	public void onTabsUpdated(TabsUpdatedEvent event) {
		refreshTabs();
	}

	@Subscribe
	public void onTabsCleared(TabsClearedEvent event) {
		// The strip keeps its old tabs until the new ones arrive: the pager's refresh scrolls it to
		// a tab, which must still be there.
		mAdapter.clear();
		updateTabsVisibility();
	}

	@Subscribe
	public void onShowPromoBanner(ShowPromoBannerEvent event) {
		showPromoBanner();
	}

	@Subscribe
	public void onShowExperiment(ShowExperimentEvent event) {
		Intent i = new Intent(this, ExperimentWebActivity.class);
		i.putExtra(INTENT_EXTRA_WEB_URL, event.getUrl());
		startActivity(i);
	}

	/**
	 * Items the user can no longer get open as a wish, unless they are the user's own or the tap
	 * came from a liked stream, as in StreamFragment.
	 */
	@Subscribe
	public void onPostingViewClicked(PostingViewClickedEvent event) {
		Posting post = DataStore.getInstance().getPosting(event.getClickedPostingUid());
		PostingController controller = (PostingController) BaseController.getControllerForModel(post);
		if (!controller.isAvailable() && !controller.isGivenByCurrentUser() && !event.getFromLiked()) {
			YDNavController.getInstance().openWishForItem(this, post, false);
		} else {
			YDNavController.getInstance().openItemDetails(this, post);
		}
	}

	@Subscribe
	public void onCollectionSelected(CollectionSelectedEvent event) {
		Collection coll = event.getSelectedCollection();
		YDAnalytics.getInstance().trackCollection(this, coll.getTitle());
		YDNavController.getInstance().openStream(this, coll);
	}

	@Subscribe
	public void onTopBrandSelected(TopBrandSelectedEvent event) {
		YDNavController.getInstance().openStream(this, event.getSelectedBrand());
	}

	@Subscribe
	public void onDepartmentSelected(DepartmentSelectedEvent event) {
		Store department = event.getSelectedDepartment();
		YDAnalytics.getInstance().trackDepartment(this, department.getTag());
		YDNavController.getInstance().openDepartmentView(this, department.getTag());
	}

	@Subscribe
	public void onNavDrawerClick(NavDrawerClickEvent event) {
		drawerLayout.closeDrawer(navDrawerView);
	}

	@Subscribe
	public void onCreditsChanged(UserCreditUpdatedEvent event) {
		updateCreditText();
	}

	@Subscribe
	public void onError(ErrorEvent event) {
		handleError(event);
	}
}
