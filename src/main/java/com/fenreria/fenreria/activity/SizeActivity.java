package com.fenreria.fenreria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloudinary.utils.StringUtils;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.api.view.SizeClassView;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.SizeOptionSelectedEvent;
import com.fenreria.fenreria.views.YDText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 *  This is a view that is bound to the user selecting a size.
 *  This view can be invoked in two ways (forResult). These are
 *  1) by setting the MULTISELECT to be true. The user can select as many sizes as they want in this case
 *  2) by setting the MULTISELECT to be false. The user can only select one size
 */
public class SizeActivity extends YDActivity implements View.OnClickListener {


    /**
     * The subdepartment that is being used to parse the view
     */
    public static final String INTENT_EXTRA_SUBDEPARTMENT = "Subdepartment";
    /**
     * A flag determining whether or not this view is going to be used for multi-selection or single selection mode
     */
    public static final String  INTENT_EXTRA_MULTISELECT  = "Multi";
    /**
     *  The selected sizes that were chosen in a previous instance of this view
     */
    public static final String  INTENT_EXTRA_SELECTED      = "Selected";


    /**
     * An intent request tagger to add a new size to the intent.
     * @param type The type of the new size
     * @param selected The selected size to add
     * @param i The intent to add it to
     */
    public static void setSelectedSizeIntent(String type, String selected, Intent i) {
        // Entries are encoded as "type:selected", for example "Shoes:9". A colon inside either
        // part breaks the split when the value is read back. A blank size adds nothing, so the
        // picker opens with no selection.
        if (StringUtils.isBlank(selected)) {
            return;
        }
        i.putExtra(INTENT_EXTRA_SELECTED, String.format("%s:%s", type, selected));
    }

    /**
     * Retrieves the selected size from an intent
     * @param i The intent holding the selected size
     * @param selected The out parameter in which the selected size will be placed
     */
    public static void getSelectedSize(Intent i, String[] selected) {
        // A tap returns a String, but Accept and Clear return the list form; its first entry is
        // the selection, and an empty list means none.
        ArrayList<String> values = i.getStringArrayListExtra(INTENT_EXTRA_SELECTED);
        String value = values == null ? i.getStringExtra(INTENT_EXTRA_SELECTED) : (values.isEmpty() ? null : values.get(0));

        // A blank or absent value leaves the array untouched. The caller must pass an array of at
        // least 2 elements. A value without a colon throws, and "A:B:C" yields only "A" and "B".
        if (!StringUtils.isBlank(value)) {
            String[] parts = value.split(":");
            selected[0] = parts[0];
            selected[1] = parts[1];
        }
    }

    /**
     * If we are using multiselect, we wish to have a separate retrieval method
     * @param type The type of sizes
     * @param selected A list of selected items
     * @param i The intent that we wish to apply the selected sizes to
     */
    public static void setSelectedSizesIntent(List<String> type, List<String> selected, Intent i) {
        ArrayList<String> values = new ArrayList<>();
        // The two lists are paired index by index, and entries beyond the shorter list are
        // dropped.
        for (int j = 0; j < type.size() && j < selected.size(); j++) {
            values.add(String.format("%s:%s", type.get(j), selected.get(j)));
        }

        i.putStringArrayListExtra(INTENT_EXTRA_SELECTED, values);
    }


    /**
     * Adds a size instance to a list of sizes. Since we already have the ArrayList implementation we use that.
     * @param type The type of the new size
     * @param selected The selected size to add
     * @param i The intent to add it to
     */
    public static void addSelectedSizeIntent(String type, String selected, Intent i) {
        // This appends to any list already in the intent and writes the result back under the same
        // key.
        ArrayList<String> selectedList = i.getStringArrayListExtra(INTENT_EXTRA_SELECTED);
        if (selectedList == null) {
            selectedList = new ArrayList<>();
        }

        selectedList.add(String.format("%s:%s", type, selected));
        i.putStringArrayListExtra(INTENT_EXTRA_SELECTED, selectedList);
    }

    /**
     * If we are using multiselect, we want to be able to return muliple items.
     * This parses the intent and returns the list of types and selected values
     * @param i The intent to parse
     * @param type The list into which the sizes go
     * @param selected The list of selected sizes
     */
    public static void getSelectedSizes(Intent i, List<String> type, List<String> selected) {
        ArrayList<String> values = i.getStringArrayListExtra(INTENT_EXTRA_SELECTED);
        if (values != null) {
            for (String item : values) {
                // Each entry must contain a colon, or parts[1] throws.
                String[] parts = item.split(":");
                type.add(parts[0]);
                selected.add(parts[1]);
            }
        }
    }

    public static void clearSelectedSizeIntent(Intent i) {
        // A null String is stored so getStringExtra returns null and getSelectedSize sees it as
        // blank.
        i.putExtra(INTENT_EXTRA_SELECTED, (String) null);
    }


