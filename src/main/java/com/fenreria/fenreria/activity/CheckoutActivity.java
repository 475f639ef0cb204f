/*
 * Runs the checkout screen for one posting: it builds an Invoice around the posting named by the
 * intent extra, shows it in the cart view, and lets the user bundle more postings or change
 * fulfillment before buying. Bundle edits go through BundlePostingActivity and come back in
 * onActivityResult, while Otto events from the cart view arrive only between onResume and onPause.
 * Checkout asks the InvoiceController to update the model, and its ApiListener callbacks start
 * PurchaseActivity once no further update is needed. A successful purchase ends this screen with
 * RESULT_OK.
 */
package com.fenreria.fenreria.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.Settings;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.util.Invoice;
import com.fenreria.fenreria.api.util.InvoiceController;
import com.fenreria.fenreria.api.view.ShoppingCartStreamView;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.BundledPostingClickedEvent;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.FulfillmentOptionSelectedEvent;
import com.fenreria.fenreria.utility.events.HasBundlableItemsEvent;
import com.fenreria.fenreria.utility.events.PostingViewClickedEvent;
import com.fenreria.fenreria.utility.events.RemoveFromBundleEvent;
import com.fenreria.fenreria.views.DimmableToolbar;

public class CheckoutActivity extends YDActivity implements ApiListener {
    public static final String INTENT_EXTRA_POSTING_ID = "PostingId";
    static final int REQUEST_BUNDLE = 124;
    static final int REQUEST_PURCHASE = 235;
    private static final int CUSTOM_SENT = 2600;
    ShoppingCartStreamView mCartView;
    InvoiceController mController;
    Invoice mInvoice;
    /**
     * Set on each tile click and read again when the claim is tracked in onUpdateComplete, so it
     * reflects the last tile the user opened.
     */
    boolean isInBundle;

