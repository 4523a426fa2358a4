/*
 * Holds a constant shared by the light screens.
 */
package com.renrilin.advantage.data;

public class DataConstants {
    /**
     * The light summary has four favourite scene buttons.
     */
    public static final Integer MAX_NO_OF_FAVOURITE_SCENES = 4;
}
