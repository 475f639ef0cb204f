/*
 * Shows one step of a journey by picking an increment, level or milestone child view from the type
 * of step that the TaxonomyManager singleton returns for a level number. setLevel looks up the
 * step, shows only the matching child, sets the connector lines and passes the met flag down.
 * animateToUnlocked forwards to that same child, so it needs setLevel to run first.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.taxonomy.journey.Increment;
import com.fenreria.fenreria.api.taxonomy.journey.JourneyStep;
import com.fenreria.fenreria.api.taxonomy.journey.Level;
import com.fenreria.fenreria.api.taxonomy.journey.Milestone;

public class JourneyStepView extends FrameLayout {

    private JourneyIncrementView mIncrementView;

    private JourneyMilestoneView mMilestoneView;

    private JourneyLevelView mLevelView;

    private View mTopConnector;

    private View mBotConnector;

    private JourneyStep mStep;

    public JourneyStepView(Context context) {
        super(context);
        init();
    }

    public JourneyStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JourneyStepView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every child and both connectors start hidden, so nothing shows until setLevel runs.
     */
    private void init() {
        inflate(getContext(), R.layout.journey_step, this);
        mTopConnector = findViewById(R.id.connectorTop);
        mTopConnector.setVisibility(View.INVISIBLE);
        mBotConnector = findViewById(R.id.connectorBottom);
        mBotConnector.setVisibility(View.INVISIBLE);
        mIncrementView = (JourneyIncrementView) findViewById(R.id.incrementView);
        mIncrementView.setVisibility(View.GONE);
        mMilestoneView = (JourneyMilestoneView) findViewById(R.id.milestoneView);
        mMilestoneView.setVisibility(View.GONE);
        mLevelView = (JourneyLevelView) findViewById(R.id.levelView);
        mLevelView.setVisibility(View.GONE);
    }

    public void setLevel(int level, boolean met) {
        mStep = TaxonomyManager.getInstance().getJourneyStepForLevel(level);
        // The bottom connector shows above level 1 and the top one below the max level. With a max
        // of 10, level 1 shows only the top, level 5 shows both and level 10 shows only the
        // bottom.
        boolean shouldShowBot = level > 1;
        boolean shouldShowTop = level < TaxonomyManager.getInstance().getMaxJourneyLevel();
        mTopConnector.setVisibility(shouldShowTop ? View.VISIBLE : View.INVISIBLE);
        mBotConnector.setVisibility(shouldShowBot ? View.VISIBLE : View.INVISIBLE);

        if (mStep instanceof Increment) {
            mIncrementView.setVisibility(View.VISIBLE);
            mMilestoneView.setVisibility(View.GONE);
            mLevelView.setVisibility(View.GONE);
            mIncrementView.setStepLevel(level, met);
        } else if (mStep instanceof Level) {
            mIncrementView.setVisibility(View.GONE);
            mMilestoneView.setVisibility(View.GONE);
            mLevelView.setVisibility(View.VISIBLE);
            mLevelView.setLevel((Level) mStep, met);
        } else {
            mIncrementView.setVisibility(View.GONE);
            mMilestoneView.setVisibility(View.VISIBLE);
            mLevelView.setVisibility(View.GONE);
            mMilestoneView.setLevel((Milestone) mStep, met);
        }
    }

    public void animateToUnlocked() {
        // Dispatches on the step saved by setLevel, so it reaches the same child that setLevel
        // made visible.
        if (mStep instanceof Increment) {
            mIncrementView.animateToUnlocked();
        } else if (mStep instanceof Level) {
            mLevelView.animateToUnlocked();
        } else {
            mMilestoneView.animateToUnlocked();
        }
    }

}
