/*
 * Extends Stream with search filters (query, brand, condition, category, price range and sizes),
 * which getQueryArgs turns into request arguments. Paging is driven by response headers:
 * processResponseHeaders stores X-Page-After and X-Page-Offset, and the next getQueryArgs sends
 * them back as after and offset. When super.hasMoreData reports no more, the stream switches once
 * from the available endpoint to the in-use endpoint. mBreakpoint records how many results came
 * before that switch. The filters, paging state and loaded results all survive a Parcel round
 * trip.
 */
package com.fenreria.fenreria.api.util;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.model.Condition;
import com.fenreria.fenreria.api.model.WishData;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.utility.BuildConfigHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.client.Header;

/**
 * Extends Stream to support
 * filters and paging
 */
public class FilterableStream extends Stream implements Parcelable {

    /**
     * getUrl picks between these two endpoints according to mShowingInUse.
     */
    static final String AVAILABLE_URL =
            String.format("%s/v3/inventory/stream/available/everything", BuildConfigHelper.getApiRoot());
    static final String IN_USE_URL =
            String.format("%s/v3/inventory/stream/in-use/everything", BuildConfigHelper.getApiRoot());

    private String mCategory;
    private String mQueryString;
    private String mBrand;
    private boolean mShowingInUse = false;
    private Condition mCondition = Condition.None;
    private List<String> mSizes = new ArrayList<>();
    /**
     * The defaults 1 and 1000 mean an unfiltered price range; getQueryArgs sends no yrdprice while
     * both are at their defaults.
     */
    private int mMinPrice = 1;
    private int mMaxPrice = 1000;
    /**
     * Stays -1 until the switch to in-use, then holds the index of the first in-use result; for
     * example, 37 available results give 37.
     */
    private int mBreakpoint = -1;
    /**
     * Last X-Page-After value, sent back as the "after" argument; null means start from the first
     * page.
     */
    private String mUntiltime;
    private String mOffset;

