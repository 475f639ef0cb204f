/*
 * Holds four share message strings, one each for email, Twitter, SMS and Facebook, plus a
 * free-form map of extra properties. Each field has a plain setter and a with method that sets the
 * same field and returns this object, so calls can be chained, as in new
 * Copy().withEmailShare(a).withSmsShare(b). Nothing here checks or changes the values.
 */
package com.fenreria.fenreria.api.model;

import java.util.HashMap;
import java.util.Map;

public class Copy {

    private String emailShare;
    private String twitterShare;
    private String smsShare;
    private String facebookShare;
    /**
     * Starts empty for every instance; keys are property names, and a later put with the same name
     * replaces the earlier value.
     */
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * No args constructor for use in serialization
     * 
     */
    public Copy() {
    }

    /**
     * 
     * @param emailShare
     * @param twitterShare
     * @param smsShare
     * @param facebookShare
     */
    public Copy(String emailShare, String twitterShare, String smsShare, String facebookShare) {
        // Fields are stored as given, including null; this constructor sets no extra properties.
        this.emailShare = emailShare;
        this.twitterShare = twitterShare;
        this.smsShare = smsShare;
        this.facebookShare = facebookShare;
    }

    /**
     * 
     * @return
     *     The emailShare
     */
    public String getEmailShare() {
        return emailShare;
    }

    /**
     * 
     * @param emailShare
     *     The email_share
     */
    public void setEmailShare(String emailShare) {
        this.emailShare = emailShare;
    }

    public Copy withEmailShare(String emailShare) {
        this.emailShare = emailShare;
        return this;
    }

    /**
     * 
     * @return
     *     The twitterShare
     */
    public String getTwitterShare() {
        return twitterShare;
    }

    /**
     * 
     * @param twitterShare
     *     The twitter_share
     */
    public void setTwitterShare(String twitterShare) {
        this.twitterShare = twitterShare;
    }

    public Copy withTwitterShare(String twitterShare) {
        this.twitterShare = twitterShare;
        return this;
    }

    /**
     * 
     * @return
     *     The smsShare
     */
    public String getSmsShare() {
        return smsShare;
    }

    /**
     * 
     * @param smsShare
     *     The sms_share
     */
    public void setSmsShare(String smsShare) {
        this.smsShare = smsShare;
    }

    public Copy withSmsShare(String smsShare) {
        this.smsShare = smsShare;
        return this;
    }

    /**
     * 
     * @return
     *     The facebookShare
     */
    public String getFacebookShare() {
        return facebookShare;
    }

    /**
     * 
     * @param facebookShare
     *     The facebook_share
     */
    public void setFacebookShare(String facebookShare) {
        this.facebookShare = facebookShare;
    }

    public Copy withFacebookShare(String facebookShare) {
        this.facebookShare = facebookShare;
        return this;
    }

    /**
     * Returns the live map rather than a copy, so changes made by the caller show up in this
     * object.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    /**
     * Same put as setAdditionalProperty but returns this, so a second call with name "a"
     * overwrites the first value and the chain continues.
     */
    public Copy withAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
        return this;
    }

}
