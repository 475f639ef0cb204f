/*
 * Checkout screen for an Invoice parcel passed in the intent, paid for by the current session
 * user. It shows the user's payment method and, unless the invoice is for pickup, their address.
 * Card and address screens are started for a result, and on RESULT_OK the matching section and the
 * confirm button's enabled state are refreshed. Confirm starts loading and calls claim on the
 * invoice's controller. A PurchaseMadeEvent arriving over the bus reloads the user and slides up a
 * full-screen overlay. For pickup it is a view-order confirmation; otherwise it is a purchase
 * confirmation that leads to a motivation overlay, which either posts a motivation through the API
 * or hands off to a custom screen. Once any overlay exists, back presses are ignored.
 */
package com.fenreria.fenreria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudinary.utils.StringUtils;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.Address;
import com.fenreria.fenreria.api.model.FulfillmentMethod;
import com.fenreria.fenreria.api.model.Motivation;
import com.fenreria.fenreria.api.model.MotivationCreationResults;
import com.fenreria.fenreria.api.model.PaymentMethod;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.util.Invoice;
import com.fenreria.fenreria.api.util.InvoiceController;
import com.fenreria.fenreria.api.util.PurchaseResult;
import com.fenreria.fenreria.api.view.FirstPurchaseConfirmView;
import com.fenreria.fenreria.api.view.InvoiceView;
import com.fenreria.fenreria.api.view.MotivationView;
import com.fenreria.fenreria.api.view.PurchaseConfirmView;
import com.fenreria.fenreria.api.view.PurchaseConfirmViewPickup;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.PurchaseMadeEvent;
import com.fenreria.fenreria.utility.events.UserCreditUpdatedEvent;
import com.fenreria.fenreria.views.Toolbar;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PurchaseActivity extends YDActivity implements OnClickListener {

    public static final String INTENT_EXTRA_DELIVERY_OPTION = "PurchaseActivity.Delivery";
    public static final String INTENT_EXTRA_PURCHASE_ID = "PurchaseActivity.Id";
    public static final String INTENT_EXTRA_INVOICE = "Invoice";

    /**
     * Request codes that onActivityResult uses to tell apart results from the card, address and
     * custom-motivation screens.
     */
    private static final int ENTER_CREDIT_CARD = 1346;
    private static final int ENTER_ADDRESS = 2458;
    private static final int CUSTOM_SENT = 2600;
    /**
     * Intent extra key under which the purchase's delivery uid is handed to the custom motivation
     * screen.
     */
    private static final String DELIVERY_ID_TAG = "deliveryUid";

    private InvoiceController mController;
    private Invoice mInvoice;
    private User mUser;
    private UserController mUserController;
    private InvoiceView mInvoiceView;
    private Button mCheckoutButton;
    /**
     * Null until the first overlay is shown; afterwards it points at the newest overlay, and being
     * non-null is what disables back.
     */
    private View mConfirmView;
    private Toolbar mToolbar;
    private TextView firstPurchase;
    private String userProfileUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.purchase_checkout);
        // addCreditsText and setTitle both go through mToolbar, which is assigned only in
        // setupActionBar, so that override must already have run by this point.
        addCreditsText();
        setTitle(getTitle());

        mInvoice = getIntent().getParcelableExtra(INTENT_EXTRA_INVOICE);
        // The controllers are looked up from the model instances, so the invoice must be present
        // in the intent and a user must be signed in, or the later calls on them fail.
        mController = (InvoiceController) BaseController.getControllerForModel(mInvoice);
        mUser = SessionManager.getInstance().getCurrentUser();
        mUserController = (UserController) BaseController.getControllerForModel(mUser);
        mInvoiceView = (InvoiceView) findViewById(R.id.invoiceView);
        mInvoiceView.setInvoice(mInvoice);
        mCheckoutButton = (Button) findViewById(R.id.btnConfirm);
        mCheckoutButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_white_18dp, 0, 0, 0);

        setupCreditCardUI();
        setupAddressUI();
        // Runs after both setup calls so the button reflects the payment and address state just
        // loaded from the user.
        validateCheckout();

        // The empty-state prompts and the filled-in layouts are wired to the same handler, so
        // tapping either one opens the same editor screen.
        findViewById(R.id.enterCard).setOnClickListener(this);
        findViewById(R.id.enterAddress).setOnClickListener(this);
        findViewById(R.id.creditCardLayout).setOnClickListener(this);
        findViewById(R.id.addressLayout).setOnClickListener(this);
        findViewById(R.id.btnConfirm).setOnClickListener(this);
    }

    @Override
    protected void setupActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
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

    // Back is ignored once a confirmation overlay is shown
    @Override
    public void onBackPressed() {
        if (mConfirmView == null) {
            super.onBackPressed();
        }
    }

    private void validateCheckout() {
        PaymentMethod pay = mUser.getPaymentMethod();
        Address address = mUser.getAddress();
        // Needs a payment method, plus an address unless the method is Pickup. For example, pickup
        // with a card and no address enables the button, while delivery with a card and no address
        // leaves it disabled.
        findViewById(R.id.btnConfirm).setEnabled(pay != null && (FulfillmentMethod.Pickup.equals(mInvoice.getMethod()) || address != null));
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
            case R.id.btnConfirm:
                purchaseItem();
                break;

            case R.id.enterCard:
            case R.id.creditCardLayout:
                Intent i = new Intent(PurchaseActivity.this,CreditCardActivity.class);
                startActivityForResult(i, ENTER_CREDIT_CARD);
                break;

            case R.id.enterAddress:
            case R.id.addressLayout:
                i = new Intent(PurchaseActivity.this, AddressActivity.class);
                startActivityForResult(i, ENTER_ADDRESS);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i){
        super.onActivityResult(requestCode, resultCode, i);

        // Cancelled or failed results are ignored, so the screen keeps its previous payment and
        // address display.
        if(resultCode == RESULT_OK) {
            if (ENTER_CREDIT_CARD == requestCode) {
                setupCreditCardUI();
                validateCheckout();

            } else if (ENTER_ADDRESS == requestCode) {
                setupAddressUI();
                validateCheckout();

            } else if (CUSTOM_SENT == requestCode) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result",CUSTOM_SENT);
                setResult(RESULT_OK,returnIntent);
                finish();
            }
        }
    }

    private void setupCreditCardUI(){
        PaymentMethod pay = mUser.getPaymentMethod();
        if(pay != null){
            findViewById(R.id.creditCardLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.enterCard).setVisibility(View.GONE);

            TextView tv = (TextView) findViewById(R.id.creditCardType);
            tv.setText(pay.getNetwork());
            tv = (TextView) findViewById(R.id.creditCardNumber);
            tv.setText(pay.toString());

            ImageView iv = (ImageView) findViewById(R.id.creditCardImage);
            iv.setImageResource(pay.networkImage());

        }else{
            findViewById(R.id.creditCardLayout).setVisibility(View.GONE);
            findViewById(R.id.enterCard).setVisibility(View.VISIBLE);
        }

        // The prompt is visible only when the user controller reports an in-use count of zero.
        findViewById(R.id.creditCardPrompt).setVisibility((mUserController.getInUseCount() != 0? View.GONE : View.VISIBLE));
    }

    private void setupAddressUI(){
        Address address = mUser.getAddress();

        // Checked before the address itself, so a pickup invoice hides the whole address section
        // even if the user has an address on file.
        if (FulfillmentMethod.Pickup.equals(mInvoice.getMethod())) {
            findViewById(R.id.addressContainer).setVisibility(View.GONE);
        } else if(address != null){
            findViewById(R.id.addressLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.enterAddress).setVisibility(View.GONE);

            // Builds a multi-line label: name, street1, street2 only when non-empty, then "city,
            // state zip", e.g. "Town, ST 12345".
            StringBuilder sb = new StringBuilder();
            Address addr = address;
            sb.append(addr.getName()).append("\n");
            sb.append(addr.getStreet1()).append("\n");
            if(! StringUtils.isEmpty(addr.getStreet2())){
                sb.append(addr.getStreet2()).append("\n");
            }
            sb.append(String.format("%s, %s %s",addr.getCity(),addr.getState(),addr.getZip()));

            TextView tv = (TextView) findViewById(R.id.userAddress);
            tv.setText(sb.toString());

        }else{
            findViewById(R.id.addressLayout).setVisibility(View.GONE);
            findViewById(R.id.enterAddress).setVisibility(View.VISIBLE);
        }
    }

    private void purchaseItem(){
        // The loading indicator is cleared only by the PurchaseMadeEvent or ErrorEvent handlers
        // below.
        startLoading();
        mController.claim();
    }

    /**
     * Builds the non-pickup confirmation. Both branches create the same view type and differ only
     * in the first-purchase flag, which is true exactly when the purchase count is 1. Its
     * motivation button opens the motivation overlay through the PurchaseResult overload below,
     * using the final locals the click listener captures. The local mInvoice shadows the field of
     * the same name.
     */
    private void showMotivationDialog(PurchaseMadeEvent event, Invoice invoice){
        final PurchaseResult presult = event.getPurchaseResult();
        final Invoice mInvoice = invoice;

        if(event.getPurchaseCount() != 1){
            PurchaseConfirmView view = new PurchaseConfirmView(this);
            view.setInvoice(event.getInvoice());
            view.setIsFirstPurchase(false);
            mConfirmView = view;

            Button btnMotivation = (Button) mConfirmView.findViewById(R.id.btnMotivation);
            btnMotivation.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMotivationDialog(presult, mInvoice);
                        }
                    }
            );
        } else {
            PurchaseConfirmView view = new PurchaseConfirmView(this);
            view.setInvoice(event.getInvoice());
            view.setIsFirstPurchase(true);
            mConfirmView = view;

            Button btnMotivation = (Button) mConfirmView.findViewById(R.id.btnMotivation);
            btnMotivation.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMotivationDialog(presult, mInvoice);
                        }
                    }
            );
        }

        // The overlay is added on top of the existing content at full size rather than replacing
        // it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addContentView(mConfirmView, params);

        // Slides in from one parent height below (y fraction 1) to its resting place (0) over 500
        // ms. Fill-after keeps it at the end position.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0, TranslateAnimation.RELATIVE_TO_PARENT, 1f, TranslateAnimation.RELATIVE_TO_PARENT, 0f);
        anim.setDuration(500);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        mConfirmView.startAnimation(anim);
    }

    /**
     * Pickup confirmation: a count of 1 uses the first-purchase view, and any other count uses the
     * pickup view. Either view's order button opens inbound fulfillments, returns RESULT_OK to the
     * caller and closes this screen.
     */
    private void showPurchaseDialog(PurchaseMadeEvent event){
        if(event.getPurchaseCount() != 1){
            PurchaseConfirmViewPickup view = new PurchaseConfirmViewPickup(this);
            view.setInvoice(event.getInvoice());
            mConfirmView = view;

            TextView btnViewOrder = (TextView) mConfirmView.findViewById(R.id.btnViewOrder);
            btnViewOrder.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            YDNavController.getInstance().openInboundFulfillments();
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
            );
        }else {
            FirstPurchaseConfirmView view = new FirstPurchaseConfirmView(this);
            view.setInvoice(event.getInvoice());
            mConfirmView = view;

            TextView btnViewOrder = (TextView) mConfirmView.findViewById(R.id.btnViewOrder);
            btnViewOrder.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            YDNavController.getInstance().openInboundFulfillments();
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
            );
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addContentView(mConfirmView, params);

        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0, TranslateAnimation.RELATIVE_TO_PARENT, 1f, TranslateAnimation.RELATIVE_TO_PARENT, 0f);
        anim.setDuration(500);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        mConfirmView.startAnimation(anim);
    }

    public String getDeliveryUid(PurchaseResult purchaseResult) {
        return purchaseResult.getDeliveryUid();
    }

    /**
     * Builds the motivation from the purchase's delivery uid and the emoji code, text and tag
     * chosen in the overlay. Both the success and failure callbacks end the purchase flow; failure
     * also posts the error on the bus.
     */
    private void sendMotivation(PurchaseResult purchaseResult, MotivationView mConfirmView) {
        Motivation newMotivation = new Motivation();
        newMotivation.setUid(getDeliveryUid(purchaseResult));
        newMotivation.setEmoji(mConfirmView.emojiCode);
        newMotivation.setMessage(mConfirmView.emojiText);
        newMotivation.setTag(mConfirmView.emojiTag);

        ApiClient.getInstance().createMotivation(newMotivation, new Callback<MotivationCreationResults>() {
            @Override
            public void success(MotivationCreationResults motivationResults, Response response) {
                endPurchase();
            }

            @Override
            public void failure(RetrofitError error) {
                endPurchase();
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });
    }

    /**
     * Adds the motivation overlay on top of the confirmation overlay, which stays underneath. Done
     * with a custom emoji starts MotivationCustomActivity for the CUSTOM_SENT result, passing the
     * delivery uid plus the giver, title and count fields shown in the view. Otherwise it sends
     * the motivation directly.
     */
    private void showMotivationDialog(final PurchaseResult purchaseResult, Invoice invoice) {
        final MotivationView view = new MotivationView(this);
        mConfirmView = view;

        Button btnDone = (Button) mConfirmView.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(view.isEmojiCustom){
                            Intent i = new Intent(PurchaseActivity.this, MotivationCustomActivity.class);
                            i.putExtra(DELIVERY_ID_TAG,getDeliveryUid(purchaseResult));
                            i.putExtra("image",view.GiverImage);
                            i.putExtra("name",view.GiverName);
                            i.putExtra("title",view.PostTitle);
                            i.putExtra("count",view.ItemCount);
                            startActivityForResult(i, CUSTOM_SENT);
                        } else {
                            sendMotivation(purchaseResult, view);
                        }

                    }
                }
        );

        // The click listener above only reads the view when tapped, so filling it in after wiring
        // the button is sufficient.
        view.setPurchaseResult(purchaseResult);
        view.setInvoice(invoice);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addContentView(mConfirmView, params);

        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0, TranslateAnimation.RELATIVE_TO_PARENT, 1f, TranslateAnimation.RELATIVE_TO_PARENT, 0f);
        anim.setDuration(500);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        mConfirmView.startAnimation(anim);
    }

    /**
     * Navigates to inbound fulfillments, stacks the checkmark screen on top and closes checkout,
     * so back does not return here.
     */
    private void endPurchase(){
        YDNavController.getInstance().openInboundFulfillments();

        Intent i = new Intent(PurchaseActivity.this, CheckmarkActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Routed to the custom toolbar, so the title must be non-null and mToolbar must already be
        // set.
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

    @Subscribe
    public void onSuccess(PurchaseMadeEvent event){
        // Clears the loading started in purchaseItem before choosing which overlay to show.
        YDAnalytics.getInstance().trackConfirmPurchase(this);
        stopLoading();
        // The purchase spent credits, so the user is reloaded for the new balance.
        mUserController.updateModel();

        // Pickup is detected by comparing the method's string form with the localized
        // checkout_option_pickup text. Any mismatch takes the motivation path.
        if(event.getInvoice().getMethod().toString().equals(getString(R.string.checkout_option_pickup))){
            showPurchaseDialog(event);
        }else{
            showMotivationDialog(event, event.getInvoice());
        }
    }

    @Subscribe
    public void onError(ErrorEvent event) {
        stopLoading();
        handleError(event);
    }

    @Subscribe
    public void onCreditsChanged(final UserCreditUpdatedEvent event) {
        // Refreshes the toolbar's credit label whenever the bus reports a change to the user's
        // credit.
        updateCreditText();
    }
}