    public FilterableStream() {
        super(AVAILABLE_URL);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two methods must change
     * together. The super URL is always AVAILABLE_URL, but getUrl follows the restored
     * mShowingInUse.
     */
    private FilterableStream(Parcel in) {
        super(AVAILABLE_URL);
        mShowingInUse = (in.readInt() != 0);
        setQuery(in.readString());
        setBrand(in.readString());
        setCondition(Condition.fromString(in.readString()));
        setCategory(in.readString());
        setMinPrice(in.readInt());
        setMaxPrice(in.readInt());
        mUntiltime = in.readString();
        mOffset = in.readString();
        in.readStringList(mSizes);
        in.readStringList(mResults);
        mNoResultType = in.readInt();
        mNoResultData = in.readBundle();
        mBreakpoint = in.readInt();
        mWishData = in.readParcelable(WishData.class.getClassLoader());
    }

    public FilterableStream(String query) {
        super(AVAILABLE_URL);
        setQuery(query);
    }

    static final String PAGING_HEADER = "X-Page-After";
    static final String PAGING_OFFSET_HEADER = "X-Page-Offset";

    /**
     * Acts only on the first call. It clears every paging cursor and the finished flag, so the
     * next request starts at the first in-use page.
     */
    private void showInUse() {
        if (!mShowingInUse) {
            mShowingInUse = true;
            mAfterId = null;
            mOffset = null;
            mUntiltime = null;
            mHasFinished = false;
            mBreakpoint = this.mResults.size();
        }
    }

    @Override
    public String getUrl() {
        return (mShowingInUse) ? IN_USE_URL : AVAILABLE_URL;
    }

    /**
     * While showing available items, a "no more" answer from super triggers the switch to in-use
     * and is turned into true. Once in-use, super's answer passes through unchanged, so a finished
     * in-use listing ends the stream.
     */
    @Override
    boolean hasMoreData() {
        boolean hasMore;

        hasMore = super.hasMoreData();

        // And if we've run out, set our state to "In Use"
        if (!hasMore && !mShowingInUse) {
            showInUse();

            // Always set this, since
            // an "In Use" search will _always_ have data
            // (or else we wouldn't still be searching)
            hasMore = true;
        }

        return hasMore;
    }

    @Override
    public void processResponseHeaders(List<Header> headers) {

        // Header names are compared with equals, so matching is case-sensitive; other headers are
        // ignored.
        for(Header header:headers) {

            final String hName = header.getName();

            // Handle paging header
            if(PAGING_HEADER.equals(hName)) {
                    setPagingValue(header.getValue());
            } else if(PAGING_OFFSET_HEADER.equals(hName)) {
                    mOffset = header.getValue();
            }

        }

    }

    @Override
    public Map<String, String> getQueryArgs() {
        Map<String, String> args = new HashMap<>();

        args.put("q", Uri.encode(getQuery()));
        args.put("brand", Uri.encode(getBrand()));
        args.put("condition", getCondition().getText());
        // Sent only when narrowed; for example, min 50 and max 1000 produce "50..1000".
        if (getMinPrice() > 1 || getMaxPrice() < 1000) {
            args.put("yrdprice", String
                    .format("%d..%d",
                            getMinPrice(),
                            getMaxPrice()));
        }
        args.put("after", mUntiltime);
        args.put("offset", mOffset);

        // Put in all the sizes
        for (String size : mSizes) {
            if (args.containsKey("size[]")) {
                String existing = args.get("size[]");
                args.put("size[]", String.format("%s&size[]=%s", existing, Uri.encode(size)));
            } else {
                args.put("size[]", Uri.encode(size));
            }
        }

        // The category goes out as subdepartment when its store has no subdepartments and as
        // department otherwise; it is omitted when no store matches the tag.
        Store store = TaxonomyManager.getInstance().getDepartmentByTag(getCategory());
        if (store != null) {
            if (TaxonomyManager.getInstance().getSubdepartments(store).size() == 0) {
                args.put("subdepartment", getCategory());
            } else {
                args.put("department", getCategory());
            }
        }

        return args;
    }

    /**
     * Each new value moves the cursor forward. Receiving the same value twice means there are no
     * further pages. For example, "abc" is stored, and a second "abc" clears it. Any blank value
     * then marks the stream finished.
     */
    private void setPagingValue(String value) {
        // If we get an "after=" with the value
        // already in after, it's a sign
        // that we have now run out of pages
        if (StringUtils.isNotBlank(mUntiltime) && mUntiltime.equals(value)) {
            mUntiltime = null;
        } else {
            mUntiltime = value;
        }

        if (StringUtils.isBlank(mUntiltime)) {
            mHasFinished = true;
        }
    }

    /**
     * Clears loaded results and paging state and returns to the available endpoint, but keeps
     * every filter.
     */
    @Override
    void reset() {
        mResults.clear();

        mUntiltime = null;
        mOffset = null;
        mHasFinished = false;
        mShowingInUse = false;
        mBreakpoint = -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor's read order exactly; the condition is stored
     * by its text and rebuilt with Condition.fromString.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt((mShowingInUse) ? 1 : 0);
        dest.writeString(getQuery());
        dest.writeString(getBrand());
        dest.writeString(getCondition().getText());
        dest.writeString(getCategory());
        dest.writeInt(getMinPrice());
        dest.writeInt(getMaxPrice());
        dest.writeString(mUntiltime);
        dest.writeString(mOffset);
        dest.writeStringList(mSizes);
        dest.writeStringList(mResults);
        dest.writeInt(mNoResultType);
        dest.writeBundle(mNoResultData);
        dest.writeInt(mBreakpoint);
        dest.writeParcelable(mWishData, 0);
    }

    public static final Parcelable.Creator<FilterableStream> CREATOR
            = new Parcelable.Creator<FilterableStream>() {
        public FilterableStream createFromParcel(Parcel in) {
            return new FilterableStream(in);
        }

        public FilterableStream[] newArray(int size) {
            return new FilterableStream[size];
        }
    };

    public void setQuery(String query) {
        mQueryString = query;
    }

    public String getQuery() {
        return mQueryString;
    }

    public void setBrand(String brand) {
        mBrand = brand;
    }

    public String getBrand() {
        return mBrand;
    }

    public void setCondition(Condition condition) {
        mCondition = condition;
    }

    public Condition getCondition() {
        return mCondition;
    }

    /**
     * Values are stored as given, with no check that min does not exceed max.
     */
    public void setPriceRange(int min, int max) {
        mMinPrice = min;
        mMaxPrice = max;
    }

    public void setMinPrice(int min) {
        setPriceRange(min, mMaxPrice);
    }

    public void setMaxPrice(int max) {
        setPriceRange(mMinPrice, max);
    }

    public int getMinPrice() {
        return mMinPrice;
    }

    public int getMaxPrice() {
        return mMaxPrice;
    }

    /**
     * Sizes are kept as "category:size" keys, so each pair is stored once and duplicates are
     * ignored.
     */
    public void addSize(String category, String size) {
        String val = String.format("%s:%s", category, size);
        if (!mSizes.contains(val)) {
            mSizes.add(val);
        }
    }

    public boolean hasSize(String category, String size) {
        String val = String.format("%s:%s", category, size);
        return mSizes.contains(val);
    }

    public void removeSize(String category, String size) {
        String val = String.format("%s:%s", category, size);
        mSizes.remove(val);
    }

    public boolean hasSizes() {
        return mSizes.size() > 0;
    }

    /**
     * Appends to the caller's lists rather than replacing them, and assumes each stored key splits
     * into a category part and a size part at the colon.
     */
    public void getSizes(List<String> categories, List<String> sizes) {
        for (String s : mSizes) {
            String[] split = s.split(":");
            categories.add(split[0]);
            sizes.add(split[1]);
        }
    }

    /**
     * Replaces all sizes, pairing entries by index and stopping at the shorter list.
     */
    public void setSizes(List<String> categories, List<String> sizes) {
        mSizes.clear();
        for (int i = 0; i < categories.size() && i < sizes.size(); i++) {
            mSizes.add(String.format("%s:%s", categories.get(i), sizes.get(i)));
        }
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public String getCategory() {
        return mCategory;
    }

    /**
     * -1 means the stream has not switched to in-use.
     */
    public int getAvailableInUseBreakpoint() {
        return mBreakpoint;
    }

}
