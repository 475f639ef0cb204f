/*
 * Shows a checkmark screen briefly and then closes itself without setting a result.
 */
package com.fenreria.fenreria.activity;

import android.os.Bundle;

import com.fenreria.fenreria.R;

public class CheckmarkActivity extends YDActivity{

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkmark);

        Thread timerThread = new Thread(){
            @Override
            public void run(){
                // A background thread waits 1500 ms; finish sits in finally, so the screen closes
                // even if the sleep is interrupted.
                try{
                    sleep(1500);
                }
                catch(InterruptedException e){
                    e.printStackTrace();
                }
                finally{
                    finish();
                }
            }
        };
        timerThread.start();
    }

}
