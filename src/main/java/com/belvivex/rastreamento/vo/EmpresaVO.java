/*
 * Data holder for the company shown to the customer: trade name, phone number and WhatsApp number,
 * each a plain string with a getter and a setter.
 */
package com.belvivex.rastreamento.vo;

public class EmpresaVO {

	private String nomeFantasia;
	private String telefoneEmpresa;
	private String numeroWhatsapp;

	public String getNomeFantasia() {
		return nomeFantasia;
	}
	public void setNomeFantasia(String nomeFantasia) {
		this.nomeFantasia = nomeFantasia;
	}
	public String getTelefoneEmpresa() {
		return telefoneEmpresa;
	}
	public void setTelefoneEmpresa(String telefoneEmpresa) {
		this.telefoneEmpresa = telefoneEmpresa;
	}
	public String getNumeroWhatsapp() {
		return numeroWhatsapp;
	}
	public void setNumeroWhatsapp(String numeroWhatsapp) {
		this.numeroWhatsapp = numeroWhatsapp;
	}
}
