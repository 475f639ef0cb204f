/*
 * Lets the user write a short feedback message with a thumbs up or down about a swap, and returns
 * it to the calling activity as a result. onCreate inflates the layout and init does the wiring.
 * It reads the swap title, two photo URLs and the claimer's name from the launching intent's
 * extras. It installs a text watcher that updates the counter and the Done button's look, and
 * registers click, editor-action and global-layout listeners. Done and the keyboard send/Enter
 * action both return RESULT_OK with the extras "text" and "positive"; back returns
 * RESULT_CANCELED.
 */
package com.fenreria.fenreria.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.views.DimmableToolbar;
import com.fenreria.fenreria.views.Toolbar;

public class FeedbackCustomActivity extends YDActivity {
	private Toolbar mToolbar;
	private EditText	customFeedbackText;
	private TextView customFeedbackCharCount;
	private Button btnDone;
	private static final String DELIVERY_ID_TAG = "deliveryUid";
	private String deliveryUid;

	ImageView claimerImage,giverImage,thumbsdownimage,thumbsupimage;
	TextView swappingTitle;
	/**
	 * Appears only in the counter label; the text watcher does not cut or reject text longer than
	 * this.
	 */
	private static final int MAX_CUSTOM_MSG = 140;
	/**
	 * Alpha values on the 0 to 255 scale for the Done button's background: 50 makes it look faded
	 * and 255 makes it fully opaque.
	 */
	private static final int BUTTON_DISABLED_TRANSPARENCY = 50;
	private static final int BUTTON_ENABLED_TRANSPARENCY = 255;
	FrameLayout profilephotolayout;

