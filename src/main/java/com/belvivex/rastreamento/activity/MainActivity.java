/*
 * Runs the app's main screen. A bottom navigation bar swaps five fragments in one container, and a
 * 15-second timer polls the server for the client's vehicles and latest warnings. Each timer tick
 * posts to the UI thread, which starts two AsyncTasks. Their background work parses the XML
 * replies and merges the results into two CopyOnWriteArrayLists that are created here and handed
 * to the fragments, so the fragments hold the same list objects the tasks update. After a merge
 * the task refreshes the selected fragment and the count badges, and a reply element whose name
 * contains "codigo" makes the task return false, which opens LoginActivity.
 */
package com.belvivex.rastreamento.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.fachada.HTTPFachada;
import com.belvivex.rastreamento.fragment.AvisosFragment;
import com.belvivex.rastreamento.fragment.MapaFragment;
import com.belvivex.rastreamento.fragment.StreetViewFragment;
import com.belvivex.rastreamento.fragment.TabsDespesasFragment;
import com.belvivex.rastreamento.fragment.TabsPercursoFragment;
import com.belvivex.rastreamento.fragment.VeiculosFragment;
import com.belvivex.rastreamento.util.Constantes;
import com.belvivex.rastreamento.util.StatusAncoragem;
import com.belvivex.rastreamento.util.Util;
import com.belvivex.rastreamento.vo.AvisoVO;
import com.belvivex.rastreamento.vo.ModuloVO;
import com.belvivex.rastreamento.vo.TanqueCombustivelVO;
import com.belvivex.rastreamento.vo.VeiculoVO;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends AppCompatActivity {
    /**
     * Platform version from the launching intent. A null value or "PRO" keeps the expenses tab,
     * and any other value removes it in onCreate.
     */
    private String versao;
    /**
     * Static so other classes can read the central's numbers. Both are overwritten from the intent
     * extras on every onCreate and are null if an extra is absent.
     */
    public static String NUMERO_TELEFONE_CENTRAL;
    public static String NUMERO_WHATSAPP_CENTRAL;
    /**
     * Client document from the intent, used as the prefix of each Firebase topic name, in the form
     * CPFCNPJ + "_" + vehicle id.
     */
    private String CPFCNPJ;
    private VeiculosFragment fragmentVeiculos;
    private MapaFragment fragmentMapa;
    private StreetViewFragment fragmentStreetview;
    private AvisosFragment fragmentAvisos;
    private TabsPercursoFragment fragmentTabPercursos;
    private TabsDespesasFragment fragmentTabDespesas;

    /**
     * The same list object goes to the vehicle, map, route and expense fragments. As a
     * CopyOnWriteArrayList, the background task can append while another thread iterates, and each
     * iteration sees a snapshot taken when it began.
     */
    private List<VeiculoVO> listaVeiculos;
    /**
     * Filled only through incluirAvisosNovo in this class, which skips ids already present.
     */
    private List<AvisoVO> listaUltimosAvisos = new CopyOnWriteArrayList<>();
    private List<TanqueCombustivelVO> listaTanques ;
    private BottomNavigationView navigation;
    private boolean atualizacaoAtiva = false;
    private FragmentManager fragmentManager;
    /**
     * Nulled in onPostExecute, onCancelled, onPause and onDestroy, so atualizarListaVeiculos
     * builds a fresh task next time; an AsyncTask instance can be executed only once.
     */
    private AtualizarListaVeiculosTask mAtualizarListaVeiculosTask = null;
    private AtualizarUltimoAvisosTask mAtualizarUltimoAvisosTask = null;
    private Timer myTimer;
    private AtualizadorTask myTimerTask;
    /**
     * Static, so the topic subscriptions made after a vehicle pass are not repeated when the
     * activity is recreated, until desregistrarNoFirebase clears it.
     */
    private static boolean isRegistradoNoFirebase;
    /**
     * Reset to true in each onCreate. The first vehicle pass that reaches the sort step sorts by
     * plate and clears it, so vehicles appended on later passes stay at the end of the list.
     */
    private static boolean primeiraCarga=true;
    /**
     * Null until adicionarBadges creates the first two; the expenses badge is created lazily by
     * atualizarBadgeDespesas.
     */
    private TextView tvBadgeVeiculos = null;
    private TextView tvBadgeAvisos = null;
    private TextView tvBadgeDespesas = null;

    public MapaFragment getFragmentMapa() {
        return fragmentMapa;
    }

    public StreetViewFragment getFragmentStreetview() {
        return fragmentStreetview;
    }

    /**
     * Only clears the flag, so the next vehicle pass subscribes again to a topic for every vehicle
     * in the list; it unsubscribes nothing itself.
     */
    public static void desregistrarNoFirebase(){
        isRegistradoNoFirebase = false;
    }

    /**
     * Each known item replaces the container's content with the instance held in a field and
     * pushes the transaction onto the back stack, so Back restores the previous fragment.
     * Returning false for an unknown id leaves the item unselected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener  = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            switch (item.getItemId()) {
                case R.id.navigation_veiculos:
                    transaction.replace(R.id.fragmentContainer, fragmentVeiculos);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return true;
                case R.id.navigation_mapa:
                    transaction.replace(R.id.fragmentContainer, fragmentMapa);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return true;

                case R.id.navigation_percurso:
                    transaction.replace(R.id.fragmentContainer, fragmentTabPercursos);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return true;
                // Reachable only when the item is still in the menu, and onCreate removes it
                // exactly when fragmentTabDespesas was not created, so this field is non-null
                // here.
                case R.id.navigation_despesas:
                    transaction.replace(R.id.fragmentContainer, fragmentTabDespesas);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return true;
                case R.id.navigation_avisos:
                    transaction.replace(R.id.fragmentContainer, fragmentAvisos);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return true;
            }
            return false;
        }

    };
    /**
     * Badges are attached by position: the menu view is child 0 of the BottomNavigationView, and
     * its item views at index 0 and 3 get the vehicle and warning badges. Reordering the menu
     * items changes which item gets each badge. This must run before the first badge update, or
     * the TextView fields are still null.
     */
    private void adicionarBadges() {
        BottomNavigationMenuView bottomNavigationMenuView =
                (BottomNavigationMenuView) navigation.getChildAt(0);
        View vVeiculos = bottomNavigationMenuView.getChildAt(0);
        View vAvisos = bottomNavigationMenuView.getChildAt(3);

        BottomNavigationItemView itemVeiculos = (BottomNavigationItemView) vVeiculos;
        BottomNavigationItemView itemAvisos = (BottomNavigationItemView) vAvisos;

        View badgeVeiculosLayout = LayoutInflater.from(this)
                .inflate(R.layout.notification_badge, bottomNavigationMenuView, false);
        View badgeAvisosLayout = LayoutInflater.from(this)
                .inflate(R.layout.notification_badge, bottomNavigationMenuView, false);

        itemVeiculos.addView(badgeVeiculosLayout);
        itemAvisos.addView(badgeAvisosLayout);

        tvBadgeVeiculos = (TextView) badgeVeiculosLayout.findViewById(R.id.notifications_badge);
        tvBadgeAvisos = (TextView) badgeAvisosLayout.findViewById(R.id.notifications_badge);
    }

    /**
     * Called from the task's background thread, so setText is posted to the UI thread.
     */
    private void atualizarBadgeVeiculo(final int qtd){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvBadgeVeiculos.setText(String.valueOf(qtd));
            }
        });

    }
    private void atualizarBadgeAvisos(final int qtd){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvBadgeAvisos.setText(String.valueOf(qtd));
            }
        });
    }
    /**
     * On its first call it inflates the badge into the item view at index 4 and keeps the
     * TextView. Later calls only change the text, so at most one expenses badge is ever added.
     */
    public void atualizarBadgeDespesas(final int qtd){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(tvBadgeDespesas == null) {
                    BottomNavigationMenuView bottomNavigationMenuView =
                            (BottomNavigationMenuView) navigation.getChildAt(0);
                    View vDespesas = bottomNavigationMenuView.getChildAt(4);
                    BottomNavigationItemView itemDespesas = (BottomNavigationItemView) vDespesas;

                    // Inflates with the application context, not the activity as in
                    // adicionarBadges.
                    View badgeDespesasLayout = LayoutInflater.from(MainActivity.this.getApplicationContext())
                            .inflate(R.layout.notification_badge, bottomNavigationMenuView, false);
                    itemDespesas.addView(badgeDespesasLayout);
                    tvBadgeDespesas = (TextView) badgeDespesasLayout.findViewById(R.id.notifications_badge);
                }
                tvBadgeDespesas.setText(String.valueOf(qtd));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent oIntent = getIntent();
        // Each extra is null when the intent does not carry it.
        CPFCNPJ = oIntent.getStringExtra(Constantes.DADOS_OFFLINE_CPFCNPJ_CLIENTE);
        versao = oIntent.getStringExtra(Constantes.DADOS_OFFLINE_VERSAO_PLATAFORMA_CLIENTE);
        NUMERO_TELEFONE_CENTRAL =  oIntent.getStringExtra(Constantes.DADOS_OFFLINE_TELEFONE_CENTRAL);
        NUMERO_WHATSAPP_CENTRAL =  oIntent.getStringExtra(Constantes.DADOS_OFFLINE_WHATSAPP_CENTRAL);

        listaVeiculos = new CopyOnWriteArrayList<VeiculoVO>();
        // Static, so it is reset here to make a recreated activity sort its new list once more.
        primeiraCarga = true;
        fragmentManager = getSupportFragmentManager();

        fragmentVeiculos = new VeiculosFragment();
        fragmentMapa = new MapaFragment();
        fragmentAvisos = new AvisosFragment();

        fragmentTabPercursos = new TabsPercursoFragment();
        fragmentStreetview = new StreetViewFragment();

        // Fragments get the list object itself, so later merges by the task reach them without
        // calling the setters again.
        fragmentVeiculos.setListaVeiculos(listaVeiculos);
        fragmentMapa.setListaVeiculos(listaVeiculos);

        fragmentAvisos.setListaAvisos(listaUltimosAvisos);
        fragmentTabPercursos.setListaVeiculos(listaVeiculos);

        // Complement of the removal below: the fragment exists exactly when the despesas menu item
        // stays.
        if (versao == null || versao.equals("PRO")){
            fragmentTabDespesas = new TabsDespesasFragment();
            fragmentTabDespesas.setListaVeiculos(listaVeiculos);
        }

        navigation = (BottomNavigationView) findViewById(R.id.navigation);

        disableShiftMode(navigation);

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // The first fragment is shown without a back stack entry, so there is nothing to pop
        // beneath it.
        fragmentManager.beginTransaction().replace(R.id.fragmentContainer,fragmentVeiculos).commit();

        if(versao != null &&  !versao.equals("PRO")){
            navigation.getMenu().removeItem(R.id.navigation_despesas);
        }

        // The first tick fires at once on the Timer thread but is posted to the UI thread. It runs
        // only after onCreate returns, by which time adicionarBadges has created the badge
        // TextViews.
        ativarTimerDeAtualizacao();
        adicionarBadges();

    }

    /**
     * A cancelled Timer cannot schedule again, and a TimerTask can be scheduled only once, so both
     * are recreated on every call. Since onResume follows onCreate, the else branches run then and
     * cancel the timer created a moment earlier. After onPause, myTimer is null and the first
     * branch runs.
     */
    private void ativarTimerDeAtualizacao(){

        if (myTimer == null) {
            myTimer = new Timer();
        }else{
            myTimer.cancel();
            myTimer = null;
            myTimer = new Timer();
        }

        if (myTimerTask==null){
            myTimerTask = new AtualizadorTask();
        }
        else{
            myTimerTask = null;
            myTimerTask = new AtualizadorTask();
        }

        // Delay 0 and period 15,000 ms at a fixed rate: ticks are timed from the scheduled start,
        // so a delayed tick is followed by catch-up ticks.
        myTimer.scheduleAtFixedRate(myTimerTask, 0, 15 * 1000);
    }

    /**
     * Runs on the UI thread, as posted by AtualizadorTask. Each task is created if its field is
     * null and started only if not RUNNING, so a tick that arrives while a request is in flight
     * leaves that task alone and starts no second copy. The two tasks are checked independently.
     */
    public void atualizarListaVeiculos(){
        Log.d("atualizarListaVeiculos","Iniciando atualizarListaVeiculos ");
        if(mAtualizarListaVeiculosTask == null){
            mAtualizarListaVeiculosTask = new AtualizarListaVeiculosTask(getApplicationContext());
        }
        if(mAtualizarListaVeiculosTask.getStatus() != AsyncTask.Status.RUNNING) {
            mAtualizarListaVeiculosTask.execute((Void) null);
        }if(mAtualizarUltimoAvisosTask == null){
            mAtualizarUltimoAvisosTask = new AtualizarUltimoAvisosTask(getApplicationContext());
        }

       if(mAtualizarUltimoAvisosTask.getStatus() != AsyncTask.Status.RUNNING) {
           mAtualizarUltimoAvisosTask.execute((Void) null);
       }
    }

    /**
     * Fetches the vehicle list, merges it into listaVeiculos, refreshes the selected fragment and
     * the vehicle badge, and makes the one-time Firebase subscriptions. The application context is
     * used only for the connectivity check.
     */
    public class AtualizarListaVeiculosTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        AtualizarListaVeiculosTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d("atualizarVeiculos","Iniciando AtualizarListaVeiculosTask ");
            try {

                // Runs on the background thread: the fragment of the selected tab is told to
                // update its connection status before the request, even when offline.
                if(navigation.getSelectedItemId() == R.id.navigation_veiculos){
                    fragmentVeiculos.atualizarStatusConexao();
                }else if(navigation.getSelectedItemId() == R.id.navigation_mapa){
                    fragmentMapa.atualizarStatusConexao();
                }else if(navigation.getSelectedItemId() == R.id.navigation_percurso){
                    fragmentTabPercursos.atualizarStatusConexao();
                }else if(navigation.getSelectedItemId() == R.id.navigation_avisos){
                    fragmentAvisos.atualizarStatusConexao();
                }else if(navigation.getSelectedItemId() == R.id.navigation_despesas){
                    fragmentTabDespesas.atualizarStatusConexao();
                }

                // Offline returns true, so onPostExecute does not open login and the list keeps
                // its last content.
                if (!HTTPFachada.isConectado(context)) {
                    Log.d("atualizarVeiculos","Sem conexao com a internet ");
                    return true;
                }

                HttpGet httpget = new HttpGet(Constantes.ENDERECO_SERVIDOR+"/RastrearVeiculosCliente");
                HttpResponse response;

                response = HTTPFachada.getHttpClient().execute(httpget);

                String xml = EntityUtils.toString(response.getEntity());

                Document doc = Util.convertStringToDocument(xml);

                // Only direct children of the root are inspected. An element whose name contains
                // "veiculo" becomes a vehicle, and one whose name contains "codigo" ends the pass
                // with false. The "veiculo" test comes first, so a name containing both counts as
                // a vehicle.
                NodeList nodes = doc.getDocumentElement().getChildNodes();

                VeiculoVO oVeiculoVO;
                int qtdVeiDesatualizado=0;
                if (nodes != null) {
                    int length = nodes.getLength();
                    for (int i = 0; i < length; i++) {

                        if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {

                            Element el = (Element) nodes.item(i);

                            if(el.getNodeName().contains("veiculo")){

                                oVeiculoVO = new VeiculoVO();

                                // Tags read through item(0).getTextContent() are required.
                                // getElementsByTagName searches all descendants, and a missing tag
                                // makes item(0) null. The resulting NullPointerException jumps to
                                // the catch, skipping the rest of the reply, the fragment refresh
                                // and the badge. Vehicles merged before it stay in the list.
                                oVeiculoVO.setId(el.getElementsByTagName("id").item(0).getTextContent());
                                oVeiculoVO.setCondutor(el.getElementsByTagName("condutor").item(0).getTextContent());
                                oVeiculoVO.setUltimaLatitude(el.getElementsByTagName("latitude").item(0).getTextContent());
                                oVeiculoVO.setUltimaLongitude(el.getElementsByTagName("longitude").item(0).getTextContent());
                                oVeiculoVO.setPlaca(el.getElementsByTagName("placa").item(0).getTextContent());
                                oVeiculoVO.setIgnicao(el.getElementsByTagName("ignicao").item(0).getTextContent());
                                oVeiculoVO.setModulo(new ModuloVO());
                                oVeiculoVO.getModulo().setCodigo(el.getElementsByTagName("codigoModulo").item(0).getTextContent());
                                oVeiculoVO.getModulo().setMarca(el.getElementsByTagName("marcaModulo").item(0).getTextContent());

                                oVeiculoVO.setMarca(el.getElementsByTagName("marca").item(0).getTextContent());
                                oVeiculoVO.setModelo(el.getElementsByTagName("modelo").item(0).getTextContent());
                                oVeiculoVO.setTipo(el.getElementsByTagName("tipoVeiculo").item(0).getTextContent());
                                oVeiculoVO.setVelocidadeAtual(el.getElementsByTagName("velocidadeAtual").item(0).getTextContent());
                                oVeiculoVO.setDataUltimaAtualizacao(el.getElementsByTagName("dataUltimaAtualizacao").item(0).getTextContent());
                                oVeiculoVO.setTempoSemGPRS(el.getElementsByTagName("tempoSemGPRS").item(0).getTextContent());
                                oVeiculoVO.setTempoParado(el.getElementsByTagName("tempoParado").item(0).getTextContent());
                                oVeiculoVO.setDesatualizado(el.getElementsByTagName("isDesatualizado").item(0).getTextContent());

                                oVeiculoVO.setPossuiBloqueio(el.getElementsByTagName("possuiBloqueio").item(0).getTextContent());
                                oVeiculoVO.setStatusGPRS(el.getElementsByTagName("statusGPRS").item(0).getTextContent());
                                oVeiculoVO.setBloqueado(el.getElementsByTagName("isBloqueado").item(0).getTextContent());
                                oVeiculoVO.setLabelVeiculo(el.getElementsByTagName("labelVeiculo").item(0).getTextContent());
                                oVeiculoVO.setPossuiSaida2(el.getElementsByTagName("possuiSaida2").item(0).getTextContent());
                                oVeiculoVO.setPossuiSaida3(el.getElementsByTagName("possuiSaida3").item(0).getTextContent());
                                oVeiculoVO.setAvisarVeiculoLigado(el.getElementsByTagName("avisarVeiculoLigado").item(0).getTextContent());
                                // valueOf throws IllegalArgumentException when the text is not a
                                // constant name of StatusAncoragem, ending the pass the same way.
                                oVeiculoVO.setStatusAncoragem(StatusAncoragem.valueOf(el.getElementsByTagName("statusAncoragem").item(0).getTextContent()));
                                oVeiculoVO.setEnderecoAtual(el.getElementsByTagName("enderecoAtual").item(0).getTextContent());

                                oVeiculoVO.setUltimoOdometro(el.getElementsByTagName("ultimoOdometro").item(0).getTextContent());
                                oVeiculoVO.setUltimaVoltagem(el.getElementsByTagName("ultimaVoltagem").item(0).getTextContent());
                                oVeiculoVO.setUltimoHorimetro(el.getElementsByTagName("ultimoHorimetro").item(0).getTextContent());

                                // These three tags and orientacao are optional: when absent, the
                                // setter is skipped and the field keeps whatever VeiculoVO starts
                                // with.
                                if (el.getElementsByTagName("nivelBateriaModulo").item(0) != null){
                                    oVeiculoVO.setNivelBateriaModulo(el.getElementsByTagName("nivelBateriaModulo").item(0).getTextContent());
                                }
                                if (el.getElementsByTagName("poi").item(0) != null){
                                    oVeiculoVO.setPoi(el.getElementsByTagName("poi").item(0).getTextContent());
                                }
                                if (el.getElementsByTagName("corVeiculo").item(0) != null){
                                    oVeiculoVO.setCorVeiculo(el.getElementsByTagName("corVeiculo").item(0).getTextContent());
                                }

                                oVeiculoVO.setStatusSaida1(el.getElementsByTagName("statusSaida1").item(0).getTextContent());
                                oVeiculoVO.setStatusSaida2(el.getElementsByTagName("statusSaida2").item(0).getTextContent());
                                oVeiculoVO.setStatusSaida3(el.getElementsByTagName("statusSaida3").item(0).getTextContent());
                                oVeiculoVO.setDesatualizado(el.getElementsByTagName("isDesatualizado").item(0).getTextContent());
                                // Counts outdated vehicles in this reply; for example, 10 vehicles
                                // with 3 flagged true give 3, passed only to the vehicles fragment
                                // below.
                                if (oVeiculoVO.getDesatualizado()){
                                    qtdVeiDesatualizado ++;
                                }
                                if (el.getElementsByTagName("orientacao").item(0) != null){
                                    // Non-numeric text throws NumberFormatException, which is
                                    // caught below like a missing tag.
                                    oVeiculoVO.setOrientacao(Double.parseDouble(el.getElementsByTagName("orientacao").item(0).getTextContent()));
                                }
                                atualizarDadosVeiculo(oVeiculoVO);


                            }else if(el.getNodeName().contains("codigo")){
                                // Vehicles already merged in this pass stay; onPostExecute then
                                // starts LoginActivity.
                                return false;
                            }
                        }
                    }
                }
                // Only the vehicles and map fragments get a refresh call here. The outdated count
                // goes to the vehicles fragment, and only when its tab is selected.
                if(navigation.getSelectedItemId() == R.id.navigation_veiculos){
                    fragmentVeiculos.atualizarListaVeiculos();
                    fragmentVeiculos.setQtdVeiculosDesatualizados(qtdVeiDesatualizado);
                    Log.d("MainActivity","Atualizou Veiculos");
                }else if(navigation.getSelectedItemId() == R.id.navigation_mapa){
                    fragmentMapa.atualizarListaVeiculos();
                    Log.d("MainActivity","Atualizou Mapa");
                }
                if(!isRegistradoNoFirebase){
                    for (VeiculoVO oVeiculoVO2 : listaVeiculos){
                        Log.d("Firebase Subs", CPFCNPJ +"_"+ oVeiculoVO2.getId());
                        FirebaseMessaging.getInstance().subscribeToTopic(CPFCNPJ +"_"+ oVeiculoVO2.getId());
                    }
                    isRegistradoNoFirebase = true;
                }
                // Sorts once per onCreate, after the first pass that reaches this point.
                if(primeiraCarga) {
                    if (listaVeiculos != null) {
                        Collections.sort(listaVeiculos, new VeiculoComparator());
                        primeiraCarga = false;
                    }
                }

                // The badge shows the total size of the merged list, not the outdated count; with
                // the example above it shows 10.
                atualizarBadgeVeiculo(listaVeiculos.size());

            } catch(Exception e) {
                Log.e("Erro", "AtualizarListaVeiculosTask",e);
            }
            return true;
        }

        /**
         * Matches existing entries with == on getId(). A match overwrites status and position
         * fields on the stored object, so fragments holding it see new values. Placa, marca,
         * modelo, tipo, modulo, enderecoAtual and possuiSaida3 are not copied and keep their
         * values from when the vehicle was first added. With no match, the parsed object is
         * appended.
         */
        private void atualizarDadosVeiculo(VeiculoVO oVeiculoVO){
            boolean add = true;
            for (VeiculoVO oVeiculoVO2 : listaVeiculos){

                if (oVeiculoVO2.getId()==oVeiculoVO.getId()){
                    oVeiculoVO2.setCondutor(oVeiculoVO.getCondutor());
                    oVeiculoVO2.setTempoParado(oVeiculoVO.getTempoParado());
                    oVeiculoVO2.setDesatualizado(oVeiculoVO.getDesatualizado());
                    oVeiculoVO2.setPossuiBloqueio(oVeiculoVO.isPossuiBloqueio());
                    oVeiculoVO2.setStatusGPRS(oVeiculoVO.getStatusGPRS());
                    oVeiculoVO2.setBloqueado(oVeiculoVO.isBloqueado());
                    oVeiculoVO2.setLabelVeiculo(oVeiculoVO.getLabelVeiculo());
                    oVeiculoVO2.setPossuiSaida2(oVeiculoVO.isPossuiSaida2());

                    oVeiculoVO2.setSinalGPRS(oVeiculoVO.getSinalGPRS());
                    oVeiculoVO2.setVelocidadeAtual(oVeiculoVO.getVelocidadeAtual());
                    oVeiculoVO2.setIgnicao(oVeiculoVO.getIgnicao());

                    oVeiculoVO2.setUltimaLatitude(oVeiculoVO.getUltimaLatitude());
                    oVeiculoVO2.setUltimaLongitude(oVeiculoVO.getUltimaLongitude());
                    oVeiculoVO2.setDataUltimaAtualizacao(oVeiculoVO.getDataUltimaAtualizacao());
                    oVeiculoVO2.setTempoSemGPRS(oVeiculoVO.getTempoSemGPRS());
                    oVeiculoVO2.setAvisarVeiculoLigado(oVeiculoVO.isAvisarVeiculoLigado());
                    oVeiculoVO2.setStatusAncoragem(oVeiculoVO.getStatusAncoragem());
                    oVeiculoVO2.setUltimaVoltagem(oVeiculoVO.getUltimaVoltagem());
                    oVeiculoVO2.setUltimoOdometro(oVeiculoVO.getUltimoOdometro());

                    oVeiculoVO2.setUltimoHorimetro(oVeiculoVO.getUltimoHorimetro());
                    oVeiculoVO2.setNivelBateriaModulo(oVeiculoVO.getNivelBateriaModulo());
                    oVeiculoVO2.setPoi(oVeiculoVO.getPoi());
                    oVeiculoVO2.setCorVeiculo(oVeiculoVO.getCorVeiculo());
                    oVeiculoVO2.setStatusSaida1(oVeiculoVO.isStatusSaida1());
                    oVeiculoVO2.setStatusSaida2(oVeiculoVO.isStatusSaida2());
                    oVeiculoVO2.setStatusSaida3(oVeiculoVO.isStatusSaida3());
                    oVeiculoVO2.setOrientacao(oVeiculoVO.getOrientacao());
                    add =false;
                }

            }
            if (add){
                listaVeiculos.add(oVeiculoVO);
            }
        }

        /**
         * Runs on the UI thread. Clearing the field lets the next tick create a new task. On
         * false, LoginActivity is started; this activity itself is not finished here.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            mAtualizarListaVeiculosTask = null;

            if(!success){
                Intent oIntent = new Intent(MainActivity.this,LoginActivity.class);
                startActivity(oIntent);
            }
        }

        @Override
        protected void onCancelled() {
            mAtualizarListaVeiculosTask = null;
        }

        /**
         * Orders by plate with String.compareTo: lexicographic by char value and case-sensitive,
         * so "ABC1234" sorts before "abc0000".
         */
        class VeiculoComparator implements Comparator<VeiculoVO> {
            @Override
            public int compare(VeiculoVO veiculoVO, VeiculoVO veiculoVO1) {
                return veiculoVO.getPlaca().compareTo(veiculoVO1.getPlaca());
            }
        }
    }

    /**
     * Fetches the latest warnings, adds those with unseen ids to listaUltimosAvisos, and refreshes
     * the warnings fragment and badge. It follows the same return rules as the vehicle task:
     * offline or failure returns true, and a "codigo" element returns false.
     */
    public class AtualizarUltimoAvisosTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        AtualizarUltimoAvisosTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d("ultimosAvisos","Iniciando AtualizarUltimoAvisosTask ");
            try {
                if (!HTTPFachada.isConectado(context)) {
                    Log.d("atualizarVeiculos","Sem conexao com a internet ");
                    return true;
                }
                HttpGet httpget = new HttpGet(Constantes.ENDERECO_SERVIDOR+"/ListarUltimosAvisosVeiculos");
                HttpResponse response;

                response = HTTPFachada.getHttpClient().execute(httpget);

                // Decodes the body explicitly as ISO-8859-1 before parsing, whatever charset the
                // response declares.
                byte[] responseBytes = EntityUtils.toByteArray(response.getEntity());
                String xml = new String(responseBytes, "ISO-8859-1");

                Document doc = Util.convertStringToDocument(xml);
                // A null document ends the pass quietly with true: no refresh, no badge update, no
                // login.
                if (doc==null){
                    return true;
                }
                NodeList nodes = doc.getDocumentElement().getChildNodes();

                AvisoVO oAvisoVO;
                if (nodes != null) {
                    int length = nodes.getLength();
                    for (int i = 0; i < length; i++) {

                        if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {

                            Element el = (Element) nodes.item(i);

                            // Same required-tag rule as the vehicle task. The nested VeiculoVO is
                            // a new object holding only marca, modelo and a plate taken from
                            // placaVeiculo; it is not linked to any entry of listaVeiculos.
                            if(el.getNodeName().contains("aviso")){

                                oAvisoVO = new AvisoVO();
                                oAvisoVO.setId(el.getElementsByTagName("id").item(0).getTextContent());
                                oAvisoVO.setCondutor(el.getElementsByTagName("condutor").item(0).getTextContent());
                                oAvisoVO.setTipo(el.getElementsByTagName("tipo").item(0).getTextContent());
                                oAvisoVO.setTitulo(el.getElementsByTagName("tipoDescricao").item(0).getTextContent());
                                oAvisoVO.setDataHora(el.getElementsByTagName("dataHora").item(0).getTextContent());
                                oAvisoVO.setDescricao(el.getElementsByTagName("descricao").item(0).getTextContent());

                                oAvisoVO.setVeiculo(new VeiculoVO());
                                oAvisoVO.getVeiculo().setMarca(el.getElementsByTagName("marca").item(0).getTextContent());
                                oAvisoVO.getVeiculo().setModelo(el.getElementsByTagName("modelo").item(0).getTextContent());
                                oAvisoVO.getVeiculo().setPlaca(el.getElementsByTagName("placaVeiculo").item(0).getTextContent());


                                incluirAvisosNovo(oAvisoVO);

                            }else if(el.getNodeName().contains("codigo")){
                                return false;
                            }
                        }
                    }
                }
                // Only the warnings fragment is refreshed, and only when its tab is selected.
                if (navigation.getSelectedItemId() == R.id.navigation_avisos){
                    fragmentAvisos.atualizarListaAvisos();
                }
                // The count covers every distinct id stored since onCreate, not just this reply;
                // for example, 5 from an earlier pass plus 2 new ids gives 7.
                atualizarBadgeAvisos(listaUltimosAvisos.size());

            } catch(Exception e) {
                Log.e("Erro", "AtualizarUltimoAvisosTask",e);
            }
            return true;
        }

        /**
         * A linear scan compares ids with equals. If the id already exists, the new object is
         * dropped and the stored one is not updated.
         */
        private void incluirAvisosNovo(AvisoVO oAvisoVO){
            boolean existe = false;
            for (AvisoVO oAvisoVO2 : listaUltimosAvisos){

                if (oAvisoVO2.getId().equals(oAvisoVO.getId())){
                    existe =true;
                }

            }
            if (!existe){
                listaUltimosAvisos.add(oAvisoVO);
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAtualizarUltimoAvisosTask = null;

            if(!success){
                Intent oIntent = new Intent(MainActivity.this,LoginActivity.class);
                startActivity(oIntent);
            }
        }

        @Override
        protected void onCancelled() {
            mAtualizarUltimoAvisosTask = null;
        }

    }

    /**
     * Runs on the Timer's own thread and posts the work to the UI thread, because
     * AsyncTask.execute has to be called from the main thread.
     */
    private class AtualizadorTask extends TimerTask {
        public void run() {
            atualizacaoAtiva = true;
            if (atualizacaoAtiva) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        atualizarListaVeiculos();

                    }
                });
            } else {
                myTimer.cancel();
                myTimer = null;
            }

        }
    }

    /**
     * Stops polling. Nulling the task fields does not cancel tasks in flight: their doInBackground
     * and onPostExecute still run, and the next tick after onResume creates new instances.
     */
    @Override
    public void onPause() {
        super.onPause();
        atualizacaoAtiva = false;
        myTimer.cancel();
        myTimer = null;
        mAtualizarListaVeiculosTask = null;
        mAtualizarUltimoAvisosTask=null;
        Log.d("Main","PAUSADO");
    }
    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling; after onPause, myTimer is null, so a new Timer and task are created.
        ativarTimerDeAtualizacao();
        Log.d("Main","RESUMIDO");
    }

    @Override
    public void onDestroy() {
        atualizacaoAtiva= false;
        // Checked because onPause has already cancelled and nulled the timer.
        if(myTimer != null){
            myTimer.cancel();
        }
        myTimer = null;
        mAtualizarListaVeiculosTask=null;
        mAtualizarUltimoAvisosTask=null;
        super.onDestroy();
    }

    /**
     * Turns off label shifting by writing false into the menu view's private field "mShiftingMode"
     * through reflection. If the Material library's class has no such field, the error is only
     * logged and the bar keeps its default behavior. Accessibility is turned off again after the
     * write.
     */
    public static void disableShiftMode(BottomNavigationView view) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                // set once again checked value, so view will be updated
                //noinspection RestrictedApi
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Log.e("BNVHelper", "Unable to get shift mode field", e);
        } catch (IllegalAccessException e) {
            Log.e("BNVHelper", "Unable to change value of shift mode", e);
        }
    }

}
