package com.fenreria.fenreria.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.Settings;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.PostingController;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.view.StreamPostingView;

/**
 * A special activity to help convert users into a wishes.
 * Shows a single item and asks the user to wish for it; anonymous users are sent through sign-up first.
 */
public class MakeFirstWishActivity extends YDActivity {

    public static final String INTENT_EXTRA_ITEM_ID = "MakeFirstWishActivity.ItemId";
    private static final int REQUEST_REGISTER_FOR_WISH = 1234;

    private Posting mItem;
    private PostingController mController;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_wish);

        // The item must already be in the DataStore under the id passed in the intent.
        String itemId = getIntent().getStringExtra(INTENT_EXTRA_ITEM_ID);
        mItem = DataStore.getInstance().getPosting(itemId);
        mController = (PostingController) BaseController.getControllerForModel(mItem);

        StreamPostingView itemView = (StreamPostingView) findViewById(R.id.itemView);
        itemView.setPosting(mItem);
        itemView.setClickable(false);

        findViewById(R.id.makeWishButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeWish();
            }
        });

        // mark that we've seen the ftux so that we don't show them it again.
        Settings.setHasSeenWishFtux(this);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a completed sign-up retries the wish. makeWish checks anonymity again, so a
        // still-anonymous user is sent to sign-up once more.
        if (REQUEST_REGISTER_FOR_WISH == requestCode && Activity.RESULT_OK == resultCode) {
            makeWish();
        }
    }

    /**
     * Anonymous users cannot wish. The screen finishes only after the wish is sent.
     */
    private void makeWish() {
        if (SessionManager.getInstance().isUserAnonymous()) {
            Intent i = new Intent(this, SignupActivity.class);
            startActivityForResult(i, REQUEST_REGISTER_FOR_WISH);
        } else {
            // now make the wish!
            mController.wishForItem(this);
            finish();
        }
    }
}
