/*
 * Shows a feedback screen where the user rates a completed swap by picking one of a
 * server-supplied set of emojis, then records the rating through ApiClient. The "from_activity"
 * intent extra picks one of two modes. Inbound mode fetches the user's pending feedback deliveries
 * and steps through them with a "k/n" counter. Single-delivery mode takes everything from intent
 * extras. Picking an emoji stores its tag, code and text in fields and enables Done; a tag
 * containing "custom" sends Done to FeedbackCustomActivity, whose result returns through
 * onActivityResult. Every network call is asynchronous and only reports failures, as ErrorEvent
 * posts.
 */
package com.fenreria.fenreria.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.model.Feedback;
import com.fenreria.fenreria.api.model.FeedbackResult;
import com.fenreria.fenreria.api.model.FeedbackSamples;
import com.fenreria.fenreria.api.model.FeedbackSeenFulfillment;
import com.fenreria.fenreria.api.model.FeedbackSkippedFulfillment;
import com.fenreria.fenreria.api.model.FulfillmentResults;
import com.fenreria.fenreria.api.util.PurchaseResult;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.ErrorEvent;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeedbackSendActivity extends YDActivity {

	PurchaseResult purchaseResult;
    String PROFILE_PHOTO_URL = "";
    /**
     * Pending deliveries from the inbound fetch; set only when at least one result arrives, and
     * read by showNextFeedback and feedbackSkipped, so those run only in inbound mode.
     */
    FulfillmentResults feedbackresults;
    ImageView giverImage;
    ImageView claimedItemImage;
    TextView swappingTitle;
    /**
     * Delivery that sendFeedback and the single-delivery calls target; in inbound mode
     * showNextFeedback re-points it at the item on screen each time it runs.
     */
    String deliveryId;
    /**
     * Sent as the feedback's positive flag; Done resets it to true, and the custom screen may
     * override it through its "positive" extra.
     */
    public boolean isPositive = true;
    public boolean isSeen = true;
    /**
     * Tag, emoji and text of the selected emoji, filled by clickEmoji; a custom screen result
     * replaces emojiText before sending.
     */
    public String emojiTag;
    public String emojiCode;
    public String emojiText;

    Button btnDone;
    /**
     * Gate for both Done listeners; false until an emoji is touched, and false again after each
     * showNextFeedback.
     */
    private boolean doneEnabled = false;
    /**
     * Background alpha values on the 0 to 255 scale that Drawable.setAlpha uses; 50 dims the
     * button to show it is inactive.
     */
    private static final int BUTTON_ENABLED_TRANSPARENCY = 255;
    private static final int BUTTON_DISABLED_TRANSPARENCY = 50;
    /**
     * One-based position of the item just rated, parsed back out of the counter text.
     */
    int mIndexToShow = 0;
    private String TAG_SKIPPED = "skipped";
    View mBundleView;
    View mBorder;
    ImageView mGiverImage;
    /**
     * Substring of an emoji tag that marks it as needing the free-text custom screen.
     */
    private static final String CUSTOM_TAG = "custom";

    TextView titleTopText;
    
    /**
     * Request code matched in onActivityResult to pick out results from FeedbackCustomActivity.
     */
    static final int REQUEST_BUNDLE = 2600;
    /**
     * Selects inbound mode (false) or single-delivery mode (true), both for the Done listeners and
     * for onActivityResult.
     */
    private boolean isFromActivity;

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
    	super.onCreate( savedInstanceState );
        // The layout must be set before init, because init looks up every view by id.
        setContentView(R.layout.activity_feedback_send);
        init();
    }
    
    private void init(){
    	giverImage = (ImageView)findViewById(R.id.giverImage);
    	claimedItemImage = (ImageView)findViewById(R.id.claimedItemImage);
    	swappingTitle = (TextView)findViewById(R.id.swappingTitle);
    	// Boolean.valueOf gives true only for "true" in any letter case, so a missing or different
    	// value selects inbound mode.
    	if (getIntent().getStringExtra("from_activity") == null){
    		isFromActivity = false;
    	}
    	else {
    		isFromActivity = Boolean.valueOf(getIntent().getStringExtra("from_activity"));
    	}

    	if (!isFromActivity){
    		isFromActivity = false;

    	// Inbound mode fetches the current user's pending feedback deliveries; the screen is
    	// filled in only when the response arrives.
    	ApiClient.getInstance().getInboundFulfillmentsFeedback(SessionManager.getInstance().getCurrentUser(), new Callback<FulfillmentResults>() {
            @Override
            public void success(final FulfillmentResults mresult, Response response) {
            	// With an empty result list nothing is set up, so Done and close get no listeners
            	// and the screen stays idle.
            	if (mresult.getResults().size()>0){
            		feedbackresults = mresult;
            		// Starts on the first delivery; the counter "1/n" is the only record of the
            		// current position, and showNextFeedback and feedbackSkipped parse it back.
            		deliveryId = mresult.getResults().get(0).getDeliveryId();
            		TextView recCountText = (TextView)findViewById(R.id.recCountText);
            		recCountText.setText("1/"+((mresult.getResults().size())));
        			// The title names the first item and counts the rest, e.g. three items give
        			// "... and 2 other items with ..." followed by the giver's privacy name.
        			if (mresult.getResults().get(0).getItems().size() > 1){
            		swappingTitle.setText("How was swapping \n" + mresult.getResults().get(0).getItems().get(0).getTitle() + " and " + (mresult.getResults().get(0).getItems().size() - 1) +" other items with " + mresult.getResults().get(0).getGiver().getPrivacyName() +"?");
            		} 
        			else {
                		swappingTitle.setText("How was swapping \n" + mresult.getResults().get(0).getItems().get(0).getTitle() +  " with " + mresult.getResults().get(0).getGiver().getPrivacyName() +"?");
                		}
        			// An exception while getting the URL, such as from an empty photo list, is
        			// swallowed and leaves that image unset.
        			try {
        				ImageLoader.getInstance().displayImage( mresult.getResults().get(0).getGiver().getPictureUrl(), giverImage);
        			}
        			catch (Exception e){        				
        			}
        			try {
        				ImageLoader.getInstance().displayImage( mresult.getResults().get(0).getItems().get(0).getPhotoUrls().get(0), claimedItemImage);
        			}
        			catch (Exception e){        				
        			}
        			
        			
        			// This local shadows the field btnDone; both refer to the same view.
        			final Button btnDone = (Button)findViewById(R.id.btnDone);
                	btnDone.setOnClickListener(new View.OnClickListener() {
                	        @Override
                	        public void onClick(View v) {
                	            // With doneEnabled false nothing happens; the unbraced if takes
                	            // the whole if/else below as its body.
                	            if (doneEnabled)
                	            	if (isEmojiCustom)
                	            	{
                        	    		Intent i = new Intent(getApplicationContext(), FeedbackCustomActivity.class);
	                        	    	i.putExtra("giverURL", mresult.getResults().get(0).getGiver().getPictureUrl());
	                        	    	i.putExtra("claimerURL", mresult.getResults().get(0).getClaimer().getPictureUrl());
	                        	    	i.putExtra("claimerName", mresult.getResults().get(0).getClaimer().getPrivacyName());
	                        	    	i.putExtra("swappingTitle", swappingTitle.getText());
	                        	    	startActivityForResult(i, REQUEST_BUNDLE);
                	            		}
                	            	else
                	            	{
                	            		// showNextFeedback must run before sendFeedback: it points
                	            		// deliveryId at the item being rated, marks it seen and
                	            		// then advances the display, so sendFeedback still targets
                	            		// the rated item.
                	            		isPositive = true;
                	            		showNextFeedback();
                	            		sendFeedback();
                	            	}
                	        }
                	});
        			
            		ImageView closeView = (ImageView)findViewById(R.id.closeView);
            		closeView.setOnClickListener(new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				// Closing skips this delivery and every later one, then finishes.
            				feedbackSkipped();
            			}
            		});		
            		
            	}
            }

            @Override
            public void failure(RetrofitError error) {
            	// Fetch failures are only reported as an ErrorEvent; the screen stays without
            	// data.
            	EventManager.getInstance().postEvent(new ErrorEvent(error));
            }

        });
    	}
    	else	{ // from activity
    		isFromActivity = true;
    		//populate screen
    		// Get delivery_id from intent bundle
    		deliveryId = getIntent().getStringExtra("delivery_id");
    		// The counter bar is hidden because only one delivery is shown; INVISIBLE keeps its
    		// space in the layout.
    		RelativeLayout topLayout2 = (RelativeLayout)findViewById(R.id.topLayout);
    		topLayout2.setVisibility(View.INVISIBLE);
    		try {
    			ImageLoader.getInstance().displayImage( getIntent().getStringExtra("getter_photo_url"), giverImage);
    		}
    		catch (Exception e){        				
    		}
    		try {
    			ImageLoader.getInstance().displayImage( getIntent().getStringExtra("item_photo_url"), claimedItemImage);
    		}
    		catch (Exception e){        				
    		}
    		// item_count arrives as a string; Integer.valueOf throws NumberFormatException if it
    		// is missing or not a decimal number.
    		if (Integer.valueOf(getIntent().getStringExtra("item_count"))>1){
        		swappingTitle.setText("How was swapping \n" + getIntent().getStringExtra("item_title") + " and " + (Integer.valueOf(getIntent().getStringExtra("item_count")) - 1) +" other items with " + getIntent().getStringExtra("getter_name") +"?");
        		} 
			else {
        		swappingTitle.setText("How was swapping \n" + getIntent().getStringExtra("item_title") +  " with " + getIntent().getStringExtra("getter_name") +"?");
        		}
			
			final Button btnDone = (Button)findViewById(R.id.btnDone);
        	btnDone.setOnClickListener(new View.OnClickListener() {
        	        @Override
        	        public void onClick(View v) {
    	            	if (!doneEnabled) return;
    	            	if (isEmojiCustom)
    	            	{
            	    		Intent i = new Intent(getApplicationContext(), FeedbackCustomActivity.class);
                    	    	i.putExtra("giverURL", getIntent().getStringExtra("getter_photo_url"));
                    	    	i.putExtra("claimerURL", getIntent().getStringExtra("item_photo_url"));
                    	    	i.putExtra("claimerName", getIntent().getStringExtra("getter_name"));
                    	    	i.putExtra("swappingTitle", swappingTitle.getText());
                    	    	startActivityForResult(i, REQUEST_BUNDLE);
    	            		}
    	            	else
    	            	{
    	            		// Marks the delivery seen, sends the feedback, opens TrackActivity and
    	            		// closes this screen; the queued network calls continue after finish.
    	            		isPositive = true;
    	            		feedbackDeliveredFulfillmentFromActivity();
        	            	sendFeedback();
    	            		if (isFromActivity){
    	            			refreshTrackActivity();
    	            		}
    	            		finish();
    	            	}
        	        }
        	});
			
			
    		ImageView closeView = (ImageView)findViewById(R.id.closeView);
    		closeView.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				feedbackSkippedFromActivity();
    			}
    		});		
    			
    	}
        // These lookups run after the branch so that disableDoneButton below has a button; in
        // inbound mode the listeners are attached later, when the fetch returns.
        btnDone = (Button)findViewById(R.id.btnDone);
        mBundleView = findViewById(R.id.itemImageGrid);
        mBorder = findViewById(R.id.border);
        
        mGiverImage = (ImageView)findViewById(R.id.giverImage);
        titleTopText = (TextView) findViewById(R.id.motivationTitle1);

        disableDoneButton();
        
        // Emojis load independently of the delivery fetch, and either may finish first.
        getEmojis();

    }
    
    /**
     * Reads the counter "k/n" and sends a skipped flag for indices k-1 through n-1 inclusive, that
     * is, the current delivery and every one after it. For "2/5" that is indices 1 to 4, four
     * calls. finish runs right after the calls are queued, without waiting for replies.
     */
    private void feedbackSkipped(){
    	TextView recCountText = (TextView)findViewById(R.id.recCountText);
        final String[] eachone = recCountText.getText().toString().split("/");
        int startIndex = Integer.valueOf(eachone[0]) -1;
        int endIndex = Integer.valueOf(eachone[1]) -1;
        int i = startIndex;
        while ((i<endIndex) || (i==endIndex)){
	        FeedbackSkippedFulfillment feedbackseen = new FeedbackSkippedFulfillment();
	        feedbackseen.setFeedbackPromptSkipped(true);
	        ApiClient.getInstance().feedbackDeliveredFulfillmentSkipped(feedbackresults.getResults().get(i).getDeliveryId(), feedbackseen, new Callback<Feedback>() {
	            @Override
	            public void success(Feedback o, Response response) {
	
	            }
	
	            @Override
	            public void failure(RetrofitError error) {
	            	EventManager.getInstance().postEvent(new ErrorEvent(error));
	            }
	
	        });
	        i++;
        }
        finish();
    }
    /**
     * Single-delivery counterpart: flags the one delivery from the intent as skipped and closes
     * without waiting.
     */
    private void feedbackSkippedFromActivity(){
        FeedbackSkippedFulfillment feedbackseen = new FeedbackSkippedFulfillment();
        feedbackseen.setFeedbackPromptSkipped(true);
        ApiClient.getInstance().feedbackDeliveredFulfillmentSkipped(deliveryId, feedbackseen, new Callback<Feedback>() {
            @Override
            public void success(Feedback o, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {
            	EventManager.getInstance().postEvent(new ErrorEvent(error));
            }

        });
        finish();
    }
    /**
     * Marks the delivery at index as having shown its feedback prompt; the id goes both into the
     * call argument and into the body. Success is ignored.
     */
    private void feedbackDeliveredFulfillment(int index)
    {
        FeedbackSeenFulfillment feedbackseen = new FeedbackSeenFulfillment();
        feedbackseen.setFeedbackPromptSeen(true);
        feedbackseen.setDeliveryUid(feedbackresults.getResults().get(index).getDeliveryId());
        ApiClient.getInstance().feedbackDeliveredFulfillment(feedbackresults.getResults().get(index).getDeliveryId(), feedbackseen, new Callback<Feedback>() {
            @Override
            public void success(Feedback o, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {
            	EventManager.getInstance().postEvent(new ErrorEvent(error));
            }

        });
    }
    /**
     * Same as feedbackDeliveredFulfillment, but for the deliveryId taken from the intent.
     */
    private void feedbackDeliveredFulfillmentFromActivity()
    {
        FeedbackSeenFulfillment feedbackseen = new FeedbackSeenFulfillment();
        feedbackseen.setFeedbackPromptSeen(true);
        feedbackseen.setDeliveryUid(deliveryId);
        ApiClient.getInstance().feedbackDeliveredFulfillment(deliveryId, feedbackseen, new Callback<Feedback>() {
            @Override
            public void success(Feedback o, Response response) {
            	Log.i("INFO", "");

            }

            @Override
            public void failure(RetrofitError error) {
            	EventManager.getInstance().postEvent(new ErrorEvent(error));
            }

        });
    }
    
    /**
     * Builds a Feedback from deliveryId, the selected emoji fields and isPositive as they stand at
     * call time, so callers must set those first; the reply is ignored.
     */
    private void sendFeedback(){
    	Feedback newFeedback = new Feedback();
    	newFeedback.setDeliveryUid(deliveryId);
    	newFeedback.setTag(emojiTag);
    	newFeedback.setEmoji(emojiCode);
    	newFeedback.setMessage(emojiText);
    	newFeedback.setIsPositive(isPositive);
    	
    	ApiClient.getInstance().createFeedback(newFeedback, new Callback<FeedbackResult>() {
            @Override
            public void success(FeedbackResult feedback, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            	EventManager.getInstance().postEvent(new ErrorEvent(error));
            }

        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed result from the custom screen is handled; a cancel leaves the selection
        // and Done state as they were.
        if (REQUEST_BUNDLE == requestCode && RESULT_OK == resultCode) {
        	// The custom text replaces the emoji's own text, and positive defaults to true when
        	// the extra is absent; the emoji tag and code stay from the earlier selection.
        	emojiText = data.getStringExtra("text");
            isPositive = data.getBooleanExtra("positive", true);
            if (isFromActivity){
	        	feedbackDeliveredFulfillmentFromActivity();
	            sendFeedback();
	            refreshTrackActivity();
	        	finish();
            }
            else {
		    	// As with Done: showNextFeedback sets deliveryId to the item on screen, marks it
		    	// seen and shows the next one or finishes.
		    	showNextFeedback();
	        	sendFeedback();
            }
        }
    }
    /**
     * Opens TrackActivity from the application context; every caller finishes this screen right
     * after.
     */
    private void refreshTrackActivity(){
		Intent i = new Intent(getApplicationContext(), TrackActivity.class);
		startActivity(i);

    }
    /**
     * Fetches the emoji choices and builds one touchable row per entry in emojiContainer.
     */
    private void getEmojis(){
    	
        ApiClient.getInstance().getFeedbackEmojis(new Callback<FeedbackSamples>() {
            @Override
            public void success(final FeedbackSamples mresult, Response response) {
            	ArrayList<String> feedbackResults = mresult.getResults();
            	processEmojis(feedbackResults);
            }

            @Override
            public void failure(RetrofitError error) {
            	EventManager.getInstance().postEvent(new ErrorEvent(error));
            }

        });
    	
    }

    /**
     * Every insert goes to index 0, so the final order is the reverse of the insert order. For
     * entries A, B, C the spacer goes in first, then C, B, A, leaving A, B, C on top and the
     * spacer last. Gson parses untyped list elements as LinkedTreeMap, hence the cast; each entry
     * needs emoji, text and tag keys.
     */
    private void processEmojis(ArrayList arraylist){
        // invisible spacer view first, then the emojis in reverse order
    	displayPadding(this);

        for(int i=arraylist.size() -1;i >= 0; i--){
        	LinkedTreeMap<String, Object> eachEmoji =  (LinkedTreeMap<String, Object>)arraylist.get(i);
        	displayEmoji(this,eachEmoji.get("emoji").toString(),eachEmoji.get("text").toString(),eachEmoji.get("tag").toString());
        }

    }
    /**
     * Adds an invisible, zero-height copy of the emoji row that takes no touches, as padding at
     * the end of the list.
     */
    private void displayPadding(Context context) {
        LayoutInflater vi = (LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View v = vi.inflate(R.layout.emoji_layout, null);
        TextView code = (TextView)v.findViewById(R.id.emojiImage);
        TextView text = (TextView)v.findViewById(R.id.emojiText);
        LinearLayout emojiButton = (LinearLayout)v.findViewById(R.id.emojiButton);
        
        code.setVisibility(View.INVISIBLE);
        code.setHeight(0);
        text.setVisibility(View.INVISIBLE);
        text.setHeight(0);
        emojiButton.setVisibility(View.INVISIBLE);
        
        ViewGroup insertPoint = (ViewGroup) findViewById(R.id.emojiContainer);
        
        LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(0, 0);
   	 	
        paramsLinear.width = LinearLayout.LayoutParams.MATCH_PARENT;
        paramsLinear.height = LinearLayout.LayoutParams.WRAP_CONTENT;
    	
        
        
        
        // The params are copied into plain ViewGroup.LayoutParams, so only width and height carry
        // over: full container width and wrapped height.
        insertPoint.addView(v, 0, new ViewGroup.LayoutParams(paramsLinear));
    }
    /**
     * Builds one emoji row; the tag is stored on the text view, where clickEmoji reads it back.
     */
    private void displayEmoji(Context context, String emojiCode, String emojiText, String emojiTag) {
        LayoutInflater vi = (LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View v = vi.inflate(R.layout.emoji_layout, null);
        
        TextView code = (TextView)v.findViewById(R.id.emojiImage);
        code.setText(emojiCode);
        
        TextView text = (TextView)v.findViewById(R.id.emojiText);
        text.setText(emojiText);
        text.setTag(emojiTag);
        
        final LinearLayout emojiButton = (LinearLayout)v.findViewById(R.id.emojiButton);
        // setPadding takes raw pixels, not dp, so the 15 above and below varies in size with
        // screen density.
        emojiButton.setPadding(0, 15, 0, 15);
        // Any touch event, not just a tap, selects the row; returning true consumes the event, so
        // down, move and up each rerun the selection.
        emojiButton.setOnTouchListener(new View.OnTouchListener(){
        	@Override                  
        	 public boolean onTouch(View arg0, MotionEvent arg1) {         
        		// Order matters: Done is enabled, every highlight is cleared, then this row is
        		// highlighted and its values recorded.
        		enableDoneButton();
        			FeedbackSendActivity.this.deselectAllEmojiButtons();
        			emojiButton.setBackgroundResource(R.drawable.edit_text_border_blue);
        			FeedbackSendActivity.this.clickEmoji(emojiButton);
        			
        			return true;
        	 }
		});
        
        
        ViewGroup insertPoint = (ViewGroup) findViewById(R.id.emojiContainer);
        
        LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(0, 0);
   	 	
        paramsLinear.width = LinearLayout.LayoutParams.MATCH_PARENT;
        paramsLinear.height = LinearLayout.LayoutParams.WRAP_CONTENT;
    	
        
        
        
        insertPoint.addView(v, 0, new ViewGroup.LayoutParams(paramsLinear));
    }
    public boolean isEmojiCustom;
    /**
     * Needs btnDone to have been looked up; init calls it only after the field is set.
     */
    private void disableDoneButton() {
        doneEnabled = false;
        btnDone.getBackground().setAlpha(BUTTON_DISABLED_TRANSPARENCY);
    }
    
    private void enableDoneButton() {
        doneEnabled = true;
        btnDone.getBackground().setAlpha(BUTTON_ENABLED_TRANSPARENCY);
    }
    
    /**
     * Clears the background of each direct child of emojiContainer that is a LinearLayout; nested
     * views are not visited.
     */
    private void deselectAllEmojiButtons(){
    	ViewGroup rootView = (ViewGroup)findViewById(R.id.emojiContainer);
    	 int childCount = rootView.getChildCount();
    	 for (int i = 0; i < childCount; i ++) {

    	 View child = rootView.getChildAt(i);

    	      if (child instanceof LinearLayout) {
    	           child.setBackgroundResource(0);
    	           child.invalidate();
    	           rootView.invalidate();
    	           	           
    	      }

    	  }
    }
    
    /**
     * Copies the row's tag, text and emoji into the fields sendFeedback reads, and relabels Done
     * as Next for custom tags.
     */
    private void clickEmoji(ViewGroup layout){
    	
    	 TextView text = (TextView)layout.findViewById(R.id.emojiText);
    	 TextView image = (TextView)layout.findViewById(R.id.emojiImage);
    	 emojiTag = text.getTag().toString();
    	 emojiText = text.getText().toString();
    	 emojiCode = image.getText().toString();
    	 
    	// contains, not equals, so any tag with "custom" anywhere in it takes the custom path.
    	if(text.getTag().toString().contains(CUSTOM_TAG)){
    		btnDone.setText(getResources().getString(R.string.button_next));
    		btnDone.invalidate();
    		isEmojiCustom = true;

    	} else
    	{
            btnDone.setText(getResources().getString(R.string.button_done));
            btnDone.invalidate();
            isEmojiCustom =  false;
    	}
    	
    }
    
    private void setMotivationTitle(Spanned titleText) {
        titleTopText.setText(titleText);
    }
    /**
     * Advances inbound mode by one item. With "3/5" and 5 results, stripping "/5" gives 3, so
     * deliveryId points at index 2 and that delivery is marked seen. If 3 equalled the size the
     * activity would finish; here the counter becomes "4/5" and index 3 is shown. Selection and
     * Done are reset first, so the next item needs a fresh pick.
     */
    private void showNextFeedback(){
		deselectAllEmojiButtons();
		disableDoneButton();

        TextView recCountText = (TextView)findViewById(R.id.recCountText);
        // A local lookup of the same view as the field giverImage, which it shadows.
        ImageView giverImage = (ImageView)findViewById(R.id.giverImage);
        // The counter must read "k/n" with n equal to the current result count; otherwise the
        // slash survives and Integer.valueOf throws NumberFormatException.
        mIndexToShow = Integer.valueOf((recCountText.getText().toString()).replace("/"+feedbackresults.getResults().size(), ""));
        deliveryId =  feedbackresults.getResults().get(mIndexToShow-1).getDeliveryId();

        feedbackDeliveredFulfillment(mIndexToShow-1);
    	if (mIndexToShow ==  feedbackresults.getResults().size()){

    		// finish does not stop the caller: sendFeedback still runs after this returns.
    		finish();
    		
    	}
    	else {
    		recCountText.setText((mIndexToShow+1)+"/"+(feedbackresults.getResults().size()));
    		if ( feedbackresults.getResults().get(mIndexToShow).getItems().size() > 1){
    			swappingTitle.setText("How was swapping \n" +  feedbackresults.getResults().get(mIndexToShow).getItems().get(0).getTitle() + " and " +  (feedbackresults.getResults().get(mIndexToShow).getItems().size() - 1) +" other items with " +  feedbackresults.getResults().get(mIndexToShow).getGiver().getPrivacyName() +"?");
    		} 
			else {
				swappingTitle.setText("How was swapping \n" +  feedbackresults.getResults().get(mIndexToShow).getItems().get(0).getTitle() +  " with " +  feedbackresults.getResults().get(mIndexToShow).getGiver().getPrivacyName() +"?");
    		}
    		
        	//process images
			try {
        		// If getting a URL throws, the previous item's image stays in place.
        		ImageLoader.getInstance().displayImage( feedbackresults.getResults().get(mIndexToShow).getItems().get(0).getPhotoUrls().get(0), claimedItemImage);
				}
			catch (Exception e){
			}
			try {
        		ImageLoader.getInstance().displayImage( feedbackresults.getResults().get(mIndexToShow).getGiver().getPictureUrl(), giverImage);
				}
			catch (Exception e){        				
			}
    	}
   	
    }
}
