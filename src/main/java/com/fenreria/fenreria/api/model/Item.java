/*
 * Describes a listed item: text fields, photo links, condition, shipping size, coordinates, size
 * data, brand and store department. Getters report None or 0.0 for unset values, and the
 * department setters create the store holder on demand. updateWithResult merges a newer copy so
 * that blank or absent values never erase known ones.
 */
package com.fenreria.fenreria.api.model;

import com.cloudinary.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class Item {

  String title, description, displayLocation;
  List<String> photoUrls = new ArrayList<>();
  Condition condition = Condition.None;
  ShippingSize shippingSize = ShippingSize.None;
  /**
   * Boxed so that unset can be told apart from 0.0, though getLat and getLon still report 0.0 when
   * unset.
   */
  Double lat, lon;
  String structuredSize;
  String sizeType;

  String brand;
  ItemStoreData store;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDisplayLocation() {
    return displayLocation;
  }

  public void setDisplayLocation(String location) {
    this.displayLocation = location;
  }

  /**
   * Returns a copy, so the caller's edits do not reach this item; addPhotoUrl appends to the item
   * itself.
   */
  public List<String> getPhotoUrls() {
    List<String> urls = new ArrayList<>();
    urls.addAll(photoUrls);

    return urls;
  }

  public void setPhotoUrls(List<String> urls) {
    photoUrls.clear();
    photoUrls.addAll(urls);
  }

  public void addPhotoUrl(String url) {
    photoUrls.add(url);
  }

  public Condition getCondition() {
    return condition == null ? Condition.None : condition;
  }

  public void setCondition(Condition condition) {
    this.condition = condition;
  }

  public ShippingSize getShippingSize() {
    return shippingSize == null ? ShippingSize.None : shippingSize;
  }

  public void setShippingSize(ShippingSize size) {
    shippingSize = size;
  }

  public String getStructuredSize() {
    return structuredSize;
  }

  public void setStructuredSize(String size) {
    structuredSize = size;
  }

  public String getSizeType() {
    return sizeType;
  }

  public void setSizeType(String type) {
    sizeType = type;
  }

  public double getLat() {
    return lat == null ? 0.0d : lat;
  }

  public void setLat(double lat) {
    this.lat = lat;
  }

  public double getLon() {
    return lon == null ? 0.0d : lon;
  }

  public void setLon(double lon) {
    this.lon = lon;
  }

  public String getBrand() {
    return brand;
  }

  public void setBrand(String brand) {
    this.brand = brand;
  }

  public String getDepartment() {
    return store == null ? null : store.getDepartment();
  }

  public void setDepartment(String department) {
    // The store holder is created on the first write, so getDepartment and getSubdepartment give
    // null until one of them is set.
    if (store == null) {
      store = new ItemStoreData();
    }

    store.setDepartment(department);
  }

  public String getSubdepartment() {
    return store == null ? null : store.getSubdepartment();
  }

  public void setSubdepartment(String subdepartment) {
    if (store == null) {
      store = new ItemStoreData();
    }

    store.setSubdepartment(subdepartment);
  }

  /**
   * A null result changes nothing. For each field, a blank string, an empty photo list or a null
   * value keeps the current value; for example, a result title of "  " leaves this title as it
   * was.
   */
  public void updateWithResult(Item result) {
    if (result == null) {
      return;
    }

    this.title = StringUtils.isBlank(result.title) ? this.title : result.title;
    this.description = StringUtils.isBlank(result.description) ? this.description : result.description;
    this.displayLocation = StringUtils.isBlank(result.displayLocation) ? this.displayLocation : result.displayLocation;

    if (result.photoUrls != null && result.photoUrls.size() > 0) {
      photoUrls.clear();
      photoUrls.addAll(result.photoUrls);
    }

    this.condition = result.condition == null ? this.condition : result.condition;
    this.shippingSize = result.shippingSize == null ? this.shippingSize : result.shippingSize;
    this.lat = result.lat == null ? this.lat : result.lat;
    this.lon = result.lon == null ? this.lon : result.lon;

    if (result.store != null) {
      // The store is copied, not shared, so later edits to result's store do not reach this item.
      this.store = new ItemStoreData(result.store);
    }

    this.structuredSize = StringUtils.isBlank(result.structuredSize) ? this.structuredSize : result.structuredSize;
    // sizeType is checked only for null, so an empty string here does replace the current value.
    this.sizeType = result.sizeType == null ? this.sizeType : result.sizeType;
    this.brand = StringUtils.isBlank(result.brand) ? this.brand : result.brand;
  }

}
