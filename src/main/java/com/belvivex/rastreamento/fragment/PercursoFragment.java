/*
 * Shows one vehicle's recorded route on a Google map for a chosen day and time window, with stop
 * markers, direction arrows, alert markers, a per-trip summary and a replay animation. The search
 * button reads the vehicle spinner and the three date and time buttons, then builds two
 * form-encoded POST requests. VerPercursoTask parses the XML route and VerAvisosDoPercursoTask
 * parses the JSON alerts, and each draws on the UI thread through googleMap. The drawn markers and
 * polylines are kept in fields so that marcarTrechoNaPolyline, exibirTodoPercurso and the menu can
 * hide, show or frame them later. One shared ResumoPercursoVO holds the summary values, the trips
 * and the points that the replay walks through.
 */
package com.belvivex.rastreamento.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.activity.LoginActivity;
import com.belvivex.rastreamento.activity.MainActivity;
import com.belvivex.rastreamento.adapter.SpinnerVeiculosArrayAdapter;
import com.belvivex.rastreamento.fachada.HTTPFachada;
import com.belvivex.rastreamento.util.Constantes;
import com.belvivex.rastreamento.util.CustomInfoWindowPercursoGoogleMap;
import com.belvivex.rastreamento.util.OrigemLogoff;
import com.belvivex.rastreamento.util.Util;
import com.belvivex.rastreamento.vo.LinhaResumoVO;
import com.belvivex.rastreamento.vo.RastreamentoVO;
import com.belvivex.rastreamento.vo.ResumoPercursoVO;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * setListaVeiculos must be called before the view is built, because the spinner adapter and
 * pesquisarPercurso both read listaVeiculos. The host activity must be a MainActivity, since
 * onActivityCreated casts it.
 */
public class PercursoFragment extends Fragment{

    /**
     * Holds the running route task; onPostExecute and onCancelled set it back to null.
     */
    private VerPercursoTask mVerPercursoTask;
    /**
     * Holds the running alert task; onPostExecute sets it back to null.
     */
    private VerAvisosDoPercursoTask mVerAvisosTask;
    /**
     * Vehicles offered by the spinner. A spinner position is used directly as an index into this
     * list.
     */
    private List<VeiculoVO> listaVeiculos;
    private Spinner cbVeiculos;
    private Button btnDataPercurso;
    private Button btnHoraInicioPercurso;
    private Button btnHoraFimPercurso;
    private Button btnVerPercurso;
    private ImageButton btnAnimarPercurso;
    /**
     * Both tasks share this dialog. It is shown once per search, and each task's onPostExecute
     * dismisses it, so the first task to finish closes it.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays null until the MapView's onMapReady callback runs, and every drawing method
     * dereferences it.
     */
    private GoogleMap googleMap;
    private MapView mMapView;
    /**
     * The replay's car marker. It is non-null from the first replay step until a step finds the
     * replay stopped or finished.
     */
    private Marker marcadorAnimacao;

    /**
     * Holds the route's stop, start and finish markers plus the alert markers of the current
     * search. exibirTodoPercurso frames their positions, and the trip-only view hides them.
     */
    private ArrayList<Marker> listaMarcadores = new ArrayList<>(0);
    /**
     * Direction arrows drawn along the whole route.
     */
    private ArrayList<Marker> listaMarcadoresArrow = new ArrayList<>(0);
    /**
     * Stop and finish markers of the highlighted trip only; removerPolylineDoTrecho removes them.
     */
    private ArrayList<Marker> listaMarcadoresTrecho = new ArrayList<>(0);
    /**
     * Arrows and the start marker of the highlighted trip.
     */
    private ArrayList<Marker> listaMarcadoresArrowTrecho = new ArrayList<>(0);

    /**
     * Red polyline of the whole route; the trip view switches its visibility.
     */
    private Polyline polylinePercurso = null;
    /**
     * Blue polyline of the highlighted trip, or null before any trip has been highlighted.
     */
    private Polyline polylineTrecho = null;

    /**
     * The play button toggles this flag. The pending replay step reads it and ends the replay when
     * it is false.
     */
    private boolean isAnimacaoEmProgresso = false;
    /**
     * A single generator makes every marker icon. makeIcon uses whatever style was set last, so
     * each use sets the style right before calling makeIcon.
     */
    private IconGenerator iconFactory;

