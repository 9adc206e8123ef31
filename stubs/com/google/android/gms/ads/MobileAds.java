/*
 * Stand-in for the ad service's start-up call: the real ad service can't be had here, so there
 * is nothing to start and no ads are fetched.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * initialize does nothing here, unlike the library's.
 */
public class MobileAds {

    /** Initialises the ad service for this app. */
    public static void initialize(Context context, String applicationId) {
    }
}
