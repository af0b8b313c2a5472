/*
 * Data holder for a tracking module: its code and brand, both strings.
 */
package com.belvivex.rastreamento.vo;

public class ModuloVO {

	private String codigo;
	private String marca;

	public String getCodigo() {
		return codigo;
	}
	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}
	public String getMarca() {
		return marca;
	}
	public void setMarca(String marca) {
		this.marca = marca;
	}
}
