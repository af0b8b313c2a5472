// Stand-in for the Google Maps SDK's Marker: the real SDK needs Google Play services, which no
// machine here has. It keeps its state, and its info window is the view the map's
// InfoWindowAdapter returns, kept so that tests can read it (getInfoWindowView).
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private final float rotation;
    private boolean visible = true;
    private Object tag;
    private View infoWindowView;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.icon = options.icon;
        this.title = options.title;
        this.rotation = options.rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getTitle() {
        return title;
    }

    public float getRotation() {
        return rotation;
    }

    /** Takes the marker off its map; removing it again does nothing. */
    public void remove() {
        map.remove(this);
    }

    /**
     * Asks the map's InfoWindowAdapter for the window (getInfoWindow, then getInfoContents) and
     * opens it, closing any other open window. Calling it again while open refreshes the view.
     * As on the real map, nothing opens when there is no view and no title, or once removed.
     */
    public void showInfoWindow() {
        if (!map.getMarkers().contains(this)) {
            return;
        }
        View view = null;
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            view = adapter.getInfoWindow(this);
            if (view == null) {
                view = adapter.getInfoContents(this);
            }
        }
        if (view == null && title == null) {
            return;
        }
        infoWindowView = view;
        map.setInfoWindowMarker(this);
    }

    /** Closes this marker's info window if it is open; the map's close listener is told. */
    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            map.setInfoWindowMarker(null);
        }
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    /** For tests: the view of the open info window, or null when it is closed. */
    public View getInfoWindowView() {
        return isInfoWindowShown() ? infoWindowView : null;
    }
}
