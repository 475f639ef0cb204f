/*
 * Base fragment that shows and hides a loading indicator by sending local broadcasts. It also
 * provides no-op hooks for refresh, view-state saving and back handling, holds a tracing field,
 * and reports start and stop to the ApplicationStateMonitor.
 */
package com.fenreria.fenreria.activity.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class YDFragment extends Fragment implements TraceFieldInterface{

    public Trace _nr_trace;

    public void _nr_setTrace(Trace trace) {
        _nr_trace = trace;
    }

    /**
     * The broadcast stays inside the app; whatever receiver shows the indicator must listen for
     * this exact action string, and stopLoading sends the matching stop action.
     */
    protected void startLoading(Context context) {
        Intent i = new Intent("com.fenreria.fenreria.ACTION_START_LOADING");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    protected void stopLoading(Context context){
        Intent i = new Intent("com.fenreria.fenreria.ACTION_STOP_LOADING");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public void refresh(){}

    public void saveViewState(Bundle outState){}

    /**
     * The default of false reports the back press as not handled; subclasses override this to
     * consume it.
     */
    public boolean handleBackPressed(){
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
