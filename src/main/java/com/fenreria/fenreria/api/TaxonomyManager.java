/*
 * Keeps a process-wide, in-memory cache of catalog data fetched from the API: collections, size
 * options per department, top brands, store departments with their subdepartments, tab sections
 * per page and the user's journey steps, plus settings values such as backgrounds, invite copy,
 * feature flags and a minimum version. Each load method starts an asynchronous Retrofit request.
 * On success it hands the payload to the result's own process(), and on failure it posts an
 * ErrorEvent. The public add and set methods fill the cache, and most list getters return copies.
 * The singleton registers with EventManager when built, so app foregrounding, logins and new
 * wishes trigger reloads through the @Subscribe handlers.
 */
package com.fenreria.fenreria.api;

import android.database.Cursor;
import android.util.Log;
import android.webkit.URLUtil;

import com.cloudinary.utils.StringUtils;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.api.model.Features;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.model.Version;
import com.fenreria.fenreria.api.taxonomy.Brand;
import com.fenreria.fenreria.api.taxonomy.BrandResult;
import com.fenreria.fenreria.api.taxonomy.Collection;
import com.fenreria.fenreria.api.taxonomy.CollectionResult;
import com.fenreria.fenreria.api.taxonomy.SizeOptions;
import com.fenreria.fenreria.api.taxonomy.SizeResult;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.api.taxonomy.StoreResult;
import com.fenreria.fenreria.api.taxonomy.TabResult;
import com.fenreria.fenreria.api.taxonomy.TabSection;
import com.fenreria.fenreria.api.taxonomy.TopBrandsResult;
import com.fenreria.fenreria.api.taxonomy.journey.Increment;
import com.fenreria.fenreria.api.taxonomy.journey.JourneyResult;
import com.fenreria.fenreria.api.taxonomy.journey.JourneyStep;
import com.fenreria.fenreria.api.taxonomy.journey.Level;
import com.fenreria.fenreria.api.taxonomy.journey.Milestone;
import com.fenreria.fenreria.api.util.BrandHandler;
import com.fenreria.fenreria.api.util.Experiment;
import com.fenreria.fenreria.api.util.Settings;
import com.fenreria.fenreria.api.util.SharedPreferences;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.AnonBrowserEvent;
import com.fenreria.fenreria.utility.events.AppForegroundedEvent;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.JourneyUpdatedEvent;
import com.fenreria.fenreria.utility.events.SettingsLoadedEvent;
import com.fenreria.fenreria.utility.events.ShowExperimentEvent;
import com.fenreria.fenreria.utility.events.ShowPromoBannerEvent;
import com.fenreria.fenreria.utility.events.StoreClearedEvent;
import com.fenreria.fenreria.utility.events.TabsClearedEvent;
import com.fenreria.fenreria.utility.events.TopBrandsClearedEvent;
import com.fenreria.fenreria.utility.events.UserLoginEvent;
import com.fenreria.fenreria.utility.events.WishCreatedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The TaxonomyManager is responsible for holding the hierarchy for all the taxonomy objects for the site.
 *
 * It manages the tree for categories and brands. 
 */
public class TaxonomyManager {
    /**
     * Created lazily by the first getInstance call and then reused for the rest of the process.
     */
    private static TaxonomyManager instance;

    /**
     * Replaced by a new SharedPreferences object each time writeDateTimeSharedPrefs runs.
     */
    private SharedPreferences sharedPreference;
    /**
     * Cohort name that amControl matches exactly. Users in this cohort get a timestamp written but
     * are never shown the experiment webview.
     */
    private final static String controlValue = "control";
    private final static String INTENT_EXTRA_EXP_URL = "intent.weburl";

