/*
 * End-to-end tests of the Despesas tab against the test server: the new-expense form on the first
 * inner tab and the recent-expenses list on the second. They cover which fuel field each expense
 * type shows, the order of validation messages, saving with the trip the server associates, the
 * date and time pickers, and a lost network. They also cover an unreadable server reply, which
 * sends the user to login, and reloading the list when its tab is selected again. Helpers switch
 * tabs, pick a type, press Gravar and capture the toast, read a card's texts, and post directly to
 * the server as another device would.
 */
package com.belvivex.rastreamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvivex.rastreamento.activity.LoginActivity;
import com.belvivex.rastreamento.activity.MainActivity;
import com.belvivex.rastreamento.util.Constantes;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** A aba Despesas, com o formulário de nova despesa (aba 1) e a lista (aba 2). */
public class DespesasTest extends TesteApp {

    /**
     * Format of the full dates shown on expense cards and on the date button.
     */
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /**
     * Positions in the expense-type spinner. Position 0 is the card-paid external refuelling that
     * the form starts on.
     */
    private static final int EXTERNO_A_VISTA = 1, INTERNO = 2, INTERNO_CARTAO = 3, ALIMENTACAO = 4;

    private MainActivity main;
    /**
     * The Robolectric shadow of this manager lets a test remove and restore the active network.
     */
    private final ConnectivityManager rede = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Test
    public void novaDespesaValidaEGravadaNoServidorComAViagemEOsCamposSeLimpam() {
        main = entrar(LOGIN, SENHA);
        abrirDespesas();
        Spinner tanques = main.findViewById(R.id.spListaTanqueCombustivel);
        // This customer's server data has two tanks. Waiting on the spinner count ensures they
        // have loaded before the form is used.
        esperar(() -> tanques.getCount() == 2);
        assertEquals("Carlos Eduardo Silva", textoDe(main, R.id.tvNomeMotoristaDespesa));
        // Abastecimento Externo Cartão, o primeiro tipo: pede o combustível, não o tanque
        assertEquals(View.VISIBLE, main.findViewById(R.id.spListaTiposCombustivel).getVisibility());
        assertEquals(View.GONE, tanques.getVisibility());

        // Parallel arrays: each value is typed into the field at the same index.
        int[] campos = {R.id.etNome, R.id.etDescricao, R.id.etQtd, R.id.etValor, R.id.etOdometro, R.id.etNotaFiscal};
        String[] valores = {"Posto Rodovia", "Tanque cheio", "150.5", "890.3", "487400", "12345"};
        for (int i = 0; i < campos.length; i++) {
            digitar(main, campos[i], valores[i]);
        }
        // The toast names the trip the server associated with this vehicle.
        assertEquals("Despesa gravada com sucesso e associada a viagem Viagem 0427 - Curitiba/Ponta Grossa", gravar());
        // Every typed field is emptied after a successful save.
        for (int campo : campos) {
            assertEquals("", textoDe(main, campo));
        }

        RecyclerView lista = abrirLista();
        // Three existing expenses plus the new one, which appears first.
        esperar(() -> lista.getAdapter().getItemCount() == 4);
        // No date or time was chosen, so the expense uses today's date at 00:00. Quantity and
        // value come back in pt-BR format.
        assertEquals(List.of("AbastecimentoExternoCartao", "Posto Rodovia", "AYK3F21", LocalDate.now().format(DATA) + " 00:00",
                "Qtd: 150,50", "R$ 890,30", "Viagem 0427 - Curitiba/Ponta Grossa"), linha(lista, 0));
    }

