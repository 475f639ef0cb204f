/*
 * Shows one posting as a tile with its image, title, price, giver subtitle, like count and badges.
 * setPosting binds a posting, moves this view's listener registration to that posting's
 * controller, and calls refresh, which rebuilds every child from the posting and controller. The
 * controller later calls back through onUpdateComplete, and that callback refreshes the tile
 * again. Availability picks between the active layout and the in-use layout. A title read from the
 * hosting activity's intent, or the in-use stream flag, overrides that choice for liked and in-use
 * lists. Tapping the like icon toggles the like, and tapping anywhere else posts a click event.
 */
package com.fenreria.fenreria.api.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.PostingController;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.utility.events.PostingViewClickedEvent;
import com.fenreria.fenreria.views.PriceView;

import java.util.Date;

public class StreamPostingView extends LinearLayout implements View.OnClickListener, ApiListener {
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before widening; it is the
	 * age limit for the just-in badge.
	 */
	private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000;

	private Posting mPosting;
	/**
	 * Controller for mPosting; setPosting keeps it non-null exactly when mPosting is non-null, and
	 * the click and refresh paths rely on that.
	 */
	private PostingController mController;

	private ImageView itemImage;
	private View inUseOverlay;
	private View wishBadge;
	private View freeShippingBadge;
	private ViewGroup badgeContainer;
	
	private View activeLayout;
	private TextView activeTitle;
	private TextView activeSubtitle;
	private PriceView itemPrice;
	
	private ImageView likeIcon;
	private TextView likeCount;

	private View likesPriceLayout;
	
	private View inUseLayout;
	private TextView inUseTitle;
	private TextView inUseSubtitle;
	

	public StreamPostingView(Context context) {
		super(context);
		init();
	}

	public StreamPostingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StreamPostingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Stays null unless init finds a title extra or the in-use stream flag; refresh compares it
	 * against two fixed titles.
	 */
	private String viewTitle;

	private void init() {
		inflate(getContext(), R.layout.stream_item_view, this);

		itemImage = (ImageView) findViewById(R.id.itemImage);
		inUseOverlay = findViewById(R.id.inUseOverlay);
		wishBadge = findViewById(R.id.wishBadge);
		freeShippingBadge = findViewById(R.id.freeShipping);
		badgeContainer = (ViewGroup) findViewById(R.id.badgeContainer);
		
		activeLayout = findViewById(R.id.activeLayout);
		activeTitle = (TextView) findViewById(R.id.activeTitle);
		activeSubtitle = (TextView) findViewById(R.id.activeSubtitle);
		itemPrice = (PriceView) findViewById(R.id.itemPrice);
		likeIcon = (ImageView) findViewById(R.id.likeIcon);
		likeCount = (TextView) findViewById(R.id.likeCount);

		likesPriceLayout = findViewById(R.id.likesPriceLayout);
		
		inUseLayout = findViewById(R.id.inUseLayout);
		inUseTitle = (TextView) findViewById(R.id.inUseTitle);
		inUseSubtitle = (TextView) findViewById(R.id.inUseSubtitle);
		
		// One listener serves both the icon and the whole tile, and onClick tells them apart by
		// view id.
		likeIcon.setOnClickListener(this);
		setOnClickListener(this);
		
		// Get the name of the view if it was called from the liked items or in use view in user
		// details stream - so we can show different items only if this was actually called from details
		try{
			// If the context is not an Activity, the cast throws, the outer catch swallows it, and
			// viewTitle stays null.
			Intent intent = ((Activity) getContext()).getIntent();
			Bundle extras =intent.getExtras();
			try{
				// Missing extras or a missing key throw inside this inner try, so the in-use check
				// below still runs.
				viewTitle = extras.get("Details.Title").toString();
			}catch (Exception e) {
			}
			// The in-use flag wins over any title taken from the intent.
			if (UserDetailsStreamView.isInUseStream()){
				viewTitle = "In Use";
			}
		}catch (Exception e) {
		}
	}

