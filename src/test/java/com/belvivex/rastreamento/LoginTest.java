/*
 * Exercises the login screen, the forgotten-password screen, the push-notification service and the
 * main screen's connection icons against the server held in servidor. Each test starts from
 * abrirApp or entrar, fills fields with digitar, taps with clicar, and follows each started
 * activity with abrirProxima. Results that arrive asynchronously are checked through esperar or
 * esperarToast instead of plain asserts. The private helpers share the same pieces: tentar fills
 * both login fields and presses the button, erroDe reads a field's error, and rede and
 * preferencias return the connectivity service and the DadosLogin preferences that several tests
 * change partway through.
 */
package com.belvivex.rastreamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.belvivex.rastreamento.activity.EsqueciMinhaSenhaActivity;
import com.belvivex.rastreamento.activity.LoginActivity;
import com.belvivex.rastreamento.activity.MainActivity;
import com.belvivex.rastreamento.util.Constantes;
import com.belvivex.rastreamento.util.MyFirebaseMessagingService;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/** Login, lembrar-me e sair, esqueci minha senha, notificações e conexão. */
public class LoginTest extends TesteApp {

    /**
     * Address sent by the forgotten-password test; the expected success toast embeds it, so the
     * two change together.
     */
    private static final String EMAIL = "contato@araucaria.exemplo.com.br";
    /**
     * Compared with assertEquals against the toast, so every character and accent must match what
     * the app shows when the icon is tapped offline.
     */
    private static final String SEM_INTERNET = "Sem conexao com a Internet. Os dados dos veículos podem estar desatualizados.";

    @Test
    public void entrarAbreATelaPrincipalComOsDadosDoCliente() {
        LoginActivity login = abrirApp();
        // After a successful login, abrirProxima returns the activity it started, and the cast
        // fails unless that activity is MainActivity.
        tentar(login, LOGIN, SENHA);

        MainActivity main = (MainActivity) abrirProxima(login);
        assertTrue(login.isFinishing());
        Intent dados = main.getIntent();
        assertEquals("12345678000190", dados.getStringExtra(Constantes.DADOS_OFFLINE_CPFCNPJ_CLIENTE));
        assertEquals("PRO", dados.getStringExtra(Constantes.DADOS_OFFLINE_VERSAO_PLATAFORMA_CLIENTE));
        assertEquals("(41) 3333-0101", dados.getStringExtra(Constantes.DADOS_OFFLINE_TELEFONE_CENTRAL));
        assertEquals("+5541999990101", dados.getStringExtra(Constantes.DADOS_OFFLINE_WHATSAPP_CENTRAL));
        // The badge count is filled in after the screen opens, so it is polled rather than
        // asserted at once.
        esperar(() -> "5".equals(textoDe(main, R.id.notifications_badge)));
    }

    @Test
    public void loginMostraAMensagemDeCadaErro() {
        LoginActivity login = abrirApp();
        String loginInvalido = contexto.getString(R.string.error_login_obrigatorio);
        // An empty login and the four-character "1234" get the same login-required error, and a
        // one-letter password gets the password-required error; these are set before any reply, so
        // direct asserts work.
        tentar(login, "", SENHA);
        assertEquals(loginInvalido, erroDe(login, R.id.input_login));
        tentar(login, "1234", SENHA);
        assertEquals(loginInvalido, erroDe(login, R.id.input_login));
        tentar(login, LOGIN, "f");
        assertEquals(contexto.getString(R.string.error_senha_obrigatorio), erroDe(login, R.id.input_senha));

        // A well-formed but wrong password only fails once the server answers, so the error is
        // awaited, and the login screen must stay open.
        tentar(login, LOGIN, "errada");
        esperar(() -> contexto.getString(R.string.error_incorrect_password).equals(erroDe(login, R.id.input_senha)));
        assertFalse(login.isFinishing());
    }

