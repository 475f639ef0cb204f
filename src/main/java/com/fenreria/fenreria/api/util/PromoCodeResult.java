/*
 * Wraps a nested message: process posts its promo_code_result text as a PromoCodeRedeemedEvent and
 * getMessage returns the same text. Both need data to be non-null.
 */
package com.fenreria.fenreria.api.util;

import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.PromoCodeRedeemedEvent;

public class PromoCodeResult {

    CodeMessage data;

    public void process(){
        EventManager.getInstance().postEvent(new PromoCodeRedeemedEvent(data.promo_code_result));
    }

    public String getMessage(){ return data.promo_code_result; }

    class CodeMessage{
        String promo_code_result;
    }
}
