/*
 * Clamps both directions to 0..100. Level and percent share one scale, so conversion is clamping
 * plus rounding.
 */
package com.renrilin.advantage.lighting;

/**
 * Converts between the brightness percentage of the app (0..100) and the level the light modules
 * take in their frames (whole part and tenths; the whole part stays below 128, bit 7 being the
 * on flag).
 */
public class LevelConverter {

    private LevelConverter() {
    }

    public static double toLevel(int percent) {
        return Math.max(0, Math.min(100, percent));
    }

    public static int toPercent(double level) {
        // Rounds half up, so 45.5 gives 46; 150 gives 100 and -3 gives 0.
        return (int) Math.round(Math.max(0, Math.min(100, level)));
    }
}
