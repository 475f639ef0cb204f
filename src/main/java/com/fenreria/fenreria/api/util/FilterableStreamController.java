/*
 * Adds no behaviour; it only narrows StreamController's constructor to FilterableStream instances.
 */
package com.fenreria.fenreria.api.util;

public class FilterableStreamController extends StreamController {

    public FilterableStreamController(FilterableStream stream) {
        super(stream);
    }

}
