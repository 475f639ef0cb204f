/*
 * Hosts a single details screen whose content fragment is chosen from intent extras: an item, a
 * user, a plain stream, or a filterable stream built from a search query. handleIntent turns each
 * incoming intent into a YDDetailsFragment through fragmentFromIntent, pushes the intent onto
 * mHistory and pushes the outgoing fragment's saved view state onto mStateData.
 * goToPreviousFragment pops both stacks to rebuild the prior screen, and finishes the activity
 * when the history empties. Bus events received while resumed drive going back, credit text
 * updates, opening the filter screen and wish creation. Filter results are written back into the
 * top history intent before the fragment is rebuilt.
 */
package com.fenreria.fenreria.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.fragments.FilterableStreamFragment;
import com.fenreria.fenreria.activity.fragments.ItemDetailsFragment;
import com.fenreria.fenreria.activity.fragments.StreamFragment;
import com.fenreria.fenreria.activity.fragments.UserDetailsFragment;
import com.fenreria.fenreria.activity.fragments.YDDetailsFragment;
import com.fenreria.fenreria.activity.fragments.YDFragment;
import com.fenreria.fenreria.api.util.FilterableStream;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.FilterBarClickedEvent;
import com.fenreria.fenreria.utility.events.MakeStreamWishEvent;
import com.fenreria.fenreria.utility.events.PostingExiledEvent;
import com.fenreria.fenreria.utility.events.UserCreditUpdatedEvent;
import com.fenreria.fenreria.utility.search.SearchSuggestions;
import com.fenreria.fenreria.utility.search.SearchSuggestionsProvider;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class DetailsActivity extends YDActivity {
	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	public static Context mContext;

	/**
	 * Holds the activity only through a WeakReference, so a queued message neither keeps a
	 * destroyed activity alive nor touches it once it has been collected.
	 */
	private static class DetailsHandler extends Handler {
		private WeakReference<DetailsActivity> mAct;

		public DetailsHandler(WeakReference<DetailsActivity> act) {
			mAct = act;
		}
		
		@Override
		public void handleMessage(Message msg) {
			DetailsActivity act = mAct.get();
			if (null != act) {
				// Each recognised what code calls one activity method; any other code, or a
				// collected activity, is ignored.
				switch (msg.what) {
				case 6:
					act.startLoading();
					break;
				case 7:
					act.stopLoading();
					break;
				case 11:
					act.goToPreviousFragment();
					break;
				case 16:
					act.mCurrentFragment.refresh();
					break;
				default:
					break;
				}
			}
		}
	}
	
	private static int REQUEST_EDIT_ITEM = 8715;
	private static final int REQUEST_FILTER = 1234;
	
	public static final String INTENT_EXTRA_TYPE = "Details.Type";
	public static final String INTENT_EXTRA_QUERY = "Details.Query";
	public static final String INTENT_EXTRA_TITLE = "Details.Title";
	public static final String INTENT_EXTRA_ID = "Details.Id";
	public static final String DETAILS_TYPE_STREAM = "Stream";
	public static final String DETAILS_TYPE_SEARCH = "Search";

	/**
	 * One intent per screen, with the visible screen on top; an empty stack means the activity
	 * finishes.
	 */
	private Stack<Intent> mHistory = new Stack<Intent>();
	/**
	 * Holds one saved view-state Bundle per screen beneath the top of mHistory. For example, with
	 * history [A, B] this holds [state of A].
	 */
	private Stack<Bundle> mStateData = new Stack<Bundle>();
	private YDDetailsFragment mCurrentFragment;
	private Handler mHandler;
	/**
	 * Passed to every fragment built here, so a fragment's own back control runs the same logic as
	 * the hardware back key.
	 */
	private View.OnClickListener mOnBackPressed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_details);
		addCreditsText();
		
		mHandler = new Handler();
		mOnBackPressed = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		};

		handleIntent(getIntent());
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// Titles go to the current fragment rather than the activity; a null title becomes an
		// empty string. Before any fragment exists, the call does nothing.
		String text = title == null ? "" : title.toString();

		if (mCurrentFragment != null) {
			mCurrentFragment.setTitle(text);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {
		// A system search trims the query. In both search branches the intent is rewritten into
		// the FilterableStream form, so fragmentFromIntent needs no separate search case.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String searchText = intent.getStringExtra(SearchManager.QUERY).trim();
			FilterableStream stream = new FilterableStream(searchText);
			intent.putExtra(INTENT_EXTRA_QUERY, stream);
			intent.putExtra(INTENT_EXTRA_TYPE, "FilterableStream");
			intent.putExtra(INTENT_EXTRA_TITLE, searchText);
			
	        SearchSuggestions sug = new SearchSuggestions(this, SearchSuggestionsProvider.AUTHORITY);
	        
	        sug.saveRecentQuery(searchText, null);
	        
	        sug.clearTypeaheadSuggestions();
		} else if ("com.fenreria.fenreria.ACTION_RECENT_SEARCH".equals(intent.getAction()) || "com.fenreria.fenreria.ACTION_TYPEAHEAD_SEARCH".equals(intent.getAction())) {
			String searchText = intent.getStringExtra(INTENT_EXTRA_QUERY);
			FilterableStream stream = new FilterableStream(searchText);
			intent.putExtra(INTENT_EXTRA_QUERY, stream);
			intent.putExtra(INTENT_EXTRA_TYPE, "FilterableStream");
			intent.putExtra(INTENT_EXTRA_TITLE, searchText);
			

	        SearchSuggestions sug = new SearchSuggestions(this, SearchSuggestionsProvider.AUTHORITY);
	        
	        sug.saveRecentQuery(searchText, null);
	        
	        sug.clearTypeaheadSuggestions();
		}
		
		FragmentManager mgr = getSupportFragmentManager();

		// save our state data
		YDFragment current = (YDFragment) mgr.findFragmentById(R.id.container);
		
		// On the first intent the container is empty, so nothing is pushed. This keeps mStateData
		// one entry shorter than mHistory, which goToPreviousFragment relies on.
		if (current != null) {
			Bundle state = new Bundle();
			current.saveViewState(state);
			mStateData.push(state);
		}
		
        mCurrentFragment = fragmentFromIntent(intent);
        mCurrentFragment.setOnBackPressed(mOnBackPressed);
        mgr.beginTransaction().replace(R.id.container, mCurrentFragment).commit();
        mHistory.push(intent);
	}
	
	/**
	 * Returns null for a missing or unrecognised type. Posting ids are passed as strings, while
	 * UserPostFirst ids are parsed with Integer.valueOf.
	 */
	private YDDetailsFragment fragmentFromIntent(Intent intent) {
		String type = intent.getStringExtra(INTENT_EXTRA_TYPE);
		String id = intent.getStringExtra(INTENT_EXTRA_ID);
		YDDetailsFragment fragment = null;
		
		if ("Posting".equals(type) || "UserPostFirst".equals(type)) {
			if ("Posting".equals(type))
				fragment = ItemDetailsFragment.newInstance(id);
			else if ("UserPostFirst".equals(type))
				fragment = UserDetailsFragment.newInstance(Integer.valueOf(id));
			
		} else if ("FilterableStream".equals(type) || DETAILS_TYPE_STREAM.equals(type)) {
			if ("FilterableStream".equals(type)) {
				FilterableStream stream = (FilterableStream) intent.getParcelableExtra(INTENT_EXTRA_QUERY);
				fragment = FilterableStreamFragment.newInstance(stream);
				fragment.setTitle(intent.getStringExtra(INTENT_EXTRA_TITLE));
			} else if (DETAILS_TYPE_STREAM.equals(type)) {
				Stream stream = (Stream) intent.getParcelableExtra(INTENT_EXTRA_QUERY);
				fragment = StreamFragment.newInstance(stream);
				fragment.setTitle(intent.getStringExtra(INTENT_EXTRA_TITLE));
			}
		} else {
			Log.e("DetailsActivity", String.format("Unknown special fragment type! (%s)", type));
		}
		
		return fragment;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Registering here and unregistering in onPause limit the @Subscribe methods below to
		// receiving events while the activity is resumed.
		EventManager.getInstance().registerForUpdates(this);
		updateCreditText();
		
		if (mCurrentFragment != null) {
			// The fragment is refreshed on every resume, including after returning from
			// FilterActivity or another activity.
			mCurrentFragment.refresh();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		EventManager.getInstance().unregisterForUpdates(this);
	}

	@Override
	public void onBackPressed() {
		if (!isFinishing()) {
			// The fragment gets the first chance to consume back, for example to close its own UI.
			// Only an unconsumed back press pops the history.
			if (!mCurrentFragment.handleBackPressed()) {
				goToPreviousFragment();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQUEST_EDIT_ITEM == requestCode) {
			// A result code of 2 from the edit request runs the same back handling as the back
			// key.
			if (2 == resultCode) {
				onBackPressed();
			}
		} else if (REQUEST_FILTER == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				// update extras from filter results
				final FilterableStream stream = data.getParcelableExtra("FilterStream");
				
				// swap the fragment on a later pass of the message loop
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// The filtered stream replaces the query in the top history intent, so any
						// later rebuild of that screen uses the filter. No state is pushed,
						// because the history depth is unchanged.
						Intent legacy = mHistory.peek();
						legacy.putExtra(INTENT_EXTRA_QUERY, stream);
						mCurrentFragment = fragmentFromIntent(legacy);
						mCurrentFragment.setOnBackPressed(mOnBackPressed);
				        getSupportFragmentManager()
				        	.beginTransaction()
				        	.replace(R.id.container, mCurrentFragment)
				        	.commit();
					}
				});
				
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Trace with history [A, B] and state [sA]: B is popped, A is peeked and rebuilt, and sA
	 * becomes its arguments. With only [A], the pop leaves the stack empty and the activity
	 * finishes.
	 */
	protected void goToPreviousFragment() {
		mHistory.pop();
		
		if (mHistory.size() == 0) {
			this.finish();
		} else {
			Intent intent = mHistory.peek();
			YDDetailsFragment next = fragmentFromIntent(intent);
			next.setArguments(mStateData.pop());
			next.setOnBackPressed(mOnBackPressed);
			mCurrentFragment = next;
	        getSupportFragmentManager()
	        	.beginTransaction()
	        	.replace(R.id.container, next)
	        	.commit();
		}
	}

	public void addCreditsText() {
		if (mCurrentFragment != null) {
			mCurrentFragment.addCreditsText();
		}
	}
	
	public void updateCreditText() {
		if (mCurrentFragment != null) {
			mCurrentFragment.updateCreditsText();
		}
	}
	
	public void removeCreditsText() {
		if (mCurrentFragment != null) {
			mCurrentFragment.removeCreditsText();
		}
	}
	
	@Subscribe 
	public void onPostingDeleted(PostingExiledEvent event) {
		// A deleted posting only closes the screen when item details are showing; stream and user
		// screens stay put.
		if (mCurrentFragment instanceof ItemDetailsFragment) {
			// go back a fragment
			goToPreviousFragment();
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
	public void onFilterClicked(FilterBarClickedEvent event) {
		Intent i = new Intent(DetailsActivity.this, FilterActivity.class);
		// The top history intent's query extra is read as a FilterableStream and sent to
		// FilterActivity. The result returns through REQUEST_FILTER.
		FilterableStream stream = mHistory.peek().getParcelableExtra(INTENT_EXTRA_QUERY);
		i.putExtra("FilterStream", stream);
		
		// At most one flag is added, checked in the order category, brand, size.
		if (event.isForCategory())
			i.putExtra("Category", true);
		else if (event.isForBrand())
			i.putExtra("Brand", true);
		else if (event.isForSize())
			i.putExtra("Size", true);
		
		startActivityForResult(i, REQUEST_FILTER);
	}
	
	@Subscribe
	public void onMakeStreamWish(MakeStreamWishEvent event) {
		YDNavController.getInstance().openWishFromStream(this, event.getStream());
	}
}
