/*
 * Describes a taxonomy collection by title, URL and optional id, and lazily builds a Stream over
 * its URL.
 */
package com.fenreria.fenreria.api.taxonomy;

import com.google.gson.annotations.SerializedName;
import com.fenreria.fenreria.api.util.Stream;

public class Collection {

  protected String title;
  protected String url;

  @SerializedName("collection_id")
  protected Integer collectionId;

  /**
   * Transient so Gson skips it; it is created on the first getStream call and reused after.
   */
  protected transient Stream mStream;

  public String getTitle() {
    return title;
  }

  public String getUrl() {
    return url;
  }

  /**
   * A missing id is reported as 0.
   */
  public int getCollectionId() {
    return collectionId == null ? 0 : collectionId;
  }

  public Stream getStream() {
    if (mStream == null) {
      mStream = new Stream(getUrl());
    }

    return mStream;
  }

  @Override
  public String toString() {
    // A missing id leaves an empty slot, giving "Shoes : url", while id 12 gives "Shoes (12):
    // url".
    return String.format("%s %s: %s", title, collectionId == null ? "" : "(" + collectionId + ")", url);
  }
}
