/*
 * Holds one section of a tab with its display value and URL; the setters allow sections to be
 * built in code as well as from JSON.
 */
package com.fenreria.fenreria.api.taxonomy;

public class TabSection {
    String section;
    /**
     * Named display_value to match the JSON key, since it has no SerializedName annotation.
     */
    String display_value;
    String url;

    public String getSection() {
        return section;
    }

    public String getDisplayValue() {
        return display_value;
    }

    public String getUrl() {
        return url;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setDisplayValue(String display_value) {
        this.display_value = display_value;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
