/*
 * Shows the feedback a user has received, with a header for that user and one inflated row per
 * feedback item, newest layout on top. init reads the user from the launching intent, compares it
 * with the session user to set isMyProfile, then fetches the feedback asynchronously and hands the
 * sorted result to displayFeedback, which builds rows and tallies thumbs up and down. The row
 * widget fields are shared state: displayFeedback rebinds them for every row and textClicked
 * rebinds them to the tapped row. On the user's own profile an unanswered row can be expanded to
 * type a reply, and sending it posts a FeedbackSeen keyed by the feedback uid stored as the reply
 * field's tag.
 */
package com.fenreria.fenreria.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.model.Feedback;
import com.fenreria.fenreria.api.model.FeedbackResult;
import com.fenreria.fenreria.api.model.FeedbackSeen;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtilsFeedback;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.views.DimmableToolbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Screen listing received feedback; setupActionBar must run before setTitle can be used because
 * setTitle writes into the toolbar it assigns.
 */
public class FeedbackActivity extends YDActivity {

    /**
     * Assigned in setupActionBar and read by setTitle, so it is null until setupActionBar has run.
     */
    DimmableToolbar mToolbar;
    /**
     * These row widget fields are reassigned for each inflated row in displayFeedback and again by
     * textClicked for the tapped row, so outside those methods they point at whichever row was
     * bound last.
     */
    ImageView feedbackGetterImage;
    TextView feedbackItemTitle;
    TextView feedbackTextClaimer;
    ImageView feedbackGiverImage;
    TextView feedbackDateTimeGiver;
    TextView feedbackGiverName;
    TextView feedbackTextGiver;
    TextView feedbackItemTitleGiver;
    ImageView expandImage;
    ImageView feedbackThumbGetter;
    /**
     * Header counters, written once after all rows are built.
     */
    TextView thumbsuptext;
    TextView thumbsdowntext;
    TextView feedbackGetterName;
    TextView feedbackDateTime;
    RelativeLayout feedbackGetterLayout;
    /**
     * Matched with contains, so any tag holding this text is shown without an emoji prefix.
     */
    private static final String CUSTOM_TAG = "custom";
    /**
     * Session user; isMyProfile is true when its id matches mUser's, and only then can rows be
     * expanded for a reply.
     */
    User mUserMe;
    boolean isMyProfile;
    /**
     * The user whose feedback is shown, taken from the intent extra in init.
     */
    User mUser;
    /**
     * giverDot2 is only looked up and shown in textClicked; displayFeedback never touches it.
     */
    View giverDot;
    View giverDot2;

