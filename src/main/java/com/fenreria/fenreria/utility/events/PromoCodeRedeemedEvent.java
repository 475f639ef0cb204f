package com.fenreria.fenreria.utility.events;

/**
 * Fired when the REST API responds to the promo code application request
 */
public class PromoCodeRedeemedEvent {

    String message;

    /**
     * Carries the server's response message for display; null is not rejected.
     */
    public PromoCodeRedeemedEvent(String msg){
        message = msg;
    }

    public String getMessage(){
        return message;
    }
}