    /**
     * Kept in the order the collections were added. clearCollections empties it, but
     * loadCollections does not.
     */
    private List<Collection> mCollections = new ArrayList<Collection>();
    /**
     * Holds both departments and subdepartments, keyed by their tag.
     */
    private Map<String, Store> mStores = new HashMap<String, Store>();
    /**
     * Department tags in insertion order. getDepartments and debugDump walk this list, so it sets
     * the display order.
     */
    private List<String> mDepartmentTags = new ArrayList<String>();
    /**
     * Maps each department tag to its ordered child tags. A key being present is what isDepartment
     * tests.
     */
    private Map<String, List<String>> mSubDepartmentTags = new HashMap<String, List<String>>();

    // default background url
    private String mDefaultBackgroundURL;

    // this variable sets the pro background urls.
    private List<String> mProBackgroundURLs = new ArrayList<String>();

    // invitation background url
    private String mInviteBackground;
    /**
     * Set from outside through setMaxItemTitleLength and stays 0 until then.
     */
    private int mMaxItemTitleLength;

    /**
     * Keyed by each SizeOptions' own tag, which the size getters look up as a department tag.
     */
    private Map<String, SizeOptions> mSizes = new HashMap<String, SizeOptions>();

    // journey steps keyed by give count
    private Map<Integer, JourneyStep> mJourney = new HashMap<Integer, JourneyStep>();
    /**
     * Holds the same Level objects that are also stored in mJourney, keyed by give count, so
     * getLastLevelToShow can walk only the levels.
     */
    private Map<Integer, Level> mJourneyLevels = new HashMap<Integer, Level>();
    /**
     * Holds the same Milestone objects that are also stored in mJourney, keyed by give count.
     */
    private Map<Integer, Milestone> mJourneyMilestones = new HashMap<Integer, Milestone>();
    /**
     * URL the current journey data was loaded from. It is set only after a successful load, and
     * loadJourney uses it to skip refetching the same URL.
     */
    private String mJourneyUrl;

    private String mInviteCopyEmail;
    private String mInviteCopyFacebook;
    private String mInviteCopySMS;
    private String mInviteCopyTwitter;

    /**
     * Brand names are kept in this handler rather than in memory, and are read back as Cursors.
     */
    private BrandHandler mBrandDB;

    // various feature flags
    private Features mFeatures;

    // tab storage
    private Map<String, List<TabSection>> mTabs = new HashMap<String, List<TabSection>>();

    // top brands
    private List<Brand> mTopBrands = new ArrayList<Brand>();

    /**
     * Name-to-brand index kept next to mTopBrands. With duplicate names the list keeps both
     * brands, while the lookup keeps the last one.
     */
    private Map<String, Brand> mTopBrandLookup = new HashMap<String, Brand>();

    /**
     * Must be set through setVersionData before meetsMinimumVersion is called, which reads it
     * without a null check.
     */
    private Version mVersion;
    /**
     * Set and read only through setStartingYrdAmount and getStartingYrdAmount, and stays 0 until
     * set.
     */
    private int mStartingYrd;
    /**
     * Cohort name to URL. It is null until setPostFirstUrls runs, and loadUsersMe skips the
     * experiment check while it is null.
     */
    private TreeMap<String, String> mPostFirstUrls;
    /**
     * Passed to isTimeToShowExperiment, whose result does not depend on it.
     */
    private int mPostFirstExpirationDays;

    /**
     * Runs msg through String.format, so a literal percent sign in msg must be written as %%, and
     * logs at debug level under the tag "Taxonomy".
     */
    private static void Log(String msg, Object... args) {
        Log.d("Taxonomy", String.format(msg, args));
    }

    private TaxonomyManager() {
        mBrandDB = new BrandHandler(FenreriaApp.getAppContext());
        EventManager.getInstance().registerForUpdates(this);
    }

    /**
     * Lazily creates the one instance; every caller shares the same cached data.
     */
    public static TaxonomyManager getInstance() {
        if ( instance == null ) {
            instance = new TaxonomyManager();
        }

        return instance;
    }