    /**
     * The layout must be set before init, since init looks up views with findViewById.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        init();
    }

    /**
     * The toolbar's icon acts as back, and the activity title is pushed into the toolbar through
     * the overridden setTitle.
     */
    @Override
    public void setupActionBar(){
        mToolbar = (DimmableToolbar) findViewById(R.id.toolbar);
        mToolbar.setIconAction(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onBackPressed();
            }
        });
        setTitle(getTitle());
    }
    @Override
    public void setTitle(CharSequence title){
        mToolbar.setTitle(title.toString());
    }

    /**
     * Order matters: the toolbar is set up first, loading starts before the request, and the
     * request callbacks are the only place loading stops.
     */
    private void init() {

        setupActionBar();
        startLoading();
        Intent intent = getIntent();
        // The launching intent must carry a serializable User under "UserPostFirst"; without
        // extras this line throws.
        mUser = (User) intent.getExtras().getSerializable("UserPostFirst");
        mUserMe = SessionManager.getInstance().getCurrentUser();
        if (mUser.getId() == mUserMe.getId()) {
            isMyProfile = true;
        } else {
            isMyProfile = false;
        }

        thumbsuptext = (TextView) findViewById(R.id.thumbsuptext);
        thumbsdowntext = (TextView) findViewById(R.id.thumbsdowntext);
        ImageView giverImage = (ImageView) findViewById(R.id.giverImage);
        TextView myname = (TextView) findViewById(R.id.myname);
        TextView joinedText = (TextView) findViewById(R.id.joinedText);
        myname.setText(mUser.getPrivacyName());
        // Three-letter month, two-digit day and four-digit year, formatted in the device's default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
        String thedate = sdf.format(mUser.getCreatedAtDate());
        joinedText.setText(getString(R.string.joined_string) + " " + thedate);
        // Image load failures are swallowed so the rest of the header still shows.
        try {
            ImageUtilsFeedback.loadItemImage(this, mUser.getPictureUrl(), giverImage);
        } catch (Exception e) {

        }
        // Runs asynchronously; on failure no rows are added and the counters keep their layout
        // values.
        ApiClient.getInstance().getFeedbackReceived(mUser.getId(), new Callback<Feedback>() {

            @Override
            public void success(Feedback mresult, Response response) {
                // Sorting happens before display, but rows are inserted at index 0, so the screen
                // shows the sorted order reversed.
                mresult.sortFeedback();
                displayFeedback(getApplicationContext(), mresult);
                stopLoading();

            }

            @Override
            public void failure(RetrofitError error) {
                stopLoading();
            }

        });

        // Tracked immediately, whatever the outcome of the feedback request.
        YDAnalytics.getInstance().trackProfileView(this, "feedback");

    }

    /**
     * Hides the keyboard using the given view's window token, then pins the window to keep it
     * hidden until textClicked switches the mode to always visible.
     */
    private void hideKeyboard(TextView v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Builds one row per item up to getFeedbackCount, adding rows to the top of the container and
     * counting positive and negative items for the header.
     */
    private void displayFeedback(Context context, Feedback mresult) {
        int positive = 0;
        int negative = 0;
        for (int i = 0; i < mresult.getFeedbackCount(); i++) {
            // A null uid becomes empty so the tag set below is never null and getTag().toString()
            // in the send handler cannot fail on it.
            if (mresult.getFeedback().get(i).getUid() == null) {
                mresult.getFeedback().get(i).setUid("");
            }
            // Inflated with no parent; layout params are supplied when the row is added to the
            // container.
            View v =
                    ((LayoutInflater) context.getApplicationContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.feedback_user,
                            null);
            expandImage = (ImageView) v.findViewById(R.id.expandImage);
            feedbackThumbGetter = (ImageView) v.findViewById(R.id.feedbackThumbGetter);
            feedbackGetterImage = (ImageView) v.findViewById(R.id.feedbackGetterImage);

            feedbackGiverImage = (ImageView) v.findViewById(R.id.feedbackGiverImage);
            feedbackItemTitle = (TextView) v.findViewById(R.id.feedbackItemTitle);
            feedbackDateTimeGiver = (TextView) v.findViewById(R.id.feedbackDateTimeGiver);
            feedbackGetterName = (TextView) v.findViewById(R.id.feedbackGetterName);
            feedbackTextClaimer = (TextView) v.findViewById(R.id.feedbackTextClaimer);
            feedbackDateTime = (TextView) v.findViewById(R.id.feedbackDateTime);
            feedbackItemTitleGiver = (TextView) v.findViewById(R.id.feedbackItemTitleGiver);
            feedbackGiverName = (TextView) v.findViewById(R.id.feedbackGiverName);
            giverDot = v.findViewById(R.id.giverDot);
            feedbackTextGiver = (TextView) v.findViewById(R.id.feedbackTextGiver);
            feedbackGetterLayout = (RelativeLayout) v.findViewById(R.id.feedbackGetterLayout);

            // The listener captures this row's view, so a tap works on the right row even after
            // the shared fields move on.
            feedbackGetterLayout.setOnClickListener(textClicked(v));
            // The feedback uid travels on the reply field's tag and is read back when a reply is
            // sent.
            feedbackTextGiver.setTag(mresult.getFeedback().get(i).getUid());

            // A final local is needed because the expandImage field is overwritten on the next
            // loop pass.
            final ImageView rowExpandImage = expandImage;
            feedbackTextGiver.setOnEditorActionListener(new OnEditorActionListener() {
                // Holds the last decision; returning true consumes the editor action.
                boolean _mSend = false;

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // Fires on the Send action or an Enter key-down event.
                    if (actionId == EditorInfo.IME_ACTION_SEND || (event != null
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_DOWN)) {

                        // A blank reply is consumed without sending, so the editor's default
                        // handling does not run.
                        if (v.getText().toString().trim().equals("")
                                || v.getText() == null) {
                            return true;
                        }
                        FeedbackSeen feedbackseen = new FeedbackSeen();
                        feedbackseen.setSeen(true);
                        feedbackseen.setSkipped(false);
                        // The listener is attached to this field, so the lookup on v finds v
                        // itself.
                        TextView feedbackTextGiver = (TextView) v.findViewById(R.id.feedbackTextGiver);
                        feedbackseen.setResponse(feedbackTextGiver.getText().toString());
                        FeedbackActivity.this.hideKeyboard(v);
                        // Disabling the field and hiding the expand icon keep the row from being
                        // reopened or sent twice; the checkmark screen opens before the request
                        // completes, so it appears whatever the outcome.
                        v.setEnabled(false);
                        rowExpandImage.setVisibility(View.INVISIBLE);
                        Intent i = new Intent(getApplicationContext(), CheckmarkActivity.class);
                        startActivity(i);
                        ApiClient.getInstance().feedbackDelivered(feedbackTextGiver.getTag().toString(), feedbackseen,
                                new Callback<FeedbackResult>() {

                                    @Override
                                    public void success(FeedbackResult o, Response response) {
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // Errors are published as events; the row stays disabled
                                        // either way.
                                        EventManager.getInstance().postEvent(new ErrorEvent(error));
                                    }
                                });
                        _mSend = true;
                    } else {
                        _mSend = false;
                    }
                    return _mSend;
                }
            });
            // The response is read before the tag check below, so a row with a
            // response keeps its expanded giver section either way.
            String response = mresult.getFeedback().get(i).getResponse();
            // Unanswered row: the giver section starts collapsed and its date is set to today for
            // the reply being written.
            if (response == null || response.equals("")) {

                // Only on the user's own profile is the expand icon shown and the reply field made
                // focusable.
                if (isMyProfile) {
                    giverDot.setVisibility(View.INVISIBLE);
                    expandImage.setVisibility(View.VISIBLE);
                    feedbackTextClaimer.setFocusable(false);
                    feedbackTextGiver.setFocusable(true);
                    feedbackGiverImage.setVisibility(View.GONE);
                    feedbackItemTitleGiver.setVisibility(View.GONE);
                    feedbackDateTimeGiver.setVisibility(View.GONE);
                    feedbackGiverName.setVisibility(View.GONE);
                    feedbackTextGiver.setVisibility(View.GONE);
                    feedbackDateTimeGiver.setText(dateToday());

                } else {

                    expandImage.setVisibility(View.INVISIBLE);
                    feedbackTextClaimer.setFocusable(false);
                    feedbackTextGiver.setFocusable(false);
                    feedbackGiverImage.setVisibility(View.GONE);
                    feedbackItemTitleGiver.setVisibility(View.GONE);
                    feedbackDateTimeGiver.setVisibility(View.GONE);
                    feedbackGiverName.setVisibility(View.GONE);
                    feedbackTextGiver.setVisibility(View.GONE);
                    giverDot.setVisibility(View.INVISIBLE);
                    feedbackDateTimeGiver.setText(dateToday());
                }
            } else {

                // Answered row: the giver section is fully shown, read-only, and dated with the
                // response time.
                expandImage.setVisibility(View.INVISIBLE);
                feedbackTextClaimer.setFocusable(false);
                feedbackTextGiver.setFocusable(false);
                feedbackGiverImage.setVisibility(View.VISIBLE);
                feedbackItemTitleGiver.setVisibility(View.VISIBLE);
                feedbackDateTimeGiver.setVisibility(View.VISIBLE);
                feedbackGiverName.setVisibility(View.VISIBLE);
                feedbackTextGiver.setVisibility(View.VISIBLE);
                feedbackDateTimeGiver.setText(mresult.getFeedback().get(i).getRespondedAt());
            }
            // A missing claimer photo is ignored so the row still renders.
            try {
                ImageUtilsFeedback.loadItemImage(this, mresult.getFeedback().get(i).getClaimer()
                        .getProfilePhotoUrl(), feedbackGetterImage);
            } catch (Exception e) {

            }

            // Uses the first merchandise entry, so each feedback item needs at least one.
            feedbackItemTitle.setText(mresult.getFeedback().get(i).getMerchandise().get(0).getProperties().getTitle());

            feedbackGetterName.setText(mresult.getFeedback().get(i).getClaimer().getDisplayName());

            feedbackDateTime.setText(mresult.getFeedback().get(i).getCreatedAt());

            // A missing tag is treated as custom: emoji is cleared and a missing response becomes
            // empty so the text below is shown without an emoji prefix.
            if (mresult.getFeedback().get(i).getTag() == null) {
                mresult.getFeedback().get(i).setTag(CUSTOM_TAG);
                mresult.getFeedback().get(i).setEmoji("");
                mresult.getFeedback().get(i).setEmoji("");
                mresult.getFeedback().get(i).setResponse(response == null ? "" : response);

            }
            if (mresult.getFeedback().get(i).getTag().contains(CUSTOM_TAG)) {
                feedbackTextClaimer.setText(mresult.getFeedback().get(i).getMessage());
            } else {

                // Non-custom tags get the emoji prefixed to the message, e.g. an emoji followed by
                // one space and the text.
                feedbackTextClaimer.setText(mresult.getFeedback().get(i).getEmoji() + " "
                        + mresult.getFeedback().get(i).getMessage());

            }
            // Each item counts toward exactly one of the two totals shown in the header.
            if (mresult.getFeedback().get(i).getIsPositive()) {
                positive++;
                feedbackThumbGetter.setImageResource(R.drawable.ic_thumbs_up);

            } else {
                negative++;
                feedbackThumbGetter.setImageResource(R.drawable.ic_thumbs_down);

            }

            try {
                ImageUtilsFeedback.loadItemImage(this, mresult.getFeedback().get(i).getGiver().getProfilePhotoUrl(),
                        feedbackGiverImage);
            } catch (Exception e) {

            }
            feedbackItemTitleGiver.setText(mresult.getFeedback().get(i).getMerchandise().get(0).getProperties()
                    .getTitle());

            feedbackGiverName.setText(mresult.getFeedback().get(i).getGiver().getDisplayName());

            // An empty response stays empty; otherwise the emoji prefix follows the same tag rule
            // as the claimer text.
            feedbackTextGiver.setText(mresult.getFeedback().get(i).getResponse());
            if (feedbackTextGiver.getText().toString().equals("") || feedbackTextGiver.getText() == null) {
            } else {
                if (mresult.getFeedback().get(i).getTag().contains(CUSTOM_TAG)) {
                    feedbackTextGiver.setText(mresult.getFeedback().get(i).getResponse());
                } else {

                    feedbackTextGiver.setText(mresult.getFeedback().get(i).getEmoji() + " "
                            + mresult.getFeedback().get(i).getResponse());
                }

            }
            // Insertion at index 0 means items A, B, C end up shown as C, B, A above anything
            // already in the container.
            ViewGroup insertPoint = (ViewGroup) findViewById(R.id.mainfeedbackcontainer);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            insertPoint.addView(v, 0, new ViewGroup.LayoutParams(layoutParams));

        }
        // Written after the loop, so with an empty list both counters show 0.
        thumbsuptext.setText(String.valueOf(positive));
        thumbsdowntext.setText(String.valueOf(negative));

    }

    /**
     * Full month name, two-digit day and four-digit year in the default locale, used as the date
     * label of a reply being written.
     */
    private String dateToday() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");

        Date today = Calendar.getInstance().getTime();

        String thedate = sdf.format(today);

        return thedate;
    }

    // Expands or collapses the reply area of an unanswered feedback row on the user's own profile
    OnClickListener textClicked(final View layout) {
        // Each tap looks the widgets up again from the captured row and rebinds the shared fields
        // to that row.
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isMyProfile) {
                    expandImage = (ImageView) layout.findViewById(R.id.expandImage);
                    giverDot = layout.findViewById(R.id.giverDot);
                    giverDot2 = layout.findViewById(R.id.giverDot2);
                    feedbackGiverImage = (ImageView) layout.findViewById(R.id.feedbackGiverImage);
                    feedbackItemTitleGiver = (TextView) layout.findViewById(R.id.feedbackItemTitleGiver);
                    feedbackDateTimeGiver = (TextView) layout.findViewById(R.id.feedbackDateTimeGiver);
                    feedbackGiverName = (TextView) layout.findViewById(R.id.feedbackGiverName);
                    feedbackTextGiver = (TextView) layout.findViewById(R.id.feedbackTextGiver);
                    // Only rows whose reply text is empty respond; answered rows ignore taps.
                    if (feedbackTextGiver.getText().toString().equals("") || feedbackTextGiver.getText() == null) {
                        // A GONE giver image marks the row as collapsed, so the tap expands it:
                        // dots and fields shown, minus icon, focus and keyboard on the reply
                        // field.
                        if (feedbackGiverImage.getVisibility() == View.GONE) {
                            giverDot2.setVisibility(View.VISIBLE);
                            giverDot.setVisibility(View.VISIBLE);
                            expandImage.setImageResource(R.drawable.minus);
                            feedbackGiverImage.setVisibility(View.VISIBLE);
                            feedbackItemTitleGiver.setVisibility(View.VISIBLE);
                            feedbackDateTimeGiver.setVisibility(View.VISIBLE);
                            feedbackGiverName.setVisibility(View.VISIBLE);
                            feedbackTextGiver.setVisibility(View.VISIBLE);
                            feedbackTextGiver.setFocusableInTouchMode(true);
                            feedbackTextGiver.requestFocus();
                            if (feedbackTextGiver.requestFocus()) {
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                            feedbackTextGiver.requestFocus();
                            InputMethodManager imm =
                                    (InputMethodManager) FeedbackActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(feedbackTextGiver, InputMethodManager.SHOW_IMPLICIT);

                        } else {
                            // Otherwise the row collapses: keyboard hidden first, plus icon
                            // restored, giver fields gone again.
                            giverDot.setVisibility(View.INVISIBLE);
                            FeedbackActivity.this.hideKeyboard(feedbackTextGiver);
                            expandImage.setImageResource(R.drawable.plus);
                            feedbackGiverImage.setVisibility(View.GONE);
                            feedbackItemTitleGiver.setVisibility(View.GONE);
                            feedbackDateTimeGiver.setVisibility(View.GONE);
                            feedbackGiverName.setVisibility(View.GONE);
                            feedbackTextGiver.setVisibility(View.GONE);

                        }
                    }
                }

            }
        };
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

}
