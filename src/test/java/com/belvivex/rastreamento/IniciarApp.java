package com.belvivex.rastreamento;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * O comando de início do README (não é um teste): sobe o servidor stand-in, abre o app pela
 * activity de launcher e, com -Dlogin e -Dsenha, entra como um usuário. Grava a tela final em
 * target/tela.png e imprime os textos que estão nela.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IniciarApp extends TesteApp {

    @Test
    public void iniciar() throws Exception {
        System.out.println("Servidor: " + servidor.getEnderecoServidor());
        String login = System.getProperty("login");
        String senha = System.getProperty("senha");
        Activity tela = (login != null && senha != null) ? entrar(login, senha) : abrirApp();

        View raiz = tela.getWindow().getDecorView();
        Bitmap imagem = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagem));
        File arquivo = new File("target/tela.png").getAbsoluteFile();
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("Tela: " + arquivo);
        imprimirTextos(raiz);
    }

    private void imprimirTextos(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimirTextos(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
