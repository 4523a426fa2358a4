/*
 * A Robolectric shadow that makes GoogleApiAvailability report Play services as present, so code
 * that checks for them goes on under test.
 */
package com.renrilin.advantage;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host has Play services: Robolectric's Android has none, and its own play-services shadows
 * are not served here.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Returned whatever context is passed.
        return ConnectionResult.SUCCESS;
    }
}
