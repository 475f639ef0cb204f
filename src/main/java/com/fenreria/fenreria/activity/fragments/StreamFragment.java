/*
 * Shows a Stream in a StreamView with a toolbar, and sends taps on postings to either the
 * wish-for-item screen or item details. The stream survives recreation through the saved instance
 * state. The view's own state is written by saveViewState and read from the fragment arguments in
 * onCreateView. Title and back action are kept in fields and applied once the toolbar exists.
 * Click events arrive only between onResume and onPause, while the fragment is registered with
 * EventManager.
 */
package com.fenreria.fenreria.activity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cloudinary.utils.StringUtils;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.PostingController;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.api.util.StreamController;
import com.fenreria.fenreria.api.view.StreamView;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.PostingViewClickedEvent;
import com.fenreria.fenreria.views.Toolbar;

public class StreamFragment extends YDDetailsFragment {

	private final static void Log(String msg, Object... args) {
		android.util.Log.d("ItemStreamFragment", String.format(msg, args));
	}

	private static final String TAG_FIRST_ITEM = "ISF.Item";
	private static final String TAG_ITEM_OFFSET = "ISF.Offset";

	/**
	 * Title held until the toolbar exists; onCreateView applies it only when it is not blank.
	 */
	private String mTitle;

	protected StreamView mView;
	protected Toolbar mToolbar;
	protected Stream mStream;
	protected StreamController mController;

	/**
	 * The stream lives in a field rather than the arguments, which is why onSaveInstanceState has
	 * to persist it.
	 */
	public static StreamFragment newInstance(Stream stream) {
		StreamFragment frag = new StreamFragment();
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

		View view = inflater.inflate(R.layout.frag_stream, container, false);
		mView = (StreamView) view.findViewById(R.id.streamView);
		mView.setStream(mStream);
		// The fragment's arguments serve as the view's saved state; newInstance itself sets no
		// arguments.
		mView.setSavedState(getArguments());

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
		// Loads the stream contents as soon as the view hierarchy exists; onResume refreshes it
		// again.
		mView.refresh();
	}

	@Override
	public void refresh() {
		// Called as IPersistentFragment or IRootFragment; needs the view from onCreateView.
		mView.refresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		addCreditsText();
		mView.refresh();
		// Paired with the unregister call in onPause, so click events are handled only while this
		// fragment is resumed.
		EventManager.getInstance().registerForUpdates(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventManager.getInstance().unregisterForUpdates(this);
	}

	@Override
	public void saveViewState(Bundle outState) {
		// Writes the stream view's state, the counterpart of setSavedState in onCreateView. A
		// fragment the system recreated has no view yet when the activity saves it.
		if (mView != null) {
			mView.saveState(outState);
		}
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
		String uid = event.getClickedPostingUid();
		// The clicked posting is looked up by uid in the shared DataStore, and its controller
		// supplies availability and giver checks.
		Posting post = DataStore.getInstance().getPosting(uid);
		PostingController controller = (PostingController) BaseController.getControllerForModel(post);
		
		// If the clicked item is *not* open, is *not* given by the user, and is *not* from the liked
		// stream, we want to open the item in 'Wish for item' mode.
		if (!controller.isAvailable() && !controller.isGivenByCurrentUser() && !event.getFromLiked()) {
			// Example: an unavailable posting given by someone else, tapped outside the liked
			// stream, opens wish mode with this stream's requestDeliveryEstimate experiment flag,
			// while the same posting tapped from the liked stream opens item details.
			YDNavController.getInstance().openWishForItem(getActivity(), post, mStream.hasExperiment("requestDeliveryEstimate"));
		} else {
			YDNavController.getInstance().openItemDetails(getActivity(), post);
		}
	}
}
