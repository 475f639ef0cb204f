/*
 * Holds optional extra data from an API response, mapped by Gson from "current_user_yrd". process
 * posts a credit update only when that field was present.
 */
package com.fenreria.fenreria.api.util;

import com.google.gson.annotations.SerializedName;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.UserCreditUpdatedEvent;

/**
 * Misc. API Data Objects
 */
public class ApiDataObject {

    /**
     * Integer rather than int, so a missing field (null) can be told apart from a real value of 0.
     */
    @SerializedName("current_user_yrd")
    Integer userYrd;

    public void process() {

        if (userYrd != null) {
            EventManager.getInstance().postEvent(new UserCreditUpdatedEvent(userYrd));
        }

    }

}
