/*
 * Hosts a child Street View panorama fragment and points it at the position given through
 * setPosicao. onCreateView finds the child in the inflated layout and requests the panorama
 * asynchronously. When the panorama is ready, the callback moves it to posicao and enables street
 * names, panning, zoom and navigation. atualizarPosicao repeats the request so that a posicao set
 * beforehand takes effect.
 */
package com.belvivex.rastreamento.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belvivex.rastreamento.R;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

public class StreetViewFragment extends Fragment implements OnStreetViewPanoramaReadyCallback {

    private SupportStreetViewPanoramaFragment streetViewFragment;
    private StreetViewPanorama mStreetViewPanorama;
    /**
     * Must be set before the panorama becomes ready, because it is read only inside the callback.
     */
    private LatLng posicao;

    public void setPosicao(LatLng posicao) {
        this.posicao = posicao;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_googlemap_streetview, container, false);

        streetViewFragment = (SupportStreetViewPanoramaFragment)getChildFragmentManager().findFragmentById(R.id.streetViewMap);
        streetViewFragment.onCreate(savedInstanceState);

        streetViewFragment.getStreetViewPanoramaAsync(this);

        return view;
    }

    public void atualizarPosicao() {
        streetViewFragment.getStreetViewPanoramaAsync(this);
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
        mStreetViewPanorama = streetViewPanorama;
        // The 50 is the search radius, in metres, for the nearest panorama.
        mStreetViewPanorama.setPosition(posicao, 50);

        mStreetViewPanorama.setStreetNamesEnabled(true);
        mStreetViewPanorama.setPanningGesturesEnabled(true);
        mStreetViewPanorama.setZoomGesturesEnabled(true);
        mStreetViewPanorama.setUserNavigationEnabled(true);
    }
}
