/*
 * Lists the signed-in user's fulfillments in two tabs, outbound and inbound, over one shared list
 * and adapter. showOutbound and showInbound refill mCurrentList from the cached mGiving or
 * mReceiving, then fetch from ApiClient when that side is not loaded yet, show an empty-state view
 * when it is loaded but empty, or add a footer button to the completed items. Fetch callbacks fill
 * the cache, register this activity with each fulfillment's controller and redraw only if that tab
 * is still current. Bus events and controller callbacks either clear the loaded flags or re-run
 * the current tab's show method.
 */
package com.fenreria.fenreria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.adapters.FulfillmentAdapter;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.FulfillmentController;
import com.fenreria.fenreria.api.model.Fulfillment;
import com.fenreria.fenreria.api.model.FulfillmentResults;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.FulfillmentStateUpdatedEvent;
import com.fenreria.fenreria.utility.events.NavDrawerClickEvent;
import com.fenreria.fenreria.utility.events.PostingViewClickedEvent;
import com.fenreria.fenreria.utility.events.UserCreditUpdatedEvent;
import com.fenreria.fenreria.utility.events.UserLogoutEvent;
import com.fenreria.fenreria.views.NoFulfillmentsInboundView;
import com.fenreria.fenreria.views.NoFulfillmentsOutboundView;
import com.fenreria.fenreria.views.WhiteActionButton;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class TrackActivity 
	extends YDRootActivity
	implements ApiListener {
    
    /**
     * Values of mCurrentState. Its initial 0 matches neither until a show method runs.
     */
    static final int STATE_GIVING = 1;
	static final int STATE_RECEIVING = 2;

	/**
	 * Read with default 0; only INBOUND_FULFILLMENTS opens the inbound tab, and any other value
	 * opens outbound.
	 */
	public static final String INTENT_EXTRA_FULFILLMENT_TYPE = "FulfillmentType";
	public static final int OUTBOUND_FULFILLMENTS = 1;
	public static final int INBOUND_FULFILLMENTS = 2;

	ViewGroup mContainer;
	TextView mOutboundTab;
	TextView mInboundTab;
	int mCurrentState;

	WhiteActionButton mSent, mReceived;
	View mNoItemsInboundView, mNoItemsOutboundView;

	/**
	 * The adapter holds this exact list, so tabs switch by clearing and refilling it, never by
	 * reassigning it after setListAdapter.
	 */
	List<Fulfillment> mCurrentList = new ArrayList<Fulfillment>();
	List<Fulfillment> mGiving = new ArrayList<Fulfillment>();
	List<Fulfillment> mReceiving = new ArrayList<Fulfillment>();

	/**
	 * Per-side flags. False means the next show of that side fetches from the server instead of
	 * using its cache.
	 */
	boolean mInboundLoaded = false;
	boolean mOutboundLoaded = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_track);
        navDrawer.setCurrentNavState(3);
        addCreditsText();

        // For an anonymous user the else branch is skipped, so no tab, footer or empty-state view
        // is set up.
        if(SessionManager.getInstance().isUserAnonymous()) {
        	finish();
        } else {
	        mOutboundTab = (TextView) findViewById(R.id.outboundItems);
	        mOutboundTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the tab already shown does nothing, avoiding a reset and a possible
					// refetch.
					if(STATE_GIVING != mCurrentState)
						showOutbound();
				}
			});
	        mInboundTab = (TextView) findViewById(R.id.inboundItems);
	        mInboundTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(STATE_RECEIVING != mCurrentState)
						showInbound();
				}
			});
	        
	        // Both footer buttons are built once and reused; the show methods remove both before
	        // adding at most one, so the list never carries two.
	        mSent = new WhiteActionButton(this);
	        mSent.setText(R.string.fulfillment_sent_items);
	        mSent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YDNavController.getInstance().openCompletedOutboundFulfillments();
				}
			});

	        mReceived = new WhiteActionButton(this);
	        mReceived.setText(R.string.fulfillment_received_items);
	        mReceived.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YDNavController.getInstance().openCompletedInboundFulfillments();
				}
			});

	        mContainer = (ViewGroup) findViewById(R.id.container);
	        
	        // One params object is shared by both empty-state views, each filling the container.
	        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        mNoItemsInboundView = new NoFulfillmentsInboundView(this);
	        mNoItemsInboundView.setLayoutParams(params);
	        mNoItemsOutboundView = new NoFulfillmentsOutboundView(this);
	        mNoItemsOutboundView.setLayoutParams(params);

			// Replaced before setListAdapter so the adapter receives this instance, which later
			// clears and refills keep in place.
			mCurrentList = new ArrayList<Fulfillment>();
			setListAdapter(new FulfillmentAdapter(this, mCurrentList));
	        
	        if(INBOUND_FULFILLMENTS == getIntent().getIntExtra(INTENT_EXTRA_FULFILLMENT_TYPE, 0)) {
	        	showInbound();
	        } else {
	        	showOutbound();
	        }
        }
    }
    
    @Override
    protected void setupActionBar() {
    	super.setupActionBar();
    	navSearch.setVisibility(View.VISIBLE);
		setTitle("");
    	setToolbarAsActionBar();
    }
    
	@Override
	public void onResume() {
		super.onResume();
		
		EventManager.getInstance().registerForUpdates(this);
		// Credits are refreshed on each resume because UserCreditUpdatedEvent is not delivered
		// while unregistered in onPause.
		updateCreditText();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		EventManager.getInstance().unregisterForUpdates(this);
	}

    protected void showOutbound() {
    	mCurrentState = STATE_GIVING;
    	mOutboundTab.setSelected(true);
    	mInboundTab.setSelected(false);
    	
    	// Both footers are removed first; ListView ignores removal of a view that is not one of
    	// its footers.
    	getListView().removeFooterView(mSent);
    	getListView().removeFooterView(mReceived);
    	
    	mCurrentList.clear();
    	mCurrentList.addAll(mGiving);
    	notifyDataSetChanged();

    	// Both empty-state views are removed so switching tabs never leaves the other side's empty
    	// state on screen.
    	mContainer.removeView(mNoItemsInboundView);
        mContainer.removeView(mNoItemsOutboundView);
        
        // Three cases: the first show starts a fetch; after a fetch with 0 results the empty view
        // appears; with 3 results the Sent footer is added.
        if(!mOutboundLoaded) {
        	getOutboundData();
        } else if(mGiving.size() == 0) {
        	mContainer.addView(mNoItemsOutboundView);
        } else {
        	getListView().addFooterView(mSent);
        }
        YDAnalytics.getInstance().trackAcvitityView(this, "sending");
    }
    
    protected void showInbound() {
    	mCurrentState = STATE_RECEIVING;
    	mOutboundTab.setSelected(false);
    	mInboundTab.setSelected(true);
    	
    	getListView().removeFooterView(mSent);
    	getListView().removeFooterView(mReceived);

    	mCurrentList.clear();
    	mCurrentList.addAll(mReceiving);
    	notifyDataSetChanged();

    	mContainer.removeView(mNoItemsInboundView);
        mContainer.removeView(mNoItemsOutboundView);
        
        if(!mInboundLoaded) {
        	getInboundData();
        } else if(mReceiving.size() == 0) {
        	mContainer.addView(mNoItemsInboundView);
        } else {
        	getListView().addFooterView(mReceived);
        }
        YDAnalytics.getInstance().trackAcvitityView(this, "receiving");
    }
    
    protected void getOutboundData() {
		startLoading();
		
    	// On success the results replace the outbound cache wholesale.
    	ApiClient.getInstance().getOutboundFulfillments(SessionManager.getInstance().getCurrentUser(), new retrofit.Callback<FulfillmentResults>() {

			@Override
			public void success(FulfillmentResults fulfillmentResults,
					Response response) {
		        mGiving.clear();
		        mGiving.addAll(fulfillmentResults.getResults());
		        // Registering with each controller routes onUpdateStarted and onUpdateComplete for
		        // that fulfillment to this activity.
		        for(Fulfillment f : mGiving) {
		        	FulfillmentController controller = (FulfillmentController) BaseController.getControllerForModel(f);
		        	controller.registerListener(TrackActivity.this);
		        }

		        mOutboundLoaded = true;
		        // If the user switched tabs during the request, the data just waits in mGiving for
		        // the next showOutbound.
		        if(mCurrentState == STATE_GIVING) {
		        	stopLoading();
		        	showOutbound();
		        }
			}
			
			@Override
			public void failure(RetrofitError error) {
				stopLoading();
				// Failure leaves mOutboundLoaded false, so the next showOutbound retries; the
				// error reaches onError through the bus.
				EventManager.getInstance().postEvent(new ErrorEvent(error));
			}
		});
    }

    protected void getInboundData() {
		startLoading();
		
    	ApiClient.getInstance().getInboundFulfillments(SessionManager.getInstance().getCurrentUser(), new retrofit.Callback<FulfillmentResults>() {

			@Override
			public void success(FulfillmentResults fulfillmentResults,
					Response response) {
		        mReceiving.clear();
		        mReceiving.addAll(fulfillmentResults.getResults());
		        // Same registration as for outbound fulfillments, so updates to received items
		        // also reach this activity.
		        for(Fulfillment f : mReceiving) {
		        	FulfillmentController controller = (FulfillmentController) BaseController.getControllerForModel(f);
		        	controller.registerListener(TrackActivity.this);
		        }
		        
		        mInboundLoaded = true;
		        // Redraws only while the inbound tab is current; otherwise mReceiving is kept for
		        // the next showInbound.
		        if(mCurrentState == STATE_RECEIVING) {
		        	stopLoading();
		        	showInbound();
		        }
			}
			
			@Override
			public void failure(RetrofitError error) {
				stopLoading();
				EventManager.getInstance().postEvent(new ErrorEvent(error));
			}
		});
    }
    
    @Subscribe
    public void onFulfillmentStateUpdated(FulfillmentStateUpdatedEvent event) {
    	mReceiving.clear();
    	mGiving.clear();
    	
    	// reload both lists
    	mInboundLoaded = mOutboundLoaded = false;
    	// Only the current side fetches now; the other side fetches when its tab is next shown.
    	if(STATE_RECEIVING == mCurrentState) {
    		showInbound();
    	} else {
    		showOutbound();
    	}
    }
    
    @Subscribe
    public void onError(ErrorEvent event) {
    	handleError(event);
    }
    
    @Subscribe
    public void onCreditsChanged(UserCreditUpdatedEvent event) {
    	updateCreditText();
    }
    
    @Subscribe
    public void onPostingViewClicked(PostingViewClickedEvent event) {
    	// Opens the details screen for the posting whose uid the event carries.
    	YDNavController.getInstance().openItemDetails(this, event.getClickedPostingUid());
    }
    
    @Subscribe
    public void onNavDrawerClick(NavDrawerClickEvent event) {
    	drawerLayout.closeDrawer(navDrawerView);
    }
    
    @Subscribe
    public void onUserLogout(UserLogoutEvent event) {
        Intent i = new Intent(this, HomeActivity.class);
        startActivity(i);
    }


	/**
	 * The list with id android.R.id.list, captured in setContentView so getListView works for any
	 * layout containing that id.
	 */
	private ListView lv;
	private BaseAdapter mAdapter;

	@Override
	public void setContentView(int resId) {
		super.setContentView(resId);
		// Must run after super.setContentView, since the view lookup needs the inflated layout.
		lv = (ListView) findViewById(android.R.id.list);
	}

	protected ListView getListView() {
		return lv;
	}

	public void setListAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
        lv.setAdapter(adapter);
	}

	public BaseAdapter getListAdapter() {
		return mAdapter;
	}

	public void notifyDataSetChanged() {
        // The null check lets this run before setListAdapter has been called.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
	}

	@Override
	public void onUpdateStarted() {
		startLoading();
	}

	/**
	 * Redraws the current tab from the cached lists without refetching, since the loaded flags are
	 * untouched; with mCurrentState still 0 nothing is redrawn.
	 */
	@Override
	public void onUpdateComplete() {
		stopLoading();
		
		if(STATE_RECEIVING == mCurrentState) {
    		showInbound();
    	} else if (STATE_GIVING == mCurrentState) {
    		showOutbound();
    	}
	}
}
