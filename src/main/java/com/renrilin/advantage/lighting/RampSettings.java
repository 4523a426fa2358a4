/*
 * Holds the fixed timing constants for light ramping.
 */
package com.renrilin.advantage.lighting;

/**
 * Timing of light ramping: a ramp runs over rampPeriod ms in rampSteps steps.
 */
public class RampSettings {
    public static final int rampPeriod = 2000;
    /**
     * With rampPeriod 2000, each of the 20 steps lasts 100 ms.
     */
    public static final int rampSteps = 20;

    private RampSettings() {
    }
}
