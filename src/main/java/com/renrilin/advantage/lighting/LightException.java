/*
 * An unchecked exception used to reject light input, carrying a message that says why.
 */
package com.renrilin.advantage.lighting;

/**
 * Rejected light, group, scene or alarm input; unchecked, the message says what was wrong.
 */
public class LightException extends RuntimeException {
    public LightException(String message) {
        super(message);
    }
}
