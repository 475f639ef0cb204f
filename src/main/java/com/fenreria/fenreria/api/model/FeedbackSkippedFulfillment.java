/*
 * Carries a skipped feedback record: one skipped flag plus the uid, delivery uid, tag, emoji,
 * message, positivity and response values. The flag is held in a single field that two setter
 * names and two getter names share, so setSkipped(true) makes getFeedbackPromptSkipped return true
 * as well. Text fields have a setter and a chaining with method; nothing is validated.
 */
package com.fenreria.fenreria.api.model;

public class FeedbackSkippedFulfillment {

    private String response;
    private String uid;
    private String deliveryUid;
    private String tag;
    private String emoji;
    private String message;
    private Boolean isPositive;
    /**
     * Boxed and null until set by a setter or the three-argument constructor; both getters unbox
     * it to a primitive.
     */
    private Boolean feedback_prompt_skipped;

    /**
     * uid comes from setUid or the three-argument constructor; the no-argument constructor leaves
     * it null.
     */
    public void setUid(String inboundUid) {
        uid = inboundUid;
    }

    public void setFeedbackPromptSkipped(boolean inboundSkipped) {
        feedback_prompt_skipped = inboundSkipped;
    }

    /**
     * Writes the same field as setFeedbackPromptSkipped; the two are interchangeable.
     */
    public void setSkipped(boolean inboundSkipped) {
        feedback_prompt_skipped = inboundSkipped;
    }

    public boolean getFeedbackPromptSkipped() {
        return feedback_prompt_skipped;
    }

    /**
     * Reads the same field as getFeedbackPromptSkipped, so both always agree.
     */
    public boolean getSkipped() {
        return feedback_prompt_skipped;
    }

    public String getUid() {
        return uid;
    }

    /**
     * No args constructor for use in serialization
     */
    public FeedbackSkippedFulfillment() {
    }

    /**
     * 
     * @param isSkipped
     * @param response
     * @param uid
     */
    public FeedbackSkippedFulfillment(boolean isSkipped, String response, String uid) {
        // The isSkipped argument lands in the shared flag; deliveryUid, tag, emoji, message and
        // isPositive stay null.
        this.feedback_prompt_skipped = isSkipped;
        this.response = response;
        this.uid = uid;
    }

    /**
     * 
     * @return
     *     The deliveryUid
     */
    public String getDeliveryUid() {
        return deliveryUid;
    }

    /**
     * 
     * @param deliveryUid
     *     The delivery_uid
     */
    public void setDeliveryUid(String deliveryUid) {
        this.deliveryUid = deliveryUid;
    }

    /**
     * Sets deliveryUid and returns this for chaining, as in withDeliveryUid(d).withTag(t).
     */
    public FeedbackSkippedFulfillment withDeliveryUid(String deliveryUid) {
        this.deliveryUid = deliveryUid;
        return this;
    }

    /**
     * 
     * @return
     *     The tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * 
     * @param tag
     *     The tag
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    public FeedbackSkippedFulfillment withTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * 
     * @return
     *     The emoji
     */
    public String getEmoji() {
        return emoji;
    }

    /**
     * 
     * @param emoji
     *     The emoji
     */
    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }

    public FeedbackSkippedFulfillment withEmoji(String emoji) {
        this.emoji = emoji;
        return this;
    }

    /**
     * 
     * @return
     *     The message
     */
    public String getMessage() {
        return message;
    }

    /**
     * 
     * @param message
     *     The message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public FeedbackSkippedFulfillment withMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * 
     * @return
     *     The isPositive
     */
    public Boolean getIsPositive() {
        return isPositive;
    }

    /**
     * 
     * @param isPositive
     *     The is_positive
     */
    public void setIsPositive(Boolean isPositive) {
        this.isPositive = isPositive;
    }

    /**
     * isPositive is boxed, so null is kept apart from true and false.
     */
    public FeedbackSkippedFulfillment withIsPositive(Boolean isPositive) {
        this.isPositive = isPositive;
        return this;
    }

    /**
     * 
     * @return
     *     The response
     */
    public String getResponse() {
        return response;
    }

    /**
     * 
     * @param response
     *     The response
     */
    public void setResponse(String response) {
        this.response = response;
    }

    public FeedbackSkippedFulfillment withResponse(String response) {
        this.response = response;
        return this;
    }

}
