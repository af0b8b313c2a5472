/*
 * Immutable expense record, filled once through the constructor. Amounts are kept as text and
 * formatted for display through Util.formatarNumero. The quantity has no raw getter, only the
 * formatted one.
 */
package com.belvivex.rastreamento.vo;

import com.belvivex.rastreamento.util.Util;

public class DespesaVO {

	private String placa;
	private String tipo;
	private String nome;
	private String data;
	private String valor;
	private String quantidade;
	private String nomeViagem;

	public DespesaVO(String placa, String tipo, String nome, String data, String valor, String quantidade, String nomeViagem) {
		this.placa = placa;
		this.tipo = tipo;
		this.nome = nome;
		this.data = data;
		this.valor = valor;
		this.quantidade = quantidade;
		this.nomeViagem = nomeViagem;
	}

	public String getPlaca() {
		return placa;
	}
	public String getTipo() {
		return tipo;
	}
	public String getNome() {
		return nome;
	}
	public String getData() {
		return data;
	}
	public String getValor() {
		return valor;
	}
	public String getNomeViagem() {
		return nomeViagem;
	}

	public String getValorFormatado() {
		// Double.parseDouble needs a dot as the decimal separator: "890.3" becomes "R$ 890,30". A
		// comma, an empty string or null throws.
		return "R$ " + Util.formatarNumero(Double.parseDouble(valor));
	}

	public String getQtdFormatada() {
		// Same parsing rule as the value: "150.5" gives "Qtd: 150,50".
		return "Qtd: " + Util.formatarNumero(Double.parseDouble(quantidade));
	}
}