    /**
     * The view that contains all of the sizes that we wish to add to the layout
     */
    LinearLayout mContainer;
    /**
     * The view responsible for holding the accept button
     */
    View mAcceptButton;
    /**
     * The action bar option that clears the selection
     */
    TextView mClearButton;

    /**
     * The subdepartment that is being used to parse the view
     */
    String mSubdepartment;
    /**
     * A flag determining whether or not this view is going to be used for multi-selection or single selection mode
     */
    boolean mMultiSelect;
    /**
     * The currently selected sizes, grouped by size type
     */
    Map<String, List<String>> mSelected = new HashMap<>();


    /**
     * Sets up the layout and default values for all of the objects that belong to this view
     * @param savedInstanceState The state that we wish to apply to this instance of the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_size);

        mContainer = (LinearLayout)findViewById(R.id.container);
        mAcceptButton = findViewById(R.id.acceptButton);
        mAcceptButton.setOnClickListener(this);

        mSubdepartment = getIntent().getStringExtra(INTENT_EXTRA_SUBDEPARTMENT);
        mMultiSelect = getIntent().getBooleanExtra(INTENT_EXTRA_MULTISELECT, false);

        if (mMultiSelect) {
            setupForMultiSelect();
        }
        else { //add to the selection so it knows to make an item select
            // With no previous selection, result stays {null, null} and mSelected is left empty.
            setupForSingleSelect();
        }

        Store department = TaxonomyManager.getInstance().getDepartmentByTag(mSubdepartment);
        List<Store> subdepartments = TaxonomyManager.getInstance().getSubdepartments(department);
        // A department with subdepartments shows only its sized ones, each under a header.
        // Otherwise the department's own size data is shown without a header.
        if (subdepartments.size() > 0) {
            for (Store subdepartment : subdepartments) {
                if (subdepartment.isSized()) {
                    addSizeOptionsForSubdepartment(subdepartment, true);
                }
            }
        }
        else {
            addSizeOptionsForSubdepartment(department, false);
        }

        if (mSelected.size() > 0) {
            addClearButton();
        }
    }


    /**
     * Whenever the view is resumed, it will register itself so it receives otto events
     */
    @Override
    public void onResume() {
        super.onResume();
        EventManager.getInstance().registerForUpdates(this);
    }

    /**
     * Whenever the view is not currently active, we unregister it from otto events
     */
    @Override
    public void onPause() {
        super.onPause();
        EventManager.getInstance().unregisterForUpdates(this);
    }


    /**
     * Sets up the changes in the view that needs to be done to make sure that we are capturing all values into the
     * updated selection item. Since we are using multiselect, we add all of the selected sizes to the internal list
     */
    private void setupForMultiSelect() {
        List<String> types = new ArrayList<>();
        List<String> sizes = new ArrayList<>();

        getSelectedSizes(getIntent(), types, sizes);

        for (int i = 0; i < types.size(); i++) {
            String type = types.get(i);
            List<String> selected = mSelected.get(type);
            if (selected == null) {
                selected = new ArrayList<>();
                mSelected.put(type, selected);
            }

            selected.add(sizes.get(i));
        }
    }

    /**
     * Sets up the changes specific to single select
     * Adds the single previously selected size to the internal list
     */
    private void setupForSingleSelect() {
        String[] result = new String[2];

        getSelectedSize(getIntent(), result);
        if (result[0] == null) {
            return;
        }

        List<String> selected = mSelected.get(result[0]);
        if (selected == null) {
            selected = new ArrayList<>();
            mSelected.put(result[0], selected);
        }

        selected.add(result[1]);
    }

    /**
     * Does the actual parsing in which we retrieve the options, set them up and select anything previously
     * in the mSelected set
     * @param subdepartment The actual department to parse through
     * @param addHeader A flag determining if we should display the header. We display the header if we have more than one
     *                  subdepartment that is considered sized. In other words, the department itself is not sized
     */
    private void addSizeOptionsForSubdepartment(Store subdepartment, boolean addHeader) {
        Map<String, List<String>> sizeData = TaxonomyManager.getInstance().getSizeDataForDepartment(subdepartment.getTag());

        if (addHeader) {
            YDText subdepartmentLabel = new YDText(this, null, R.style.Title);
            subdepartmentLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.title_text_size));
            subdepartmentLabel.setText(subdepartment.getDisplay());
            subdepartmentLabel.setTextColor(getResources().getColor(R.color.default_text));
            subdepartmentLabel.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // 20dp is converted to pixels; at a density of 2.0 this gives 40px.
            int defaultMargin = (int) (20 * getResources().getDisplayMetrics().density);
            titleLayoutParams.setMargins(0, defaultMargin, 0, defaultMargin);

