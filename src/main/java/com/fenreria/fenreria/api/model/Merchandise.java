/*
 * Plain bean for merchandise with a uid, a detail link and properties.
 */
package com.fenreria.fenreria.api.model;

public class Merchandise {

    public Merchandise() {}

    public Merchandise(String uid, String detailUrl, Properties properties) {
        this.uid = uid;
        this.detailUrl = detailUrl;
        this.properties = properties;
    }

    private String uid;
    private String detailUrl;
    private Properties properties;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Each with method sets the field on this same object and returns it, so calls chain, as in
     * new Merchandise().withUid(u).withDetailUrl(d); no copy is made.
     */
    public Merchandise withUid(String uid) {
        this.uid = uid;
        return this;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public Merchandise withDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
        return this;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public Merchandise withProperties(Properties properties) {
        this.properties = properties;
        return this;
    }
}
