/*
 * Shows a FilterableStream in a view with a toolbar, and opens the posting a user taps. The stream
 * lives in mStream. It is written to the saved state, read back in onCreate, and handed to both
 * the FilterableStreamView and a FilterableStreamAdapter once the view exists. Title and back
 * action may be set before or after inflation: they are kept in fields and applied to the toolbar
 * when it appears. Click events arrive only between onResume and onPause, while the fragment is
 * registered with EventManager.
 */
package com.fenreria.fenreria.activity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cloudinary.utils.StringUtils;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.activity.adapters.FilterableStreamAdapter;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.PostingController;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.util.FilterableStream;
import com.fenreria.fenreria.api.view.FilterableStreamView;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.PostingViewClickedEvent;
import com.fenreria.fenreria.views.Toolbar;

public class FilterableStreamFragment extends YDDetailsFragment {

	/**
	 * Title held until the toolbar exists; onCreateView applies it only when it is not blank.
	 */
	private String mTitle;

	protected FilterableStreamView mView;
	protected FilterableStreamAdapter mAdapter;
	protected Toolbar mToolbar;
	protected FilterableStream mStream;

	/**
	 * The stream is kept in a field and the saved state. It is set here or through setStream,
	 * never from the arguments bundle.
	 */
	public static FilterableStreamFragment newInstance(FilterableStream stream) {
		FilterableStreamFragment frag = new FilterableStreamFragment();
		frag.mStream = stream;
		return frag;
	}

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment the system recreates has lost its fields, so the stream comes back from
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			mStream = savedInstanceState.getParcelable("Stream");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putParcelable("Stream", mStream);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_stream_filter, container, false);
		mView = (FilterableStreamView) view.findViewById(R.id.streamView);
		// The stream is set again in onViewCreated, where the adapter is built around the same
		// stream.
		mView.setStream(mStream);
		mToolbar = (Toolbar) view.findViewById(R.id.toolbar);

		if (! StringUtils.isBlank(mTitle)) {
			mToolbar.setTitle(mTitle); 
		}
		
		if (mOnBackPressed != null) {
			mToolbar.setIconAction(mOnBackPressed);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mView.setStream(mStream);
		// The adapter is created here, so setStream works only after this has run, since it uses
		// mView and mAdapter without null checks.
		mAdapter = new FilterableStreamAdapter(mStream, FenreriaApp.getAppContext());
		mView.setAdapter(mAdapter);
	}

	@Override
	public void refresh() {
		mView.refresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister call in onPause, so posting clicks are handled only while
		// this fragment is resumed.
		EventManager.getInstance().registerForUpdates(this);
		addCreditsText();
		mView.refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventManager.getInstance().unregisterForUpdates(this);
	}

	/**
	 * Replaces the stream in the field, the view and the adapter, then has the adapter redraw;
	 * needs onViewCreated to have run first.
	 */
	public void setStream(FilterableStream stream) {
		this.mStream = stream;
		mView.setStream(stream);
		mAdapter.setStream(stream);
		mAdapter.dataSetChanged();
	}

	/**
	 * Writes nothing; the stream itself goes out through onSaveInstanceState.
	 */
	@Override
	public void saveViewState(Bundle outState) {
	}

	@Override
	public void setTitle(String title) {
		// Stored so onCreateView can apply it later; an existing toolbar is updated at once.
		mTitle = title;
		if (mToolbar != null) {
			mToolbar.setTitle(title);
		}
	}


	@Override
	public void setOnBackPressed(View.OnClickListener onBackPressed) {
		// Same pattern as setTitle: kept for onCreateView, applied now if the toolbar already
		// exists.
		mOnBackPressed = onBackPressed;
		if (mToolbar != null) { 
			mToolbar.setIconAction(mOnBackPressed); 
		}
	}

	@Override
	public void addCreditsText() {
		// Needs the toolbar from onCreateView; onResume calls this after the view is built.
		mToolbar.addCreditsText();
	}

	@Override
	public void updateCreditsText() {
		mToolbar.updateCreditsText();
	}

	@Override
	public void removeCreditsText() {
		mToolbar.removeCreditsText();
	}
	
	@Subscribe
	public void onPostingViewClicked(PostingViewClickedEvent event) {
        // The clicked posting is looked up by uid in the shared DataStore, and its controller
        // decides which screen opens.
        String uid = event.getClickedPostingUid();
        Posting post = DataStore.getInstance().getPosting(uid);
        PostingController controller = (PostingController) BaseController.getControllerForModel(post);

        // If the item is not available and was not given by the user
        if (!controller.isAvailable() && !controller.isGivenByCurrentUser()) {
            // Wish mode also passes whether this stream carries the requestDeliveryEstimate
            // experiment. Example: an unavailable posting given by someone else opens here, while
            // an unavailable posting the current user gave opens item details.
            YDNavController.getInstance().openWishForItem(getActivity(), post, mStream.hasExperiment("requestDeliveryEstimate"));
        } else {
            YDNavController.getInstance().openItemDetails(getActivity(), post);
        }
	}
}
