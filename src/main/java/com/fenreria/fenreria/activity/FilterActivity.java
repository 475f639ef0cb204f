/*
 * Lets the user edit the filter settings of a FilterableStream received through the intent
 * (category, brand, sizes, a price range and an item condition) and sends the edited stream back
 * as the activity result. Category, brand and size are chosen in child activities launched for a
 * result. Price and condition are edited in place, by a range seek bar and a row of tappable
 * labels. Every change writes into mStream first, and refresh() then redraws all controls from it,
 * so mStream is the one state the screen mirrors. acceptChanges() resets the stream's controller,
 * returns mStream with RESULT_OK and finishes.
 */
package com.fenreria.fenreria.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.model.Condition;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.api.util.FilterableStream;
import com.fenreria.fenreria.api.util.FilterableStreamController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.views.PriceView;
import com.fenreria.fenreria.views.RangeSeekBar;
import com.fenreria.fenreria.views.Toolbar;
import com.fenreria.fenreria.views.YDText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity to filter different views of data
 */
public class FilterActivity extends YDActivity implements View.OnClickListener {

    public static final String INTENT_EXTRA_STREAM = "FilterStream"; // The stream being filtered
    public static final String INTENT_EXTRA_SET_CATEGORY = "Category"; // Open the category window or not
    public static final String INTENT_EXTRA_SET_BRAND = "Brand"; // Open the brand window or not
    public static final String INTENT_EXTRA_SET_SIZE = "Size"; // Open the size window or not

    /**
     * Request codes that onActivityResult uses to tell which of the three child pickers is
     * returning.
     */
    private static final int REQUEST_CATEGORY = 1234;
    private static final int REQUEST_BRAND = 2345;
    private static final int REQUEST_SIZE = 3456;

    private Toolbar mToolbar;

    private View mCategoryButton;
    private TextView mCategoryLabel;

    private View mBrandButton;
    private TextView mBrandLabel;

    private TextView mSizeLabel;
    private View mSizeButton;

    private RangeSeekBar<Double> mPriceRange;

    private PriceView mLowPrice;
    private PriceView mHighPrice;

    private LinearLayout mConditionContainer;

    private View mActionButton;

    private TextView mClearButton;

    /**
     * The stream being edited; every picker and control writes into it, and acceptChanges hands
     * this same object back.
     */
    private FilterableStream mStream;
    private FilterableStreamController mController;

    /**
     * Set when the intent asked for one filter only. The first result from that picker, whether
     * confirmed or cancelled, then ends this activity through acceptChanges.
     */
    private boolean mIsDirectFiltering = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        Intent intent = getIntent();

        mStream = intent.getParcelableExtra(INTENT_EXTRA_STREAM);
        // Controller tied to this stream, used so acceptChanges can reset its filtered list.
        mController = (FilterableStreamController)BaseController.getControllerForModel(mStream);

        initCategory();

        initBrand();

        initSize();

        initPrice();

        initCondition();

        mActionButton = findViewById(R.id.btnViewOrder);
        mActionButton.setOnClickListener(this);

