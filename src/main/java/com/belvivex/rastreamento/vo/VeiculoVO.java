/*
 * A mutable bean holding one vehicle's identity, last reported position, telemetry and output or
 * lock flags, almost all as text. Most fields have a plain getter and setter. The id and several
 * flags also take a String overload that parses text, so values read as strings can be set
 * directly. These overloads differ on bad input: the id parse throws, the flag parses turn
 * anything but "true" into false, and the three output-status setters skip null so the previous
 * value stays. getDadosVeiculo is the only derived value, choosing a label over brand and model.
 */
package com.belvivex.rastreamento.vo;

import com.belvivex.rastreamento.util.StatusAncoragem;

public class VeiculoVO {

	private int id;
	private String tipo;
	private String marca;
	private String modelo;
	private String placa;
	private String labelVeiculo;
	private String ignicao;
	/**
	 * The only double field, defaulting to 0.0 until set; speed, coordinates, odometer and the
	 * other readings are held as text, so arithmetic on them needs parsing first.
	 */
	private double orientacao;
	private String sinalGPRS;
	private boolean possuiBloqueio;
	private boolean possuiSaida2;
	private boolean possuiSaida3;
	private boolean isBloqueado;
	private String dataUltimaAtualizacao;
	private String dataUltimaAtualizacaoParaGeocoding;
	private String velocidadeAtual;
	private String tempoSemGPRS;
	private String tempoParado;
	/**
	 * Boxed, unlike the other flags, so it stays null until a setter runs and getDesatualizado can
	 * return null; the primitive flags start as false.
	 */
	private Boolean isDesatualizado;
	private StatusAncoragem statusAncoragem;
	private String statusGPRS;
	private String ultimaLatitude;
	private String ultimaLongitude;
	private String condutor;
	private String enderecoAtual;
	private String ultimoOdometro;
	private String ultimoHorimetro;
	private String ultimaVoltagem;
	private String nivelBateriaModulo;
	private ModuloVO modulo;
	private boolean avisarVeiculoLigado;
	private String poi;
	private String corVeiculo;
	private boolean statusSaida1;
	private boolean statusSaida2;
	private boolean statusSaida3;
	
	
	public String getUltimoOdometro() {
		return ultimoOdometro;
	}
	public void setUltimoOdometro(String ultimoOdometro) {
		this.ultimoOdometro = ultimoOdometro;
	}
	
	public String getUltimaVoltagem() {
		return ultimaVoltagem;
	}
	public void setUltimaVoltagem(String ultimaVoltagem) {
		this.ultimaVoltagem = ultimaVoltagem;
	}
	
