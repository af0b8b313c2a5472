/*
 * Robolectric UI tests for the route screen: each test logs in with the base class helpers, opens
 * the route tab with yesterday picked and gets the GoogleMap. Calling ver then draws that day's
 * route. Assertions then read the drawn objects straight from the map, telling stop markers
 * (RastreamentoVO tag), warnings (JSONObject tag) and arrows (arrow icon) apart. The summary and
 * section tabs are flattened into "|"-joined strings, one per table row, so whole tables compare
 * as lists. Most steps idle the main looper or poll with esperar, because loading, address lookup
 * and map callbacks finish later on the main thread.
 */
package com.belvivex.rastreamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belvivex.rastreamento.activity.MainActivity;
import com.belvivex.rastreamento.fragment.ResumoPercursoFragment;
import com.belvivex.rastreamento.fragment.TrechoPercursoFragment;
import com.belvivex.rastreamento.util.Util;
import com.belvivex.rastreamento.vo.RastreamentoVO;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Percurso (PercursoFragment), resumo (ResumoPercursoFragment) e trechos (TrechoPercursoFragment). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PercursoTest extends TesteApp {

    /**
     * ARGB values with alpha 0xff, so they can match corDe, which counts only fully opaque pixels;
     * for example VERMELHO has red 0xcc and no green or blue.
     */
    private static final int VERMELHO = 0xffcc0000, LARANJA = 0xffff8800, ROXO = 0xff9933cc;

    @Test
    public void percursoDeOntemMostraLinhaParadasSetasEAvisos() {
        MainActivity main = entrar(LOGIN, SENHA);
        GoogleMap mapa = abrirPercursoDeOntem(main);
        // Before any time is chosen, the hour buttons span the whole day, so the route covers
        // every point of the selected date.
        assertEquals("00:00", textoDe(main, R.id.btnEscolherHoraInicio));
        assertEquals("23:59", textoDe(main, R.id.btnEscolherHoraFim));

        ver(main, mapa);   // AYK3F21, o primeiro da lista
        // The route is the first polyline on the map, in red, with one point per tracked position:
        // 18 for this vehicle and day.
        Polyline linha = mapa.getPolylines().get(0);
        assertEquals(0xffff0000, linha.getColor());
        assertEquals(18, linha.getPoints().size());
        // paradas numeradas 1, 2, 13, 14 e 15, e o fim "F" no ponto 18
        List<Integer> cores = new ArrayList<>();
        // The colour list keeps the order of the map's marker list, and the assertion compares
        // whole lists, so both the count and the order of stop colours must match.
        for (Marker m : marcadores(mapa, RastreamentoVO.class)) {
            cores.add(corDe(m));
        }
        assertEquals(List.of(VERMELHO, LARANJA, VERMELHO, VERMELHO, LARANJA, ROXO), cores);
        // Arrows are found by their icon. The first arrow's rotation of 22.3 degrees equals
        // Util.getBearing from (-25.4745, -49.2945) to (-25.4690, -49.2920), the same pair checked
        // in distanciaERumoEntrePontosConhecidos.
        assertEquals(8, setas(mapa).size());
        assertEquals(22.3, setas(mapa).get(0).getRotation(), 0.1);
        // Warning markers carry a JSONObject tag, and their icon depends on the warning kind:
        // ignition on first, then speeding.
        List<Marker> avisos = marcadores(mapa, JSONObject.class);
        assertEquals(R.drawable.aviso_ignicao_ligada_mapa, avisos.get(0).getIcon().getResourceId());
        assertEquals(R.drawable.aviso_excesso_velocidade_mapa, avisos.get(1).getIcon().getResourceId());

        // O Geocoder do Robolectric não conhece endereço nenhum
        Marker inicio = marcadores(mapa, RastreamentoVO.class).get(0);
        // Clicking the first stop marker moves the camera onto its exact position at zoom 20.
        mapa.performMarkerClick(inicio);
        assertEquals(new LatLng(-25.4745, -49.2945), mapa.getCameraPosition().target);
        assertEquals(20f, mapa.getCameraPosition().zoom, 0);
        // The info window's address is filled in later, so the test polls. texto returns null
        // while the window is not built yet, which keeps the condition false.
        esperar(() -> "Endereço desconhecido".equals(texto(inicio.getInfoWindowView(), R.id.endereco)));
        assertEquals("Volvo FH 540", texto(inicio.getInfoWindowView(), R.id.marcaModeloVeiculo));
        // A stopped point shows its stop time: the first point has been stopped for 0 minutes.
        assertEquals("Parado por 0 min", texto(inicio.getInfoWindowView(), R.id.velocidadeTempoParado));
    }

    @Test
    public void resumoMostraTotaisEUmaLinhaPorPontoComPoiOuEndereco() {
        MainActivity main = entrar(LOGIN, SENHA);
        ver(main, abrirPercursoDeOntem(main));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // Idling the looper lets the summary tab, index 1, build its views before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Totals use a comma as the decimal mark and a fixed unit suffix: one decimal for distance
        // and litres, whole numbers for speeds and minutes.
        assertEquals("8,0 Km", textoDe(main, R.id.tvResumoDistanciaPercorrida));
        assertEquals("52 Km/h", textoDe(main, R.id.tvResumoVelocidadeMaxima));
        assertEquals("41 Km/h", textoDe(main, R.id.tvResumoVelocidadeMedia));
        assertEquals("3,2 L", textoDe(main, R.id.tvResumoConsumo));
        assertEquals("40 min", textoDe(main, R.id.tvResumoHorimetroCalculado));
        ViewGroup tabela = tabela(main, ResumoPercursoFragment.class);
        // Rows show "Localizando" while an address is still being looked up, so the rows are read
        // only after no row contains it.
        esperar(() -> !linhas(tabela).toString().contains("Localizando"));
        List<String> linhas = linhas(tabela);
        // data, cabeçalho, separador e três linhas por ponto
        assertEquals(3 + 3 * 18, linhas.size());
        // The first row of a point holds its number, time, either stop minutes (when stopped) or
        // speed (when moving), and the driver. Its next row holds the known place name, or the
        // street address when there is none.
        assertEquals("1|07:00|0 min|Carlos Eduardo Silva", linhas.get(3));
        assertEquals("Pátio Araucária", linhas.get(4));
        assertEquals("3|07:15|35 Km/h|Carlos Eduardo Silva", linhas.get(9));
        assertEquals("Avenida República Argentina, Portão, Curitiba, Paraná, 80610-260", linhas.get(10));
    }

    @Test
    public void trechosSeparadosPelaParadaEBotoesDestacamNoMapa() {
        MainActivity main = entrar(LOGIN, SENHA);
        GoogleMap mapa = abrirPercursoDeOntem(main);
        ver(main, mapa);
        TabLayout abas = main.findViewById(R.id.tabs);
        // Tab index 2 is the section table. Its rows split the route wherever a stop lasts at
        // least the configured stop time, which the base class sets to five minutes.
        abas.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup tabela = tabela(main, TrechoPercursoFragment.class);
        esperar(() -> !linhas(tabela).toString().contains("Localizando"));

        // a parada iniciada às 07:40 chega a 25 min às 08:05: dois trechos, o segundo sem fim
        assertEquals(List.of("Data: " + ontem() + " - Tempo da Parada: 5 minutos ", "#|HORA|ENDEREÇO",
                "1)|07:12|Avenida República Argentina, Portão, Curitiba, Paraná, 80610-260",
                "|08:05|Rua XV de Novembro, Centro, Curitiba, Paraná, 80020-310", "Distância: 5,87 Km", "||MAPA|TRECHO", "",
                "2)|08:07|Rua XV de Novembro, Centro, Curitiba, Paraná, 80020-310", "|-|-", "Distância: 2,10 Km", "||MAPA|TRECHO", ""),
                linhas(tabela));

        // cada botão TRECHO é largo o bastante para ler o seu texto
        TextView botaoTrecho = (TextView) botao(tabela, "TRECHO", 1);
        // The button must be at least as wide as its label measured with its own paint, so the
        // label is not cut off.
        assertTrue(botaoTrecho.getWidth() >= botaoTrecho.getPaint().measureText("TRECHO"));
        // TRECHO of the first section switches back to the map tab (index 0). It hides the full
        // red route and draws that section alone as a second, blue polyline with 12 points.
        botao(tabela, "TRECHO", 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, abas.getSelectedTabPosition());
        assertFalse(mapa.getPolylines().get(0).isVisible());
        Polyline trecho = mapa.getPolylines().get(1);
        assertEquals(0xff0000ff, trecho.getColor());
        assertEquals(12, trecho.getPoints().size());
        // à vista só os marcadores do trecho, desenhados depois dos 16 do percurso e avisos:
        // parada 2, início "I", cinco setas, parada 13 e fim "F"
        List<Marker> todos = mapa.getMarkers();
        // The first 16 markers belong to the full drawing, which matches six stop markers, eight
        // arrows and the warnings from the first test. Only the markers added after them stay
        // visible.
        for (int i = 0; i < todos.size(); i++) {
            assertEquals(i >= 16, todos.get(i).isVisible());
        }
        assertEquals(16 + 9, todos.size());

        // The tap moved to the map tab, so the section tab is selected again and its table looked
        // up anew instead of reusing the earlier reference.
        abas.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        // MAPA of the second section shows the whole route and every marker again. The second
        // polyline now holds that section's 4 points.
        botao(tabela(main, TrechoPercursoFragment.class), "MAPA", 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, abas.getSelectedTabPosition());
        assertTrue(mapa.getPolylines().get(0).isVisible());
        assertEquals(4, mapa.getPolylines().get(1).getPoints().size());
        for (Marker m : mapa.getMarkers()) {
            assertTrue(m.isVisible());
        }
    }

    @Test
    public void tempoDeParadaRecusaValorRuimGuardaOBomERefazOsTrechos() {
        MainActivity main = entrar(LOGIN, SENHA);
        GoogleMap mapa = abrirPercursoDeOntem(main);
        // The screen's menu lives on the support toolbar found under the appcompat action_bar id.
        Menu menu = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();

        // Text that is not a number is rejected with a toast, and nothing is saved under
        // tempo_parada_novo_trecho in the DadosLogin preferences.
        digitarTempoDeParada(menu, "abc");
        assertEquals("Tempo inválido.", ShadowToast.getTextOfLatestToast());
        assertNull(main.getSharedPreferences("DadosLogin", 0).getString("tempo_parada_novo_trecho", null));

        digitarTempoDeParada(menu, "30");
        // The minutes are saved as milliseconds in a string: 30 × 60 × 1000 = 1800000.
        assertEquals("1800000", main.getSharedPreferences("DadosLogin", 0).getString("tempo_parada_novo_trecho", null));
        // The route is loaded again after the change, so the section tab reflects the 30-minute
        // threshold.
        ver(main, mapa);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        // nenhuma parada chega a 30 minutos: um só trecho, das 07:12 em diante
        List<String> linhas = linhas(tabela(main, TrechoPercursoFragment.class));
        assertTrue(linhas.get(0).endsWith("Tempo da Parada: 30 minutos "));
        // 7 rows come from the title, the header and the five rows of a single section: start,
        // end, distance, buttons and a blank row.
        assertEquals(7, linhas.size());
        assertTrue(linhas.get(2).startsWith("1)|07:12|"));
    }

    @Test
    public void menuTrocaOTipoDoMapaEAnimacaoAndaEPara() {
        MainActivity main = entrar(LOGIN, SENHA);
        GoogleMap mapa = abrirPercursoDeOntem(main);
        Menu menu = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        // Satellite switches the map to hybrid and hides its own item. Standard switches back to
        // normal and hides its own, so only the other choice is offered.
        assertTrue(menu.performIdentifierAction(R.id.menu_superior_percurso_mapa_satelite, 0));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapa.getMapType());
        assertFalse(menu.findItem(R.id.menu_superior_percurso_mapa_satelite).isVisible());
        assertTrue(menu.performIdentifierAction(R.id.menu_superior_percurso_mapa_padrao, 0));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, mapa.getMapType());
        assertFalse(menu.findItem(R.id.menu_superior_percurso_mapa_padrao).isVisible());

        ver(main, mapa);
        // The moving car marker is added after every existing marker, so its index equals the
        // count taken before playing.
        int antes = mapa.getMarkers().size();
        clicar(main, R.id.btnPlayPercurso);
        Marker carro = mapa.getMarkers().get(antes);
        assertEquals(R.drawable.marker_icon_car, carro.getIcon().getResourceId());
        // um ponto a cada 1,2 s: o terceiro ponto (07:15) aos 3,6 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        // The camera follows the car, so its target equals the car's position.
        assertEquals(new LatLng(-25.4690, -49.2920), carro.getPosition());
        assertEquals(new LatLng(-25.4690, -49.2920), mapa.getCameraPosition().target);

        // The second tap stops playback. Within one step of 1.2 s the car marker is gone, and
        // after two more steps no new marker has appeared.
        clicar(main, R.id.btnPlayPercurso);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertFalse(mapa.getMarkers().contains(carro));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertEquals(antes, mapa.getMarkers().size());

        // pausar e tocar de novo antes do próximo passo segue o mesmo carro até o fim do percurso
        clicar(main, R.id.btnPlayPercurso);
        clicar(main, R.id.btnPlayPercurso);
        clicar(main, R.id.btnPlayPercurso);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(antes, mapa.getMarkers().size());
    }

    @Test
    public void outroVeiculoTrocaOPercursoVerTudoEnquadraSoEleEDiaVazioAvisa() {
        MainActivity main = entrar(LOGIN, SENHA);
        GoogleMap mapa = abrirPercursoDeOntem(main);
        ver(main, mapa);
        Spinner veiculos = main.findViewById(R.id.spListaVeiculos);
        veiculos.setSelection(1);   // BEE4R22
        // Loading again for the new vehicle replaces the drawing. The first polyline then starts
        // at BEE4R22's first point rather than AYK3F21's.
        ver(main, mapa);

        assertEquals(new LatLng(-25.4418, -49.2885), mapa.getPolylines().get(0).getPoints().get(0));
        // setas pela distância (mais de 1 km, mesmo rumo) e pelo rumo (mais de 15 graus)
        List<Float> rumos = new ArrayList<>();
        for (Marker seta : setas(mapa)) {
            // Rotations are rounded to one decimal (×10, round, ÷10) so the floats compare exactly
            // with the expected list.
            rumos.add(Math.round(seta.getRotation() * 10) / 10f);
        }
        assertEquals(List.of(313.1f, 79.3f, 87.4f, 0f, 137.9f, 106.8f, 100.3f, 281.2f, 274.5f, 264.1f), rumos);
        // An arrow sits at the midpoint of the segment it marks: the mean latitude and mean
        // longitude of its two end points.
        assertEquals(new LatLng((-25.4320 + -25.4315) / 2, (-49.2880 + -49.2760) / 2), setas(mapa).get(2).getPosition());

        Menu menu = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        // Show all moves the camera to the centre of the box around the current vehicle's stops
        // and warnings. The expected target is the midpoint of that box's latitude and longitude
        // limits.
        assertTrue(menu.performIdentifierAction(R.id.menu_superior_percurso_ver_tudo, 0));
        // centro da caixa das paradas e avisos do BEE4R22, sem nada do percurso anterior
        assertEquals(new LatLng((-25.4422 + -25.4400) / 2, (-49.2885 + -49.2405) / 2), mapa.getCameraPosition().target);

        veiculos.setSelection(4);   // QWE5T67 não andou
        clicar(main, R.id.btnVisualizarPercurso);
        esperar(() -> "Veículo não transitou na data selecionada.".equals(ShadowToast.getTextOfLatestToast()));
        // After the empty-day toast the map holds no markers or polylines, so nothing from the
        // previous vehicle is left on it.
        assertTrue(mapa.getMarkers().isEmpty() && mapa.getPolylines().isEmpty());
    }

    @Test
    public void distanciaERumoEntrePontosConhecidos() {
        // um grau de meridiano na Terra de raio 6371 km
        assertEquals(111194.9, Util.distance(0, 1, 0, 0), 0.1);
        // The argument order is lat1, lat2, lon1, lon2: distance(0, 1, 0, 0) moves one degree of
        // latitude. Equal points give exactly zero.
        assertEquals(661, Util.distance(-25.4745, -25.4690, -49.2945, -49.2920), 1);
        assertEquals(0, Util.distance(-25.4312, -25.4312, -49.2692, -49.2692), 0);
        // Bearings are degrees clockwise from north in the range 0 to 360. Heading west therefore
        // gives 270, not -90.
        assertEquals(0, Util.getBearing(0, 1, 0, 0), 1e-9);
        assertEquals(90, Util.getBearing(0, 0, 0, 1), 1e-9);
        assertEquals(180, Util.getBearing(1, 0, 0, 0), 1e-9);
        assertEquals(270, Util.getBearing(0, 0, 1, 0), 1e-9);
        assertEquals(22.3, Util.getBearing(-25.4745, -25.4690, -49.2945, -49.2920), 0.1);
    }

    /** Abre a aba Percursos e escolhe ontem no seletor de data, como o usuário. */
    private GoogleMap abrirPercursoDeOntem(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_percurso);
        // Changing the bottom tab builds the route fragment later, so the test waits for its map
        // view before touching the buttons.
        esperar(() -> main.findViewById(R.id.mapViewPercurso) != null);
        clicar(main, R.id.btnEscolherData);
        // The date picker is the most recently shown dialog. Calendar months count from zero, as
        // DatePickerDialog.updateDate expects.
        DatePickerDialog seletor = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar ontem = Calendar.getInstance();
        ontem.add(Calendar.DAY_OF_MONTH, -1);
        seletor.updateDate(ontem.get(Calendar.YEAR), ontem.get(Calendar.MONTH), ontem.get(Calendar.DAY_OF_MONTH));
        seletor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The date button shows the chosen day in Util.formatDDMMYYYY, the same format ontem()
        // uses.
        assertEquals(ontem(), textoDe(main, R.id.btnEscolherData));
        // A one-element array lets the callback lambda store the map. getMapAsync delivers it
        // later, so the test polls until it is set.
        GoogleMap[] mapa = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.mapViewPercurso)).getMapAsync(m -> mapa[0] = m);
        esperar(() -> mapa[0] != null);
        return mapa[0];
    }

    /** Toca Ver e espera o percurso e os avisos chegarem ao mapa. */
    private void ver(MainActivity main, GoogleMap mapa) {
        clicar(main, R.id.btnVisualizarPercurso);
        // The loading dialog is taken right after the tap. Waiting for at least one warning marker
        // means ver suits only days that have warnings.
        Dialog carregando = ShadowDialog.getLatestDialog();
        esperar(() -> !carregando.isShowing() && !marcadores(mapa, JSONObject.class).isEmpty());
    }

    private String ontem() {
        Calendar ontem = Calendar.getInstance();
        ontem.add(Calendar.DAY_OF_MONTH, -1);
        return Util.formatDDMMYYYY.format(ontem.getTime());
    }

    private void digitarTempoDeParada(Menu menu, String minutos) {
        // The stop-time menu item opens an AlertDialog. Its text field is found by searching the
        // dialog's view tree, since no id is used for it.
        assertTrue(menu.performIdentifierAction(R.id.menu_superior_percurso_tempo_parada_trecho, 0));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) achar(dialogo.getWindow().getDecorView())).setText(minutos);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Markers are filtered by the class of their tag. A null tag never matches, because
     * isInstance(null) is false.
     */
    private List<Marker> marcadores(GoogleMap mapa, Class<?> tipoDaTag) {
        List<Marker> lista = new ArrayList<>();
        for (Marker m : mapa.getMarkers()) {
            if (tipoDaTag.isInstance(m.getTag())) {
                lista.add(m);
            }
        }
        return lista;
    }

    private List<Marker> setas(GoogleMap mapa) {
        List<Marker> lista = new ArrayList<>();
        for (Marker m : mapa.getMarkers()) {
            // Arrows are recognised only by their icon resource, whatever their tag.
            if (m.getIcon().getResourceId() == R.drawable.bearing_arrow_2) {
                lista.add(m);
            }
        }
        return lista;
    }

    /** A cor opaca mais frequente do ícone: o fundo do rótulo. */
    private int corDe(Marker m) {
        // Only pixels whose alpha byte (the top 8 bits) is 0xff are counted, so antialiased edges
        // and transparent areas do not decide the colour. A bitmap with no opaque pixel makes
        // get() throw.
        Bitmap b = m.getIcon().getBitmap();
        java.util.Map<Integer, Integer> contagem = new java.util.HashMap<>();
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                if (b.getPixel(x, y) >>> 24 == 0xff) {
                    contagem.merge(b.getPixel(x, y), 1, Integer::sum);
                }
            }
        }
        return contagem.entrySet().stream().max(java.util.Map.Entry.comparingByValue()).get().getKey();
    }

    /** A tabela da aba (as duas usam o mesmo id). */
    private ViewGroup tabela(MainActivity main, Class<?> aba) {
        // The screen in fragmentContainer hosts the tabs as child fragments. The table is chosen
        // by the fragment's class, not by id.
        Fragment abas = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        for (Fragment f : abas.getChildFragmentManager().getFragments()) {
            if (aba.isInstance(f)) {
                return f.getView().findViewById(R.id.tblResumoParadas);
            }
        }
        // This fails when the tab's fragment does not exist yet, for example when that tab was
        // never selected.
        throw new AssertionError("sem a aba " + aba);
    }

    private View botao(ViewGroup tabela, String texto, int ordem) {
        ArrayList<View> botoes = new ArrayList<>();
        // findViewsWithText matches labels that contain the text, ignoring case, in depth-first
        // order. ordem 0 is the first section's button and ordem 1 the second's.
        tabela.findViewsWithText(botoes, texto, View.FIND_VIEWS_WITH_TEXT);
        return botoes.get(ordem);
    }

    /** Os textos de cada linha da tabela, separados por "|". */
    private List<String> linhas(ViewGroup tabela) {
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < tabela.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            juntarTextos(tabela.getChildAt(i), sb);
            // Every TextView adds "|" plus its text, so the leading bar is dropped. Empty cells
            // still leave bars, as in "||MAPA|TRECHO", and a row with no TextView gives "".
            linhas.add(sb.length() == 0 ? "" : sb.substring(1));
        }
        return linhas;
    }

    private void juntarTextos(View v, StringBuilder sb) {
        // Buttons are TextViews, so their labels such as MAPA and TRECHO are joined like any other
        // cell.
        if (v instanceof TextView) {
            sb.append('|').append(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                juntarTextos(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** O campo de texto do diálogo. */
    private View achar(View v) {
        // Returns the first EditText in depth-first order, or null when the tree has none.
        if (v instanceof EditText) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View achado = achar(((ViewGroup) v).getChildAt(i));
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }

    private String texto(View raiz, int id) {
        // A null root gives null, which lets polling conditions stay false until the info window
        // exists.
        return raiz == null ? null : ((TextView) raiz.findViewById(id)).getText().toString();
    }
}
