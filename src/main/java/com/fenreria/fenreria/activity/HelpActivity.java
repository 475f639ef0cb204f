/*
 * Lists three help rows: support, a tour, and the terms of service. All three answer taps through
 * this activity's onClick. Support and terms open WebActivity with a title and URL taken from
 * string resources, and the tour opens TourActivity with its help extra set to true.
 */
package com.fenreria.fenreria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenreria.fenreria.R;

/***
 * This activity holds help information for the user including support information, TOS information, as well as
 * tips to help the user be successful in Fenreria
 */

public class HelpActivity extends YDActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_help);

        setupUI();
    }

    /**
     * Each row has its own headerValue text view, which receives that row's label; v is reused for
     * all three rows.
     */
    private void setupUI() {

        View v;

        v = findViewById(R.id.helpSupport);
        v.setOnClickListener(this);
        ((TextView)v.findViewById(R.id.headerValue)).setText(R.string.help_support);

        v = findViewById(R.id.helpTour);
        v.setOnClickListener(this);
        ((TextView)v.findViewById(R.id.headerValue)).setText(R.string.help_tour);

        v = findViewById(R.id.helpTOS);
        v.setOnClickListener(this);
        ((TextView)v.findViewById(R.id.headerValue)).setText(R.string.help_tos);
    }

    @Override
    public void onClick(View v) {
        // Rows are told apart by view id, and any other id does nothing.
        switch (v.getId()) {
            case R.id.helpSupport:
                Intent about = new Intent(this, WebActivity.class);
                about.putExtra("WebActivity.Title", getResources().getString(R.string.nav_support));
                about.putExtra("WebActivity.Url", getResources().getString(R.string.support_url));
                startActivity(about);
                break;

            case R.id.helpTour:
                Intent tour = new Intent(this, TourActivity.class);
                tour.putExtra("TourActivity.Help", true);
                startActivity(tour);
                break;

            case R.id.helpTOS:
                Intent tos = new Intent(this, WebActivity.class);
                tos.putExtra("WebActivity.Title", getResources().getString(R.string.nav_tos));
                tos.putExtra("WebActivity.Url", getResources().getString(R.string.tos_url));
                startActivity(tos);
                break;
        }
    }
}
