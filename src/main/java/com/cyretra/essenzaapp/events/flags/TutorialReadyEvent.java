/*
 * Holds one global mutable flag, initially false, read without any instance.
 */
package com.cyretra.essenzaapp.events.flags;

public class TutorialReadyEvent {
    public static boolean enabled = false;
}
