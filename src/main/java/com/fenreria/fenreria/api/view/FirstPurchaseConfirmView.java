/*
 * Fills a first-purchase confirmation card from an Invoice. setInvoice looks up each item uid in
 * the DataStore and shows either one large image or a grid of up to four thumbnails, together with
 * a message whose wording depends on the item count.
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
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.util.Invoice;
import com.fenreria.fenreria.utility.ImageUtils;

import java.util.List;

public class FirstPurchaseConfirmView extends RelativeLayout {

    ImageView mImageView;
    View mBundleView;
    ImageView mBundleImage1;
    ImageView mBundleImage2;
    ImageView mBundleImage3;
    ImageView mBundleImage4;
    TextView mPurchaseText;
    View mBorder;

    public FirstPurchaseConfirmView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FirstPurchaseConfirmView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FirstPurchaseConfirmView(Context context) {
        super(context);
        init();
    }

    /**
     * Inflates the layout into this view and caches its children. Every constructor calls it, so
     * the fields are bound before setInvoice.
     */
    private void init() {
        inflate(getContext(), R.layout.purchase_confirm_first, this);

        mImageView = (ImageView) findViewById(R.id.imageView);

        mBundleView = findViewById(R.id.itemImageGrid);
        mBundleImage1 = (ImageView) findViewById(R.id.itemImage1);
        mBundleImage2 = (ImageView) findViewById(R.id.itemImage2);
        mBundleImage3 = (ImageView) findViewById(R.id.itemImage3);
        mBundleImage4 = (ImageView) findViewById(R.id.itemImage4);
        mPurchaseText = (TextView) findViewById(R.id.purchaseText);
        mBorder = findViewById(R.id.border);
    }


    public void setInvoice(Invoice invoice) {
        List<String> postingIds = invoice.getItemUids();
        // Expects at least one uid, because an empty list reaches get(0) in the single-item
        // branch.
        if (postingIds.size() > 1) {
            //Multiple items, use bundle display
            mImageView.setVisibility(View.GONE);
            mBundleView.setVisibility(View.VISIBLE);
            mBorder.setVisibility(View.VISIBLE);
            ImageView[] images =
                new ImageView[] { mBundleImage1, mBundleImage2, mBundleImage3, mBundleImage4 };
            // Only the first four uids are shown. For example, six uids load four thumbnails while
            // the text below still counts six. With two or three uids, the unused slots are not
            // touched.
            for (int ii = 0; ii < Math.min(postingIds.size(), images.length); ii++) {
                Posting posting = DataStore.getInstance().getPosting(postingIds.get(ii));
                // Each thumbnail uses its posting's first photo URL.
                ImageUtils.loadItemImage(getContext(), posting.getPhotoUrls().get(0),
                        images[ii]);
            }
        }
        else {
            mImageView.setVisibility(View.VISIBLE);
            mBundleView.setVisibility(View.GONE);
            mBorder.setVisibility(View.GONE);
            Posting posting = DataStore.getInstance().getPosting(postingIds.get(0));
            ImageUtils.loadItemImage(getContext(), posting.getPhotoUrls().get(0),
                    mImageView);
        }
        // The plural form is picked from the full uid count, not from the number of images shown.
        mPurchaseText.setText(getResources().getQuantityString(R.plurals.purchase_confirm_first_text, postingIds.size()));
    }

}