    @Test
    public void gravarValidaNaOrdemComUmaMensagemPorCampoEMostraOErroDoServidor() {
        main = entrar(LOGIN, SENHA);
        // Kept so the network can be restored after the offline check.
        NetworkInfo conectado = rede.getActiveNetworkInfo();
        shadowOf(rede).setActiveNetworkInfo(null);   // a aba abre sem rede: os tanques não vêm
        abrirDespesas();
        // Connectivity is checked before any field, so the empty form still reports the lost
        // connection.
        assertEquals("Sem conexão com a Internet", gravar());
        shadowOf(rede).setActiveNetworkInfo(conectado);

        // From here each save reports only the first rule that fails: name, quantity, value, then
        // odometer.
        assertEquals("Informe o nome da despesa", gravar());
        digitar(main, R.id.etNome, "Posto Rodovia");
        assertEquals("Informe a quantidade", gravar());
        // Zero counts as filled in. Its value is only rejected after the type-specific checks
        // pass, as the meal case below shows.
        digitar(main, R.id.etQtd, "0");
        assertEquals("Informe o valor", gravar());
        digitar(main, R.id.etValor, "90");
        assertEquals("Informe o odômetro", gravar());
        // Switching to the other external type keeps the odometer requirement.
        escolherTipo(EXTERNO_A_VISTA);
        assertEquals("Informe o odômetro", gravar());

        escolherTipo(INTERNO);
        assertEquals(View.VISIBLE, main.findViewById(R.id.spListaTanqueCombustivel).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.spListaTiposCombustivel).getVisibility());
        // The internal type shows the tank spinner instead of the fuel list. The tanks never
        // loaded because the tab opened offline.
        assertEquals("Escolha o tanque de combustível", gravar());

        escolherTipo(ALIMENTACAO);
        assertEquals(View.GONE, main.findViewById(R.id.spListaTanqueCombustivel).getVisibility());
        // A meal expense needs neither odometer nor tank, so validation reaches the quantity's
        // value and rejects zero.
        assertEquals("Quantidade inválida: 0", gravar());
        // A failed validation leaves the typed fields in place.
        assertEquals("Posto Rodovia", textoDe(main, R.id.etNome));

