/*
 * Shows one posting, looked up by the uid in the intent, with a button that adds it to a bundle or
 * removes it from one. The caller chooses which through the CanBeAdded and CanBeRemoved extras.
 * The choice comes back as a RESULT_OK intent carrying the posting uid and an IsAdded or IsRemoved
 * flag; this activity changes nothing itself. The layout's own Toolbar stands in for the usual
 * action bar, so the credit-text calls are forwarded to it. Once the view is bound, the posting's
 * controller is asked to refresh the model.
 */
package com.fenreria.fenreria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.PostingController;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.view.BundlablePostingView;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.views.Toolbar;

public class BundlePostingActivity extends YDActivity{

    public static final String INTENT_EXTRA_ITEM_ID = "Uid";
    public static final String INTENT_EXTRA_CAN_ADD = "CanBeAdded";
    public static final String INTENT_EXTRA_CAN_REMOVE = "CanBeRemoved";
    public static final String INTENT_EXTRA_ADDED = "IsAdded";
    public static final String INTENT_EXTRA_REMOVED = "IsRemoved";

    protected boolean mCanBeAdded;
    protected boolean mCanBeRemoved;
    protected Posting mPost;
    protected PostingController mController;

    protected Toolbar mToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundle_item);
        addCreditsText();

        // Both flags default to false when absent, which leaves the screen view-only with the
        // button hidden.
        mCanBeAdded = getIntent().getBooleanExtra(INTENT_EXTRA_CAN_ADD, false);
        mCanBeRemoved = getIntent().getBooleanExtra(INTENT_EXTRA_CAN_REMOVE, false);

        String uid = getIntent().getStringExtra(INTENT_EXTRA_ITEM_ID);
        mPost = DataStore.getInstance().getPosting(uid);
        mController = (PostingController) BaseController.getControllerForModel(mPost);

        BundlablePostingView view = (BundlablePostingView) findViewById(R.id.itemView);
        view.setPosting(mPost);

        setupButton();

        //update our model
        mController.updateModel();
    }

    /**
     * Binds the layout's toolbar and makes its icon act as back. mToolbar must be assigned here
     * before addCreditsText and the other credit methods run, because each of them dereferences
     * it.
     */
    @Override
    public void setupActionBar(){
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setIconAction(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                onBackPressed();
            }
        });
    }

    /**
     * Overridden as a no-op so that title updates have nowhere to go on this screen.
     */
    @Override
    public void setTitle(CharSequence title){
        //there is no title in this activity
    }

    @Override
    public void addCreditsText(){
        mToolbar.addCreditsText();
    }

    @Override
    public void updateCreditText(){
        mToolbar.updateCreditsText();
    }

    @Override
    public void removeCreditsText(){
        mToolbar.removeCreditsText();
    }

    private void setupButton(){
        Button confirmButton = (Button) findViewById(R.id.btnConfirm);
        // Remove wins when both flags are set. Each branch records its analytics event as soon as
        // the button is set up, not when it is pressed.
        if(mCanBeRemoved){
            YDAnalytics.getInstance().trackRemoveBundle(this);
            confirmButton.setText(R.string.checkout_remove);
            confirmButton.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            confirmButton.setBackgroundColor(getResources().getColor(R.color.white));
            confirmButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    Intent intent = new Intent();
                    intent.putExtra(INTENT_EXTRA_ITEM_ID, mPost.getUid());
                    intent.putExtra(INTENT_EXTRA_REMOVED, true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
        else if(mCanBeAdded){
            YDAnalytics.getInstance().trackAddBundle(this);
            confirmButton.setText(R.string.checkout_add);
            confirmButton.setTextColor(getResources().getColor(R.color.white));
            confirmButton.setBackgroundColor(getResources().getColor(R.color.primary_color));
            confirmButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    Intent intent = new Intent();
                    intent.putExtra(INTENT_EXTRA_ITEM_ID, mPost.getUid());
                    intent.putExtra(INTENT_EXTRA_ADDED, true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
        else{
            confirmButton.setVisibility(View.GONE);
        }
    }

}
