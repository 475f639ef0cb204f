/*
 * Runs the first step of getting a listed item. It looks up the posting by the id in the intent,
 * shows the item's photo, title and giver, and lets the user choose shipping or pickup. The
 * shipping price and arrival estimate are filled in only when a FeeObtainedEvent arrives over the
 * event bus, which this activity listens to between onResume and onPause. Checkout builds an
 * Invoice through an InvoiceController with this activity as its listener. When an update ends
 * with nothing left to update, PurchaseActivity opens, and its successful result is passed back
 * before this screen closes.
 */
package com.fenreria.fenreria.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cloudinary.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.PostingController;
import com.fenreria.fenreria.api.model.Fee;
import com.fenreria.fenreria.api.model.FulfillmentMethod;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.util.Invoice;
import com.fenreria.fenreria.api.util.InvoiceController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.FeeObtainedEvent;
import com.fenreria.fenreria.utility.events.UserCreditUpdatedEvent;

import java.util.Calendar;

/**
 * This is the checkout flow activity view.
 */

public class GetActivity extends YDActivity implements View.OnClickListener, ApiListener {

    public static final String INTENT_EXTRA_ITEM_ID = "GetActivity.Id";

    private static final int REQUEST_CHECKOUT = 6187;

    /**
     * Holds the shipping cost from the last fee event, or zero when that event carried no fee.
     */
    private int mShippingCost;

    private PostingController mController;
    private Posting mPost;
    private Fee mFee;
    private Invoice mInvoice;
    private InvoiceController mInvoiceController;

    private TextView deliveryDetails;
    private FulfillmentMethod mChosenMethod;

