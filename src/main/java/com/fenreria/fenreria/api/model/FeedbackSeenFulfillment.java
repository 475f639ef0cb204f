/*
 * Carries one feedback record's state: two primitive prompt flags, two separate boxed seen and
 * skipped flags, and the uid, delivery uid, tag, emoji, message, positivity and response values.
 * The two flag pairs are independent, so setSeen changes only isSeen and setFeedbackPromptSeen
 * changes only feedbackPromptSeen. Text fields have a setter and a with method that returns this
 * object for chaining; nothing is validated.
 */
package com.fenreria.fenreria.api.model;

public class FeedbackSeenFulfillment {

    /**
     * Primitive, so these read false until set, even after the four-argument constructor runs.
     */
    private boolean feedbackPromptSeen;
    private boolean feedbackPromptSkipped;
    private String response;
    private String uid;
    private String deliveryUid;
    private String tag;
    private String emoji;
    private String message;
    private Boolean isPositive;
    /**
     * Boxed, so they are null until set by a setter or the four-argument constructor; the getters
     * unbox them to primitives.
     */
    private Boolean isSeen;
    private Boolean isSkipped;

    public void setUid(String inboundUid) {
        uid = inboundUid;
    }

    public void setFeedbackPromptSeen(boolean inboundSeen) {
        feedbackPromptSeen = inboundSeen;
    }

    public void setFeedbackPromptSkipped(boolean inboundSkipped) {
        feedbackPromptSkipped = inboundSkipped;
    }

    /**
     * Updates only isSeen; getFeedbackPromptSeen keeps reporting feedbackPromptSeen.
     */
    public void setSeen(boolean inboundseen) {
        isSeen = inboundseen;
    }

    public void setSkipped(boolean inboundSkipped) {
        isSkipped = inboundSkipped;
    }

    public boolean getFeedbackPromptSeen() {
        return feedbackPromptSeen;
    }

    public boolean getFeedbackPromptSkipped() {
        return feedbackPromptSkipped;
    }

    public boolean getSeen() {
        return isSeen;
    }

    public boolean getSkipped() {
        return isSkipped;
    }

    /**
     * uid is set either by setUid or by the four-argument constructor; the no-argument constructor
     * leaves it null.
     */
    public String getUid() {
        return uid;
    }

    /**
     * No args constructor for use in serialization
     * 
     */
    public FeedbackSeenFulfillment() {
    }

    /**
     * 
     * @param isSeen
     * @param isSkipped
     * @param response
     * @param uid
     */
    public FeedbackSeenFulfillment(boolean isSeen, boolean isSkipped, String response, String uid) {
        // Sets only these four fields; deliveryUid, tag, emoji, message and isPositive stay null
        // and both prompt flags stay false.
        this.isSeen = isSeen;
        this.isSkipped = isSkipped;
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
     * Sets the field like setDeliveryUid and returns this, so chains such as
     * withDeliveryUid(d).withTag(t).withMessage(m) fill several fields in one expression.
     */
    public FeedbackSeenFulfillment withDeliveryUid(String deliveryUid) {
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

    public FeedbackSeenFulfillment withTag(String tag) {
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

    public FeedbackSeenFulfillment withEmoji(String emoji) {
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

    public FeedbackSeenFulfillment withMessage(String message) {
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
     * isPositive is boxed, so null is accepted and kept apart from true and false.
     */
    public FeedbackSeenFulfillment withIsPositive(Boolean isPositive) {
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

    public FeedbackSeenFulfillment withResponse(String response) {
        this.response = response;
        return this;
    }

}
