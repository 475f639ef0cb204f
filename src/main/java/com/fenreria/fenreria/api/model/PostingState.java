/*
 * Posting lifecycle states under their JSON names; unannotated None is the adapter's default.
 */
package com.fenreria.fenreria.api.model;

import com.google.gson.annotations.SerializedName;

public enum PostingState {
    None,
    @SerializedName("available") Available,
    @SerializedName("in-transit") InTransit,
    @SerializedName("in-use") InUse,
    @SerializedName("exiled") Exiled
}