	public ModuloVO getModulo() {
		return modulo;
	}
	public void setModulo(ModuloVO modulo) {
		this.modulo = modulo;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null, empty or non-numeric text such as
	 * "12a", leaving id unchanged; " 12" with a space also fails, since parseInt does not trim.
	 */
	public void setId(String id) {
		this.id = Integer.parseInt(id);
	}
	
	public String getTipo() {
		return tipo;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	public String getCondutor() {
		return condutor;
	}
	public void setCondutor(String condutor) {
		this.condutor = condutor;
	}
	public String getIgnicao() {
		return ignicao;
	}
	public void setIgnicao(String ignicao) {
		this.ignicao = ignicao;
	}
	public String getSinalGPRS() {
		return sinalGPRS;
	}
	public void setSinalGPRS(String sinalGPRS) {
		this.sinalGPRS = sinalGPRS;
	}
	public boolean isPossuiBloqueio() {
		return possuiBloqueio;
	}
	public void setPossuiBloqueio(boolean possuiBloqueio) {
		this.possuiBloqueio = possuiBloqueio;
	}
	
	/**
	 * Boolean.valueOf gives true only for "true" in any letter case, so "TRUE" sets true while
	 * "1", "sim" or null all set false; the String overloads of setPossuiSaida2, setBloqueado,
	 * setPossuiSaida3 and setAvisarVeiculoLigado parse the same way.
	 */
	public void setPossuiBloqueio(String possuiBloqueio) {
			this.possuiBloqueio = Boolean.valueOf(possuiBloqueio);
	}
	
	public boolean isPossuiSaida2() {
		return possuiSaida2;
	}
	public void setPossuiSaida2(boolean possuiSaida2) {
		this.possuiSaida2 = possuiSaida2;
	}
	
	public void setPossuiSaida2(String possuiSaida2) {
		
			this.possuiSaida2 = Boolean.valueOf(possuiSaida2);
		
	}
	public boolean isBloqueado() {
		return isBloqueado;
	}
	/**
	 * The property is exposed as isBloqueado/setBloqueado while the backing field keeps the "is"
	 * prefix.
	 */
	public void setBloqueado(boolean bloqueado) {
		isBloqueado = bloqueado;
	}
	
	public void setBloqueado(String bloqueado) {
		this.isBloqueado = Boolean.valueOf(bloqueado);
}
	
	public String getPlaca() {
		return placa;
	}
	public void setPlaca(String placa) {
		this.placa = placa;
	}
	public String getMarca() {
		return marca;
	}
	public void setMarca(String marca) {
		this.marca = marca;
	}
	public String getModelo() {
		return modelo;
	}
	public void setModelo(String modelo) {
		this.modelo = modelo;
	}
	public String getUltimaLatitude() {
		return ultimaLatitude;
	}
	public void setUltimaLatitude(String ultimaLatitude) {
		this.ultimaLatitude = ultimaLatitude;
	}
	public String getUltimaLongitude() {
		return ultimaLongitude;
	}
	public void setUltimaLongitude(String ultimaLongitude) {
		this.ultimaLongitude = ultimaLongitude;
	}
	public String getVelocidadeAtual() {
		return velocidadeAtual;
	}
	public void setVelocidadeAtual(String velocidadeAtual) {
		this.velocidadeAtual = velocidadeAtual;
	}
	public String getDataUltimaAtualizacao() {
		return dataUltimaAtualizacao;
	}
	public void setDataUltimaAtualizacao(String dataUltimaAtualizacao) {
		this.dataUltimaAtualizacao = dataUltimaAtualizacao;
	}
	public String getTempoSemGPRS() {
		return tempoSemGPRS;
	}
	public void setTempoSemGPRS(String tempoSemGPRS) {
		this.tempoSemGPRS = tempoSemGPRS;
	}
	public String getTempoParado() {
		return tempoParado;
	}
	public void setTempoParado(String tempoParado) {
		this.tempoParado = tempoParado;
	}
	public Boolean getDesatualizado() {
		return isDesatualizado;
	}
	public void setDesatualizado(Boolean desatualizado) {
		isDesatualizado = desatualizado;
	}
	/**
	 * Unlike the Boolean overload, this never stores null: a null string yields Boolean.FALSE.
	 */
	public void setDesatualizado(String desatualizado) {
		this.isDesatualizado = Boolean.valueOf(desatualizado);
	}
	public String getStatusGPRS() {
		return statusGPRS;
	}
	public void setStatusGPRS(String statusGPRS) {
		this.statusGPRS = statusGPRS;
	}
	
	public String getLabelVeiculo() {
		return labelVeiculo;
	}
	public void setLabelVeiculo(String labelVeiculo) {
		this.labelVeiculo = labelVeiculo;
	}
	
	/**
	 * A non-null label wins even when empty, so "" is returned as is rather than falling back to
	 * brand and model.
	 */
	public String getDadosVeiculo() {
		   if(labelVeiculo != null) {
			   return labelVeiculo;
		   }else {
			   // The char ' ' joins the two strings, so marca "Volvo" and modelo "FH" give "Volvo
			   // FH"; a null part prints as "null".
			   return marca+ ' ' + modelo;
		   }
		  
	}
	public boolean isPossuiSaida3() {
		return possuiSaida3;
	}
	
	public void setPossuiSaida3(boolean possuiSaida3) {
		this.possuiSaida3 = possuiSaida3;
	}
	public void setPossuiSaida3(String possuiSaida3) {
		this.possuiSaida3 = Boolean.valueOf(possuiSaida3);
	}
	public String getEnderecoAtual() {
		return enderecoAtual;
	}
	public void setEnderecoAtual(String endereco) {
		this.enderecoAtual = endereco;
	}
	public String getDataUltimaAtualizacaoParaGeocoding() {
		return dataUltimaAtualizacaoParaGeocoding;
	}
	public void setDataUltimaAtualizacaoParaGeocoding(String dataUltimaAtualizacaoParaGeocoding) {
		this.dataUltimaAtualizacaoParaGeocoding = dataUltimaAtualizacaoParaGeocoding;
	}
	public StatusAncoragem getStatusAncoragem() {
		return statusAncoragem;
	}
	public void setStatusAncoragem(StatusAncoragem statusAncoragem) {
		this.statusAncoragem = statusAncoragem;
	}
	public boolean isAvisarVeiculoLigado() {
		return avisarVeiculoLigado;
	}
	public void setAvisarVeiculoLigado(boolean avisarVeiculoLigado) {
		this.avisarVeiculoLigado = avisarVeiculoLigado;
	}
	
	public void setAvisarVeiculoLigado(String avisarVeiculoLigado) {
		this.avisarVeiculoLigado = Boolean.valueOf(avisarVeiculoLigado);
	}
	public String getUltimoHorimetro() {
		return ultimoHorimetro;
	}
	public void setUltimoHorimetro(String ultimoHorimetro) {
		this.ultimoHorimetro = ultimoHorimetro;
	}
	public String getNivelBateriaModulo() {
		return nivelBateriaModulo;
	}
	public void setNivelBateriaModulo(String nivelBateriaModulo) {
		this.nivelBateriaModulo = nivelBateriaModulo;
	}
	public String getPoi() {
		return poi;
	}
	public void setPoi(String poi) {
		this.poi = poi;
	}
	public String getCorVeiculo() {
		
		return corVeiculo;
	}
	public void setCorVeiculo(String corVeiculo) {
		this.corVeiculo = corVeiculo;
	}
	public boolean isStatusSaida1() {
		return statusSaida1;
	}
	public void setStatusSaida1(boolean statusSaida1) {
		this.statusSaida1 = statusSaida1;
	}
	
	/**
	 * Null is ignored so the current value is kept, whereas the possession setters turn null into
	 * false; any other text is parsed as Boolean.valueOf does, e.g. "yes" gives false.
	 */
	public void setStatusSaida1(String statusSaida1) {
	if(statusSaida1 != null) {
		this.statusSaida1 = Boolean.valueOf(statusSaida1);
	}
	}
	public boolean isStatusSaida2() {
		return statusSaida2;
	}
	public void setStatusSaida2(boolean statusSaida2) {
		this.statusSaida2 = statusSaida2;
	}
	/**
	 * Same null-skipping parse as setStatusSaida1, for the second output.
	 */
	public void setStatusSaida2(String statusSaida2) {
		if(statusSaida2 != null) {
			this.statusSaida2 = Boolean.valueOf(statusSaida2);
		}
		
	}
	public boolean isStatusSaida3() {
		return statusSaida3;
	}
	public void setStatusSaida3(boolean statusSaida3) {
		this.statusSaida3 = statusSaida3;
	}
	/**
	 * Same null-skipping parse, for the third output.
	 */
	public void setStatusSaida3(String statusSaida3) {
		if(statusSaida3!=null) {
			this.statusSaida3 = Boolean.valueOf(statusSaida3);
		}
		
	}
	public double getOrientacao() {
		return orientacao;
	}
	public void setOrientacao(double orientacao) {
		this.orientacao = orientacao;
	}
	
	
}
