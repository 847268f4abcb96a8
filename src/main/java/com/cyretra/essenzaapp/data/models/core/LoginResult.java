package com.cyretra.essenzaapp.data.models.core;

/**
 * Login answer; userData is the user's string map (Gson gives a LinkedTreeMap).
 */
public class LoginResult {
    public boolean success;
    /**
     * Declared as Object, so callers must cast it to a Map before reading keys.
     */
    public Object userData;
}
