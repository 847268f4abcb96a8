// Stand-in for Google Play services' NearbyPermissions (not served by any registry).
package com.google.android.gms.nearby.messages;

public final class NearbyPermissions {
    public static final int BLE = 2;

    private NearbyPermissions() {}
}
