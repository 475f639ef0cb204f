/*
 * Extends YDActivity rather than being a plain data holder; its constructor builds an intent for
 * MotivationReceivedActivity and starts that activity.
 */
package com.fenreria.fenreria.utility.events;

import android.content.Intent;

import com.fenreria.fenreria.activity.MotivationReceivedActivity;
import com.fenreria.fenreria.activity.YDActivity;
import com.fenreria.fenreria.api.util.MotivationsUnseenResult;

/**
 * Fired when the user receives motivations.
 */

public class MotivationRecEvent extends YDActivity {


    public MotivationRecEvent(MotivationsUnseenResult mresult){
        Intent i = new Intent(this, MotivationReceivedActivity.class);
        startActivity(i);
    }
}
