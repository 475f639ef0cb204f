/*
 * Fills a dialog for a journey Level with either its locked or its unlocked title and subtitle,
 * along with its perks, an action label and its badge image. The level counts as unlocked when the
 * current user's gives count is at least the level's give count. setLevel stores the level and
 * refreshes at once, and refresh reads the current user without checking login state, so a current
 * user is expected by then.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.taxonomy.journey.Level;
import com.fenreria.fenreria.utility.ImageUtils;

public class JourneyLevelDialog extends RelativeLayout {

    Level mLevel;
    TextView mTitle;
    TextView mSubtitle;
    TextView mPerksTitle;
    TextView mPerks;
    TextView mActionButton;
    ImageView mBadge;

    public JourneyLevelDialog(Context context) {
        super(context);
        init();
    }

    public JourneyLevelDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JourneyLevelDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.journey_level_dialog, this);
        mTitle = (TextView)findViewById(R.id.title);
        mSubtitle = (TextView)findViewById(R.id.subtitle);
        mPerksTitle = (TextView)findViewById(R.id.perksTitle);
        mPerks = (TextView)findViewById(R.id.perks);
        mActionButton = (TextView)findViewById(R.id.btnViewOrder);
        mBadge = (ImageView)findViewById(R.id.levelBadge);
    }

    public void setLevel(Level level) {
        mLevel = level;
        refresh();
    }

    private void refresh() {
        // Equality counts as unlocked. For example, a level needing 5 gives is unlocked for a user
        // with exactly 5.
        boolean isUnlocked = SessionManager.getInstance().getCurrentUser().getGivesCount() >= mLevel.getGiveCount();
        mTitle.setText(isUnlocked ? mLevel.getTitleUnlocked() : mLevel.getTitleLocked());
        mSubtitle.setText(isUnlocked ? mLevel.getSubtitleUnlocked() : mLevel.getSubtitleLocked());
        mPerksTitle.setText(mLevel.getPerksTitle());
        mPerks.setText(mLevel.getPerks());
        // Only the title, subtitle and action label change with the state; the perks and badge are
        // the same either way.
        mActionButton.setText(isUnlocked ? R.string.journey_action_unlocked : R.string.journey_action_locked);
        ImageUtils.loadItemImage(getContext(), mLevel.getIconImageUrl(), mBadge);
    }

}
