/*
 * Builds the item details screen for one posting and keeps it in step with that posting's
 * controller. setPosting stores the posting, looks up its PostingController, registers this view
 * as the controller's listener, and redraws. Each later onUpdateComplete from the controller
 * redraws again through refresh. refresh runs seven setup steps, and each one reads the posting
 * and its controller state (claimed, in use, available, in transit, given by the current user) to
 * choose visibility, labels and click actions for one section. setPosting must come before any
 * refresh, because every step reads mPost and mController. Inflation, dialogs and navigation use
 * the static DetailsActivity.mContext.
 */
package com.fenreria.fenreria.api.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloudinary.utils.StringUtils;
import com.cocosw.bottomsheet.BottomSheet;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.DetailsActivity;
import com.fenreria.fenreria.activity.adapters.ImageGalleryAdapter;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.PostingController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.Condition;
import com.fenreria.fenreria.api.model.FeeResult;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.views.PriceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The class inflates item details view and updates it according to the given posting
 */
public class PostingDetailsView extends RelativeLayout implements ApiListener{
    private Context mContext;

    private TextView mConditionLabel;
    private TextView mItemDescription;
    private TextView mCategoryLink;

    private ViewPager mImageGallery;

    private ImageView mGiverLevelBadge;
    private ImageView mGiverImage;
    private TextView mGiverTitle;
    private TextView mGiverDetails;
    private View mGiverContainer;

    private ImageView mWinnerImage;
    private TextView mWinnerStatus;
    private PriceView mWinnerPrice;
    private TextView mDeliveryStatus;
    private View mWinnerContainer;

    private View mImagePages;
    private TextView mDotsBefore;
    private TextView mDotsAfter;

    private View mFreeShippingBadge;
    private PriceView mPrice;
    private View mPriceContainer;
    private TextView mTitle;

    private Button mActionButton;
    private View mMoreButton;
    private ImageView mLikeButton;
    private TextView mLikeCount;

    private TextView mDeliveryOptions;
    private TextView mLocation;
    private View mMessageButton;
    private View mShareButton;

    /**
     * Posting being shown. It is null until setPosting runs, and every setup step reads it.
     */
    private Posting mPost;

    /**
     * Photo URLs the gallery currently shows. This same list instance is passed to the
     * ImageGalleryAdapter, and setupItemImages refills it in place before notifying the adapter.
     */
    private List<String> mItemImages = new ArrayList<String>(4);
    /**
     * Controller for mPost, resolved in setPosting. It answers the state queries that drive each
     * section and carries out like, pull, exile, wish and the other actions.
     */
    private PostingController mController;
    /**
     * Index of the gallery page the dot indicator last drew, written only by setSelectedImage.
     */
    private int mSelectedImage;

    /**
     * Used when the view is created from code. Inflation in init still uses
     * DetailsActivity.mContext, not the context given here.
     */
    public PostingDetailsView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    /**
     * Used when the view is inflated from XML. init builds the child views at once, but nothing is
     * filled in until setPosting.
     */
    public PostingDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostingDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs the normal drawing, but a NullPointerException thrown while drawing is logged at debug
     * level and ends that frame's drawing instead of crashing.
     */
    @Override
    public void draw(Canvas canvas) {
        try {
            super.draw(canvas);
        }catch (NullPointerException e){
            Log.d("ViewPager", "Nullpointer skipped");
        }
    }

