/*
 * One segment of a route summary: start and end times, coordinates, addresses and
 * point-of-interest descriptions, a distance, the points for drawing it on the map and the
 * tracking points that make it up. Coordinates and times stay as the received strings, while the
 * distance is a long. Both lists are null until set, unlike those in ResumoPercursoVO, which are
 * created up front.
 */
package com.belvivex.rastreamento.vo;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class LinhaResumoVO {

	private String horaInicio;
	private String horaFim;
	/**
	 * The coordinates are strings, so they must be converted with Double.parseDouble before they
	 * can be used as map positions.
	 */
	private String latitudeInicio;
	private String latitudeFim;
	private String longitudeInicio;
	private String longitudeFim;
	private long distancia;
	private String descricaoPoIInicio;
	private String descricaoPoIFim;
	private String enderecoInicio;
	private String enderecoFim;
	/**
	 * Points for drawing the segment as a line on the map, kept apart from the tracking points in
	 * the list below.
	 */
	private List<LatLng> listaPontosPolyline;
	private List<RastreamentoVO> listaRastreamento;

	public String getHoraInicio() {
		return horaInicio;
	}
	public void setHoraInicio(String horaInicio) {
		this.horaInicio = horaInicio;
	}
	public String getHoraFim() {
		return horaFim;
	}
	public void setHoraFim(String horaFim) {
		this.horaFim = horaFim;
	}
	public String getLatitudeInicio() {
		return latitudeInicio;
	}
	public void setLatitudeInicio(String latitudeInicio) {
		this.latitudeInicio = latitudeInicio;
	}
	public String getLatitudeFim() {
		return latitudeFim;
	}
	public void setLatitudeFim(String latitudeFim) {
		this.latitudeFim = latitudeFim;
	}
	public String getLongitudeInicio() {
		return longitudeInicio;
	}
	public void setLongitudeInicio(String longitudeInicio) {
		this.longitudeInicio = longitudeInicio;
	}
	public String getLongitudeFim() {
		return longitudeFim;
	}
	public void setLongitudeFim(String longitudeFim) {
		this.longitudeFim = longitudeFim;
	}
	public long getDistancia() {
		return distancia;
	}
	public void setDistancia(long distancia) {
		this.distancia = distancia;
	}
	public void setDescricaoPoIInicio(String descricaoPoIInicio) {
		this.descricaoPoIInicio = descricaoPoIInicio;
	}
	public void setDescricaoPoIFim(String descricaoPoIFim) {
		this.descricaoPoIFim = descricaoPoIFim;
	}
	public String getEnderecoInicio() {
		return enderecoInicio;
	}
	public void setEnderecoInicio(String enderecoInicio) {
		this.enderecoInicio = enderecoInicio;
	}
	public String getEnderecoFim() {
		return enderecoFim;
	}
	public void setEnderecoFim(String enderecoFim) {
		this.enderecoFim = enderecoFim;
	}
	public List<LatLng> getListaPontosPolyline() {
		return listaPontosPolyline;
	}
	public void setListaPontosPolyline(List<LatLng> listaPontosPolyline) {
		this.listaPontosPolyline = listaPontosPolyline;
	}
	public List<RastreamentoVO> getListaRastreamento() {
		return listaRastreamento;
	}
	public void setListaRastreamento(List<RastreamentoVO> listaRastreamento) {
		this.listaRastreamento = listaRastreamento;
	}
}
