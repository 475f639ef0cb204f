/*
 * Lets the user enter or edit a postal address for the current user and submit it. The fields are
 * prefilled from the saved address, or only the name from first and last name when there is none.
 * Every edit to a required field re-runs checkEntries to enable or disable the confirm button.
 * Confirm builds an Address from the trimmed fields and either reports the first blank required
 * field or passes the address to the UserController. The activity closes with RESULT_OK only when
 * an AddressUpdatedEvent arrives on the EventManager bus, which it listens to while resumed.
 */
package com.fenreria.fenreria.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.cloudinary.utils.StringUtils;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.Address;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.AddressUpdatedEvent;
import com.fenreria.fenreria.utility.events.ErrorEvent;

public class AddressActivity extends YDActivity implements TextWatcher, ApiListener{

    EditText mName;
    EditText mAddr1;
    EditText mAddr2;
    EditText mCity;
    EditText mState;
    EditText mZip;

    private User mUser;
    private UserController mController;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);

        mName = (EditText) findViewById(R.id.nameEntry);
        mAddr1 = (EditText) findViewById(R.id.address1Entry);
        mAddr2 = (EditText) findViewById(R.id.address2Entry);
        mCity = (EditText) findViewById(R.id.addressCity);
        mState = (EditText) findViewById(R.id.addressState);
        mZip = (EditText) findViewById(R.id.addressZip);

        // The second street line is optional, so mAddr2 gets no text watcher and checkEntries
        // ignores it.
        mName.addTextChangedListener(this);
        mAddr1.addTextChangedListener(this);
        mCity.addTextChangedListener(this);
        mState.addTextChangedListener(this);
        mZip.addTextChangedListener(this);

        mUser = SessionManager.getInstance().getCurrentUser();
        mController = (UserController) BaseController.getControllerForModel(mUser);
        mController.registerListener(this);

        // The first and last name default is set before the saved address is read, so a saved
        // address name, when present, overwrites it.
        mName.setText(String.format("%s %s", mUser.getFirstName(), mUser.getLastName()));
        if(mUser.getAddress() != null){
            Address addr = mUser.getAddress();
            mName.setText(addr.getName());
            mAddr1.setText(addr.getStreet1());
            mAddr2.setText(addr.getStreet2());
            mCity.setText(addr.getCity());
            mState.setText(addr.getState());
            mZip.setText(addr.getZip());
        }

        // Sets the confirm button's starting state from the prefilled values before the user types
        // anything.
        checkEntries();

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Address addr = new Address();
                addr.setName(mName.getText().toString().trim());
                addr.setStreet(mAddr1.getText().toString().trim(), mAddr2.getText().toString().trim());
                addr.setCity(mCity.getText().toString().trim());
                addr.setState(mState.getText().toString().trim());
                addr.setZip(mZip.getText().toString().trim());

                // Fields are checked in screen order, and only the first blank one is reported,
                // each with its own error string.
                if(StringUtils.isBlank(addr.getName())){
                    handleError(R.string.addr_error_name);
                }
                else if(StringUtils.isBlank(addr.getStreet1())){
                    handleError(R.string.addr_error_street);
                }
                else if(StringUtils.isBlank(addr.getCity())){
                    handleError(R.string.addr_error_city);
                }
                else if(StringUtils.isBlank(addr.getState())){
                    handleError(R.string.addr_error_state);
                }
                else if(StringUtils.isBlank(addr.getZip())){
                    handleError(R.string.addr_error_zip);
                }
                else{
                    // Success is not handled here; the screen stays open until onSuccess receives
                    // the AddressUpdatedEvent.
                    mController.setAddress(addr);
                }
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        EventManager.getInstance().registerForUpdates(this);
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

    /**
     * Stricter than the checks made on click: the state must be exactly two characters and the zip
     * exactly five after trimming. So "ca " passes as "ca", while a zip of "1234" or "12345-6789"
     * keeps the button disabled.
     */
    private void checkEntries(){
        View confirm = findViewById(R.id.btnOk);
        String name = mName.getText().toString().trim();
        String street = mAddr1.getText().toString().trim();
        String city = mCity.getText().toString().trim();
        String state = mState.getText().toString().trim();
        String zip = mZip.getText().toString().trim();

        confirm.setEnabled(name.length() > 0 && street.length() > 0 && city.length() > 0 && state.length() == 2 && zip.length() == 5);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count){

    }

    @Override
    public void afterTextChanged(Editable editable){
        checkEntries();
    }

    @Override
    public void onUpdateStarted(){
        startLoading();
    }

    /**
     * Only clears the loading indicator. Closing is left to onSuccess, so an update that produces
     * no AddressUpdatedEvent leaves the form open with the user's input.
     */
    @Override
    public void onUpdateComplete(){
        stopLoading();
    }

    @Subscribe
    public void onSuccess(AddressUpdatedEvent event){
        setResult(RESULT_OK);
        finish();
    }

    @Subscribe
    public void onError(ErrorEvent error){
        handleError(error);
    }

}
