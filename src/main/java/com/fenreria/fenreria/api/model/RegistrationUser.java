package com.fenreria.fenreria.api.model;

import android.graphics.Bitmap;

/**
 * The new user sent as "user" in the registration body. Field names match the snake_case JSON keys,
 * like User. The picked photo is transient, so Gson never writes it; only picture_url is sent.
 */
public class RegistrationUser {
    String email;
    String password;
    String first_name;
    String last_name;
    String facebook_user_id;
    String picture_url;
    String display_location;
    transient Bitmap userImage;

    public String getEmail() { return this.email; }
    public void setEmail(String email) { this.email = email; }
    public String getPassword() { return this.password; }
    public void setPassword(String password) { this.password = password; }
    public String getFirstName() { return this.first_name; }
    public void setFirstName(String firstName) { this.first_name = firstName; }
    public String getLastName() { return this.last_name; }
    public void setLastName(String lastName) { this.last_name = lastName; }
    public String getFacebookUserId() { return this.facebook_user_id; }
    public void setFacebookUserId(String facebookUserId) { this.facebook_user_id = facebookUserId; }
    public void setPictureUrl(String pictureUrl) { this.picture_url = pictureUrl; }
    /**
     * The reverse-geocoded "City, ST" label; it becomes the user's display_location.
     */
    public void setDisplayLabel(String displayLabel) { this.display_location = displayLabel; }
    public Bitmap getUserImage() { return this.userImage; }
    public void setUserImage(Bitmap userImage) { this.userImage = userImage; }
}
