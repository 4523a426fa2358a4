/*
 * Turns the Base64 payload of one broadcast back into raw bytes, returning null on bad input.
 */
package com.renrilin.advantage.lighting;

import android.util.Base64;

/**
 * Decodes the payload of the MESSAGE_TO_CB_NO_PERMISSION_BROADCAST broadcast, which the service
 * app sends Base64-encoded.
 */
public class MessageDecoder {

    /** The decoded bytes, or null when the payload is not valid Base64. */
    public byte[] decode(byte[] message) {
        try {
            // Android's Base64.decode throws IllegalArgumentException on bad input, which becomes
            // null here.
            return Base64.decode(message, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
