/*
 * Lists a stream's results two per row in a LoadMoreListView and requests further pages as the
 * user scrolls. setStream swaps the controller and its listener registration and replaces the
 * zero-state view. refresh regroups the stream's result ids into pairs inside the list the adapter
 * already holds. The controller's start and complete callbacks toggle the loading state, and
 * completion triggers a refresh. Scroll position is written to and restored from a Bundle.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.costum.android.widget.LoadMoreListView;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.api.util.StreamController;

import java.util.ArrayList;
import java.util.List;

public class StreamView extends RelativeLayout implements ApiListener, LoadMoreListView.OnLoadMoreListener {

	/**
	 * Bundle keys for the first visible position and its pixel offset.
	 */
	private static final String TAG_FIRST_ITEM = "First";
	private static final String TAG_ITEM_OFFSET = "Offset";

	protected StreamAdapter mAdapter;
	protected LoadMoreListView mList;
	protected View mZeroStateView;
	protected View mLoadingScreen;

	protected Stream mStream;
	protected StreamController mController;

	/**
	 * The adapter holds this same list, so refresh changes it in place and only needs to call
	 * notifyDataSetChanged.
	 */
	protected List<Pair<String, String>> mResults = new ArrayList<Pair<String, String>>();
	/**
	 * True from onUpdateStarted until stopLoading; while it is set, getMoreData will not request
	 * another page.
	 */
	protected boolean isLoading = false;

	public StreamView(Context context) {
		super(context);
		init();
	}

	public StreamView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StreamView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	protected void init() {
		// Subclasses may supply another layout, but it must contain a LoadMoreListView with id
		// android.R.id.list and a view with id R.id.loader.
		inflate(getContext(), getLayoutResource(), this);

		mList = (LoadMoreListView) findViewById(android.R.id.list);
		mList.setOnLoadMoreListener(this);
		mLoadingScreen = findViewById(R.id.loader);
		mAdapter = new StreamAdapter(getContext(), mResults);

		mList.setAdapter(mAdapter);

	}

	protected int getLayoutResource() {
		return R.layout.item_stream;
	}

	public void setStream(Stream model) {
		// Only a previously set stream has a controller to detach, so the first call skips this
		// step.
		if (mController != null) {
			mController.unregisterListener(this);
			BaseController.destroyControllerForModel(mStream);
			// The old stream's page in flight no longer reports here, so it must not block the new one.
			stopLoading();
		}

		mStream = model;
		// The controller may be null, and then refresh leaves the list as it was.
		mController = (StreamController) BaseController.getControllerForModel(mStream);
		if (mController != null) {
			mController.registerListener(this);
		}
		if (mZeroStateView != null) {
			// The old zero-state view is detached before its reference is replaced, so it cannot
			// stay on screen.
			hideZeroState();
		}
		if (mController != null) {
			mZeroStateView = mController.getZeroStateView(getContext());
			mZeroStateView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		}
		refresh();
	}

	public void addHeader(View header) {
		mList.addHeaderView(header);
	}

	public void removeHeader(View header) {
		mList.removeHeaderView(header);
	}

	public void refresh() {
		if (mController != null) {

			// Rows are rebuilt each time from the stream's full result list, not appended.
			mResults.clear();
			List<String> items = mStream.getResults();
			// Group the results into rows of two; an odd last item gets a null partner
			for (int i = 0; i < items.size();) {
				String first = items.get(i++);
				// Example: ids a,b,c,d,e give rows (a,b), (c,d), (e,null).
				String second = i < items.size() ? items.get(i++) : null;
				Pair<String, String> row = new Pair<String, String>(first, second);
				mResults.add(row);
			}

			// The zero state appears only when there are no rows and nothing left to fetch, so an
			// empty first page with more pending shows no zero state.
			if (mResults.size() == 0 && ! mController.hasMoreItems()) {
				showZeroState();
			} else {
				hideZeroState();
			}
			mAdapter.notifyDataSetChanged();

			// Posted so it runs after the list handles the data change; while fewer than three
			// rows exist and more items remain, another page is requested.
			mList.post(new Runnable() {

				public void run() {
					if (mResults.size() < 3 && mController.hasMoreItems()) {
						getMoreData();
					}
				}
			});

			// Clears the list's load-more state after each refresh.
			mList.onLoadMoreComplete();
			mList.getFirstVisiblePosition();
		}
	}

	public void onLoadMore() {

		// With nothing left to fetch, only the loading state is cleared.
		if (! mController.hasMoreItems()) {
			stopLoading();
		} else {
			getMoreData();
		}
	}

	protected void getMoreData() {
		// Skipping the request while isLoading is set prevents duplicate page requests from
		// scrolling and from the post in refresh.
		if (! isLoading && mController.hasMoreItems()) {
			mController.updateModel();
		}
	}

	public void onUpdateStarted() {
		startLoading();
	}

	public void onUpdateComplete() {
		stopLoading();
		refresh();
	}

	protected void showZeroState() {
		// Removing before adding keeps the view from being added twice, since adding a view that
		// already has a parent throws.
		removeView(mZeroStateView);
		addView(mZeroStateView);
	}

	protected void hideZeroState() {
		removeView(mZeroStateView);
	}

	protected void startLoading() {
		isLoading = true;
		// The full-screen loader appears only when no rows exist yet.
		if (mResults.size() == 0) {
			mLoadingScreen.setVisibility(VISIBLE);
		}
	}

	protected void stopLoading() {
		isLoading = false;
		mLoadingScreen.setVisibility(GONE);

		mList.onLoadMoreComplete();
		mList.getFirstVisiblePosition();
	}

	public void setSavedState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			final Bundle b = savedInstanceState;
			// The position is applied on the first layout pass, because the list cannot scroll
			// before it is laid out; the listener then removes itself so it restores only once.
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					int first = b.getInt(TAG_FIRST_ITEM, 0);
					int offset = b.getInt(TAG_ITEM_OFFSET, 0);

					mList.setSelectionFromTop(first, offset);

					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
	}

	public void saveState(Bundle outState) {
		int first = mList.getFirstVisiblePosition();
		View v = mList.getChildAt(0);
		// Offset is the first visible child's top minus the list's top padding; example: top -40
		// with padding 0 stores -40, and setSelectionFromTop brings that partial scroll back.
		int offset = (v == null) ? 0 : v.getTop() - mList.getPaddingTop();
		outState.putInt(TAG_FIRST_ITEM, first);
		outState.putInt(TAG_ITEM_OFFSET, offset);
	}

	public ListView getListView() {
		return mList;
	}
}
