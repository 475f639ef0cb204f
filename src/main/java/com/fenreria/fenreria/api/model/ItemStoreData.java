/*
 * Holds an item's department and subdepartment; the copy constructor lets Item keep its own
 * instance instead of sharing one with a merge source.
 */
package com.fenreria.fenreria.api.model;

public class ItemStoreData {

  String department;
  String subdepartment;

  public ItemStoreData() {
    this.department = null;
    this.subdepartment = null;
  }

  public ItemStoreData(ItemStoreData copy) {
    this.department = copy.department;
    this.subdepartment = copy.subdepartment;
  }

  public void setDepartment(String department) {
    this.department = department;
  }

  public String getDepartment() {
    return department;
  }

  public void setSubdepartment(String subdepartment) {
    this.subdepartment = subdepartment;
  }

  public String getSubdepartment() {
    return subdepartment;
  }

}
