package com.fenreria.fenreria.activity;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.fragments.GlobalNavDrawer;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.views.NavToolbar;

/**
 * This activity is the root activity with the left nav menu.
 */
public class YDRootActivity extends YDActivity {

    protected ViewGroup mToolbarContainer;
    protected ViewGroup mToolbarOverlay;
    protected NavToolbar mToolbar;
    protected GlobalNavDrawer navDrawer;
    protected View navDrawerView;
    protected DrawerLayout drawerLayout;
    protected View navSearch;

    @Override
    public void setContentView(int layoutResID) {
        // Every subclass layout is nested inside the shared root layout: the requested layout goes
        // into contentFrame instead of replacing the window content.
        // The super call also runs setupActionBar, once activity_root_base (with the toolbar
        // container and overlay it looks up) is inflated; a second call would add a second toolbar.
        super.setContentView(R.layout.activity_root_base);

        View v = getLayoutInflater().inflate(layoutResID, null);
        FrameLayout contentFrame = (FrameLayout)findViewById(R.id.contentFrame);
        contentFrame.addView(v);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
        // The drawer is a fragment declared in the root layout, so it can be found only after the
        // super call. The toggle listener depends on navDrawerView.
        navDrawer = (GlobalNavDrawer) getSupportFragmentManager().findFragmentById(R.id.navDrawer);
        navDrawerView = navDrawer.getView();
    }

    @Override
    protected void setupActionBar() {
        mToolbarContainer = (ViewGroup)findViewById(R.id.toolbarContainer);
        mToolbarOverlay = (ViewGroup)findViewById(R.id.toolbarOverlay);
        // The toolbar is built in code and is not attached anywhere here; it appears only after
        // setToolbarAsActionBar or setToolbarAsOverlay.
        mToolbar = new NavToolbar(this);
        mToolbar.setIconAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!drawerLayout.isDrawerVisible(navDrawerView))
                    drawerLayout.openDrawer(navDrawerView);
                else
                    drawerLayout.closeDrawer(navDrawerView);
            }
        });
        navSearch = mToolbar.findViewById(R.id.navSearch);
        // Search starts disabled; subclasses can reach it through the protected field.
        navSearch.setEnabled(false);
        navSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YDNavController.getInstance().openSearch(YDRootActivity.this);
            }
        });
        // setTitle is overridden below, so this copies the activity title into the new toolbar.
        setTitle(getTitle());
    }

    protected void setToolbarAsActionBar() {
        // remove the toolbar from the overlay and put it in the action bar area
        mToolbarContainer.removeView(mToolbar);
        mToolbarOverlay.removeView(mToolbar);
        mToolbarContainer.addView(mToolbar);
    }

    protected void setToolbarAsOverlay() {
        // remove the toolbar from the action bar area and put it in the overlay
        mToolbarContainer.removeView(mToolbar);
        mToolbarOverlay.removeView(mToolbar);
        mToolbarOverlay.addView(mToolbar);
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title throws here.
        mToolbar.setTitle(title.toString());
    }

    @Override
    public void addCreditsText() {
        mToolbar.addCreditsText();
    }

    @Override
    public void updateCreditText() {
        mToolbar.updateCreditsText();
    }

    @Override
    public void removeCreditsText() {
        mToolbar.removeCreditsText();
    }
}
