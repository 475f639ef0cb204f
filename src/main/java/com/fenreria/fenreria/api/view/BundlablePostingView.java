/*
 * Shows one Posting as a swipeable photo gallery with position dots, a like toggle, price, title,
 * a combined condition and size line, and the description. setPosting looks up the posting's
 * PostingController, registers this view as its ApiListener and calls refresh, which reruns the
 * four setup steps in order; onUpdateComplete calls refresh again when the controller reports new
 * data. mItemImages is the view's own list of URLs, so the gallery and dots are rebuilt only when
 * the posting's URLs change, while likes, price and text are rewritten on every refresh.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.adapters.ImageGalleryAdapter;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.PostingController;
import com.fenreria.fenreria.api.model.Condition;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.views.PriceView;

import java.util.ArrayList;
import java.util.List;

public class BundlablePostingView extends RelativeLayout implements ApiListener {

    /**
     * Starts with capacity four; holds the URLs currently in the gallery and is compared against
     * the posting's URLs on each refresh.
     */
    private List<String> mItemImages;

    /**
     * Index of the image the dots currently mark, set only by setSelectedImage.
     */
    private int mSelectedImage;
    private TextView mDotsBefore;
    private TextView mDotsAfter;

    private PostingController mController;
    private Posting mPost;

    private ViewPager mImageGallery;
    private View mImagePages;
    private PriceView mPrice;
    private ImageView mLikeButton;
    private TextView mLikeCount;
    private TextView mTitle;
    private TextView mConditionLabel;
    private TextView mItemDescription;

    public BundlablePostingView(Context context) {
        super(context);
        init();
    }

    public BundlablePostingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BundlablePostingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mItemImages = new ArrayList<String>(4);
        inflate(getContext(), R.layout.bundlable_posting_view, this);

        mImageGallery = (ViewPager) findViewById(R.id.itemImageGallery);
        mImagePages = findViewById(R.id.itemImagePages);
        mDotsBefore = (TextView) mImagePages.findViewById(R.id.textView1);
        mDotsAfter = (TextView) mImagePages.findViewById(R.id.textView2);
        mPrice = (PriceView) findViewById(R.id.itemPrice);
        mLikeButton = (ImageView) findViewById(R.id.likeButton);
        mLikeCount = (TextView) findViewById(R.id.likeCount);
        mTitle = (TextView) findViewById(R.id.itemTitle);
        mConditionLabel = (TextView) findViewById(R.id.conditionLabel);
        mItemDescription = (TextView) findViewById(R.id.itemDescription);
    }

    public void setPosting(Posting post) {
        mPost = post;
        // Like state, price and the condition label are read from this controller rather than from
        // the Posting itself.
        mController = (PostingController) BaseController.getControllerForModel(mPost);
        mController.registerListener(this);

        refresh();
    }

    /**
     * Must run only after setPosting, since every step reads mPost and mController.
     */
    public void refresh() {
        setupItemImages();
        setupLikes();
        setupBasicInfo();
        setupDetails();
    }

    /**
     * Rebuilds the gallery only when the posting's URLs differ from the shown list, in content or
     * order. With [a,b,c] shown and [a,b] incoming, the gallery is rebuilt.
     */
    private void setupItemImages() {
        boolean needsUpdate = !mItemImages.equals(mPost.getPhotoUrls());
        List<String> photoUrls = mPost.getPhotoUrls();
        for (int i = 0; i < photoUrls.size(); i++) {
            if (!mItemImages.contains(photoUrls.get(i))) {
                needsUpdate = true;
                break;
            }
        }
        if (needsUpdate) {
            mItemImages.clear();
            mItemImages.addAll(photoUrls);

            // The first rebuild creates the adapter and the page listener; later rebuilds reuse
            // the adapter and only notify it. The list handed to the adapter is mItemImages
            // itself, which later rebuilds clear and refill in place just before notifying.
            ImageGalleryAdapter adapter = (ImageGalleryAdapter) mImageGallery.getAdapter();
            if (adapter == null) {
                mImageGallery.setAdapter(new ImageGalleryAdapter(getContext(), mItemImages));
                mImageGallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Keeps the dots in step with the page the user swipes to.
                        setSelectedImage(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            } else {
                adapter.notifyDataSetChanged();
            }

            // With zero or one image the dots are hidden, but as INVISIBLE rather than GONE they
            // still take their space in the layout.
            mImagePages.setVisibility(mItemImages.size() < 2 ? INVISIBLE : VISIBLE);
            // Resets the dots and the pager's current page to the first image.
            mImageGallery.setCurrentItem(0, false);
            setSelectedImage(0);
        }
    }

    /**
     * Draws one bullet per image before and after the selected one: new char[n] is n NUL
     * characters, each replaced by a bullet and a space. With 4 images and index 1, leftNum is 1
     * and rightNum is 4 - 1 - 1 = 2, so one bullet shows before and two after.
     */
    private void setSelectedImage(int index) {
        int leftNum = index;
        int rightNum = mItemImages.size() -1 - leftNum;
        mDotsBefore.setText(new String(new char[leftNum]).replace("\0", "\u2022 "));
        mDotsAfter.setText(new String(new char[rightNum]).replace("\0", " \u2022"));
        mSelectedImage = index;
    }

    private void setupLikes() {
        mLikeCount.setText("" + mPost.getLikesCount());
        mLikeButton.setImageResource(mController.isLikedByCurrentUser() ? R.drawable.ic_like_pressed_circle : R.drawable.ic_like_circle);
        // The listener is replaced on every refresh. On click it asks the controller whether the
        // posting is liked, calls unlike or like, then rereads the count from mPost and the liked
        // state from the controller to redraw the button.
        mLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mController.isLikedByCurrentUser()) {
                    mController.unlike();
                } else {
                    mController.like();
                }
                mLikeCount.setText("" + mPost.getLikesCount());
                mLikeButton.setImageResource(mController.isLikedByCurrentUser() ? R.drawable.ic_like_pressed_circle : R.drawable.ic_like_circle);
            }
        });
    }

    private void setupBasicInfo() {
        mPrice.setValue(mController.getPrice());
        mTitle.setText(mPost.getTitle());
    }

    /**
     * Builds the condition and size parts separately, each empty when absent, then joins them.
     * With condition None and a size, only the size text shows; with both, the line reads
     * condition text, a comma, then size text.
     */
    private void setupDetails() {
        String conditionLabel;
        if (Condition.None.equals(mPost.getCondition())) {
            conditionLabel = "";
        } else {
            conditionLabel = getResources().getString(R.string.details_condition, mController.getConditionLabel(getContext()));
        }
        String sizeLabel;
        if (StringUtils.isBlank(mPost.getStructuredSize())) {
            sizeLabel = "";
        } else {
            sizeLabel = getResources().getString(R.string.details_size, mPost.getStructuredSize());
        }
        if (StringUtils.isBlank(conditionLabel)) {
            if (StringUtils.isBlank(sizeLabel)) {
                mConditionLabel.setText("");
            } else {
                mConditionLabel.setText(sizeLabel);
            }
        } else {
            if (StringUtils.isBlank(sizeLabel)) {
                mConditionLabel.setText(conditionLabel);
            } else {
                mConditionLabel.setText(String.format("%s, %s", conditionLabel, sizeLabel));
            }
        }

        mItemDescription.setText(mPost.getDescription());
    }

    @Override
    public void onUpdateStarted() {
    }

    @Override
    public void onUpdateComplete() {
        // Runs when the controller finishes an update, so every part of the view reflects the new
        // data.
        refresh();
    }
}
