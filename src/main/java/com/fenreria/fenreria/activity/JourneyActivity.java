/*
 * Shows every visible journey step as a list ordered from the highest give count down, and plays
 * the unlock animation for steps earned since the give count stored on the last visit. onCreate
 * saves the user's current give count at once, builds the step list and a count-to-row lookup, and
 * colours the background by scroll position. onResume scrolls to the first newly earned step.
 * animateNextStep and onStepAnimated then form a chain: each unlock animation posts an event,
 * which raises mStepsUnlocked and starts the next step after a pause. A reached Level interrupts
 * the chain with a sliding dialog whose closing animation resumes it.
 */
package com.fenreria.fenreria.activity;

import android.animation.ArgbEvaluator;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.Settings;
import com.fenreria.fenreria.activity.adapters.JourneyAdapter;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.taxonomy.journey.Increment;
import com.fenreria.fenreria.api.taxonomy.journey.JourneyStep;
import com.fenreria.fenreria.api.taxonomy.journey.Level;
import com.fenreria.fenreria.api.view.JourneyLevelDialog;
import com.fenreria.fenreria.api.view.JourneyStepView;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.JourneyLevelViewClickedEvent;
import com.fenreria.fenreria.utility.events.JourneyStepAnimFinishedEvent;
import com.fenreria.fenreria.views.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for showing the user's journey steps and current level, animating any steps unlocked since the last visit.
 */
public class JourneyActivity extends YDListActivity {
    /**
     * Toolbar
     */
    Toolbar mToolbar;

    /**
     * Adapter for the list
     */
    JourneyAdapter mAdapter;

    /**
     * background of the list
     */
    View mBackground;

    /**
     * Backing Drawable for the background
     */
    GradientDrawable mBackgroundDrawable;

    /**
     * number of given steps unlocked by this activity
     */
    int mStepsToUnlock;

    /**
     * number of given steps unlocked for the user
     */
    int mStepsUnlocked;

    /**
     * All of the visible steps (levels and separators between levels) pulled from {@link com.fenreria.fenreria.api.TaxonomyManager}.
     * Each entry is the give count of its step; its index is the step position used when animating new levels.
     */
    List<Integer> mJourneySteps;

    /**
     * map of give counts to their respective step positions (for animation)
     */
    Map<Integer,Integer> mStepLookup;

    /**
     * color used at the top of the back ground, interpolation depends on location
     */
    final static int TOP_COLOR = 0xff3c2a85;

    /**
     * color used at the bottom of the back ground, interpolation depends on location
     */
    final static int BOT_COLOR =  0xff6854ac;

    /**
     * used for interpolating background color of the screen
     */
    final ArgbEvaluator evaluator = new ArgbEvaluator();

    /**
     * dialog showing when the user advances a level
     */
    private JourneyLevelDialog mLevelDialog;

