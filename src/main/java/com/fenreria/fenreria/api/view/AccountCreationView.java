package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.model.RegistrationUser;

/**
 * The sign-up form for names, email and photo. What is typed goes straight into the user given to
 * setUser; the photo and the create button only report clicks, and the screen does the work.
 */
public class AccountCreationView extends RelativeLayout {

    private RegistrationUser mUser;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;
    private ImageView mUserImage;

    public AccountCreationView(Context context) {
        super(context);
        init();
    }

    public AccountCreationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AccountCreationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.account_creation, this);
        // The form covers the screen below it, so taps must not fall through.
        setClickable(true);

        mUserImage = (ImageView) findViewById(R.id.creationImage);
        mFirstName = (EditText) findViewById(R.id.firstNameEntry);
        mLastName = (EditText) findViewById(R.id.lastNameEntry);
        mEmail = (EditText) findViewById(R.id.creationEmailEntry);

        mFirstName.addTextChangedListener(new Watcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mUser != null) {
                    mUser.setFirstName(s.toString().trim());
                }
            }
        });
        mLastName.addTextChangedListener(new Watcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mUser != null) {
                    mUser.setLastName(s.toString().trim());
                }
            }
        });
        mEmail.addTextChangedListener(new Watcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mUser != null) {
                    mUser.setEmail(s.toString().trim());
                }
            }
        });
    }

    public void setOnUserImageClick(OnClickListener listener) {
        mUserImage.setOnClickListener(listener);
    }

    public void setOnCreateClick(OnClickListener listener) {
        findViewById(R.id.createButton).setOnClickListener(listener);
    }

    /**
     * Fills the form from the user, who then receives every later edit.
     */
    public void setUser(RegistrationUser user) {
        mUser = user;
        mFirstName.setText(user.getFirstName());
        mLastName.setText(user.getLastName());
        mEmail.setText(user.getEmail());
        refresh();
    }

    /**
     * Shows the user's picked photo, or the placeholder while there is none.
     */
    public void refresh() {
        if (mUser != null && mUser.getUserImage() != null) {
            mUserImage.setImageBitmap(mUser.getUserImage());
        } else {
            mUserImage.setImageResource(R.drawable.no_image);
        }
    }

    private abstract static class Watcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
