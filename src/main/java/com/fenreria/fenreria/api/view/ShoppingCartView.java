/*
 * Renders the header for a cart invoice: the giver's picture and badge, a title and caption,
 * pickup and shipping choices, and a pager of the invoice's items. setInvoice stores the invoice
 * and its controller and takes the giver from the first item's posting. refresh then rebuilds
 * every part from that state, and setHasItemsToBundle changes the flag that picks the shipment
 * title before refreshing again. Taps on an option are not applied here; they are posted as
 * FulfillmentOptionSelectedEvent through EventManager. showCoachmark and hideCoachmark fade the
 * two coachmark views in and out.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.adapters.BundleAdapter;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.FulfillmentMethod;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.util.Invoice;
import com.fenreria.fenreria.api.util.InvoiceController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.utility.events.FulfillmentOptionSelectedEvent;
import com.fenreria.fenreria.views.PagerContainer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * View which represents a user's shopping cart
 */
public class ShoppingCartView extends LinearLayout {

    /**
     * Ten days in milliseconds: 1000 * 60 * 60 * 24 * 10 = 864,000,000, which stays within int
     * range even though every factor is an int literal.
     */
    static final long DELIVERY_DATE_ETA = 1000 * 60 * 60 * 24 * 10;

    Invoice mInvoice;
    InvoiceController mController;

    /**
     * The same list object is handed to BundleAdapter in init, and refresh replaces its contents
     * in place rather than assigning a new list.
     */
    List<String> mInvoiceIds = new ArrayList<String>();
    /**
     * Starts true, so until told otherwise the shipment branch of setTitleAndCaption assumes there
     * are items to bundle.
     */
    boolean mHasItemsToBundle = true;

    TextView mTitle;
    TextView mCaption;

    User mGiver;
    UserController mGiverController;
    ImageView mGiverImage;
    ImageView mGiverLevelBadge;

    View mShippingOption;
    TextView mShippingText;

    View mPickupOption;
    TextView mPickupText;

    ViewPager mPager;

    View mCoachmarkPartA;
    View mCoachmarkPartB;

    public ShoppingCartView(Context context) {
        super(context);
        init();
    }

    public ShoppingCartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShoppingCartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        // Inflates into this view, so the findViewById calls below search the inflated layout.
        inflate(getContext(), R.layout.shopping_cart_view, this);

