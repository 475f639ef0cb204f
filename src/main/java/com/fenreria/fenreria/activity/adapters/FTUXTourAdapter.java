package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.views.SignupView;

public class FTUXTourAdapter extends TourAdapter implements View.OnClickListener {
    private SignupView.SignupViewListener mListener;

    public FTUXTourAdapter(Context c, SignupView.SignupViewListener listener)  {
        super(c);
        mListener = listener;

    }

    @Override
    public int getCount() {
        // 6 pages in this adapter
        return 6;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object page;
        // on the sixth page, add the signup view with its listener
        if(position >= 5) {
            View view = mInflater.inflate(R.layout.tour_layout_6,container,false);
            page = view;
            SignupView signupView = (SignupView)view.findViewById(R.id.signupView);
            // The listener is attached each time the page is re-created.
            signupView.setListener(mListener);
            container.addView(view);
        } else {
            // use parent pager adapters when doing default views
            page = super.instantiateItem(container,position);
        }
        return page;
    }
}
