/*
 * Renders one fulfillment as a card: an item image or a four-slot bundle grid, the giver's photo
 * and name, a status, an optional location, a primary action and a more-actions button.
 * setFulfillment stores the fulfillment, looks up controllers for it, its giver and its claimer,
 * and then calls refresh. refresh and setPrimaryAction decide every label and click from whether
 * the claimer's controller reports isMe, so the same card shows claimer or giver wording and
 * actions. Clicks on item images post a PostingViewClickedEvent through EventManager instead of
 * navigating directly.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.FulfillmentController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.Fulfillment;
import com.fenreria.fenreria.api.model.FulfillmentState;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.FontManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.utility.events.PostingViewClickedEvent;

import java.util.List;

public class FulfillmentView extends LinearLayout {


    protected ImageView mItemImage;
    protected ImageView mBundleImage1;
    protected ImageView mBundleImage2;
    protected ImageView mBundleImage3;
    protected ImageView mBundleImage4;
    protected GridLayout mBundleContainer;
    protected TextView mItemTitle;
    protected ImageView mGiverImage;
    protected TextView mGiverInfo;
    protected TextView mLocation;
    protected TextView mStatusText;
    protected TextView mPrimaryAction;
    protected View mMoreActions;

    /**
     * Set only by setFulfillment. refresh does nothing while it is null.
     */
    protected Fulfillment mFulfillment;
    protected FulfillmentController mController;

    protected User mGiver;
    protected UserController mGiverController;

    protected User mClaimer;
    /**
     * This controller's isMe decides the viewer's role in both refresh and setPrimaryAction.
     */
    protected UserController mClaimerController;


    public FulfillmentView(Context context) {
        super(context);
        init();
    }

    public FulfillmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FulfillmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called by every constructor, so the child views are bound before setFulfillment.
     */
    protected void init() {
        inflate(getContext(), R.layout.fulfillment_view, this);

        mItemImage = (ImageView) findViewById(R.id.itemImage);
        mBundleImage1 = (ImageView) findViewById(R.id.itemImage1);
        mBundleImage2 = (ImageView) findViewById(R.id.itemImage2);
        mBundleImage3 = (ImageView) findViewById(R.id.itemImage3);
        mBundleImage4 = (ImageView) findViewById(R.id.itemImage4);
        mBundleContainer = (GridLayout) findViewById(R.id.itemImageGrid);
        mItemTitle = (TextView) findViewById(R.id.itemTitle);
        mGiverImage = (ImageView) findViewById(R.id.userImage);
        mGiverInfo = (TextView) findViewById(R.id.userInfo);
        mStatusText = (TextView) findViewById(R.id.currentStatus);
        mLocation = (TextView) findViewById(R.id.currentLocation);
        mPrimaryAction = (TextView) findViewById(R.id.primaryAction);
        mMoreActions = findViewById(R.id.moreButton);
    }


    public void setFulfillment(Fulfillment fulfillment) {
        mFulfillment = fulfillment;
        // Each model's controller comes from BaseController's lookup and is cast to its concrete
        // type.
        mController = (FulfillmentController) BaseController.getControllerForModel(mFulfillment);
        mGiver = mFulfillment.getGiver();
        mGiverController = (UserController) BaseController.getControllerForModel(mGiver);
        mClaimer = mFulfillment.getClaimer();
        mClaimerController = (UserController) BaseController.getControllerForModel(mClaimer);
        refresh();
    }

    public void refresh() {
        if (mFulfillment != null) {
            // Captured once per refresh. The more-actions listener below closes over this value,
            // so it acts with the role seen at the last refresh.
            final boolean isClaimer = mClaimerController.isMe();

            // Exactly one item shows the large image. Any other count uses the grid.
            if (mFulfillment.getItemCount() == 1) {
                mItemImage.setVisibility(View.VISIBLE);
                mBundleContainer.setVisibility(View.GONE);
                Posting posting = mFulfillment.getItems().get(0);
                // Copied into a final local so the listener posts this item's uid.
                final String uid = posting.getUid();

                ImageUtils.loadItemImage(getContext(), posting.getPhotoUrls().get(0),
                    mItemImage);
                mItemImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventManager.getInstance().postEvent(new PostingViewClickedEvent(uid, false));
                    }
                });
                mItemTitle.setText(posting.getTitle());
            }
            else {
                mItemImage.setVisibility(View.GONE);
                mBundleContainer.setVisibility(View.VISIBLE);
                ImageView[] images =
                    new ImageView[] { mBundleImage1, mBundleImage2, mBundleImage3, mBundleImage4 };
                int ii = 0;
                List<Posting> items = mFulfillment.getItems();
                // Fills at most four slots, each with its posting's first photo and a click that
                // opens that posting.
                for (; ii < items.size() && ii < images.length; ii++) {
                    Posting posting = items.get(ii);
                    final String uid = posting.getUid();
                    ImageUtils.loadItemImage(getContext(), posting.getPhotoUrls().get(0),
                        images[ii]);
                    images[ii].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventManager.getInstance().postEvent(new PostingViewClickedEvent(uid, false));
                        }
                    });
                }
                // Clears the slots the loop did not fill, removing both the image and the listener
                // left by an earlier refresh. For example, two items fill slots 0 and 1, and slots
                // 2 and 3 are emptied.
                for (; ii < 4; ii++) {
                    images[ii].setOnClickListener(null);
                    images[ii].setImageBitmap(null);
                }
                // The title becomes a count, for example fulfillment_bundle_count formatted with
                // 3.
                mItemTitle.setText(
                    getResources().getString(R.string.fulfillment_bundle_count, mFulfillment.getItemCount()));
            }

            // Giver picture and privacy name are read from the fulfillment again, not from mGiver.
            ImageUtils.loadSmallProfileImage(getContext(), mFulfillment.getGiver().getPictureUrl(), mGiverImage);
            mGiverInfo.setText(getResources().getString(R.string.fulfillment_giver_text, mFulfillment.getGiver().getPrivacyName()));

            // Location shows for Pickup, or for ShippingPaid when the viewer is the claimer. The
            // text is set in every case; only visibility changes.
            boolean showLocation = false;
            if (FulfillmentState.Pickup.equals(mFulfillment.getState())) {
                showLocation = true;
            }
            else if (FulfillmentState.ShippingPaid.equals(mFulfillment.getState()) && mClaimerController
                .isMe()) {
                showLocation = true;
            }
            mLocation.setText(mFulfillment.getDisplayLocation());
            mLocation.setVisibility(showLocation ? View.VISIBLE : View.GONE);
            setPrimaryAction();
            mStatusText.setText(isClaimer ? mController.getStatusLabelAsClaimer() : mController.getStatusLabelAsGiver());

            // Hidden in the Delivered state. The listener is still attached, but a GONE view
            // cannot be tapped.
            mMoreActions.setVisibility(FulfillmentState.Delivered.equals(mFulfillment.getState()) ? View.GONE : View.VISIBLE);
            mMoreActions.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isClaimer) {
                        mController.showSecondaryActionsForClaimer();
                    }
                    else {
                        mController.showSecondaryActionsForGiver();
                    }
                }
            });
        }
    }

    /**
     * Picks the action text by role, then hides the action container in three cases: blank text,
     * the delivered action when getCreateFeedback is the string "false", and the method-chosen
     * action outside Pickup.
     */
    private void setPrimaryAction() {
        final boolean isClaimer = mClaimerController.isMe();
        String primaryAction;
        if (isClaimer) {
            primaryAction = mController.getPrimaryActionAsClaimer();
        }
        else {
            primaryAction = mController.getPrimaryActionAsGiver();
        }

        String canCreateFeedback = mFulfillment.getCreateFeedback();
        // Sets the base visibility first. The two later checks can only hide the container, never
        // show it again.
        findViewById(R.id.actionContainer).setVisibility(StringUtils.isBlank(primaryAction) ? View.GONE : View.VISIBLE);

        // Matches the controller's text against localized string resources, so it relies on the
        // controller returning exactly those resources' text.
        if (primaryAction.equals(getResources().getString(R.string.track_todo_getter_delivered_primary)) && canCreateFeedback.equals("false")) {
            findViewById(R.id.actionContainer).setVisibility(View.GONE);
        }

        if(primaryAction.equals(getResources().getString(R.string.track_todo_getter_method_chosen_primary)) && !mFulfillment.getState().equals(FulfillmentState.Pickup)) {
            findViewById(R.id.actionContainer).setVisibility(View.GONE);
        }

        mPrimaryAction.setText(primaryAction);
        // A claimer in ShippingPaid gets grey text and the bold font below. Every other case gets
        // the primary color and the medium font.
        mPrimaryAction.setTextColor(getResources().getColor(isClaimer &&
                                                                FulfillmentState.ShippingPaid.equals(
                                                                    mFulfillment.getState())
            ? R.color.grey_text
            : R.color.primary_color));

        Typeface typeface = isClaimer &&
            FulfillmentState.ShippingPaid.equals(mFulfillment.getState())
            ? FontManager.getInstance().getFont("sans-serif-bold")
            : FontManager.getInstance().getFont("sans-serif-medium");

        mPrimaryAction.setTypeface(typeface);
        // Runs the role-specific action using the role captured at the top of this method.
        mPrimaryAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClaimer) {
                    mController.runPrimaryActionAsClaimer();
                }
                else {
                    mController.runPrimaryActionAsGiver();
                }
            }
        });
    }

}
