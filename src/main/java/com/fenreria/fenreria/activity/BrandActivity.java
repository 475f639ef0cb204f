/*
 * Shows a searchable list of brands and returns the chosen one to the caller in the result intent.
 * The list comes from TaxonomyManager through BrandAdapter, and each change to the search text
 * swaps the adapter's cursor for a filtered list. A selection reaches onBrandSelected as a
 * BrandSelectedEvent on the EventManager bus while the activity is resumed. When the caller passed
 * a current brand, an extra action-bar option returns an empty brand to clear it.
 */
package com.fenreria.fenreria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cloudinary.utils.StringUtils;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.adapters.BrandAdapter;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.BrandSelectedEvent;
import com.fenreria.fenreria.views.YDText;

public class BrandActivity extends YDListActivity{

    public static final String INTENT_EXTRA_SELECTED_BRAND = "Brand";

    private EditText mSearchBox;
    private ImageView mClearSearch;
    private BrandAdapter mBrandAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand);

        mBrandAdapter = new BrandAdapter(this, TaxonomyManager.getInstance().getBrandList());
        getListView().setAdapter(mBrandAdapter);

        mClearSearch = (ImageView) findViewById(R.id.clearSearch);
        mClearSearch.setVisibility(View.GONE);
        mClearSearch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Clearing the text fires afterTextChanged, which reloads the list with an empty
                // filter and hides this button again.
                mSearchBox.setText("");
            }
        });

        // mSearchBox is assigned after the clear listener is created; this works because the
        // listener reads it only when clicked.
        mSearchBox = (EditText) findViewById(R.id.searchBar);
        mSearchBox.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){

            }

            @Override
            public void afterTextChanged(Editable editable){
                String val = editable.toString().trim();
                // Each edit runs a new query with the trimmed text, so leading or trailing spaces
                // do not change the results.
                mBrandAdapter.changeCursor(TaxonomyManager.getInstance().getBrandList(val));
                mClearSearch.setVisibility(StringUtils.isNotBlank(val) ? View.VISIBLE : View.GONE);
            }
        });

        String currentBrand = getIntent().getStringExtra(INTENT_EXTRA_SELECTED_BRAND);
        // The clear option appears only when a brand was already selected. It returns an empty
        // string under the same extra key, so the caller receives a blank brand.
        if(StringUtils.isNotBlank(currentBrand)){
            YDText clearText = new YDText(this, null, R.style.Body1);
            clearText.setTextColor(getResources().getColor(R.color.primary_color));
            clearText.setText(R.string.brand_clear);
            clearText.setAllCaps(true);
            clearText.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    Intent intent = new Intent();
                    intent.putExtra(INTENT_EXTRA_SELECTED_BRAND, "");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            addActionBarOption(clearText);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        EventManager.getInstance().registerForUpdates(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        EventManager.getInstance().unregisterForUpdates(this);
    }

    @Override
    protected void onDestroy(){
        // Swapping in a null cursor detaches the adapter's last cursor before the activity goes
        // away; the null check covers the case where onCreate never built the adapter.
        if(mBrandAdapter != null){
            mBrandAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Subscribe
    public void onBrandSelected(BrandSelectedEvent event){
        Intent intent = new Intent();
        intent.putExtra(INTENT_EXTRA_SELECTED_BRAND, event.getSelectedBrand());
        setResult(RESULT_OK, intent);
        finish();
    }

}
