/*
 * Data holder for the logged-in customer: id, company, document number and a version string, with
 * one derived getter that returns the document as digits only.
 */
package com.belvivex.rastreamento.vo;

public class ClienteVO {

	private int id;
	private EmpresaVO empresa;
	private String cpfCNPJ;
	private String versao;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public EmpresaVO getEmpresa() {
		return empresa;
	}
	public void setEmpresa(EmpresaVO empresa) {
		this.empresa = empresa;
	}
	public String getCpfCNPJ() {
		return cpfCNPJ;
	}
	public void setCpfCNPJ(String cpfCNPJ) {
		this.cpfCNPJ = cpfCNPJ;
	}

	// CPF/CNPJ sem pontos, barra e traço
	public String getCpfCNPJNumeros() {
		// Strips every non-digit, so "12.345/6-7" becomes "1234567". A null cpfCNPJ throws
		// NullPointerException.
		return cpfCNPJ.replaceAll("[^0-9]", "");
	}
	public String getVersao() {
		return versao;
	}
	public void setVersao(String versao) {
		this.versao = versao;
	}
}
