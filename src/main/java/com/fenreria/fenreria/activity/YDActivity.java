/*
 * Serves as the base activity for the app, wiring a custom action bar on every setContentView and
 * tracking whether the activity is active. It also registers itself with YDNavController as the
 * current activity on resume. Subclasses use it for a header credits display and its popup, a
 * full-screen loading overlay that swallows touches, and a set of error-dialog overloads.
 * Login-style activity results are routed back to the nav controller's pending intent.
 */
package com.fenreria.fenreria.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloudinary.utils.StringUtils;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.controllers.YDError;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.views.PriceView;
import com.fenreria.fenreria.views.YRDPopup;

@Instrumented
public class YDActivity extends FragmentActivity implements View.OnTouchListener, TraceFieldInterface {
	/**
	 * Holds the trace supplied through _nr_setTrace, which is required by TraceFieldInterface.
	 */
	public Trace _nr_trace;

	public void _nr_setTrace(Trace trace) {
		_nr_trace = trace;
	}

	/**
	 * True between onResume and onPause. isPaused reports the inverse.
	 */
	protected boolean isActive = false;
	
	private PriceView userCredits;
	private static final int FILTER_ID = -1;
	private static final int LOADING_ID = R.id.loader;
	private View loading;
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		
		setupActionBar();
	}

    /**
     * Start and stop are reported to ApplicationStateMonitor around the super calls so the monitor
     * can track whether the app is in the foreground.
     */
    @Override
    public void onStart() {
        ApplicationStateMonitor.getInstance().activityStarted();
        super.onStart();
    }
	
	@Override
	public void onResume() {
		super.onResume();

		updateCreditText();
		
		// The credits popup later asks the nav controller for this current activity, so the popup
		// opens over whichever activity was resumed last.
		YDNavController.getInstance().setCurrentActivity(this);
		
		isActive = true;
		
		FenreriaApp.onAppForegrounded();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		isActive = false;
	}

    @Override
    public void onStop() {
        ApplicationStateMonitor.getInstance().activityStopped();
        super.onStop();
    }

	protected void setupActionBar() {
		// If the action bar is null, the custom header is skipped, but the title refresh below
		// still runs. Credits start hidden, and the home button acts as back.
		ActionBar ab = getActionBar();
		if(ab != null) {
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			ab.setCustomView(R.layout.actionbar_default);
			ab.getCustomView().findViewById(R.id.userCredits).setVisibility(View.GONE);
			ab.getCustomView().findViewById(R.id.homeButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		}
		/* Refresh the title. */
		setTitle(getTitle());
	}
	
	/**
	 * Adds the view to the custom header's options container, centered vertically. This does
	 * nothing when there is no action bar.
	 */
	protected void addActionBarOption(View view) {
		ActionBar ab = getActionBar();
		if(ab != null) {
			LinearLayout ll = (LinearLayout)ab.getCustomView().findViewById(R.id.optionsContainer);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			ll.addView(view, params);
		}
	}
	
	@Override
	public void setTitle(CharSequence title) {
		ActionBar ab = getActionBar();
		if(ab != null) {
			TextView tv = (TextView)ab.getCustomView().findViewById(R.id.title);
			tv.setText(title);
		}
	}
	
	/**
	 * Uses the cached PriceView or finds it in the header. If none exists, it creates one with the
	 * md_text size and adds it to the options container, keeping the same id so later lookups find
	 * it.
	 */
	public void addCreditsText() {
		ActionBar ab = getActionBar();
		if(ab != null) {
			if(userCredits == null) {
				userCredits = (PriceView)ab.getCustomView().findViewById(R.id.userCredits);
			}
			if(userCredits == null) {
				int size = this.getResources().getDimensionPixelSize(R.dimen.md_text);
				userCredits = new PriceView(this);
				userCredits.setTextSize(size);
				userCredits.setId(R.id.userCredits);
				
				LinearLayout ll = (LinearLayout)ab.getCustomView().findViewById(R.id.optionsContainer);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 17);

				ll.addView(userCredits, params);
			}
			
			// The in animation grows the popup vertically from its top edge (y scale 0 to 1). The
			// out animation is a 250 ms fade whose settings each popup's popOut copies.
			final Animation in = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.0f);
			in.setDuration(250);
			in.setFillEnabled(true);
			in.setFillBefore(true);
			in.setFillAfter(true);
			
			final Animation out = new AlphaAnimation(1.0f, 0.0f);
			out.setDuration(250);
			out.setFillEnabled(true);
			out.setFillBefore(true);
			out.setFillAfter(true);
			
			userCredits.setVisibility(View.VISIBLE);
			userCredits.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final YDActivity current = YDNavController.getInstance().getCurrentActivity();
					final YRDPopup popUp = new YRDPopup(current);
					// The popup covers the whole content area. Tapping it starts the fade, and the
					// popOut listener then detaches it.
					current.addContentView(popUp, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

					// At the end of the fade, the popup is removed from its parent. Each popup
					// gets its own fade animation with the same settings as out.
					final Animation popOut = new AlphaAnimation(1.0f, 0.0f);
					popOut.setDuration(out.getDuration());
					popOut.setFillEnabled(true);
					popOut.setFillBefore(true);
					popOut.setFillAfter(true);
					popOut.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							((ViewGroup)popUp.getParent()).removeView(popUp);
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
					
					popUp.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popUp.startAnimation(popOut);
						}
					});
					popUp.startAnimation(in);
					
				}
			});
			
			updateCreditText();
		}
	}
	
	/**
	 * Shows the session's current credit value. This is a no-op until a userCredits view exists,
	 * whether created here earlier or present in the header layout.
	 */
	public void updateCreditText() {
		ActionBar ab = getActionBar();
		if(ab != null) {
			if(userCredits == null) {
				userCredits = (PriceView)ab.getCustomView().findViewById(R.id.userCredits);
			}
			if(userCredits != null) {
				int credits = SessionManager.getInstance().getCurrentYRD();
				userCredits.setValue(credits);
			}
		}
	}
	
	public void removeCreditsText() {
		ActionBar ab = getActionBar();
		if(ab != null) {
			if(userCredits == null) {
				userCredits = (PriceView)ab.getCustomView().findViewById(R.id.userCredits);
			}
			if(userCredits != null) {
				userCredits.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The loader is looked up first, then inflated and added to the window's content frame only if
	 * missing, so repeated calls reuse one overlay view.
	 */
	public void startLoading() {
		if(loading == null) {
			loading = findViewById(R.id.loader);
		}
		if(loading == null) {
			loading = getLayoutInflater().inflate(R.layout.loader, null);
			loading.setId(R.id.loader);
			FrameLayout layout = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
			layout.addView(loading);
		}
		loading.setVisibility(View.VISIBLE);
		// This activity is the touch listener, and onTouch consumes events on the loader so that
		// controls underneath cannot be tapped while loading.
		loading.setOnTouchListener(this);
	}
	
	/**
	 * The overlay is only hidden, not removed, so the next startLoading shows the same view again.
	 */
	public void stopLoading() {
		if(loading != null) {
			loading.setVisibility(View.GONE);
		}
	}

	/* Swallows touches on the loading overlay. */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return v.getId() == LOADING_ID;
	}

	public boolean isPaused() {
		return !isActive;
	}

    /**
     * The overloads differ only in content. This one takes title and message from the event, while
     * the string form uses the generic error title. Dialogs are skipped when the activity is
     * finishing, since its window is going away.
     */
    public void handleError(ErrorEvent error) {
        AlertDialog errDialog = new AlertDialog.Builder(this).setTitle(error.getTitle()).setMessage(error.getMessage()).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        if (!isFinishing()) {
            errDialog.show();
        }
    }
	
	/**
	 * A null error shows the generic server error. Otherwise the message is used, falling back to
	 * the detail when the message is empty.
	 */
	public void handleError(YDError error)
	{
		if(error == null)
			handleError(R.string.error_server);
		else
		{
			String msg = error.message;
			if(StringUtils.isEmpty(msg))
				msg = error.detail;
			handleError(msg);
		}
	}
	
	/**
	 * The args fill format placeholders in the string resource before it is shown.
	 */
	public void handleError(int resId, Object...args)
	{
		handleError(getResources().getString(resId, args));
	}
	
	public void handleError(String msg)
	{
        AlertDialog errDialog = new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        if (!isFinishing()) {
            errDialog.show();
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// REQUEST_LOGIN and request code 2 are handled the same way: RESULT_OK resumes the nav
		// controller's pending intent, and any other result drops it.
		if(YDNavController.REQUEST_LOGIN == requestCode) {
			if(RESULT_OK ==  resultCode) {
				YDNavController.getInstance().handlePendingIntent(this);
			} else {
				YDNavController.getInstance().clearPendingIntent();
			}
		} else if(2 == requestCode) {
			if(RESULT_OK ==  resultCode) {
				YDNavController.getInstance().handlePendingIntent(this);
			} else {
				YDNavController.getInstance().clearPendingIntent();
			}
		}
	}

	public static final int RESULT_DELETE = 2;
}
