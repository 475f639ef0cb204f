/*
 * Tracks one paged list of result ids read from a URL. It holds the current paging token, the ids
 * gathered so far, whether the end was reached, experiment flags, an empty-state type with its
 * data, and optional wish data. StreamController drives it: response headers reach setPagingValue
 * through processResponseHeaders, and StreamResult.process appends ids, flags and wish data. As a
 * Parcelable it carries the URL, token, ids, empty-state fields and wish data. The finished flag
 * and the experiments are not written to the parcel, so they start at false and empty after a
 * restore.
 */
package com.fenreria.fenreria.api.util;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.api.model.WishAttribute;
import com.fenreria.fenreria.api.model.WishData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.client.Header;

public class Stream implements Parcelable {

    static final String PAGING_HEADER = "X-Page-After";

    public static final String WISH_BREAKPOINT_TAG = "Wish Breakpoint";

    protected String mUrl;
    protected String mAfterId;
    protected List<String> mResults = new ArrayList<>();
    protected boolean mHasFinished;
    protected Map<String, Boolean> mExperiments = new HashMap<>();

    protected int mNoResultType;
    protected Bundle mNoResultData;

    protected WishData mWishData;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other misaligns every later field.
     */
    private Stream(Parcel in) {
        mUrl = in.readString();
        mAfterId = in.readString();
        in.readStringList(mResults);
        mNoResultType = in.readInt();
        mNoResultData = in.readBundle();
        mWishData = in.readParcelable(WishData.class.getClassLoader());
    }

    public Stream(String url, int noResultType, Bundle noResultData) {
        mUrl = url;
        mNoResultType = noResultType;
        mNoResultData = noResultData;
    }

    public Stream(String url) {
        this(url, 0, new Bundle());
    }

    public String getUrl() {
        return mUrl;
    }

    public String getPagingTag() {
        return PAGING_HEADER;
    }

    public String getPagingValue() {
        return mAfterId;
    }

    // A repeated paging value means the last page was reached
    private void setPagingValue(String afterTag) {
        // Example: with mAfterId "p2", a header of "p2" clears the token and marks the stream
        // finished, while "p3" is stored and paging continues. A null or blank header also ends
        // the stream through the blank check below.
        if (StringUtils.isNotBlank(mAfterId) && mAfterId.equals(afterTag)) {
            mAfterId = null;
        } else {
            mAfterId = afterTag;
        }

        if (StringUtils.isBlank(mAfterId)) {
            mHasFinished = true;
        }
    }

    public void processResponseHeaders(List<Header> headers) {
        for (Header header : headers) {
            // Only the first header with this name is used.
            if (PAGING_HEADER.equals(header.getName())) {
                setPagingValue(header.getValue());
                break;
            }
        }
    }

    public List<String> getResults() {
        // Returns a copy, so callers cannot alter mResults through it.
        List<String> results = new ArrayList<>();
        results.addAll(mResults);
        return results;
    }

    public int getResultsCount() {
        return mResults.size();
    }

    public Map<String, String> getQueryArgs() {
        Map<String, String> args = new HashMap<>();
        // The value can be null, which is the case from the constructors, or empty, which is the
        // case after reset.
        args.put("after", mAfterId);
        return args;
    }

    public void setExperimentData(Map<String, Boolean> experimentData) {
        mExperiments.putAll(experimentData);
    }

    public boolean hasExperiment(String experimentTag) {
        // containsKey is checked first, so a tag with no entry returns false without unboxing a
        // null.
        return mExperiments.containsKey(experimentTag) && mExperiments.get(experimentTag);
    }

    boolean hasMoreData() {
        // A blank URL also means no more data, however the paging state stands.
        return !mHasFinished && StringUtils.isNotBlank(getUrl());
    }

    void setNoResultsReturned() {
        mHasFinished = true;
    }

    void reset() {
        mResults.clear();
        // Set to empty rather than null; the next setPagingValue then skips the repeat check
        // because isNotBlank is false. Experiments and wish data are kept.
        mAfterId = "";
        mHasFinished = false;
    }

    void setWishData(WishData data) {
        mWishData = data;
    }

    WishData getWishData() {
        return mWishData;
    }

    public List<WishAttribute> getWishAttributes() {
        List<WishAttribute> results = new ArrayList<>();
        // Without wish data the result is an empty list, never null.
        if (mWishData != null) {
            results.addAll(mWishData.getAttributes());
        }
        return results;
    }

    public static final Parcelable.Creator<Stream> CREATOR = new Parcelable.Creator<Stream>() {
        @Override
        public Stream createFromParcel(Parcel parcel) {
            return new Stream(parcel);
        }

        @Override
        public Stream[] newArray(int i) {
            return new Stream[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mUrl);
        parcel.writeString(mAfterId);
        parcel.writeStringList(mResults);
        parcel.writeInt(mNoResultType);
        parcel.writeBundle(mNoResultData);
        // Wish data may be null; writeParcelable and readParcelable carry that through.
        parcel.writeParcelable(mWishData, 0);
    }
}
