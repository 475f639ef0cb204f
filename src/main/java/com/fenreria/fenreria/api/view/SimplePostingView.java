/*
 * Shows one posting as its title and first photo and reports taps on it. setPosting stores the
 * posting with its controller and fills the views. A tap anywhere on the view posts a
 * PostingViewClickedEvent carrying the posting's uid and false, and does nothing until a posting
 * has been set.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.PostingController;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.utility.events.PostingViewClickedEvent;

public class SimplePostingView extends FrameLayout implements View.OnClickListener {

    private ImageView mImage;
    private TextView mTitle;

    private Posting mPosting;
    private PostingController mController;

    public SimplePostingView(Context context) {
        super(context);
        init();
    }

    public SimplePostingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SimplePostingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.basic_item_view, this);

        setOnClickListener(this);

        mImage = (ImageView) findViewById(R.id.itemImage);
        mTitle = (TextView) findViewById(R.id.headerMain);
    }

    public void setPosting(Posting post) {
        // A null posting is ignored, so the view keeps whatever it showed before.
        if (post != null) {
            mPosting = post;
            mController = (PostingController) BaseController.getControllerForModel(mPosting);
            refresh();
        }
    }

    private void refresh() {
        if (mPosting != null) {
            mTitle.setText(mPosting.getTitle());
            // Only the first photo URL is loaded, so a posting with no photos makes get(0) throw.
            ImageUtils.loadItemImage(getContext(), mPosting.getPhotoUrls().get(0), mImage);
        }
    }

    @Override
    public void onClick(View v) {
        if (mPosting != null) {
            EventManager.getInstance().postEvent(new PostingViewClickedEvent(mPosting.getUid(),
                    false));
        }
    }
}
