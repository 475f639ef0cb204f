/*
 * An empty event: receivers learn only that one of this type was posted.
 */
package com.fenreria.fenreria.utility.events;

public class ShowPromoBannerEvent {

    public ShowPromoBannerEvent() {}
}
