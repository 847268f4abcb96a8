package com.cyretra.essenzaapp.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a card field for the commerce request: "enc:" + Base64 of its UTF-8 bytes.
 */
public class FieldEncoder {

    public static String encode(String value) {
        // NO_WRAP keeps the result on one line; a null value throws.
        return "enc:" + Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