    /**
     * Inflates item_details into this layout and caches its child views. The page dots and the
     * winner views are looked up inside their own containers, so their ids only need to be unique
     * within those containers.
     */
    private void init() {
        inflate(DetailsActivity.mContext, R.layout.item_details, this);
        mImageGallery = (ViewPager) findViewById(R.id.itemImageGallery);
        mImagePages = findViewById(R.id.itemImagePages);
        mDotsBefore = (TextView) mImagePages.findViewById(R.id.textView1);
        mDotsAfter = (TextView) mImagePages.findViewById(R.id.textView2);
        mPriceContainer = findViewById(R.id.priceContainer);
        mPrice = (PriceView) findViewById(R.id.itemPrice);
        mFreeShippingBadge = findViewById(R.id.freeShippingBadge);
        mWinnerContainer = findViewById(R.id.winnerLayout);
        mWinnerImage = (ImageView) mWinnerContainer.findViewById(R.id.winnerImage);
        mWinnerStatus = (TextView) mWinnerContainer.findViewById(R.id.winnerStatus);
        mWinnerPrice = (PriceView) mWinnerContainer.findViewById(R.id.winnerPrice);
        mDeliveryStatus = (TextView) mWinnerContainer.findViewById(R.id.deliveryStatus);

        mLikeButton = (ImageView) findViewById(R.id.likeButton);
        mLikeCount = (TextView) findViewById(R.id.likeCount);

        mTitle = (TextView) findViewById(R.id.itemTitle);
        mDeliveryOptions = (TextView) findViewById(R.id.deliveryOptions);
        mLocation = (TextView) findViewById(R.id.itemLocation);
        mActionButton = (Button) findViewById(R.id.btnViewOrder);
        mMoreButton = findViewById(R.id.submenuButton);

        mGiverContainer = findViewById(R.id.giverContainer);
        mGiverImage = (ImageView) findViewById(R.id.giverImage);
        mGiverLevelBadge = (ImageView) findViewById(R.id.giverLevelBadge);
        mGiverTitle = (TextView) findViewById(R.id.giverTitle);
        mGiverDetails = (TextView) findViewById(R.id.giverGives);
        mMessageButton = findViewById(R.id.messageButton);
        mShareButton = findViewById(R.id.shareItemButton);
        mConditionLabel = (TextView) findViewById(R.id.conditionLabel);
        mCategoryLink = (TextView) findViewById(R.id.categoryLabel);
        mItemDescription = (TextView) findViewById(R.id.itemDescription);

    }

    @Override
    public void onUpdateStarted() {
    }

    /**
     * Called by the controller after its posting changes, so every section is redrawn from the
     * current model.
     */
    @Override
    public void onUpdateComplete() {
        refresh();
    }

    /**
     * Redraws every section from mPost and mController. The gallery is rebuilt only when the photo
     * list changed, so otherwise the pager keeps its current page across refreshes.
     */
    public void refresh() {
        setupItemImages();
        setupWinnerView();
        setupLikes();
        setupBasicInfo();
        setupActions();
        setupGiverView();
        setupDetails();
    }

    /**
     * Registers this view with the posting's controller so that later updates reach
     * onUpdateComplete, then draws everything once.
     */
    public void setPosting(Posting posting) {
        mPost = posting;
        // The cast expects the controller lookup to return a PostingController for a Posting
        // model.
        mController = (PostingController)BaseController.getControllerForModel(posting);
        mController.registerListener(this);

        refresh();
    }

