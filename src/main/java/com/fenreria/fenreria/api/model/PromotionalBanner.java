/*
 * Describes a promotional banner as a plain bean with a promotion name, an image URL and a
 * deep-link path, plus a map for any extra named properties. Each field has a getter, a setter and
 * a with-variant that sets the value and returns this, so calls can be chained when building a
 * banner.
 */
package com.fenreria.fenreria.api.model;

import java.util.HashMap;
import java.util.Map;

public class PromotionalBanner {

    private String promotionName;
    private String imageUrl;
    private String deepLinkPath;
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public PromotionalBanner() {
    }

    public PromotionalBanner(String promotionName, String imageUrl, String deepLinkPath) {
        this.promotionName = promotionName;
        this.imageUrl = imageUrl;
        this.deepLinkPath = deepLinkPath;
    }

    public String getPromotionName() {
        return promotionName;
    }

    public void setPromotionName(String promotionName) {
        this.promotionName = promotionName;
    }

    public PromotionalBanner withPromotionName(String promotionName) {
        this.promotionName = promotionName;
        return this;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public PromotionalBanner withImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public String getDeepLinkPath() {
        return deepLinkPath;
    }

    public void setDeepLinkPath(String deepLinkPath) {
        this.deepLinkPath = deepLinkPath;
    }

    public PromotionalBanner withDeepLinkPath(String deepLinkPath) {
        this.deepLinkPath = deepLinkPath;
        return this;
    }

    /**
     * Returns the live map, not a copy, so changes made through it show up in the banner.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * A repeated name replaces the earlier value, as HashMap.put does; the with-variant behaves
     * the same.
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public PromotionalBanner withAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
        return this;
    }
}