        mShippingText = (TextView) findViewById(R.id.shippingArrivalText);
        mShippingOption = findViewById(R.id.shippingOption);
        mShippingOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventManager.getInstance().postEvent(new FulfillmentOptionSelectedEvent(FulfillmentMethod.Shipment));
            }
        });
        mPickupText = (TextView) findViewById(R.id.pickupLocationText);
        mPickupOption = findViewById(R.id.pickupOption);
        mPickupOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventManager.getInstance().postEvent(new FulfillmentOptionSelectedEvent(FulfillmentMethod.Pickup));
            }
        });

        final int pageMargin = 0;

        PagerContainer container = (PagerContainer) findViewById(R.id.pager_container);
        mPager = container.getViewPager();
        BundleAdapter adapter = new BundleAdapter(getContext(), mInvoiceIds);
        mPager.setAdapter(adapter);
        // Keeps up to four pages on each side of the current one alive rather than recreating them
        // while paging.
        mPager.setOffscreenPageLimit(4);
        mPager.setPageMargin(pageMargin);

        mGiverImage = (ImageView) findViewById(R.id.giverImage);
        mGiverLevelBadge = (ImageView) findViewById(R.id.giverLevelBadge);

        mTitle = (TextView) findViewById(R.id.invoiceTitle);
        mCaption = (TextView) findViewById(R.id.invoiceCaption);

        mCoachmarkPartA = findViewById(R.id.coachmarkOne);
        mCoachmarkPartB = findViewById(R.id.coachmarkTwo);
    }

    public void setInvoice(Invoice invoice) {
        mInvoice = invoice;
        mController = (InvoiceController) BaseController.getControllerForModel(mInvoice);
        // Reads the first item uid, so the invoice must hold at least one; get(0) on an empty list
        // throws. The giver of that posting stands for the whole invoice.
        Posting post = DataStore.getInstance().getPosting(mInvoice.getItemUids().get(0));

        mGiver = post.getGiver();
        mGiverController = (UserController) BaseController.getControllerForModel(mGiver);

        refresh();
    }

    public void setHasItemsToBundle(boolean hasItemsToBundle) {
        mHasItemsToBundle = hasItemsToBundle;
        // The flag only matters through setTitleAndCaption, which refresh reaches only after
        // setInvoice has run.
        refresh();
    }

    public boolean hasItemsToBundle() {
        return mHasItemsToBundle;
    }

    protected void refresh() {
        // Skipped until setInvoice has run, since every step below reads the invoice, its
        // controller or the giver.
        if (mInvoice != null) {
            List<String> uids = mInvoice.getItemUids();

            // The fulfillment options shown come from the first item's posting only.
            Posting post = DataStore.getInstance().getPosting(uids.get(0));
            List<FulfillmentMethod> options = post.getFulfillmentOptions();

            // Update the pickup option
            if (options.contains(FulfillmentMethod.Pickup)) {
                mPickupOption.setVisibility(VISIBLE);
                mPickupText.setText(post.getDisplayLocation());
            } else {
                mPickupOption.setVisibility(GONE);
            }

            // Update the shipping option
            if (options.contains(FulfillmentMethod.Shipment)) {
                mShippingOption.setVisibility(VISIBLE);

                // Estimated delivery is a fixed offset from now
                long etaTime = System.currentTimeMillis() + DELIVERY_DATE_ETA;
                Date estimatedDelivery = new Date(etaTime);
                SimpleDateFormat format = new SimpleDateFormat("M/d");

                mShippingText.setText(getResources().getString(R.string.checkout_option_ship_arrive,
                        format.format(estimatedDelivery)));
            } else {
                mShippingOption.setVisibility(GONE);
            }

            // With exactly one option both backgrounds are removed. With zero or two options the
            // option background is applied.
            if (options.size() == 1) {
                mPickupOption.setBackground(null);
                mShippingOption.setBackground(null);
            } else {
                mPickupOption.setBackgroundResource(R.drawable.fulfillment_option_background);
                mShippingOption.setBackgroundResource(R.drawable.fulfillment_option_background);
            }

            // Update the selected option
            if (options.size() > 1) {
                // Both options can be tapped only when there is a choice. Any method other than
                // Shipment, including none, marks pickup as selected.
                mPickupOption.setEnabled(true);
                mShippingOption.setEnabled(true);

                if (FulfillmentMethod.Shipment.equals(mInvoice.getMethod())) {
                    mShippingOption.setSelected(true);
                    mPickupOption.setSelected(false);
                } else {
                    mShippingOption.setSelected(false);
                    mPickupOption.setSelected(true);
                }
            } else {
                // With one option or none, neither can be tapped and the selected state is left as
                // it was.
                mPickupOption.setEnabled(false);
                mShippingOption.setEnabled(false);
            }

            // Update the pager
            List<String> pagerItems = mInvoice.getItemUids();

            // A pickup invoice shows only its first item in the pager; three uids become just the
            // first one.
            if (FulfillmentMethod.Pickup.equals(mInvoice.getMethod())) {
                String firstItemId = pagerItems.get(0);
                pagerItems.clear();
                pagerItems.add(firstItemId);
            }

            mInvoiceIds.clear();
            mInvoiceIds.addAll(pagerItems);

            PagerAdapter pagerAdapter = mPager.getAdapter();
            pagerAdapter.notifyDataSetChanged();

            // Moves the pager to the last item, which is index 0 in the pickup case.
            mPager.setCurrentItem(pagerItems.size() - 1);

            // Update the giver

            ImageUtils.loadItemImage(getContext(), mGiver.getPictureUrl(), mGiverImage);
            mGiverController.setUserBadge(mGiverLevelBadge);

            setTitleAndCaption();
        }
    }

    public void setTitleAndCaption() {
        // Update the title/caption
        int titleId, captionId;
        // Pickup, or any method other than Shipment, uses the pickup pair. For shipment with
        // nothing to bundle, the title depends on isBundle and the caption is fixed; otherwise
        // both follow canAddToBundle. This method reads mInvoice, mController and mGiver
        // unchecked, so setInvoice must have run first.
        if (FulfillmentMethod.Shipment.equals(mInvoice.getMethod())) {
            if (!mHasItemsToBundle) {
                if (mController.isBundle()) {
                    titleId = R.string.checkout_title_shipment_bundling;
                } else {
                    titleId = R.string.checkout_title_shipment_no_bundling;
                }
                captionId = R.string.checkout_caption_shipment_no_bundling;
            } else {
                if (mController.canAddToBundle()) {
                    titleId = R.string.checkout_title_shipment_true;
                    captionId = R.string.checkout_caption_shipment_true;
                } else {
                    titleId = R.string.checkout_title_shipment_false;
                    captionId = R.string.checkout_caption_shipment_false;
                }
            }
        } else {
            titleId = R.string.checkout_title_pickup;
            captionId = R.string.checkout_caption_pickup;
        }

        // Every title string is formatted with the giver's privacy name, and the caption receives
        // that name and the integer 7 as its arguments.
        mTitle.setText(getResources().getString(titleId, mGiver.getPrivacyName()));
        mCaption.setText(getResources().getString(captionId, mGiver.getPrivacyName(),
                7));
    }

    public void showCoachmark() {
        // One animation instance drives both views, and fill-after keeps them fully opaque once it
        // ends.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(250);
        anim.setFillAfter(true);

        mCoachmarkPartA.setVisibility(VISIBLE);
        mCoachmarkPartA.startAnimation(anim);

        mCoachmarkPartB.setVisibility(VISIBLE);
        mCoachmarkPartB.startAnimation(anim);
    }

    public void hideCoachmark() {
        // Each view gets its own fade-out, so each listener sets only its own view GONE when that
        // fade ends.
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(250);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Nothing.
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mCoachmarkPartA.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Nothing.
            }
        });

        mCoachmarkPartA.startAnimation(anim);

        // A new animation is needed for the second view because the first one carries the listener
        // for coachmark part A.
        anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(250);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Nothing.
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mCoachmarkPartB.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Nothing.
            }
        });

        mCoachmarkPartB.startAnimation(anim);
    }

}