    /**
     * Rebuilds the gallery only when some current photo URL is missing from mItemImages or the
     * number of photos changed. A list that just reorders known URLs leaves the gallery as it is,
     * and an empty list never triggers a rebuild.
     */
    private void setupItemImages() {
        List<String> photoUrls = mPost.getPhotoUrls();
        // Going from [a,b] to [a,b,c] rebuilds on the size check. Going from [a,b] to [a,c] passes
        // the size check, but the loop finds c missing and rebuilds.
        boolean needsUpdate = !photoUrls.isEmpty() && photoUrls.size() != mItemImages.size();
        for(int i = 0; i < photoUrls.size(); i++) {
            if (!mItemImages.contains(photoUrls.get(i))) {
                needsUpdate = true;
                break;
            }
        }

        if (needsUpdate) {
            mItemImages.clear();
            mItemImages.addAll(photoUrls);

            // The first rebuild creates the adapter and the page listener over mItemImages. Later
            // rebuilds only notify the existing adapter, which was given that same list and now
            // sees it refilled.
            ImageGalleryAdapter adapter = (ImageGalleryAdapter) mImageGallery.getAdapter();
            if (adapter == null) {
                mImageGallery.setAdapter(new ImageGalleryAdapter(DetailsActivity.mContext, mItemImages));
                mImageGallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Keeps the dot indicator matched to the page the user swiped to.
                        setSelectedImage(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            }
            else {
                adapter.notifyDataSetChanged();
            }

            // With zero or one photo the dots are hidden but keep their space, because INVISIBLE
            // is used rather than GONE.
            mImagePages.setVisibility(mItemImages.size() < 2 ? View.INVISIBLE : View.VISIBLE);
            // Each rebuild resets the dots and the pager to the first image.
            mImageGallery.setCurrentItem(0, false);
            setSelectedImage(0);
        }
    }

    /**
     * Draws the page indicator as two dot strings, one on each side of the current image. With 4
     * images and index 1, mDotsBefore gets one "• " and mDotsAfter gets two " •". The index must be
     * within 0..size-1, or numDotsAfter goes negative and the char array cannot be built.
     */
    private void setSelectedImage(int index) {
        int numDotsBefore = index;
        int numDotsAfter = mItemImages.size() - 1 - numDotsBefore;

        // A new char[n] holds n NUL characters, and replacing each one turns it into a dot and a
        // space, which builds the run of dots without a loop.
        mDotsBefore.setText(new String(new char[numDotsBefore]).replace("\0", "\u2022 "));
        mDotsAfter.setText(new String(new char[numDotsAfter]).replace("\0", " \u2022"));
        mSelectedImage = index;
    }


    /**
     * Chooses between the winner panel and the price panel. The two claim branches show the
     * claimer's picture and the sale price, so getClaimer() must be non-null there. An item the
     * current user claimed that is also in use fails the first test and is left to the later
     * checks. When the current user has the item in use, both panels are hidden. Otherwise only
     * the asking price shows, and the free-shipping badge needs free shipping, availability and
     * shippability all at once.
     */
    private void setupWinnerView() {
        if (mController.isClaimedByCurrentUser() && !mController.isInUse()) {
            mWinnerContainer.setVisibility(VISIBLE);
            mPriceContainer.setVisibility(View.GONE);

            ImageLoader.getInstance().displayImage(
                    mPost.getClaimer().getPictureUrl(),
                    mWinnerImage,
                    ImageUtils.getProfileImageOptions(DetailsActivity.mContext)
            );
            // A claim by the current user uses a fixed string, while another user's claim is
            // formatted with that user's privacy name.
            mWinnerStatus.setText(R.string.details_winner_me);
            mWinnerPrice.setValue(mPost.getSalePrice());
            setupDeliveryStatus();
        }
        else if (mController.isClaimedByAnotherUser()) {
            mWinnerContainer.setVisibility(VISIBLE);
            mPriceContainer.setVisibility(View.GONE);

            ImageLoader.getInstance().displayImage(
                    mPost.getClaimer().getPictureUrl(),
                    mWinnerImage,
                    ImageUtils.getProfileImageOptions(DetailsActivity.mContext)
            );
            mWinnerStatus.setText(getResources().getString(R.string.details_winner, mPost.getClaimer().getPrivacyName()));
            mWinnerPrice.setValue(mPost.getSalePrice());
            setupDeliveryStatus();
        }
        else if (mController.isInUseByCurrentUser()) {
            mWinnerContainer.setVisibility(View.GONE);
            mPriceContainer.setVisibility(View.GONE);
        }
        else {
            mWinnerContainer.setVisibility(View.GONE);
            mPriceContainer.setVisibility(View.VISIBLE);

            mPrice.setValue(mController.getPrice());
            mFreeShippingBadge.setVisibility(mController.offersFreeShipping() && mController.isAvailable() && mController.canBeShipped() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Keeps the delivery status line hidden in both winner branches.
     */
    private void setupDeliveryStatus() {
        mDeliveryStatus.setVisibility(View.GONE);
    }



    /**
     * Shows the like count and like state and installs a toggle. After like or unlike, the handler
     * reads the count from mPost and the state from the controller again, so the button shows
     * whatever the controller has set by the time its call returns.
     */
    private void setupLikes() {
        mLikeCount.setText(""+mPost.getLikesCount());
        mLikeButton.setImageResource(mController.isLikedByCurrentUser() ? R.drawable.ic_like_pressed_circle : R.drawable.ic_like_circle);
        mLikeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mController.isLikedByCurrentUser())
                    mController.unlike();
                else
                    mController.like();
                mLikeCount.setText(""+mPost.getLikesCount());
                mLikeButton.setImageResource(mController.isLikedByCurrentUser() ? R.drawable.ic_like_pressed_circle : R.drawable.ic_like_circle);
            }
        });
    }

    private void setupBasicInfo() {
        mTitle.setText(mPost.getTitle());
        mDeliveryOptions.setText(mController.getDeliveryOptionsLabel(DetailsActivity.mContext));
        mLocation.setText(mPost.getDisplayLocation());
        // Delivery options show only to the giver, or while the item can still be taken.
        mDeliveryOptions.setVisibility(mController.isGivenByCurrentUser() || mController.isAvailable() ? View.VISIBLE : View.GONE);
    }

