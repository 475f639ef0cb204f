/*
 * Shows a granted wish: the giver of the wish's claimed posting with photo and name, the posting's
 * first image and title, and the wish's terms. setWish stores the wish and calls refresh, which
 * reads everything from that wish.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloudinary.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.model.Wish;
import com.fenreria.fenreria.utility.ImageUtils;

public class GrantedWishView extends LinearLayout {

    private Wish mWish;

    private ImageView mUserImage;
    private TextView  mUserName;
    private ImageView mItemImage;
    private TextView mItemTitle;
    private TextView mWishName;

    public GrantedWishView(Context context) {
        super(context);
        init();
    }

    public GrantedWishView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GrantedWishView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.fulfilled_wish, this);
        mUserImage = (ImageView) findViewById(R.id.userImage);
        mUserName = (TextView)  findViewById(R.id.userName);
        mItemImage = (ImageView) findViewById(R.id.itemImage);
        mItemTitle = (TextView)  findViewById(R.id.itemTitle);
        mWishName = (TextView) findViewById(R.id.wishName);
    }

    public void setWish(Wish wish) {
        mWish = wish;
        refresh();
    }

    /**
     * Needs setWish to have run first. The giver comes from the claimed posting, not from the wish
     * itself.
     */
    public void refresh() {
        Posting posting = mWish.getClaimedMerchandise();
        User giver = posting.getGiver();


        // Uses the granted-wish image options, not the profile options that FollowedUserView uses.
        ImageLoader.getInstance().displayImage(giver.getPictureUrl(), mUserImage,
            ImageUtils.getGrantedWishGiverImageOptions(getContext()));
        mUserName.setText(getResources().getString(R.string.wish_granted_by, giver.getPrivacyName()));

        ImageUtils.loadItemImage(getContext(), posting.getPhotoUrls().get(0), mItemImage);
        mItemTitle.setText(posting.getTitle());

        // Display values are joined with single spaces, so ["Red", "Shoes"] becomes "Red Shoes"
        // before it is formatted into wish_granted_term.
        mWishName.setText(getResources().getString(R.string.wish_granted_term,
            StringUtils.join(mWish.getDisplayValues(), " ")));
    }

}