	public void refresh() {
		// INVISIBLE rather than GONE, so an empty slot (such as the null partner of an odd last
		// item) still keeps its space in the row.
		if (mPosting == null) {
			setVisibility(View.INVISIBLE);
		} else {
			setVisibility(View.VISIBLE);
			ImageUtils.loadItemImage(getContext(), mController.getStreamPhotoUrl(), itemImage);
			activeTitle.setText(mPosting.getTitle());
			itemPrice.setValue(mController.getPrice());
			// Unavailable postings show their price in the grey color.
			if (mController.isAvailable()) {
				itemPrice.setTextColor(getResources().getColor(R.color.default_text));
			} else {
				itemPrice.setTextColor(getResources().getColor(R.color.grey_text));
			}
			
			inUseTitle.setText(mPosting.getTitle());
			// Without a giver, both subtitles are cleared.
			if (mPosting.getGiver() != null) {
				String giverName = mPosting.getGiver().getPrivacyName();
				activeSubtitle.setText(getResources().getString(R.string.from_user, giverName));
				inUseSubtitle.setText(getResources().getString(R.string.given_by, giverName));
			} else {
				activeSubtitle.setText("");
				inUseSubtitle.setText("");
			}
			
			// These four visibilities follow availability: an unavailable posting shows the
			// overlay, the in-use layout and the wish badge and hides the active layout, while an
			// available posting does the opposite.
			inUseOverlay.setVisibility(! mController.isAvailable() ? View.VISIBLE : View.INVISIBLE);
			inUseLayout.setVisibility(! mController.isAvailable() ? View.VISIBLE : View.INVISIBLE);
			activeLayout.setVisibility(mController.isAvailable() ? View.VISIBLE : View.INVISIBLE);
			wishBadge.setVisibility(! mController.isAvailable() ? View.VISIBLE : View.INVISIBLE);
			// If this is used in the liked items or the in use view in user details we want to display posting differently so set visibility accordingly
			if(viewTitle != null && (viewTitle.equals("Your Liked Items") || viewTitle.equals("In Use")) && ! mController.isAvailable()){
				// This block only ever runs for unavailable postings, and it restores the active
				// look that the lines above hid.
				wishBadge.setVisibility(View.INVISIBLE);
				inUseLayout.setVisibility(View.INVISIBLE);
				activeLayout.setVisibility(View.VISIBLE);
				inUseOverlay.setVisibility(View.INVISIBLE);
			}
			
			// Only show the liked state when a user is logged in
			int likeIconResource = R.drawable.ic_like_mini_default;
			if (SessionManager.getInstance().isUserLoggedIn() && mController.isLikedByCurrentUser()) {
				likeIconResource = R.drawable.ic_like_mini_active;
			}
			likeIcon.setImageResource(likeIconResource);
			
			// The int count is turned into text by concatenation, because setText with a bare int
			// would be read as a resource id.
			likeCount.setText("" + mPosting.getLikesCount());

			Date yesterday = new Date(System.currentTimeMillis() - ONE_DAY_MS);
			Date upAt = mPosting.getUpAtDate();
			// Clearing first is needed because refresh runs again on every rebind and update;
			// without it, just-in badges would pile up.
			badgeContainer.removeAllViews();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			// Example: a posting put up 10 hours ago has upAt later than now minus 24 hours, so an
			// available posting gets the badge; one put up 30 hours ago does not.
			if (mController.isAvailable() && yesterday.before(upAt)) {
				ImageView justinView = new ImageView(getContext());
				justinView.setImageResource(R.drawable.ic_just_in_tag);
				badgeContainer.addView(justinView, params);
			}

			if (mController.offersFreeShipping() && mController.isAvailable()) {
				freeShippingBadge.setVisibility(View.VISIBLE);
			} else {
				freeShippingBadge.setVisibility(View.GONE);
			}
		}
	}

	public void setPosting(Posting model) {
		// The old controller is unregistered so that updates for a previously shown posting no
		// longer refresh this reused view.
		if (mPosting != null) {
			mController.unregisterListener(this);
			mController = null;
		}

		mPosting = model;

		if (mPosting != null) {
			// The controller for a Posting model is assumed to be a PostingController; any other
			// type would make this cast throw.
			mController = (PostingController) BaseController.getControllerForModel(mPosting);
			mController.registerListener(this);
		}

		refresh();
	}

	@Override
	public void onClick(View v) {
		if (mPosting != null) {
			if (v.getId() == R.id.likeIcon) {
				// The like state is toggled from the controller's current answer, and both count
				// and icon are reread right after the call instead of waiting for refresh.
				if (mController.isLikedByCurrentUser()) {
					mController.unlike();
				} else {
					mController.like();
				}

				likeCount.setText("" + mPosting.getLikesCount());
				likeIcon.setImageResource(mController.isLikedByCurrentUser() ? R.drawable.ic_like_mini_active : R.drawable.ic_like_mini_default);
			} else {
				// Any click other than the like icon reports the posting's uid through the event
				// bus; nothing happens while no posting is bound.
				EventManager.getInstance().postEvent(new PostingViewClickedEvent(mPosting.getUid(), true));
			}
		}
	}

	@Override
	public void onUpdateStarted() {

	}

	@Override
	public void onUpdateComplete() {
		// A controller update rebuilds the whole tile from the model.
		refresh();
	}
}
