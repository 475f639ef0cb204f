/*
 * Lets the user write a short custom message for a delivery whose id arrives in the deliveryUid
 * extra, under a title built from the name, title, count and image extras. A text watcher keeps a
 * character count and dims the Done button's background while the field is empty. Done sends a
 * Motivation with a fixed emoji code and tag through ApiClient. On success or failure alike, the
 * activity returns RESULT_OK with CUSTOM_SENT, opens CheckmarkActivity and finishes; a failure
 * also posts an ErrorEvent. A layout listener hides the photo and title while the soft keyboard
 * covers much of the screen.
 */
package com.fenreria.fenreria.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.model.Motivation;
import com.fenreria.fenreria.api.model.MotivationCreationResults;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.views.Toolbar;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MotivationCustomActivity extends YDActivity {

    /**
     * Used only in the counter text; for example, 12 typed characters shows "12/140 characters".
     */
    private static final int MAX_CUSTOM_MSG = 140;
    /**
     * Background alpha values, out of 255, for the Done button.
     */
    private static final int BUTTON_DISABLED_TRANSPARENCY = 50;
    private static final int BUTTON_ENABLED_TRANSPARENCY = 255;

    private static final String emojiTag = "custom_1";
    private static final String emojiCode ="\uD83D\uDCAC";

    /**
     * Intent extra holding the delivery uid that is sent with the motivation.
     */
    private static final String DELIVERY_ID_TAG = "deliveryUid";
    /**
     * Put in the result intent's "result" extra by endPurchase.
     */
    private static final int CUSTOM_SENT = 2600;

    private String deliveryUid;

    private TextView customMotivationCharCount;
    private EditText customMotivationText;
    private Toolbar mToolbar;
    private View mConfirmView;
    private TextView msgTitle;
    FrameLayout profilephotolayout;
    private Button btnDone;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);



        Intent intent = getIntent();
        deliveryUid = intent.getStringExtra(DELIVERY_ID_TAG);

        // init sets the content view, so every view lookup happens inside it.
        init();


    }

    @Override
    protected void setupActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The whole toolbar, not just an icon, acts as the back control.
        mToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    private void setMotivationTitle(Spanned titleText) {
        msgTitle.setText(titleText);
    }

    private void init() {
        setContentView(R.layout.activity_motivation_custom);
        msgTitle = (TextView) findViewById(R.id.msgTitle);
        profilephotolayout = (FrameLayout) findViewById(R.id.profilephotolayout);
        customMotivationText = (EditText) findViewById(R.id.customMotivationText);
        customMotivationCharCount = (TextView) findViewById(R.id.customMotivationCharCount);
        final ImageView giverImage = (ImageView) findViewById(R.id.giverImage);
        setTitle(getTitle());

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        try {
            final String imageUrl = bundle.get("image").toString();
            if ( imageUrl != null) {
                ImageUtils.loadItemImage(this, bundle.get("image").toString(), giverImage);
            }
        } catch (final Exception exc) {
            // NOTE: a missing image extra ends up here; there's not much we can do, so the image is left empty
        }

        final Spanned titleText;
        // The count, name and title extras are required; a missing one throws here. A count above
        // 1 adds the other items, e.g. count 3 gives "and 2 other items!".
        if(Integer.valueOf(bundle.get("count").toString()) > 1) {
            titleText = Html.fromHtml("Show "+bundle.get("name").toString()+" why you're excited \n for your <b>"+bundle.get("title").toString()+"</b> and "+(Integer.valueOf(bundle.get("count").toString()) - 1)+" other items!");
        } else {
            titleText = Html.fromHtml("Show "+bundle.get("name").toString()+" why you're excited \n for your <b>"+bundle.get("title").toString()+"</b>!");
        }

        customMotivationText.setHint("Write "+bundle.get("name").toString()+" a short message...");

        setMotivationTitle(titleText);

        setupTextWatcher();

        btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMotivation();
            }
        });

        // Losing focus hides the keyboard; gaining it asks the window to show the keyboard and
        // resize the layout around it.
        customMotivationText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                } else {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                }
            }
        });

        // Matches the state the watcher sets for an empty field.
        disableDoneButton();

        final RelativeLayout main = (RelativeLayout) findViewById(R.id.main);

        // hide the photo and title while the keyboard takes up the screen
        main.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Keyboard height is estimated as the root view's height minus the bottom
                        // of the visible frame, and more than 15% counts as open. Example: a 2000
                        // px root with visible bottom 1200 gives 800 > 300, so the photo and title
                        // are hidden and the field fills its parent.
                        Rect r = new Rect();
                        main.getWindowVisibleDisplayFrame(r);
                        int screenHeight = main.getRootView().getHeight();
                        int keypadHeight = screenHeight - r.bottom;
                        if (keypadHeight > screenHeight * 0.15)
                        {
                            profilephotolayout.setVisibility(View.GONE);
                            msgTitle.setVisibility(View.GONE);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
                            customMotivationText.setLayoutParams(params);
                        }
                        else {
                            profilephotolayout.setVisibility(View.VISIBLE);
                            msgTitle.setVisibility(View.VISIBLE);

                        }
                    }
                });
    }

    private void sendMotivation() {

        TextView customMotivationText = (TextView) findViewById(R.id.customMotivationText);

        // Built from the delivery uid, the fixed emoji code and tag, and the field's current text.
        final Motivation newMotivation = new Motivation();
        newMotivation.setUid(deliveryUid);
        newMotivation.setEmoji(emojiCode);
        newMotivation.setMessage(customMotivationText.getText().toString());
        newMotivation.setTag(emojiTag);

        // Both callbacks end the screen the same way, so the caller gets the same result either
        // way; a failure is reported only through the ErrorEvent.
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

    private void endPurchase() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", CUSTOM_SENT); // custom message sent
        // setResult comes before finish() so the caller receives the extra.
        setResult(Activity.RESULT_OK, returnIntent);
        Intent i = new Intent(this, CheckmarkActivity.class);
        startActivity(i);
        finish();
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Only the background alpha changes; the click listener stays attached.
     */
    private void disableDoneButton() {
        btnDone.getBackground().setAlpha(BUTTON_DISABLED_TRANSPARENCY);
    }

    private void enableDoneButton() {
        btnDone.getBackground().setAlpha(255);
    }

    /**
     * On every edit, updates the counter and the Done button, then scrolls so the end of the text
     * stays visible.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            customMotivationCharCount.setText(String.valueOf(s.length()) + "/" + MAX_CUSTOM_MSG + " characters");
            if (s.length() > 0) {
                enableDoneButton();
            } else {
                disableDoneButton();
            }
            // How far the laid-out text extends below the field's visible height; a positive value
            // means the text overflows.
            int scrollAmount = customMotivationText.getLayout().getLineTop(customMotivationText.getLineCount()) - customMotivationText.getHeight();
            // if there is no need to scroll, scrollAmount will be <=0
            if (scrollAmount > 0)
                customMotivationText.scrollTo(0, scrollAmount + BUTTON_DISABLED_TRANSPARENCY);
            else
                customMotivationText.scrollTo(0, 0);

        }

        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }
    };


    private void setupTextWatcher() {
        customMotivationText.addTextChangedListener(mTextEditorWatcher);
    }

    public void onResume() {
        super.onResume();
        // EventManager registration is kept to the resumed period, matching the unregister in
        // onPause.
        EventManager.getInstance().registerForUpdates(this);
    }

    public void onPause() {
        super.onPause();
        EventManager.getInstance().unregisterForUpdates(this);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void setTitle(CharSequence title) {
        mToolbar.setTitle(title.toString());
    }
}
