package com.fenreria.fenreria.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.adapters.FulfillmentAdapter;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.model.Fulfillment;
import com.fenreria.fenreria.api.model.FulfillmentResults;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.PostingViewClickedEvent;
import com.fenreria.fenreria.views.NoItemsBasicView;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This is the activity view for sent/received completed fulfillments.
 */
public class FulfillmentsActivity extends YDListActivity {

    /**
     * Picks which list this screen shows: SENT_FULFILLMENTS or RECEIVED_FULFILLMENTS. If the extra
     * is missing, or holds any value other than SENT_FULFILLMENTS, the check in onCreate treats it
     * as received; only an absent extra defaults to the sent list.
     */
    public static final String INTENT_EXTRA_FULFILLMENT_TYPE = "FulfillmentType";
    public static final int SENT_FULFILLMENTS = 1;
    public static final int RECEIVED_FULFILLMENTS = 2;

    /**
     * This is the list handed to the adapter in onCreate. Responses refill this same instance with
     * clear/addAll and never assign a new list.
     */
    protected List<Fulfillment> mData;

    protected NoItemsBasicView mZeroState;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_fulfillment);

        // The list and adapter must exist before either fetch starts, because the fetch callbacks
        // write into mData.
        mData = new ArrayList<>();
        setListAdapter(new FulfillmentAdapter(this, mData));

        // determine the type of fulfillments that will be listed
        if (FulfillmentsActivity.SENT_FULFILLMENTS == getIntent().getIntExtra(FulfillmentsActivity.INTENT_EXTRA_FULFILLMENT_TYPE, SENT_FULFILLMENTS)) {
            // set activity title
            setTitle(R.string.fulfillment_sent_items);

            // create a zero state view for just the sent fulfillments
            Bundle zeroData = new Bundle();
            // The zero-state view gets the text resource id for the empty message through this
            // bundle key.
            zeroData.putInt("String.Id", R.string.fulfillment_sent_zero);
            mZeroState = new NoItemsBasicView(this);
            mZeroState.setData(zeroData);

            // fetch the sent fulfillments
            getSentFulfillments();
        } else {
            // set activity title
            setTitle(R.string.fulfillment_received_items);

            // create a zero state view for just the received fulfillments
            Bundle zeroData = new Bundle();
            zeroData.putInt("String.Id", R.string.fulfillment_received_zero);
            mZeroState = new NoItemsBasicView(this);
            mZeroState.setData(zeroData);

            // fetch the received fulfillments
            getReceivedFulfillments();
        }

        // set zero state view size
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        // The zero state is added as a list footer. MATCH_PARENT lets it fill the list area when
        // there are no rows. Both branches above create mZeroState, so it is never null here.
        mZeroState.setLayoutParams(lp);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so item clicks are handled only
        // while this screen is in the foreground.
        EventManager.getInstance().registerForUpdates(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventManager.getInstance().unregisterForUpdates(this);
    }

    // METHODS

    /**
     * Sends a request to the server to fetch a list of outbound completed fulfillments for the current user.
     */
    protected void getSentFulfillments() {
        // Every startLoading is matched by a stopLoading in both success and failure.
        startLoading();
        ApiClient.getInstance().getOutboundCompletedFulfillments(SessionManager.getInstance().getCurrentUser(), new Callback<FulfillmentResults>() {

            @Override
            public void success(FulfillmentResults fulfillmentResults, Response response) {
                stopLoading();

                // A reload fully replaces the previous results instead of appending to them.
                mData.clear();
                mData.addAll(fulfillmentResults.getResults());

                // Removing the footer first keeps repeated loads from stacking it. For example, 0
                // results shows the footer, and a later load with 3 results leaves it removed.
                getListView().removeFooterView(mZeroState);
                if (0 == mData.size()) {
                    getListView().addFooterView(mZeroState);
                }

                // tell the adapter to refresh!
                notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // On failure the list keeps whatever it held before. The error is only posted to
                // the event bus.
                stopLoading();

                // throw up the error
                EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
            }
        });
    }

    /**
     * Sends a request to the server to fetch a list of inbound completed fulfillments for the current user.
     */
    protected void getReceivedFulfillments() {
        startLoading();
        // Same flow as getSentFulfillments, but against the inbound endpoint.
        ApiClient.getInstance().getInboundCompletedFulfillments(SessionManager.getInstance().getCurrentUser(), new Callback<FulfillmentResults>() {

            @Override
            public void success(FulfillmentResults fulfillmentResults, Response response) {
                stopLoading();

                mData.clear();
                mData.addAll(fulfillmentResults.getResults());

                getListView().removeFooterView(mZeroState);
                if (0 == mData.size()) {
                    getListView().addFooterView(mZeroState);
                }

                // tell the adapter to refresh!
                notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                stopLoading();

                // throw up the error
                EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
            }
        });
    }

    // EVENT CALLBACKS

    @Subscribe
    @SuppressWarnings("unused")
    public void onItemClicked(PostingViewClickedEvent e) {
        // open the item details page
        YDNavController.getInstance().openItemDetails(this, e.getClickedPostingUid());
    }
}
