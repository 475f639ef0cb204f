/*
 * Fetches the user's unseen feedback from the server and steps through it one entry at a time,
 * marking each entry as seen when it is dismissed. init starts the hearts animation and requests
 * the list. On success with at least one entry it binds the views and renders entry 0; on an empty
 * list or a failure it finishes. The counter text "k/n" doubles as the position: showNextFeedback
 * parses k from it, reports entry k-1 through feedbackDelivered, then either finishes after the
 * last entry or renders entry k.
 */
package com.fenreria.fenreria.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.model.Feedback;
import com.fenreria.fenreria.api.model.FeedbackResult;
import com.fenreria.fenreria.api.model.FeedbackSeen;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.FeedbackHeartsAnimation;
import com.fenreria.fenreria.utility.events.ErrorEvent;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows the unseen feedback the user has received, one entry at a time.
 */
public class FeedbackReceivedActivity extends YDActivity {

	ImageView claimerImage;
	/**
	 * Set by showNextFeedback to the 1-based position parsed from the counter, which is also the
	 * 0-based index of the next entry to show.
	 */
	int mIndexToShow;
	List<Feedback> feedback;
	TextView msgItemText,txtCustomMsg, recCountText, msgTitle,claimerName,emojiImage,emojiText;
	/**
	 * Tag value treated as custom feedback; matching uses contains, so any tag holding this text,
	 * such as custom_1, takes the custom branch.
	 */
	private static final String CUSTOM_TAG = "custom";
	RelativeLayout topLayout;
	Button btnDone;
    private FeedbackHeartsAnimation mLayout;
    ImageView thumbsImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback_custom_received);
		init();
	}

	private void init() {
		if (SessionManager.getInstance().isUserAnonymous()) {
			finish();
		}
		topLayout = (RelativeLayout) findViewById(R.id.topLayout);
		topLayout.setVisibility(View.INVISIBLE);
        mLayout= (FeedbackHeartsAnimation) findViewById( R.id.heartsview );
        // The hearts animation starts before the request, so it runs while the list loads.
        mLayout.startAnimation();

		// The callback looks up its views by id only once the list is known to be non-empty.
		ApiClient.getInstance().getFeedbackUnseen(new retrofit.Callback<Feedback>() {
			@Override
			public void success(Feedback mresult, Response response) {
				if (mresult.getFeedback().size() > 0) {
					feedback = mresult.getFeedback();
					msgItemText = (TextView) findViewById(R.id.msgItemText);
					txtCustomMsg = (TextView) findViewById(R.id.txtCustomMsg);
					recCountText = (TextView) findViewById(R.id.recCountText);
					msgTitle = (TextView) findViewById(R.id.msgTitle);
					claimerImage = (ImageView) findViewById(R.id.claimerImage);
					thumbsImage = (ImageView) findViewById(R.id.thumbsImage);
					emojiImage = (TextView) findViewById(R.id.emojiImage);
					emojiText = (TextView) findViewById(R.id.emojiText);
					claimerName = (TextView) findViewById(R.id.claimerName);
					btnDone = (Button) findViewById(R.id.btnDone);
					// The counter starts at "1/n"; showNextFeedback reads the current position
					// back from this text, so it must keep the "k/n" form.
					recCountText.setText("1" + "/" + feedback.size());
					try {
						ImageLoader.getInstance().displayImage(feedback.get(0).getClaimer().getProfilePhotoUrl(), claimerImage);
					} catch (Exception e) {
						// ignore failures loading the photo
					}
					// fill in defaults for missing fields
					if (feedback.get(0).getTag() == null) {
						// A missing tag becomes custom, so untagged feedback is rendered by the
						// custom branch below.
						feedback.get(0).setTag(CUSTOM_TAG);
					}
					if (feedback.get(0).getEmoji() == null) {
						feedback.get(0).setEmoji("");
					}
					if (feedback.get(0).getUid() == null) {
						feedback.get(0).setUid("");
					}
					// Custom feedback shows a thumb icon. For this first entry only, it puts the
					// message in emojiImage at 15 dip and sets the Done label to awesome or okay
					// by polarity; later custom entries use txtCustomMsg instead.
					if (feedback.get(0).getTag().toString().contains(CUSTOM_TAG)) {
						if(feedback.get(0).getIsPositive()){
							thumbsImage.setVisibility(View.VISIBLE);
							thumbsImage.setImageResource(R.drawable.thumbs_up_button_copy);
							btnDone.setText(getString(R.string.button_awesome));
							// Only the first merchandise item's title is named in the sentence.
							claimerName.setText(feedback.get(0).getClaimer().getDisplayName() +
									" is grateful for your \n"+feedback.get(0).getMerchandise().get(0).getProperties().getTitle());
						} else{
							thumbsImage.setVisibility(View.VISIBLE);
							thumbsImage.setImageResource(R.drawable.thumbs_down_icon);
							btnDone.setText(getString(R.string.button_okay));
							claimerName.setText(feedback.get(0).getClaimer().getDisplayName() +
									" gave you a thumbs down for your \n"+feedback.get(0).getMerchandise().get(0).getProperties().getTitle());
						}
						emojiImage.setText(feedback.get(0).getMessage());
						emojiImage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
						emojiImage.setVisibility(View.VISIBLE);
						emojiText.setVisibility(View.VISIBLE);
					}
					else {
						// Emoji feedback hides the thumb but keeps its space (INVISIBLE), shows
						// the message at 24 dip with the emoji beside it, and removes the custom
						// message view.
						emojiText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
						thumbsImage.setVisibility(View.INVISIBLE);
						emojiText.setText(feedback.get(0).getMessage());
						emojiImage.setText(feedback.get(0).getEmoji());
						txtCustomMsg.setVisibility(View.GONE);
						emojiText.setVisibility(View.VISIBLE);
						emojiImage.setVisibility(View.VISIBLE);
						if(feedback.get(0).getIsPositive()){
							claimerName.setText(feedback.get(0).getClaimer().getDisplayName() +
									 " is grateful for your \n"+feedback.get(0).getMerchandise().get(0).getProperties().getTitle());
						} else {
							claimerName.setText(feedback.get(0).getClaimer().getDisplayName() +
									" gave you a thumbs down for your \n"+feedback.get(0).getMerchandise().get(0).getProperties().getTitle());
						}
					}
					// Each tap advances the list; this one listener serves every entry.
					btnDone.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showNextFeedback();
						}
					});
				} else {
					// An empty list closes the activity at once without showing anything.
					finish();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// A failed request is reported through EventManager and the activity closes.
				EventManager.getInstance().postEvent(new ErrorEvent(error));
				finish();
			}
		});
	}

	private void showNextFeedback() {
		TextView recCountText=(TextView) findViewById(R.id.recCountText);
		// Example: with 5 entries and the counter reading "2/5", removing "/5" leaves "2", so
		// entry 1 is marked seen and entry 2 is shown with the counter set to "3/5". At "5/5",
		// entry 4 is marked and the activity finishes.
		mIndexToShow=Integer.valueOf(recCountText.getText().toString().replace("/"+feedback.size(), ""));
		feedbackDelivered(mIndexToShow-1);

		if(mIndexToShow==feedback.size())
			finish();
		else
		{
			recCountText.setText((mIndexToShow+1)+"/"+feedback.size());
			try{
				ImageLoader.getInstance().displayImage(feedback.get(mIndexToShow).getClaimer().getProfilePhotoUrl(), claimerImage);
			}
			catch(Exception e){
				// ignore failures loading the photo
			}
			// fill in defaults for missing fields
			if(feedback.get(mIndexToShow).getTag()==null)
				feedback.get(mIndexToShow).setTag(CUSTOM_TAG);
			if(feedback.get(mIndexToShow).getEmoji()==null)
				feedback.get(mIndexToShow).setEmoji("");
			if(feedback.get(mIndexToShow).getUid()==null)
				feedback.get(mIndexToShow).setUid("");
			// Uses the same defaults and custom/emoji split as the first entry, but custom
			// messages now go into txtCustomMsg while the emoji views are removed, and the Done
			// label stays as set for the first entry.
			if(feedback.get(mIndexToShow).getTag().toString().contains(CUSTOM_TAG)){
				if(feedback.get(mIndexToShow).getIsPositive()){
					thumbsImage.setVisibility(View.VISIBLE);
					thumbsImage.setImageResource(R.drawable.thumbs_up_button_copy);
				} else{
					thumbsImage.setVisibility(View.VISIBLE);
					thumbsImage.setImageResource(R.drawable.thumbs_down_icon);
				}
				txtCustomMsg.setText(feedback.get(mIndexToShow).getMessage());
				txtCustomMsg.setVisibility(View.VISIBLE);
				emojiImage.setVisibility(View.GONE);
				emojiText.setVisibility(View.GONE);
				// The conditional picks the grateful or thumbs-down wording from the entry's
				// polarity, followed by its first merchandise title.
				claimerName.setText(feedback.get(mIndexToShow).getClaimer().getDisplayName() +
						(feedback.get(mIndexToShow).getIsPositive() ? " is grateful for your \n" : " gave you a thumbs down for your \n")
						+feedback.get(mIndexToShow).getMerchandise().get(0).getProperties().getTitle());

			}
			else{
				thumbsImage.setVisibility(View.INVISIBLE);
				emojiText.setText(feedback.get(mIndexToShow).getMessage());
				emojiImage.setText(feedback.get(mIndexToShow).getEmoji());
				txtCustomMsg.setVisibility(View.GONE);
				emojiImage.setVisibility(View.VISIBLE);
				emojiText.setVisibility(View.VISIBLE);
				claimerName.setText(feedback.get(mIndexToShow).getClaimer().getDisplayName() +
						(feedback.get(mIndexToShow).getIsPositive() ? " is grateful for your \n" : " gave you a thumbs down for your \n")
						+feedback.get(mIndexToShow).getMerchandise().get(0).getProperties().getTitle());

			}
		}
	}

	// marks the feedback at the given index as seen on the server
	private void feedbackDelivered(int index){
		FeedbackSeen feedbackseen=new FeedbackSeen();
		// Marks the entry as seen and not skipped; the request runs asynchronously and the list
		// advances without waiting for it.
		feedbackseen.setSeen(true);
		feedbackseen.setSkipped(false);
		ApiClient.getInstance().feedbackDelivered(feedback.get(index).getUid(), feedbackseen, new retrofit.Callback<FeedbackResult>() {
			@Override
			public void success(FeedbackResult o, Response response) {
			}

			@Override
			public void failure(RetrofitError error) {
				// Failures are only reported; the activity stays open and the entry is not
				// retried.
				EventManager.getInstance().postEvent(new ErrorEvent(error));
			}
		});
	}

	@Override
	public void onResume() {
		// Only forwards to the superclass; unlike the custom feedback screen, this activity does
		// not register with EventManager.
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * The empty body swallows the back key, so the user leaves only by working through the list
	 * with Done.
	 */
	@Override
	public void onBackPressed() {

	}

}
