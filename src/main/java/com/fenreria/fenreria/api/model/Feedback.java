package com.fenreria.fenreria.api.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One feedback entry. It can also hold a nested list of feedback, which sortFeedback orders.
 */
public class Feedback {

    private Claimer claimer;
    private String deliveryUid;
    private String tag;
    private String emoji;
    private String message;
    private Boolean isPositive;
    private String response;
    /**
     * Seconds since the epoch; the date getters multiply by 1000 to get milliseconds.
     */
    private Integer createdAt;
    private String uid;
    private Integer respondedAt;
    private boolean seen = true;
    private Giver giver;
    private List<Merchandise> merchandise = new ArrayList<>();
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();
    private List<Feedback> feedback = new ArrayList<>();
    private List<Feedback> feedbackresult = new ArrayList<>();
    private Boolean canRespond;

    /**
     * No args constructor for use in serialization
     * 
     */
    public Feedback() {
    }

    /**
     * 
     * @param claimer
     * @param deliveryUid
     * @param tag
     * @param emoji
     * @param message
     * @param isPositive
     * @param response
     * @param giver
     * @param merchandise
     */
    public Feedback(String deliveryUid, String tag, String emoji, String message, Boolean isPositive, String response, Giver giver, Claimer claimer, List<Merchandise> merchandise) {
        this.deliveryUid = deliveryUid;
        this.tag = tag;
        this.emoji = emoji;
        this.message = message;
        this.isPositive = isPositive;
        this.response = response;
        this.giver = giver;
        this.claimer = claimer;
        // The list is stored by reference and replaces the default empty list.
        this.merchandise = merchandise;
    }

    /**
     * Boxed, so it may return null.
     */
    public Boolean canRespond() {
        return canRespond;
    }

    public void setUid(String inboundUid) {
        uid = inboundUid;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Feedback> getFeedback() {
        return feedback ;
    }

    // Orders the feedback by creation time; entries sharing a timestamp keep their original order
    public void sortFeedback() {
        // TreeMap keeps the keys ascending. Each key combines createdAt with the index, so
        // entries sharing a timestamp stay distinct and keep their original order. For example,
        // createdAt values [300, 100, 300] give the result [entry 1, entry 0, entry 2]. A null
        // createdAt on any entry throws here.
        Map<Long,Integer> myMap = new TreeMap<>();
        for (int i=0; i< feedback.size(); i++) {
            myMap.put((((long) feedback.get(i).getCreatedAtInt()) << 32) + i, i);
        }
        feedbackresult.clear();
        for(Map.Entry<Long, Integer> entry : myMap.entrySet()) {
            feedbackresult.add(feedback.get(entry.getValue()));
        }
        // feedbackresult holds its own references, so clearing feedback first does not lose the
        // sorted entries.
        feedback.clear();
        feedback.addAll(feedbackresult);
    }

    /**
     * Stores the caller's list by reference; later changes to it show through.
     */
    public void setFeedback(ArrayList<Feedback> feedback) {
        this.feedback = feedback;
    }

    public int getFeedbackCount() {
        return feedback.size();
    }

    public void setRespondedAt(Integer respondedAt) {
        this.respondedAt = respondedAt;
    }

    public Feedback withRespondedAt(Integer respondedAt) {
        this.respondedAt = respondedAt;
        return this;
    }

    /**
     * 1000L makes the multiplication long, so a seconds value such as 1,500,000,000 does not
     * overflow int. A null respondedAt throws on unboxing. The output is a full month name, a
     * two-digit day and a four-digit year, in the default locale and time zone.
     */
    public String getRespondedAt() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
        return sdf.format(new Date(respondedAt * 1000L));
    }

    public String getCreatedAt() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
        // Same format and long arithmetic as getRespondedAt. A null createdAt throws.
        return sdf.format(new Date(createdAt * 1000L));
    }

    public int getCreatedAtInt() {
        // Unboxes createdAt, so this throws NullPointerException when it is unset.
        return createdAt;
    }

    public void setCreatedAt(Integer createdAt) {
        this.createdAt = createdAt;
    }

    public Feedback withCreatedAt(Integer createdAt) {
        this.createdAt = createdAt;
        return this;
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

    public Feedback withDeliveryUid(String deliveryUid) {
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

    public Feedback withTag(String tag) {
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

    public Feedback withEmoji(String emoji) {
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

    public Feedback withMessage(String message) {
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

    public Feedback withIsPositive(Boolean isPositive) {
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

    public Feedback withResponse(String response) {
        this.response = response;
        return this;
    }

    /**
     * 
     * @return
     *     The giver
     */
    public Giver getGiver() {
        return giver;
    }

    /**
     * 
     * @param giver
     *     The giver
     */
    public void setGiver(Giver giver) {
        this.giver = giver;
    }

    public Feedback withGiver(Giver giver) {
        this.giver = giver;
        return this;
    }

    /**
     *
     * @return
     *     The Claimer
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

    public Feedback withClaimer(Claimer claimer) {
        this.claimer = claimer;
        return this;
    }

    /**
     * 
     * @return
     *     The merchandise
     */
    public List<Merchandise> getMerchandise() {
        return merchandise;
    }

    /**
     * 
     * @param merchandise
     *     The merchandise
     */
    public void setMerchandise(List<Merchandise> merchandise) {
        this.merchandise = merchandise;
    }

    public Feedback withMerchandise(List<Merchandise> merchandise) {
        this.merchandise = merchandise;
        return this;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public Feedback withAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
        return this;
    }

}
