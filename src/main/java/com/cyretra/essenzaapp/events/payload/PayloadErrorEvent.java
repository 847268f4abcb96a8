/*
 * Holds an error message and its cause exactly as given. Neither is checked, so either may be
 * null.
 */
package com.cyretra.essenzaapp.events.payload;

public class PayloadErrorEvent {
    private final String message;
    private final Throwable cause;

    public PayloadErrorEvent(String message, Throwable cause) {
        this.message = message;
        this.cause = cause;
    }

    public String getMessage() { return message; }

    public Throwable getCause() { return cause; }
}
