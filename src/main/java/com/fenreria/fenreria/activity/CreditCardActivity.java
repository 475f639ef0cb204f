/*
 * Collects a payment card's number, expiry and CVV, and formats the number and expiry fields as
 * the user types. The OK button is enabled only while all three fields have plausible lengths. On
 * OK, the card is checked locally, turned into a Stripe token, and stored as the user's payment
 * method through UserController. The screen finishes with RESULT_OK once PaymentMethodUpdatedEvent
 * arrives over the event bus, which is registered only while the activity is resumed.
 */
package com.fenreria.fenreria.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.cloudinary.utils.StringUtils;
import com.squareup.otto.Subscribe;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.PaymentMethod;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.PaymentMethodUpdatedEvent;

public class CreditCardActivity extends YDActivity implements View.OnClickListener, ApiListener {

    private EditText editCC;
    private EditText editDate;
    private EditText editCVV;

    private UserController mController;
    private User mUser;

    private static final String REGEX_VISA = "^4[0-9]{6,}$";
    private static final String REGEX_MSTR = "^5[1-5][0-9]{5,}$";
    /**
     * Matches a 3 followed by 4 or 7 and at least five more digits, so the Amex grouping only
     * applies once seven digits are typed.
     */
    private static final String REGEX_AMEX = "^3[47][0-9]{5,}$";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.credit_card);
        findViewById(R.id.btnOk).setOnClickListener(this);

        mUser = SessionManager.getInstance().getCurrentUser();
        mController = (UserController) BaseController.getControllerForModel(mUser);
        mController.registerListener(this);

        editCC = (EditText) findViewById(R.id.creditCardEntry);
        editDate = (EditText) findViewById(R.id.dateEntry);
        editCVV = (EditText) findViewById(R.id.cvvEntry);

        editCC.addTextChangedListener(ccWatcher);
        editDate.addTextChangedListener(dateWatcher);
        editCVV.addTextChangedListener(cvvWatcher);

        validateEntries();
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the controller holds no listener for a
        // destroyed activity.
        mController.unregisterListener(this);
    }

    @Override
    public void onBackPressed() {
        // The card fields are cleared before leaving the screen.
        editCC.setText("");
        editDate.setText("");
        editCVV.setText("");
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOk:
                startLoading();

                // The spaces and slash added by the watchers are stripped, so "12/34" becomes
                // "1234".
                String ccValue = editCC.getText().toString().replace(" ", "");
                String dateValue = editDate.getText().toString().replace("/", "");
                String cvvValue = editCVV.getText().toString();

                // The button is enabled only with exactly four date digits, so MMYY can be split
                // safely; the year is built by putting "20" before the last two digits.
                int month = Integer.parseInt(dateValue.substring(0, 2));
                int year = Integer.parseInt("20" + dateValue.substring(2, 4));

                final Card card = new Card(ccValue, month, year, cvvValue);
                // When the card is valid, loading stays on through token creation; it ends in
                // onError, or later in onUpdateComplete after setPaymentMethod.
                if (card.validateCard()) {
                    new Stripe().createToken(card, getString(R.string.stripe_key), new TokenCallback() {
                        @Override
                        public void onError(Exception error) {
                            stopLoading();
                            handleError(error.getLocalizedMessage());
                        }

                        @Override
                        public void onSuccess(Token token) {
                            PaymentMethod pay = PaymentMethod.fromToken(token);
                            // The network is taken from the locally detected card type rather than
                            // from the token.
                            pay.setNetwork(card.getType());
                            mController.setPaymentMethod(pay);
                        }
                    });
                } else {

                    // Checks run in the order number, expiry, CVC, and only the first failure is
                    // reported.
                    if (!card.validateNumber()) {
                        showCardError(R.string.cc_invalid_card);
                    } else if (!card.validateExpiryDate()) {
                        showCardError(R.string.cc_invalid_date);
                    } else if (!card.validateCVC()) {
                        showCardError(R.string.cc_invalid_cvv);
                    } else {
                        showCardError(R.string.cc_invalid_other);
                    }

                }

                break;
        }
    }

    private TextWatcher ccWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Strips spaces, caps the digit count, then reinserts group spaces from the rightmost
            // position to the left so earlier inserts do not shift later indices. For example, the
            // 15 digits 371234567890123 become "3712 345678 90123", and the 16 digits
            // 5100000000000000 become "5100 0000 0000 0000".
            String entry = s.toString();
            if (!StringUtils.isEmpty(entry)) {
                entry = entry.replace(" ", "");
            }

            int length = entry.length();
            if (length != 0) {
                StringBuilder sb = new StringBuilder(entry);
                if (entry.matches(REGEX_AMEX)) {  // amex separator is 4-6-5
                    if (length >= 15) {
                        sb.delete(15, length);
                    }
                    if (length > 10) {
                        sb.insert(10, " ");
                    }
                    if (length > 4) {
                        sb.insert(4, " ");
                    }
                } else {  // visa/mstr separator is 4-4-4-4
                    if (length >= 16) {
                        sb.delete(16, length);
                    }
                    if (length > 12) {
                        sb.insert(12, " ");
                    }
                    if (length > 8) {
                        sb.insert(8, " ");
                    }
                    if (length > 4) {
                        sb.insert(4, " ");
                    }
                }

                // The watcher is removed while the text is replaced, since setText would otherwise
                // call afterTextChanged again and loop. The cursor is then moved to the end.
                editCC.removeTextChangedListener(this);
                editCC.setText(sb.toString());
                editCC.setSelection(editCC.length());
                editCC.addTextChangedListener(this);

                validateEntries();
            }
        }
    };

    private TextWatcher dateWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Keeps at most four digits and inserts a slash after the month. If the first two
            // digits exceed 12, a leading zero is added, so typing 4 then 5 gives "045", shown as
            // "04/5".
            String entry = s.toString();
            if (!StringUtils.isEmpty(entry)) {
                entry = entry.replace("/", "");
            }

            int length = entry.length();
            if (length != 0) {
                StringBuilder sb = new StringBuilder(entry);
                if (length >= 4) {
                    sb.delete(4, length);
                }
                if (length >= 2) {
                    int firstDigit = Integer.valueOf(sb.substring(0, 1));
                    int secondDigit = Integer.valueOf(sb.substring(1, 2));
                    int monthValue = firstDigit * 10 + secondDigit;
                    if (monthValue > 12) {
                        sb.insert(0, "0");
                    }
                    // The slash is added only once a third character exists, so "04" stays without
                    // one.
                    if (sb.length() >= 3) {
                        sb.insert(2, "/");
                    }
                }

                editDate.removeTextChangedListener(this);
                editDate.setText(sb.toString());
                editDate.setSelection(editDate.length());
                editDate.addTextChangedListener(this);

                validateEntries();
            }
        }
    };

    private TextWatcher cvvWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateEntries();
        }
    };

    /**
     * Enables OK only with at least 15 card digits, exactly 4 date digits and at least 3 CVV
     * digits; 15 is the length of an Amex number.
     */
    private void validateEntries() {
        String ccValue = editCC.getText().toString().replace(" ", "");
        String dateValue = editDate.getText().toString().replace("/", "");
        String cvvValue = editCVV.getText().toString();

        if (!StringUtils.isEmpty(ccValue) && ccValue.length() >= 15 && !StringUtils.isEmpty(dateValue) && dateValue.length() == 4 && !StringUtils.isEmpty(cvvValue) && cvvValue.length() >= 3) {
            findViewById(R.id.btnOk).setEnabled(true);
        } else {
            findViewById(R.id.btnOk).setEnabled(false);
        }
    }

    private void showCardError(int strId) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(strId)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.show();

        // Loading started by the OK tap is cleared, because no token request follows a failed
        // check.
        stopLoading();
    }

    @Override
    public void onUpdateStarted() {
        startLoading();
    }

    @Override
    public void onUpdateComplete() {
        stopLoading();
    }

    @Subscribe
    public void onUpdateSuccess(PaymentMethodUpdatedEvent event) {

        // This event confirms the payment method was saved, so success is reported to the caller
        // and the screen closes.
        YDAnalytics.getInstance().trackCreditCardEntered(this);

        setResult(RESULT_OK);
        finish();
    }

    @Subscribe
    public void onError(ErrorEvent error) {
        handleError(error);
    }

}
