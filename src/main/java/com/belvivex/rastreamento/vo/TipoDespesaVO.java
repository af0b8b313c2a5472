/*
 * Pairs a display name with a key for each expense type and supplies a fixed catalogue of them.
 * criarTipos builds a new list of 34 entries on every call, so a caller may change the returned
 * list without affecting later calls or other callers.
 */
package com.belvivex.rastreamento.vo;

import java.util.ArrayList;
import java.util.List;

public class TipoDespesaVO {

	/**
	 * The key, given as the second constructor argument; in most entries it is the display name
	 * without spaces or accents, e.g. "Troca de Peça" becomes "TrocaPeca".
	 */
	private String tipo;
	
	private String nome;
	
	/**
	 * Leaves both fields null until the setters run.
	 */
	public TipoDespesaVO() {	
	
	}
	
	/**
	 * Name comes first and key second, the reverse of the field order; both are String, so swapped
	 * arguments still compile.
	 */
	public TipoDespesaVO(String nome, String tipo) {
		this.tipo = tipo;
		this.nome = nome;
	}
	
	public String getTipo() {
		return tipo;
	}
	
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	
	public String getNome() {
		return nome;
	}
	
	public void setNome(String nome) {
		this.nome = nome;
	}
	
	
	/**
	 * Entries keep the order of the add calls, which is not strictly alphabetical (Balsa follows
	 * Borracharia), with "Outro" last.
	 */
	public static List<TipoDespesaVO>criarTipos(){
	List<TipoDespesaVO> tipos = new ArrayList<TipoDespesaVO>();
	
	
		tipos.add(new TipoDespesaVO("Abastecimento Externo Cartão","AbastecimentoExternoCartao"));
        tipos.add(new TipoDespesaVO("Abastecimento Externo à Vista","AbastecimentoExternoAVista"));
        tipos.add(new TipoDespesaVO("Abastecimento Interno","AbastecimentoInterno"));
        tipos.add(new TipoDespesaVO("Abastecimento Interno Cartão","AbastecimentoInternoCartao"));
        tipos.add(new TipoDespesaVO("Alimentação","Alimentacao"));
        tipos.add(new TipoDespesaVO("Arla","Arla"));
        tipos.add(new TipoDespesaVO("Borracharia","Borracharia"));
        tipos.add(new TipoDespesaVO("Balsa","Balsa"));
        tipos.add(new TipoDespesaVO("Custo de Viagem","CustoViagem"));
        tipos.add(new TipoDespesaVO("Descarregamento","Descarregamento"));
        tipos.add(new TipoDespesaVO("Diária","Diaria"));
        tipos.add(new TipoDespesaVO("Enlonamento","Enlonamento"));
        tipos.add(new TipoDespesaVO("Estacionamento","Estacionamento"));
        tipos.add(new TipoDespesaVO("Frete","Frete"));
        tipos.add(new TipoDespesaVO("Hospedagem","Hospedagem"));
        tipos.add(new TipoDespesaVO("Lavagem","Lavagem"));
        tipos.add(new TipoDespesaVO("Leasing","Leasing"));
        tipos.add(new TipoDespesaVO("Lubrificante","Lubrificante"));
        tipos.add(new TipoDespesaVO("Manutenção","Manutencao"));
        tipos.add(new TipoDespesaVO("Multa","Multa"));
        tipos.add(new TipoDespesaVO("Óleo Lubrificante","OleoLubrificante"));
        tipos.add(new TipoDespesaVO("Pedagio","Pedagio"));
        tipos.add(new TipoDespesaVO("Pneu","Pneu"));
        tipos.add(new TipoDespesaVO("Revisão","Revisao"));
        // This key keeps the spaces of the name as they are.
        tipos.add(new TipoDespesaVO("Recapagem de Pneu","Recapagem de Pneu"));
        tipos.add(new TipoDespesaVO("Seguro","Seguro"));
        tipos.add(new TipoDespesaVO("Serviços","Serviços"));
        tipos.add(new TipoDespesaVO("Taxi","Taxi"));
        tipos.add(new TipoDespesaVO("Tacografo","Tacografo"));
        tipos.add(new TipoDespesaVO("Taxa / Fronteira","Taxa/Fronteira"));
        tipos.add(new TipoDespesaVO("Telefone","Telefone"));
        tipos.add(new TipoDespesaVO("Transbordo","Transbordo"));
        tipos.add(new TipoDespesaVO("Troca de Peça","TrocaPeca"));
        tipos.add(new TipoDespesaVO("Outro","Outro"));
		
	
	return tipos;
	}
}
