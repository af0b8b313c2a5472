/*
 * Robolectric UI tests for the vehicle list tab, run after logging in against the test server the
 * base class starts. Helpers scroll the RecyclerView to each position so its card is bound, then
 * read texts and the resource ids behind icons through Robolectric shadows. Commands go through
 * popup dialogs opened from card icons. Their results are awaited as snackbar or toast text, and
 * new vehicle states by forcing list refreshes with proximaAtualizacao until the card changes.
 * Intents the app starts, such as share, route, WhatsApp and dialler, are checked as the next
 * started activity without being run.
 */
package com.belvivex.rastreamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivex.rastreamento.activity.MainActivity;
import com.belvivex.rastreamento.util.Constantes;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Aba Veículos: cartões, pesquisa, comandos, ancoragem, alerta, compartilhar, rotas e dicas. */
public class VeiculosTest extends TesteApp {

    @Test
    public void listaMostraUmCartaoPorVeiculoOrdenadoPorPlacaComBadgeEAviso() {
        MainActivity main = entrar(LOGIN, SENHA);
        // The badge shows how many vehicles the client has: five.
        assertEquals("5", textoDe(main, R.id.notifications_badge));
        // Cards are read in adapter order, so this checks that the list is sorted by plate.
        assertEquals(List.of("AYK3F21", "BEE4R22", "HJK9I01", "MNB7U89", "QWE5T67"), placas(main));

        View cartao = cartao(main, "AYK3F21");
        assertEquals("Cavalo 01", texto(cartao, R.id.tvDadosVeiculoCard));
        assertEquals("Carlos Eduardo Silva", texto(cartao, R.id.tvCondutorCard));
        assertEquals("62 km/h", texto(cartao, R.id.tvVelocidadeTempoParadoCard));
        assertEquals(R.drawable.velocidade, icone(cartao, R.id.icon_velocidade_tempo_parado));
        // Kilometres are a whole number and hours use two decimals with a comma. Nothing follows
        // "H:" but a space, because this vehicle has no battery value.
        assertEquals("KM: 487325 H: 1.020,50 ", texto(cartao, R.id.tvKMCard));
        // Only the shape of the update time is checked (dd/MM/yyyy HH:mm:ss), since its value
        // depends on when the server data is read.
        assertTrue(texto(cartao, R.id.tvDataHoraAtualizacaoCard).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Avenida República Argentina, Portão, Curitiba, Paraná", texto(cartao, R.id.tvLocalizacaoCard));
        assertEquals("Cor: BRANCO", texto(cartao, R.id.tvCorVeiculoCard));
        assertEquals(R.drawable.gprs_on, icone(cartao, R.id.imageGPRS));
        assertEquals(R.drawable.ignicao_ligado, icone(cartao, R.id.imageIginicao));
        assertEquals(R.drawable.desbloqueado, icone(cartao, R.id.imageBloqueio));
        assertEquals(R.drawable.atuador1_inativo, icone(cartao, R.id.imageAtuador1));
        assertEquals(View.GONE, cartao.findViewById(R.id.btnVeiculoDesatualizado).getVisibility());

        // After login the app warns about outdated vehicles. Its positive button opens WhatsApp
        // through a VIEW intent to the central's number, and only the fixed start of that link is
        // checked.
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Você tem 1 veículo desatualizado.", shadowOf(aviso).getMessage().toString());
        clicar(aviso.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent whatsapp = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertTrue(whatsapp.getDataString().startsWith("http://api.whatsapp.com/send?phone=+5541999990101&text="));
    }

    @Test
    public void aoEntrarDeNovoNoMesmoProcessoAListaVemOrdenadaOutraVez() {
        entrar(LOGIN, SENHA);
        // Logging in a second time within the same test process must still sort the list, even
        // though static state is reset only between tests.
        MainActivity outra = entrar(LOGIN, SENHA);
        assertEquals(List.of("AYK3F21", "BEE4R22", "HJK9I01", "MNB7U89", "QWE5T67"), placas(outra));
    }

    @Test
    public void cartaoMostraParadaPoiBateriaEIconesConformeOEstado() {
        MainActivity main = entrar(LOGIN, SENHA);
        View desligado = cartao(main, "BEE4R22");
        // A vehicle that is switched off shows its stop time in hours and minutes with the stop
        // icon, and a place name instead of a street.
        assertEquals("1 h 35 min", texto(desligado, R.id.tvVelocidadeTempoParadoCard));
        assertEquals(R.drawable.parada, icone(desligado, R.id.icon_velocidade_tempo_parado));
        assertEquals(R.drawable.ignicao_desligado, icone(desligado, R.id.imageIginicao));
        assertEquals("Garagem Batel", texto(desligado, R.id.tvLocalizacaoCard));
        // The block icon is INVISIBLE rather than GONE for this vehicle, so it keeps its space on
        // the card.
        assertEquals(View.INVISIBLE, desligado.findViewById(R.id.imageBloqueio).getVisibility());
        assertEquals(R.drawable.atuador2, icone(desligado, R.id.imageAtuador2));

        View ligadoParado = cartao(main, "QWE5T67");
        assertEquals("Fiat Strada", texto(ligadoParado, R.id.tvDadosVeiculoCard));
        assertEquals("2 h 34 min", texto(ligadoParado, R.id.tvVelocidadeTempoParadoCard));
        assertEquals(R.drawable.ignicao_ligado_parado, icone(ligadoParado, R.id.imageIginicao));
        assertEquals(R.drawable.gprs_off, icone(ligadoParado, R.id.imageGPRS));
        assertEquals(View.INVISIBLE, ligadoParado.findViewById(R.id.tvCorVeiculoCard).getVisibility());
        assertEquals(View.INVISIBLE, ligadoParado.findViewById(R.id.imageAtuador2).getVisibility());

        // When a battery level exists it is appended to the KM line, here with zero kilometres and
        // hours.
        assertEquals("KM: 0 H: 0,00 Bat: 64%", texto(cartao(main, "MNB7U89"), R.id.tvKMCard));
        // The outdated button appears only on HJK9I01, the single outdated vehicle the login alert
        // counts.
        assertEquals(View.VISIBLE, cartao(main, "HJK9I01").findViewById(R.id.btnVeiculoDesatualizado).getVisibility());
    }

    @Test
    public void pesquisaFiltraPorPlacaMarcaModeloCondutorERotuloETextoVazioMostraTodos() {
        MainActivity main = entrar(LOGIN, SENHA);
        SearchView pesquisa = (SearchView) menuSuperior(main).findItem(R.id.menu_superior_pesquisar).getActionView();
        // placa, marca, modelo, condutor e rótulo
        String[][] casos = {{"ayk", "AYK3F21"}, {"scania", "HJK9I01"}, {"sprinter", "BEE4R22"},
                {"juliana", "MNB7U89"}, {"cavalo", "AYK3F21", "HJK9I01"}};
        for (String[] caso : casos) {
            pesquisa.setQuery(caso[0], false);
            // The plates expected for each query are the rest of its row. For "cavalo" that is
            // [AYK3F21, HJK9I01]. The test polls rather than checking once.
            List<String> esperadas = List.of(caso).subList(1, caso.length);
            esperar(() -> placas(main).equals(esperadas));
        }
        // An empty query brings back all five cards.
        pesquisa.setQuery("", false);
        esperar(() -> placas(main).size() == 5);
    }

    @Test
    public void bloquearEDesbloquearMostramARespostaEONovoEstadoNaProximaAtualizacao() {
        MainActivity main = entrar(LOGIN, SENHA);
        androidx.appcompat.app.AlertDialog senha = abrirPopup(main, "AYK3F21", R.id.imageBloqueio);
        Button bloquear = senha.getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button's label follows the current state: an unlocked vehicle offers
        // BLOQUEAR.
        assertEquals("BLOQUEAR", bloquear.getText().toString());
        ((EditText) senha.findViewById(R.id.etSenha)).setText("4321");
        clicar(bloquear);
        // A toast shows right away while the command is sent, and the server's answer arrives
        // later as a snackbar.
        assertEquals("Enviando BLOQUEAR ...", ShadowToast.getTextOfLatestToast());
        esperarSnackbar(main, "Comando de bloqueio enviado ao veículo AYK3F21.");
        // The card's icon changes only after the list is refreshed, so refreshes are forced until
        // the locked icon shows. The list must still hold five cards afterwards.
        proximaAtualizacao(main, () -> icone(cartao(main, "AYK3F21"), R.id.imageBloqueio) == R.drawable.bloqueado);
        assertEquals(5, placas(main).size());
        // The snackbar is dismissed and the test waits for it to go, so the next snackbar found
        // belongs to the next command.
        clicar(main.findViewById(R.id.snackbar_action));   // OK fecha a resposta
        esperar(() -> main.findViewById(R.id.snackbar_text) == null);

        senha = abrirPopup(main, "AYK3F21", R.id.imageBloqueio);
        assertEquals("DESBLOQUEAR", senha.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ((EditText) senha.findViewById(R.id.etSenha)).setText("4321");
        clicar(senha.getButton(DialogInterface.BUTTON_POSITIVE));
        esperarSnackbar(main, "Comando de desbloqueio enviado ao veículo AYK3F21.");
        proximaAtualizacao(main, () -> icone(cartao(main, "AYK3F21"), R.id.imageBloqueio) == R.drawable.desbloqueado);
    }

    @Test
    public void bloqueioSemSenhaPedeASenhaESenhaErradaTrazARecusaDoServidor() {
        MainActivity main = entrar(LOGIN, SENHA);
        androidx.appcompat.app.AlertDialog senha = abrirPopup(main, "AYK3F21", R.id.imageBloqueio);
        clicar(senha.getButton(DialogInterface.BUTTON_POSITIVE));
        // An empty password is refused locally with a toast, and no snackbar is awaited.
        assertEquals(contexto.getString(R.string.mensagem_informar_senha_bloqueio), ShadowToast.getTextOfLatestToast());

        senha = abrirPopup(main, "AYK3F21", R.id.imageBloqueio);
        ((EditText) senha.findViewById(R.id.etSenha)).setText("0000");
        clicar(senha.getButton(DialogInterface.BUTTON_POSITIVE));
        // A wrong password reaches the server, and its refusal comes back as the snackbar text.
        esperarSnackbar(main, "Senha de contato inválida. Comando não enviado.");
    }

    @Test
    public void atuadoresDoMaxtrackMTCVaoInvertidosEOsIconesSeguemOServidor() {
        MainActivity main = entrar(LOGIN, SENHA);
        // On BEE4R22 the neutral button drives actuator 1 and the positive button actuator 2.
        // After a refresh actuator 1 shows active and actuator 2 inactive.
        clicar(abrirPopup(main, "BEE4R22", R.id.imageAtuador1).getButton(DialogInterface.BUTTON_NEUTRAL));
        assertEquals("Acionando atuador 1 ...", ShadowToast.getTextOfLatestToast());
        esperarSnackbar(main, "Comando enviado ao veículo BEE4R22: atuador 1 acionado.");
        clicar(abrirPopup(main, "BEE4R22", R.id.imageAtuador2).getButton(DialogInterface.BUTTON_POSITIVE));
        esperarSnackbar(main, "Comando enviado ao veículo BEE4R22: atuador 2 desacionado.");
        proximaAtualizacao(main, () -> icone(cartao(main, "BEE4R22"), R.id.imageAtuador1) == R.drawable.atuador1
                && icone(cartao(main, "BEE4R22"), R.id.imageAtuador2) == R.drawable.atuador2_inativo);
    }

    @Test
    public void atuadorDeOutrosModulosNaoEInvertido() {
        MainActivity main = entrar(LOGIN, SENHA);
        clicar(abrirPopup(main, "AYK3F21", R.id.imageAtuador1).getButton(DialogInterface.BUTTON_NEUTRAL));
        esperarSnackbar(main, "Comando enviado ao veículo AYK3F21: atuador 1 acionado.");
        proximaAtualizacao(main, () -> icone(cartao(main, "AYK3F21"), R.id.imageAtuador1) == R.drawable.atuador1);
        clicar(main.findViewById(R.id.snackbar_action));
        esperar(() -> main.findViewById(R.id.snackbar_text) == null);

        // uma resposta que não se lê (aqui, a página de erro do servidor) também é avisada
        Constantes.ENDERECO_SERVIDOR = servidor.getEnderecoServidor() + "/naoExiste";
        clicar(abrirPopup(main, "AYK3F21", R.id.imageAtuador1).getButton(DialogInterface.BUTTON_NEUTRAL));
        esperarSnackbar(main, "Sem conexão com o servidor");
    }

    @Test
    public void ancoragemEAlertaDeIgnicaoMostramARespostaEViramOEstado() {
        MainActivity main = entrar(LOGIN, SENHA);
        // compound drawable index 2 is the right-hand icon. The second quick tap is refused with a
        // toast while the first request is pending, and the icon flips at once, before the
        // confirmation toast arrives.
        Button ancoragem = cartao(main, "AYK3F21").findViewById(R.id.btnAncoragem);
        assertEquals(R.drawable.circulo_desligado, iconeDireita(ancoragem));
        ancoragem.performClick();
        ancoragem.performClick();
        assertEquals("Aguarde finalizar a solicitação de alteração de ancoragem.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.circulo_ligado, iconeDireita(ancoragem));
        esperarToast("Ancoragem ligada para o veículo AYK3F21.");

        // The ignition alert starts switched on for this vehicle and follows the same rules: a
        // repeat tap is refused, the icon flips at once, and a toast confirms.
        Button alerta = cartao(main, "AYK3F21").findViewById(R.id.btnAvisoVeiculoLigado);
        assertEquals(R.drawable.circulo_ligado, iconeDireita(alerta));
        alerta.performClick();
        alerta.performClick();
        assertEquals("Aguarde finalizar a solicitação de alteração de alerta de ignição.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.circulo_desligado, iconeDireita(alerta));
        esperarToast("Alerta de ignição ligada desativado para o veículo AYK3F21.");
    }

    @Test
    public void compartilharERotasPeloWazeOuGoogleMapsEscolhidoNoMenuEGuardado() {
        MainActivity main = entrar(LOGIN, SENHA);
        clicar(cartao(main, "AYK3F21").findViewById(R.id.imgCompartilhar));
        Intent envio = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        String texto = envio.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text embeds the plate, driver, update time and a Google Maps search link. The
        // comma between the coordinates is URL-encoded as %2C.
        assertTrue(texto, texto.matches("Localização do veículo de placa AYK3F21 do condutor 'Carlos Eduardo Silva' atualizado em "
                + "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d que está em https://www.google.com/maps/search/\\?api=1&query=-25.4700%2C-49.2935"));

        // The base class sets WAZE before each test, so routes first open a Waze navigate link.
        assertEquals("https://www.waze.com/ul?ll=-25.4700%2C-49.2935&navigate=yes", rota(main, "AYK3F21"));
        // After this item runs it is hidden and the Google Maps item shown, and routes now use the
        // Google Maps directions link.
        menuSuperior(main).performIdentifierAction(R.id.menu_superior_directions_waze, 0);
        assertFalse(menuSuperior(main).findItem(R.id.menu_superior_directions_waze).isVisible());
        assertTrue(menuSuperior(main).findItem(R.id.menu_superior_directions_google_maps).isVisible());
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=-25.4700%2C-49.2935&navigate=yes", rota(main, "AYK3F21"));

        // Um novo início do app: entra sozinho (lembrar) e volta com a escolha guardada.
        Constantes.DIRECTIONS = "WAZE";
        MainActivity outra = (MainActivity) abrirProxima(abrirApp());
        assertEquals("GOOGLE_MAPS", Constantes.DIRECTIONS);
        esperar(() -> placas(outra).size() == 5);
        assertTrue(menuSuperior(outra).findItem(R.id.menu_superior_directions_google_maps).isVisible());
    }

    @Test
    public void rotaDeVeiculoSemPosicaoAvisa() {
        MainActivity main = entrar(LOGIN, SENHA);
        // A vehicle with no position gives a toast instead of starting a route intent.
        clicar(cartao(main, "MNB7U89").findViewById(R.id.imgCompartilhar2));
        assertEquals("Veículo sem atualização de localização.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dicasDeIgnicaoEGprsEBotaoDesatualizadoAbreWhatsapp() {
        MainActivity main = entrar(LOGIN, SENHA);
        clicar(cartao(main, "AYK3F21").findViewById(R.id.imageIginicao));
        // Tapping ignition or GPRS icons shows a popup window. dica reads its text, which gives
        // the ignition state with voltage or the GPRS state.
        assertEquals("LIGADO - 27.8 v", dica());
        clicar(cartao(main, "AYK3F21").findViewById(R.id.imageGPRS));
        assertEquals("ON", dica());
        clicar(cartao(main, "QWE5T67").findViewById(R.id.imageGPRS));
        assertEquals("Offline à 2 h 30 min", dica());

        clicar(cartao(main, "HJK9I01").findViewById(R.id.btnVeiculoDesatualizado));
        Intent whatsapp = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        // The outdated button opens WhatsApp with a fixed message ending in the vehicle's plate.
        assertEquals("http://api.whatsapp.com/send?phone=+5541999990101&text=Gostaria de agendar uma verificação do veículo HJK9I01",
                whatsapp.getDataString());
    }

    @Test
    public void semComoAbrirOWhatsappODesatualizadoLigaParaACentral() {
        MainActivity main = entrar(LOGIN, SENHA);
        // Nenhum app abre o link do WhatsApp; só o discador atende
        shadowOf(main.getApplication()).checkActivities(true);
        Intent discar = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + MainActivity.NUMERO_TELEFONE_CENTRAL));
        ResolveInfo discador = new ResolveInfo();
        discador.activityInfo = new ActivityInfo();
        discador.activityInfo.packageName = "discador";
        discador.activityInfo.name = "Discador";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(discar, discador);

        clicar(cartao(main, "HJK9I01").findViewById(R.id.btnVeiculoDesatualizado));
        Intent aberta = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, aberta.getAction());
        assertEquals("tel:(41) 3333-0101", aberta.getDataString());
    }

    // ------------------------------------------------------------------ auxiliares

    private List<String> placas(MainActivity main) {
        // Cards are read one position at a time, because a RecyclerView binds only what is on
        // screen.
        RecyclerView lista = main.findViewById(R.id.lvListaVeiculos);
        List<String> placas = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++) {
            placas.add(texto(mostrar(lista, i), R.id.tvPlacaCard));
        }
        return placas;
    }

    /** Rola a lista até o cartão da placa e o devolve. */
    private View cartao(MainActivity main, String placa) {
        RecyclerView lista = main.findViewById(R.id.lvListaVeiculos);
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++) {
            View cartao = mostrar(lista, i);
            // Returns the first card whose plate matches exactly. Each earlier card is scrolled
            // into view on the way.
            if (texto(cartao, R.id.tvPlacaCard).equals(placa)) {
                return cartao;
            }
        }
        throw new AssertionError("Sem cartão para " + placa);
    }

    private View mostrar(RecyclerView lista, int posicao) {
        // Scrolling lays out the card only when the main looper runs, so the holder is polled for,
        // and esperar idles the looper each round.
        lista.scrollToPosition(posicao);
        RecyclerView.ViewHolder[] cartao = new RecyclerView.ViewHolder[1];
        esperar(() -> (cartao[0] = lista.findViewHolderForAdapterPosition(posicao)) != null);
        return cartao[0].itemView;
    }

    private String texto(View cartao, int id) {
        return ((TextView) cartao.findViewById(id)).getText().toString();
    }

    private int icone(View cartao, int id) {
        // Gives the resource id the icon's drawable was made from, so icons compare as R.drawable
        // ids rather than images.
        return shadowOf(((ImageView) cartao.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int iconeDireita(Button botao) {
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the right-hand
        // icon.
        return shadowOf(botao.getCompoundDrawables()[2]).getCreatedFromResId();
    }

    private void clicar(View view) {
        // performClick returns true only when a click listener ran, so a tap on a view without one
        // fails here.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private androidx.appcompat.app.AlertDialog abrirPopup(MainActivity main, String placa, int icone) {
        clicar(cartao(main, placa).findViewById(icone));
        // The icon's popup is taken as the most recent dialog and cast to the appcompat
        // AlertDialog.
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void esperarSnackbar(MainActivity main, String texto) {
        // textoDe returns "" while no snackbar exists, so the condition stays false until the
        // expected text appears.
        esperar(() -> textoDe(main, R.id.snackbar_text).equals(texto));
    }

    /** Pede atualizações (o que o timer faz) até a condição valer. */
    private void proximaAtualizacao(MainActivity main, BooleanSupplier condicao) {
        // Each poll asks for a refresh, as the timer would, then checks. Since esperar idles the
        // looper before each check, a refresh's result shows up on a later round.
        esperar(() -> {
            main.atualizarListaVeiculos();
            return condicao.getAsBoolean();
        });
    }

    private android.view.Menu menuSuperior(MainActivity main) {
        // The menu comes from the support toolbar found under the appcompat action_bar id.
        return ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    private String rota(MainActivity main, String placa) {
        clicar(cartao(main, placa).findViewById(R.id.imgCompartilhar2));
        // The route link is the data of the next activity the main screen started.
        return shadowOf(main).getNextStartedActivity().getDataString();
    }

    private String dica() {
        // Reads the text of the latest popup window the app showed, taken from the application's
        // shadow.
        return ((TextView) shadowOf((android.app.Application) contexto).getLatestPopupWindow().getContentView()).getText().toString();
    }
}
