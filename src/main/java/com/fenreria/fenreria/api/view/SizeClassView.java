package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.SizeOptionSelectedEvent;

import java.util.List;
import java.util.Map;

/**
 * Class representing all the sizes for a category<br/>
 * For example: "Men" or "Kids" or "women" are all a size category<br/>
 * Sample code:
 *
 *         <pre>
 * empty layout
 * {@code
 *  <LinearLayout
 *      android:layout_width="match_parent"
 *      android:layout_height="match_parent">
 *
 *  </LinearLayout>
 * }
 * complete layout
 * {@code
 *  <LinearLayout
 *      android:layout_width="match_parent"
 *      android:layout_height="match_parent">
 *        {@literal <com.fenreria.fenreria.api.view.SizeClassView
 *           android:id="@+id/sizeClassSelector"
 *           android:layout_width="match_parent"
 *           android:layout_height="match_parent"/>}
 *
 *  </LinearLayout>
 * }
 *
 * manual code
 * {@code
 * SizeClassView view = (SizeClassView) findView(R.id.sizeClassSelector);
 * view.setCategory("Men");
 * view.setSizeOptions(Arrays.asList("Small", "Medium", "Large"),new HashMap<String,String>{{"Small","S"}});
 * }
 * </pre>
 *
 * Events posted: @link{SizeOptionSelectedEvent}
 *
 */
public class SizeClassView extends LinearLayout implements View.OnClickListener {

    // The number of view elements per row in the layout
    static final int ENTRIES_PER_ROW = 4;
    TextView mTitle;
    TableLayout mOptionsLayout;

    String mCategory;

    public SizeClassView(Context context) {
        super(context);
        init();
    }

    public SizeClassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SizeClassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.size_class_view, this);

        mTitle = (TextView) findViewById(R.id.title);
        mOptionsLayout = (TableLayout) findViewById(R.id.optionsLayout);
    }

    /**
     * The category is also sent with every SizeOptionSelectedEvent from onClick.
     */
    public void setCategory(String category) {
        mCategory = category;
        setTitle(mCategory);

    }

    /**
     * Set a title for the Size class
     *
     * @param title Ex. "Men"
     */
    public void setTitle(String title) {
        // A title that reduces to blank, such as "__", hides the title view.
        String fixedCategoryTitle = getFixedCategoryTitle(title);
        mTitle.setText(fixedCategoryTitle);
        mTitle.setVisibility(StringUtils.isNotBlank(fixedCategoryTitle) ? VISIBLE : GONE);
    }

    /**
     * Replace the current sizes in the view with new ones.
     *
     * @param sizes
     * @param aliases map of "Size -> TShirt Size" aliases. Is allowed to contain keys not in
     *            sizes
     */
    public void setSizeOptions(List<String> sizes, Map<String, String> aliases) {
        mOptionsLayout.removeAllViews();

        // Setup the first row
        int i = 0;
        TableRow row = new TableRow(getContext());
        // These params are reused for every row.
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);

        int margin = getResources().getDimensionPixelSize(R.dimen.basic_padding);
        lp.setMargins(0, margin, 0, margin);

        row.setLayoutParams(lp);
        for (String size : sizes) {
            SizeView sizeView = new SizeView(getContext());
            sizeView.setSize(size, aliases.get(size));
            // The size string is the tag that selectSize, deselectSize and onClick rely on. With
            // duplicate sizes, findViewWithTag matches only the first.
            sizeView.setTag(size);
            sizeView.setOnClickListener(this);

            TableRow.LayoutParams childLayoutParams = new TableRow.LayoutParams(0,
                    LayoutParams.WRAP_CONTENT);
            childLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            sizeView.setLayoutParams(childLayoutParams);
            // i counts the views in the current row. The fifth view closes the row and starts a
            // new one with i reset to 1, so 9 sizes give rows of 4, 4 and 1.
            if (i++ < ENTRIES_PER_ROW) {
                row.addView(sizeView);
            } else {
                i = 1;
                mOptionsLayout.addView(row);
                row = new TableRow(getContext());
                row.setLayoutParams(lp);
                row.addView(sizeView);
            }

        }
        // The last row is always added. An empty size list still adds one empty row.
        mOptionsLayout.addView(row);
    }

    /**
     * Selects the size option with given tag name. If none present then nothing is done
     *
     * @param size
     */
    public void selectSize(String size) {
        View sizeView = mOptionsLayout.findViewWithTag(size);
        if (sizeView != null) {
            sizeView.setSelected(true);
        }
    }

    /**
     * De-selects size option, if there
     *
     * @param size
     */
    public void deselectSize(String size) {
        View sizeView = mOptionsLayout.findViewWithTag(size);
        if (sizeView != null) {
            sizeView.setSelected(false);
        }
    }

    // Splits the title on underscores and capitalizes each word
    private String getFixedCategoryTitle(String title) {
        StringBuilder result = new StringBuilder();
        String[] words = title.split("_");
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (!(word.length() == 0)) {
                word = String.format("%s%s", word.substring(0, 1).toUpperCase(),
                        word.substring(1));
                result.append(word).append(" ");
            }
        }

        return result.toString().trim();
    }

    @Override
    public void onClick(View v) {
        // Every SizeView built by setSizeOptions carries its size string as its tag.
        EventManager.getInstance().postEvent(
                new SizeOptionSelectedEvent(v.getTag().toString(), mCategory));
    }
}
