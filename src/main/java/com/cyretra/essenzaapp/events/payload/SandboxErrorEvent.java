/*
 * Same message and cause as PayloadErrorEvent, under a type of its own.
 */
package com.cyretra.essenzaapp.events.payload;

public class SandboxErrorEvent extends PayloadErrorEvent {
    public SandboxErrorEvent(String message, Throwable cause) {
        super(message, cause);
    }
}
