package com.fenreria.fenreria.api.model;

import com.fenreria.fenreria.api.util.User_;

/**
 * The giving user embedded in a v3 feedback ("giver"). It is the same user object as User_
 * ({"displayName","profilePhotoUrl",...}).
 */
public class Giver extends User_ {
}
