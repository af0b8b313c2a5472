/*
 * Plain data holder for a warning received from the server: the driver, its type, title,
 * occurrence time as text, description and the vehicle involved. It has no behaviour beyond
 * getters and setters. The tipo string is what Util.convertAvisoToResource matches to choose an
 * icon.
 */
package com.belvivex.rastreamento.vo;

public class AvisoVO {

	private String id;
	private String condutor;
	private String tipo;
	private String titulo;
	private String dataHora;
	private String descricao;
	private VeiculoVO veiculo;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCondutor() {
		return condutor;
	}
	public void setCondutor(String condutor) {
		this.condutor = condutor;
	}
	public String getTipo() {
		return tipo;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	public String getTitulo() {
		return titulo;
	}
	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}
	public String getDataHora() {
		return dataHora;
	}
	public void setDataHora(String dataHora) {
		this.dataHora = dataHora;
	}
	public String getDescricao() {
		return descricao;
	}
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	public VeiculoVO getVeiculo() {
		return veiculo;
	}
	public void setVeiculo(VeiculoVO veiculo) {
		this.veiculo = veiculo;
	}
}
