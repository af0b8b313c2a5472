/*
 * Immutable fuel type (id and name), with a factory for the fixed list of types.
 */
package com.belvivex.rastreamento.vo;

import java.util.ArrayList;
import java.util.List;

public class TipoCombustivelVO {

	private int id;

	private String nome;

	public TipoCombustivelVO(int id, String nome) {
		this.id = id;
		this.nome = nome;
	}

	public int getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}

	/**
	 * Builds a new list on each call, with ids 1 to 5 in this order, so a caller can change it
	 * without affecting later calls.
	 */
	public static List<TipoCombustivelVO> criarTipos() {
		List<TipoCombustivelVO> tipos = new ArrayList<TipoCombustivelVO>();

		tipos.add(new TipoCombustivelVO(1, "Gasolina"));
		tipos.add(new TipoCombustivelVO(2, "Etanol"));
		tipos.add(new TipoCombustivelVO(3, "Diesel"));
		tipos.add(new TipoCombustivelVO(4, "Diesel S10"));
		tipos.add(new TipoCombustivelVO(5, "GNV"));

		return tipos;
	}
}
