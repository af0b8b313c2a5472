// Stand-in for the Google Maps SDK's OnStreetViewPanoramaReadyCallback: the real SDK needs Google
// Play services, which no machine here has.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {

    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