    /**
     * Picks the main button's label, action, colours and optional icon, and whether the overflow
     * button shows, from the item's state. Available items give the owner Edit plus a pull or
     * remove sheet, and give others Get. In-use items give the current user Give plus the same
     * sheet, and give others Wish. In-transit items hide both buttons and return early. If none of
     * these states holds, the button shows in the default style with a null label and no click
     * listener.
     */
    private void setupActions() {
        String buttonLabel = null;
        OnClickListener clickListener = null;
        OnClickListener moreClickListener = null;
        int iconId = 0;
        int btnBackground = R.drawable.basic_button;
        int btnTextColor = R.color.button_text;
        // Enabled is reset first because only the Get branch can disable the button, and a refresh
        // must not keep that disabled state in another state.
        mActionButton.setEnabled(true);
        if (mController.isAvailable()) {
            if (mController.isGivenByCurrentUser()) {
                btnBackground = R.drawable.secondary_button;
                btnTextColor = R.color.secondary_button_text;
                buttonLabel = getResources().getString(R.string.button_edit);
                clickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        YDNavController.getInstance().openEditItem((Activity)DetailsActivity.mContext, mPost);
                    }
                };
                moreClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new BottomSheet.Builder((Activity) DetailsActivity.mContext, R.style.BottomSheet_StyleDialog).sheet(R.menu.my_available).listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The value of which is the chosen menu item's id. Ids other than
                                // pullItem and removeItem do nothing.
                                switch (which) {
                                    case R.id.pullItem:
                                        mController.pull();
                                        break;
                                    case R.id.removeItem:
                                        mController.exile();
                                        break;
                                }
                            }
                        }).show();
                    }
                };
            }
            else {//Not mine
                FeeResult fee = DataStore.getInstance().getFee(mPost);
                // For a signed-in user, Get stays disabled until DataStore holds a fee for this
                // posting. Anonymous users get an enabled button.
                mActionButton.setEnabled(SessionManager.getInstance().isUserAnonymous() || fee != null);
                buttonLabel = getResources().getString(R.string.button_get);
                clickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        YDNavController.getInstance().openGetItem((Activity)DetailsActivity.mContext, mPost);
                    }
                };
            }
        }
        else if (mController.isInUse()) {
            if (mController.isInUseByCurrentUser()) {
                buttonLabel = getResources().getString(R.string.button_give);
                clickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        YDNavController.getInstance().openPostFlowForEdit((Activity)DetailsActivity.mContext, mPost);
                    }
                };
                moreClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new BottomSheet.Builder(DetailsActivity.mContext, R.style.BottomSheet_StyleDialog).sheet(R.menu.my_inuse).listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case R.id.pullItem:
                                        mController.pull();
                                        break;
                                    case R.id.removeItem:
                                        mController.exile();
                                        break;
                                }
                            }
                        }).show();
                    }
                };
            }
            else {
                // Only this branch sets an icon, and it is drawn to the left of the label.
                iconId = R.drawable.ic_wand;
                buttonLabel = getResources().getString(R.string.button_wish);
                clickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mController.wishForItem(DetailsActivity.mContext);
                    }
                };
            }
        }
        else if (mController.isInTransit()) {
            mActionButton.setVisibility(GONE);
            mMoreButton.setVisibility(GONE);
            return;
        }

        // An icon is only ever set here, for the wish action. Other actions clear it.
        if (iconId != 0)
            mActionButton.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        else
            mActionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // Made visible again in case an earlier in-transit refresh hid it.
        mActionButton.setVisibility(VISIBLE);
        mActionButton.setText(buttonLabel);
        mActionButton.setOnClickListener(clickListener);
        mActionButton.setBackgroundResource(btnBackground);
        mActionButton.setTextColor(getResources().getColorStateList(btnTextColor));

        // The overflow button shows only when a branch supplied a sheet listener, which happens
        // only for the current user's own available or in-use items.
        mMoreButton.setVisibility(moreClickListener == null ? GONE : VISIBLE);
        mMoreButton.setOnClickListener(moreClickListener);
    }

    /**
     * Fills the person panel. It is hidden when another user claimed the item. When the current
     * user has the item in use, it shows the claimer, or the giver if there is no claimer, as the
     * user holding it, and hides messaging. Otherwise it shows the giver, with a message button
     * for everyone except the giver.
     */
    private void setupGiverView() {
        if (mController.isClaimedByAnotherUser()) {
            mGiverContainer.setVisibility(GONE);
        }
        else if (mController.isInUseByCurrentUser()) {
            User claimer = mPost.getClaimer();
            User giver = mPost.getGiver();
            // Falls back to the giver when the item has no claimer. The result must be non-null,
            // because its name, gives count and picture are read below.
            final User owner = claimer != null
                    ? claimer
                    : giver;

            UserController ownerController = (UserController) BaseController.getControllerForModel(owner);
            mGiverContainer.setVisibility(VISIBLE);
            mGiverContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    YDNavController.getInstance().openUserDetails((Activity)DetailsActivity.mContext, owner);
                }
            });
            mGiverTitle.setText(getResources().getString(R.string.in_use_by, owner.getPrivacyName()));
            mGiverDetails.setText(getResources().getString(R.string.give_count, owner.getGivesCount()));
            ImageLoader.getInstance().displayImage(
                    owner.getPictureUrl(),
                    mGiverImage,
                    ImageUtils.getProfileImageOptions(DetailsActivity.mContext)
            );
            ownerController.setUserBadge(mGiverLevelBadge);
            mMessageButton.setVisibility(GONE);
        }
        else {
            final User giver = mPost.getGiver();
            UserController giverController = (UserController) BaseController.getControllerForModel(giver);
            mGiverContainer.setVisibility(VISIBLE);
            mGiverContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    YDNavController.getInstance().openUserDetails((Activity)DetailsActivity.mContext, giver);
                }
            });
            // With no giver the panel is hidden, but the message button below is still set up.
            if (giver == null) {
                mGiverContainer.setVisibility(GONE);
            } else {
                mGiverTitle.setText(getResources().getString(R.string.given_by, giver.getPrivacyName()));
                mGiverDetails.setText(getResources().getString(R.string.give_count, giver.getGivesCount()));
                ImageLoader.getInstance().displayImage(
                        giver.getPictureUrl(),
                        mGiverImage,
                        ImageUtils.getProfileImageOptions(DetailsActivity.mContext)
                );
                giverController.setUserBadge(mGiverLevelBadge);
            }
            mMessageButton.setVisibility(mController.isGivenByCurrentUser() ? GONE : VISIBLE);
            mMessageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Anonymous users are sent to the login flow instead of contacting the giver.
                    if (SessionManager.getInstance().isUserAnonymous()) {
                        YDNavController.getInstance().openLoginFlow(YDNavController.getInstance().getCurrentActivity());
                    } else {
                        mController.contactGiver(DetailsActivity.mContext);
                    }
                }
            });
        }
    }

    /**
     * Builds the brand, size and condition line, the department link, the share action and the
     * description. Each of the three labels is added only when its value is present, and they are
     * joined with ", " in the order brand, size, condition. With only a size and a condition, the
     * line is those two labels joined. With none of them, it is empty.
     */
    private void setupDetails() {
        String conditionLabel;
        if (Condition.None.equals(mPost.getCondition())) {
            conditionLabel = "";
        }
        else {
            conditionLabel = getResources().getString(R.string.details_condition, mController.getConditionLabel(DetailsActivity.mContext));
        }

        String sizeLabel;
        if (StringUtils.isBlank(mPost.getStructuredSize())) {
            sizeLabel = "";
        }
        else {
            sizeLabel = getResources().getString(R.string.details_size, mPost.getStructuredSize());
        }

        String brandLabel;
        if (StringUtils.isBlank(mPost.getBrand())) {
            brandLabel = "";
        }
        else {
            brandLabel = getResources().getString(R.string.details_brand, mPost.getBrand());
        }

        List<String> fullLabel = new ArrayList<String>();
        if (StringUtils.isNotBlank(brandLabel)) {
            fullLabel.add(brandLabel);
        }

        if (StringUtils.isNotBlank(sizeLabel)) {
            fullLabel.add(sizeLabel);
        }

        if (StringUtils.isNotBlank(conditionLabel)) {
            fullLabel.add(conditionLabel);
        }

        mConditionLabel.setText(StringUtils.join(fullLabel, ", "));

        // The subdepartment is used when present, and the department is the fallback when it is
        // blank.
        String department = mPost.getSubdepartment();
        if (StringUtils.isBlank(department)) {
            department = mPost.getDepartment();
        }

        mCategoryLink.setVisibility(StringUtils.isBlank(department) ? View.GONE : View.VISIBLE);
        // The store lookup decides the link's final visibility. A tag that resolves to no Store
        // hides the link even if the tag was not blank.
        Store store = TaxonomyManager.getInstance().getDepartmentByTag(department);
        if (store == null) {
            mCategoryLink.setVisibility(View.GONE);
        }
        else {
            mCategoryLink.setVisibility(View.VISIBLE);
            mCategoryLink.setText(store.getDisplay());
            mCategoryLink.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mController.openDepartmentLink(DetailsActivity.mContext);
                }
            });
        }

        // The share button opens the controller's flag options for this item.
        mShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.openFlagItemOptions(DetailsActivity.mContext);
            }
        });

        mItemDescription.setText(mPost.getDescription());
    }
}
