/*
 * Smoke tests built on TesteApp. The launcher must show the login screen with its version label.
 * After logging in, each of the five bottom-navigation tabs must load a fragment that reaches the
 * resumed state.
 */
package com.belvivex.rastreamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.fragment.app.Fragment;

import com.belvivex.rastreamento.activity.LoginActivity;
import com.belvivex.rastreamento.activity.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

public class AppTest extends TesteApp {

    @Test
    public void launcherMostraTelaDeLoginComAVersao() {
        LoginActivity login = abrirApp();
        // The expected text includes the version number, so it must match the app's configured
        // version.
        assertEquals("Versão: 3.1.3", textoDe(login, R.id.tv_versao));
    }

    @Test
    public void telaPrincipalAbreCadaAbaDaNavegacao() {
        MainActivity main = entrar(LOGIN, SENHA);
        BottomNavigationView navegacao = main.findViewById(R.id.navigation);
        int[] abas = {R.id.navigation_mapa, R.id.navigation_percurso, R.id.navigation_avisos,
                R.id.navigation_despesas, R.id.navigation_veiculos};
        for (int aba : abas) {
            navegacao.setSelectedItemId(aba);
            // Waits until the fragment placed for this tab has resumed. The next line reads the
            // same container after that.
            esperar(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).isResumed());
            Fragment atual = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            assertFalse(atual.isDetached());
        }
    }
}
