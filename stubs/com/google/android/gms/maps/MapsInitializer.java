// Stand-in for the Google Maps SDK's MapsInitializer: the real SDK needs Google Play services,
// which no machine here has. There is nothing to load here, so initialization always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    /** The success code the real SDK returns (ConnectionResult.SUCCESS). */
    private static final int SUCCESS = 0;

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return SUCCESS;
    }
}
