package com.fenreria.fenreria.api.util;

import com.fenreria.fenreria.api.model.Address;
import com.fenreria.fenreria.api.model.PaymentMethod;
import com.fenreria.fenreria.api.taxonomy.journey.Level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain data holder for a user. Scalar fields start null. List fields start as empty lists unless
 * a constructor or setter replaces them.
 */
public class User_ implements java.io.Serializable {
    
    /**
     * Leaves every list field empty and every other field null.
     */
    public User_() {}
    
    /**
     * Stores each argument as given, lists included, with no copy. A null list argument replaces
     * the empty default with null.
     */
    public User_(String uid, String displayName, String profilePhotoUrl, String displayLocation, String bio, Level level,
                 Integer yrdBalance, String fullName, String email, List<String> likedItemUids,
                 List<String> followedUserUids, Promos promos, List<String> achievements, List<Experiment> experiments,
                 List<Address> addresses, List<PaymentMethod> creditCards, Privelages privelages) {
        
        this.uid = uid;
        this.displayName = displayName;
        this.profilePhotoUrl = profilePhotoUrl;
        this.displayLocation = displayLocation;
        this.bio = bio;
        this.level = level;
        this.yrdBalance = yrdBalance;
        this.fullName = fullName;
        this.email = email;
        this.likedItemUids = likedItemUids;
        this.followedUserUids = followedUserUids;
        this.promos = promos;
        this.achievements = achievements;
        this.experiments = experiments;
        this.addresses = addresses;
        this.creditCards = creditCards;
        this.privelages = privelages;
    }
    
    /**
     * No default. Stays null until the full constructor, setUid or withUid assigns it.
     */
    private String uid;
    /**Contains the display name of the user**/
    private String displayName;
    /**Contains the url for the profile photo**/
    private String profilePhotoUrl;
    /**Contains the user's settings for their location display**/
    private String displayLocation;
    /**Contains the profile user's bio**/
    private String bio;
    /**Contains the level of the profile user**/
    private Level level;
    /**Contains the Yrd Balance of the profile user**/
    private Integer yrdBalance;
    /**Contains the full name of the profile user**/
    private String fullName;
    /**Contains the email of the profile user**/
    private String email;
    /**Contains a list of the item uids that the profile user liked**/
    private List<String> likedItemUids = new ArrayList<>();
    /**Contains the user uids that the profile user is following**/
    private List<String> followedUserUids = new ArrayList<>();
    /**Contains the promos of the user**/
    private Promos promos;
    /**Contains all the users achievements**/
    private List<String> achievements = new ArrayList<>();
    /**Contains the experiments the user is part of**/
    private List<Experiment> experiments = new ArrayList<>();
    /**Contains their addresses**/
    private List<Address> addresses = new ArrayList<>();
    /**Contains their credit card info**/
    private List<PaymentMethod> creditCards = new ArrayList<>();
    /**Contains the user's privileges**/
    private Privelages privelages;
    
    /**
     * Catch-all map for extra name/value pairs. No setter replaces it and nothing removes from it,
     * so it is never null and only grows or overwrites.
     */
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();
    
    /**
     *
     * @return
     * The uid
     */
    public String getUid() {
        return uid;
    }
    
    /**
     *
     * @param uid
     * The uid
     */
    public void setUid(String uid) {
        this.uid = uid;
    }
    /**
     * Every with* method changes this same instance and returns it for chaining. It does not build
     * a copy.
     */
    public User_ withUid(String uid) {
        this.uid = uid;
        return this;
    }
    
    /**
     *
     * @return
     * The displayName
     */
    public String getDisplayName() {
        return displayName;
    }
    
    /**
     *
     * @param displayName
     * The displayName
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public User_ withDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }
    
    /**
     *
     * @return
     * The profilePhotoUrl
     */
    public String getProfilePhotoUrl() {
        return profilePhotoUrl;
    }
    
    /**
     *
     * @param profilePhotoUrl
     * The profilePhotoUrl
     */
    public void setProfilePhotoUrl(String profilePhotoUrl) {
        this.profilePhotoUrl = profilePhotoUrl;
    }
    public User_ withProfilePhotoUrl(String profilePhotoUrl) {
        this.profilePhotoUrl = profilePhotoUrl;
        return this;
    }
    
    /**
     *
     * @return
     * The displayLocation
     */
    public String getDisplayLocation() {
        return displayLocation;
    }
    
    /**
     *
     * @param displayLocation
     * The displayLocation
     */
    public void setDisplayLocation(String displayLocation) {
        this.displayLocation = displayLocation;
    }
    public User_ withDisplayLocation(String displayLocation) {
        this.displayLocation = displayLocation;
        return this;
    }
    
    /**
     *
     * @return
     * The bio
     */
    public String getBio() {
        return bio;
    }
    
    /**
     *
     * @param bio
     * The bio
     */
    public void setBio(String bio) {
        this.bio = bio;
    }
    public User_ withBio(String bio) {
        this.bio = bio;
        return this;
    }
    
    /**
     *
     * @return
     * The level
     */
    public Level getLevel() {
        return level;
    }
    
