package com.fenreria.fenreria.api.model;

import java.io.Serializable;

/**
 * Postal address of a user, sent as {"address":{...}} and read back in the user's "address".
 * Serializable because the Serializable User holds it.
 */
public class Address implements Serializable {

  String name;
  String street1;
  String street2;
  String city;
  String state;
  String zip;

  public Address() {
    super();
  }

  /**
   * Field-by-field copy; copy must not be null.
   */
  public Address(Address copy) {
    this.name = copy.name;
    this.street1 = copy.street1;
    this.street2 = copy.street2;
    this.city = copy.city;
    this.state = copy.state;
    this.zip = copy.zip;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getStreet1() {
    return street1;
  }

  public String getStreet2() {
    return street2;
  }

  /**
   * Sets both street lines at once; street2 is the optional second line.
   */
  public void setStreet(String street1, String street2) {
    this.street1 = street1;
    this.street2 = street2;
  }

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getZip() {
    return zip;
  }

  public void setZip(String zip) {
    this.zip = zip;
  }
}
