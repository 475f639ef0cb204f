/*
 * Shows an empty-state panel whose copy and post button depend on whose list is shown. init
 * inflates the layout, hides the post-item view and keeps it and the copy text view in fields.
 * setData looks up the user for the bundle's "Id" in DataStore; if that id is the current session
 * user it shows the self copy and the post button, and otherwise it builds the copy from that
 * user's privacy name and hides the button.
 */
package com.fenreria.fenreria.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.controllers.YDNavController;

public class NoItemsYerdledView extends NoItemsBasicView {

    /**
     * Both are assigned in init during the superclass constructor; having no initializers, they
     * keep those values.
     */
    private TextView tv;
    private View post;

    public NoItemsYerdledView(Context context) {
        super(context);
    }

    public NoItemsYerdledView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoItemsYerdledView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        inflate(getContext(), R.layout.noitems_fenreria, this);
        post = findViewById(R.id.postItem);
        post.setVisibility(View.GONE);
        tv = (TextView) findViewById(R.id.noItemsCopy);
    }

    @Override
    public void setData(Bundle args) {
        if(args != null) {
            int id = args.getInt("Id", 0);
            // Looked up for every id but only read in the other-user branch, where DataStore must
            // return a user for that id.
            User user = DataStore.getInstance().getUser(id);
            // No login check here, so setData needs a current session user.
            if(SessionManager.getInstance().getCurrentUser().getId() == id) {
                tv.setText(getResources().getString(R.string.browse_noitems_yerdles_me_copy));
            }
            else {
                tv.setText(getResources().getString(R.string.browse_noitems_yerdles_copy, user.getPrivacyName()));
            }
            // Set both ways, so reusing the view for another user's list hides the button again.
            post.setVisibility(SessionManager.getInstance().getCurrentUser().getId() == id ? View.VISIBLE : View.GONE);
            // Attached even while hidden; a GONE view receives no clicks.
            post.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    YDNavController.getInstance().openGiveItem((Activity) HomeActivity.mContext);
                }
            });
        }
    }

}
