/*
 * A header bar that inflates a fixed layout into itself and finds its home icon, title text and
 * credits display by id on every call instead of caching them. Each public method looks up its
 * widget and does nothing if that id is absent. The credits display shows the session's current
 * value. Clicking it lays a full-screen popup over the current activity; the popup unrolls from
 * the top, and a tap on it fades it out and then removes it.
 */
package com.fenreria.fenreria.views;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.YDActivity;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.controllers.YDNavController;

@SuppressWarnings("ConstantConditions")
public class Toolbar extends RelativeLayout {
    public Toolbar(final Context context) {
        super(context);
        init();
    }

    public Toolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Toolbar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setTitle(@StringRes int resId) {
        // Resolves the string resource and passes it to the String overload, so an unknown id
        // throws from getString instead of being ignored.
        setTitle(getResources().getString(resId));
    }

    public void setTitle(String title) {
        TextView tv = getTitleWidget();
        if (tv != null) {
            tv.setText(title);
        }
    }

    /**
     * Shows the credits view, fills it from the session and sets its click listener. Calling this
     * again replaces the listener and builds new animation objects.
     */
    public void addCreditsText() {
        PriceView pv = getCreditsWidget();
        if (pv != null) {
            pv.setVisibility(VISIBLE);

            updateCreditsText();

            // Scales the height from 0 to full over 250 ms, pivoting at the horizontal centre and
            // the top edge, so the popup unrolls downward. The fill flags hold the first frame
            // before the animation starts and the last frame after it ends.
            final Animation in = new ScaleAnimation(1f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, 0f);
            in.setDuration(250);
            in.setFillEnabled(true);
            in.setFillBefore(true);
            in.setFillAfter(true);

            // Fades from opaque to transparent over 125 ms. fillAfter keeps the popup invisible
            // until the end listener below detaches it.
            final Animation out = new AlphaAnimation(1, 0);
            out.setDuration(125);
            out.setFillEnabled(true);
            out.setFillBefore(true);
            out.setFillAfter(true);

            pv.setVisibility(VISIBLE);
            pv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The activity is looked up at click time, not when the listener is built, so
                    // the popup goes onto whichever screen is current.
                    YDActivity current = YDNavController.getInstance().getCurrentActivity();
                    final YRDPopup popUp = new YRDPopup(current);
                    // MATCH_PARENT in both directions makes the popup cover the activity's
                    // content, so it catches every tap.
                    current.addContentView(popUp, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // The fade animation is shared by all clicks, so its listener is replaced on
                    // each click to remove that click's popup. The popup's parent must still be a
                    // ViewGroup when the fade ends.
                    out.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(final Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            ((ViewGroup) popUp.getParent()).removeView(popUp);
                        }

                        @Override
                        public void onAnimationRepeat(final Animation animation) {
                        }
                    });
                    popUp.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            popUp.startAnimation(out);
                        }
                    });
                    popUp.startAnimation(in);
                }
            });
        }
    }

    public void updateCreditsText() {
        PriceView pv = getCreditsWidget();
        if (pv != null) {
            // Reads the session value fresh on each call, so callers run this to refresh the
            // display after the value changes.
            pv.setValue(SessionManager.getInstance().getCurrentYRD());
        }
    }

    public void removeCreditsText() {
        PriceView pv = getCreditsWidget();
        if (pv != null) {
            // GONE also frees the view's space in the layout. The click listener stays attached.
            pv.setVisibility(GONE);
        }
    }

    public void setIconAction(OnClickListener clickListener) {
        View v = getIconWidget();
        if (v != null) {
            v.setOnClickListener(clickListener);
        }
    }

    /* ############################################################ Protected Methods */

    protected void init() {
        // Every constructor calls this, and the id lookups below rely on the inflated children
        // being attached to this view.
        inflate(getContext(), R.layout.actionbar_default, this);
    }

    /**
     * Each getter returns null if the layout has no view with that id. Because they are protected,
     * a subclass can point them at other views.
     */
    protected View getIconWidget() {
        return this.findViewById(R.id.homeButton);
    }

    protected TextView getTitleWidget() {
        return (TextView) this.findViewById(R.id.title);
    }

    protected PriceView getCreditsWidget() {
        return (PriceView) this.findViewById(R.id.userCredits);
    }
}
