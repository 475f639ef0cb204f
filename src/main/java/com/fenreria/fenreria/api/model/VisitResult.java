/*
 * Wraps a single Visit and returns it unchanged through getVisit.
 */
package com.fenreria.fenreria.api.model;

public class VisitResult {

    Visit visit;

    public Visit getVisit() {
        return visit;
    }
}
