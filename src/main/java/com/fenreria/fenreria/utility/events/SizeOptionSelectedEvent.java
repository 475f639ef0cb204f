/*
 * Pairs a size string with its size-type string, both stored unchecked, so either may be null.
 */
package com.fenreria.fenreria.utility.events;

public class SizeOptionSelectedEvent {

    private String mSize;
    private String mSizeType;

    /**
     * Size comes first and type second; swapping them still compiles because both are strings.
     */
    public SizeOptionSelectedEvent(String size,String type) {
        mSize = size;
        mSizeType = type;
    }

    public String getSizeType(){
        return mSizeType;
    }

    public String getSelectedSize() {
        return mSize;
    }
}
