/*
 * Displays one posting as a checkout row with its first photo, title, sale price and an optional
 * remove button. Every constructor calls init, which inflates the layout once and hides the
 * button. setPosting stores the posting and redraws the row. setIsRemovable toggles the button. A
 * click posts a RemoveFromBundleEvent with the posting's uid through the shared EventManager; the
 * view removes nothing itself.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.utility.events.RemoveFromBundleEvent;
import com.fenreria.fenreria.views.PriceView;

public class PostingCheckoutView extends RelativeLayout implements View.OnClickListener {

    private Posting mPost;
    private ImageView mItemImage;
    private TextView mItemTitle;
    private PriceView mItemPrice;
    private View mCloseButton;
    private boolean mIsRemovable;

    public PostingCheckoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PostingCheckoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostingCheckoutView(Context context) {
        super(context);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.posting_checkout_view, this);

        mItemImage = (ImageView)findViewById(R.id.itemImage);
        mItemTitle = (TextView)findViewById(R.id.itemTitle);
        mItemPrice = (PriceView)findViewById(R.id.itemPrice);
        mCloseButton = findViewById(R.id.removeButton);
        mCloseButton.setOnClickListener(this);
        // The button stays hidden until setIsRemovable(true) is called, so by default a row offers
        // no remove action.
        mCloseButton.setVisibility(View.GONE);
    }

    public void setPosting(Posting post) {
        mPost = post;
        refresh();
    }
    
    public void setIsRemovable(boolean removable){
        mIsRemovable = removable;
        // This sets visibility at once as well as storing the flag, so it works even before any
        // posting is set.
        mCloseButton.setVisibility(mIsRemovable ? View.VISIBLE : View.GONE);
    }

    private void refresh() {
        if (mPost != null) {
            // Only the first photo URL is used, so the posting needs at least one; on an empty
            // list get(0) throws IndexOutOfBoundsException.
            ImageUtils.loadItemImage(getContext(), mPost.getPhotoUrls().get(0), mItemImage);
            mItemTitle.setText(mPost.getTitle());
            mItemPrice.setValue(mPost.getSalePrice());
            // Visibility is reapplied here so it matches the flag whichever of setIsRemovable and
            // setPosting runs first.
            mCloseButton.setVisibility(mIsRemovable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The uid comes from mPost, which setPosting fills in; the actual removal is left to
        // whatever handles the event.
        EventManager.getInstance().postEvent(new RemoveFromBundleEvent(mPost.getUid()));
    }
}