    /**
     * The same instance is passed to VerPercursoTask. That task fills the summary fields off the
     * UI thread, and its drawing step replaces the trip and point lists inside it.
     */
    private ResumoPercursoVO resumo = new ResumoPercursoVO();
    public PercursoFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be called.
        setHasOptionsMenu(true);
        // Casts the host to MainActivity, so this fragment only works inside that activity.
        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.lbl_titulo_fragmento);
        actionBar.setSubtitle("Percursos");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_percurso, container, false);

        mMapView = (MapView) view.findViewById(R.id.mapViewPercurso);
        // A MapView needs its lifecycle calls forwarded by hand. onCreate receives the saved
        // state, and the onResume right after it lets the map render without waiting for the
        // fragment's own onResume.
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume();
        iconFactory = new IconGenerator(view.getContext());
        btnDataPercurso = (Button)view.findViewById(R.id.btnEscolherData);
        btnDataPercurso.setText(R.string.lbl_button_data_percurso);
        btnDataPercurso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date dialog writes its result straight into btnEscolherData through the
                // activity's view tree instead of calling back into this fragment.
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), getString(R.string.lbl_dialog_data_percurso));
            }
        });

        //Inicializar com data atual
        Calendar c = Calendar.getInstance();
        // Today's date replaces the label set just above, in the DD/MM/YYYY shape that
        // pesquisarPercurso slices by character position.
        btnDataPercurso.setText(Util.formatDDMMYYYY.format(c.getTime()));

        btnHoraInicioPercurso = (Button)view.findViewById(R.id.btnEscolherHoraInicio);
        btnHoraInicioPercurso.setText(R.string.lbl_button_hora_inicio_percurso);
        btnHoraInicioPercurso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new TimePickerFragment();
                // TimePickerFragment compares its tag with this exact string to decide that it is
                // editing the start button, so the two must match character for character.
                newFragment.show(getFragmentManager(), "timePickerHoraIncio");
            }
        });
        // Start defaults to midnight and end, below, to the current minute, so a fresh search
        // covers today so far.
        btnHoraInicioPercurso.setText("00:00");

        btnHoraFimPercurso = (Button)view.findViewById(R.id.btnEscolherHoraFim);
        btnHoraFimPercurso.setText(R.string.lbl_button_hora_fim_percurso);
        btnHoraFimPercurso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new TimePickerFragment();
                newFragment.show(getFragmentManager(), "timePickerHoraFim");
            }
        });

        int hora = c.get(Calendar.HOUR_OF_DAY);
        int minuto = c.get(Calendar.MINUTE);

        // Zero padding keeps the HH:MM shape that the search reads with substring(0,2) and
        // substring(3,5); for example 9:05 becomes 09:05.
        btnHoraFimPercurso.setText(String.format("%02d", hora) + ":"+String.format("%02d", minuto));

        btnVerPercurso = (Button)view.findViewById(R.id.btnVisualizarPercurso);
        btnVerPercurso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pesquisarPercurso();
            }
        });

        btnAnimarPercurso = (ImageButton) view.findViewById(R.id.btnPlayPercurso);
        btnAnimarPercurso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replay only runs when the last completed search stored points in resumo;
                // otherwise a toast says the vehicle did not move.
                if(resumo.getListaRastreamento() != null &&
                        resumo.getListaRastreamento().size() != 0){
                    // Pressing during a replay only clears the flag. The step already scheduled
                    // then sees the flag and removes the car.
                    if(isAnimacaoEmProgresso){
                        isAnimacaoEmProgresso = false;
                    }else{
                        isAnimacaoEmProgresso = true;
                        // A car still on the map is a paused run whose next step has not come: it goes on.
                        if(marcadorAnimacao == null){
                            continuarAnimacao(0);
                        }
                    }
                }else{
                    Toast.makeText(getActivity().getApplicationContext(), "Veículo não transitou na data selecionada.",
                            Toast.LENGTH_LONG).show();
                }

            }
        });

        // Play stays hidden until desenharPercurso has drawn a route with at least one point.
        btnAnimarPercurso.setVisibility(View.INVISIBLE);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Carregando percurso ....");
        progressDialog.setTitle("Atenção");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // MapsInitializer prepares Maps classes such as BitmapDescriptorFactory before markers are
        // built; a failure here is only logged.
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Configurar mapa
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                // The map arrives asynchronously, and googleMap stays null until this callback
                // runs.
                googleMap = mMap;

                googleMap.getUiSettings().setZoomControlsEnabled(true);
                // The listener returns true for every marker, which consumes the click, so the
                // map's own centering and info window never run. Each tag case below opens its
                // window itself, and markers with any other tag do nothing.
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Route markers carry their RastreamentoVO as the tag. The camera zooms to
                        // level 20, a geocoder task starts, and the info window opens now and
                        // again when the address arrives.
                        if(marker.getTag() instanceof RastreamentoVO){
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 20));
                            EncontrarEnderecoTask encontrarEnderecoTask = new EncontrarEnderecoTask(getActivity().
                                getApplicationContext(), marker);

                            // Geocoding runs off the UI thread. The window first shows whatever
                            // address the record already holds and refreshes later.
                            encontrarEnderecoTask.execute((Void) null);
                            marker.showInfoWindow();
                        }

                        // Alert markers carry their JSON record as the tag, so they only zoom and
                        // open the window, with no geocoding.
                        if(marker.getTag() instanceof JSONObject){
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 20));
                            marker.showInfoWindow();
                        }

                        //false -> indica que executará o evento padrão
                        return true;
                    }
                });

                // Tapping an info window opens Street View at the marker's coordinates; the
                // latitude,longitude pair follows cbll= in the google.streetview URI.
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Create a Uri from an intent string. Use the result to create an Intent.
                        Uri gmmIntentUri = Uri.parse("google.streetview:cbll="+
                                marker.getPosition().latitude+","+marker.getPosition().longitude);

                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // The intent is restricted to the Google Maps package, so startActivity
                        // throws ActivityNotFoundException when that app is not installed.
                        mapIntent.setPackage("com.google.android.apps.maps");

                        startActivity(mapIntent);

                    }
                });

                //Remover marcações antigas
                if(listaMarcadores != null && listaMarcadores.size() > 0) {
                    // Markers still held in these lists from an earlier search are taken off the
                    // map once it becomes ready.
                    for (Marker marcador : listaMarcadores) {
                        marcador.remove();
                    }
                }
                //Remover marcações antigas
                if(listaMarcadoresArrow != null && listaMarcadoresArrow.size() > 0) {
                    for (Marker marcador : listaMarcadoresArrow) {
                        marcador.remove();
                    }
                }

                // This adapter builds the info-window content. Later showInfoWindow calls, such as
                // the one EncontrarEnderecoTask makes, rebuild the window through it.
                CustomInfoWindowPercursoGoogleMap customInfoWindowPercursoGoogleMap =
                        new CustomInfoWindowPercursoGoogleMap(mMapView.getContext());

                googleMap.setInfoWindowAdapter(customInfoWindowPercursoGoogleMap);

            }
        });

        //Combo box veiculos
        cbVeiculos = (Spinner)view.findViewById(R.id.spListaVeiculos);
        // The adapter receives the list reference as it is at this moment, so the vehicles must
        // already be set.
        SpinnerVeiculosArrayAdapter adapter = new SpinnerVeiculosArrayAdapter(view.getContext(),listaVeiculos);
        cbVeiculos.setAdapter(adapter);

        return view;
    }
    /**
     * Kept so that the map-type items and the connection icon can be changed after the menu is
     * inflated.
     */
    private Menu menuSuperior;
    private MenuItem conexaoItem;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_superior_percurso, menu);
        menuSuperior = menu;
        conexaoItem = menu.findItem(R.id.menu_superior_percurso_conexao);
        super.onCreateOptionsMenu(menu, inflater);

        // Refreshes the connection icon every time the menu is built.
        atualizarStatusConexao();
    }

    /**
     * Sets the connection icon and the text shown when the icon is tapped, based on
     * HTTPFachada.isConectado. It does nothing before the menu exists and posts to the UI thread,
     * so it can be called from any thread; invalidateOptionsMenu asks the activity to redraw the
     * menu.
     */
    public void atualizarStatusConexao(){
        if(menuSuperior != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(HTTPFachada.isConectado(getContext())){
                        conexaoItem.setIcon(getResources().getDrawable(android.R.drawable.presence_online));
                        textoStatusInternet = "Conectado com a Internet";
                    }else{
                        conexaoItem.setIcon(getResources().getDrawable(android.R.drawable.presence_offline));
                        textoStatusInternet = "Sem conexao com a Internet. Os dados dos veículos podem estar desatualizados.";
                    }
                    getActivity().invalidateOptionsMenu();
                }
            });

        }

    }

    /**
     * Each fragment lifecycle event is forwarded to the MapView, which does not receive them on
     * its own.
     */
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
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Must run before onCreateView, because the spinner adapter is built from this list.
     */
    public void setListaVeiculos(List<VeiculoVO> listaVeiculos) {
        this.listaVeiculos = listaVeiculos;
    }

    /**
     * Frames the camera around every visible marker in listaMarcadores, with no padding. When all
     * of them are hidden, build() on the empty builder throws IllegalStateException.
     */
    public void exibirTodoPercurso(){
        //Ver o percurso todo no mapa
        if(listaMarcadores != null && listaMarcadores.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marcador : listaMarcadores) {
                if(marcador.isVisible()) {
                    builder.include(marcador.getPosition());
                }
            }
            //Define o boundinbox
            LatLngBounds latLngBounds = builder.build();

            //Monta camera update com o boundinbox
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 0);

            //Aplica a camera update no map
            googleMap.animateCamera(cameraUpdate);
        }
    }
    /**
     * Asks for the number of minutes of stop time that ends a trip. The value is converted to
     * milliseconds in Constantes.TEMPO_PARADA_RESUMO_PERCURSO_EM_MILISEGUNDOS and stored as a
     * string in the DadosLogin preferences. Decimals are accepted, so 1.5 becomes 90000 ms. Trips
     * are split when desenharPercurso draws, so the new value takes effect on the next search.
     */
    public void abrirDialogTempoParadaTrecho(){
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle("Tempo em minutos para cada novo trecho ?");

        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The raw phone input type brings up a phone keypad. parseDouble below rejects anything
        // that is not a number.
        input.setRawInputType(InputType.TYPE_CLASS_PHONE);
        // Shows the current value in minutes: 300000 ms / 60 / 1000 = 5.
        input.setText(String.valueOf(Constantes.TEMPO_PARADA_RESUMO_PERCURSO_EM_MILISEGUNDOS / 60 /1000));
        input.setGravity(Gravity.CENTER);
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String valorDigitado = input.getText().toString();
                if(valorDigitado == null && valorDigitado.equals("")){
                    Toast.makeText(getActivity().getApplicationContext(),"Tempo inválido.", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // This first parse only validates the text. A NumberFormatException jumps to
                    // the catch, which leaves both the constant and the stored preference
                    // unchanged.
                    Double.parseDouble(valorDigitado);

                    // Updates the shared constant in memory; the preference written below stores
                    // the same value under tempo_parada_novo_trecho_stored.
                    Constantes.TEMPO_PARADA_RESUMO_PERCURSO_EM_MILISEGUNDOS =
                            (long)(Double.parseDouble(valorDigitado) * 60*1000);

                    //Gravar finalmente
                    SharedPreferences preferences = getActivity().getSharedPreferences(
                            "DadosLogin", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getString(R.string.tempo_parada_novo_trecho_stored),
                            String.valueOf(Constantes.TEMPO_PARADA_RESUMO_PERCURSO_EM_MILISEGUNDOS));
                    // commit writes to disk synchronously on the UI thread before the dialog
                    // closes.
                    editor.commit();
                    Log.d("TempoParada","Valor gravado ="+String.valueOf(Constantes.TEMPO_PARADA_RESUMO_PERCURSO_EM_MILISEGUNDOS));
                    dialog.dismiss();

                }catch (Exception e){
                    Toast.makeText(getActivity().getApplicationContext(),"Tempo inválido.", Toast.LENGTH_LONG).show();
                }

                return;

            }
        });

        alert.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.cancel();
            }
        });
        alert.show();
    }
    /**
     * Set by atualizarStatusConexao and shown as a toast when the connection icon is tapped.
     */
    private String textoStatusInternet;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // The visibility of menu positions 1 and 2 is swapped so that only the map type not in
            // use is offered. This depends on the item order in menu_superior_percurso.
            case R.id.menu_superior_percurso_mapa_padrao:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                menuSuperior.getItem(2).setVisible(false);
                menuSuperior.getItem(1).setVisible(true);
                return true;
            case R.id.menu_superior_percurso_mapa_satelite:
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                menuSuperior.getItem(2).setVisible(true);
                menuSuperior.getItem(1).setVisible(false);
                return true;
            case R.id.menu_superior_percurso_sair:
                sair();
                return true;
            case R.id.menu_superior_percurso_tempo_parada_trecho:
                abrirDialogTempoParadaTrecho();
                return true;
            case R.id.menu_superior_percurso_ver_tudo:
                exibirTodoPercurso();
                return true;
            // Shows the status text but returns false, leaving the event unconsumed.
            case R.id.menu_superior_percurso_conexao:
                Toast.makeText(getActivity().getApplicationContext(), textoStatusInternet, Toast.LENGTH_LONG).show();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the login screen with SAIR_MANUAL set, then finishes the host activity so that Back
     * does not return here.
     */
    public void sair(){
        Intent intent = new Intent(getActivity(),LoginActivity.class);
        intent.putExtra(Constantes.SAIR_MANUAL,Boolean.TRUE);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Returns the same object the route task fills and the replay reads.
     */
    public ResumoPercursoVO getResumoPercurso() {
        return resumo;
    }

    /**
     * Starts both network tasks for the selected vehicle and the chosen date and time window.
     * Nothing is sent when the device is offline or when the date button still shows its prompt
     * text.
     */
    public void pesquisarPercurso(){
        if(!HTTPFachada.isConectado(getContext())){
            Toast.makeText(getActivity().getApplicationContext(),R.string.mensagem_sem_conexao, Toast.LENGTH_LONG).show();
            Log.d("pesquisarPercurso", "Sem conexao com a internet ");
            return ;
        }
        // The spinner position indexes listaVeiculos directly, which relies on the adapter showing
        // that list in the same order.
        VeiculoVO veiculoVO  = listaVeiculos.get(cbVeiculos.getSelectedItemPosition());

        String strData = btnDataPercurso.getText().toString();
        String strHoraInicio = btnHoraInicioPercurso.getText().toString();
        String strHoraFim    = btnHoraFimPercurso.getText().toString();

        // The prompt is detected by the word ESCOLHA appearing anywhere in the button label, in
        // any letter case.
        if(strData.toUpperCase().indexOf("ESCOLHA") != -1){
            Toast.makeText(getActivity().getApplicationContext(),R.string.lbl_button_data_percurso, Toast.LENGTH_LONG).show();
            return;
        }
        // The dialog is shown before the tasks start, and each task dismisses it in onPostExecute.
        progressDialog.show();

        List<NameValuePair> nameValuePair = new ArrayList<>(6);
        nameValuePair.add(new BasicNameValuePair("codigoModulo",veiculoVO.getModulo().getCodigo()));
        nameValuePair.add(new BasicNameValuePair("marcaModulo",veiculoVO.getModulo().getMarca()));
        nameValuePair.add(new BasicNameValuePair("idVeiculo",String.valueOf(veiculoVO.getId())));
        nameValuePair.add(new BasicNameValuePair("condutor",veiculoVO.getCondutor()));
        // Builds yyyyMMddHHmmss by slicing DD/MM/YYYY and HH:MM by position, with seconds fixed at
        // 01 for the start; a start of 08:30 ends in 083001.
        nameValuePair.add(new BasicNameValuePair("dataRecebimentoInicio",
                strData.substring(6,10)+ //Ano
                strData.substring(3,5)+ //Mes
                strData.substring(0,2)+ //Dia
                strHoraInicio.substring(0,2)+
                strHoraInicio.substring(3,5)
                +"01"));

        // The end uses seconds 59, so 17:45 ends in 174559 and the whole final minute is included.
        nameValuePair.add(new BasicNameValuePair("dataRecebimentoFim",
                strData.substring(6,10)+
                strData.substring(3,5)+
                strData.substring(0,2)+
                strHoraFim.substring(0,2)+
                strHoraFim.substring(3,5)+"59"));

        // The route task writes its summary into the fragment's shared resumo.
        mVerPercursoTask = new VerPercursoTask(getActivity().getApplicationContext(),nameValuePair,veiculoVO,resumo);
        // With AsyncTask's default serial executor this task finishes before the alert task runs,
        // so the route's googleMap.clear() happens before the alert markers are added.
        mVerPercursoTask.execute((Void)null);

        // The alert request sends the same time window under different field names, plus
        // outputFormat JSON.
        List<NameValuePair> nameValuePairAviso = new ArrayList<>(4);
        nameValuePairAviso.add(new BasicNameValuePair("outputFormat","JSON"));
        nameValuePairAviso.add(new BasicNameValuePair("idVeiculo",String.valueOf(veiculoVO.getId())));
        nameValuePairAviso.add(new BasicNameValuePair("dataHoraInicio",
                strData.substring(6,10)+ //Ano
                strData.substring(3,5)+  //Mes
                strData.substring(0,2)+  //Dia
                strHoraInicio.substring(0,2)+
                strHoraInicio.substring(3,5)+"01"));

        nameValuePairAviso.add(new BasicNameValuePair("dataHoraFim",
                strData.substring(6,10)+
                strData.substring(3,5)+
                strData.substring(0,2)+
                strHoraFim.substring(0,2)+
                strHoraFim.substring(3,5)+"59"));

        mVerAvisosTask = new VerAvisosDoPercursoTask(getActivity().getApplicationContext(),nameValuePairAviso);
        mVerAvisosTask.execute((Void)null);
    }

    /**
     * Removes the highlighted trip's polyline together with its markers and arrows. When no trip
     * polyline exists, the lists are left as they are.
     */
    public void removerPolylineDoTrecho(){
        if(polylineTrecho != null){
            polylineTrecho.remove();

            if(listaMarcadoresTrecho != null && listaMarcadoresTrecho.size() > 0){
                for (Marker m : listaMarcadoresTrecho){
                    m.remove();
                }
                listaMarcadoresTrecho.clear();
            }

            if(listaMarcadoresArrowTrecho != null && listaMarcadoresArrowTrecho.size() > 0){
                for(Marker m : listaMarcadoresArrowTrecho){
                    m.remove();
                }
                listaMarcadoresArrowTrecho.clear();
            }
        }
    }

    /**
     * Draws one trip as a blue polyline over the route and frames the camera on it with padding
     * 100. When resumo.isExibirSohTrecho is set, the whole route's polyline, markers and arrows
     * are hidden, and the trip gets its own stop, start, arrow and finish markers; otherwise the
     * whole route is shown again. desenharPercurso must have set polylinePercurso first.
     */
    public void marcarTrechoNaPolyline(List<LatLng> listaPontos
                             , List<RastreamentoVO> listaRastreamento)
                             {
        // Any previous trip is cleared first, so only one trip is highlighted at a time.
        removerPolylineDoTrecho();
        PolylineOptions polyLineOpts = new PolylineOptions();
        polyLineOpts.color(Color.BLUE);
        polyLineOpts.width(7);
        polyLineOpts.addAll(listaPontos);
        polylineTrecho = googleMap.addPolyline(polyLineOpts);

        //Ocultar Polyline do percurso todo
        polylinePercurso.setVisible(!resumo.isExibirSohTrecho());
        if(resumo.isExibirSohTrecho()){
            if(listaMarcadores != null && listaMarcadores.size() > 0){
                for(Marker m : listaMarcadores){
                    m.setVisible(false);
                }
            }

            if(listaMarcadoresArrow != null && listaMarcadoresArrow.size() > 0){
                for(Marker m : listaMarcadoresArrow){
                    m.setVisible(false);
                }
            }

            MarkerOptions markerOptions;
            Marker marcador;
            // With -1 as the starting value, a first bearing of 10 gives |-1-10| = 11 and no
            // arrow, while a first bearing of 90 gives 91 and an arrow.
            double anguloAnterior = -1;
            RastreamentoVO rAnterior = null;
            RastreamentoVO rAtual = null;

            for(RastreamentoVO r : listaRastreamento){
                rAtual = r;
                // A record counts as a stop when the engine is off, or when the engine is on with
                // speed 0 and a stop time other than 0, 1 or 2 min or "-". Each stop gets a marker
                // labeled with its indice, orange with the engine on and red with it off.
                if((r.getIgnicao().equals("LIGADO") &&
                        r.getVelocidadeAtual().equals("0") &&
                        !r.getTempoParado().equals("0 min") &&
                        !r.getTempoParado().equals("1 min") &&
                        !r.getTempoParado().equals("2 min") &&
                        !r.getTempoParado().equals("-")) ||
                        r.getIgnicao().equals("DESLIGADO")){

                    if(r.getIgnicao().equals("LIGADO")){
                        iconFactory.setStyle(IconGenerator.STYLE_ORANGE);
                    }else{
                        iconFactory.setStyle(IconGenerator.STYLE_RED);
                    }
                    markerOptions = new MarkerOptions().
                            icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(r.getIndice()))).
                            position(new LatLng(r.getLatitudeAsDbl(), r.getLongitudeAsDbl()))
                            .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

                    marcador = googleMap.addMarker(markerOptions);
                    marcador.setTag(r);
                    listaMarcadoresTrecho.add(marcador);

                }else{

                    // Moving records draw arrows measured from the previous moving record. Stops
                    // do not update rAnterior here, so the arrow after a stop spans from the last
                    // moving point.
                    if(rAnterior != null) {

                        // A gap above 1000 in Util.distance's units always gets an arrow; a
                        // shorter gap gets one only when the heading turns by more than 15
                        // degrees.
                        if (Util.distance(rAnterior.getLatitudeAsDbl(),
                                rAtual.getLatitudeAsDbl(),
                                rAnterior.getLongitudeAsDbl(),
                                rAtual.getLongitudeAsDbl()) > 1000) {

                            listaMarcadoresArrowTrecho.add(
                                    Util.drawArrowHead(
                                            googleMap,
                                            rAnterior.getLatitudeAsDbl(),
                                            rAtual.getLatitudeAsDbl(),
                                            rAnterior.getLongitudeAsDbl(),
                                            rAtual.getLongitudeAsDbl(),
                                            getContext())
                            );

                        } else {

                            //Verificar por inclinacao do percurso, quando houver 15 graus
                            // de diferenca ja desenhar seta
                            if (Math.abs(anguloAnterior - Util.getBearing(rAnterior.getLatitudeAsDbl(),
                                    rAtual.getLatitudeAsDbl(),
                                    rAnterior.getLongitudeAsDbl(),
                                    rAtual.getLongitudeAsDbl())) > 15) {

                                // The bearing difference is not wrapped around 360, so a bearing
                                // of 350 after one of 5 counts as 345.
                                listaMarcadoresArrowTrecho.add(
                                        Util.drawArrowHead(
                                                googleMap,
                                                rAnterior.getLatitudeAsDbl(),
                                                rAtual.getLatitudeAsDbl(),
                                                rAnterior.getLongitudeAsDbl(),
                                                rAtual.getLongitudeAsDbl(),
                                                getContext())
                                );
                            }

                        }

                        //Recalcular o angulo anterior
                        anguloAnterior =
                                Util.getBearing(rAnterior.getLatitudeAsDbl(),
                                        rAtual.getLatitudeAsDbl(),
                                        rAnterior.getLongitudeAsDbl(),
                                        rAtual.getLongitudeAsDbl());

                    }else{

                        // The first moving record gets the start marker labeled I, which is kept
                        // with the trip's arrows.
                        if((r.getIgnicao().equals("LIGADO") &&
                                r.getVelocidadeAtual().equals("0") &&
                                !r.getTempoParado().equals("0 min") &&
                                !r.getTempoParado().equals("1 min") &&
                                !r.getTempoParado().equals("2 min") &&
                                !r.getTempoParado().equals("-")) ||
                                r.getIgnicao().equals("DESLIGADO")){

                        	if(r.getIgnicao().equals("LIGADO")){
                                iconFactory.setStyle(IconGenerator.STYLE_ORANGE);
                    		}else{
                        		iconFactory.setStyle(IconGenerator.STYLE_RED);
                    		}

                        }else{
                            //Desenhar Start
                            iconFactory.setStyle(IconGenerator.STYLE_GREEN);
                        }

                        markerOptions = new MarkerOptions().
                                icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon("I"))).
                                position(new LatLng(r.getLatitudeAsDbl(), r.getLongitudeAsDbl()))
                                .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
                        marcador = googleMap.addMarker(markerOptions);
                        marcador.setTag(r);
                        listaMarcadoresArrowTrecho.add(marcador);
                    }

                    rAnterior = r;
                }
            }

            // The trip's last record, whether a stop or not, gets a purple F finish marker; an
            // empty record list draws none.
            if(rAtual != null) {
                //Marcador finish
                iconFactory.setStyle(IconGenerator.STYLE_PURPLE);
                markerOptions = new MarkerOptions().
                        icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon("F"))).
                        position(new LatLng(rAtual.getLatitudeAsDbl(), rAtual.getLongitudeAsDbl()))
                        .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
                marcador = googleMap.addMarker(markerOptions);
                marcador.setTag(rAtual);
                listaMarcadoresTrecho.add(marcador);
            }

        }else{
            // With the trip-only option off, the route's markers, arrows and polyline are shown
            // again.
            exibirTodosMarcadores();
        }

        //Ajustar tela do mapa mostrando somente o trecho
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The camera frames only the trip's points, and an empty point list makes build() throw.
        for(LatLng p : listaPontos){
            builder.include(p);
        }
        //Define o boundinbox
        LatLngBounds latLngBounds = builder.build();
        //Monta camera update com o boundinbox
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 100);
        //Aplica a camera update no map
        googleMap.animateCamera(cameraUpdate);
    }

    /**
     * Makes every route marker, arrow and the route polyline visible again, undoing the hiding
     * done by the trip-only view.
     */
    public void exibirTodosMarcadores(){
        if(listaMarcadores != null && listaMarcadores.size() > 0){
            for(Marker marker : listaMarcadores){
                marker.setVisible(true);
            }
        }

        if(listaMarcadoresArrow != null && listaMarcadoresArrow.size() > 0){
            for(Marker m : listaMarcadoresArrow){
                m.setVisible(true);
            }
        }

        if(polylinePercurso != null){
            polylinePercurso.setVisible(true);
        }
    }

    /**
     * Opens a date dialog set to today. The chosen date is written into the date button through
     * the activity's view tree, not through a callback to the fragment.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int ano = c.get(Calendar.YEAR);
            int mes = c.get(Calendar.MONTH);
            int dia = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(),
                    android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
                    ,this, ano, mes, dia);
        }

        /**
         * Writes the date in the same DD/MM/YYYY format that onCreateView uses. When the picked
         * date's midnight falls before c, the time buttons are reset to 00:00 and 23:59 to cover
         * the whole day. c zeroes hour, minute and second but keeps the current milliseconds.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Do something with the date chosen by the user
            Button btnData = (Button)getActivity().findViewById(R.id.btnEscolherData);
            Calendar calendarioEscolhido = Calendar.getInstance();
            // Resetting to the epoch first clears the milliseconds, which set(...) does not touch.
            calendarioEscolhido.setTimeInMillis(0);
            calendarioEscolhido.set(year, month, day, 0, 0, 0);
            Date escolhido = calendarioEscolhido.getTime();

            btnData.setText(Util.formatDDMMYYYY.format(escolhido));

            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);

            if(calendarioEscolhido.getTime().before(c.getTime())){
                Button btnHoraInicio = (Button)getActivity().findViewById(R.id.btnEscolherHoraInicio);
                btnHoraInicio.setText("00:00");

                Button btnHoraFim = (Button)getActivity().findViewById(R.id.btnEscolherHoraFim);
                btnHoraFim.setText("23:59");
            }

        }

    }

    /**
     * One class serves both time buttons, and the fragment tag decides which button it writes.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Start time defaults to 00:00, end time to the current time

            Button btnHora;
            int hora;
            int minuto;

            // Opening the dialog immediately writes a default into the button, 00:00 for start and
            // the current time for end, so a cancelled dialog still leaves that default.
            if(getTag().equals("timePickerHoraIncio")){
                btnHora = (Button)getActivity().findViewById(R.id.btnEscolherHoraInicio);
                hora = 0;
                minuto = 0;
            }else{
                btnHora = (Button)getActivity().findViewById(R.id.btnEscolherHoraFim);
                final Calendar c = Calendar.getInstance();
                hora = c.get(Calendar.HOUR_OF_DAY);
                minuto = c.get(Calendar.MINUTE);
            }
            btnHora.setText(String.format("%02d", hora)+":"+String.format("%02d", minuto));

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(
                    getActivity()
                    ,android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
                    ,this, hora, minuto,
                    DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * Writes the picked time zero-padded, so hour 7 and minute 5 become 07:05, keeping the
         * HH:MM shape the search slices.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Do something with the time chosen by the user
            Button btnHora;

            if(getTag().equals("timePickerHoraIncio")){
                btnHora = (Button)getActivity().findViewById(R.id.btnEscolherHoraInicio);
            }else{
                btnHora = (Button)getActivity().findViewById(R.id.btnEscolherHoraFim);
            }
            btnHora.setText(String.format("%02d", hourOfDay)+":"+String.format("%02d", minute));
        }
    }

    /**
     * Fetches the vehicle's alerts for the time window as JSON and adds them to the map as markers
     * on the UI thread.
     */
    public class VerAvisosDoPercursoTask extends AsyncTask<Void, Void, Boolean> {

        private final List<NameValuePair> nameValuePair;
        private    Context context;
        /**
         * Parsed response, read later by desenharMarcadores.
         */
        private JSONObject lista;
        VerAvisosDoPercursoTask(Context context, List<NameValuePair> nameValuePair){
            this.nameValuePair = nameValuePair;
            this.context = context;
        }

        /**
         * Posts the form, reads the response body as ISO-8859-1 line by line and parses it as one
         * JSON object. Any exception, whether from the network or the parser, makes the task
         * return false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HttpPost post =
                        new HttpPost(Constantes.ENDERECO_SERVIDOR +"/ListarAvisosVeiculoClientePorData");
                post.setEntity(new UrlEncodedFormEntity(nameValuePair));

                HttpResponse resposta = HTTPFachada.getHttpClient().execute(post);
                HttpEntity entity = resposta.getEntity();
                String JSON = "";

                InputStream stream = entity.getContent();
                // The reader uses an 8-character buffer. Lines are rejoined with newlines, which
                // the JSON parser ignores as whitespace.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                stream.close();
                JSON = sb.toString();
                lista = new JSONObject(JSON);
                Log.d("JSONAvisos", JSON);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean sucesso) {
            // Cleared first so the field only ever refers to a running task.
            mVerAvisosTask = null;

            // On success the markers are drawn and then the dialog is dismissed. On failure the
            // user is sent to the login screen with ORIGEM_LOGOFF set to PERCURSO.
            if (sucesso) {
                desenharMarcadores();
                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra(Constantes.ORIGEM_LOGOFF, OrigemLogoff.PERCURSO);
                startActivity(intent);
            }
        }

        /**
         * Skips drawing when the fragment is detached or nothing was parsed. It expects a "lista"
         * array whose objects carry tipo, descricao, latitude and longitude. A missing key throws
         * inside the runnable; the error is logged and the loop stops, leaving the markers already
         * added.
         */
        private void desenharMarcadores(){
            if(getActivity() == null){
                return;
            }

            if(lista == null){
                return;
            }

            // Map calls must run on the UI thread. runOnUiThread runs the block at once when
            // already on that thread, as it is when called from onPostExecute.
            getActivity().runOnUiThread(new Runnable() {
                MarkerOptions markerOptions = null;
                Marker marker = null;
                @Override
                public void run() {
                    try {

                        JSONArray registros = lista.getJSONArray("lista");

                        if (registros == null) {
                            return;
                        }

                        for (int i = 0; i < registros.length(); i++) {
                            JSONObject registro = registros.getJSONObject(i);

                            // The icon comes from Util.convertAvisoToResource for the alert type,
                            // and the title is the alert's description.
                            markerOptions = new MarkerOptions().
                                    icon(BitmapDescriptorFactory.fromResource(
                                            Util.convertAvisoToResource(
                                            registro.getString("tipo"),
                                                    context,
                                                    true)
                                    )).
                                            title(registro.getString("descricao")).
                                    position(new LatLng(
                                            registro.getDouble("latitude"),
                                            registro.getDouble("longitude")));

                            marker = googleMap.addMarker(markerOptions);
                            // The JSON tag makes the click listener zoom and open the window
                            // without geocoding.
                            marker.setTag(registro);

                            // Alert markers join listaMarcadores, so exibirTodoPercurso frames
                            // them and the trip-only view hides them along with the route.
                            listaMarcadores.add(marker);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Fetches the route as XML, turns each rastreamento element into a RastreamentoVO with a
     * matching LatLng, fills the summary and draws the route.
     */
    public class VerPercursoTask extends AsyncTask<Void, Void, Boolean> {

        private final List<NameValuePair> nameValuePair;
        private    Context context;
        /**
         * Filled in the same order as listaRastreamento, so index i in one list matches index i in
         * the other; desenharPercurso relies on this.
         */
        private    List<LatLng> listPontosPolyline = null;
        private    List<RastreamentoVO> listaRastreamento = null;
        private VeiculoVO veiculoSelecionado = null;
        /**
         * The same object as the fragment's resumo; inside this class the name refers to this
         * field.
         */
        private ResumoPercursoVO resumo;

        VerPercursoTask(Context context, List<NameValuePair> nameValuePair, VeiculoVO v, ResumoPercursoVO resumo) {
            this.nameValuePair = nameValuePair;
            this.context = context;
            this.veiculoSelecionado = v;
            this.resumo = resumo;
        }

        /**
         * Posts the form and parses the XML reply. Children of the root whose names contain
         * "rastreamento" become records. A child whose name contains "codigo" makes the call fail,
         * which onPostExecute treats as a lost session, and any exception also returns false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HttpPost post =
                        new HttpPost(Constantes.ENDERECO_SERVIDOR+"/RastrearVeiculosClientePorData");
                post.setEntity(new UrlEncodedFormEntity(nameValuePair));

                // EntityUtils reads the whole reply into one string, and
                // Util.convertStringToDocument turns it into a DOM.
                String respostaString = EntityUtils.toString(HTTPFachada.getHttpClient().execute(post).getEntity());
                Document xml;

                xml = Util.convertStringToDocument(respostaString);

                Element elementoRaiz = xml.getDocumentElement();

                NodeList nodes = elementoRaiz.getChildNodes();

                if (nodes != null) {
                    int countRegistros = nodes.getLength();
                    // The capacity counts every child node, text nodes included, so it can exceed
                    // the number of records.
                    listPontosPolyline = new ArrayList<LatLng>(countRegistros);
                    listaRastreamento = new ArrayList<RastreamentoVO>();
                    for (int count = 0; count < countRegistros; count++) {

                        if (nodes.item(count).getNodeType() == Node.ELEMENT_NODE) {
                            Element e = (Element) nodes.item(count);
                            if (e.getNodeName().contains("rastreamento")) {
                                RastreamentoVO r = new RastreamentoVO();
                                r.setIgnicao(e.getAttribute("ignicao"));
                                r.setIndice(e.getAttribute("indice"));
                                r.setLatitude(e.getAttribute("latitude"));
                                r.setLongitude(e.getAttribute("longitude"));
                                r.setTempoParado(e.getAttribute("tempoParado"));
                                r.setVelocidadeAtual(e.getAttribute("velocidadeAtual"));
                                r.setDataHoraGPS(e.getAttribute("dataHoraGPS"));
                                r.setCondutor(e.getAttribute("condutor"));
                                // Boolean.valueOf gives true only for "true" in any letter case; a
                                // missing attribute reads as an empty string and therefore false.
                                r.setMemoria(Boolean.valueOf(e.getAttribute("memoria")));
                                // The time used later for trip starts and ends comes from the
                                // dataRecebimento attribute.
                                r.setHoraGPS(e.getAttribute("dataRecebimento"));
                                r.setDistanciaPontoAnterior(e.getAttribute("distanciaPontoAnterior"));
                                r.setDescricaoPoI(e.getAttribute("descricaoPoI"));
                                r.setTempoParadoEmMili(e.getAttribute("tempoParadoEmMilisegundos"));
                                r.setVeiculo(veiculoSelecionado);
                                listaRastreamento.add(r);
                                //Adicionar ponto a string polyline
                                LatLng ponto = new LatLng(Double.parseDouble(e.getAttribute("latitude")),
                                                          Double.parseDouble(e.getAttribute("longitude")));
                                // parseDouble throws on a missing or malformed coordinate, which
                                // fails the whole request.
                                listPontosPolyline.add(ponto);

                                // The index is compared against all child nodes, so the summary is
                                // read only when this element is the final child of the root.
                                if(count == countRegistros - 1){
                                    //Ultimo apontamento
                                    resumo.setDataResumo(e.getAttribute("dataGPS"));

                                    // Each summary value is the text of the first matching
                                    // descendant, or "-" when there is none.
                                    if(e.getElementsByTagName("distanciaPercorrida").item(0) != null) {
                                        resumo.setDistanciaPercorrida(e.getElementsByTagName("distanciaPercorrida").
                                                item(0).getTextContent());
                                    }else{
                                        resumo.setDistanciaPercorrida("-");
                                    }

                                    if(e.getElementsByTagName("velocidadeMedia").item(0) != null) {
                                        resumo.setVelocidadeMedia(e.getElementsByTagName("velocidadeMedia").
                                        item(0).getTextContent());
                                    }else{
                                        resumo.setVelocidadeMedia("-");
                                    }

                                    if(e.getElementsByTagName("velocidadeMaxima").item(0) != null) {
                                        resumo.setVelocidadeMaxima(e.getElementsByTagName("velocidadeMaxima").
                                        item(0).getTextContent());
                                    }else{
                                        resumo.setVelocidadeMaxima("-");
                                    }

                                    if(e.getElementsByTagName("consumo").item(0) != null) {
                                        resumo.setConsumo(e.getElementsByTagName("consumo").
                                        item(0).getTextContent());
                                    }else{
                                        resumo.setConsumo("-");
                                    }

                                    if(e.getElementsByTagName("horimetroCalculado").item(0) != null) {
                                        resumo.setHorimetroCalculado(e.getElementsByTagName("horimetroCalculado").
                                        item(0).getTextContent());
                                    }else{
                                        resumo.setHorimetroCalculado("-");
                                    }
                                }
                            } else if (e.getNodeName().contains("codigo")) {
                                return false;
                            }
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Success draws the route before dismissing the dialog. Failure sends the user to the
         * login screen with ORIGEM_LOGOFF set to PERCURSO.
         */
        @Override
        protected void onPostExecute(final Boolean sucesso) {
            mVerPercursoTask = null;

            if (sucesso) {
                desenharPercurso(listaRastreamento, listPontosPolyline);
                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra(Constantes.ORIGEM_LOGOFF, OrigemLogoff.PERCURSO);
                startActivity(intent);
            }
        }

        /**
         * Cancellation only closes the dialog and forgets the task.
         */
        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            mVerPercursoTask = null;
        }

        /**
         * Clears the map and redraws the whole route: a red polyline, stop, start and finish
         * markers, and direction arrows. It also splits the records into trips by stop time,
         * frames the camera, copies the trips and records into resumo and shows the play button.
         * It runs on the UI thread because it touches both the map and views.
         */
        public void desenharPercurso(final List<RastreamentoVO> listaRastreamento,
                                     final List<LatLng> pontos) {

            if(getActivity() == null){
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    MarkerOptions markerOptions;
                    Marker marcador;

                    //O mapa é limpo abaixo: esquecer também os marcadores do percurso anterior
                    listaMarcadores.clear();
                    listaMarcadoresArrow.clear();

                    // For an empty or missing route it shows a toast, clears the map and empties
                    // the stored trips and points, so the replay refuses to start.
                    if (listaRastreamento == null ||
                            listaRastreamento.size() == 0) {
                        Toast.makeText(getActivity().getApplicationContext(),"Veículo não transitou na data selecionada.",
                                Toast.LENGTH_LONG).show();
                        resumo.getListaLinhasResumo().clear();
                        resumo.getListaRastreamento().clear();
                        googleMap.clear();
                        return;
                    }


                    PolylineOptions polyLineOpts = new PolylineOptions();
                    polyLineOpts.color(Color.RED);
                    polyLineOpts.width(5);
                    polyLineOpts.addAll(pontos);
                    // Clearing removes every marker and polyline, trip highlights included, so
                    // polylinePercurso is replaced right after.
                    googleMap.clear();
                    polylinePercurso = null;
                    polylinePercurso = googleMap.addPolyline(polyLineOpts);

                    ArrayList<LinhaResumoVO> listaLinhaResumos = new ArrayList<>();

                    int i = 0;
                    // Distance summed for the open trip from each record's
                    // getDistanciaPontoAnteriorAsLong.
                    long distanciaPercorridaTrecho = 0;
                    List<RastreamentoVO> listaTrecho = new ArrayList<>();
                    List<LatLng> listaPontoTrecho = new ArrayList<>();
                    RastreamentoVO r = null;
                    RastreamentoVO rAnterior = null;
                    // First record of the open trip, or null between trips.
                    RastreamentoVO rInicioTrecho = null;

                    double anguloAnterior = -1;
                    for (RastreamentoVO r1 : listaRastreamento) {
                        r = r1;
                        // Applies the same stop rule as marcarTrechoNaPolyline; stops get orange
                        // or red markers labeled with their indice.
                        if ((r.getIgnicao().equals("LIGADO") &&
                                r.getVelocidadeAtual().equals("0") &&
                                !r.getTempoParado().equals("0 min") &&
                                !r.getTempoParado().equals("1 min") &&
                                !r.getTempoParado().equals("2 min") &&
                                !r.getTempoParado().equals("-")) ||
                                r.getIgnicao().equals("DESLIGADO")) {

                            if(r.getIgnicao().equals("LIGADO")) {
                                iconFactory.setStyle(IconGenerator.STYLE_ORANGE);
                            }else{
                                iconFactory.setStyle(IconGenerator.STYLE_RED);
                            }

                            markerOptions = new MarkerOptions().
                                    icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(r.getIndice()))).
                                    position(new LatLng(r.getLatitudeAsDbl(), r.getLongitudeAsDbl()))
                                    .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

                            marcador = googleMap.addMarker(markerOptions);
                            marcador.setTag(r);
                            listaMarcadores.add(marcador);

                        } else {

                            // Here rAnterior advances on every record, stops included, so an arrow
                            // can be measured from a stop.
                            if(rAnterior != null) {
                                if (Util.distance(rAnterior.getLatitudeAsDbl(),
                                        r.getLatitudeAsDbl(),
                                        rAnterior.getLongitudeAsDbl(),
                                        r.getLongitudeAsDbl()) > 1000) {

                                    // drawArrowHead returns the arrow's marker, which is kept so
                                    // the arrow can be hidden or shown later.
                                    listaMarcadoresArrow.add(
                                            Util.drawArrowHead(
                                                    googleMap,
                                                    rAnterior.getLatitudeAsDbl(),
                                                    r.getLatitudeAsDbl(),
                                                    rAnterior.getLongitudeAsDbl(),
                                                    r.getLongitudeAsDbl(),
                                                    getContext())

                                                    );

                                } else {

                                    //Verificar por inclinacao do percurso, quando houver 15 graus
                                    // de diferenca ja desenhar seta
                                    if (Math.abs(anguloAnterior - Util.getBearing(rAnterior.getLatitudeAsDbl(),
                                            r.getLatitudeAsDbl(),
                                            rAnterior.getLongitudeAsDbl(),
                                            r.getLongitudeAsDbl())) > 15) {

                                        listaMarcadoresArrow.add(
                                                Util.drawArrowHead(
                                                        googleMap,
                                                        rAnterior.getLatitudeAsDbl(),
                                                        r.getLatitudeAsDbl(),
                                                        rAnterior.getLongitudeAsDbl(),
                                                        r.getLongitudeAsDbl(),
                                                        getContext())
                                                        );
                                    }

                                }

                                //Recalcular o angulo anterior
                                anguloAnterior =
                                        Util.getBearing(rAnterior.getLatitudeAsDbl(),
                                                r.getLatitudeAsDbl(),
                                                rAnterior.getLongitudeAsDbl(),
                                                r.getLongitudeAsDbl());

                            }else{
                                //Desenhar Start

                                if((r.getIgnicao().equals("LIGADO") &&
                                        r.getVelocidadeAtual().equals("0") &&
                                        !r.getTempoParado().equals("0 min") &&
                                        !r.getTempoParado().equals("1 min") &&
                                        !r.getTempoParado().equals("2 min") &&
                                        !r.getTempoParado().equals("-")) ||
                                        r.getIgnicao().equals("DESLIGADO")){

                                	if(r.getIgnicao().equals("LIGADO")){
                                        iconFactory.setStyle(IconGenerator.STYLE_ORANGE);
                            		}else{
                                		iconFactory.setStyle(IconGenerator.STYLE_RED);
                            		}

                                }else{
                                    // The first moving record gets a green start marker labeled
                                    // with its indice.
                                    iconFactory.setStyle(IconGenerator.STYLE_GREEN);
                                }

                                markerOptions = new MarkerOptions().
                                        icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(r.getIndice()))).
                                        position(new LatLng(r.getLatitudeAsDbl(), r.getLongitudeAsDbl())).
                                        anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
                                marcador = googleMap.addMarker(markerOptions);
                                marcador.setTag(r);
                                listaMarcadores.add(marcador);
                            }

                        }

                        // An open trip closes at the first later record whose stop time reaches
                        // the configured threshold. That closing record is not added to the trip's
                        // points, and its distance goes to the next trip. Example with a 300000 ms
                        // threshold: A and B are moving and C has stopped for 400000 ms. The trip
                        // is A..B with their distances, and C opens the next trip if its engine is
                        // on.
                        if(rInicioTrecho != null){
                            if (r.getTempoParadoEmMili() >= Constantes.TEMPO_PARADA_RESUMO_PERCURSO_EM_MILISEGUNDOS) {

                                LinhaResumoVO linha = new LinhaResumoVO();

                                linha.setHoraInicio(rInicioTrecho.getHoraGPS());
                                // End time and coordinates come from the closing record, even
                                // though it is not in the trip's point list.
                                linha.setHoraFim(r.getHoraGPS());

                                linha.setLatitudeInicio(rInicioTrecho.getLatitude());
                                linha.setLatitudeFim(r.getLatitude());

                                linha.setLongitudeInicio(rInicioTrecho.getLongitude());
                                linha.setLongitudeFim(r.getLongitude());
                                linha.setDistancia(distanciaPercorridaTrecho);
                                linha.setDescricaoPoIInicio(rInicioTrecho.getDescricaoPoI());
                                linha.setDescricaoPoIFim(r.getDescricaoPoI());
                                linha.setListaPontosPolyline(listaPontoTrecho);
                                linha.setListaRastreamento(listaTrecho);
                                listaLinhaResumos.add(linha);

                                listaPontoTrecho = new ArrayList<>();
                                listaTrecho = new ArrayList<>();
                                rInicioTrecho  = null;
                                distanciaPercorridaTrecho = 0;

                            }

                        }

                        // Only a record with the engine on can open a trip.
                        if(rInicioTrecho == null && r.getIgnicao().equals("LIGADO")){
                            rInicioTrecho = r;
                        }

                        // Distance is added for every record, so distances from records before the
                        // first trip opens count towards that trip.
                        distanciaPercorridaTrecho += r.getDistanciaPontoAnteriorAsLong();

                        if(rInicioTrecho != null){
                            // Index i keeps pontos and listaRastreamento in step.
                            LatLng po = pontos.get(i);
                            listaPontoTrecho.add(po);
                            listaTrecho.add(r);
                        }

                        rAnterior = r;

                        i++;
                    }

                    // A trip still open at the end is kept, with null end fields.
                    if(rInicioTrecho != null){
                        //Possivelmente o carro continuava em transito
                        LinhaResumoVO linha = new LinhaResumoVO();
                        linha.setHoraInicio(rInicioTrecho.getHoraGPS());
                        linha.setHoraFim(null);

                        linha.setLatitudeInicio(rInicioTrecho.getLatitude());
                        linha.setLatitudeFim(null);

                        linha.setLongitudeInicio(rInicioTrecho.getLongitude());
                        linha.setLongitudeFim(null);
                        linha.setDistancia(distanciaPercorridaTrecho);
                        linha.setDescricaoPoIInicio(rInicioTrecho.getDescricaoPoI());
                        linha.setDescricaoPoIFim(null);
                        linha.setListaPontosPolyline(listaPontoTrecho);
                        linha.setListaRastreamento(listaTrecho);
                        listaLinhaResumos.add(linha);
                    }

                    // r holds the last record, so on a non-empty route the finish marker lands on
                    // the final point.
                    if (r != null) {
                        //Marcador finish
                        iconFactory.setStyle(IconGenerator.STYLE_PURPLE);
                        markerOptions = new MarkerOptions().
                                icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon("F"))).
                                position(new LatLng(r.getLatitudeAsDbl(), r.getLongitudeAsDbl())).
                                anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
                        marcador = googleMap.addMarker(markerOptions);
                        // The tag makes the finish marker clickable for an address, like the other
                        // route markers.
                        marcador.setTag(r);
                        listaMarcadores.add(marcador);
                    }

                    //Ajustar tela do mapa mostrando todo o percurso
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    // The camera frames every route point with padding 100.
                    for(LatLng p : pontos){
                        builder.include(p);
                    }
                    //Define o boundinbox
                    LatLngBounds latLngBounds = builder.build();

                    //Monta camera update com o boundinbox
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 100);

                    //Aplica a camera update no map
                    googleMap.animateCamera(cameraUpdate);

                    // The lists are replaced in place, so code holding resumo sees the new trips
                    // and records.
                    resumo.getListaLinhasResumo().clear();
                    resumo.getListaLinhasResumo().addAll(listaLinhaResumos);

                    resumo.getListaRastreamento().clear();
                    resumo.getListaRastreamento().addAll(listaRastreamento);

                    if(listaRastreamento.size() > 0) {
                        btnAnimarPercurso.setVisibility(View.VISIBLE);
                    }else{
                        btnAnimarPercurso.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Runs one replay step. It ends the replay when the flag is off or posicao is past the last
     * record; otherwise it creates the car marker on the first call and schedules the move. With 3
     * points, the car appears at point 0. At 1.2 s, 2.4 s and 3.6 s it is placed on points 0, 1
     * and 2, and the call for index 3 then removes it straight away.
     */
    private void continuarAnimacao(int posicao){

        if(isAnimacaoEmProgresso == false || posicao >= resumo.getListaRastreamento().size()){
            marcadorAnimacao.remove();
            marcadorAnimacao = null;
            // The play icon returns and the flag is cleared, so the next press starts again from
            // point 0.
            btnAnimarPercurso.setImageResource(android.R.drawable.ic_media_play);
            isAnimacaoEmProgresso = false;
        }else{

            // The record at posicao is the target of this step.
            RastreamentoVO ponto = resumo.getListaRastreamento().get(posicao);

            if(marcadorAnimacao == null){
                //initial car icon on start point
                MarkerOptions markerOptions = new MarkerOptions().
                        icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_car)).
                        position(new LatLng(ponto.getLatitudeAsDbl(), ponto.getLongitudeAsDbl()));

                marcadorAnimacao = googleMap.addMarker(markerOptions);
                // The pause icon shows that a replay is in progress.
                btnAnimarPercurso.setImageResource(android.R.drawable.ic_media_pause);
            }

            moverProximoPosicao(marcadorAnimacao,
                    new LatLng(ponto.getLatitudeAsDbl(), ponto.getLongitudeAsDbl()),posicao);
        }

    }

    //custom function for move marker
    private void moverProximoPosicao(final Marker marker, final LatLng newPosition, final int posicao) {
        // The Handler is bound to the calling thread's looper, here the UI thread. Each step waits
        // 1200 ms, then moves the camera and the car and chains the next step.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                // The camera recenters on every step at zoom 15.
                googleMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(newPosition, 15));

                marker.setPosition(newPosition);

                continuarAnimacao(posicao+1);
            }
        }, 1200);
    }


    /**
     * Reverse-geocodes a clicked route marker and stores the address text in its RastreamentoVO,
     * then reopens the info window so it shows the address.
     */
    public class EncontrarEnderecoTask extends AsyncTask<Void, Void, Boolean> {

        private Context context = null;
        private RastreamentoVO rastro = null;
        private Address endereco = null;
        List<Address> listaEnderecos;
        private Marker marcadorClicado;
        EncontrarEnderecoTask(Context context, Marker marcadorClicado) {
            if(marcadorClicado.getTag() instanceof RastreamentoVO) {
                this.rastro = (RastreamentoVO) marcadorClicado.getTag();
            }
            this.marcadorClicado = marcadorClicado;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if(rastro != null) {
                // The Geocoder uses the device locale and asks for a single result; I/O or service
                // errors make the task return false.
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                try{
                    listaEnderecos = geocoder.getFromLocation
                            (rastro.getLatitudeAsDbl(), rastro.getLongitudeAsDbl(), 1);
                }catch(Exception e){
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean sucesso) {

            // Markers without a RastreamentoVO tag get no address.
            if(rastro == null){
                return;
            }

            // Failure and empty results both store "Endereço desconhecido" and refresh the window.
            if(sucesso == false ) {
                rastro.setEndereco("Endereço desconhecido");
                marcadorClicado.showInfoWindow();
                return;
            }

            if(listaEnderecos == null || listaEnderecos.size() == 0){
                rastro.setEndereco("Endereço desconhecido");
                marcadorClicado.showInfoWindow();
                return;
            }

            endereco = listaEnderecos.get(0);
            StringBuilder conteudo = new StringBuilder("");
            // Joins every address line with newlines. getMaxAddressLineIndex returns -1 when there
            // are no lines, which leaves the text empty.
            for(int i = 0; i <= endereco.getMaxAddressLineIndex(); i++) {
                conteudo.append(endereco.getAddressLine(i));
                conteudo.append("\n");
            }
            // The first address line of the Address is overwritten with the joined text.
            endereco.setAddressLine(0, conteudo.toString());

            rastro.setEndereco(conteudo.toString());
            marcadorClicado.showInfoWindow();
        }

        /**
         * Cancellation also marks the address as unknown and refreshes the window.
         */
        @Override
        protected void onCancelled() {
            if(rastro == null){
                return;
            }
            rastro.setEndereco("Endereço desconhecido");
            marcadorClicado.showInfoWindow();
        }
    }
}
