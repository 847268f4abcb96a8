/*
 * Immutable value built only through its factories: success() leaves message and error null, and
 * failure(message) is failure(message, null), so callers must allow for a null cause.
 */
package com.cyretra.essenzaapp.config;

/**
 * Outcome of processing a downloaded module: success, or a message with an optional cause.
 */
public class ModuleProcessResult {
    private final boolean success;
    private final String message;
    private final Throwable error;

    /**
     * The constructor is private, so the three factories are the only way to get an instance.
     */
    private ModuleProcessResult(boolean success, String message, Throwable error) {
        this.success = success;
        this.message = message;
        this.error = error;
    }

    public static ModuleProcessResult success() {
        return new ModuleProcessResult(true, null, null);
    }

    public static ModuleProcessResult failure(String message) {
        return failure(message, null);
    }

    public static ModuleProcessResult failure(String message, Throwable error) {
        return new ModuleProcessResult(false, message, error);
    }

    public boolean isSuccess() { return success; }

    public String getMessage() { return message; }

    public Throwable getError() { return error; }
}
