/*
 * Summarizes the filters of a FilterableStream as a row of chips, or shows a default view when
 * nothing is filtered. init inflates the layout, hides every chip and wires clicks so that the two
 * containers, price and condition post a plain FilterBarClickedEvent while category, brand and
 * size post their own variants. setStream stores the stream and calls refresh, which sets each
 * chip's text and visibility from the stream and then shows either the filter container or the
 * default view depending on whether any chip became visible.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.model.Condition;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.api.util.FilterableStream;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.FilterBarClickedEvent;
import com.fenreria.fenreria.views.YDText;

import java.util.ArrayList;
import java.util.List;

public class FilterBar extends RelativeLayout {

    private View mDefault;
    private View mFilters;
    private YDText mPriceOption;
    private YDText mCategoryOption;
    private YDText mBrandOption;
    private YDText mSizeOption;
    private YDText mConditionOption;

    private FilterableStream mStream;

    public FilterBar(Context context) {
        super(context);
        init();
    }

    public FilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.filter_bar, this);

        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventManager.getInstance().postEvent(new FilterBarClickedEvent());
            }
        };

        mDefault = findViewById(R.id.defaultSettings);
        mDefault.setOnClickListener(onClickListener);

        mFilters = findViewById(R.id.filterContainer);
        mFilters.setOnClickListener(onClickListener);

        mPriceOption = (YDText) findViewById(R.id.priceOption);
        // Every chip starts GONE; refresh makes visible only those that match an active filter.
        mPriceOption.setVisibility(GONE);
        mPriceOption.setOnClickListener(onClickListener);

        mCategoryOption = (YDText) findViewById(R.id.categoryOption);
        mCategoryOption.setVisibility(GONE);
        mCategoryOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventManager.getInstance().postEvent(FilterBarClickedEvent.forCategory());
            }
        });

        mBrandOption = (YDText) findViewById(R.id.brandOption);
        mBrandOption.setVisibility(GONE);
        mBrandOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventManager.getInstance().postEvent(FilterBarClickedEvent.forBrand());
            }
        });

        mSizeOption = (YDText) findViewById(R.id.sizeOption);
        mSizeOption.setVisibility(GONE);
        mSizeOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventManager.getInstance().postEvent(FilterBarClickedEvent.forSize());
            }
        });

        mConditionOption = (YDText) findViewById(R.id.conditionOption);
        mConditionOption.setVisibility(GONE);
        mConditionOption.setOnClickListener(onClickListener);

    }

    public void setStream(FilterableStream stream) {
        mStream = stream;
        refresh();
    }

    public void refresh() {
        // Without a stream there is nothing to summarize, so only the default view shows.
        if (mStream == null) {
            mDefault.setVisibility(VISIBLE);
            mFilters.setVisibility(GONE);
        } else {
            boolean isFiltering = false;

            int minPrice = mStream.getMinPrice();
            int maxPrice = mStream.getMaxPrice();
            // Price counts as filtered only when the range is narrower than 1 to 1000. With min 1
            // and max 1000 the chip is hidden; with min 20 and max 1000 it shows a fixed symbol
            // followed by 20-1000.
            if (minPrice > 1 || maxPrice < 1000) {
                mPriceOption.setText(String.format("%s%d-%d", "\uD83D\uDD79", minPrice, maxPrice));
                mPriceOption.setVisibility(VISIBLE);
                isFiltering = true;
            } else {
                mPriceOption.setVisibility(GONE);
            }

            String cat = mStream.getCategory();
            if (StringUtils.isNotBlank(cat)) {
                // The stream holds a category tag; the chip shows the display name of the
                // department TaxonomyManager finds for that tag.
                Store department = TaxonomyManager.getInstance().getDepartmentByTag(cat);
                mCategoryOption.setText(department.getDisplay());
                mCategoryOption.setVisibility(VISIBLE);
                isFiltering = true;
            } else {
                mCategoryOption.setVisibility(GONE);
            }

            String brand = mStream.getBrand();
            if (StringUtils.isNotBlank(brand)) {
                mBrandOption.setText(brand);
                mBrandOption.setVisibility(VISIBLE);
                isFiltering = true;
            } else {
                mBrandOption.setVisibility(GONE);
            }

            List<String> types = new ArrayList<>();
            List<String> sizes = new ArrayList<>();
            // getSizes fills both lists passed in, and the chip is shown when any type came back.
            mStream.getSizes(types, sizes);
            if (types.size() > 0) {
                // The count checked is of types, while the text joins the sizes list: more than
                // three types shows one summary string, otherwise sizes S and M become S,M inside
                // the formatted string.
                if (types.size() > 3) {
                    mSizeOption.setText(R.string.filter_size_many);
                } else {
                    mSizeOption.setText(getResources().getString(R.string.filter_size_value, StringUtils.join(sizes, ",")));
                }
                mSizeOption.setVisibility(VISIBLE);
                isFiltering = true;
            } else {
                mSizeOption.setVisibility(GONE);
            }

            // Condition.None means no condition filter; any other value shows its plain-text
            // label.
            if (!mStream.getCondition().equals(Condition.None)) {
                mConditionOption.setText(mStream.getCondition().getAsPlaintext(getContext()));
                mConditionOption.setVisibility(VISIBLE);
                isFiltering = true;
            } else {
                mConditionOption.setVisibility(GONE);
            }

            // isFiltering is true when at least one chip was made visible above, and then the chip
            // container replaces the default view.
            if (isFiltering) {
                mDefault.setVisibility(GONE);
                mFilters.setVisibility(VISIBLE);
            } else {
                mDefault.setVisibility(VISIBLE);
                mFilters.setVisibility(GONE);
            }
        }
    }
}
