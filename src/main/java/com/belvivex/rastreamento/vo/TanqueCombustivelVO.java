/*
 * A fuel tank with its id, number and fuel type, built in a single constructor call and read-only
 * afterwards.
 */
package com.belvivex.rastreamento.vo;

public class TanqueCombustivelVO {

	private int id;
	private String numero;
	private TipoCombustivelVO tipoCombustivel;

	public TanqueCombustivelVO(int id, String numero, String nomeTipoCombustivel) {
		this.id = id;
		this.numero = numero;
		// Only the fuel name is known here, so the type gets id 0, which none of the entries in
		// TipoCombustivelVO.criarTipos uses.
		this.tipoCombustivel = new TipoCombustivelVO(0, nomeTipoCombustivel);
	}

	public int getId() {
		return id;
	}
	public String getNumero() {
		return numero;
	}
	public TipoCombustivelVO getTipoCombustivel() {
		return tipoCombustivel;
	}
}
