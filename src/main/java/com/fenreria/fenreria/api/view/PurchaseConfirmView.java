/*
 * Shows a purchase confirmation card for an invoice. After construction, init inflates the layout,
 * caches its child views and wires the button. A caller then passes an Invoice to setInvoice,
 * which switches between a single photo and a four-slot bundle grid, sets the title, and loads the
 * giver's and current user's profile pictures. setIsFirstPurchase swaps a first-purchase message
 * against the title and giver text. The motivation button posts a GoShoppingEvent through the
 * shared EventManager rather than acting itself.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.model.FulfillmentMethod;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.util.Invoice;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.utility.events.GoShoppingEvent;

import java.util.List;

public class PurchaseConfirmView extends RelativeLayout {

	ImageView mImageView, mBundleImage1, mBundleImage2, mBundleImage3, mBundleImage4, mGiverImage, mClaimerImage;
	View mBundleView, mBorder;

	TextView mItemTitle, firstPurchase, mGiverDetails;

	protected Button btnMotivation;

	public PurchaseConfirmView(Context context) {

		super(context);
		// Every constructor ends in init, so the child fields are set whether the view is built
		// from code or inflated from XML.
		init();
	}
	
	public PurchaseConfirmView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public PurchaseConfirmView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The children exist only after this inflation attaches the layout to this view, so every
		// findViewById below depends on it running first.
		inflate(getContext(), R.layout.purchase_confirm, this);
		
		mImageView = ((ImageView) findViewById(R.id.imageView));
		mBundleView = findViewById(R.id.itemImageGrid);
		mBundleImage1 = ((ImageView) findViewById(R.id.itemImage1));
		mBundleImage2 = ((ImageView) findViewById(R.id.itemImage2));
		mBundleImage3 = ((ImageView) findViewById(R.id.itemImage3));
		mBundleImage4 = ((ImageView) findViewById(R.id.itemImage4));
		firstPurchase = (TextView) findViewById(R.id.firstPurchase);
		mBorder = findViewById(R.id.border);

		mGiverImage = ((ImageView) findViewById(R.id.giverImage));
		mClaimerImage = ((ImageView) findViewById(R.id.claimerImage));
		mItemTitle = ((TextView) findViewById(R.id.itemTitle));
		mGiverDetails = ((TextView) findViewById(R.id.giverDetails));
		
		btnMotivation = ((Button) findViewById(R.id.btnMotivation));
		btnMotivation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventManager.getInstance().postEvent(new GoShoppingEvent());
			}
		});
	}

	/**
	 * INVISIBLE rather than GONE keeps the hidden texts taking up their space, so toggling does
	 * not shift the rest of the card.
	 */
	public void setIsFirstPurchase(boolean isFirstPurchase) {
		if(isFirstPurchase){
			firstPurchase.setVisibility(VISIBLE);
			mItemTitle.setVisibility(INVISIBLE);
			mGiverDetails.setVisibility(INVISIBLE);
		} else {
			firstPurchase.setVisibility(INVISIBLE);
			mItemTitle.setVisibility(VISIBLE);
			mGiverDetails.setVisibility(VISIBLE);
		}
	}

	/**
	 * Expects at least one item uid, since both branches and the giver lookup read index 0. For
	 * example, three uids show the grid with three photos and a bundle title built from the count
	 * 3.
	 */
	public void setInvoice(Invoice invoice) {
		List<String> itemUids = invoice.getItemUids();

		// Check if we are dealing with a bundle
		if (itemUids.size() > 1) {
			mImageView.setVisibility(View.GONE);
			mBundleView.setVisibility(View.VISIBLE);
			mBorder.setVisibility(View.VISIBLE);
			ImageView[] imageViews = { mBundleImage1, mBundleImage2, mBundleImage3, mBundleImage4 };

			// Item i fills grid slot i, so only the first four items of a bundle get a photo.
			for (int i = 0; i < Math.min(itemUids.size(), imageViews.length); i++) {
				Posting post = DataStore.getInstance().getPosting(itemUids.get(i));
				// Only the first photo URL of each posting is shown.
				ImageUtils.loadItemImage(getContext(), post.getPhotoUrls().get(0), imageViews[i]);
			}
			mItemTitle.setText(getResources().getString(R.string.purchase_confirm_bundle, itemUids.size()));
		} else {
			mImageView.setVisibility(View.VISIBLE);
			mBundleView.setVisibility(View.GONE);
			mBorder.setVisibility(View.GONE);

			Posting post = DataStore.getInstance().getPosting(itemUids.get(0));
			// A single item fills the large image, and its own title replaces the bundle count
			// text.
			ImageUtils.loadItemImage(getContext(), post.getPhotoUrls().get(0), mImageView);
			mItemTitle.setText(post.getTitle());
		}
		// The giver is taken from the first item, so a bundle is credited to the giver of its
		// first posting.
		Posting post = DataStore.getInstance().getPosting(itemUids.get(0));
		User giver = post.getGiver();
		User claimer = SessionManager.getInstance().getCurrentUser();
		
		// check to see if we are shipping
		boolean isShipment = FulfillmentMethod.Shipment.equals(invoice.getMethod());
		
		// load profile images
		ImageUtils.loadItemImage(getContext(), giver.getPictureUrl(), mGiverImage);
		// The claimer's picture comes from the session's current user, not from the invoice.
		ImageUtils.loadItemImage(getContext(), claimer.getPictureUrl(), mClaimerImage);
		
		// set text accordingly
		String giverName = giver.getPrivacyName();
		mGiverDetails.setText(getResources().getString(R.string.purchase_confirm_giver, giverName));
	}

}
