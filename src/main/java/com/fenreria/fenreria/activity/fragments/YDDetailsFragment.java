/*
 * Declares the toolbar contract that detail fragments implement (title, back-icon action, credits
 * text), plus a shared back-listener field for subclasses.
 */
package com.fenreria.fenreria.activity.fragments;

import android.view.View;

public abstract class YDDetailsFragment extends YDFragment {

    protected View.OnClickListener mOnBackPressed;

    public abstract void setTitle(String title);
    public abstract void setOnBackPressed(View.OnClickListener listener);
    public abstract void addCreditsText();
    public abstract void updateCreditsText();
    public abstract void removeCreditsText();
}