            mContainer.addView(subdepartmentLabel, titleLayoutParams);
        }

        for (String sizeClass : sizeData.keySet()) {
            SizeClassView sizeClassView = new SizeClassView(this);
            // The tag is the size class, so onOptionSelected can find every view of one type, even
            // across subdepartments. Headers and dividers have no tag and are never matched.
            sizeClassView.setTag(sizeClass);
            sizeClassView.setCategory(sizeClass);
            sizeClassView.setSizeOptions(sizeData.get(sizeClass), TaxonomyManager.getInstance().getSizeAliasesForDepartment(subdepartment.getTag(), sizeClass));

            //check if there are selections wanting to be made for this size
            if (mSelected.containsKey(sizeClass)) {
                for (String selectedSize : mSelected.get(sizeClass)) {
                    sizeClassView.selectSize(selectedSize);
                }
            }

            mContainer.addView(sizeClassView);
        }

        if (addHeader) {
            View divider = new View(this);
            divider.setBackgroundColor(getResources().getColor(R.color.default_text));
            // This is a 1px full-width divider closing the subdepartment's group.
            mContainer.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
    }

    protected void setupOptions() {
        Map<String, List<String>> sizeData = TaxonomyManager.getInstance().getSizeDataForDepartment(mSubdepartment);

        for (String sizeClass : sizeData.keySet()) {
            SizeClassView sizeClassView = new SizeClassView(this);
            sizeClassView.setTag(sizeClass);
            sizeClassView.setCategory(sizeClass);
            sizeClassView.setSizeOptions(sizeData.get(sizeClass), TaxonomyManager.getInstance().getSizeAliasesForDepartment(mSubdepartment, sizeClass));

            //check if there are selections wanting to be made for this size
            if (mSelected.containsKey(sizeClass)) {
                for (String selectedSize : mSelected.get(sizeClass)) {
                    sizeClassView.selectSize(selectedSize);
                }
            }

            mContainer.addView(sizeClassView);
        }
    }

    /**
     * We add a clear button if something is selected
     * This lets the user reset the current selected items into being unselected
     */
    private void addClearButton() {
        // The button is created and added to the action bar only once.
        if (mClearButton == null) {
            mClearButton = new YDText(this, null, R.style.Body1);
            mClearButton.setTextColor(getResources().getColor(R.color.primary_color));
            mClearButton.setText(R.string.brand_clear);
            mClearButton.setAllCaps(true);
            mClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    // Clearing returns RESULT_OK with an empty list, which is different from a
                    // cancel that returns no data.
                    setSelectedSizesIntent(new ArrayList<String>(), new ArrayList<String>(), i);
                    setResult(RESULT_OK, i);
                    finish();
                }
            });

            addActionBarOption(mClearButton);
        }
    }

    /**
     * Whenever the user selects an option, we handle it here
     * In single select mode, we immediately return the selected size
     * In multiselect mode, we toggle the size in every view of its type
     * @param event The parcel of information which includes the selected type and size
     */
    @Subscribe
    public void onOptionSelected(SizeOptionSelectedEvent event) {
        if (mMultiSelect) {
            String type = event.getSizeType();
            String selected = event.getSelectedSize();

            boolean deselect = false;
            // Whether to select or deselect is decided once, before the loop, so every view of the
            // type gets the same action.
            if (mSelected.containsKey(type) && mSelected.get(type).contains(selected)) {
                deselect = true;
            }

            List<SizeClassView> sizeClassViews = new ArrayList<>();
            for(int i = 0; i < mContainer.getChildCount(); i++) {
                View view = mContainer.getChildAt(i);
                if (type.equals(view.getTag())) {
                    sizeClassViews.add((SizeClassView)view);
                }
            }


            for (SizeClassView sizeClassView : sizeClassViews) {
                if (deselect) {
                    sizeClassView.deselectSize(selected);
                    // List.remove has no effect once the size is gone, so repeating it for several
                    // views is harmless.
                    mSelected.get(type).remove(selected);
                }
                else {
                    sizeClassView.selectSize(selected);

                    List<String> options = mSelected.get(type);
                    if (options == null) {
                        options = new ArrayList<>();
                        mSelected.put(type, options);
                    }

                    // Several views can share a type, and this check stops the same size from
                    // being stored twice.
                    if (!options.contains(selected)) {
                        options.add(selected);
                    }
                }
            }

            // Deselecting down to nothing leaves an existing clear button in place.
            if (!deselect) {
                addClearButton();
            }
        }
        else {
            // In single-select mode the first tap returns right away.
            Intent i = new Intent();
            setSelectedSizeIntent(event.getSizeType(), event.getSelectedSize(), i);
            setResult(RESULT_OK, i);
            finish();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.acceptButton:
                Intent i = new Intent();

                List<String> type = new ArrayList<>();
                List<String> selected = new ArrayList<>();
                // The map is flattened into parallel lists, for example {A:[1,2]} becomes types
                // [A,A] and sizes [1,2]. The order follows HashMap iteration, not the order of
                // selection.
                for (String typeKey : mSelected.keySet()) {
                    List<String> sizes = mSelected.get(typeKey);
                    for (String size : sizes) {
                        type.add(typeKey);
                        selected.add(size);
                    }
                }
                setSelectedSizesIntent(type, selected, i);

                setResult(RESULT_OK, i);
                finish();
                break;
        }
    }
}
