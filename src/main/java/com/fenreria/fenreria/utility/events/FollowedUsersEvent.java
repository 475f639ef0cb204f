/*
 * Carries a list of followed users, held as a copy of the given list.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.User;

import java.util.ArrayList;
import java.util.List;

public class FollowedUsersEvent {
    List<User> mUsers = new ArrayList<User>();

    public FollowedUsersEvent(List<User> users){
        mUsers.addAll(users);
    }

    public List<User> getUsers(){
        // Returns a fresh copy on each call, so callers may modify it without changing the event.
        List<User> users = new ArrayList<User>();
        users.addAll(mUsers);
        return users;
    }
}
