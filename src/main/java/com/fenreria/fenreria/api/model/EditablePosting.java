package com.fenreria.fenreria.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A posting under edit. It keeps its own fulfilment options, raw images and a fallback sale price
 * alongside the inherited item properties.
 */
public class EditablePosting extends Posting {

    protected List<FulfillmentMethod> mFulfillmentOptions = new ArrayList<>();
    protected List<String> rawImages = new ArrayList<>();

    protected int yrdPrice;

    /**
     * Creates a default {@link EditablePosting} with an uid of value {@code "InProgress"}.
     */
    public EditablePosting() {
        super();

        uid = "InProgress";
        properties = new Item();

        // New postings start with Shipment as their only fulfilment option.
        mFulfillmentOptions.add(FulfillmentMethod.Shipment);
    }

    /**
     * Shallow copier of another {@link EditablePosting}.
     *
     * @param toEdit The {@link EditablePosting} to be copied.
     */
    public EditablePosting(EditablePosting toEdit) {
        super();

        uid = toEdit.getUid();
        properties = new Item();

        updateWithResult(toEdit);

        // Both getters return new lists, so the copy does not share list objects with toEdit; only
        // the elements are shared.
        mFulfillmentOptions = toEdit.getFulfillmentOptions();
        rawImages = toEdit.getRawImages();
        // Takes the effective price, so toEdit's fallback price carries over when its inherited
        // price is zero.
        yrdPrice = toEdit.getSalePrice();
    }

    /**
     * Shallow copier of a {@link Posting}.
     * <p>
     * This converts the passed in {@link Posting} into an {@link EditablePosting}. It is important
     * to note that the {@link EditablePosting#rawImages} list will always be empty.
     *
     * @param toEdit The {@link Posting} to be copied.
     */
    public EditablePosting(Posting toEdit) {
        super();

        uid = toEdit.getUid();
        properties = new Item();

        updateWithResult(toEdit);

        // Calls Posting's getter on purpose. The override would return a copy of the still empty
        // field list here.
        mFulfillmentOptions = super.getFulfillmentOptions();
    }

    public List<String> getRawImages() {
        List<String> results = new ArrayList<>();
        results.addAll(rawImages);
        return results;
    }

    /**
     * Replaces the contents in place. A list obtained from getRawImages can be passed back, since
     * it is a separate copy.
     */
    public void setRawImages(List<String> newImages) {
        rawImages.clear();
        rawImages.addAll(newImages);
    }

    public void setSalePrice(int salePrice) {
        yrdPrice = salePrice;
    }

    @Override
    public int getSalePrice() {
        int salePrice = super.getSalePrice();
        // The inherited price wins unless it is zero. For example, inherited 0 and yrdPrice 1500
        // gives 1500; inherited 2000 gives 2000 whatever yrdPrice is.
        if (salePrice == 0 && yrdPrice != 0) {
            salePrice = yrdPrice;
        }
        return salePrice;
    }

    @Override
    public List<FulfillmentMethod> getFulfillmentOptions() {
        // Returns a copy; use add/removeFulfillmentOption to change the options.
        List<FulfillmentMethod> results = new ArrayList<>();
        results.addAll(mFulfillmentOptions);
        return results;
    }

    public void addFulfillmentOption(FulfillmentMethod option) {
        // Keeps the list free of duplicates.
        if (!mFulfillmentOptions.contains(option)) {
            mFulfillmentOptions.add(option);
        }
    }

    public void removeFulfillmentOption(FulfillmentMethod option) {
        mFulfillmentOptions.remove(option);
    }

}
