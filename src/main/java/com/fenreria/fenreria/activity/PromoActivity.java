/*
 * Lets the signed-in user type a promo code and redeem it. The apply button is enabled only while
 * the trimmed text is non-blank, and this is re-checked after every edit. A click starts the
 * loading indicator and passes the trimmed code to the current user's controller. The outcome
 * comes back through the two bus subscriber methods, which are active only between onResume and
 * onPause. Each stops loading, then either hands the error to the base handler or shows a success
 * dialog that closes the screen.
 */
package com.fenreria.fenreria.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cloudinary.utils.StringUtils;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.PromoCodeRedeemedEvent;

public class PromoActivity extends YDActivity implements View.OnClickListener {

    private Button applyButton;
    private EditText codeEntry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);
        applyButton = (Button) findViewById(R.id.applyButton);
        applyButton.setOnClickListener(this);
        codeEntry = (EditText) findViewById(R.id.codeEntry);
        // Only afterTextChanged does anything, so the button state is recomputed once per edit,
        // after the text has settled.
        codeEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                checkEnableButton();
            }
        });
        // Sets the initial state for the starting (normally empty) text, so the button starts
        // disabled instead of keeping whatever the layout declares.
        checkEnableButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the result handlers below run only while this
        // screen is in the foreground.
        EventManager.getInstance().registerForUpdates(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventManager.getInstance().unregisterForUpdates(this);
    }

    @Override
    public void onClick(View v) {
        User user = SessionManager.getInstance().getCurrentUser();
        UserController controller = (UserController) BaseController.getControllerForModel(user);
        startLoading();
        // The click is only reachable with non-blank text, and the code is trimmed the same way as
        // in checkEnableButton, so "  abc " is sent as "abc".
        controller.redeemPromoCode(codeEntry.getText().toString().trim());
    }

    private void checkEnableButton() {
        String code = codeEntry.getText().toString().trim();
        applyButton.setEnabled(StringUtils.isNotBlank(code));
    }

    @Subscribe
    public void onError(ErrorEvent error) {
        stopLoading();
        handleError(error);
    }

    @Subscribe
    public void onSuccess(PromoCodeRedeemedEvent event) {
        stopLoading();
        YDAnalytics.getInstance().trackPromoCode(this);

        // Not cancelable, so back or an outside tap cannot dismiss it; OK is the only way out, and
        // it also finishes the activity.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.promo_success_title)
                .setMessage(event.getMessage())
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }
}
