package com.fenreria.fenreria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.model.Motivation;
import com.fenreria.fenreria.api.model.MotivationDelivResults;
import com.fenreria.fenreria.api.model.MotivationSeen;
import com.fenreria.fenreria.api.model.MotivationsUnseen;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows a batch of unseen motivations one at a time and reports each to the server as accepted
 * (Done) or skipped (close).
 */
public class MotivationReceivedActivity extends YDActivity {

    private String TAG_ACCEPTED = "accepted";
    private String TAG_SKIPPED = "skipped";
    private static final String CUSTOM_TAG = "custom";
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motivation_custom_received);
        Intent intent = getIntent();
        // The launching intent must carry a Serializable MotivationsUnseen under "mresult"; there
        // is no fallback if it is absent.
        MotivationsUnseen mresult = (MotivationsUnseen) intent.getExtras().getSerializable("mresult");
        init(mresult);
    }

    private void init(final MotivationsUnseen mresult){
        final View mLayout = findViewById(R.id.mainLayout);
        // Drawable alpha runs from 0 to 255, so 100 leaves the background about 39% opaque.
        mLayout.getBackground().setAlpha(100);
        List<Motivation> motivations = mresult.getMotivations();
        TextView msgItemText = (TextView)findViewById(R.id.msgItemText);
        final TextView txtCustomMsg = (TextView)findViewById(R.id.txtCustomMsg);
        TextView recCountText = (TextView)findViewById(R.id.recCountText);
        TextView msgTitle = (TextView)findViewById(R.id.msgTitle);
        ImageView giverImage = (ImageView)findViewById(R.id.giverImage);
        TextView emojiImage = (TextView)findViewById(R.id.emojiImage);
        TextView emojiText = (TextView)findViewById(R.id.emojiText);
        // The counter text "index/size" is the only record of which motivation is on screen.
        // showNextMotivation and motivationSkipped parse it back, so its format must stay "k/n".
        // Index 0 is read directly, so the list must hold at least one motivation.
        recCountText.setText("1/" + motivations.size());
        msgTitle.setText(motivations.get(0).getDelivery().getClaimer().getDisplayName() + " can't wait to receive your" );
        msgItemText.setText(motivations.get(0).getDelivery().getDisplayTitle() + "!");
        ImageLoader.getInstance().displayImage(motivations.get(0).getDelivery().getClaimer().getProfilePhotoUrl(), giverImage);
        // A tag containing "custom" shows the message as free text; any other tag shows the emoji
        // with the message as its caption.
        if(motivations.get(0).getTag().toString().contains(CUSTOM_TAG)){
            final String customMsg = motivations.get(0).getMessage();
            txtCustomMsg.setText(customMsg);
            txtCustomMsg.setVisibility(View.VISIBLE);
            emojiImage.setVisibility(View.GONE);
            emojiText.setVisibility(View.GONE);
        }else{
            emojiText.setText(motivations.get(0).getMessage());
            emojiImage.setText(motivations.get(0).getEmoji());
            txtCustomMsg.setVisibility(View.GONE);
            emojiImage.setVisibility(View.VISIBLE);
            emojiText.setVisibility(View.VISIBLE);
        }

        Button btnDone = (Button)findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Done accepts the motivation on screen and then moves to the next one.
                showNextMotivation(mresult);
            }
        });

        ImageView closeView = (ImageView)findViewById(R.id.closeView);
        closeView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Close skips the motivation on screen and every one after it.
                motivationSkipped(mresult);
            }
        });
    }

    /**
     * Reports the motivation on screen as accepted, then shows the next one, or closes after the
     * last.
     */
    private void showNextMotivation(MotivationsUnseen mresult){
        List<Motivation> motivations = mresult.getMotivations();
        TextView msgItemText = (TextView)findViewById(R.id.msgItemText);
        TextView txtCustomMsg = (TextView)findViewById(R.id.txtCustomMsg);
        TextView recCountText = (TextView)findViewById(R.id.recCountText);
        TextView msgTitle = (TextView)findViewById(R.id.msgTitle);
        ImageView giverImage = (ImageView)findViewById(R.id.giverImage);
        TextView emojiImage = (TextView)findViewById(R.id.emojiImage);
        TextView emojiText = (TextView)findViewById(R.id.emojiText);

        // This recovers the 1-based position from the counter, e.g. "2/5" minus "/5" leaves "2".
        int mIndexToShow = Integer.valueOf(recCountText.getText().toString().replace("/" + motivations.size(),""));
        // The position is 1-based, so "2/5" reports list index 1. The value of mIndexToShow, here
        // 2, is then the 0-based index of the next motivation, shown as "3/5".
        motivationAccepted(mresult,mIndexToShow-1);
        // At "n/n" the last motivation has just been reported, so the screen closes.
        if(mIndexToShow == motivations.size()){
            finish();
        }else{
            recCountText.setText((mIndexToShow+1) +"/" + motivations.size());
            msgTitle.setText(motivations.get(mIndexToShow).getDelivery().getClaimer().getDisplayName() + " can't wait to receive your" );
            msgItemText.setText(motivations.get(mIndexToShow).getDelivery().getDisplayTitle() + "!");
            ImageLoader.getInstance().displayImage(motivations.get(mIndexToShow).getDelivery().getClaimer().getProfilePhotoUrl(), giverImage);
            if(motivations.get(mIndexToShow).getTag().toString().contains(CUSTOM_TAG)){
                txtCustomMsg.setText(motivations.get(mIndexToShow).getMessage());
                txtCustomMsg.setVisibility(View.VISIBLE);
                emojiImage.setVisibility(View.GONE);
                emojiText.setVisibility(View.GONE);
            }else{
                emojiText.setText(motivations.get(mIndexToShow).getMessage());
                emojiImage.setText(motivations.get(mIndexToShow).getEmoji());
                txtCustomMsg.setVisibility(View.GONE);
                emojiImage.setVisibility(View.VISIBLE);
                emojiText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends an "accepted" report for the motivation at the 0-based index; the outcome is ignored.
     */
    private void motivationAccepted(final MotivationsUnseen mresult, int index)
    {
        final MotivationSeen m = new MotivationSeen();
        final List<Motivation> motivations = mresult.getMotivations();
        String motivation_uid = motivations.get(index).getUid();
        String acceptOrSkip  = TAG_ACCEPTED;
        ApiClient.getInstance().motivationDelivered(motivation_uid, acceptOrSkip, new Callback<MotivationDelivResults>() {
            @Override
            public void success(MotivationDelivResults motivationSeen, Response response) {
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }

        });
    }
    /**
     * Marks the motivation on screen and all later ones as skipped, then closes. Earlier ones were
     * already reported as accepted through Done.
     */
    private void motivationSkipped(final MotivationsUnseen mresult){
        final MotivationSeen m = new MotivationSeen();
        final List<Motivation> motivations = mresult.getMotivations();
        TextView recCountText = (TextView) findViewById(R.id.recCountText);
        String[] eachone = recCountText.getText().toString().split("/");
        int startIndex = Integer.valueOf(eachone[0]);
        int endIndex = Integer.valueOf(eachone[1]);
        // This runs i from startIndex-1 through endIndex-1 inclusive. For "2/5" it reports indices
        // 1 to 4.
        for(int i=startIndex-1;i<(endIndex-1) || i==(endIndex-1);i++){
            String motivation_uid = motivations.get(i).getUid();
            String acceptOrSkip  = TAG_SKIPPED;
            ApiClient.getInstance().motivationDelivered(motivation_uid, acceptOrSkip, new Callback<MotivationDelivResults>() {
                @Override
                public void success(MotivationDelivResults motivationSeen, Response response) {
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                }

            });
        }
        // finish() runs as soon as the requests are queued, without waiting for their callbacks.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * With back disabled, the screen can only be left through Done or close, which are the paths
     * that report each motivation.
     */
    @Override
    public void onBackPressed() {
       //override back pressed to not close screen
    }

}
