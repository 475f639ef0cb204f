/*
 * Runs three background checks for a signed-in user: feedback on inbound fulfillments, unseen
 * feedback and unseen motivations. Each refresh does nothing for an anonymous user or while its
 * own request is still in flight. On success with results, it starts the matching activity through
 * the Context passed to init. On failure, it posts an ErrorEvent to EventManager. The class
 * extends Activity, but getInstance creates it with new and uses it as a singleton. Its start and
 * stop callbacks report to the tracing agent's state monitor.
 */
package com.fenreria.fenreria.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.fenreria.fenreria.activity.FeedbackReceivedActivity;
import com.fenreria.fenreria.activity.FeedbackSendActivity;
import com.fenreria.fenreria.activity.MotivationReceivedActivity;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.model.Feedback;
import com.fenreria.fenreria.api.model.FulfillmentResults;
import com.fenreria.fenreria.api.model.MotivationsUnseen;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.ErrorEvent;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Instrumented
public class YDStartupManager extends Activity  implements TraceFieldInterface{
    public Trace _nr_trace;

    public void _nr_setTrace(Trace trace) {
        _nr_trace = trace;
    }

    private static YDStartupManager instance = null;
    private Context mContext;

    /**
     * Each in-flight flag blocks a second request of the same kind until its callback clears it,
     * on either success or failure.
     */
    private boolean mIsRefreshingFeedback = false;
    private boolean mIsRefreshingFeedbackUnseen = false;

    /**
     * Set when unseen motivations arrive and cleared only by setMotivationsViewed; a later empty
     * result does not reset it.
     */
    private boolean pendingMotivations = false;
    private boolean mIsRefreshingMotivations = false;

    /**
     * init must be called with a Context before any success callback reaches a show method, since
     * every show method starts its activity through mContext.
     */
    public static YDStartupManager getInstance() {
        if (instance == null) {
            instance = new YDStartupManager();
        }
        return instance;
    }

    public void init(Context context) {
        mContext = context;
    }

    public void getInboundFulfillmentsFeedback() {
        if (SessionManager.getInstance().isUserAnonymous() || mIsRefreshingFeedback) {
            return;
        }

        mIsRefreshingFeedback = true;
        ApiClient.getInstance().getInboundFulfillmentsFeedback(SessionManager.getInstance().getCurrentUser(), new Callback<FulfillmentResults>() {
            @Override
            public void success(FulfillmentResults mresult, Response response) {
                mIsRefreshingFeedback = false;

                // An empty result list launches nothing.
                if (mresult.getResults().size() > 0) {
                    showFeedback();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                mIsRefreshingFeedback = false;

                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }

        });
    }

    public void refreshFeedbackUnseen() {
        if (SessionManager.getInstance().isUserAnonymous() || mIsRefreshingFeedbackUnseen) {
            return;
        }

        mIsRefreshingFeedbackUnseen = true;
        ApiClient.getInstance().getFeedbackUnseen(new Callback<Feedback>() {
            @Override
            public void success(Feedback mresult, Response response) {
                mIsRefreshingFeedbackUnseen = false;

                if (mresult.getFeedback().size() > 0) {
                    showFeedbackUnseen();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                mIsRefreshingFeedbackUnseen = false;

                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }

        });
    }

    public void refreshMotivations() {
        if (SessionManager.getInstance().isUserAnonymous() || mIsRefreshingMotivations) {
            return;
        }

        mIsRefreshingMotivations = true;
        ApiClient.getInstance().getMotivationUnseen(new Callback<MotivationsUnseen>() {
            @Override
            public void success(MotivationsUnseen mresult, Response response) {
                mIsRefreshingMotivations = false;

                // A count of 0 leaves the pending flag as it was and shows nothing.
                if (mresult.getCount() > 0) {
                    pendingMotivations = true;
                    showMotivations(mresult);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                mIsRefreshingMotivations = false;

                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }

        });
    }

    private void showMotivations(MotivationsUnseen mresult) {
        Intent i = new Intent(mContext, MotivationReceivedActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because mContext may be a non-Activity context, and
        // starting an activity from one requires a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Hands the whole result to the activity under the "mresult" extra key.
        i.putExtra("mresult", mresult);
        mContext.startActivity(i);
    }

    private void showFeedback() {
        Intent i = new Intent(mContext, FeedbackSendActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }

    private void showFeedbackUnseen() {
        Intent i = new Intent(mContext, FeedbackReceivedActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }

    public boolean hasUnseenMotivations() {
        return pendingMotivations;
    }

    public void setMotivationsViewed() {
        pendingMotivations = false;
    }

    // tracing
    @Override
    protected void onStart() {
        super.onStart();
        // Called after the framework's onStart so the tracing agent sees this instance as started.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

}
