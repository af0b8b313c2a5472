package com.belvivex.rastreamento;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;


import com.belvivex.rastreamento.activity.LoginActivity;
import com.belvivex.rastreamento.activity.MainActivity;
import com.belvivex.rastreamento.fachada.HTTPFachada;
import com.belvivex.rastreamento.util.Constantes;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import servidor.ServidorRastreamento;

/**
 * Base dos testes: cada teste é um novo início do app (estado estático do processo zerado) contra
 * um ServidorRastreamento novo numa porta livre, para onde apontam as duas Constantes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteApp {

    // Cliente PRO com cinco veículos (stubs/servidor/dados.txt)
    protected static final String LOGIN = "12345678000190";
    protected static final String SENHA = "frota123";

    protected ServidorRastreamento servidor;
    protected final Context contexto = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> telas = new ArrayList<>();

    @Before
    public void iniciarServidor() throws Exception {
        servidor = ServidorRastreamento.iniciar("stubs/servidor/dados.txt", Integer.getInteger("servidor.porta", 0));
        Constantes.ENDERECO_SERVIDOR = servidor.getEnderecoServidor();
        Constantes.ENDERECO_SERVIDOR_NOMINATIM = servidor.getEnderecoNominatim();
        Constantes.DIRECTIONS = "WAZE";
        Constantes.TEMPO_PARADA_RESUMO_PERCURSO_EM_MILISEGUNDOS = Constantes.TEMPO_5_MINUTOS_EM_MILISEGUNDOS;
        zerarEstatico(MainActivity.class, "isRegistradoNoFirebase", false);
        zerarEstatico(HTTPFachada.class, "httpClient", null);
        FirebaseMessaging.getInstance().deleteToken();
    }

    @After
    public void pararServidor() {
        for (ActivityController<?> tela : telas) {
            try {
                tela.pause().stop().destroy();
            } catch (RuntimeException e) {
                // a tela já tinha sido fechada pelo próprio app
            }
        }
        servidor.parar();
    }

    private static void zerarEstatico(Class<?> classe, String campo, Object valor) throws Exception {
        Field f = classe.getDeclaredField(campo);
        f.setAccessible(true);
        f.set(null, valor);
    }

    /** Abre a activity de launcher do manifest, como o aparelho faz. */
    protected LoginActivity abrirApp() {
        Intent intent = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
        return (LoginActivity) abrir(intent);
    }

    protected Activity abrir(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> classe = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> tela = Robolectric.buildActivity(classe, intent).setup();
            telas.add(tela);
            return tela.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Fecha a tela como o sistema faz quando o usuário sai dela. */
    protected void fechar(Activity activity) {
        for (ActivityController<?> tela : telas) {
            if (tela.get() == activity) {
                tela.pause().stop().destroy();
                telas.remove(tela);
                return;
            }
        }
    }

    /** Abre a próxima tela que a activity pediu para abrir. */
    protected Activity abrirProxima(Activity origem) {
        return abrir(proximaTela(origem));
    }

    /** O pedido da próxima tela que a activity quis abrir. */
    protected Intent proximaTela(Activity origem) {
        Intent[] proxima = new Intent[1];
        // pula o pedido de permissões, que não é uma tela do app
        esperar(() -> (proxima[0] = shadowOf(origem).getNextStartedActivity()) != null && proxima[0].getComponent() != null);
        return proxima[0];
    }

    /** Digita login e senha na tela de login, toca Entrar e abre a tela principal. */
    protected MainActivity entrar(String login, String senha) {
        LoginActivity loginActivity = abrirApp();
        digitar(loginActivity, R.id.input_login, login);
        digitar(loginActivity, R.id.input_senha, senha);
        clicar(loginActivity, R.id.btn_login);
        MainActivity main = (MainActivity) abrirProxima(loginActivity);
        esperar(() -> textoDe(main, R.id.notifications_badge).length() > 0);
        return main;
    }

    protected void digitar(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    protected void clicar(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String textoDe(Activity activity, int id) {
        View v = activity.findViewById(id);
        return v == null ? "" : ((android.widget.TextView) v).getText().toString();
    }

    /** Roda a fila principal até a condição valer (as tarefas do app rodam em outras threads). */
    protected void esperar(BooleanSupplier condicao) {
        long limite = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("A condição esperada não aconteceu");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void esperarToast(String texto) {
        esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }
}
