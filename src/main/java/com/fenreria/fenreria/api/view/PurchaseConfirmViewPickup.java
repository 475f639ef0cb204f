/*
 * Pickup variant of the purchase confirmation card, built from its own layout. init caches the
 * same set of child views as the shipping card. setInvoice fills them from an Invoice in the same
 * way: it chooses between one photo and a bundle grid of up to four, sets the title, and loads the
 * giver's and current user's pictures. No click listener is attached in this class.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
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
import com.fenreria.fenreria.utility.ImageUtils;

import java.util.List;

public class PurchaseConfirmViewPickup extends RelativeLayout {

	ImageView mImageView, mBundleImage1, mBundleImage2, mBundleImage3, mBundleImage4, mGiverImage, mClaimerImage;
	View mBundleView, mBorder;

	TextView mItemTitle, firstPurchase, mGiverDetails;

	protected TextView btnViewOrder;

	public PurchaseConfirmViewPickup(Context context) {
		super(context);
		init();
	}
	
	public PurchaseConfirmViewPickup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public PurchaseConfirmViewPickup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The view ids match those of the shipping card's layout, so setInvoice can address both
		// cards the same way.
		inflate(getContext(), R.layout.purchase_confirm_pickup, this);
		
		mImageView = ((ImageView) findViewById(R.id.imageView));
		mBundleView = findViewById(R.id.itemImageGrid);
		mBundleImage1 = ((ImageView) findViewById(R.id.itemImage1));
		mBundleImage2 = ((ImageView) findViewById(R.id.itemImage2));
		mBundleImage3 = ((ImageView) findViewById(R.id.itemImage3));
		mBundleImage4 = ((ImageView) findViewById(R.id.itemImage4));
		mBorder = findViewById(R.id.border);

		mGiverImage = ((ImageView) findViewById(R.id.giverImage));
		mClaimerImage = ((ImageView) findViewById(R.id.claimerImage));
		mItemTitle = ((TextView) findViewById(R.id.itemTitle));
		mGiverDetails = ((TextView) findViewById(R.id.giverDetails));
	}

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
	 * Each posting is read from DataStore by its uid, and index 0 must exist. A bundle of six
	 * items shows photos for items 0 to 3 and a title built from the count 6.
	 */
	public void setInvoice(Invoice invoice) {
		List<String> itemUids = invoice.getItemUids();

		// Check if we are dealing with a bundle
		if (itemUids.size() > 1) {
			mImageView.setVisibility(View.GONE);
			mBundleView.setVisibility(View.VISIBLE);
			// The border is shown only together with the bundle grid and is hidden for a single
			// item.
			mBorder.setVisibility(View.VISIBLE);
			ImageView[] imageViews = { mBundleImage1, mBundleImage2, mBundleImage3, mBundleImage4 };

			// Item i fills grid slot i, so only the first four items of a bundle get a photo.
			for (int i = 0; i < Math.min(itemUids.size(), imageViews.length); i++) {
				Posting post = DataStore.getInstance().getPosting(itemUids.get(i));
				// Only the first photo URL of each posting is used for its grid slot.
				ImageUtils.loadItemImage(getContext(), post.getPhotoUrls().get(0), imageViews[i]);
			}
			mItemTitle.setText(getResources().getString(R.string.purchase_confirm_bundle, itemUids.size()));
		} else {
			mImageView.setVisibility(View.VISIBLE);
			mBundleView.setVisibility(View.GONE);
			mBorder.setVisibility(View.GONE);

			Posting post = DataStore.getInstance().getPosting(itemUids.get(0));
			ImageUtils.loadItemImage(getContext(), post.getPhotoUrls().get(0), mImageView);
			mItemTitle.setText(post.getTitle());
		}
		// Fetched after the branch so both cases share the giver lookup, which always uses the
		// first item's posting.
		Posting post = DataStore.getInstance().getPosting(itemUids.get(0));
		User giver = post.getGiver();
		User claimer = SessionManager.getInstance().getCurrentUser();
		
		// check to see if we are shipping
		boolean isShipment = FulfillmentMethod.Shipment.equals(invoice.getMethod());
		
		// load profile images
		ImageUtils.loadItemImage(getContext(), giver.getPictureUrl(), mGiverImage);
		// The claimer's picture comes from the session's current user rather than from the
		// invoice.
		ImageUtils.loadItemImage(getContext(), claimer.getPictureUrl(), mClaimerImage);
		
		// set text accordingly
		String giverName = giver.getPrivacyName();
		// The giver's privacy name is what gets filled into the giver string resource.
		mGiverDetails.setText(getResources().getString(R.string.purchase_confirm_giver, giverName));
	}

}