    /**
     * Fires six independent asynchronous requests, so their completion order is not fixed.
     * loadUsersMe reads getPostFirstUrls, which stays null until setPostFirstUrls runs, so a user
     * response that lands earlier skips the experiment check. The store and the tabs are not
     * loaded here; resetForUser loads them.
     */
    public void runStartup() {
        loadCollections();
        loadSizes();
        loadBrands();
        loadTopBrands();
        loadSettings();
        loadUsersMe();
        YDAnalytics.getInstance().registerAnalytics(FenreriaApp.getAppContext());
        YDAnalytics.getInstance().identifyAnalytics(FenreriaApp.getAppContext());
    }

    /**
     * Clearing first posts TabsClearedEvent right away. Until the new response is processed,
     * getTabs returns empty lists.
     */
    public void refreshTabs() {
        clearTabs();
        loadTabs();
    }

    public void loadTabs() {
        ApiClient.getInstance().getTabs(new Callback<TabResult>() {
            @Override
            public void success(TabResult tabResult, Response response) {
                // The result's process() handles the payload. addTab only ever appends, so loading
                // without clearTabs first adds to the existing lists.
                tabResult.process();
            }

            @Override
            public void failure(RetrofitError error) {
                // The RetrofitError is wrapped in an ErrorEvent for subscribers, and cached tabs
                // are left as they were.
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });
    }

    /**
     * Creates the page's list on first use and appends in call order, so a section added twice
     * appears twice.
     */
    public void addTab(String page, TabSection tab) {
        List<TabSection> tabs = mTabs.get(page);

        if ( tabs == null ) {
            tabs = new ArrayList<TabSection>();

            mTabs.put(page, tabs);
        }

        tabs.add(tab);
    }

    /**
     * Returns a fresh copy, so callers may change it freely. An unknown page gives an empty list,
     * not null.
     */
    public List<TabSection> getTabs(String page) {
        List<TabSection> tabs = new ArrayList<TabSection>();

        if ( mTabs.containsKey(page) ) {
            tabs.addAll(mTabs.get(page));
        }

        return tabs;
    }

    /**
     * True once any tab has been added for the page, even an empty-looking one, and false again
     * after clearTabs.
     */
    public boolean hasTabsForPage(String page) {
        return mTabs.containsKey(page);
    }

    public void clearTabs() {
        mTabs.clear();

        EventManager.getInstance().postEvent(new TabsClearedEvent());
    }

    /**
     * Collections already cached are not cleared here. Use clearCollections for that.
     */
    public void loadCollections() {
        ApiClient.getInstance().getCollections(new Callback<CollectionResult>() {
            @Override
            public void success(CollectionResult collectionResult, Response response) {
                collectionResult.process();
            }

            @Override
            public void failure(RetrofitError error) {
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });
    }

    /**
     * Returns a copy, so later adds or clears do not change a list a caller already holds.
     */
    public List<Collection> getCollections() {
        List<Collection> results = new ArrayList<Collection>();

        results.addAll(mCollections);

        return results;
    }

    public void clearCollections() {
        mCollections.clear();
    }

    public void addCollection(Collection coll) {
        mCollections.add(coll);
    }

    public void loadSizes() {
        ApiClient.getInstance().getSizes(new Callback<SizeResult>() {
            @Override
            public void success(SizeResult sizeResult, Response response) {
                sizeResult.process();
            }

            @Override
            public void failure(RetrofitError error) {
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });

    }

    /**
     * An unknown department gives a new empty map. Otherwise it returns whatever
     * SizeOptions.getSizes returns, with no copy made here.
     */
    public Map<String, List<String>> getSizeDataForDepartment(String department) {
        SizeOptions options = mSizes.get(department);

        if ( options == null ) {
            return new HashMap<String, List<String>>();
        } else {
            return options.getSizes();
        }
    }

    /**
     * Same lookup as getSizeDataForDepartment, narrowed to one category's aliases. An unknown
     * department gives an empty map.
     */
    public Map<String, String> getSizeAliasesForDepartment(String department, String category) {
        SizeOptions options = mSizes.get(department);

        if ( options == null ) {
            return new HashMap<String, String>();
        } else {
            return options.getAliasesForType(category);
        }
    }

    /**
     * A second SizeOptions with the same tag replaces the first.
     */
    public void addSizeData(SizeOptions options) {
        mSizes.put(options.getTag(), options);
    }

    public void loadBrands() {
        ApiClient.getInstance().getBrands(new Callback<BrandResult>() {
            @Override
            public void success(BrandResult brandResult, Response response) {
                brandResult.process();
            }

            @Override
            public void failure(RetrofitError error) {
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });

    }

    /**
     * The key argument is not used. All names go to the brand handler together.
     */
    public void addBrandData(String key, List<String> brands) {
        mBrandDB.addBrands(brands);
    }

    public Cursor getBrandList() {
        return mBrandDB.getBrands();
    }

    /**
     * Passes the match string to the brand handler to filter the brand Cursor.
     */
    public Cursor getBrandList(String match) {
        return mBrandDB.getBrands(match);
    }

    /**
     * Top brands already cached are not cleared here. clearTopBrands does that and posts its own
     * event.
     */
    public void loadTopBrands() {
        ApiClient.getInstance().getTopBrands(new Callback<TopBrandsResult>() {
            @Override
            public void success(TopBrandsResult topBrandsResult, Response response) {
                topBrandsResult.process();
            }

            @Override
            public void failure(RetrofitError error) {
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });
    }

    /**
     * Adds to the ordered list and the name index together, so the two stay in step.
     */
    public void addTopBrand(Brand brand) {
        mTopBrands.add(brand);
        mTopBrandLookup.put(brand.getName(), brand);
    }

    /**
     * Returns a copy in insertion order.
     */
    public List<Brand> getTopBrands() {
        List<Brand> brands = new ArrayList<Brand>();
        brands.addAll(mTopBrands);

        return brands;
    }

    /**
     * Exact name lookup. Returns null when no top brand has that name.
     */
    public Brand getTopBrand(String name) {
        return mTopBrandLookup.get(name);
    }

    /**
     * Empties both the list and the index before posting TopBrandsClearedEvent, so subscribers see
     * an empty cache.
     */
    public void clearTopBrands() {
        mTopBrands.clear();
        mTopBrandLookup.clear();

        EventManager.getInstance().postEvent(new TopBrandsClearedEvent());
    }

    /**
     * Clears and posts StoreClearedEvent before the request starts, so until the response is
     * processed the store reads as empty.
     */
    public void refreshStore() {
        clearStore();
        loadStore();
    }

    public void loadStore() {
        ApiClient.getInstance().getStore(new Callback<StoreResult>() {
            @Override
            public void success(StoreResult storeResult, Response response) {
                storeResult.process();
            }

            @Override
            public void failure(RetrofitError error) {
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });
    }

    /**
     * Follows mDepartmentTags order. Each tag was put into mStores by addDepartment, so the
     * entries are non-null until clearStore.
     */
    public List<Store> getDepartments() {
        List<Store> results = new ArrayList<Store>();

        for (String tag : mDepartmentTags) {
            results.add(mStores.get(tag));
        }

        return results;
    }

    public Store getDepartmentByTag(String tag) {
        return mStores.get(tag);
    }

    /**
     * The department must be non-null. A tag with no child list gives an empty result.
     */
    public List<Store> getSubdepartments(Store department) {
        List<Store> results = new ArrayList<Store>();
        List<String> tags = mSubDepartmentTags.get(department.getTag());

        if ( tags != null ) {
            for (String tag : tags) {
                results.add(mStores.get(tag));
            }
        }

        return results;
    }

    /**
     * A department whose tag is already listed is ignored, so the first object and its existing
     * child list are kept.
     */
    public void addDepartment(Store department) {
        if ( ! mDepartmentTags.contains(department.getTag()) ) {
            mStores.put(department.getTag(), department);
            mDepartmentTags.add(department.getTag());
            mSubDepartmentTags.put(department.getTag(), new ArrayList<String>());
        }
    }

    /**
     * Does not register the parent as a department. If the parent was never added, its tag gets a
     * child list here, which makes isDepartment true, but it stays out of getDepartments. Adding
     * the same child twice lists it twice.
     */
    public void addSubdepartment(Store department, Store subdepartment) {
        List<String> subdepartments = mSubDepartmentTags.get(department.getTag());

        if ( subdepartments == null ) {
            subdepartments = new ArrayList<String>();
            mSubDepartmentTags.put(department.getTag(), subdepartments);
        }

        subdepartments.add(subdepartment.getTag());
        mStores.put(subdepartment.getTag(), subdepartment);
    }

    /**
     * Clears all three store structures together, so tags and stores cannot get out of step, and
     * then notifies subscribers.
     */
    public void clearStore() {
        mStores.clear();
        mDepartmentTags.clear();
        mSubDepartmentTags.clear();

        EventManager.getInstance().postEvent(new StoreClearedEvent());
    }

    /**
     * Based only on the store's tag having a child-list entry, not on which map the store came
     * from.
     */
    public boolean isDepartment(Store store) {
        return mSubDepartmentTags.containsKey(store.getTag());
    }

    /**
     * Needs a current user, which resetForUser ensures by calling this only when someone is logged
     * in. A blank URL does nothing. A URL equal to the last one loaded just posts
     * JourneyUpdatedEvent and makes no request.
     */
    public void loadJourney() {
        User user = SessionManager.getInstance().getCurrentUser();
        final String url = user.getJourneyUrl();

        if ( ! StringUtils.isBlank(url) ) {
            if ( url.equals(mJourneyUrl) ) {
                EventManager.getInstance().postEvent(new JourneyUpdatedEvent());
            } else {
                ApiClient.getInstance().getJourney(url, new Callback<JourneyResult>() {
                    @Override
                    public void success(JourneyResult journeyResult, Response response) {
                        journeyResult.process();
                        // Recorded after process() and only on success, so a failed fetch leaves
                        // the old URL in place and the next call tries again.
                        mJourneyUrl = url;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        EventManager.getInstance().postEvent(new ErrorEvent(error));
                    }
                });
            }
        }
    }

    /**
     * mJourneyUrl is not reset here, so loadJourney with the same URL afterwards posts the update
     * event without refetching.
     */
    public void clearJourney() {
        mJourneyLevels.clear();
        mJourneyMilestones.clear();
        mJourney.clear();
    }

    /**
     * An Increment fills every give count from start to end inclusive; for example, start 3 and
     * end 5 maps keys 3, 4 and 5 to it. Milestones and Levels take one key each and are indexed a
     * second time. Later steps overwrite earlier ones at the same key, and other step types are
     * ignored.
     */
    public void addJourneyStep(JourneyStep js) {
        if ( js instanceof Increment ) {
            Increment inc = (Increment) js;

            for ( int i = inc.getGiveCountStart(); i <= inc.getGiveCountEnd(); i++ ) {
                mJourney.put(i, inc);
            }
        } else if ( js instanceof Milestone ) {
            Milestone mile = (Milestone) js;

            mJourney.put(mile.getGiveCount(), mile);
            mJourneyMilestones.put(mile.getGiveCount(), mile);
        } else if ( js instanceof Level ) {
            Level level = (Level) js;

            mJourney.put(level.getGiveCount(), level);
            mJourneyLevels.put(level.getGiveCount(), level);
        }
    }

    /**
     * The argument is a give-count key into mJourney. Returns null when no step covers it.
     */
    public JourneyStep getJourneyStepForLevel(int level) {
        return mJourney.get(level);
    }

    /**
     * Looks at the step one past the given count and jumps over an Increment to the step just
     * after it. For example, with level 4 and an Increment covering 5 to 9, it returns the step at
     * 10, which may be null.
     */
    public JourneyStep getNextJourneyThresholdForLevel(int level) {
        JourneyStep step = getJourneyStepForLevel(level + 1);

        if ( step instanceof Increment ) {
            Increment increment = (Increment) step;

            int next = increment.getGiveCountEnd() + 1;

            step = getJourneyStepForLevel(next);
        }

        return step;
    }

    /**
     * Walks the level give counts in ascending order and returns the first level whose next count
     * has no step or an invisible step. For example, with levels at 0, 10 and 20, a visible step
     * at 11 and a hidden one at 21, it returns the level at 20. Returns null if none match.
     */
    public Level getLastLevelToShow() {
        List<Integer> indexes = new ArrayList<Integer>();
        Level result = null;

        indexes.addAll(mJourneyLevels.keySet());

        Collections.sort(indexes);

        for (int li : indexes) {
            JourneyStep step = getJourneyStepForLevel(li + 1);

            if ( step == null || ! step.isVisible() ) {
                result = mJourneyLevels.get(li);
                break;
            }
        }

        return result;
    }

    /**
     * Returns the smallest give count with a step. An empty journey makes levels.get(0) throw
     * IndexOutOfBoundsException.
     */
    public int getMinJourneyLevel() {
        List<Integer> levels = new ArrayList<Integer>();
        levels.addAll(mJourney.keySet());

        Collections.sort(levels);

        return levels.get(0);
    }

    /**
     * Returns the largest give count with a step. An empty journey makes the index -1 and throws
     * IndexOutOfBoundsException.
     */
    public int getMaxJourneyLevel() {
        List<Integer> levels = new ArrayList<Integer>();
        levels.addAll(mJourney.keySet());

        Collections.sort(levels);

        return levels.get(levels.size() - 1);
    }

    /**
     * On success the order matters: process() runs first, then the promo check, and only then
     * SettingsLoadedEvent, so subscribers see settings that are already applied.
     */
    private void loadSettings() {
        ApiClient.getInstance().getSettings(new Callback<Settings>() {
            @Override
            public void success(Settings settingsResult, Response response) {
                settingsResult.process();

                TaxonomyManager.this.checkForPromo(settingsResult);

                EventManager.getInstance().postEvent(new SettingsLoadedEvent());
            }

            @Override
            public void failure(RetrofitError error) {
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });

    }

    /**
     * Skipped entirely for anonymous sessions.
     */
    private void loadUsersMe() {
        if ( SessionManager.getInstance().isUserLoggedIn() ) {
            ApiClient.getInstance().usersMe(new Callback<com.fenreria.fenreria.api.util.User>() {
                /* this function fires when authenticated user's data is successfully retrieved. It loops through
                the user's experiments and, if an experiment's cohort name matches a post-first url cohort
                from the settings, fires the showExperimentWebview function
                  */

                @Override
                public void success(com.fenreria.fenreria.api.util.User userResult, Response response) {
                    // Both the cohort URL map and the user's experiments must be present. The loop
                    // visits experiments in order: a control cohort records a timestamp and moves
                    // on, and the first other matching cohort shows its URL and ends the loop.
                    if ( TaxonomyManager.getInstance().getPostFirstUrls() != null && userResult.getUser().getExperiments() != null ) {
                        TreeMap<String, String> settingsPostFirstUrls = TaxonomyManager.getInstance().getPostFirstUrls();
                        List<Experiment> usersMe =  userResult.getUser().getExperiments();
                        if ( settingsPostFirstUrls.size() > 0 && usersMe.size() > 0 ) {
                            for (int i=0; i < usersMe.size(); i++) {
                                if ( settingsPostFirstUrls.containsKey(usersMe.get(i).getCohort())) {

                                    if ( amControl(usersMe.get(i).getCohort())) {
                                        writeDateTimeSharedPrefs();
                                    } else if ( isTimeToShowExperiment(TaxonomyManager.getInstance().getPostFirstExpirationDays())) {
                                        writeDateTimeSharedPrefs();
                                        // The timestamp is written before the URL is checked, so
                                        // it is recorded even when showExperimentWebview posts
                                        // nothing.
                                        String url = settingsPostFirstUrls.get(usersMe.get(i).getCohort());
                                        showExperimentWebview (url);

                                        YDAnalytics.getInstance().TrackPostFirstView(FenreriaApp.getAppContext(),
                                                usersMe.get(i).getCohort());

                                        // Returning here means at most one experiment webview per
                                        // usersMe response.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void failure (RetrofitError error) {
                    EventManager.getInstance().postEvent(new ErrorEvent(error));
                }
            });
        }
    }

    /**
     * Posts ShowExperimentEvent only when URLUtil accepts the URL. Otherwise nothing happens.
     */
    private void showExperimentWebview(String url) {
        if ( URLUtil.isValidUrl(url)) {
            ShowExperimentEvent expEvent = new ShowExperimentEvent();
            expEvent.setUrl(url);
            EventManager.getInstance().postEvent(expEvent);
        }
    }

    /**
     * Saves the current epoch milliseconds as a decimal string. A failure leaves no trace, and
     * callers carry on either way.
     */
    private void writeDateTimeSharedPrefs() {
        try {
            String datetime = Long.toString(System.currentTimeMillis());
            sharedPreference = new SharedPreferences();
            sharedPreference.save(FenreriaApp.getAppContext(), datetime);

        } catch ( Exception e ) {
            // do nothing
        }
    }

    // the expiration period is not checked; the experiment is always shown
    private boolean isTimeToShowExperiment ( long daysInbound ) {
        return true;
    }

    /**
     * Case-sensitive exact match against controlValue. A null cohort would throw here.
     */
    private boolean amControl (String inboundCohort) {
        if ( inboundCohort.equals(controlValue)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null result is skipped, but the getter chain below it assumes the nested settings,
     * features and banner are all present. The event carries no data, so subscribers read the
     * banner themselves.
     */
    private void checkForPromo (Settings settingsResult) {
        if ( settingsResult != null )  {
            if ( settingsResult.getSettings().getFeatures().getPromotionalBanner().getImageUrl() != null &&
                    URLUtil.isValidUrl(settingsResult.getSettings().getFeatures().getPromotionalBanner().getImageUrl()) ) {
                EventManager.getInstance().postEvent(new ShowPromoBannerEvent());
            }
        }
    }

    public void setDefaultBackgroundURL(String url) {
        mDefaultBackgroundURL = url;
    }

    public String getDefaultBackgroundUrl() {
        return mDefaultBackgroundURL;
    }

    /**
     * Copies the contents into the held list, so later changes to the caller's list are not seen.
     */
    public void setProBackgroundURLs(List<String> urls) {
        mProBackgroundURLs.clear();
        mProBackgroundURLs.addAll(urls);
    }

    public void setPostFirstExpirationDays(int inboundDays) {
        mPostFirstExpirationDays = inboundDays;
    }

    public int getPostFirstExpirationDays() {
        return mPostFirstExpirationDays;
    }


    /**
     * Wraps the index around the list; for example, with 3 URLs, index 7 returns entry 1. An empty
     * list throws ArithmeticException, and a negative index gives a negative remainder and an
     * IndexOutOfBoundsException.
     */
    public String getProBackgroundURL(int index) {
        return mProBackgroundURLs.get(index % mProBackgroundURLs.size());
    }

    public void setInviteBackgroundURL(String url) {
        mInviteBackground = url;
    }

    public void setFeatures(Features features) {
        mFeatures = features;
    }

    /**
     * Keeps the caller's map itself, so changes the caller makes later show up here.
     */
    public void setPostFirstUrls(TreeMap<String, String> postFirstUrls) {
        mPostFirstUrls = postFirstUrls;
    }

    public TreeMap<String, String> getPostFirstUrls() {
        return mPostFirstUrls;
    }

    public Features getFeatures() {
        return mFeatures;
    }

    public String getInviteBackgroundURL() {
        return mInviteBackground;
    }

    /**
     * Note the argument order, Facebook, email, SMS, Twitter, which differs from the field order.
     */
    public void setInviteCopy(String facebookCopy, String emailCopy, String smsCopy, String twitterCopy) {
        mInviteCopyFacebook = facebookCopy;
        mInviteCopyEmail = emailCopy;
        mInviteCopySMS = smsCopy;
        mInviteCopyTwitter = twitterCopy;

    }

    public String getInviteFacebookCopy() {
        return mInviteCopyFacebook;
    }

    public String getInviteTwitterCopy() {
        return mInviteCopyTwitter;
    }

    public String getInviteEmailCopy() {
        return mInviteCopyEmail;
    }

    public String getInviteSMSCopy() {
        return mInviteCopySMS;
    }

    public void setMaxItemTitleLength(int maxLength) {
        mMaxItemTitleLength = maxLength;
    }

    public int getMaxItemTitleLength() {
        return mMaxItemTitleLength;
    }

    public void setVersionData(Version version) {
        mVersion = version;
    }

    /**
     * Splits the minimum version string on dots. Two parts compare major and minor only, three
     * parts compare all three, and any other count returns true. For example, with minimum 2.3.1,
     * version (2,3,0) fails while (2,3,1) and (2,4,0) pass. A non-numeric part throws
     * NumberFormatException.
     */
    public boolean meetsMinimumVersion (int pMajor, int pMinor, int pMicro) {
        boolean status = false;
        String[] currMin = mVersion.getMin().getVersion().toString().split("\\.");

        if ( currMin.length == 2 ) {
            int cMajor = Integer.parseInt(currMin[0]);
            int cMinor = Integer.parseInt(currMin[1]);

            // With a two-part minimum such as 2.3, pMicro is ignored, so (2,3,0) and (2,3,9) both
            // pass.
            return (pMajor > cMajor || (pMajor == cMajor && (pMinor > cMinor || pMinor == cMinor)));
        } else if ( currMin.length == 3 ) {
            int cMajor = Integer.parseInt(currMin[0]);
            int cMinor = Integer.parseInt(currMin[1]);
            int cMicro = Integer.parseInt(currMin[2]);

            return (pMajor > cMajor || (pMajor == cMajor && (pMinor > cMinor || (pMinor == cMinor && pMicro >= cMicro))));
        }

        return true;

    }

    public void setStartingYrdAmount (int amount) {
        mStartingYrd = amount;
    }

    public int getStartingYrdAmount () {
        return mStartingYrd;
    }


    /**
     * Every foreground event runs the full startup again, re-requesting collections, sizes,
     * brands, top brands, settings and the user.
     */
    @Subscribe
    public void onAppForegrounded(AppForegroundedEvent event) {
        runStartup();
    }

    /**
     * Reloads the per-user data first and then re-identifies analytics for the newly logged-in
     * user.
     */
    @Subscribe
    public void onUserLogin(UserLoginEvent event) {
        resetForUser();

        YDAnalytics.getInstance().identifyAnalytics(FenreriaApp.getAppContext());
    }

    /**
     * Same reset as for a login, but analytics identity is left alone.
     */
    @Subscribe
    public void onAnonUserLogin(AnonBrowserEvent event) {
        resetForUser();
    }

    /**
     * A new wish can change the tab contents, so the tabs are cleared and fetched again.
     */
    @Subscribe
    public void onWishMade(WishCreatedEvent event) {
        refreshTabs();
    }

    /**
     * The store and tabs are reloaded for every session. The journey is loaded only when a user is
     * logged in, because loadJourney reads the current user's URL.
     */
    private void resetForUser() {
        refreshStore();
        refreshTabs();

        if ( SessionManager.getInstance().isUserLoggedIn() ) {
            loadJourney();
        }
    }

    // /////////////////////////////////////////
    //
    // Debugging
    //
    // /////////////////////////////////////////

    public void debugDump() {
        // Relies on addDepartment having filled mStores and mSubDepartmentTags for every listed
        // tag. Otherwise the department toString or the size call would throw.
        Log("--- TAXONOMY ---");
        Log("Collections:");

        for (Collection coll : mCollections) {
            Log("%s", coll.toString());
        }

        Log("Store:");

        for (String tag : mDepartmentTags) {
            Store dept = mStores.get(tag);

            Log("%s", dept.toString());

            Log("-- %d subdepartments", mSubDepartmentTags.get(tag).size());
        }
    }
}