        // uma resposta que não se lê leva ao login e fecha o diálogo de espera
        Constantes.ENDERECO_SERVIDOR = servidor.getEnderecoServidor() + "/naoExiste";
        clicar(main, R.id.btnGravar);
        // That failure opens the login screen and dismisses the waiting dialog.
        assertEquals(LoginActivity.class.getName(), proximaTela(main).getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tanqueUnicoDoServidorEDataEHoraEscolhidasNosSeletoresChegamAoServidor() {
        // A second PRO customer, whose data has a single tank.
        main = entrar("98765432100", "senha456");   // cliente PRO com um só tanque
        abrirDespesas();
        Spinner tanques = main.findViewById(R.id.spListaTanqueCombustivel);
        esperar(() -> tanques.getCount() == 1);
        escolherTipo(INTERNO_CARTAO);
        // A single tank is preselected, showing its number and fuel name.
        assertEquals("01 - Diesel S500", ((TextView) tanques.getSelectedView().findViewById(R.id.tvTanqueCombustivelSpinner)).getText().toString());
        ((Spinner) main.findViewById(R.id.spListaVeiculosDespesa)).setSelection(1);
        esperar(() -> textoDe(main, R.id.tvNomeMotoristaDespesa).equals("João Pereira"));

        LocalDate ontem = LocalDate.now().minusDays(1);
        clicar(main, R.id.btnEscolherDataDespesa);
        DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, while LocalDate months run from 1 to 12.
        data.updateDate(ontem.getYear(), ontem.getMonthValue() - 1, ontem.getDayOfMonth());
        data.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        clicar(main, R.id.btnEscolherHoraDespesa);
        TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hora.updateTime(9, 5);
        hora.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both buttons show the chosen values as their labels.
        assertEquals(ontem.format(DATA), textoDe(main, R.id.btnEscolherDataDespesa));
        assertEquals("09:05", textoDe(main, R.id.btnEscolherHoraDespesa));

        digitar(main, R.id.etNome, "Diesel do pátio");
        digitar(main, R.id.etQtd, "80");
        digitar(main, R.id.etValor, "480");
        // No odometer was typed, and this internal card type saves without one.
        assertEquals("Despesa gravada com sucesso e associada a viagem Frete 12 - Curitiba/Lapa", gravar());
        RecyclerView lista = abrirLista();
        // One existing expense for this customer plus the new one.
        esperar(() -> lista.getAdapter().getItemCount() == 2);
        // The card shows yesterday's date and the 09:05 chosen in the pickers, so both values
        // reached the server.
        assertEquals(List.of("AbastecimentoInternoCartao", "Diesel do pátio", "PRT2G34", ontem.format(DATA) + " 09:05",
                "Qtd: 80,00", "R$ 480,00", "Frete 12 - Curitiba/Lapa"), linha(lista, 0));
    }

    @Test
    public void listaDespesasDosUltimos30DiasMaisRecentesPrimeiroComPeriodoEBadge() {
        main = entrar(LOGIN, SENHA);
        abrirDespesas();
        RecyclerView lista = abrirLista();
        // The three server-side expenses for this customer within the last 30 days.
        esperar(() -> lista.getAdapter().getItemCount() == 3);
        DateTimeFormatter curta = DateTimeFormatter.ofPattern("dd/MM/yy");
        // Period label running from 30 days ago to today, with two-digit years.
        assertEquals(LocalDate.now().minusDays(30).format(curta) + " à " + LocalDate.now().format(curta),
                textoDe(main, R.id.tvPeriodoPesquisaDespesa));
        // The fifth navigation item's badge shows the same count as the list.
        esperar(() -> "3".equals(badgeDespesas()));
        // Newest first: 1, 4 and 11 days ago. An expense without a trip shows an empty last text.
        assertEquals(List.of("Estacionamento", "Estacionamento Centro", "QWE5T67", dia(-1) + " 09:00",
                "Qtd: 1,00", "R$ 15,00", ""), linha(lista, 0));
        assertEquals(List.of("Alimentacao", "Restaurante Bom Sabor", "BEE4R22", dia(-4) + " 12:15",
                "Qtd: 1,00", "R$ 48,90", "Rota Centro 15"), linha(lista, 1));
        // Large values keep pt-BR grouping: 1250.75 shows as "1.250,75".
        assertEquals(List.of("AbastecimentoExternoCartao", "Posto Graciosa", "AYK3F21", dia(-11) + " 10:30",
                "Qtd: 210,40", "R$ 1.250,75", "Viagem 0419 - Curitiba/Paranaguá"), linha(lista, 2));
    }

    @Test
    public void tocarDeNovoNaAbaDaListaPesquisaDeNovo() throws Exception {
        main = entrar(LOGIN, SENHA);
        abrirDespesas();
        RecyclerView lista = abrirLista();
        esperar(() -> lista.getAdapter().getItemCount() == 3);

        // outro aparelho do mesmo cliente grava uma despesa
        String sessao = post("/ValidarLoginSenhaClienteIphone", "login=" + LOGIN + "&senha=" + SENHA, null)
                .getHeaderField("Set-Cookie").split(";")[0];
        // Midnight of today in epoch milliseconds is what the data parameter carries. The session
        // cookie above comes from a direct login and keeps only the name=value part before the
        // first semicolon.
        long hoje = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        post("/DespesasVeiculosRest", "method=Insert&idVeiculo=104&tipo=Lavagem&nome=Lava%20Jato&quantidade=1&valor=35&data="
                + hoje + "&hora=00:00", sessao);

        // Runs pending main-thread work first, so the loop below can tell when the new search's
        // reply is posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((TabLayout) main.findViewById(R.id.tabs_despesas)).getTabAt(1).select();
        // a lista da tela só muda quando a resposta chega à fila principal
        for (int i = 0; i < 1500 && shadowOf(android.os.Looper.getMainLooper()).isIdle(); i++) {
            // Waits up to 1500 × 20 ms = 30 s while the main looper stays idle, that is, until the
            // search reply is queued on it.
            Thread.sleep(20);
        }
        // Checked before the queued reply is processed. The wait on the next line then sees the
        // fourth expense.
        assertEquals(3, lista.getAdapter().getItemCount());
        esperar(() -> lista.getAdapter().getItemCount() == 4);
        // The newly inserted expense is at the top because it is dated today.
        assertEquals("Lava Jato", linha(lista, 0).get(1));
        // The badge follows the refreshed list.
        esperar(() -> "4".equals(badgeDespesas()));

        // sair do app durante uma pesquisa que falha: não há mais tela de onde abrir o login
        Constantes.ENDERECO_SERVIDOR = servidor.getEnderecoServidor() + "/naoExiste";
        ((TabLayout) main.findViewById(R.id.tabs_despesas)).getTabAt(1).select();
        // The activity is closed while the failing search is still running.
        fechar(main);
        // Gives the reply time to arrive after the screen is gone. Idling the looper then runs its
        // handling, and the test only requires that nothing throws.
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void abrirDespesas() {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_despesas);
        // The save button exists only after the expenses fragment has inflated its form.
        esperar(() -> main.findViewById(R.id.btnGravar) != null);
    }

    private RecyclerView abrirLista() {
        ((TabLayout) main.findViewById(R.id.tabs_despesas)).getTabAt(1).select();
        // Runs the tab switch so the list view is present before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.findViewById(R.id.lvListaDespesas);
    }

    private void escolherTipo(int posicao) {
        ((Spinner) main.findViewById(R.id.spListaTiposDespesa)).setSelection(posicao);
        // Runs the selection callback that shows or hides the fuel and tank spinners.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Toca Gravar e devolve o texto do toast que vem em resposta. */
    private String gravar() {
        // Cleared so a toast from an earlier save is not returned.
        ShadowToast.reset();
        clicar(main, R.id.btnGravar);
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private String badgeDespesas() {
        ViewGroup itens = (ViewGroup) ((BottomNavigationView) main.findViewById(R.id.navigation)).getChildAt(0);
        TextView badge = itens.getChildAt(4).findViewById(R.id.notifications_badge);
        // Returns an empty string when that item has no badge view.
        return badge == null ? "" : badge.getText().toString();
    }

    private String dia(int dias) {
        return LocalDate.now().plusDays(dias).format(DATA);
    }

    /** Os textos do cartão da despesa nessa posição da lista, na ordem da tela. */
    private List<String> linha(RecyclerView lista, int posicao) {
        // Scrolls first so the position has a bound holder.
        lista.scrollToPosition(posicao);
        esperar(() -> lista.findViewHolderForAdapterPosition(posicao) != null);
        // The card's first child holds its text views in screen order: type, name, plate, date and
        // time, quantity, value, trip.
        ViewGroup campos = (ViewGroup) ((ViewGroup) lista.findViewHolderForAdapterPosition(posicao).itemView).getChildAt(0);
        List<String> textos = new ArrayList<>();
        for (int i = 0; i < campos.getChildCount(); i++) {
            textos.add(((TextView) campos.getChildAt(i)).getText().toString());
        }
        return textos;
    }

    private HttpURLConnection post(String caminho, String corpo, String sessao) throws Exception {
        HttpURLConnection conexao = (HttpURLConnection) new URL(servidor.getEnderecoServidor() + caminho).openConnection();
        // Enabling output makes HttpURLConnection send a POST. The body is written as UTF-8 form
        // text.
        conexao.setDoOutput(true);
        // Without a session the request carries no cookie, as with the login call.
        if (sessao != null) {
            conexao.setRequestProperty("Cookie", sessao);
        }
        conexao.getOutputStream().write(corpo.getBytes(StandardCharsets.UTF_8));
        // Any status other than 200 fails the test before the caller uses the response.
        assertEquals(200, conexao.getResponseCode());
        return conexao;
    }
}
