/*
 * Copies the given users into its own list, but getUsers returns that list itself, so caller
 * changes alter the event's contents.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.User;

import java.util.ArrayList;
import java.util.List;

public class SearchedUsersEvent {
    List<User> mUsers = new ArrayList<User>();

    public SearchedUsersEvent(List<User> users){
        mUsers.addAll(users);
    }

    public List<User> getUsers(){
        return mUsers;
    }
}
