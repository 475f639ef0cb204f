package com.fenreria.fenreria.api.model;

/**
 * The properties of a merchandise entry inside a feedback, e.g. {"title":"Blue jacket"}.
 */
public class Properties {

    private String title;

    /**
     * No args constructor for use in serialization
     *
     */
    public Properties() {
    }

    /**
     *
     * @return
     *     The title
     */
    public String getTitle() {
        return title;
    }
}
