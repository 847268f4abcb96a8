// Stand-in for Google Play services' Nearby Strategy (not served by any registry): how to discover; only the
// BLE-only strategy the app uses.
package com.google.android.gms.nearby.messages;

public final class Strategy {
    public static final Strategy BLE_ONLY = new Strategy("BLE_ONLY");

    private final String name;

    private Strategy(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
