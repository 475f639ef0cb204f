/*
 * Keeps a posting's like count and share URL; an unset count reads as 0.
 */
package com.fenreria.fenreria.api.model;

public class SocialData {
    Integer likesCount;
    String shareUrl;

    public int getLikesCount() { return this.likesCount == null ? 0 : this.likesCount; }
    /**
     * Counts up from 0 when unset, so a first add gives 1.
     */
    public void addLikesCount() { this.likesCount = this.getLikesCount() + 1; }
    public void  subtractLikesCount() { this.likesCount = this.getLikesCount() - 1; }
    public String getShareUrl() { return this.shareUrl; }
}
