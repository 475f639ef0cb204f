/*
 * Shows a posting's details as a list header, with a stream of related items below it. init adds
 * two headers to the inherited list: the details view, then a related-items header that starts
 * hidden. setPosting finds the posting's controller, gives the posting to the details view and
 * makes its related-items stream the list's stream. The zero-state hooks only toggle the
 * related-items header. startLoading hides the loading screen after the parent starts loading.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.PostingController;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.views.RelatedItemsHeaderView;

public class PostingDetailsStreamView extends StreamView {

    private Posting mPost;
    private PostingDetailsView mItemView;
    private PostingController mController;
    private View mRelatedItemsHeader;

    public PostingDetailsStreamView(Context context) {
        super(context);
    }

    public PostingDetailsStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PostingDetailsStreamView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mItemView = new PostingDetailsView(getContext());
        // Headers show in the order they are added, so the details sit above the related-items
        // header.
        mList.addHeaderView(mItemView);

        mRelatedItemsHeader = new RelatedItemsHeaderView(getContext());
        mRelatedItemsHeader.setVisibility(View.GONE);
        mList.addHeaderView(mRelatedItemsHeader);
    }

    public void setPosting(Posting post) {
        mPost = post;
        mController = (PostingController)BaseController.getControllerForModel(mPost);
        mItemView.setPosting(mPost);
        // setStream hands the list its related-items stream, and the parent view then shows the
        // items below both headers.
        setStream(mController.getRelatedItemsStream());
    }

    @Override
    public void refresh() {
        mItemView.refresh();
        super.refresh();
    }

    @Override
    protected void showZeroState() {
        // With no related items the header is hidden, leaving only the details; hideZeroState
        // shows it again.
        mRelatedItemsHeader.setVisibility(View.GONE);
    }

    @Override
    protected void hideZeroState() {
        mRelatedItemsHeader.setVisibility(View.VISIBLE);
    }
    
    @Override
    protected void startLoading() {
        super.startLoading();
        // The screen is hidden after the parent call, so the posting details stay in view while
        // related items load.
        mLoadingScreen.setVisibility(View.GONE);
    }
}
