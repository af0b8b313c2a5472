package com.belvivex.rastreamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvivex.rastreamento.activity.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

/** Um cliente de plano que não é PRO entra sem a aba Despesas. */
public class DespesasPlanoTest extends TesteApp {

    @Test
    public void clienteDePlanoBasicoNaoTemAbaDespesas() {
        MainActivity main = entrar("11222333000144", "basico789");
        BottomNavigationView navegacao = main.findViewById(R.id.navigation);
        Menu abas = navegacao.getMenu();
        assertNull(abas.findItem(R.id.navigation_despesas));
        assertEquals(4, abas.size());
        // as outras abas seguem no lugar: o badge dos avisos conta o único aviso desse cliente
        TextView badgeAvisos = ((ViewGroup) navegacao.getChildAt(0)).getChildAt(3).findViewById(R.id.notifications_badge);
        esperar(() -> "1".equals(badgeAvisos.getText().toString()));
    }
}
