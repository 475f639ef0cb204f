/*
 * Shows the signed-in user's saved address and payment card, and opens the screens that edit them.
 * The current user comes from SessionManager, and onCreate looks up its UserController once; the
 * activity stays registered as that controller's listener until onDestroy. Every onResume asks the
 * controller to refresh the model, and onUpdateComplete redraws both sections from mUser. Error
 * events reach onError through the EventManager bus only while the activity is resumed.
 */
package com.fenreria.fenreria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudinary.utils.StringUtils;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.Address;
import com.fenreria.fenreria.api.model.PaymentMethod;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.ErrorEvent;

public class AccountActivity extends YDActivity implements View.OnClickListener, ApiListener{

    private User mUser;
    private UserController mController;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        findViewById(R.id.emailButton).setOnClickListener(this);
        findViewById(R.id.creditCardButton).setOnClickListener(this);
        findViewById(R.id.addressButton).setOnClickListener(this);

        mUser = SessionManager.getInstance().getCurrentUser();
        // The controller is chosen by the model passed in; the cast assumes getControllerForModel
        // hands back a UserController for a User.
        mController = (UserController) BaseController.getControllerForModel(mUser);
        mController.registerListener(this);
    }

    @Override
    public void onResume(){
        super.onResume();
        EventManager.getInstance().registerForUpdates(this);
        // Refreshing on every resume, not only on create, lets changes saved in CreditCardActivity
        // or AddressActivity show up on return; progress comes back through onUpdateStarted and
        // onUpdateComplete.
        mController.updateModel();
    }

    @Override
    public void onPause(){
        super.onPause();
        EventManager.getInstance().unregisterForUpdates(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        mController.unregisterListener(this);
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.emailButton:
                openEmailAndPassword();
                break;
            case R.id.creditCardButton:
                openCreditCard();
                break;
            case R.id.addressButton:
                openAddress();
                break;
        }
    }

    /**
     * With no payment method, the type label falls back to a generic card string, the number row
     * is hidden and a placeholder image is shown. Otherwise the network name, the card's text form
     * and its network image fill the same views, and the number row is made visible again in case
     * an earlier pass hid it.
     */
    private void setupCreditCard(){
        PaymentMethod pm = mUser.getPaymentMethod();
        if(pm != null){
            TextView creditCardType = (TextView) findViewById(R.id.creditCardType);
            creditCardType.setText(pm.getNetwork());

            TextView cardNumber = (TextView) findViewById(R.id.creditCardNumber);
            cardNumber.setText(pm.toString());
            cardNumber.setVisibility(View.VISIBLE);

            ImageView imageView = (ImageView) findViewById(R.id.creditCardImage);
            imageView.setImageResource(pm.networkImage());
        }
        else{
            ((TextView)findViewById(R.id.creditCardType)).setText(R.string.account_cc);
            findViewById(R.id.creditCardNumber).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.creditCardImage)).setImageResource(R.drawable.ic_cc_placeholder);
        }
    }

    /**
     * Builds a multi-line address and leaves out the second street line when it is blank. For
     * example, a name, street1, a blank street2, city Springfield, state IL and zip 62701 give
     * three lines, the last being "Springfield, IL 62701". With no address, the view shows the
     * account_address string instead.
     */
    private void setupAddress(){
        Address addr = mUser.getAddress();
        String result = getString(R.string.account_address);
        if(addr != null){
            StringBuilder sb = new StringBuilder();
            sb.append(addr.getName()).append("\n");
            sb.append(addr.getStreet1()).append("\n");
            if(StringUtils.isNotBlank(addr.getStreet2())){
                sb.append(addr.getStreet2()).append("\n");
            }
            sb.append(String.format("%s, %s %s", addr.getCity(), addr.getState(), addr.getZip()));
            result = sb.toString();
        }
        TextView addressView = (TextView) findViewById(R.id.userAddress);
        addressView.setText(result);
    }

    private void openEmailAndPassword(){
        Intent nextActivity = new Intent(this, WebActivity.class);
        // The edit page is a web page whose URL is the account_email_url string formatted with the
        // current session token; the URL and title travel as string extras keyed WebActivity.Url
        // and WebActivity.Title.
        nextActivity.putExtra("WebActivity.Url", getString(R.string.account_email_url, SessionManager.getInstance().getV2SessionToken()));
        nextActivity.putExtra("WebActivity.Title", getString(R.string.activity_account));
        startActivity(nextActivity);
    }

    private void openCreditCard(){
        Intent nextActivity = new Intent(this, CreditCardActivity.class);
        startActivity(nextActivity);
    }

    private void openAddress(){
        Intent nextActivity = new Intent(this, AddressActivity.class);
        startActivity(nextActivity);
    }

    @Override
    public void onUpdateStarted(){
        startLoading();
    }

    /**
     * The views are filled only after the controller reports completion, so they show the user as
     * it stands after the refresh.
     */
    @Override
    public void onUpdateComplete(){
        stopLoading();

        setupAddress();
        setupCreditCard();
    }

    @Subscribe
    public void onError(ErrorEvent error){
        handleError(error);
    }

}
