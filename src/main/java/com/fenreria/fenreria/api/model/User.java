/*
 * Models a user profile whose snake_case field names match the JSON keys, with boxed fields so an
 * absent value stays null and most getters map null to a default. updateWithResult merges a newer
 * copy into this object field by field, keeping old values where the new copy is null or blank.
 * The three list getters hand out copies, while the like and follow methods change the stored
 * lists in place, so those lists must first be filled by parsing or a merge.
 */
package com.fenreria.fenreria.api.model;

import com.cloudinary.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class User implements java.io.Serializable {
    Integer id;
    Long created_at;
    Long updated_at;
    String first_name;
    String last_name;
    String privacy_name;
    String display_location;
    String picture_url;
    Boolean is_pro;
    UserLevel current_level;
    Long last_level_up_at;
    Boolean allow_cover_photo;
    String background_picture_url;
    Integer auction_giving_count;
    Integer auction_won_completed_count;
    Integer auction_given_completed_count;
    Integer auction_given_pending_count;
    Integer auction_won_pending_count;
    List<Integer> starred_auction_ids;
    List<String> starred_item_uids;
    List<Integer> following_user_ids;
    Integer positive_reviews_received_count;
    Integer negative_reviews_received_count;
    String referral_url;
    String journey_taxonomy_url;
    Boolean verified;
    String email;
    Address address;
    PaymentMethod payment_method;
    Integer shipping_credits;
    String transaction_fee_name;
    String transaction_fee_amount;
    String type;
    Integer yrd_balance;
    Integer wishes_count;

    /**
     * Boxed numbers and booleans are taken only when non-null, and strings only when not blank by
     * StringUtils.isBlank, so a partial response never clears known data. For example, a result
     * with first_name "" and is_pro true keeps the old first name and sets is_pro. A null result
     * changes nothing, and type is not touched here.
     */
    public void updateWithResult(User result) {
        if (result != null) {
            this.id = (result.id == null) ? this.id : result.id;
            this.created_at = (result.created_at == null) ? this.created_at : result.created_at;
            this.updated_at = (result.updated_at == null) ? this.updated_at : result.updated_at;
            this.first_name = StringUtils.isBlank(result.first_name) ? this.first_name : result.first_name;
            this.last_name = StringUtils.isBlank(result.last_name) ? this.last_name : result.last_name;
            this.privacy_name = StringUtils.isBlank(result.privacy_name) ? this.privacy_name : result.privacy_name;
            this.display_location = StringUtils.isBlank(result.display_location) ? this.display_location : result.display_location;
            this.picture_url = StringUtils.isBlank(result.picture_url) ? this.picture_url : result.picture_url;
            this.is_pro = (result.is_pro == null) ? this.is_pro : result.is_pro;
            this.current_level = (result.current_level == null) ? this.current_level : result.current_level;
            this.last_level_up_at = (result.last_level_up_at == null) ? this.last_level_up_at : result.last_level_up_at;
            this.allow_cover_photo = (result.allow_cover_photo == null) ? this.allow_cover_photo : result.allow_cover_photo;
            this.background_picture_url = StringUtils.isBlank(result.background_picture_url) ? this.background_picture_url : result.background_picture_url;
            this.auction_giving_count = (result.auction_giving_count == null) ? this.auction_giving_count : result.auction_giving_count;
            this.auction_won_completed_count = (result.auction_won_completed_count == null) ? this.auction_won_completed_count : result.auction_won_completed_count;
            this.auction_won_pending_count = (result.auction_won_pending_count == null) ? this.auction_won_pending_count : result.auction_won_pending_count;
            this.auction_given_completed_count = (result.auction_given_completed_count == null) ? this.auction_given_completed_count : result.auction_given_completed_count;
            this.auction_given_pending_count = (result.auction_given_pending_count == null) ? this.auction_given_pending_count : result.auction_given_pending_count;
            this.negative_reviews_received_count = (result.negative_reviews_received_count == null) ? this.negative_reviews_received_count : result.negative_reviews_received_count;
            this.positive_reviews_received_count = (result.positive_reviews_received_count == null) ? this.positive_reviews_received_count : result.positive_reviews_received_count;
            this.referral_url = StringUtils.isBlank(result.referral_url) ? this.referral_url : result.referral_url;
            // Written with isNotBlank and swapped branches, yet it has the same effect as the
            // lines around it.
            this.journey_taxonomy_url = StringUtils.isNotBlank(result.journey_taxonomy_url) ? result.journey_taxonomy_url : this.journey_taxonomy_url;
            this.verified = (result.verified == null) ? this.verified : result.verified;
            // Each list is copied into a new ArrayList rather than shared, so later likes and
            // follows here leave the result's lists alone; a null list keeps the old one.
            if (result.starred_auction_ids != null) {
                this.starred_auction_ids = new ArrayList<>();
                this.starred_auction_ids.addAll(result.starred_auction_ids);
            }
            if (result.starred_item_uids != null) {
                this.starred_item_uids = new ArrayList<>();
                this.starred_item_uids.addAll(result.starred_item_uids);
            }
            if (result.following_user_ids != null) {
                this.following_user_ids = new ArrayList<>();
                this.following_user_ids.addAll(result.following_user_ids);
            }
            this.email = StringUtils.isBlank(result.email) ? this.email : result.email;
            this.shipping_credits = result.shipping_credits == null ? this.shipping_credits : result.shipping_credits;
            this.transaction_fee_name = StringUtils.isBlank(result.transaction_fee_name) ? this.transaction_fee_name : result.transaction_fee_name;
            this.transaction_fee_amount = StringUtils.isBlank(result.transaction_fee_amount) ? this.transaction_fee_amount : result.transaction_fee_amount;
            this.yrd_balance = result.yrd_balance == null ? this.yrd_balance : result.yrd_balance;
            this.wishes_count = result.wishes_count == null ? this.wishes_count : result.wishes_count;
            // Address and payment method become new objects built from the result's, so this user
            // does not hold the result's instances.
            if (result.address != null) {
                this.address = new Address(result.address);
            }
            if (result.payment_method != null) {
                this.payment_method = new PaymentMethod(result.payment_method);
            }
        }
    }

    /**
     * Unboxes id, so id must be set before this is called.
     */
    public int getId() { return this.id; }
    /**
     * created_at is in epoch seconds, multiplied by 1000 for Date; unset gives the current time.
     */
    public java.util.Date getCreatedAtDate() { return this.created_at == null ? new Date() : new Date(this.created_at * 1000); }
    public String getFirstName() { return this.first_name; }
    public String getLastName() { return this.last_name; }
    /**
     * With a blank privacy_name the label is the first name plus the last initial: "Ana" and
     * "Lopez" give "Ana L", and a missing last name gives "Ana " with a trailing space.
     */
    public String getPrivacyName() {
        if (StringUtils.isBlank(this.privacy_name)) {
            return String.format("%s %s", this.first_name, (this.last_name == null || this.last_name.isEmpty()) ? "" : this.last_name.substring(0, 1));
        }
        return this.privacy_name;
    }
    public String getDisplayLabel() { return this.display_location; }
    public String getPictureUrl() { return this.picture_url; }
    public boolean isPro() { return this.is_pro == null ? false : this.is_pro; }
    public boolean allowsCoverPhoto() { return this.allow_cover_photo == null ? false : this.allow_cover_photo; }
    public String getCoverPhotoUrl() { return this.background_picture_url; }
    public UserLevel getUserLevel() { return this.current_level == null ? UserLevel.None : this.current_level; }
    /**
     * The ternary promotes to long and the result is boxed back, so an unset time gives 0.
     */
    public Long getLastLevelUpTime() { return this.last_level_up_at == null ? 0 : this.last_level_up_at; }
    public int getGivingCount() { return this.auction_giving_count == null ? 0 : this.auction_giving_count; }
    public int getInUseCount() { return this.auction_won_completed_count == null ? 0 : this.auction_won_completed_count; }
    public int getGivesCount() { return this.auction_given_completed_count == null ? 0 : this.auction_given_completed_count; }
    public int getInTransitGivesCount() { return this.auction_given_pending_count == null ? 0 : this.auction_given_pending_count; }
    public int getInTransitWonCount() { return this.auction_won_pending_count == null ? 0 : this.auction_won_pending_count; }
    public int getPositiveReviewCount() { return this.positive_reviews_received_count == null ? 0 : this.positive_reviews_received_count; }
    public int getNegativeReviewCount() { return this.negative_reviews_received_count == null ? 0 : this.negative_reviews_received_count; }
    /**
     * Returns a new list, empty when the field is null, so callers cannot change the stored one.
     */
    public List<Integer> getStarredItemIds() {
        List<Integer> results = new ArrayList<>();
        if (this.starred_auction_ids != null) {
            results.addAll(this.starred_auction_ids);
        }
        return results;
    }
    public List<String> getStarredItemUids() {
        List<String> results = new ArrayList<>();
        if (this.starred_item_uids != null) {
            results.addAll(this.starred_item_uids);
        }
        return results;
    }
    /**
     * Adds the uid only if absent, so repeated likes leave one entry; starred_item_uids must be
     * non-null.
     */
    public void likePosting(Posting post) {
        String uid = post.getUid();
        if (!this.starred_item_uids.contains(uid)) {
            this.starred_item_uids.add(uid);
        }
    }
    /**
     * Removes the first occurrence by value; an absent uid leaves the list unchanged.
     */
    public void unlikePosting(Posting post) {
        String uid = post.getUid();
        this.starred_item_uids.remove(uid);
    }
    public List<Integer> getFollowingUserIds() {
        List<Integer> results = new ArrayList<>();
        if (this.following_user_ids != null) {
            results.addAll(this.following_user_ids);
        }
        return results;
    }
    /**
     * Appends without a duplicate check, so following the same user twice stores the id twice;
     * following_user_ids must be non-null.
     */
    public void followUser(final com.fenreria.fenreria.api.model.User user) {
        this.following_user_ids.add(user.getId());
    }
    public void unfollowUser(final com.fenreria.fenreria.api.model.User user) {
        // Finds the position first and removes by index, because passing the int id to remove
        // would be read as a position. For ids [7, 3], unfollowing 3 finds index 1 and removes it,
        // whereas remove(3) would ask for position 3. Only the first occurrence goes.
        int index = this.following_user_ids.indexOf(user.getId());
        if (index >= 0) {
            this.following_user_ids.remove(index);
        }
    }
    public String getReferralUrl() { return this.referral_url; }
    public String getJourneyUrl() { return this.journey_taxonomy_url; }
    public String getEmail() { return this.email; }
    public int getShippingCredits() { return this.shipping_credits == null ? 0 : this.shipping_credits; }
    public String getTransactionFeeName() { return this.transaction_fee_name; }
    /**
     * Balance reads as 0 when unset; setYRD only updates this object.
     */
    public int getYRD() { return this.yrd_balance == null ? 0 : this.yrd_balance; }
    public void setYRD(int yrd) { this.yrd_balance = yrd; }
    public int getWishCount() { return this.wishes_count == null ? 0 : this.wishes_count; }
    public Address getAddress() { return this.address; }
    public PaymentMethod getPaymentMethod() { return this.payment_method; }
}
