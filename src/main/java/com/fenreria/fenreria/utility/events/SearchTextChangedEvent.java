package com.fenreria.fenreria.utility.events;

/**
 * Fired when the text in the search bar has changed.
 */
public class SearchTextChangedEvent {

    private String mOldText;
    private String mNewText;

    /**
     * Both texts are kept so subscribers can compare them; either may be null.
     */
    public SearchTextChangedEvent(String oldText, String newText){
        mOldText = oldText;
        mNewText = newText;
    }

    public String getOldText() {
        return mOldText;
    }

    public String getNewText() {
        return mNewText;
    }
}
