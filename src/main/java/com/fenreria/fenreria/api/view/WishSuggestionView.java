/*
 * Renders a wish's first suggested posting as a tappable card: item photo, giver avatar, item
 * title and a "given by" line. Tapping the card opens that posting's details. setSuggestion stores
 * the wish and fills the card. onClick reads the same stored wish, so setSuggestion must run
 * before the card can be tapped.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.model.Wish;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.ImageUtils;

public class WishSuggestionView extends LinearLayout implements OnClickListener{
    private ImageView itemImage;
    private ImageView giverImage;
    private TextView itemTitle;
    private TextView giverTitle;
    private Wish mWish;

    public WishSuggestionView(Context context) {
        super(context);
        init();
    }

    public WishSuggestionView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public WishSuggestionView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    public void init(){
        inflate(getContext(), R.layout.wish_suggestion, this);
        // The whole card is the click target, with this view as its own listener.
        setOnClickListener(this);

        itemImage = (ImageView) findViewById(R.id.itemImage);
        giverImage = (ImageView) findViewById(R.id.giverImage);
        itemTitle = (TextView) findViewById(R.id.itemTitle);
        giverTitle = (TextView) findViewById(R.id.giverTitle);
    }

    public void refresh() {
        // Needs at least one suggested posting, and that posting needs at least one photo URL,
        // because index 0 of each list is read.
        Posting post = mWish.getSuggestedMerchandise().get(0);
        User giver = post.getGiver();

        ImageUtils.loadItemImage(getContext(), post.getPhotoUrls().get(0), itemImage);
        // The avatar goes through ImageLoader with the profile display options, while the item
        // photo uses ImageUtils' item loader.
        ImageLoader.getInstance().displayImage(giver.getPictureUrl(), giverImage,ImageUtils.getProfileImageOptions(getContext()));

        itemTitle.setText(post.getTitle());
        // given_by is a format string filled with the giver's privacy name.
        giverTitle.setText(getResources().getString(R.string.given_by, giver.getPrivacyName()));
    }

    public void setSuggestion(Wish wish) {
        mWish = wish;
        refresh();
    }

    @Override
    public void onClick(View v) {
        YDNavController.getInstance().openItemDetails(YDNavController.getInstance().getCurrentActivity(), mWish.getSuggestedMerchandise().get(0));
    }
}
