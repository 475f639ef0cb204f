/*
 * Shows the signed-in user's referral link and lets them share it by clipboard, SMS, email,
 * Twitter or Facebook. onCreate reads the link once into referralUrl, shows it, and sends every
 * button tap to onClick, which picks a channel by view id. Facebook sharing runs through a
 * FacebookShareFragment that is added without a container. A loading indicator stays up until the
 * fragment reports completion, an error or a cancel through the IFacebookShareListener callbacks.
 * The header image URL is rewritten so it asks for a width equal to the screen width.
 */
package com.fenreria.fenreria.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.activity.fragments.FacebookShareFragment;
import com.fenreria.fenreria.activity.fragments.IFacebookShareListener;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.views.Toolbar;

public class InviteActivity extends YDActivity implements View.OnClickListener, IFacebookShareListener {

    private static final String TAG_FACEBOOK_SHARE = "Facebook";

    /**
     * Read once from the session user in onCreate and reused by the SMS, email, Twitter and
     * Facebook shares.
     */
    private String referralUrl;

    /**
     * Non-null only while a Facebook share is running; it blocks a second share and decides
     * whether activity results are forwarded.
     */
    private FacebookShareFragment fbFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setIconAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        setReferralImage();

        User user = SessionManager.getInstance().getCurrentUser();
        referralUrl = user.getReferralUrl();

        TextView tv = (TextView) findViewById(R.id.userUrl);
        tv.setText(referralUrl);
        tv.setOnClickListener(this);

        findViewById(R.id.inviteEmail).setOnClickListener(this);
        findViewById(R.id.inviteFacebook).setOnClickListener(this);
        findViewById(R.id.inviteTwitter).setOnClickListener(this);
        findViewById(R.id.inviteText).setOnClickListener(this);

        YDAnalytics.getInstance().trackProfileView(
                FenreriaApp.getAppContext(),
                "invite_friends");
    }

    private void setReferralImage() {
        ImageView iv = (ImageView) findViewById(R.id.imageView);
        String originalUrl = TaxonomyManager.getInstance().getInviteBackgroundURL();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Finds the second-to-last slash and inserts a width segment there, so the URL must
        // contain at least two slashes. For example, "a/b/c/d.png" on a 720-pixel screen gives
        // root "a/b" and path "c/d.png", and the final URL becomes "a/b/w_720/c/d.png".
        int index = originalUrl.lastIndexOf("/", (originalUrl.lastIndexOf("/") - 1));
        String root = originalUrl.substring(0, index);
        String path = originalUrl.substring(index + 1);

        String finalUrl = String.format("%s/w_%d/%s", root, screenWidth, path);

        Log.d ("Invite", String.format("Final URL: %s", finalUrl));

        ImageLoader.getInstance().displayImage(finalUrl, iv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userUrl: {
                ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                // Reads the link again from the session user rather than from referralUrl; both
                // come from the same user object.
                ClipData clip = ClipData.newPlainText("Share URL", SessionManager.getInstance().getCurrentUser().getReferralUrl());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, R.string.clipboard, Toast.LENGTH_SHORT).show();
            }
                break;
            case R.id.inviteText: {
                // An smsto: URI with no number opens messaging without a recipient, and the text
                // goes in the sms_body extra.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                i.putExtra("sms_body", String.format("%s %s", TaxonomyManager.getInstance().getInviteSMSCopy(), this.referralUrl));
                startActivity(i);
            }
                break;
            case R.id.inviteFacebook: {
                startFacebookShare();
            }
                break;
            case R.id.inviteTwitter: {
                sendTweet();
            }
                break;
            case R.id.inviteEmail: {
                Intent i = new Intent(Intent.ACTION_SENDTO);
                // Subject and body are URI-encoded so that spaces, ampersands or equals signs in
                // the copy cannot split the mailto query.
                String uriText = String.format(
                        "mailto:?subject=%s&body=%s",
                        Uri.encode(getResources().getString(R.string.invite_email_subject)),
                        Uri.encode(String.format("%s %s", TaxonomyManager.getInstance().getInviteEmailCopy(), this.referralUrl)));
                i.setData(Uri.parse(uriText));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.invite_email_chooser)));
            }
                break;
        }
    }

    private void sendTweet() {
        // Opens the Twitter web intent with ACTION_VIEW, and both parameters are encoded for the
        // same reason as the email link.
        String tweetUrl = String.format(
                "https://twitter.com/intent/tweet?text=%s&url=%s",
                Uri.encode(TaxonomyManager.getInstance().getInviteTwitterCopy()),
                Uri.encode(referralUrl));
        Uri uri = Uri.parse(tweetUrl);

        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards results only while a share fragment exists, so the fragment sees the results of
        // screens it launched.
        if (fbFragment != null)
            fbFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * All three share callbacks end the same way: the fragment is removed and the loading
     * indicator is hidden.
     */
    public void onShareComplete(Bundle data) {
        stopFacebookShare();
    }

    public void onShareError(Exception error, Bundle data) {
        stopFacebookShare();
    }

    public void onShareCancelled() {
        stopFacebookShare();
    }

    private void startFacebookShare() {
        if (fbFragment == null) {
            fbFragment = FacebookShareFragment.newInstance(referralUrl, this);
            // startLoading here is balanced by stopLoading in stopFacebookShare, which runs on
            // every callback outcome.
            getSupportFragmentManager().beginTransaction().add(fbFragment, TAG_FACEBOOK_SHARE).commit();
            startLoading();
        }
    }

    private void stopFacebookShare() {
        if (fbFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fbFragment).commit();
            stopLoading();
            // Cleared last so the next tap can start a new share.
            fbFragment = null;
        }
    }
}
