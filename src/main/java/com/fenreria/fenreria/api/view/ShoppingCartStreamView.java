/*
 * Lists the items a cart could still be bundled with, as a StreamView whose list header is a
 * ShoppingCartView for the same invoice. setInvoice gives the invoice to the header and installs
 * the invoice controller's bundleable-items stream. refresh then turns the stream's ids into
 * two-column rows and reports an empty result to the header through the zero-state hooks. Those
 * hooks toggle the header's has-items-to-bundle flag, which changes its title and caption, and
 * onUpdateComplete posts an event while that flag is set.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.model.FulfillmentMethod;
import com.fenreria.fenreria.api.util.Invoice;
import com.fenreria.fenreria.api.util.InvoiceController;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.HasBundlableItemsEvent;

import java.util.List;

/**
 * Class to control list of shopping cart items by way of a Stream
 */
public class ShoppingCartStreamView extends StreamView {

    protected Invoice mInvoice;
    protected InvoiceController mInvoiceController;

    protected ShoppingCartView mCartView;

    public ShoppingCartStreamView(Context context) {
        super(context);
    }

    public ShoppingCartStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShoppingCartStreamView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();

        // Added as a list header, so the cart summary scrolls with the suggestions and always sits
        // before them.
        mCartView = new ShoppingCartView(getContext());
        getListView().addHeaderView(mCartView);

        getListView().setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * Must run before refresh does real work, because refresh reads mInvoice and
     * mInvoiceController without a null check.
     */
    public void setInvoice(Invoice invoice) {
        mInvoice = invoice;
        mInvoiceController = (InvoiceController) BaseController.getControllerForModel(mInvoice);
        mCartView.setInvoice(mInvoice);

        Stream stream = mInvoiceController.getBundleableItemsStream();
        setStream(stream);
    }

    @Override
    public void refresh() {
        if (mController != null) {
            mResults.clear();
            List<String> ids = mStream.getResults();

            // Ids of items already in the cart are dropped from the candidates.
            ids.removeAll(mInvoice.getItemUids());
            // if the cart can't be bundled to, remove all result items
            if (!mInvoiceController.canAddToBundle() || FulfillmentMethod.Pickup.equals(mInvoice.getMethod())) {
                ids.clear();
            }

            // Ids are paired into rows of two, and an odd leftover gets null as its second
            // element: [a, b, c] becomes (a, b) and (c, null).
            int i = 0;
            while (i < ids.size()) {
                String uid1 = ids.get(i++), uid2 = null;

                if (i < ids.size()) {
                    uid2 = ids.get(i++);
                }

                Pair<String, String> pair = new Pair<>(uid1, uid2);
                mResults.add(pair);
            }

            // The zero state applies only when no rows remain and the controller has no further
            // pages. An empty result with more pages pending keeps the has-items state.
            if (mResults.size() == 0 && !mController.hasMoreItems()) {
                showZeroState();
            } else {
                hideZeroState();
            }

            mAdapter.notifyDataSetChanged();
            // Posted so the check runs after the adapter change has been handled. With fewer than
            // 3 rows and more pages available, another page is requested.
            mList.post(new Runnable() {
                @Override
                public void run() {
                    if (mResults.size() < 3 && mController.hasMoreItems()) {
                        getMoreData();
                    }
                }
            });

            mList.getFirstVisiblePosition();
            // Scrolls to the first row below the header once the update has been processed.
            mList.post(new Runnable() {
                @Override
                public void run() {
                    mList.setSelectionAfterHeaderView();
                }
            });

            mCartView.refresh();
        }
    }

    @Override
    protected void startLoading() {
        // Sets only the loading flag; the base version is not called.
        isLoading = true;
    }

    @Override
    protected void showZeroState() {
        mCartView.setHasItemsToBundle(false);
    }

    @Override
    protected void hideZeroState() {
        mCartView.setHasItemsToBundle(true);
    }

    public void showCoachmark() {
        mCartView.showCoachmark();
    }

    public void hideCoachmark() {
        mCartView.hideCoachmark();
    }

    /**
     * Callback for when list updates are complete.
     */
    @Override
    public void onUpdateComplete() {
        super.onUpdateComplete();

        // The flag starts true in ShoppingCartView and is set to false only by showZeroState, so
        // the event fires unless the last refresh found nothing to bundle.
        if (mCartView.hasItemsToBundle()) {
            EventManager.getInstance().postEvent(new HasBundlableItemsEvent());
        }
    }

}
