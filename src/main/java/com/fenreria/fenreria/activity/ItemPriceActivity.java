/*
 * Edits a whole-number item price between 1 and 1000 and returns it as an int extra.
 * afterTextChanged rewrites the field on each edit: it strips formatting, caps the value and
 * enables the Set button only for a positive number. Because the watcher is attached before the
 * initial setText, that first text always passes through it as well. For example, an incoming
 * price of 0 leaves an empty field and a disabled button.
 */
package com.fenreria.fenreria.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.cloudinary.utils.StringUtils;

import java.math.BigInteger;
import com.fenreria.fenreria.R;

public class ItemPriceActivity extends YDActivity implements TextWatcher {

    private static final String TAG_PREFIX = "ItemPriceActivity.";

    public static final String INTENT_EXTRA_CURRENT_PRICE = TAG_PREFIX + "Current";
    public static final String INTENT_EXTRA_SELECTED_PRICE = TAG_PREFIX + "Select";

    /**
     * Price passed in by the caller, or 0 when the extra is missing.
     */
    int current;

    EditText itemPrice;
    /**
     * Last text the watcher wrote; an edit that matches it is skipped.
     */
    String currentPrice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_price);

        current = getIntent().getIntExtra(INTENT_EXTRA_CURRENT_PRICE, 0);

        itemPrice = (EditText) findViewById(R.id.itemPrice);
        itemPrice.addTextChangedListener(this);
        itemPrice.setText(String.format("%d", current));

        findViewById(R.id.setPriceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is enabled only while afterTextChanged has left a positive number of
                // at most 1000 in the field, so this parse sees digits only.
                int value = Integer.valueOf(itemPrice.getText().toString());
                if (value > 0) {
                    Intent i = new Intent();
                    i.putExtra(INTENT_EXTRA_SELECTED_PRICE, value);
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the soft keyboard so it does not stay open after the activity leaves the
        // foreground.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!s.toString().equals(currentPrice)) {
            // Detached so the setText calls below do not re-enter this method; every path that
            // reaches the end re-attaches it.
            itemPrice.removeTextChangedListener(this);
            // "$", "," and "." are stripped, so "12.50" becomes 1250. Values over 1000 are divided
            // by 10 until they are at most 1000: typing a fourth digit onto "999" gives 9995, which
            // becomes 999 with a toast.
            String cleanString = s.toString().replaceAll("[$,.]", "");
            if (!StringUtils.isEmpty(cleanString)) {
                BigInteger parsed = new BigInteger(cleanString);
                if (parsed.compareTo(BigInteger.valueOf(1000)) > 0) {
                    while (parsed.compareTo(BigInteger.valueOf(1000)) > 0) {
                        parsed = parsed.divide(BigInteger.TEN);
                    }
                    Toast.makeText(this, R.string.item_price_max, Toast.LENGTH_LONG).show();
                }
                // After capping, the value is at most 1000, so intValue cannot overflow.
                int value = parsed.intValue();
                if (value > 0) {
                    currentPrice = String.format("%d", value);

                    itemPrice.setText(currentPrice);
                    itemPrice.setSelection(currentPrice.length());
                    itemPrice.addTextChangedListener(this);

                    findViewById(R.id.setPriceButton).setEnabled(true);
                    return;
                }
            }

            // Empty input or a value of 0 clears the field and disables the button, so a
            // non-positive price can never be submitted.
            currentPrice = null;
            itemPrice.setText(null);
            itemPrice.addTextChangedListener(this);

            findViewById(R.id.setPriceButton).setEnabled(false);
        }
    }
}
