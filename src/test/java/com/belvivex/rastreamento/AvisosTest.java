/*
 * Tests the Avisos tab against the test server reached through TesteApp. After login, the badge
 * and the list must both show four warnings, and each card must show its type icon and texts. A
 * second refresh must not duplicate entries, and the top SearchView filters the list, ignoring
 * case. Helpers open the tab, type a query and wait for a row count, and read each card back as
 * its icon resource id plus its texts, scrolling the RecyclerView so every card gets a view
 * holder.
 */
package com.belvivex.rastreamento;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivex.rastreamento.activity.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Os últimos avisos (AtualizarUltimoAvisosTask) na aba Avisos, com o badge e a pesquisa. */
public class AvisosTest extends TesteApp {

    /**
     * Set by abrirAvisos. lista is assigned inside the wait condition once the view exists.
     */
    private MainActivity main;
    private RecyclerView lista;

    @Test
    public void abaAvisosMostraCadaAvisoComOIconeDoTipoEOBadgeContaTodos() {
        abrirAvisos();
        assertEquals("4", badgeAvisos().getText().toString());
        assertEquals(4, lista.getAdapter().getItemCount());

        // Two of the four warnings belong to this vehicle. Comparing sets makes the check
        // independent of list order.
        pesquisar("AYK3F21", 2);
        assertEquals(Set.of(
                List.of(R.drawable.aviso_excesso_velocidade, "Excesso de Velocidade",
                        "Velocidade de 87 km/h acima do limite de 60 km/h na Avenida do Batel.",
                        "AYK3F21", "Volvo FH 540", ocorrencia("07:33:00"), "Carlos Eduardo Silva"),
                List.of(R.drawable.aviso_ignicao_ligada, "Ignição Ligada", "Ignição ligada no Pátio Araucária.",
                        "AYK3F21", "Volvo FH 540", ocorrencia("07:12:00"), "Carlos Eduardo Silva")), linhas());
    }

    @Test
    public void novaAtualizacaoNaoRepeteAvisosEAPesquisaFiltraPorCondutorDescricaoETitulo() {
        abrirAvisos();
        TextView badge = badgeAvisos();
        // Cleared so the wait below only passes once the refresh writes the count again.
        badge.setText("");
        main.atualizarListaVeiculos();   // o que o timer de MainActivity chama a cada 15 s
        esperar(() -> badge.getText().length() > 0);
        // Still four after a second fetch of the same warnings, so warnings already known are not
        // added twice.
        assertEquals("4", badge.getText().toString());
        assertEquals(4, lista.getAdapter().getItemCount());

        // A lower-case query finds the driver, so matching ignores case.
        pesquisar("ana paula", 2);
        assertEquals(Set.of("BEE4R22"), coluna(3));
        pesquisar("excesso de", 1);
        assertEquals(Set.of("Excesso de Velocidade"), coluna(1));
        // An empty query brings back the full list.
        pesquisar("", 4);
        // Upper-case text with an accent still matches one warning, the one shown with the
        // virtual-fence icon.
        pesquisar("REGIÃO CENTRAL", 1);
        assertEquals(Set.of(R.drawable.aviso_cerca_virtual), coluna(0));
    }

    private void abrirAvisos() {
        main = entrar(LOGIN, SENHA);
        // Waits for the first warnings update to set the badge before switching tabs.
        esperar(() -> badgeAvisos().getText().length() > 0);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_avisos);
        // The assignment inside the condition keeps the RecyclerView for the other helpers once it
        // exists and shows a card.
        esperar(() -> (lista = main.findViewById(R.id.lvListaAvisos)) != null && lista.getChildCount() > 0);
    }

    private TextView badgeAvisos() {
        ViewGroup itens = (ViewGroup) ((BottomNavigationView) main.findViewById(R.id.navigation)).getChildAt(0);
        // Fourth item view of the navigation's menu view. DespesasTest reads index 4 for the
        // expenses badge.
        return itens.getChildAt(3).findViewById(R.id.notifications_badge);
    }

    /** Digita na SearchView do menu do topo e espera a lista ficar com tantas linhas. */
    private void pesquisar(String texto, int linhas) {
        ((SearchView) main.findViewById(R.id.menu_superior_pesquisar)).setQuery(texto, false);
        // The filter may be applied after the query is set, so the helper waits for the adapter
        // count instead of checking it at once.
        esperar(() -> lista.getAdapter().getItemCount() == linhas);
    }

    /** A data e hora que o servidor dá ao aviso: hoje, ou ontem se a hora ainda não chegou. */
    private String ocorrencia(String hora) {
        LocalDateTime agora = LocalDateTime.now();
        LocalDateTime quando = agora.toLocalDate().atTime(LocalTime.parse(hora));
        // Worked example: at 06:00, today at 07:33:00 is still after now, so the expected text
        // carries yesterday's date. At 08:00 it would carry today's date.
        return (quando.isAfter(agora) ? quando.minusDays(1) : quando).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
    }

    /** Cada linha da lista: o ícone e os textos do cartão, na ordem da tela. */
    private Set<List<Object>> linhas() {
        Set<List<Object>> linhas = new HashSet<>();
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++) {
            int posicao = i;
            // Scrolling makes the RecyclerView bind a holder for positions off screen. Without it,
            // findViewHolderForAdapterPosition returns null.
            lista.scrollToPosition(posicao);
            esperar(() -> lista.findViewHolderForAdapterPosition(posicao) != null);
            View cartao = lista.findViewHolderForAdapterPosition(posicao).itemView;
            List<Object> linha = new ArrayList<>();
            // The Robolectric shadow reports the resource id the drawable was loaded from, which
            // the tests compare with R.drawable constants.
            linha.add(shadowOf(((ImageView) cartao.findViewById(R.id.imageIginicao)).getDrawable()).getCreatedFromResId());
            // Card layout: the second child of the card's first child holds the text views, in
            // screen order.
            ViewGroup campos = (ViewGroup) ((ViewGroup) ((ViewGroup) cartao).getChildAt(0)).getChildAt(1);
            for (int c = 0; c < campos.getChildCount(); c++) {
                linha.add(((TextView) campos.getChildAt(c)).getText().toString());
            }
            // Because this is a set, identical cards would collapse into one, so counts are
            // checked separately through the adapter.
            linhas.add(linha);
        }
        return linhas;
    }

    private Set<Object> coluna(int indice) {
        Set<Object> valores = new HashSet<>();
        // Re-reads every card, scrolling the list, and keeps one column: index 0 is the icon, 1
        // the title, 3 the plate.
        linhas().forEach(linha -> valores.add(linha.get(indice)));
        return valores;
    }
}
