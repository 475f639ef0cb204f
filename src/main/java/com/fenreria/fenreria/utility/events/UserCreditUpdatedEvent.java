/*
 * Carries one int amount from the constructor, read back by receivers through getNewValue.
 */
package com.fenreria.fenreria.utility.events;

public class UserCreditUpdatedEvent {

    int newValue;

    public UserCreditUpdatedEvent(int amount) {
        newValue = amount;
    }

    public int getNewValue() { return newValue; }
}
