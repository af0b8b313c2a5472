package com.belvivex.rastreamento.fachada;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;

public class HTTPFachada {

    // Um único cliente para todas as tarefas: o pool de conexões aceita chamadas simultâneas e o
    // cookie de sessão recebido no login segue em todas as chamadas seguintes.
    private static HttpClient httpClient;

    public static boolean isConectado(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = HttpClients.createDefault();
        }
        return httpClient;
    }
}