    @Test
    public void semServidorOuSemRedeOLoginAvisa() {
        LoginActivity login = abrirApp();
        // With the server stopped but the network still active, the failure shows as the no-server
        // error on the password field.
        servidor.parar();
        tentar(login, LOGIN, SENHA);
        esperar(() -> contexto.getString(R.string.sem_conexao_servidor).equals(erroDe(login, R.id.input_senha)));

        // With no active network at all, the message moves to a toast instead of a field error.
        shadowOf(rede()).setActiveNetworkInfo(null);
        tentar(login, LOGIN, SENHA);
        assertEquals(contexto.getString(R.string.mensagem_sem_conexao), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void lembrarMeEntraSozinhoNoProximoInicioESairEsqueceOPar() {
        // The settings are stored before entrar, and commit writes them synchronously, so after
        // login the static Constantes fields can be checked against them; the stored string
        // "600000" must come back as the int 600000.
        preferencias().edit().putString(contexto.getString(R.string.tempo_parada_novo_trecho_stored), "600000")
                .putString(contexto.getString(R.string.config_menu_superior_directions), "GOOGLE_MAPS").commit();
        entrar(LOGIN, SENHA);
        assertEquals(600000, Constantes.TEMPO_PARADA_RESUMO_PERCURSO_EM_MILISEGUNDOS);
        assertEquals("GOOGLE_MAPS", Constantes.DIRECTIONS);

        // o próximo início entra sozinho com o par guardado
        LoginActivity segundoInicio = abrirApp();
        // A second start with the pair already stored goes straight on to MainActivity with
        // nothing typed.
        MainActivity main = (MainActivity) abrirProxima(segundoInicio);

        // Logout runs through the options menu item; the LoginActivity it opens must carry
        // SAIR_MANUAL, show empty fields, and find no stored login in DadosLogin.
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.menu_superior_sair, 0));
        LoginActivity login = (LoginActivity) abrirProxima(main);
        assertTrue(main.isFinishing());
        assertTrue(login.getIntent().getBooleanExtra(Constantes.SAIR_MANUAL, false));
        assertEquals("", textoDe(login, R.id.input_login));
        assertEquals("", textoDe(login, R.id.input_senha));
        assertNull(preferencias().getString(contexto.getString(R.string.login_stored), null));
    }

    @Test
    public void esqueciMinhaSenhaMostraAMensagemDoServidor() throws InterruptedException {
        EsqueciMinhaSenhaActivity esqueci = abrirEsqueciMinhaSenha();
        digitar(esqueci, R.id.input_login, LOGIN);
        digitar(esqueci, R.id.input_email, EMAIL);
        clicar(esqueci, R.id.btn_lembrar_senha);
        esperarToast("Sua senha foi enviada para o e-mail " + EMAIL + ".");

        // o cliente HTTP só revalida a conexão guardada depois de 2 s parada
        servidor.parar();
        // Sleeping 2.5 s leaves half a second past the 2 s idle window, so the second request does
        // not reuse the old connection and reports the stopped server.
        Thread.sleep(2500);
        clicar(esqueci, R.id.btn_lembrar_senha);
        esperarToast(contexto.getString(R.string.sem_conexao_servidor));
    }

    @Test
    public void esqueciMinhaSenhaValidaOsCamposEVoltaAoLogin() {
        EsqueciMinhaSenhaActivity esqueci = abrirEsqueciMinhaSenha();
        // A ten-digit login and an address with nothing after the @ both fail their checks, and
        // both errors appear from one click.
        digitar(esqueci, R.id.input_login, "1234567890");
        digitar(esqueci, R.id.input_email, "contato@");
        clicar(esqueci, R.id.btn_lembrar_senha);
        assertEquals(contexto.getString(R.string.error_login_obrigatorio), erroDe(esqueci, R.id.input_login));
        assertEquals(contexto.getString(R.string.error_email_obrigatorio), erroDe(esqueci, R.id.input_email));

        digitar(esqueci, R.id.input_login, LOGIN);
        // Both formats are valid here, so the request reaches the server, which answers that this
        // e-mail does not belong to LOGIN.
        digitar(esqueci, R.id.input_email, "outro@exemplo.com.br");
        clicar(esqueci, R.id.btn_lembrar_senha);
        esperarToast("Login e e-mail não conferem. Verifique os dados informados.");

        clicar(esqueci, R.id.btn_voltar);
        assertTrue(abrirProxima(esqueci) instanceof LoginActivity);
        assertTrue(esqueci.isFinishing());
    }

    @Test
    public void notificacaoPushMostraTituloETextoEAbreOLogin() {
        abrirApp();
        // setupService builds the service through its lifecycle, so onMessageReceived runs as on a
        // real delivery; the title and message keys are where the notification's title and text
        // come from.
        MyFirebaseMessagingService servico = Robolectric.setupService(MyFirebaseMessagingService.class);
        servico.onMessageReceived(new RemoteMessage(Map.of("title", "Ignição ligada", "message", "AYK3F21 ligou às 07:12")));

        NotificationManager gerenciador = contexto.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(gerenciador).getAllNotifications().size());
        Notification notificacao = shadowOf(gerenciador).getAllNotifications().get(0);
        assertEquals("Ignição ligada", notificacao.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("AYK3F21 ligou às 07:12", notificacao.extras.getString(Notification.EXTRA_TEXT));
        // The notification's channel must exist in the manager, and its content intent must open
        // LoginActivity.
        assertNotNull(gerenciador.getNotificationChannel(notificacao.getChannelId()));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(notificacao.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void topicosDosVeiculosAssinadosACadaLoginEApagadosNaTelaDeLogin() {
        // One topic per vehicle: the client's CPF/CNPJ seen in the first test, an underscore, then
        // 101 to 105.
        Set<String> topicos = Set.of("12345678000190_101", "12345678000190_102", "12345678000190_103",
                "12345678000190_104", "12345678000190_105");
        MainActivity main = entrar(LOGIN, SENHA);
        esperar(() -> FirebaseMessaging.getInstance().getTopics().equals(topicos));

        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.menu_superior_sair, 0));
        LoginActivity login = (LoginActivity) abrirProxima(main);
        // Reaching the login screen after logout must unsubscribe every topic, and logging in
        // again must restore the same five.
        esperar(() -> FirebaseMessaging.getInstance().getTopics().isEmpty());

        tentar(login, LOGIN, SENHA);
        abrirProxima(login);
        esperar(() -> FirebaseMessaging.getInstance().getTopics().equals(topicos));
    }

