/*
 * Describes a store department or subdepartment with display text, tag, path, URL and flags, and
 * lazily builds a Stream from its URL.
 */
package com.fenreria.fenreria.api.taxonomy;

import com.fenreria.fenreria.api.util.Stream;

public class Store {

  protected String display;
  protected String tag;
  protected String legacy;
  protected String path;
  protected String url;

  /**
   * Boxed so absent JSON values stay null; isSized and isBranded read null as false.
   */
  protected Boolean sized;
  protected Boolean branded;

  /**
   * Transient so Gson ignores it; it is built once, on the first getStream call.
   */
  protected transient Stream mStream;

  public String getPath() {
    return path;
  }

  public String getDisplay() {
    return display;
  }

  public String getLegacy() {
    return legacy;
  }

  public String getTag() {
    return tag;
  }

  public String getUrl() {
    return url;
  }

  public boolean isSized() {
    return sized == null ? false : sized;
  }

  public boolean isBranded() {
    return branded == null ? false : branded;
  }

  public Stream getStream() {
    if (mStream == null) {
      mStream = new Stream(getUrl());
    }

    return mStream;
  }

  @Override
  public String toString() {
    return String.format("%s (%s): %s", display, tag, url);
  }
}
