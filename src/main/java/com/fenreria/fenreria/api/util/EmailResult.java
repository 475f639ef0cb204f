/*
 * Wraps a nested {"result": {"email": ...}} payload; both process, which posts a UserEmailEvent,
 * and getEmail require result to be non-null.
 */
package com.fenreria.fenreria.api.util;

import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.UserEmailEvent;

public class EmailResult {

    EmailContainer result;

    class EmailContainer {
        String email;
    }

    public void process() {
        EventManager.getInstance().postEvent(new UserEmailEvent(result.email));
    }

    public String getEmail() {
        return result.email;
    }

}