        // The clear option sits in the toolbar rather than in the layout, and refresh() hides it
        // whenever every filter is at its default.
        mClearButton = new YDText(this, null, R.style.Body1);
        mClearButton.setTextColor(getResources().getColor(R.color.primary_color));
        mClearButton.setText(R.string.filter_clear);
        mClearButton.setAllCaps(true);
        mClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing asks for confirmation first because reset() wipes every filter at once.
                new AlertDialog.Builder(FilterActivity.this)
                        .setTitle(R.string.filter_clear_confirm_title)
                        .setMessage(R.string.filter_clear_confirm_body)
                        .setPositiveButton(R.string.filter_clear, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                reset();
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
            }
        });

        // Uses mToolbar, which is only assigned in setupActionBar, so that must already have run
        // by this point.
        addActionBarOption(mClearButton);

        // We may be requesting a particular filter and that's the only filter we're interested in
        if (intent.getBooleanExtra(INTENT_EXTRA_SET_CATEGORY, false)) {
            mIsDirectFiltering = true;
            openCategory();
        }
        else if (intent.getBooleanExtra(INTENT_EXTRA_SET_BRAND, false)) {
            mIsDirectFiltering = true;
            openBrand();
        }
        else if (intent.getBooleanExtra(INTENT_EXTRA_SET_SIZE, false)) {
            mIsDirectFiltering = true;
            openSize();
        }
    }

    /**
     * Maps a seek-bar position in 0.0–1.0 to a whole price on a piecewise linear scale, so each
     * quarter of the bar covers a wider band: 0–0.25 gives 1–21, 0.25–0.5 gives 20–100, 0.5–0.75
     * gives 100–500 and 0.75–1.0 gives 500–1000. For example, 0.625 falls in the third band and
     * gives 100 + (int)(1600 × 0.125) = 300. The int cast truncates, so neighbouring positions can
     * map to the same price.
     */
    private int positionToValue(double position) {
        return (position >= 0.75 ) ? 500 + (int)(2000 * (position - 0.75))
             : (position >= 0.5  ) ? 100 + (int)(1600 * (position - 0.5 ))
             : (position >= 0.25 ) ?  20 + (int)(320  * (position - 0.25))
             : (int)(80 * position) + 1;
    }

    /**
     * Inverse of positionToValue, placing a stored price back on the bar. For example, 300 gives
     * 0.5 + 200 / 1600.0 = 0.625, and the default bounds 1 and 1000 give 0.0 and 1.0.
     */
    private double valueToPosition(int value) {
        return (value >= 500  ) ? 0.75 + (value - 500) / 2000.0
             : (value >= 100  ) ? 0.5  + (value - 100) / 1600.0
             : (value >= 20   ) ? 0.25 + (value - 20 ) /  320.0
             : (value - 1     ) / 80.0;
    }

    /**
     * Each picker result updates mStream only on RESULT_OK. In direct-filtering mode the activity
     * finishes either way, returning the stream unchanged if the picker was cancelled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUEST_CATEGORY == requestCode) {
            if (RESULT_OK == resultCode) {
                mStream.setCategory(data.getStringExtra("ItemCategoryActivity.SelectSub"));
                // Chosen sizes belong to the previous category, so they are emptied whenever a new
                // category is picked.
                mStream.setSizes(new ArrayList<String>(), new ArrayList<String>());
                refresh();
            }
            if (mIsDirectFiltering) {
                acceptChanges();
            }
        } else if (REQUEST_BRAND == requestCode) {
            if (RESULT_OK == resultCode) {
                mStream.setBrand(data.getStringExtra("Brand"));
                refresh();
            }
            if (mIsDirectFiltering) {
                acceptChanges();
            }
        } else if (REQUEST_SIZE == requestCode) {
            if (RESULT_OK == resultCode) {
                ArrayList<String> categories = new ArrayList<String>();
                ArrayList<String> sizes = new ArrayList<String>();
                // SizeActivity fills the two lists in parallel, with the size at index i belonging
                // to the category at index i.
                SizeActivity.getSelectedSizes(data, categories, sizes);
                mStream.setSizes(categories, sizes);
                refresh();
            }
            if (mIsDirectFiltering) {
                acceptChanges();
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Event updates are received only while the screen is visible. The refresh redraws from
        // mStream, which also covers changes made in onActivityResult before resuming.
        EventManager.getInstance().registerForUpdates(this);
        refresh();
    }

    @Override
    public void onPause(){
        super.onPause();
        EventManager.getInstance().unregisterForUpdates(this);
    }

    @Override
    public void setupActionBar() {
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mToolbar.setIconAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Routes the activity title through the overridden setTitle so that it lands on the custom
        // toolbar.
        setTitle(getTitle());
    }

    @Override
    public void setTitle(CharSequence title) {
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

    @Override
    public void addActionBarOption(View v) {
        // Options are added in order to the toolbar's optionsContainer, centred vertically.
        LinearLayout optionsContainer = (LinearLayout)mToolbar.findViewById(R.id.optionsContainer);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        optionsContainer.addView(v, params);
    }

    /**
     * Redraws every filter control from mStream. It is called after each change so that the
     * controls never drift from the stream.
     */
    private void refresh() {
        setCategory();
        setBrand();
        setSize();
        setPrice();
        setCondition();

        // The clear option shows when any filter differs from what reset() restores: no category
        // or brand, prices 1 to 1000, no sizes and Condition.None.
        final boolean showClear = StringUtils.isNotBlank(mStream.getCategory()) ||
                mStream.getMinPrice() > 1 || mStream.getMaxPrice() < 1000 ||
                StringUtils.isNotBlank(mStream.getBrand()) ||
                mStream.hasSizes() || !Condition.None.equals(mStream.getCondition());

        mClearButton.setVisibility(showClear ? View.VISIBLE : View.GONE);
    }

    /**
     * Restores the defaults that refresh() treats as unfiltered. The price bounds 1 and 1000 are
     * the two ends of the seek-bar scale.
     */
    private void reset() {
        mStream.setCategory(null);
        mStream.setMaxPrice(1000);
        mStream.setMinPrice(1);
        mStream.setBrand(null);
        mStream.setSizes(new ArrayList<String>(), new ArrayList<String>());
        mStream.setCondition(Condition.None);

        refresh();
    }

    //////////////////////////////////////////////////////////////////////////////
    // CATEGORY

    private void initCategory() {
        mCategoryLabel = (TextView)findViewById(R.id.categoryLabel);
        mCategoryButton = findViewById(R.id.categoryButton);
        mCategoryButton.setOnClickListener(this);
    }

    private void openCategory() {
        Intent intent = new Intent(this, ItemCategoryActivity.class);

        // A non-blank category is passed on so the picker can open at the current selection. Its
        // department is the first one whose tag appears inside the category string.
        String sub = mStream.getCategory();

        if (StringUtils.isNotBlank(sub)) {
            for (Store store : TaxonomyManager.getInstance().getDepartments()) {
                if (sub.contains(store.getTag())) {
                    intent.putExtra("ItemCategoryActivity.Current", store.getTag());
                    intent.putExtra("ItemCategoryActivity.CurrentSub", sub);
                    break;
                }
            }
        }
        startActivityForResult(intent, REQUEST_CATEGORY);
    }

    /**
     * Shows the default label when no category is set, and otherwise the display name of the
     * department looked up by the category tag.
     */
    private void setCategory(){
        String cat = mStream.getCategory();
        if (StringUtils.isBlank(cat))
            cat = getResources().getString(R.string.filter_category_default);
        else
            cat = TaxonomyManager.getInstance().getDepartmentByTag(cat).getDisplay();

        mCategoryLabel.setText(cat);
    }

    //////////////////////////////////////////////////////////////////////////////
    // BRAND

    private void initBrand() {
        mBrandLabel = (TextView)findViewById(R.id.brandLabel);
        mBrandButton = findViewById(R.id.brandButton);
        mBrandButton.setOnClickListener(this);
    }

    private void openBrand() {
        Intent intent = new Intent(this, BrandActivity.class);
        // The current brand, possibly null, is passed so the picker can show the existing choice.
        intent.putExtra("Brand", mStream.getBrand());

        startActivityForResult(intent, REQUEST_BRAND);
    }

    private void setBrand() {
        String brand = mStream.getBrand();
        if (StringUtils.isBlank(brand))
            brand = getResources().getString(R.string.filter_brand_default);

        mBrandLabel.setText(brand);
    }

    //////////////////////////////////////////////////////////////////////////////
    // SIZE

    private void initSize() {
        mSizeLabel = (TextView)findViewById(R.id.sizeLabel);
        mSizeButton = findViewById(R.id.sizeButton);
        mSizeButton.setOnClickListener(this);
    }

    private void openSize() {
        Intent intent = new Intent(this, SizeActivity.class);

        // The size picker opens in multi-select mode for the current category and is preloaded
        // with the sizes already chosen.
        intent.putExtra("Multi", true);
        intent.putExtra("Subdepartment", mStream.getCategory());

        ArrayList<String> categories = new ArrayList<>();
        ArrayList<String> sizes = new ArrayList<>();
        mStream.getSizes(categories, sizes);

        SizeActivity.setSelectedSizesIntent(categories, sizes, intent);

        startActivityForResult(intent, REQUEST_SIZE);
    }

    /**
     * Hides the size control unless a category is set and its department is sized. Otherwise it
     * builds a label with one line per size category.
     */
    private void setSize() {
        String cat = mStream.getCategory();
        if (StringUtils.isBlank(cat))
            mSizeButton.setVisibility(View.GONE);
        else if (!TaxonomyManager.getInstance().getDepartmentByTag(mStream.getCategory()).isSized())
            mSizeButton.setVisibility(View.GONE);
        else {
            mSizeButton.setVisibility(View.VISIBLE);

            ArrayList<String> categoryList = new ArrayList<String>();
            ArrayList<String> sizeList = new ArrayList<String>();
            mStream.getSizes(categoryList, sizeList);

            // Get a hashmap of all the categories and their sizes
            Map<String,List<String>> allSizes = new HashMap<>();
            for (int i = 0; i < categoryList.size(); i++) {
                String cate = categoryList.get(i);
                String size = sizeList.get(i);

                List<String> sizes = allSizes.get(cate);
                if (null == sizes) {
                    sizes = new ArrayList<String>();
                    allSizes.put(cate,sizes);
                }
                sizes.add(size);
            }

            // No sizes are selected
            if (0 == allSizes.size())
                mSizeLabel.setText(R.string.filter_size_default);
            else {
                StringBuilder sb = new StringBuilder();

                // HashMap iteration order sets the order of the lines. Each size is followed
                // directly by its alias if the department lists one; sizes are separated by ", "
                // and categories by newlines, and trim drops the final newline.
                for (String cate : allSizes.keySet()) {
                    Map<String,String> aliases = TaxonomyManager.getInstance().getSizeAliasesForDepartment(cat, cate);

                    List<String> sizes = allSizes.get(cate);
                    for (int i = 0; i < sizes.size(); i++) {
                        String size = sizes.get(i);
                        sb.append(size);
                        if (aliases.containsKey(size))
                            sb.append(aliases.get(size));
                        if (i < sizes.size() - 1)
                            sb.append(", ");
                    }
                    sb.append("\n");
                }
                mSizeLabel.setText(sb.toString().trim());
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // PRICE

    private void initPrice() {
        mLowPrice = (PriceView)findViewById(R.id.lowPrice);
        mHighPrice = (PriceView)findViewById(R.id.highPrice);

        // The bar works on positions from 0.0 to 1.0 rather than on prices, so the non-linear
        // scale of positionToValue gives more travel to low prices.
        mPriceRange = new RangeSeekBar<>(0.0, 1.0, this);
        // Notifying while dragging makes the price labels and mStream follow the thumbs live, not
        // only on release.
        mPriceRange.setNotifyWhileDragging(true);
        mPriceRange.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {

            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Double minValue, Double maxValue) {
                int minInt = positionToValue(minValue);
                int maxInt = positionToValue(maxValue);

                mLowPrice.setValue(minInt);
                mHighPrice.setValue(maxInt);

                mStream.setMinPrice(minInt);
                mStream.setMaxPrice(maxInt);
            }

        });

        int width = getResources().getDimensionPixelSize(R.dimen.filter_seek_width);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        FrameLayout priceContainer = (FrameLayout)findViewById(R.id.priceContainer);
        priceContainer.addView(mPriceRange, params);
    }

    /**
     * Labels show the stored prices directly, while the thumb positions are recovered from them
     * with valueToPosition.
     */
    private void setPrice(){
        mLowPrice.setValue(mStream.getMinPrice());
        mHighPrice.setValue(mStream.getMaxPrice());

        mPriceRange.setSelectedMinValue(valueToPosition(mStream.getMinPrice()));
        mPriceRange.setSelectedMaxValue(valueToPosition(mStream.getMaxPrice()));
    }

    //////////////////////////////////////////////////////////////////////////////
    // CONDITION

    private void initCondition() {
        mConditionContainer = (LinearLayout) findViewById(R.id.conditionContainer);
        Resources res = getResources();
        int hPadding = res.getDimensionPixelSize(R.dimen.filter_condition_padding);
        int hMargin = res.getDimensionPixelSize(R.dimen.filter_condition_padding);
        // Creates one selectable label per condition except None and Broken. None is the
        // unfiltered state, reached only through reset.
        for (final Condition cond : Condition.values()) {
            if (!cond.equals(Condition.None) && !cond.equals(Condition.Broken)) {
                TextView tv = new TextView(this);
                tv.setBackgroundResource(R.drawable.filter_condition);
                tv.setTextColor(getResources().getColorStateList(R.color.filter_condition_text));
                int pixels = res.getDimensionPixelSize(R.dimen.body_1_text_size);
                // The body text size resource is in pixels, so it is divided by screen density to
                // give the scaled-pixel size passed to setTextSize.
                float size = pixels / getResources().getDisplayMetrics().density;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

                // The Condition is stored as the view tag so that the click handler and
                // setCondition can map between views and conditions in both directions.
                tv.setTag(cond);
                tv.setText(cond.getAsPlaintext(this));
                tv.setPadding(hPadding, 0, hPadding, 0);
                tv.setSingleLine(false);
                tv.setGravity(Gravity.CENTER);

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping only selects a condition. Tapping the selected one again leaves
                        // it chosen, so clearing it needs reset().
                        mStream.setCondition((Condition)v.getTag());
                        refresh();
                    }
                });

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, mConditionContainer.getWeightSum() / 3F);
                params.setMargins(hMargin, 0, hMargin, 0);

                // Zero width with weight 1 gives each condition label an equal share of the row,
                // replacing the weight passed to the constructor.
                params.weight = 1;

                mConditionContainer.addView(tv, params);
            }
        }
    }

    /**
     * Marks as selected only the label whose tag matches the stream's condition. When the
     * condition is None, no label is selected.
     */
    private void setCondition() {
        for (final Condition cond : Condition.values()) {
            if (!cond.equals(Condition.None) && !cond.equals(Condition.Broken)) {
                View v = mConditionContainer.findViewWithTag(cond);
                v.setSelected(cond.equals(mStream.getCondition()));
            }
        }
    }

    /**
     * Ends the screen with the edited stream as its result. It is reached from the action button,
     * or after a direct-filtering picker returns.
     */
    private void acceptChanges() {
        // Clear the controller's filtered list so it will update based on our new filters
        mController.resetStream();

        // Return any user changes made to the filter
        Intent intent = new Intent();
        intent.putExtra(INTENT_EXTRA_STREAM, mStream);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id for the four views that registered this activity as their click
        // listener.
        switch (v.getId()) {
            case R.id.btnViewOrder:
                acceptChanges();
                break;
            case R.id.categoryButton:
                openCategory();
                break;
            case R.id.brandButton:
                openBrand();
                break;
            case R.id.sizeButton:
                openSize();
                break;
        }
    }
}