    @Test
    public void iconeDeConexaoDeCadaTelaMostraOnlineEOffline() {
        MainActivity main = entrar(LOGIN, SENHA);
        BottomNavigationView navegacao = main.findViewById(R.id.navigation);
        // The network info from the start is saved so each pass can restore it after simulating
        // the loss.
        NetworkInfo conectada = rede().getActiveNetworkInfo();
        // aba da navegação, ícone de conexão do menu da tela, aba interna (nova despesa / lista)
        int[][] telas = {{R.id.navigation_veiculos, R.id.menu_superior_conexao, -1},
                {R.id.navigation_mapa, R.id.menu_superior_mapa_conexao, -1},
                {R.id.navigation_percurso, R.id.menu_superior_percurso_conexao, -1},
                {R.id.navigation_avisos, R.id.menu_superior_conexao, -1},
                {R.id.navigation_despesas, R.id.menu_superior_despesas_conexao, 0},
                {R.id.navigation_despesas, R.id.menu_superior_despesas_conexao, 1}};
        // Each row holds a navigation tab, that screen's connection menu item, and an expense
        // inner-tab index or -1; the expense screen appears twice so both of its tabs are checked.
        for (int[] tela : telas) {
            navegacao.setSelectedItemId(tela[0]);
            // Idling the main looper runs the fragment change for the chosen tab before its menu
            // is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            if (tela[2] >= 0) {
                ((TabLayout) main.findViewById(R.id.tabs_despesas)).getTabAt(tela[2]).select();
            }
            esperarIcone(main, tela[1], android.R.drawable.presence_online);
            tocarEConferirToast(main, tela[1], "Conectado com a Internet");

            // Clearing the active network turns the icon offline; restoring it at the end of the
            // pass lets the next screen start online.
            shadowOf(rede()).setActiveNetworkInfo(null);
            esperarIcone(main, tela[1], android.R.drawable.presence_offline);
            tocarEConferirToast(main, tela[1], SEM_INTERNET);
            shadowOf(rede()).setActiveNetworkInfo(conectada);
        }
    }

    private void tocarEConferirToast(Activity activity, int id, String texto) {
        // Without the reset, a toast from an earlier tap could satisfy the assert.
        ShadowToast.reset();
        clicar(activity, id);
        assertEquals(texto, ShadowToast.getTextOfLatestToast());
    }

    /** Repete o que o timer da tela principal faz a cada 15 s até o ícone da tela mudar. */
    private void esperarIcone(MainActivity main, int id, int icone) {
        esperar(() -> {
            MenuItem item = shadowOf(main).getOptionsMenu().findItem(id);
            // The item has to be in the options menu and also inflated on screen, which holds only
            // once that screen's menu is showing; the icon is compared by the framework presence
            // drawable it was made from.
            if (item != null && main.findViewById(id) != null && shadowOf(item.getIcon()).getCreatedFromResId() == icone) {
                return true;
            }
            // Each failed check runs the update by hand, so the loop need not wait 15 s for the
            // timer.
            main.atualizarListaVeiculos();
            return false;
        });
    }

    private void tentar(LoginActivity login, String usuario, String senha) {
        digitar(login, R.id.input_login, usuario);
        digitar(login, R.id.input_senha, senha);
        clicar(login, R.id.btn_login);
    }

    private String erroDe(Activity activity, int id) {
        CharSequence erro = ((EditText) activity.findViewById(id)).getError();
        // A missing error becomes null instead of throwing, which keeps the checks inside esperar
        // lambdas from failing early.
        return erro == null ? null : erro.toString();
    }

    private ConnectivityManager rede() {
        return (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private SharedPreferences preferencias() {
        // The logout test reads this file to confirm that the stored login was removed.
        return contexto.getSharedPreferences("DadosLogin", Context.MODE_PRIVATE);
    }

    /** Toca o link "Esqueci minha senha" da tela de login (android:onClick, sem id). */
    private EsqueciMinhaSenhaActivity abrirEsqueciMinhaSenha() {
        LoginActivity login = abrirApp();
        ArrayList<View> links = new ArrayList<>();
        // The link is found by its visible text because it has no id; the first match is the one
        // tapped.
        login.getWindow().getDecorView().findViewsWithText(links, contexto.getString(R.string.lbl_esqueci_senha), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(links.get(0).performClick());
        // Idling runs the click's activity start so abrirProxima can see it.
        shadowOf(Looper.getMainLooper()).idle();
        return (EsqueciMinhaSenhaActivity) abrirProxima(login);
    }
}