    /**
     *
     * @param level
     * The level
     */
    public void setLevel(Level level) {
        this.level = level;
    }
    public User_ withLevel(Level level) {
        this.level = level;
        return this;
    }
    
    /**
     *
     * @return
     * The yrdBalance
     */
    public Integer getYrdBalance() {
        // Boxed value that may be null. Unboxing a null into an int throws NullPointerException.
        return yrdBalance;
    }
    
    /**
     *
     * @param yrdBalance
     * The yrdBalance
     */
    public void setYrdBalance(Integer yrdBalance) {
        this.yrdBalance = yrdBalance;
    }
    public User_ withYrdBalance(Integer yrdBalance) {
        this.yrdBalance = yrdBalance;
        return this;
    }
    
    /**
     *
     * @return
     * The fullName
     */
    public String getFullName() {
        return fullName;
    }
    
    /**
     *
     * @param fullName
     * The fullName
     */
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
    public User_ withFullName(String fullName) {
        this.fullName = fullName;
        return this;
    }
    
    /**
     *
     * @return
     * The email
     */
    public String getEmail() {
        return email;
    }
    
    /**
     *
     * @param email
     * The email
     */
    public void setEmail(String email) {
        this.email = email;
    }
    public User_ withEmail(String email) {
        this.email = email;
        return this;
    }
    
    /**
     *
     * @return
     * The likedItemUids
     */
    public List<String> getLikedItemUids() {
        // Returns the stored list itself, so changes made by the caller change this user. This is
        // null if setLikedItemUids or the constructor was given null.
        return likedItemUids;
    }
    
    /**
     *
     * @param likedItemUids
     * The likedItemUids
     */
    public void setLikedItemUids(List<String> likedItemUids) {
        // Keeps the caller's list by reference. Later changes to it by the caller show through the
        // getter.
        this.likedItemUids = likedItemUids;
    }
    public User_ withLikedItemUids(List<String> likedItemUids) {
        this.likedItemUids = likedItemUids;
        return this;
    }
    
    /**
     *
     * @return
     * The followedUserUids
     **/
    public List<String> getFollowedUserUids() {
        return followedUserUids;
    }
    
    /**
     *
     * @param followedUserUids
     * The followedUserUids
     */
    public void setFollowedUserUids(List<String> followedUserUids) {
        this.followedUserUids = followedUserUids;
    }
    
    public User_ withFollowedUserUids(List<String> followedUserUids) {
        this.followedUserUids = followedUserUids;
        return this;
    }
    
    
    /**
     *
     * @return
     * The promos
     */
    
    public Promos getPromos() {
        return promos;
    }
    
    /**
     *
     * @param promos
     * The promos
     */
    public void setPromos(Promos promos) {
        this.promos = promos;
    }
    
    public User_ withPromos(Promos promos) {
        this.promos = promos;
        return this;
    }
    
    /**
     *
     * @return
     * The achievements
     */
    
    public List<String> getAchievements() {
        return achievements;
    }
    
    /**
     *
     * @param achievements
     * The achievements
     */
    public void setAchievements(List<String> achievements) {
        this.achievements = achievements;
    }
    public User_ withAchievements(List<String> achievements) {
        this.achievements = achievements;
        return this;
    }
    
    /**
     *
     * @return
     * The experiments
     */
    public List<Experiment> getExperiments() {
        return experiments;
    }
    
    /**
     *
     * @param experiments
     * The experiments
     */
    public void setExperiments(List<Experiment> experiments) {
        this.experiments = experiments;
    }
    
    public User_ withExperiments(List<Experiment> experiments) {
        this.experiments = experiments;
        return this;
    }
    
    /**
     *
     * @return
     * The addresses
     */
    public List<Address> getAddresses() {
        return addresses;
    }
    
    /**
     *
     * @param addresses
     * The addresses
     */
    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }
    public User_ withAddresses(List<Address> addresses) {
        this.addresses = addresses;
        return this;
    }
    
    /**
     *
     * @return
     * The creditCards
     */
    public List<PaymentMethod> getCreditCards() {
        return creditCards;
    }
    
    /**
     *
     * @param creditCards
     * The creditCards
     */
    public void setCreditCards(List<PaymentMethod> creditCards) {
        this.creditCards = creditCards;
    }
    public User_ withCreditCards(List<PaymentMethod> creditCards) {
        this.creditCards = creditCards;
        return this;
    }
    
    /**
     *
     * @return
     * The privelages
     */
    public Privelages getPrivelages() {
        return privelages;
    }
    
    /**
     *
     * @param privelages
     * The privelages
     */
    public void setPrivelages(Privelages privelages) {
        this.privelages = privelages;
    }
    public User_ withPrivelages(Privelages privelages) {
        this.privelages = privelages;
        return this;
    }
    
    /**
     * Returns the live map, not a copy. Caller changes alter this user's extra properties.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }
    
    /**
     * Putting an existing name replaces its earlier value. HashMap accepts a null name or value.
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
    
    /**
     * Same effect as setAdditionalProperty, but returns this so calls can be chained.
     */
    public User_ withAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
        return this;
    }
    
    
    
}
