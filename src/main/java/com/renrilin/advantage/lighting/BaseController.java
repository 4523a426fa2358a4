/*
 * Gives the light controllers bounds-checked readers for fixed-position fields in hex text frames.
 * Each reader goes through readHex, which returns null instead of throwing when the frame is
 * short, null or not hex, so callers can test one result for every failure.
 */
package com.renrilin.advantage.lighting;

/**
 * Field helpers for the light-module frames: hex text, fields addressed by 0-based character
 * offset, each numeric field two hex characters.
 */
public class BaseController {

    BaseController() {
    }

    /** True when the text at pos equals value; false when the frame is too short. */
    boolean hasFieldValue(String message, int pos, String value) {
        // startsWith returns false for a negative pos or one past the end, so short frames never
        // throw here.
        return message != null && message.startsWith(value, pos);
    }

    /** The two characters at pos, lower case, or null when missing or not hex. */
    String readHexField(String message, int pos) {
        return readHex(message, pos, 2);
    }

    /** The two hex characters at pos as 0..255, or null when missing or not hex. */
    Integer readIntField(String message, int pos) {
        String field = readHex(message, pos, 2);
        // Parsed as base 16, so "ff" gives 255 and "0a" gives 10.
        return field == null ? null : Integer.valueOf(field, 16);
    }

    /** The five hex characters of a module uid at pos, lower case, or null. */
    String readUid(String message, int pos) {
        return readHex(message, pos, 5);
    }

    /** The id suffix of room 1..6, the same text modules put in their state frames. */
    String roomSuffix(int room) {
        // Lower-case hex of the room number, padded to two characters: room 3 gives "03".
        return String.format("%02x", room);
    }

    private String readHex(String message, int pos, int length) {
        // Checks the bounds before substring, which would otherwise throw on a short frame or a
        // negative pos.
        if (message == null || pos < 0 || message.length() < pos + length) {
            return null;
        }
        // Lowered before the check, so "AB" is accepted and returned as "ab"; a single non-hex
        // character, such as "0g", gives null.
        String field = message.substring(pos, pos + length).toLowerCase();
        return field.matches("[0-9a-f]+") ? field : null;
    }
}
