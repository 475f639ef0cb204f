package com.fenreria.fenreria.api.model;

import java.io.Serializable;

/**
 * Java serialization of a Delivery also writes its Claimer, so that type must be serializable too.
 */
public class Delivery implements Serializable{

    private String displayTitle;
    private Claimer claimer;

    /**
     * No args constructor for use in serialization
     * 
     */
    public Delivery() {
    }

    /**
     * 
     * @param displayTitle
     * @param claimer
     */
    public Delivery(String displayTitle, Claimer claimer) {
        this.displayTitle = displayTitle;
        this.claimer = claimer;
    }

    /**
     * 
     * @return
     *     The displayTitle
     */
    public String getDisplayTitle() {
        return displayTitle;
    }

    /**
     * 
     * @param displayTitle
     *     The display_title
     */
    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }

    public Delivery withDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
        return this;
    }

    /**
     * 
     * @return
     *     The claimer
     */
    public Claimer getClaimer() {
        return claimer;
    }

    /**
     * 
     * @param claimer
     *     The claimer
     */
    public void setClaimer(Claimer claimer) {
        this.claimer = claimer;
    }

    /**
     * Mutates and returns this instance.
     */
    public Delivery withClaimer(Claimer claimer) {
        this.claimer = claimer;
        return this;
    }

}
