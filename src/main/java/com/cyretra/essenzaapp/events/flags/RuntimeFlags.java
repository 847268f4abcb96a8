package com.cyretra.essenzaapp.events.flags;

public class RuntimeFlags {
    /**
     * Mutable global switch, false until some caller sets it.
     */
    public static boolean enabled = false;
}
