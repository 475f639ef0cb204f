/*
 * Holds postings read from a JSON merchandise array by Gson field naming.
 */
package com.fenreria.fenreria.api.model;

import java.util.List;

public class PostingResult {
    List<Posting> merchandise;
}