    private View shippingOption, pickupOption;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.purchase_item);
        addCreditsText();

        // pull info from bundle that gets cloned in
        String id = getIntent().getStringExtra(INTENT_EXTRA_ITEM_ID);
        // A blank or unknown id only shows a toast; no listeners or option views are set up, so
        // the screen does nothing.
        if (StringUtils.isBlank(id)) {
            Toast.makeText(this, "Forgot Item ID?", Toast.LENGTH_LONG).show();
        } else {
            mPost = DataStore.getInstance().getPosting(id);
            if (mPost == null) {
                Toast.makeText(this, "Invalid Item ID!", Toast.LENGTH_LONG).show();
            } else {
                //fetch controller
                mController = (PostingController) BaseController.getControllerForModel(mPost);
                mController.updateModel();

                // setup item image
                ImageView itemImage = (ImageView) findViewById(R.id.itemImage);
                ImageLoader.getInstance().displayImage(mPost.getPhotoUrls().get(0), itemImage,
                        ImageUtils.getItemCheckoutImageOptions(this));


                TextView headerMain = (TextView) findViewById(R.id.headerMain);
                headerMain.setText(mPost.getTitle());
                TextView headerSub = (TextView) findViewById(R.id.headerSub);
                headerSub.setText(getResources().getString(R.string.purchase_from, mPost.getGiver().getPrivacyName()));
                ImageView giverImage = (ImageView) findViewById(R.id.giverImage);
                ImageLoader.getInstance().displayImage(mPost.getGiver().getPictureUrl(), giverImage,
                        ImageUtils.getProfileImageOptions(this));

                findViewById(R.id.pickupOption).setOnClickListener(this);
                findViewById(R.id.shipOption).setOnClickListener(this);

                findViewById(R.id.btnCheckout).setOnClickListener(this);

                // These three fields must be assigned before pickShipping or pickPickup runs just
                // below, because both write to deliveryDetails and may change the option views.
                shippingOption = findViewById(R.id.shipOption);
                pickupOption = findViewById(R.id.pickupOption);
                deliveryDetails = (TextView) findViewById(R.id.deliveryDetails);

                // Shipping is preselected whenever the item can be shipped; pickup is chosen only
                // when shipping isn't possible.
                if (mController.canBeShipped()){
                    pickShipping();
                } else {
                    pickPickup();
                }

                // send analytics
                YDAnalytics.getInstance().screenShopGetIt(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventManager.getInstance().registerForUpdates(this);
        updateCreditText();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventManager.getInstance().unregisterForUpdates(this);
    }

    /**
     * Only a RESULT_OK from the checkout request is forwarded to the caller, after which this
     * screen closes; any other result leaves it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent extras) {

        if (RESULT_OK == resultCode) {
            if (REQUEST_CHECKOUT == requestCode) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Runs on every fee event and redraws the price, the arrival estimate, the pickup location and
     * which options are shown.
     */
    private void setupOptions() {
        // setup price
        TextView price = (TextView) findViewById(R.id.shipPrice);
        if (mShippingCost > 0) {
            price.setText(String.format("$%d", Math.round(mShippingCost / 100)));
        } else {
            price.setText(R.string.purchase_free_shipping);
            price.setTextColor(getResources().getColor(R.color.button_default));
        }

        deliveryDetails = (TextView) findViewById(R.id.deliveryDetails);

        // setup window
        Calendar shipDate = Calendar.getInstance();
        // The arrival estimate is ten days from today. Calendar.MONTH counts from zero, hence the
        // plus one: starting from 25 January, the string receives 2 and 4.
        shipDate.add(Calendar.DATE, 10);
        TextView delivery = (TextView) findViewById(R.id.shipArrival);
        delivery.setText(getResources().getString(R.string.delivery_ship_arrival, shipDate.get(Calendar.MONTH) + 1, shipDate.get(Calendar.DAY_OF_MONTH)));

        //setup pickup location
        TextView pickupLoc = (TextView) findViewById(R.id.pickupLoc);
        pickupLoc.setText(mPost.getDisplayLocation());

        // setup views based on the item
        shippingOption.setVisibility(mController.canBeShipped()? View.VISIBLE: View.GONE);
        pickupOption.setVisibility(mController.canBePickedUp()? View.VISIBLE: View.GONE);

        // we're mutually inverse
        shippingOption.setEnabled(mController.canBePickedUp());
        pickupOption.setEnabled(mController.canBeShipped());
    }

    private void pickShipping() {
        mChosenMethod = FulfillmentMethod.Shipment;
        deliveryDetails.setText(getResources().getString(R.string.delivery_ship_details, mPost.getGiver().getPrivacyName()));

        // The selected highlight changes only when both methods exist; with a single method the
        // views keep their current selected state.
        if (mController.canBePickedUp()) {
            shippingOption.setSelected(true);
            pickupOption.setSelected(false);
        }
    }

    private void pickPickup() {
        mChosenMethod = FulfillmentMethod.Pickup;
        deliveryDetails.setText(getResources().getString(R.string.delivery_pickup_details, mPost.getGiver().getPrivacyName()));

        if(mController.canBeShipped()) {
            shippingOption.setSelected(false);
            pickupOption.setSelected(true);
        }
    }

    /**
     * PurchaseActivity reads a priced Invoice, so one is built for this item and the chosen
     * method; the purchase opens once its fees are in (onUpdateComplete).
     */
    private void getItem() {
        // Every checkout tap builds a fresh Invoice and controller. Registering this activity as
        // the listener means onUpdateStarted and onUpdateComplete drive the loading state and the
        // hand-off to PurchaseActivity.
        mInvoice = new Invoice();
        mInvoiceController = (InvoiceController) BaseController.getControllerForModel(mInvoice);
        mInvoiceController.registerListener(this);
        mInvoiceController.setKeyPosting(mPost);
        mInvoiceController.selectFulfillmentOption(mChosenMethod);
        mInvoiceController.updateModel();
    }

    @Override
    public void onUpdateStarted() {
        startLoading();
    }

    @Override
    public void onUpdateComplete() {
        stopLoading();
        // If needsUpdate is still true after an update, the invoice isn't ready, so nothing opens
        // and the user stays on this screen.
        if (!mInvoiceController.needsUpdate()) {
            Intent cat = new Intent(this, PurchaseActivity.class);
            cat.putExtra(PurchaseActivity.INTENT_EXTRA_INVOICE, mInvoice);
            startActivityForResult(cat, REQUEST_CHECKOUT);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnCheckout:
                // Credit and sale price are compared as plain ints. If the price is higher, a
                // dialog shows the shortfall (a price of 30 against a credit of 20 shows 10).
                // Continue still goes on to getItem; Cancel only closes the dialog.
                int currentCredit = SessionManager.getInstance().getCurrentYRD();
                int itemPrice = mPost.getSalePrice();

                if (itemPrice > currentCredit){
                    AlertDialog paymentDialog = new AlertDialog.Builder(this).setTitle(R.string.purchase_buy_yrd_title)
                            .setMessage(getResources().getString(R.string.purchase_buy_yrd_copy, itemPrice - currentCredit))
                            .setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getItem();
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    paymentDialog.show();
                } else {
                    getItem();
                }
                break;

            case R.id.shipOption:
                pickShipping();
                break;

            case R.id.pickupOption:
                pickPickup();
                break;
        }
    }

    /**
     * A null fee counts as free shipping, so setupOptions shows the free-shipping text in place of
     * a price.
     */
    private void setFee(Fee fee) {
        mFee = fee;
        if (mFee == null) {
            mShippingCost = 0;
        } else {
            mShippingCost = mFee.getShippingCost();
        }

        setupOptions();
    }

    // EVENT CALLBACKS

    @Subscribe
    @SuppressWarnings("unused")
    public void onFeeObtained(FeeObtainedEvent e) {
        setFee(e.getShipmentFee());
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onError(ErrorEvent e) {
        handleError(e);
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onCreditsChanged(UserCreditUpdatedEvent e) {
        // Keeps the credit text current when the user's credit changes while this screen is in the
        // foreground.
        updateCreditText();
    }

}