    /**
     * Slide-in and slide-out animations for mLevelDialog, built together on the first
     * showLevelDialog call. The slide-out also removes the dialog and resumes the unlock chain
     * when it ends.
     */
    private Animation mDialogAnimIn;
    private Animation mDialogAnimOut;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_levelup);
        mBackground = findViewById(R.id.listBackground);

        // Give count saved on the previous visit; the steps above it, up to mStepsToUnlock, are
        // the ones to animate.
        mStepsUnlocked = Settings.getLastJourneyLevel(this,SessionManager.getInstance().getCurrentUser());


        mStepsToUnlock = SessionManager.getInstance().getCurrentUser().getGivesCount();
        // The current count is saved before any animation runs, so leaving mid-animation still
        // counts those steps as seen on the next visit.
        Settings.setLastJourneyLevel(this,SessionManager.getInstance().getCurrentUser(),mStepsToUnlock);

        Level lastLevel = TaxonomyManager.getInstance().getLastLevelToShow();

        // Clamped so the chain stops at the last level shown. For example, 57 gives with a last
        // shown level at 50 animates only up to 50.
        mStepsToUnlock = Math.min(lastLevel.getGiveCount(),mStepsToUnlock);

        int max = TaxonomyManager.getInstance().getMaxJourneyLevel();

        mJourneySteps = new ArrayList<>();
        mStepLookup = new HashMap<>();

        // Walks give counts from the top down, so row 0 holds the highest count. For a visible
        // Increment covering 3 to 5 with max 5, rows 0, 1 and 2 get counts 5, 4 and 3, and i ends
        // at 2. An invisible Increment jumps i to its start, and the i-- below then moves past it.
        int i = max;
        while (i>0){
            JourneyStep step = TaxonomyManager.getInstance().getJourneyStepForLevel(i);
            if (!step.isVisible()){
                if (step instanceof Increment){
                    Increment inc = (Increment)step;
                    i = inc.getGiveCountStart();
                }
            } else {
                if (step instanceof Increment){
                    Increment inc = (Increment)step;
                    for (i = inc.getGiveCountEnd(); i >= inc.getGiveCountStart(); i--){
                        mStepLookup.put(i,mJourneySteps.size());
                        mJourneySteps.add(i);
                    }
                    //the inner loop already stepped below this increment
                    continue;
                } else {
                    mStepLookup.put(i,mJourneySteps.size());
                    mJourneySteps.add(i);
                }
            }
            i--;
        }

        // The adapter gets the previously stored count rather than the current one; onStepAnimated
        // raises it one step at a time through setCurrentGives.
        mAdapter = new JourneyAdapter(this,mJourneySteps,mStepsUnlocked);
        setListAdapter(mAdapter);
        mBackgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{TOP_COLOR,BOT_COLOR});
        // mutate() keeps the colour changes made on every scroll in setListBackground on this
        // drawable's own state.
        mBackgroundDrawable.mutate();
        mBackground.setBackground(mBackgroundDrawable);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                setListBackground(firstVisibleItem,visibleItemCount,totalItemCount);
            }
        });



    }

    @Override
    public void onBackPressed() {
        // While a level dialog is up, Back slides it out instead of leaving; the slide-out's end
        // handler removes it and clears mLevelDialog.
        if (mLevelDialog!=null){
            mLevelDialog.startAnimation(mDialogAnimOut);
        } else{
            super.onBackPressed();
        }
    }

    public void onResume(){
        super.onResume();
        EventManager.getInstance().registerForUpdates(this);


        // Delayed 250 ms so the list has laid out before jumping. The chosen row is the first
        // listed give count from max(1, mStepsUnlocked) up to one below mStepsToUnlock; if none is
        // found, it falls back to the row of that first count, or row 0. With 4 stored, 7 earned,
        // 4 not listed and 5 listed, the row of 5 is selected.
        getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                int nextStep = Math.max(1,mStepsUnlocked);
                int maxGivesToUnlock = mStepsToUnlock;

                Integer firstRow = mStepLookup.get(nextStep);
                int scrollTo = firstRow == null ? 0 : firstRow;
                for (;nextStep<maxGivesToUnlock;nextStep++){
                    if (mStepLookup.containsKey(nextStep)){
                        scrollTo = mStepLookup.get(nextStep);
                        break;
                    }
                }

                getListView().setSelection(scrollTo);
            }
        },250);

        // Starts the chain only when steps were earned since the last visit; the 1250 ms delay
        // comes well after the 250 ms jump above.
        if (mStepsToUnlock>mStepsUnlocked){
            getListView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateNextStep();
                }
            },1250);
        }

    }

    public void onPause(){
        super.onPause();
        // onStepAnimated and onLevelViewClicked receive events only between onResume and onPause.
        EventManager.getInstance().unregisterForUpdates(this);
    }

    @Override
    public void setupActionBar() {
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        // The icon goes through onBackPressed, so an open level dialog is closed first.
        mToolbar.setIconAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Starts unlocking the step one above mStepsUnlocked, or returns once that passes
     * mStepsToUnlock. Calls made after a dialog closes rely on this early return when nothing is
     * left. It disables the list and smooth-scrolls to the step's row. After 500 ms it finds the
     * row's view by its give-count tag and starts its unlock animation. Completion arrives later
     * in onStepAnimated. If the view can't be found or started, the handler re-enables the list
     * and the chain stops.
     */
    private void animateNextStep(){
        final int nextStep = mStepsUnlocked+1;
        if (nextStep > mStepsToUnlock) return;

        getListView().setEnabled(false);
        // nextStep is expected to be a listed give count, since its row comes from the lookup
        // built in onCreate.
        int pos = mStepLookup.get(nextStep);
        scrollToPosition(pos);
        getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    //collect the step view to animate
                    JourneyStepView v = (JourneyStepView)getListView().findViewWithTag(nextStep);
                    //this animation will finish asynchronously
                    v.animateToUnlocked();
                } catch (Exception e){
                    //no ui yet, so let the user touch the list again
                    getListView().setEnabled(true);
                }
            }
        },500);



    }

    /**
     * Places the row half a step height below the list top, except row 0, which goes flush to the
     * top. The 500 ms scroll equals the delay animateNextStep waits before looking up the view.
     */
    private void scrollToPosition(int pos){

        int offset;
        if (pos==0){
            offset = 0;
        } else {
            offset = getResources().getDimensionPixelSize(R.dimen.journey_step_height)/2;
        }
        getListView().smoothScrollToPositionFromTop(pos,offset,500);
    }

    /**
     * Responds to a JourneyStepView finishing its progress animation
     */
    @Subscribe
    public void onStepAnimated(JourneyStepAnimFinishedEvent event){


        //update the number of unlocked steps
        mStepsUnlocked = event.getCompletedLevel();
        // The event's completed level becomes the unlocked count and is passed to the adapter.
        mAdapter.setCurrentGives(mStepsUnlocked);
        //check if the last step was a level-up
        JourneyStep step = TaxonomyManager.getInstance().getJourneyStepForLevel(mStepsUnlocked);
        // A Level pauses the chain. The list is re-enabled for the dialog, and animateNextStep
        // runs again only after the dialog slides out.
        if (step instanceof  Level){
            showLevelDialog((Level)step);
            getListView().setEnabled(true);
        } else if (mStepsUnlocked < mStepsToUnlock){
            getListView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateNextStep();
                }
            },500);
        } else {
            getListView().setEnabled(true);
        }
    }



    /**
     * This activity doesn't need titles
     */
    @Override
    public void setTitle(CharSequence title) {

    }

    /**
     * Defer to {@link com.fenreria.fenreria.views.Toolbar} and implement here. Call from other activities
     * if they need to update the text as well.
     */
    @Override
    public void addCreditsText() {
            mToolbar.addCreditsText();
    }

    @Override
    public void updateCreditText() {
        mToolbar.updateCreditsText();
    }

    @Override
    public void removeCreditsText() {
        mToolbar.removeCreditsText();
    }

    /**
     * update the color of the background list given the scroll point of the list
     */
    private void setListBackground(int pos, int visCount, int maxCount){

        ListView list = getListView();
        View v = list.getChildAt(0);

        // The first visible row's top relative to the padding; it is zero or negative while that
        // row is partly scrolled off.
        int scrollY = v == null ? 0 : v.getTop() - list.getPaddingTop();

        int stepHeight = getResources().getDimensionPixelSize(R.dimen.journey_step_height);

        int totalHeight = maxCount*stepHeight;

        // Approximates the content offset of the viewport's top edge, assuming every row is
        // stepHeight tall. Example: stepHeight 100, 20 rows, first visible row 5 with top at -30
        // gives top 530 and, on a 1000 px screen, bot 1530, so positions 0.265 and 0.765 of the
        // 2000 px total.
        int top = pos*stepHeight - scrollY;

        int bot = top + getResources().getDisplayMetrics().heightPixels;

        float tPos = top/(float)totalHeight;
        float bPos = bot/(float)totalHeight;

        int tColor = interpolateColor(tPos);
        int bColor = interpolateColor(bPos);

        mBackgroundDrawable.setColors(new int[]{tColor,bColor});
        mBackground.setBackground(mBackgroundDrawable);


    }


    /**
     * Linear blend from TOP_COLOR at 0 to BOT_COLOR at 1.
     */
    private int interpolateColor(float pos){
        return (int)evaluator.evaluate(pos,TOP_COLOR,BOT_COLOR);
    }

    /**
     * Respond to a level being clicked in the journey view
     */
    @Subscribe
    public void onLevelViewClicked(JourneyLevelViewClickedEvent event){
        Level l = event.getLevel();
        // Clicking a level row opens the same dialog used for level-ups. Closing it also calls
        // animateNextStep, which returns at once when nothing is left to unlock.
        showLevelDialog(l);
    }



    private void showLevelDialog(Level level){

        // Both animations are built once and reused for every dialog; fillAfter keeps the dialog
        // at its end position after each slide.
        if (mDialogAnimIn==null){
            // Slides in from one parent height below to its resting place.
            mDialogAnimIn = new TranslateAnimation(
                    Animation.ABSOLUTE,0,
                    Animation.ABSOLUTE,0,
                    Animation.RELATIVE_TO_PARENT,1f,
                    Animation.RELATIVE_TO_PARENT,0);
            mDialogAnimIn.setDuration(250);
            mDialogAnimIn.setFillEnabled(true);
            mDialogAnimIn.setFillAfter(true);

            mDialogAnimOut = new TranslateAnimation(
                    Animation.ABSOLUTE,0,
                    Animation.ABSOLUTE,0,
                    Animation.RELATIVE_TO_PARENT,0,
                    Animation.RELATIVE_TO_PARENT,1f);
            mDialogAnimOut.setDuration(250);
            mDialogAnimOut.setFillEnabled(true);
            mDialogAnimOut.setFillAfter(true);
            mDialogAnimOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    //remove dialog
                    ((ViewGroup)findViewById(android.R.id.content)).removeView(mLevelDialog);
                    mLevelDialog = null;
                    // The 500 ms pause then resumes any unlock chain that a level-up interrupted.
                    getListView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animateNextStep();
                        }
                    },500);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });


        }

        final Level dialogLevel = level;
        mLevelDialog = new JourneyLevelDialog(this);
        mLevelDialog.setLevel(level);
        mLevelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A level already reached opens the profile; a level not yet reached just slides
                // the dialog away.
                if (dialogLevel.getGiveCount()<= SessionManager.getInstance().getCurrentUser().getGivesCount()){
                    YDNavController.getInstance().openMyProfile(YDNavController.getInstance().getCurrentActivity());
                } else {
                    mLevelDialog.startAnimation(mDialogAnimOut);
                }

            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Added over the whole content area as a full-size overlay; the slide-out's end handler
        // removes it again.
        addContentView(mLevelDialog,params);
        mLevelDialog.startAnimation(mDialogAnimIn);



    }
}
