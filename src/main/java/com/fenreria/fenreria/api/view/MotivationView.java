/*
 * Lets a user pick a reaction emoji for received items and keeps the choice in public fields. init
 * inflates the layout, dims the done button and asks ApiClient for the emoji list. On success,
 * processEmojis adds one row per emoji to the emoji container; on failure, an ErrorEvent is
 * posted. Tapping a row highlights it, brightens the done button and stores its tag, text and
 * code, and a tag containing custom switches the button label. setInvoice fills the title and
 * giver image from an invoice's first posting and records the giver, title and item count.
 */
package com.fenreria.fenreria.api.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.CheckmarkActivity;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.util.Invoice;
import com.fenreria.fenreria.api.util.MotivationsResult;
import com.fenreria.fenreria.api.util.PurchaseResult;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.utility.events.ErrorEvent;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MotivationView extends RelativeLayout {

    protected Button btnMotivation;
    Button btnDone;
    public boolean isEmojiCustom;
    View mBundleView;
    View mBorder;
    String PROFILE_PHOTO_URL = "";
    ImageView mGiverImage;
    TextView titleTopText;
    PurchaseResult purchaseResult;

    private static final String CUSTOM_TAG = "custom";
    private static final int BUTTON_ENABLED_TRANSPARENCY = 255;
    private static final int BUTTON_DISABLED_TRANSPARENCY = 50;
    public String GiverImage;
    public String GiverName;
    public String PostTitle;
    public int ItemCount;
    public String emojiTag;
    public String emojiText;
    public String emojiCode;

    public MotivationView(Context context) {
        super(context);
        init();
    }

    public MotivationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MotivationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.activity_motivation_send, this);
        mBundleView = findViewById(R.id.itemImageGrid);
        mBorder = findViewById(R.id.border);
        mGiverImage = (ImageView) findViewById(R.id.giverImage);
        titleTopText = (TextView) findViewById(R.id.motivationTitle1);
        btnDone = (Button) findViewById(R.id.btnDone);
        // The button starts dimmed until an emoji is picked. getEmojis runs asynchronously, so the
        // rows arrive after construction.
        disableDoneButton();
        getEmojis();
    }

    /**
     * Only the background's alpha changes, 50 of 255 here and 255 when enabled; the button's
     * enabled state is left as it is.
     */
    private void disableDoneButton() {
        btnDone.getBackground().setAlpha(BUTTON_DISABLED_TRANSPARENCY);
    }

    private void enableDoneButton() {
        btnDone.getBackground().setAlpha(BUTTON_ENABLED_TRANSPARENCY);
    }

    public void setPurchaseResult(PurchaseResult result) {
        purchaseResult = result;
    }

    public void setPhotoURL(String url) {
        PROFILE_PHOTO_URL = url;
    }

    public String getPhotoURL() {
        return PROFILE_PHOTO_URL;
    }

    private void endPurchase() {
        YDNavController.getInstance().openInboundFulfillments();

        Intent intent = new Intent(getContext(), CheckmarkActivity.class);
        getContext().startActivity(intent);

        Activity activity = (Activity) HomeActivity.mContext;
        activity.finish();
    }

    private void getEmojis() {
        ApiClient.getInstance().getMotivationEmojis(new Callback<MotivationsResult>() {
            @Override
            public void success(MotivationsResult result, Response response) {
                ArrayList<String> motivationResults = result.getResults();
                processEmojis(motivationResults);
            }

            @Override
            public void failure(RetrofitError error) {
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });
    }

    /**
     * Each result is a gson LinkedTreeMap with emoji, text and tag keys. If a key is absent, get
     * returns null and the toString call throws.
     */
    @SuppressWarnings("unchecked")
    private void processEmojis(ArrayList emojis) {
        displayPadding(getContext());

        // The padding row goes in first, and each emoji is inserted at index 0 while walking
        // backwards. The rows therefore keep the server's order with the padding last: for a, b, c
        // the container goes P, then c P, then b c P, then a b c P.
        for (int i = emojis.size() -1; i>=0; i--) {
            LinkedTreeMap<String, Object> eachEmoji = (LinkedTreeMap) emojis.get(i);

            displayEmoji(getContext(), eachEmoji.get("emoji").toString(), eachEmoji.get("text").toString(),
                         eachEmoji.get("tag").toString());
        }
    }

    /**
     * Adds an invisible row of the same emoji layout, with zero-height texts and no click handler,
     * as spacing after the emoji rows.
     */
    private void displayPadding(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getApplicationContext()
                                                         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.emoji_layout, null);
        TextView code = (TextView) v.findViewById(R.id.emojiImage);
        TextView text = (TextView) v.findViewById(R.id.emojiText);
        LinearLayout emojiButton = (LinearLayout) v.findViewById(R.id.emojiButton);

        code.setVisibility(View.INVISIBLE);
        code.setHeight(0);
        text.setVisibility(View.INVISIBLE);
        text.setHeight(0);

        emojiButton.setVisibility(View.INVISIBLE);

        ViewGroup insertPoint = (ViewGroup) findViewById(R.id.emojiContainer);
        // The params start at 0 by 0, are then set to full width and wrapped height, and are
        // copied into a plain ViewGroup.LayoutParams, which carries only the width and height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        insertPoint.addView(v, 0, new ViewGroup.LayoutParams(layoutParams));
    }

    private void displayEmoji(Context context, String emojiCode, String emojiText, String emojiTag) {
        LayoutInflater inflater = (LayoutInflater)context.getApplicationContext()
                                                         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.emoji_layout, null);
        TextView code = (TextView) v.findViewById(R.id.emojiImage);
        code.setText(emojiCode);
        TextView text = (TextView) v.findViewById(R.id.emojiText);
        text.setText(emojiText);
        // The tag carries the emoji's server tag, which clickEmoji reads back to tell custom
        // emojis apart.
        text.setTag(emojiTag);

        LinearLayout emojiButton = (LinearLayout) v.findViewById(R.id.emojiButton);
        // The 15 is vertical padding in raw pixels, not dp.
        emojiButton.setPadding(0, 15, 0, 15);
        emojiButton.setOnClickListener(emojiClicked(emojiButton));

        ViewGroup insertPoint = (ViewGroup) findViewById(R.id.emojiContainer);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        insertPoint.addView(v, 0, new ViewGroup.LayoutParams(layoutParams));

    }

    /**
     * Each row gets its own listener bound to its layout. The order is: clear every highlight,
     * then highlight this row, then record the choice.
     */
    View.OnClickListener emojiClicked(final ViewGroup layout) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableDoneButton();
                deselectAllEmojiButtons();
                layout.setBackgroundResource(R.drawable.edit_text_border_blue);
                clickEmoji(layout);
            }
        };
    }

    private void clickEmoji(ViewGroup layout) {
        TextView text = (TextView) layout.findViewById(R.id.emojiText);
        TextView image = (TextView) layout.findViewById(R.id.emojiImage);

        // These public fields hold the latest selection, and each tap overwrites all three.
        emojiTag = text.getTag().toString();
        emojiText = text.getText().toString();
        emojiCode = image.getText().toString();

        // Matches by substring, so any tag containing custom, such as custom_1, sets isEmojiCustom
        // and shows the next label instead of done.
        if (text.getTag().toString().contains(CUSTOM_TAG)) {
            btnDone.setText(getResources().getString(R.string.button_next));
            btnDone.invalidate();
            isEmojiCustom = true;
        } else {
            btnDone.setText(getResources().getString(R.string.button_done));
            btnDone.invalidate();
            isEmojiCustom = false;
        }
    }

    /**
     * Clears the background of each direct child of the container that is a LinearLayout; other
     * children keep theirs.
     */
    private void deselectAllEmojiButtons() {
        ViewGroup rootView = (ViewGroup) findViewById(R.id.emojiContainer);
        // go through the emoji_layout views in the container and reset the background
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View child = rootView.getChildAt(i);

            if (child instanceof LinearLayout) {
                child.setBackgroundResource(0);
                child.invalidate();
                rootView.invalidate();
            }
        }
    }

    private void setMotivationTitle(Spanned titleText) {
        titleTopText.setText(titleText);
    }

    // escapes user-provided text before it is inserted into HTML markup
    private static String escapeHtml(String value) {
        // Null becomes the literal text null rather than an exception.
        return value == null ? "null" : TextUtils.htmlEncode(value);
    }

    /**
     * Reads the first item uid, so the invoice needs at least one. The title names the first
     * posting and counts the rest; for example, 3 uids give "and 2 other items".
     */
    public void setInvoice(Invoice invoice) {
        List<String> itemUids = invoice.getItemUids();

        Posting post = DataStore.getInstance().getPosting(itemUids.get(0));
        Spanned text;
        if (itemUids.size() > 1) {
            // Html.fromHtml treats the newline as plain whitespace, so the title does not break
            // there; only the bold tag shapes the text.
            text = Html.fromHtml(
                    "Show " + escapeHtml(post.getGiver().getPrivacyName()) + " why you're excited \n for your " +
                    "<b>" + escapeHtml(post.getTitle()) + "</b> and " + (itemUids.size() - 1) + " other items!");
            setMotivationTitle(text);
        } else {
            post = DataStore.getInstance().getPosting(itemUids.get(0));
            text = Html.fromHtml(
                    "Show " + escapeHtml(post.getGiver().getPrivacyName()) + " why you're excited \n for your " +
                    "<b>" + escapeHtml(post.getTitle()) + "</b>!");
            setMotivationTitle(text);
        }

        // Whichever branch ran, post is the first item's posting, so the giver and title recorded
        // below come from it.
        User giver = post.getGiver();
        ImageUtils.loadItemImage(getContext(), giver.getPictureUrl(), mGiverImage);

        setGiverImage(giver.getPictureUrl());
        setGiverName(giver.getPrivacyName());
        setPostTitle(post.getTitle());
        setItemCount(itemUids.size());
    }

    private void setGiverImage(String url) {
        GiverImage = url;
    }

    private void setGiverName (String name) {
        GiverName = name;
    }

    private void setPostTitle (String title) {
        PostTitle = title;
    }

    private void setItemCount (int count) {
        ItemCount = count;
    }
}
