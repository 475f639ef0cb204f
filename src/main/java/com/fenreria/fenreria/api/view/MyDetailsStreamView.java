/*
 * Shows a user's details above three switchable streams: giving, in use and gives. setUser finds
 * the user's controller, fetches all three streams from it, shows the giving stream and then
 * refreshes. refresh copies the user's in-use count onto the tabs before the parent refresh runs.
 * setupTabs selects the giving tab and wires each tab's click to the matching show method. reset
 * asks each stream's controller to reset its stream, so it relies on setUser having fetched the
 * streams first.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.util.StreamController;

public class MyDetailsStreamView extends UserDetailsStreamView {

    protected OnClickListener mUserImageClickListener;

    public MyDetailsStreamView(Context context) {
        super(context);
    }

    public MyDetailsStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyDetailsStreamView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void refresh() {
        // The count is read from the model on every refresh, so the tab matches the user's state
        // at that moment.
        mTabs.setInuseCount(mUser.getInUseCount());
        super.refresh();
    }

    protected void setupTabs() {
        mTabs.selectGiving();
        mTabs.setOnClickGiving(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showGivingStream();
            }
        });

        mTabs.setOnClickInuse(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showInuseStream();
            }
        });

        mTabs.setOnClickGives(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showGivesStream();
            }
        });
    }

    @Override
    public void setUser(User user) {
        mUser = user;
        // The controller is looked up from the model and cast, so it must be a UserController or
        // the cast throws ClassCastException.
        mUserController = (UserController)BaseController.getControllerForModel(mUser);
        mUserDetailsView.setUser(mUser);
        mGives = mUserController.getGivesStream();
        mInuse = mUserController.getInUseStream();
        mGiving = mUserController.getGivingStream();
        // The giving stream is shown first, which matches the tab that setupTabs selects.
        showGivingStream();
        refresh();
    }
    
    public void reset(){
        StreamController controller = (StreamController)BaseController.getControllerForModel(mGiving);
        controller.resetStream();
        controller = (StreamController)BaseController.getControllerForModel(mInuse);
        controller.resetStream();
        controller = (StreamController)BaseController.getControllerForModel(mGives);
        controller.resetStream();
    }
}
