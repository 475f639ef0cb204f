/*
 * Offers four item conditions (new, like new, used and broken) as tappable rows and returns the
 * chosen one as a result extra. onCreate parses the current condition from the launching intent
 * before setupOptions runs, because each row's check mark depends on it. Each row is a container
 * holding the same title, details and check-mark child ids, filled one block per option. A tap on
 * a row sets RESULT_OK with that condition's text and finishes.
 */
package com.fenreria.fenreria.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.model.Condition;

public class ItemConditionActivity extends YDActivity implements View.OnClickListener {

    private static final String TAG_PREFIX = "ItemConditionActivity.";

    public static final String INTENT_EXTRA_CURRENT_CONDITION = TAG_PREFIX + "Current";
    public static final String INTENT_EXTRA_SELECTED_CONDITION = TAG_PREFIX + "Select";

    /**
     * Starts as Condition.None, which matches none of the four rows, so no check mark shows unless
     * the intent's value replaces it.
     */
    Condition current = Condition.None;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_condition);

        // Must be set before setupOptions, which reads it to choose the visible check mark.
        current = Condition.fromString(getIntent().getStringExtra(INTENT_EXTRA_CURRENT_CONDITION));

        setupOptions();

        findViewById(R.id.optionBrandNew).setOnClickListener(this);
        findViewById(R.id.optionLikeNew).setOnClickListener(this);
        findViewById(R.id.optionUsed).setOnClickListener(this);
        findViewById(R.id.optionBroken).setOnClickListener(this);
    }

    private void setupOptions() {
        Resources res = getResources();

        // Child ids repeat in every row, so each lookup goes through the row view v rather than
        // the activity; a lookup on the activity would return only one row's children.
        View v = findViewById(R.id.optionBrandNew);
        TextView tv = (TextView) v.findViewById(R.id.optionTitle);
        tv.setText(res.getString(R.string.item_condition_new));
        tv = (TextView) v.findViewById(R.id.optionDetails);
        tv.setText(res.getString(R.string.item_condition_new_desc));
        v.findViewById(R.id.optionChecked).setVisibility(current.equals(Condition.New) ? View.VISIBLE : View.GONE);

        v = findViewById(R.id.optionLikeNew);
        tv = (TextView) v.findViewById(R.id.optionTitle);
        tv.setText(res.getString(R.string.item_condition_likenew));
        tv = (TextView) v.findViewById(R.id.optionDetails);
        tv.setText(res.getString(R.string.item_condition_likenew_desc));
        v.findViewById(R.id.optionChecked).setVisibility(current.equals(Condition.LikeNew) ? View.VISIBLE : View.GONE);

        v = findViewById(R.id.optionUsed);
        tv = (TextView) v.findViewById(R.id.optionTitle);
        tv.setText(res.getString(R.string.item_condition_used));
        tv = (TextView) v.findViewById(R.id.optionDetails);
        tv.setText(res.getString(R.string.item_condition_used_desc));
        v.findViewById(R.id.optionChecked).setVisibility(current.equals(Condition.Used) ? View.VISIBLE : View.GONE);

        v = findViewById(R.id.optionBroken);
        tv = (TextView) v.findViewById(R.id.optionTitle);
        tv.setText(res.getString(R.string.item_condition_broken));
        tv = (TextView) v.findViewById(R.id.optionDetails);
        tv.setText(res.getString(R.string.item_condition_broken_desc));
        v.findViewById(R.id.optionChecked).setVisibility(current.equals(Condition.Broken) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The result carries Condition.getText(), which is the same string form this activity
        // parses back with Condition.fromString when it is launched with
        // INTENT_EXTRA_CURRENT_CONDITION.
        switch (v.getId()) {
            case R.id.optionBrandNew: {
                Intent i = new Intent();
                i.putExtra(INTENT_EXTRA_SELECTED_CONDITION, Condition.New.getText());
                setResult(RESULT_OK, i);
                finish();
            }
            break;
            case R.id.optionLikeNew: {
                Intent i = new Intent();
                i.putExtra(INTENT_EXTRA_SELECTED_CONDITION, Condition.LikeNew.getText());
                setResult(RESULT_OK, i);
                finish();
            }
            break;
            case R.id.optionUsed: {
                Intent i = new Intent();
                i.putExtra(INTENT_EXTRA_SELECTED_CONDITION, Condition.Used.getText());
                setResult(RESULT_OK, i);
                finish();
            }
            break;
            case R.id.optionBroken: {
                Intent i = new Intent();
                i.putExtra(INTENT_EXTRA_SELECTED_CONDITION, Condition.Broken.getText());
                setResult(RESULT_OK, i);
                finish();
            }
            break;
        }
    }
}
