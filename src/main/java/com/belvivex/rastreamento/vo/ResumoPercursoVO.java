/*
 * Route summary for one day: totals kept as display strings, the segments (LinhaResumoVO) and the
 * full list of tracking points. It also holds view state: which segment is selected and whether
 * only that segment is shown. The two lists start empty and have no setters, so callers fill or
 * clear them through the getters, which return the live lists.
 */
package com.belvivex.rastreamento.vo;

import java.util.ArrayList;
import java.util.List;

public class ResumoPercursoVO {

	private String dataResumo;
	private String distanciaPercorrida;
	private String velocidadeMedia;
	private String velocidadeMaxima;
	private String consumo;
	private String horimetroCalculado;
	/**
	 * Created here so the getter never returns null, even before any segment is added.
	 */
	private List<LinhaResumoVO> listaLinhasResumo = new ArrayList<LinhaResumoVO>();
	private List<RastreamentoVO> listaRastreamento = new ArrayList<RastreamentoVO>();
	// -1 quando nenhum trecho foi escolhido
	private int indiceTrechoSelecionado = -1;
	/**
	 * Defaults to false. It is independent of indiceTrechoSelecionado, so it can be set while the
	 * index is still -1.
	 */
	private boolean exibirSohTrecho;

	public String getDataResumo() {
		return dataResumo;
	}
	public void setDataResumo(String dataResumo) {
		this.dataResumo = dataResumo;
	}
	public String getDistanciaPercorrida() {
		return distanciaPercorrida;
	}
	public void setDistanciaPercorrida(String distanciaPercorrida) {
		this.distanciaPercorrida = distanciaPercorrida;
	}
	public String getVelocidadeMedia() {
		return velocidadeMedia;
	}
	public void setVelocidadeMedia(String velocidadeMedia) {
		this.velocidadeMedia = velocidadeMedia;
	}
	public String getVelocidadeMaxima() {
		return velocidadeMaxima;
	}
	public void setVelocidadeMaxima(String velocidadeMaxima) {
		this.velocidadeMaxima = velocidadeMaxima;
	}
	public String getConsumo() {
		return consumo;
	}
	public void setConsumo(String consumo) {
		this.consumo = consumo;
	}
	public String getHorimetroCalculado() {
		return horimetroCalculado;
	}
	public void setHorimetroCalculado(String horimetroCalculado) {
		this.horimetroCalculado = horimetroCalculado;
	}
	public List<LinhaResumoVO> getListaLinhasResumo() {
		return listaLinhasResumo;
	}
	public List<RastreamentoVO> getListaRastreamento() {
		return listaRastreamento;
	}
	public int getIndiceTrechoSelecionado() {
		return indiceTrechoSelecionado;
	}
	public void setIndiceTrechoSelecionado(int indiceTrechoSelecionado) {
		this.indiceTrechoSelecionado = indiceTrechoSelecionado;
	}
	public boolean isExibirSohTrecho() {
		return exibirSohTrecho;
	}
	public void setExibirSohTrecho(boolean exibirSohTrecho) {
		this.exibirSohTrecho = exibirSohTrecho;
	}
}
