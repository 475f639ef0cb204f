package com.fenreria.fenreria.api.model;

import com.fenreria.fenreria.api.util.User_;

/**
 * The receiving user embedded in a v3 feedback or delivery ("claimer"). It is the same user object
 * as User_ ({"displayName","profilePhotoUrl",...}), and Serializable through it, as the
 * Serializable Delivery needs.
 */
public class Claimer extends User_ {
}
