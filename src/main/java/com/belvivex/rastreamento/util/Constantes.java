/*
 * Holds app-wide keys, timeouts and addresses as public static fields. Every field except the two
 * final ones is mutable, and the vehicle list menu changes DIRECTIONS at runtime and saves it to
 * preferences.
 */
package com.belvivex.rastreamento.util;

public class Constantes {

	public static String SAIR_MANUAL = "BTN_CLICK_SAIR";
	public static String ORIGEM_LOGOFF = "ORIGEM_LOG_OFF";
	
	/**
	 * 300000 ms is 5 minutes, the same value as TEMPO_5_MINUTOS_EM_MILISEGUNDOS (5 × 60 × 1000).
	 */
	public static long TEMPO_PARADA_RESUMO_PERCURSO_EM_MILISEGUNDOS = 300000;

	// Tempo em milisegundos igual a 5 minutos
	public static final long TEMPO_5_MINUTOS_EM_MILISEGUNDOS = 5 * 60 * 1000;

	public static final String FIREBASE_TOKEN = "firebase token";

	public static String ENDERECO_SERVIDOR = "http://tracking-server.example/GPSCorporativo";

	public static String ENDERECO_SERVIDOR_NOMINATIM = "http://geocoder.example/nominatim/reverse?format=json";

	public static String DADOS_OFFLINE_CPFCNPJ_CLIENTE = "CPFCNPJ_CLIENTE";
	public static String DADOS_OFFLINE_ID_CLIENTE = "ID_CLIENTE";
	public static String DADOS_OFFLINE_VERSAO_PLATAFORMA_CLIENTE = "VERSAO_PLATAFORMA_CLIENTE";

	public static String DADOS_OFFLINE_WHATSAPP_CENTRAL = "+555550100000";
	public static String DADOS_OFFLINE_TELEFONE_CENTRAL = "5550100000";

	public static String DIRECTIONS = "WAZE";
}
