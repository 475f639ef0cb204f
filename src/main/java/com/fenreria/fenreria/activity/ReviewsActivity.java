/*
 * Lists the reviews for one user whose id arrives as an intent extra. It loads the user from
 * DataStore, gets that user's controller, adds a header showing the user above the list, and asks
 * the controller for feedback. Results arrive later on the event bus as a FeedbackEvent, which
 * replaces the list contents, or as an ErrorEvent.
 */
package com.fenreria.fenreria.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.adapters.ReviewsAdapter;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.Review;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.view.ReviewHeader;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.FeedbackEvent;

import java.util.ArrayList;
import java.util.List;

public class ReviewsActivity extends YDListActivity {

    /**
     * Intent extra key for the user id; a missing or zero value makes the screen close at once.
     */
    public static final String INTENT_EXTRA_USER_ID = "Reviews.UserPostFirst";

    private List<Review> mData = new ArrayList<Review>();
    private User mUser;
    private UserController mController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviews);

        int userId = getIntent().getIntExtra(INTENT_EXTRA_USER_ID, 0);

        // getIntExtra returns the default 0 when the extra is absent, so 0 is treated as no user.
        if (0 == userId) {
            Toast.makeText(this, "Did not include a user id!", Toast.LENGTH_LONG).show();
            finish();
        } else {
            mUser = DataStore.getInstance().getUser(userId);
            mController = (UserController) BaseController.getControllerForModel(mUser);

            ReviewHeader header = new ReviewHeader(this);
            header.setUser(mUser);
            ListView lv = (ListView)findViewById(android.R.id.list);
            // The header is added before setListAdapter, as older ListView versions require.
            lv.addHeaderView(header);

            setListAdapter(new ReviewsAdapter(this, mData));

            getReviews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventManager.getInstance().registerForUpdates(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventManager.getInstance().unregisterForUpdates(this);
    }

    private void getReviews() {
        startLoading();
        // The answer comes back through the bus as a FeedbackEvent or an ErrorEvent, handled by
        // the subscribers below.
        mController.getFeedback();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void feedbackObtained(FeedbackEvent event) {
        stopLoading();
        // Clearing before adding makes each event replace the list instead of appending
        // duplicates.
        mData.clear();
        event.getFeedback();
        mData.addAll(event.getFeedback());
        notifyDataSetChanged();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onError(ErrorEvent error) {
        stopLoading();
        handleError(error);
    }
}
