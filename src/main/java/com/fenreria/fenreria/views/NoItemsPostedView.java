/*
 * Shows the empty state for a user's posted items. init inflates the posted layout; setData reads
 * a user id under "Id" and, when a logged-in user is viewing their own list, shows the post-item
 * view and makes it open the give-item screen. For anyone else that view keeps the visibility it
 * was inflated with.
 */
package com.fenreria.fenreria.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.controllers.YDNavController;

public class NoItemsPostedView extends NoItemsBasicView {

    public NoItemsPostedView(Context context) {
        super(context);
    }

    public NoItemsPostedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoItemsPostedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        inflate(getContext(), R.layout.noitems_posted, this);
    }

    @Override
    public void setData(Bundle args) {
        // Null args leave the view as inflated; a missing Id key reads as 0.
        if(args != null) {
            int id = args.getInt("Id", 0);
            // The login check comes first so getCurrentUser is only read while a session user
            // exists.
            if(SessionManager.getInstance().isUserLoggedIn()) {
                if(SessionManager.getInstance().getCurrentUser().getId() == id) {
                    //It's me
                    View post = findViewById(R.id.postItem);
                    // Visibility is only ever turned on here; calling setData again for another
                    // user does not hide it.
                    post.setVisibility(View.VISIBLE);
                    post.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            YDNavController.getInstance().openGiveItem((Activity) HomeActivity.mContext);
                        }
                    });
                }
            }
        }
    }

}
