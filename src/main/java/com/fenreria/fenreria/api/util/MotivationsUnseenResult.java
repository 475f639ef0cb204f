/*
 * Holds a raw motivations list; getResults returns that same list, not a copy.
 */
package com.fenreria.fenreria.api.util;

import java.util.ArrayList;

public class MotivationsUnseenResult {
    ArrayList motivations;

    public ArrayList getResults(){ return motivations; }
}
