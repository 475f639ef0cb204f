/*
 * Shows a sign-up confirmation greeting. init inflates the layout and finds the greeting text, and
 * setUser stores the user and then refreshes.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.model.User;

public class SignupConfirmView extends RelativeLayout {

    protected User mUser;
    protected TextView mUserGreeting;

    public SignupConfirmView(Context context) {
        super(context);
        init();
    }

    public SignupConfirmView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignupConfirmView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.signup_confirmation, this);
        mUserGreeting = (TextView) findViewById(R.id.userGreeting);
    }

    public void setUser(User user) {
        mUser = user;
        refresh();
    }

    public void refresh() {
        // Without a user the greeting keeps its layout text; otherwise the user's first name is
        // formatted into the register_confirm_name string.
        if (mUser != null) {
            mUserGreeting.setText(getResources().getString(R.string.register_confirm_name,
                    mUser.getFirstName()));
        }
    }

}