    DimmableToolbar mToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checkout);
        // Uses mToolbar, which is only assigned in setupActionBar, so that method must have run
        // before this line.
        addCreditsText();

        final Button button = (Button) findViewById(R.id.btnCheckout);
        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_forward_white_18dp, 0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the invoice's payment method in lower case before starting the update.
                YDAnalytics.getInstance().trackCheckout(FenreriaApp.getAppContext(), mInvoice.getMethod().toString().toLowerCase());
                checkOut();
            }
        });

        // The posting looked up here becomes the key posting, which stays first in the invoice's
        // item list.
        String uid = getIntent().getStringExtra(INTENT_EXTRA_POSTING_ID);
        Posting keyPost = DataStore.getInstance().getPosting(uid);

        mInvoice = new Invoice();
        // The controller is looked up for this model, and registering here routes its update
        // callbacks to onUpdateStarted and onUpdateComplete.
        mController = (InvoiceController) BaseController.getControllerForModel(mInvoice);
        mController.registerListener(this);
        mController.setKeyPosting(keyPost);
        // The first fulfillment option is the default, so the key posting must have at least one;
        // users change it later through FulfillmentOptionSelectedEvent.
        mController.selectFulfillmentOption(keyPost.getFulfillmentOptions().get(0));

        mCartView = (ShoppingCartStreamView) findViewById(R.id.cartView);
        mCartView.setInvoice(mInvoice);

        YDAnalytics.getInstance().screenCheckout(this);
    }

    @Override
    public void setupActionBar() {
        mToolbar = (DimmableToolbar) findViewById(R.id.toolbar);
        mToolbar.setIconAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setTitle(getTitle());
    }

    @Override
    public void setTitle(CharSequence title) {
        mToolbar.setTitle(title.toString());
    }

    @Override
    public void addCreditsText() {
        mToolbar.addCreditsText();
    }

    @Override
    public void updateCreditText() {
        mToolbar.updateCreditsText();
    }

    @Override
    public void removeCreditsText() {
        mToolbar.removeCreditsText();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering only while resumed means cart events are not handled while another activity,
        // such as BundlePostingActivity, is in front.
        EventManager.getInstance().registerForUpdates(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        EventManager.getInstance().unregisterForUpdates(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // BundlePostingActivity returns the posting uid plus IsAdded and IsRemoved flags; if both
        // are set, only the add is applied.
        if (REQUEST_BUNDLE == requestCode) {
            if (RESULT_OK == resultCode) {
                String uid = data.getStringExtra("Uid");
                boolean added = data.getBooleanExtra("IsAdded", false);
                boolean removed = data.getBooleanExtra("IsRemoved", false);
                if (added) {
                    mController.addItemToBundle(uid);
                } else if (removed) {
                    mController.removeItemFromBundle(uid);
                }

                mCartView.refresh();
            }
        } else if (REQUEST_PURCHASE == requestCode) {
            if (RESULT_OK == resultCode) {
                // After a completed purchase, the app navigates to inbound fulfillments and also
                // reports success to whoever started checkout.
                YDNavController.getInstance().openInboundFulfillments();

                setResult(RESULT_OK);
                finish();
            }
        }
    }

    private void checkOut() {
        // Starting the controller update triggers onUpdateStarted, then onUpdateComplete on
        // success or an ErrorEvent on failure.
        mController.updateModel();
    }

    /**
     * Shows the bundling tip as a borderless dialog. Its show and dismiss listeners toggle the
     * cart view's coachmark and the toolbar dim together, so both always change as a pair.
     */
    private void showCoachmark() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.checkout_coachmark);

        // A tap anywhere on the dialog content closes it.
        dialog.findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mCartView.hideCoachmark();
                mToolbar.hideDim();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mCartView.showCoachmark();
                mToolbar.showDim();
            }
        });

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.windowAnimations = R.style.CoachmarkDialogAnimation;
        // The window's own dimming is cleared because the toolbar and cart view draw their own
        // dim.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wlp.gravity = Gravity.TOP;
        // Anchors the dialog's top edge half a screen down, for example at 960 px on a screen 1920
        // px tall.
        wlp.y = getResources().getDisplayMetrics().heightPixels / 2;
        window.setAttributes(wlp);

        dialog.show();

        // The seen flag is recorded as soon as the tip is shown, so onHasBundlableItems shows it
        // only once.
        Settings.setHasSeenBundlingFtux(this);
    }

    @Subscribe
    public void onFulfillmentOptionSelected(FulfillmentOptionSelectedEvent event) {
        mController.selectFulfillmentOption(event.getSelectedOption());
        mCartView.refresh();
    }

    @Subscribe
    public void onItemTileClicked(PostingViewClickedEvent event) {
        String uid = event.getClickedPostingUid();
        // The tile's posting is already in the bundle when its uid is in the invoice's item list;
        // it can then be removed but not added again.
        isInBundle = mInvoice.getItemUids().contains(uid);

        Intent i = new Intent(this, BundlePostingActivity.class);
        i.putExtra("Uid", uid);
        i.putExtra("CanBeAdded", mController.canAddToBundle() && !isInBundle);
        i.putExtra("CanBeRemoved", isInBundle);
        startActivityForResult(i, REQUEST_BUNDLE);
    }

    @Subscribe
    public void onBundledItemClicked(BundledPostingClickedEvent event) {
        boolean isKeyPosting;

        String uid = event.getClickedPostingUid();
        int index = mInvoice.getItemUids().indexOf(uid);
        // Index 0 is the key posting, which may never be removed; a uid missing from the list
        // gives -1 and stays removable.
        isKeyPosting = (index == 0);

        Intent i = new Intent(this, BundlePostingActivity.class);
        i.putExtra("Uid", uid);
        i.putExtra("CanBeAdded", false);
        i.putExtra("CanBeRemoved", !isKeyPosting);
        startActivityForResult(i, REQUEST_BUNDLE);
    }

    @Subscribe
    public void onRemoveItem(RemoveFromBundleEvent event) {
        String uid = event.getRemovedPostingUid();

        mController.removeItemFromBundle(uid);
        mCartView.refresh();
    }

    @Subscribe
    public void onHasBundlableItems(HasBundlableItemsEvent event) {
        if (!Settings.hasSeenBundlingFtux(this)) {
            showCoachmark();
        }
    }

    @Subscribe
    public void onError(ErrorEvent error) {
        // Any loading indicator started for the update is cleared before the error is handled.
        stopLoading();

        handleError(error);
    }

    @Override
    public void onUpdateStarted() {
        startLoading();
    }

    @Override
    public void onUpdateComplete() {
        stopLoading();

        // this check means we're free to go
        YDAnalytics.getInstance().trackClaimed(FenreriaApp.getAppContext(), isInBundle);
        // PurchaseActivity opens only when the controller reports that the invoice needs no
        // further update.
        if (!mController.needsUpdate()) {
            Intent i = new Intent(this, PurchaseActivity.class);
            i.putExtra("Invoice", mInvoice);
            startActivityForResult(i, REQUEST_PURCHASE);
        }
    }
}
