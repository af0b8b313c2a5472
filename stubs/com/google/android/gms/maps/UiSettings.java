// Stand-in for the Google Maps SDK's UiSettings: the real SDK needs Google Play services, which no
// machine here has. It only keeps the values it is given.
package com.google.android.gms.maps;

public final class UiSettings {

    // Both controls are on by default, as on a new real map.
    private boolean zoomControlsEnabled = true;
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
