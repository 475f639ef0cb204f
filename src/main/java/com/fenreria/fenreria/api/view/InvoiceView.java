/*
 * Shows a purchase summary for an Invoice: an item image or a bundle of thumbnails with a title,
 * then lines for item cost, yrd purchased, shipping, bundling, service fee, a struck-through old
 * service fee, and the total. setInvoice looks up the invoice's InvoiceController and calls
 * refresh. refresh chooses setupBundle or setupSingleItem for the header. It then fills each cost
 * line with a cent amount from the controller or invoice, which setPriceValue splits into dollars
 * and cents for a string resource. Line visibility follows the data: the yrd line when yrd were
 * purchased, the shipping line for the Shipment method, and the bundle line for bundles.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.model.FulfillmentMethod;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.util.Invoice;
import com.fenreria.fenreria.api.util.InvoiceController;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.views.PriceView;

import java.util.ArrayList;
import java.util.List;

public class InvoiceView extends LinearLayout {
    
    /**
     * Stays null until setInvoice is called; until then refresh does nothing.
     */
    Invoice mInvoice;
    InvoiceController mController;
    
    ImageView mItemImage;
    ImageView mBundleImage1;
    ImageView mBundleImage2;
    ImageView mBundleImage3;
    ImageView mBundleImage4;
    TextView mTitle;
    TextView mBundle;
    PriceView mPrice;
    View mPurchaseYrdContainer;
    PriceView mPurchaseYrdValue;
    TextView mPurchaseYrdCost;
    View mShippingContainer;
    TextView mShippingCost;
    View mBundleContainer;
    TextView mBundleCost;
    TextView mServiceCost;
    TextView mCrossedOutServiceCost;
    TextView mTotalCost;

    public InvoiceView(Context context) {
        super(context);
        init();
    }

    public InvoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InvoiceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.invoice_view, this);
        mItemImage = (ImageView)findViewById(R.id.itemImage);
        mBundleImage1 = (ImageView)findViewById(R.id.itemImage1);
        mBundleImage2 = (ImageView)findViewById(R.id.itemImage2);
        mBundleImage3 = (ImageView)findViewById(R.id.itemImage3);
        mBundleImage4 = (ImageView)findViewById(R.id.itemImage4);
        mTitle = (TextView)findViewById(R.id.itemTitle);
        mBundle = (TextView)findViewById(R.id.bundleItems);
        mPrice = (PriceView)findViewById(R.id.itemPrice);
        mPurchaseYrdContainer = findViewById(R.id.yrdPurchaseContainer);
        mPurchaseYrdValue = (PriceView)findViewById(R.id.yrdValue);
        mPurchaseYrdCost = (TextView)findViewById(R.id.yrdPrice);
        mShippingContainer = findViewById(R.id.shippingContainer);
        mShippingCost = (TextView)findViewById(R.id.shippingCost);
        mBundleContainer = findViewById(R.id.bundleContainer);
        mBundleCost = (TextView)findViewById(R.id.bundlingCost);
        mServiceCost = (TextView)findViewById(R.id.serviceCost);
        mCrossedOutServiceCost = (TextView)findViewById(R.id.crossedOutServiceCost);
        // Strike-through is OR-ed into the existing paint flags, so the other text flags are kept.
        mCrossedOutServiceCost.setPaintFlags(mCrossedOutServiceCost.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        mTotalCost = (TextView)findViewById(R.id.totalCost);
    }
    
    public void refresh() {
        if (mInvoice != null) {
            if (mController.isBundle()) {
                setupBundle();
            } else {
                setupSingleItem();
            }
            mPrice.setValue(mController.getCostOfItems());
            
            mPurchaseYrdContainer.setVisibility(mInvoice.getYrdPurchased() == 0 ? GONE : VISIBLE);
            mPurchaseYrdValue.setValue(mInvoice.getYrdPurchased());
            // The yrd count times 100 is passed as cents, so each yrd is billed as one whole unit.
            // For example, 3 yrd become 300 cents, shown as 3 dollars and 0 cents.
            setPriceValue(mPurchaseYrdCost, R.string.purchase_cost, mInvoice.getYrdPurchased() * 100);
            
            mShippingContainer.setVisibility(FulfillmentMethod.Shipment.equals(mInvoice.getMethod()) ? VISIBLE : GONE);
            // Both branches set a colour, because a view refreshed for another invoice must not
            // keep the previous one. Zero shipping shows the free-shipping text instead of a zero
            // amount.
            if (mController.getShippingCost() != 0) {
                mShippingCost.setTextColor(getResources().getColor(R.color.grey_text));
                setPriceValue(mShippingCost, R.string.purchase_cost, mController.getShippingCost());
            } else {
                mShippingCost.setTextColor(getResources().getColor(R.color.primary_color));
                mShippingCost.setText(getResources().getString(R.string.purchase_free_shipping_cost));
            }

            mBundleContainer.setVisibility(mController.isBundle() ? VISIBLE : GONE);
            setPriceValue(mBundleCost, R.string.purchase_cost, mController.getBundlingCost());
            setPriceValue(mServiceCost, R.string.purchase_cost, mController.getServiceCost());
            // The old fee's amount comes from the controller, but whether it shows depends on the
            // invoice's crossed-out fee field.
            setPriceValue(mCrossedOutServiceCost, R.string.purchase_cost, mController.getOldServiceCost());
            mCrossedOutServiceCost.setVisibility(mInvoice.getCrossedOutServiceFee() != 0 ? VISIBLE : GONE);
            setPriceValue(mTotalCost, R.string.purchase_total_cost, mController.getTotalCost());
        }
    }

    /**
     * Shows up to four thumbnails and lists every title. The first slot is always visible, and
     * later slots appear only when there are enough items. For example, 2 uids show slots 1 and 2
     * and leave slots 3 and 4 invisible, still holding their space.
     */
    private void setupBundle() {
        List<String> uids = mInvoice.getItemUids();
        mItemImage.setVisibility(INVISIBLE);
        mBundleImage1.setVisibility(VISIBLE);
        mBundleImage2.setVisibility(uids.size() > 1 ? VISIBLE : INVISIBLE);
        mBundleImage3.setVisibility(uids.size() > 2 ? VISIBLE : INVISIBLE);
        mBundleImage4.setVisibility(uids.size() > 3 ? VISIBLE : INVISIBLE);
        List<String> titles = new ArrayList<String>();
        ImageView[] imageViews = new ImageView[] {mBundleImage1, mBundleImage2, mBundleImage3, mBundleImage4};
        // Loops over every uid, but only four image views exist. From the fifth item on, indexing
        // imageViews throws inside the try, and the length check in the catch skips clearing. The
        // title is still added, because that happens before the try.
        for (int i = 0; i < uids.size(); i++) {
            String uid = uids.get(i);
            Posting p = DataStore.getInstance().getPosting(uid);
            titles.add(p.getTitle());
            try {
                // A posting without photos throws on get(0); the slot is then cleared so it does
                // not keep whatever it showed before.
                ImageUtils.loadItemImage(getContext(), p.getPhotoUrls().get(0), imageViews[i]);
            } catch (Exception e) {
                if (i < imageViews.length) {
                    imageViews[i].setImageDrawable(null);
                    imageViews[i].setTag(null);
                }
            }
        }
        // The bundle title is formatted with the item count.
        mTitle.setText(getResources().getString(R.string.purchase_bundle_title, uids.size()));
        // For example, titles "Lamp" and "Mug" become "Lamp, Mug".
        mBundle.setText(StringUtils.join(titles, ", "));
    }
    
    private void setupSingleItem() {
        mItemImage.setVisibility(VISIBLE);
        mBundleImage1.setVisibility(INVISIBLE);
        mBundleImage2.setVisibility(INVISIBLE);
        mBundleImage3.setVisibility(INVISIBLE);
        mBundleImage4.setVisibility(INVISIBLE);
        // Only the first uid is used, so the invoice must hold at least one item uid.
        String uid = mInvoice.getItemUids().get(0);
        Posting p = DataStore.getInstance().getPosting(uid);
        try {
            ImageUtils.loadItemImage(getContext(), p.getPhotoUrls().get(0), mItemImage);
        } catch (Exception e) {
            // Clearing the drawable and tag keeps an image from a previously shown invoice off
            // this item.
            mItemImage.setImageDrawable(null);
            mItemImage.setTag(null);
        }
        mTitle.setText(p.getTitle());
        // Empties the bundle list so text from an earlier bundle invoice does not remain.
        mBundle.setText("");
    }
    
    public void setInvoice(Invoice invoice) {
        mInvoice = invoice;
        mController = (InvoiceController)BaseController.getControllerForModel(mInvoice);
        refresh();
    }

    /**
     * Java's remainder keeps the dividend's sign. For example, 1234 gives 12 dollars and 34 cents,
     * and -150 gives -1 dollar and -50 cents.
     */
    private void setPriceValue(TextView tv, @StringRes int resource, int priceInCents) {
        int cents = priceInCents % 100;
        int dollars = (priceInCents - cents) / 100;
        tv.setText(getResources().getString(resource, dollars, cents));
    }
}
