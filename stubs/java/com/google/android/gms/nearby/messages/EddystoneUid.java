// Stand-in for Google Play services' Nearby EddystoneUid (not served by any registry): the beacon id carried
// by a Message of the reserved Eddystone UID type, as lowercase hex.
package com.google.android.gms.nearby.messages;

public final class EddystoneUid {
    private final String hex;

    private EddystoneUid(String hex) {
        this.hex = hex;
    }

    /** Null unless the message is an Eddystone UID. */
    public static EddystoneUid from(Message message) {
        if (!Message.MESSAGE_NAMESPACE_RESERVED.equals(message.getNamespace())
                || !Message.MESSAGE_TYPE_EDDYSTONE_UID.equals(message.getType())) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : message.getContent()) hex.append(String.format("%02x", b));
        return new EddystoneUid(hex.toString());
    }

    public String getHex() {
        return hex;
    }

    @Override
    public String toString() {
        return "EddystoneUid{" + hex + "}";
    }
}
