/*
 * Shows the latest known position of each tracked vehicle as a map marker, colored by ignition and
 * speed, with the plate label and a rotated heading arrow beside it. The host supplies the vehicle
 * list through setListaVeiculos before the map becomes ready, and later calls
 * atualizarListaVeiculos to move, restyle or add markers in place. Markers carry their VeiculoVO
 * as a tag, and the filter, update and framing code all work from that shared marker list. The
 * options menu offers search by plate, make, driver or model, map type, a connection indicator and
 * logout, while tapping an info window opens Street View at that point.
 */
package com.belvivex.rastreamento.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.activity.LoginActivity;
import com.belvivex.rastreamento.activity.MainActivity;
import com.belvivex.rastreamento.fachada.HTTPFachada;
import com.belvivex.rastreamento.util.Constantes;
import com.belvivex.rastreamento.util.CustomInfoWindowGoogleMap;
import com.belvivex.rastreamento.vo.VeiculoVO;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapaFragment extends Fragment {

    /**
     * MapView must have its host's lifecycle calls forwarded, which the onCreate, onResume,
     * onPause, onDestroy and onLowMemory overrides below do.
     */
    private MapView mMapView;
    private GoogleMap googleMap;
    /**
     * Source of truth for markers; read when the map becomes ready and by filtrarVeiculos and
     * atualizarListaVeiculos, so it must be set before either runs.
     */
    private List<VeiculoVO> listaVeiculos;
    private SearchView searchView;
    /**
     * Every marker added through addIcon, each tagged with its VeiculoVO; filtering, updating and
     * framing all walk this list.
     */
    private ArrayList<Marker> listaMarcadores = new ArrayList<Marker>(0);
    private Menu menuSuperior;
    /**
     * True after a marker tap or setIdVeiculoSelecionado and false once an info window closes;
     * while true, updates keep the camera following the vehicle whose info window is open.
     */
    private boolean zoomAutomaticoHabilitado;
    private MenuItem conexaoItem;
    private String textoStatusInternet;
    private SearchView.OnQueryTextListener queryTextListener;
    /**
     * Zero means no vehicle is preselected; any other value is matched against VeiculoVO ids when
     * the markers are first drawn.
     */
    private int idVeiculoSelecionado;
    private StreetViewFragment fragmentStreetView;
    private static final int PERMISSIONS_REQUEST_LOCATION = 2;
    /**
     * Shared label generator; its style is changed before each icon is built, so the style set
     * just before createIconMarker decides that marker's color.
     */
    private IconGenerator iconFactory;

    public MapaFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        ActionBar ab = ((MainActivity) getActivity()).getSupportActionBar();
        ab.setTitle(R.string.lbl_titulo_fragmento);
        ab.setSubtitle("Mapa");
        fragmentStreetView = new StreetViewFragment();

    }

    /**
     * Does nothing until the menu exists, since conexaoItem comes from onCreateOptionsMenu. The
     * work is posted to the UI thread so the method can be called from any thread; it sets both
     * the icon and the text that the connection menu item later shows in a toast.
     */
    public void atualizarStatusConexao(){
        if (menuSuperior != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (HTTPFachada.isConectado(getContext())){
                        conexaoItem.setIcon(getResources().getDrawable(android.R.drawable.presence_online));
                        textoStatusInternet = "Conectado com a Internet";
                    }else{
                        conexaoItem.setIcon(getResources().getDrawable(android.R.drawable.presence_offline));
                        textoStatusInternet = "Sem conexao com a Internet. Os dados dos veículos podem estar desatualizados.";
                    }
                    // Asks the activity to rebuild its options menu so the changed icon is shown.
                    getActivity().invalidateOptionsMenu();
                }
            });

        }
    }

    /**
     * Also turns on automatic zoom, so once the map is drawn the camera jumps to that vehicle and
     * later updates follow it.
     */
    public void setIdVeiculoSelecionado(int id){
        this.idVeiculoSelecionado = id;
        this.zoomAutomaticoHabilitado=true;
    }

    /**
     * Finds a view inside the MapView by a fixed id, then a view in its parent by another fixed
     * id, and re-anchors that second view's RelativeLayout rules: left alignment is cleared and it
     * is pinned to the parent's bottom.
     */
    private void ajustarPosicaoBotaoMyLocation(){
        int mapaId =  Integer.parseInt("1");
        View mapView = mMapView.findViewById(mapaId);
        int locationButtonId =  Integer.parseInt("2");
        View rootView = (View) (mapView.getParent());
        View locationButton = rootView.findViewById(locationButtonId);

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mapa, container, false);
        mMapView = (MapView) rootView.findViewById(R.id.mapView);
        // The saved state goes to the MapView, and onResume is called straight away so the map
        // starts rendering as soon as the view exists, not only when the fragment's own onResume
        // runs.
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume();

        iconFactory = new IconGenerator(rootView.getContext());


        try {
            // Failure to initialize is only logged; the map setup below still runs.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }


        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {

                googleMap = mMap;
                // The my-location layer is enabled only if fine or coarse location is already
                // granted at this moment; otherwise permissions are requested and the layer stays
                // off.
                if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    verificarPermissoes();
                } else {
                    googleMap.setMyLocationEnabled(true);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                }
                googleMap.getUiSettings().setZoomControlsEnabled(true);//menu para maipular o zoom

                ajustarPosicaoBotaoMyLocation();

                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(final Marker marker) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 20));
                        marker.showInfoWindow();

                        Log.d("MapaFragment", "Zoom automatico habilitado");
                        zoomAutomaticoHabilitado = true;
                        return true;
                    }
                });

                CustomInfoWindowGoogleMap customInfoWindow = new CustomInfoWindowGoogleMap(mMapView.getContext());
                googleMap.setInfoWindowAdapter(customInfoWindow);

                // Takes markers from any earlier draw off the map before drawing again.
                if (listaMarcadores != null && listaMarcadores.size() > 0) {
                    for (Marker marker : listaMarcadores) {
                        marker.remove();
                    }
                    listaMarcadores.clear();
                }

                Marker markerVeiculoAtualSelecionado = null;
                if (listaVeiculos != null) {
                    for (VeiculoVO v : listaVeiculos) {
                        // Vehicles whose coordinates are null or the literal text "null" get no
                        // marker. The coordinates must otherwise parse as doubles and
                        // velocidadeAtual as an integer, or the parse throws.
                        if (v.getUltimaLatitude() != null && v.getUltimaLongitude() != null &&
                                !v.getUltimaLatitude().equals("null") && !v.getUltimaLongitude().equals("null")){
                            // Color rule: ignition "LIGADO" with speed above 0 is green, "LIGADO"
                            // at speed 0 is orange, anything else is red. For example "LIGADO"
                            // with speed "35" gives green, and "DESLIGADO" with speed "35" gives
                            // red.
                            if (v.getIgnicao().equals("LIGADO") && Integer.parseInt(v.getVelocidadeAtual()) > 0) {
                                iconFactory.setStyle(IconGenerator.STYLE_GREEN);
                            } else if (v.getIgnicao().equals("LIGADO") && Integer.parseInt(v.getVelocidadeAtual()) == 0) {
                                iconFactory.setStyle(IconGenerator.STYLE_ORANGE);
                            } else {
                                iconFactory.setStyle(IconGenerator.STYLE_RED);
                            }

                            Marker markerVeiculo = addIcon(iconFactory, new LatLng(Double.parseDouble(v.getUltimaLatitude()), Double.parseDouble(v.getUltimaLongitude())), v);
                            // Only a nonzero id is compared, so a vehicle whose id is 0 can never
                            // be the preselected one.
                            if (idVeiculoSelecionado != 0) {
                                if (idVeiculoSelecionado == v.getId()) {
                                    markerVeiculoAtualSelecionado = markerVeiculo;
                                }
                            }
                        }

                    }

                    // A preselected vehicle gets a close zoom with its info window open; otherwise
                    // the camera animates to a box around all markers with zero padding, which is
                    // skipped when there are none because an empty builder cannot be built.
                    if (markerVeiculoAtualSelecionado != null) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerVeiculoAtualSelecionado.getPosition(), 20));
                        markerVeiculoAtualSelecionado.showInfoWindow();
                    } else {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (Marker marker : listaMarcadores) {
                            builder.include(marker.getPosition());
                        }
                        if (listaMarcadores != null && listaMarcadores.size() > 0) {
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
                            googleMap.animateCamera(cu);
                        }
                    }
                }

                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Builds a google.streetview URI from the marker's latitude and longitude,
                        // and the intent is restricted to the Google Maps app package.
                        String streetPos = "google.streetview:cbll=" + marker.getPosition().latitude + "," + marker.getPosition().longitude + "&cbp=0,bearing,0,zoom,tilt";
                        Uri gmmIntentUri = Uri.parse(streetPos);

                        //Create a new Intent with Intent.ACTION_VIEW and the URI
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW,gmmIntentUri);

                        //Make the Intent explicit by setting the Google Maps package
                        mapIntent.setPackage("com.google.android.apps.maps");

                        startActivity(mapIntent);
                    }
                });

                googleMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
                    @Override
                    public void onInfoWindowClose(Marker marker) {
                        Log.d("MapaFragment", "Zoom automatico desabilitado");
                        zoomAutomaticoHabilitado = false;
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_superior_mapa, menu);
        menuSuperior = menu;

        MenuItem itemPesquisa = menu.findItem(R.id.menu_superior_mapa_pesquisar);
        conexaoItem = menuSuperior.findItem(R.id.menu_superior_mapa_conexao);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (itemPesquisa != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(itemPesquisa);
        }

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

            // Every keystroke and every submit reruns the filter; returning false leaves the
            // SearchView to carry on with its default handling.
            queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    filtrarVeiculos(s);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    filtrarVeiculos(s);
                    return false;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);
        }
        super.onCreateOptionsMenu(menu, inflater);

        // Sets the connection icon now that conexaoItem exists.
        atualizarStatusConexao();

    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Guarded because the view may never have been created when the fragment is destroyed.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Places bitmap2 to the right of bitmap1, top-aligned, on a canvas as wide as both together
     * and as tall as the taller one. For example, a 120x40 label and a 30x30 arrow give a 150x40
     * bitmap, with the arrow drawn at x = 120.
     */
    private Bitmap combineBitmaps(Bitmap bitmap1, Bitmap bitmap2) {
        Bitmap combinedbitmap = Bitmap.createBitmap(bitmap1.getWidth() + bitmap2.getWidth(),
                (bitmap1.getHeight() > bitmap2.getHeight()) ? bitmap1.getHeight() : bitmap2.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(combinedbitmap);

        canvas.drawBitmap(bitmap1, 0, 0f, null);
        canvas.drawBitmap(bitmap2, bitmap1.getWidth(), 0, null);

        return combinedbitmap;
    }

    /**
     * The heading arrow is rotated by the vehicle's orientation in degrees, truncated to an int
     * (45.7 becomes 45), and placed after a plate label drawn in the generator's current style.
     */
    private Bitmap createIconMarker(IconGenerator iconFactory, VeiculoVO v) {

        int orientation = (int) v.getOrientacao();

        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);

        Bitmap iconPlaca = iconFactory.makeIcon(v.getPlaca());
        Bitmap bearingicon = BitmapFactory.decodeResource(getResources(), R.drawable.bearing_arrow_2);
        // With filtering on, the rotation is smoothed, and the result can be larger than the
        // source because a rotated image needs a bigger bounding box.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bearingicon, 0, 0, bearingicon.getWidth(), bearingicon.getHeight(), matrix, true);
        Bitmap bitmapCombined = combineBitmaps(iconPlaca, rotatedBitmap);

        return bitmapCombined;
    }

    /**
     * Builds the marker from the combined icon, using the generator's anchor. The vehicle is
     * stored as the tag and the marker is appended to listaMarcadores so filtering and updates can
     * find it; null is returned before the map is ready.
     */
    private Marker addIcon(IconGenerator iconFactory, LatLng position, VeiculoVO v) {
        MarkerOptions markerOptions = new MarkerOptions().
                icon(BitmapDescriptorFactory.fromBitmap(createIconMarker(iconFactory, v))).
                position(position).
                anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

        if (googleMap != null) {
            Marker m = googleMap.addMarker(markerOptions);
            m.setTag(v);

            listaMarcadores.add(m);

            return m;
        } else {
            return null;
        }
    }

    public void setListaVeiculos(List<VeiculoVO> listaVeiculos) {
        this.listaVeiculos = listaVeiculos;
    }

    /**
     * A null or empty query shows every marker. Otherwise the query is matched case-insensitively
     * as a substring of plate, make, driver or model, so "abc" matches a plate "ABC1234".
     */
    public void filtrarVeiculos(String placa) {
        if (placa == null || placa.isEmpty()) {
            for (Marker m : listaMarcadores) {
                m.setVisible(true);
            }
        } else {
            List<VeiculoVO> vFiltrado = new ArrayList<VeiculoVO>();
            for (VeiculoVO v : listaVeiculos) {
                if (v.getPlaca().toLowerCase().contains(placa.toLowerCase()) ||
                        v.getMarca().toLowerCase().contains(placa.toLowerCase()) ||
                        v.getCondutor().toLowerCase().contains(placa.toLowerCase()) ||
                        v.getModelo().toLowerCase().contains(placa.toLowerCase())) {
                    vFiltrado.add(v);
                }
            }

            // For each vehicle, markers whose tagged id matches are shown if the vehicle is in the
            // filtered list and hidden if not. vTemp is set to null once a match is found, and
            // that is what keeps the hide pass below from running for it.
            for (VeiculoVO v : listaVeiculos) {
                VeiculoVO vTemp = v;
                for (VeiculoVO vf : vFiltrado) {
                    if (v.getId() == vf.getId()) {
                        for (Marker m : listaMarcadores) {
                            if (m.getTag() != null ) {
                                        VeiculoVO vMark = (VeiculoVO) m.getTag();
                                        if (vTemp.getId() == vMark.getId()) {
                                            m.setVisible(true);
                                        }
                            }
                        }
                        vTemp = null;
                    }
                }
                if (vTemp != null) {
                    for (Marker m : listaMarcadores) {
                        if (m.getTag() != null ) {
                                    VeiculoVO vMark = (VeiculoVO) m.getTag();
                                    if (vTemp.getId() == vMark.getId()) {
                                        m.setVisible(false);
                                    }
                        }
                    }
                }

            }
        }
    }

    public void atualizarListaVeiculos() {
        // Posted to the UI thread because markers may only be changed there; listaVeiculos must
        // already hold the new data.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (VeiculoVO v : listaVeiculos) {
                    boolean alterou = false;
                    for (Marker m : listaMarcadores) {
                        VeiculoVO veiculoDoMarcador = (VeiculoVO) m.getTag();
                        if(v != null && veiculoDoMarcador != null) {
                            // Markers are matched to vehicles by plate, not by id. On a match the
                            // tag, position and icon are all replaced, using the same color rule
                            // as the first draw; a vehicle without coordinates keeps its position.
                            if (v.getPlaca().equals(veiculoDoMarcador.getPlaca())) {
                                Log.d("atualizarListaVeiculos", "Atualizando =" + v.getPlaca());

                                if (v.getIgnicao().equals("LIGADO") && Integer.parseInt(v.getVelocidadeAtual()) > 0) {
                                    iconFactory.setStyle(IconGenerator.STYLE_GREEN);
                                } else if (v.getIgnicao().equals("LIGADO") && Integer.parseInt(v.getVelocidadeAtual()) == 0) {
                                    iconFactory.setStyle(IconGenerator.STYLE_ORANGE);
                                } else {
                                    iconFactory.setStyle(IconGenerator.STYLE_RED);
                                }
                                m.setTag(v);
                                if (v.getUltimaLatitude() != null && v.getUltimaLongitude() != null &&
                                        !v.getUltimaLatitude().equals("null") && !v.getUltimaLongitude().equals("null")) {
                                    m.setPosition(new LatLng(Double.parseDouble(v.getUltimaLatitude()), Double.parseDouble(v.getUltimaLongitude())));
                                }
                                m.setIcon(BitmapDescriptorFactory.fromBitmap(createIconMarker(iconFactory, v)));

                                alterou = true;
                                // Calling showInfoWindow again makes the open info window show the
                                // updated tag, and the camera follows only while automatic zoom is
                                // on.
                                if (m.isInfoWindowShown()) {
                                    if (zoomAutomaticoHabilitado)
                                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
                                    m.showInfoWindow();
                                    Log.d("atualizarListaVeiculos", "Rexibir Infowindow =" + v.getPlaca());
                                }
                            }
                        }else{
                            Log.d("atualizarListaVeiculos", "veiculoDoMarcador=" + veiculoDoMarcador+" / v="+v);
                        }

                    }
                    // A vehicle with no marker yet gets a new one, but only when it has usable
                    // coordinates; a new marker starts visible whatever filter is active.
                    if (!alterou) {
                        if (v.getUltimaLatitude() != null && v.getUltimaLongitude() != null &&
                                !v.getUltimaLatitude().equals("null") && !v.getUltimaLongitude().equals("null")){
                            if (v.getIgnicao().equals("LIGADO") && Integer.parseInt(v.getVelocidadeAtual()) > 0) {
                                iconFactory.setStyle(IconGenerator.STYLE_GREEN);
                            } else if (v.getIgnicao().equals("LIGADO") && Integer.parseInt(v.getVelocidadeAtual()) == 0) {
                                iconFactory.setStyle(IconGenerator.STYLE_ORANGE);
                            } else {
                                iconFactory.setStyle(IconGenerator.STYLE_RED);
                            }
                            addIcon(iconFactory, new LatLng(Double.parseDouble(v.getUltimaLatitude()), Double.parseDouble(v.getUltimaLongitude())), v);
                        }
                    }

                }
                Log.d("MapaFrament", "atualizarListaVeiculos");
            }
        });
    }


    /**
     * Frames only the visible markers, so after a search it fits just the matching vehicles.
     */
    public void centralizarTodosVeiculos(){
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean possuiMarcadorVisivel = false;
        for (Marker marker : listaMarcadores) {
            if (marker.isVisible()) {
                builder.include(marker.getPosition());
                possuiMarcadorVisivel = true;
            }
        }
        // without any included point the bounds cannot be built
        if (!possuiMarcadorVisivel) {
            return;
        }

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
        googleMap.animateCamera(cu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_superior_mapa_ver_todos:
                centralizarTodosVeiculos();
                return true;
            // Switching map type swaps the visibility of the menu items at positions 2 and 3, so
            // only one of that pair is shown for each type.
            case R.id.menu_superior_percurso_mapa_padrao:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                menuSuperior.getItem(2).setVisible(true);
                menuSuperior.getItem(3).setVisible(false);
                return true;
            case R.id.menu_superior_percurso_mapa_satelite:
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                menuSuperior.getItem(2).setVisible(false);
                menuSuperior.getItem(3).setVisible(true);
                return true;
            // Shows the text last set by atualizarStatusConexao; before that runs the text is
            // still null.
            case R.id.menu_superior_mapa_conexao:
                Toast.makeText(getActivity().getApplicationContext(),textoStatusInternet,Toast.LENGTH_LONG).show();
                return false;
            case R.id.menu_superior_mapa_pesquisar:
                return false;
            case R.id.menu_superior_mapa_sair: //sair do sistema
                sair();
                return true;
            default:
                // Any other item puts the query listener back on the SearchView before passing the
                // item to the default handling.
                searchView.setOnQueryTextListener(queryTextListener);
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the login screen with the manual-logout flag set to true and finishes the host
     * activity, so back navigation does not return to the map.
     */
    public void sair() {
        Intent i = new Intent(getActivity(), LoginActivity.class);
        i.putExtra(Constantes.SAIR_MANUAL, Boolean.TRUE);
        startActivity(i);
        getActivity().finish();
    }

    private boolean hasPermission(String permission) {
        // Below API 23 permissions are granted at install time, so they are reported as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Collects every missing permission from a fixed list of eight into a set and asks for all of
     * them in a single request under PERMISSIONS_REQUEST_LOCATION. Nothing is requested when the
     * set is empty or on API levels below 23.
     */
    private void verificarPermissoes() {
        Set<String> permissoes = new HashSet<String>();

        if (!hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissoes.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (!hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissoes.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (!hasPermission(android.Manifest.permission.READ_PHONE_STATE)) {
            permissoes.add(android.Manifest.permission.READ_PHONE_STATE);
        }

        if (!hasPermission(android.Manifest.permission.INTERNET)) {
            permissoes.add(android.Manifest.permission.INTERNET);
        }

        if (!hasPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)) {
            permissoes.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
        }

        if (!hasPermission(android.Manifest.permission.ACCESS_WIFI_STATE)) {
            permissoes.add(android.Manifest.permission.ACCESS_WIFI_STATE);
        }

        if (!hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissoes.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissoes.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!permissoes.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The array is sized to the set so toArray fills it in place rather than
                // allocating another.
                String[] dummyArray = new String[permissoes.size()];
                requestPermissions(permissoes.toArray(dummyArray), PERMISSIONS_REQUEST_LOCATION);
            }
        }

    }

}
