// Stand-in for the Google Maps SDK's MapsInitializer: the real SDK needs Google Play services,
// which no machine here has. There is nothing to load here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