	// speech balloon emoji
	private static final String emojiCode = "\uD83D\uDCAC";
	private static final String emojiTag = "custom_1";
	/**
	 * Thumb choice sent back as the "positive" extra; it starts as thumbs up and only the two
	 * thumb click listeners change it.
	 */
	boolean isPositive=true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback_custom);
		init();
	}


	@Override
	public void setupActionBar() {
		// The toolbar is stored before setTitle runs below, because the overridden setTitle writes
		// straight to mToolbar.
		mToolbar = (DimmableToolbar) findViewById(R.id.toolbar);
		mToolbar.setIconAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		setTitle("Feedback");
	}



	@Override
	public void setTitle(CharSequence title) {
		mToolbar.setTitle(title.toString());
	}

	private void init() {
		setupActionBar();
		profilephotolayout = (FrameLayout) findViewById(R.id.profilephotolayout);
		customFeedbackText = (EditText) findViewById(R.id.customFeedbackText);
		customFeedbackText.setMovementMethod(new ScrollingMovementMethod());
		customFeedbackCharCount = (TextView) findViewById(R.id.customFeedbackCharCount);
		giverImage = (ImageView) findViewById(R.id.giverImage);
		claimerImage = (ImageView) findViewById(R.id.claimerImage);
		thumbsdownimage = (ImageView) findViewById(R.id.thumbsdownimage);
		thumbsupimage = (ImageView) findViewById(R.id.thumbsupimage);
		swappingTitle = (TextView) findViewById(R.id.swappingTitle);
        // Every extra read here (swappingTitle, giverURL, claimerURL, claimerName) must be
        // present, since toString() is called on each value that bundle.get returns.
        final Intent intent = this.getIntent();
        final Bundle bundle = intent.getExtras();
        swappingTitle.setText(bundle.get("swappingTitle").toString());
        String giverURL=bundle.get("giverURL").toString();
        if(giverURL!=null){
            ImageUtils.loadItemImage(FeedbackCustomActivity.this, giverURL, giverImage);
        }
        String claimerURL=bundle.get("claimerURL").toString();
        if(claimerURL!=null) {
            ImageUtils.loadItemImage(FeedbackCustomActivity.this, claimerURL,claimerImage);
        }
        customFeedbackText.setHint("Write " + bundle.get("claimerName").toString() + " a short message...");

		// From here on, every edit refreshes the character counter, the Done button alpha and the
		// scroll position.
		setupTextWatcher();

		thumbsdownimage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both icons are replaced on each tap, so the pair always reflects the latest
				// choice; the thumbs-up listener does the same with the other pair of drawables.
				isPositive=false;
	        	thumbsdownimage.setImageResource(R.drawable.thumbs_down_button_copy_2);
	        	thumbsupimage.setImageResource(R.drawable.thumbs_up_button_selected_copy);
			}
		});

		thumbsupimage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isPositive=true;
	        	thumbsdownimage.setImageResource(R.drawable.thumbs_down_button_deselected);
	        	thumbsupimage.setImageResource(R.drawable.thumbs_up_button_selected);
			}
		});


		btnDone = (Button) findViewById(R.id.btnDone);
		// Starts faded because the field is empty; this only changes alpha, and the click listener
		// set below is attached and active regardless.
		disableDoneButton();
		// the keyboard's send/enter action also submits the feedback.
				customFeedbackText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Returns true only for the send action or an Enter key-down event,
						// consuming them; other actions return false and keep their default
						// handling, and an Enter key-up event is not matched.
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEND ||
							(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
									&& event.getAction() == KeyEvent.ACTION_DOWN)) {
							// Builds the same result as the Done button, so both paths give the
							// caller identical extras.
							Intent i = new Intent();
							i.putExtra("text", customFeedbackText.getText().toString());
							i.putExtra("positive", isPositive);
							setResult(RESULT_OK, i);
							finish();
							handled = true;
						}
						return handled;
					}
		});


		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result extras: "text" is the field content as typed, possibly empty, and
				// "positive" is the current thumb choice.
				Intent i = new Intent();
				i.putExtra("text", customFeedbackText.getText().toString());
				i.putExtra("positive", isPositive);
				setResult(RESULT_OK, i);
				finish();
			}
		});


		final RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
		main.getViewTreeObserver().addOnGlobalLayoutListener(
			    new ViewTreeObserver.OnGlobalLayoutListener() {

			        @Override
			        public void onGlobalLayout() {

			            // Runs on each layout pass of the root layout, so it also fires as the
			            // soft keyboard opens or closes.
			            Rect r = new Rect();
			            main.getWindowVisibleDisplayFrame(r);
			            int screenHeight = main.getRootView().getHeight();

			            // r.bottom is the position above soft keypad or device button.
			            // if keypad is shown, the r.bottom is smaller than that before.
			            int keypadHeight = screenHeight - r.bottom;

			            // Example: a root height of 1920 and a visible frame bottom of 1100 give a
			            // keypad height of 820, above the threshold of 288, so the photos and
			            // title hide. With only a 120 px navigation bar the height stays under 288
			            // and they show again.
			            if (keypadHeight > screenHeight * 0.15) {
			                // 0.15 ratio is perhaps enough to determine keypad height.
			                profilephotolayout.setVisibility(View.GONE);
			                swappingTitle.setVisibility(View.GONE);
			                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			                        FrameLayout.LayoutParams.MATCH_PARENT,
			                        FrameLayout.LayoutParams.MATCH_PARENT);
			                // The text field is set to fill its parent while the keyboard is up;
			                // the else branch restores only the photo and title visibility and
			                // leaves these parameters in place.
			                customFeedbackText.setLayoutParams(params);
			            }
			            else{
			            	profilephotolayout.setVisibility(View.VISIBLE);
			            	swappingTitle.setVisibility(View.VISIBLE);
			            }

			        }
			    });
	}

	private void disableDoneButton(){
		// Affects only the drawable returned by getBackground(); the button's text and enabled
		// state are untouched.
		btnDone.getBackground().setAlpha(BUTTON_DISABLED_TRANSPARENCY);
	}

	private void enableDoneButton() {
		btnDone.getBackground().setAlpha(BUTTON_ENABLED_TRANSPARENCY);
	}
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    // Example: 12 characters shows "12/140 characters" and makes the button opaque; deleting
	    // back to 0 fades it again.
	    public void afterTextChanged(Editable s) {
	        //This sets a textview to the current length
	    	customFeedbackCharCount.setText(String.valueOf(s.length()) + "/" + MAX_CUSTOM_MSG + " characters");
	    	if (s.length() > 0) {enableDoneButton();} else {disableDoneButton();}
	    	// getLineTop(lineCount) is the bottom of the last line, so this is how far the text
	    	// extends below the visible area. For example, 6 lines of 40 px in a 200 px field give
	    	// 40, and the field scrolls to 90 so the last line clears the bottom by 50 px;
	    	// otherwise it scrolls back to the top.
	    	int scrollAmount = customFeedbackText.getLayout().getLineTop(customFeedbackText.getLineCount()) -customFeedbackText.getHeight();
	    	if (scrollAmount>0){
	    		customFeedbackText.scrollTo(0, scrollAmount+50);
	    	}
	    	else{
	    		customFeedbackText.scrollTo(0, 0);
	    	}
	    }
	};

	private void setupTextWatcher() {
		customFeedbackText.addTextChangedListener(mTextEditorWatcher);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister call in onPause, so the activity is registered with
		// EventManager only between onResume and onPause.
		EventManager.getInstance().registerForUpdates(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventManager.getInstance().unregisterForUpdates(this);
	}

	@Override
    public void onBackPressed() {
		// Back always cancels with an empty intent, so the caller gets no text or thumb choice.
		Intent i = new Intent();
		this.setResult(RESULT_CANCELED, i);
	    finish();
    }
}
