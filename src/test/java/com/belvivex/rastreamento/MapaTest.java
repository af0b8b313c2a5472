/*
 * Tests the vehicle map tab and the Street View screen, driving the GoogleMap directly with
 * performMarkerClick and performInfoWindowClick. mapaDe is where every test meets the map: it
 * waits for MapaFragment in fragmentContainer, then for its view, then for the map callback and
 * four markers, so markers always exist before assertions. Markers are found by the plate in their
 * VeiculoVO tag, colours are read from icon pixels by corDe, and atualizar runs MainActivity's
 * update and waits for a marker's icon to be replaced. That replacement is how the tests know a
 * refresh has finished. One test edits the server's data by reflection to simulate a vehicle
 * losing its position.
 */
package com.belvivex.rastreamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivex.rastreamento.activity.MainActivity;
import com.belvivex.rastreamento.fragment.MapaFragment;
import com.belvivex.rastreamento.fragment.StreetViewFragment;
import com.belvivex.rastreamento.vo.VeiculoVO;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import servidor.ServidorRastreamento;

/** Mapa dos veículos (MapaFragment) e a tela do Street View (StreetViewFragment). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapaTest extends TesteApp {

    // Centro da caixa das quatro posições (o MNB7U89 não tem posição)
    private static final LatLng CENTRO_FROTA = new LatLng((-25.4418 + -25.4905) / 2, (-49.2861 + -49.3310) / 2);

    @Test
    public void abaMapaMostraOsVeiculosEAJanelaAbreOStreetView() {
        MainActivity main = entrar(LOGIN, SENHA);
        GoogleMap mapa = abrirAbaMapa(main);

        // Five vehicles load but only four have a position, so only four markers exist.
        assertEquals(4, mapa.getMarkers().size());
        // The first view frames the whole fleet: latitude (-25.4418 + -25.4905) / 2 = -25.46615
        // and longitude (-49.2861 + -49.3310) / 2 = -49.30855.
        assertEquals(CENTRO_FROTA, mapa.getCameraPosition().target);

        Marker volvo = marcador(mapa, "AYK3F21");
        // A marker click centres the camera on that vehicle at zoom 20 and opens its info window,
        // whose views are read from getInfoWindowView.
        mapa.performMarkerClick(volvo);
        assertEquals(new LatLng(-25.47, -49.2935), mapa.getCameraPosition().target);
        assertEquals(20f, mapa.getCameraPosition().zoom, 0);
        View janela = volvo.getInfoWindowView();
        assertEquals("Volvo FH 540", texto(janela, R.id.marcaModeloVeiculo));
        assertEquals("Carlos Eduardo Silva", texto(janela, R.id.condutor));
        assertEquals("Velocidade 62 km/h", texto(janela, R.id.velocidadeTempoParado));
        assertEquals("Avenida República Argentina, Portão, Curitiba, Paraná", texto(janela, R.id.endereco));
        assertTrue(texto(janela, R.id.dataHoraAtualizado).startsWith("Atualizado às "));

        // Clicking the info window starts an external Street View intent at the vehicle's
        // coordinates, aimed at the Google Maps package; StreetViewFragment is not used here.
        mapa.performInfoWindowClick();
        Intent streetView = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, streetView.getAction());
        assertEquals("google.streetview:cbll=-25.47,-49.2935&cbp=0,bearing,0,zoom,tilt", streetView.getData().toString());
        assertEquals("com.google.android.apps.maps", streetView.getPackage());
    }

    @Test
    public void corDoMarcadorEJanelaSeguemIgnicaoVelocidadeEGprs() {
        GoogleMap mapa = abrirAbaMapa(entrar(LOGIN, SENHA));

        // corDe returns the dominant opaque colour; both switched-off vehicles get the same red
        // whatever their other data.
        assertEquals(0xff669900, corDe(marcador(mapa, "AYK3F21")));  // ligado e andando: verde
        assertEquals(0xffff8800, corDe(marcador(mapa, "QWE5T67")));  // ligado e parado: laranja
        assertEquals(0xffcc0000, corDe(marcador(mapa, "BEE4R22")));  // desligado: vermelho
        assertEquals(0xffcc0000, corDe(marcador(mapa, "HJK9I01")));

        // Ligado e parado, sem GPRS há 150 min
        Marker strada = marcador(mapa, "QWE5T67");
        mapa.performMarkerClick(strada);
        View janela = strada.getInfoWindowView();
        assertEquals("Parado por 2 h 34 min", texto(janela, R.id.velocidadeTempoParado));
        // Ignition and GPRS icons are checked by the drawable resource they were created from, not
        // by pixels.
        assertEquals(R.drawable.ignicao_ligado_parado, icone(janela, R.id.imageViewIGNICAO));
        assertEquals(R.drawable.gprs_off, icone(janela, R.id.imageViewGPRS));

        Marker van = marcador(mapa, "BEE4R22");
        mapa.performMarkerClick(van);
        assertEquals("Parado por 1 h 35 min", texto(van.getInfoWindowView(), R.id.velocidadeTempoParado));
        assertEquals(R.drawable.ignicao_desligado, icone(van.getInfoWindowView(), R.id.imageViewIGNICAO));
        assertEquals(R.drawable.gprs_on, icone(van.getInfoWindowView(), R.id.imageViewGPRS));
    }

    @Test
    public void enderecoDoCartaoAbreOMapaNoVeiculoComAJanela() {
        MainActivity main = entrar(LOGIN, SENHA);
        RecyclerView lista = main.findViewById(R.id.lvListaVeiculos);
        // The card list fills in asynchronously, and position 1 may not be laid out until scrolled
        // to, so both steps are awaited.
        esperar(() -> lista.getAdapter().getItemCount() == 5);
        lista.scrollToPosition(1);
        esperar(() -> lista.findViewHolderForAdapterPosition(1) != null);
        View cartao = lista.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("BEE4R22", texto(cartao, R.id.tvPlacaCard));

        // Tapping the address switches to the map tab; mapaDe waits for it, and the vehicle's
        // window is expected open with the camera on it at zoom 20.
        assertTrue(cartao.findViewById(R.id.tvLocalizacaoCard).performClick());
        GoogleMap mapa = mapaDe(main);

        Marker aberto = mapa.getInfoWindowMarker();
        assertEquals("BEE4R22", ((VeiculoVO) aberto.getTag()).getPlaca());
        assertEquals("Mercedes-Benz Sprinter 415", texto(aberto.getInfoWindowView(), R.id.marcaModeloVeiculo));
        assertEquals(new LatLng(-25.4418, -49.2885), mapa.getCameraPosition().target);
        assertEquals(20f, mapa.getCameraPosition().zoom, 0);
    }

    @Test
    public void menuDoMapaPesquisaVerTodosETipoDeMapa() {
        MainActivity main = entrar(LOGIN, SENHA);
        GoogleMap mapa = abrirAbaMapa(main);
        Menu menu = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        SearchView pesquisa = (SearchView) menu.findItem(R.id.menu_superior_mapa_pesquisar).getActionView();

        // Typing, not submitting, filters the markers by model text; only the Sprinter's marker
        // stays visible, matched by tag identity.
        pesquisa.setQuery("sprinter", false);
        for (Marker m : mapa.getMarkers()) {
            assertEquals(m.getTag() == marcador(mapa, "BEE4R22").getTag(), m.isVisible());
        }
        // With one marker visible, show-all centres on that marker rather than on CENTRO_FROTA, so
        // it frames only visible markers.
        assertTrue(menu.performIdentifierAction(R.id.menu_superior_mapa_ver_todos, 0));
        assertEquals(new LatLng(-25.4418, -49.2885), mapa.getCameraPosition().target);

        pesquisa.setQuery("", false);
        for (Marker m : mapa.getMarkers()) {
            assertTrue(m.isVisible());
        }

        // Satellite switches to MAP_TYPE_HYBRID and swaps which of the two map-type items is
        // visible; standard swaps them back.
        assertTrue(menu.performIdentifierAction(R.id.menu_superior_percurso_mapa_satelite, 0));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapa.getMapType());
        assertFalse(menu.findItem(R.id.menu_superior_percurso_mapa_satelite).isVisible());
        assertTrue(menu.findItem(R.id.menu_superior_percurso_mapa_padrao).isVisible());
        assertTrue(menu.performIdentifierAction(R.id.menu_superior_percurso_mapa_padrao, 0));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, mapa.getMapType());
        assertTrue(menu.findItem(R.id.menu_superior_percurso_mapa_satelite).isVisible());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void atualizacaoRefazOsMarcadoresESegueOVeiculoAteFecharAJanela() throws Exception {
        MainActivity main = entrar(LOGIN, SENHA);
        GoogleMap mapa = abrirAbaMapa(main);
        Menu menu = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        Marker volvo = marcador(mapa, "AYK3F21");
        mapa.performMarkerClick(volvo);

        // With the Volvo's window open, an update after show-all brings the camera back to the
        // Volvo, and the same Marker object is kept with only its icon renewed.
        menu.performIdentifierAction(R.id.menu_superior_mapa_ver_todos, 0);
        atualizar(main, volvo);
        assertEquals(4, mapa.getMarkers().size());
        assertSame(volvo, marcador(mapa, "AYK3F21"));
        assertEquals(volvo.getPosition(), mapa.getCameraPosition().target);

        // Once the window is closed, the update leaves the camera on the fleet centre.
        volvo.hideInfoWindow();
        menu.performIdentifierAction(R.id.menu_superior_mapa_ver_todos, 0);
        atualizar(main, volvo);
        assertEquals(CENTRO_FROTA, mapa.getCameraPosition().target);

        // o servidor deixa de ter a posição do AYK3F21: o marcador fica onde estava
        LatLng posicao = volvo.getPosition();
        // Reflection reaches the server's dados map, and the AYK3F21 entry of its veiculo list
        // loses its coordinates while the servidor monitor is held.
        Field dados = ServidorRastreamento.class.getDeclaredField("dados");
        dados.setAccessible(true);
        synchronized (servidor) {
            for (Map<String, String> v : ((Map<String, List<Map<String, String>>>) dados.get(servidor)).get("veiculo")) {
                if (v.get("placa").equals("AYK3F21")) {
                    v.remove("latitude");
                    v.remove("longitude");
                }
            }
        }
        atualizar(main, volvo);
        // An update without coordinates must leave the marker where it was.
        assertEquals(posicao, volvo.getPosition());
    }

    @Test
    public void telaStreetViewAbreNaPosicaoDada() {
        MainActivity main = entrar(LOGIN, SENHA);
        // Nada no app abre esta tela: ela é entregue como MainActivity a dá, com uma posição
        StreetViewFragment tela = main.getFragmentStreetview();
        // The position is set before the fragment is added; the commit and the idle that follow
        // bring its child panorama fragment to resumed.
        tela.setPosicao(new LatLng(-25.4418, -49.2885));
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, tela).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();

        SupportStreetViewPanoramaFragment painel =
                (SupportStreetViewPanoramaFragment) tela.getChildFragmentManager().findFragmentById(R.id.streetViewMap);
        assertTrue(painel.isResumed());
        // The one-element array lets the callback hand out the panorama, which arrives once the
        // looper is idled.
        StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        painel.getStreetViewPanoramaAsync(p -> panorama[0] = p);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(-25.4418, -49.2885), panorama[0].getPosition());
        assertEquals(50, panorama[0].getRadius());
        assertTrue(panorama[0].isStreetNamesEnabled() && panorama[0].isUserNavigationEnabled());
    }

    /** Roda a atualização que o timer da MainActivity dispara e espera o marcador ser refeito. */
    private void atualizar(MainActivity main, Marker marcador) {
        // The icon is compared by reference: a refresh gives the marker a new BitmapDescriptor
        // even if nothing else changes, so a new reference marks the update as done.
        BitmapDescriptor antes = marcador.getIcon();
        main.atualizarListaVeiculos();
        esperar(() -> marcador.getIcon() != antes);
        assertNotSame(antes, marcador.getIcon());
    }

    private GoogleMap abrirAbaMapa(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_mapa);
        return mapaDe(main);
    }

    private GoogleMap mapaDe(MainActivity main) {
        // Tab switches and card taps replace the fragment asynchronously, so the container and
        // then the fragment's view are awaited in turn.
        esperar(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof MapaFragment);
        Fragment mapaFragment = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        esperar(() -> mapaFragment.getView() != null);
        GoogleMap[] mapa = new GoogleMap[1];
        ((MapView) mapaFragment.getView().findViewById(R.id.mapView)).getMapAsync(m -> mapa[0] = m);
        esperar(() -> mapa[0] != null && mapa[0].getMarkers().size() == 4);
        return mapa[0];
    }

    private Marker marcador(GoogleMap mapa, String placa) {
        for (Marker m : mapa.getMarkers()) {
            if (((VeiculoVO) m.getTag()).getPlaca().equals(placa)) {
                return m;
            }
        }
        // Failing with the plate named is clearer than a later null dereference.
        throw new AssertionError("sem marcador de " + placa);
    }

    /** A cor opaca mais frequente do ícone: o fundo do rótulo da placa. */
    private int corDe(Marker m) {
        Bitmap b = m.getIcon().getBitmap();
        Map<Integer, Integer> contagem = new HashMap<>();
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                // >>> 24 takes the alpha byte unsigned; only fully opaque pixels are counted,
                // leaving out the transparent background and soft edges.
                if (b.getPixel(x, y) >>> 24 == 0xff) {
                    contagem.merge(b.getPixel(x, y), 1, Integer::sum);
                }
            }
        }
        // get() throws when the icon has no opaque pixel at all.
        return contagem.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
    }

    private String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    private int icone(View raiz, int id) {
        // Compares icons by the resource id they were created from, as in the GPRS and ignition
        // checks.
        return shadowOf(((ImageView) raiz.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
