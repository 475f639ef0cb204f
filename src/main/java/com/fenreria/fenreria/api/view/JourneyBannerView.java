/*
 * Shows a journey step's banner image and text. The text has the difference between the step's
 * give count and the current user's count formatted into it. setStep stores the step and calls
 * refresh. refresh takes the user's gives count, or 0 when nobody is logged in, and pulls the
 * image URL, text and target count from a Level or Milestone. It formats the difference into the
 * text, then draws the YRD symbol in a custom font and puts the count in bold.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.taxonomy.journey.JourneyStep;
import com.fenreria.fenreria.api.taxonomy.journey.Level;
import com.fenreria.fenreria.api.taxonomy.journey.Milestone;
import com.fenreria.fenreria.utility.FontManager;
import com.fenreria.fenreria.views.CustomTypefaceSpan;

public class JourneyBannerView extends RelativeLayout {

    /**
     * Marker searched for in the banner text; only its first occurrence gets the YRD.ttf font.
     */
    private static final String YRD_SYMBOL = "🕹";
    JourneyStep mStep;
    ImageView mBackground;
    TextView mText;

    public JourneyBannerView(Context context) {
        super(context);
        init();
    }

    public JourneyBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JourneyBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.journey_banner, this);
        mText = (TextView)findViewById(R.id.bannerText);
        mBackground = (ImageView)findViewById(R.id.bannerBackground);
    }

    public void setStep(JourneyStep step) {
        mStep = step;
        refresh();
    }

    public void refresh() {
        String imageUrl = null;
        String text = null;
        int giveCount = 0;
        SessionManager manager = SessionManager.getInstance();
        int currGiveCount = 0;
        if (manager.isUserLoggedIn()) {
            currGiveCount = manager.getCurrentUser().getGivesCount();
        }
        if (mStep instanceof Level) {
            Level level = (Level)mStep;
            imageUrl = level.getBannerImageUrl();
            text = level.getBannerText();
            giveCount = level.getGiveCount();
        } else if (mStep instanceof Milestone) {
            Milestone milestone = (Milestone)mStep;
            imageUrl = milestone.getBannerImageUrl();
            text = milestone.getBannerText();
            giveCount = milestone.getGiveCount();
        } else {
            // A step that is neither a Level nor a Milestone, including null, leaves whatever the
            // banner already showed.
            return;
        }
        ImageLoader.getInstance().displayImage(imageUrl, mBackground);

        // The "%@" placeholder is turned into "%d" so String.format can insert an integer, and
        // Unicode line separators become newlines the TextView breaks on.
        text = text.replace("%@", "%d").replace('\u2028', '\n');
        // For example, a step needing 10 gives with a user at 7 inserts 3. A user past the target
        // gets a negative number.
        text = String.format(text, giveCount - currGiveCount);
        Spannable spannable = new SpannableString(text);
        int start = text.indexOf(YRD_SYMBOL);
        if (start >= 0) {
            Typeface yrdFont = FontManager.getInstance().getFontFromAsset("YRD.ttf");
            // The span runs for the symbol's length in UTF-16 chars, so the whole symbol is
            // covered even if it takes more than one char.
            spannable.setSpan(new CustomTypefaceSpan("sans-serif", yrdFont), start, start + YRD_SYMBOL.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Bolds "3 more" when that phrase appears. Otherwise it bolds the first bare "3" in the
        // text, and nothing if neither is found.
        String number = String.format("%d more", giveCount - currGiveCount);
        start = text.indexOf(number);
        if (start < 0) {
            number = String.format("%d", giveCount - currGiveCount);
            start = text.indexOf(number);
        }
        if (start >= 0) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mText.setText(spannable);
    }

}
