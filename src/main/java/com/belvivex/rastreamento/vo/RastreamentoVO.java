/*
 * One tracking point reported for a vehicle: position, ignition, speed, GPS time, driver, stop
 * time, distance from the previous point and address. Most values are stored as the received
 * strings. A few accessors parse them on demand, so a malformed value only fails when that
 * accessor is called. tempoParadoEmMili is the exception: its setter parses the string and stores
 * a long.
 */
package com.belvivex.rastreamento.vo;

public class RastreamentoVO {

	private String indice;
	private String ignicao;
	private String latitude;
	private String longitude;
	private String tempoParado;
	private String velocidadeAtual;
	private String dataHoraGPS;
	private String condutor;
	private boolean memoria;
	private String horaGPS;
	private String distanciaPontoAnterior;
	private String descricaoPoI;
	private long tempoParadoEmMili;
	private VeiculoVO veiculo;
	private String endereco;

	public String getIndice() {
		return indice;
	}
	public void setIndice(String indice) {
		this.indice = indice;
	}
	public String getIgnicao() {
		return ignicao;
	}
	public void setIgnicao(String ignicao) {
		this.ignicao = ignicao;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	/**
	 * Parsed on every call. A null or non-numeric latitude throws, so check the string first when
	 * the data may be incomplete.
	 */
	public double getLatitudeAsDbl() {
		return Double.parseDouble(latitude);
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public double getLongitudeAsDbl() {
		return Double.parseDouble(longitude);
	}
	public String getTempoParado() {
		return tempoParado;
	}
	public void setTempoParado(String tempoParado) {
		this.tempoParado = tempoParado;
	}
	public String getVelocidadeAtual() {
		return velocidadeAtual;
	}
	public void setVelocidadeAtual(String velocidadeAtual) {
		this.velocidadeAtual = velocidadeAtual;
	}
	public String getDataHoraGPS() {
		return dataHoraGPS;
	}
	public void setDataHoraGPS(String dataHoraGPS) {
		this.dataHoraGPS = dataHoraGPS;
	}
	public String getCondutor() {
		return condutor;
	}
	public void setCondutor(String condutor) {
		this.condutor = condutor;
	}
	public boolean isMemoria() {
		return memoria;
	}
	public void setMemoria(boolean memoria) {
		this.memoria = memoria;
	}
	public String getHoraGPS() {
		return horaGPS;
	}
	public void setHoraGPS(String horaGPS) {
		this.horaGPS = horaGPS;
	}
	/**
	 * Stored as text and read only through the parsing getter below.
	 */
	public void setDistanciaPontoAnterior(String distanciaPontoAnterior) {
		this.distanciaPontoAnterior = distanciaPontoAnterior;
	}
	public long getDistanciaPontoAnteriorAsLong() {
		// Long.parseLong accepts only an integer string: "120" works, while "120.5" or an empty
		// string throws NumberFormatException.
		return Long.parseLong(distanciaPontoAnterior);
	}
	public String getDescricaoPoI() {
		return descricaoPoI;
	}
	public void setDescricaoPoI(String descricaoPoI) {
		this.descricaoPoI = descricaoPoI;
	}
	public long getTempoParadoEmMili() {
		return tempoParadoEmMili;
	}
	/**
	 * Takes a string but parses it at once, so a bad value fails here rather than when it is read.
	 * The original text is not kept.
	 */
	public void setTempoParadoEmMili(String tempoParadoEmMili) {
		this.tempoParadoEmMili = Long.parseLong(tempoParadoEmMili);
	}
	public VeiculoVO getVeiculo() {
		return veiculo;
	}
	public void setVeiculo(VeiculoVO veiculo) {
		this.veiculo = veiculo;
	}
	public String getEndereco() {
		return endereco;
	}
	public void setEndereco(String endereco) {
		this.endereco = endereco;
	}
}
