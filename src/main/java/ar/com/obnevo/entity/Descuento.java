/*
 * Holds one discount offer as a plain serializable bean: each setter stores its value as given and
 * each getter returns it unchanged, with no checks, parsing or defaults beyond Java's own (null
 * for strings, 0 for ints). Most values, including amounts, dates and counts, are kept as strings;
 * only istecnico and topeReintegro are ints. No method reads another field, so setters may be
 * called in any order, and a getter returns null or 0 until its setter has run.
 */
package ar.com.obnevo.entity;

import java.io.Serializable;

public class Descuento implements Serializable {

	/**
	 * Fixed version id for Java serialization; an instance written under one value cannot be read
	 * back into a class carrying another, so change it only when old stored forms are meant to
	 * stop loading.
	 */
	private static final long serialVersionUID = 1L;

	private String accion;
	private String agotado;
	/**
	 * A count held as text, so a caller that needs a number must parse it and handle null or
	 * non-numeric values itself.
	 */
	private String cantidadCupones;
	private String celular;
	private String codigo;
	private String codigoCliente;
	private String comercioNombre;
	private String departamento;
	/**
	 * Held as text like the other amounts; nothing here does arithmetic with it.
	 */
	private String descuento;
	private String direccion;
	private String direccionNumero;
	private String estado;
	/**
	 * Dates are plain strings with no format enforced; comparing or ordering fechaDesde and
	 * fechaHasta is up to the caller.
	 */
	private String fechaDesde;
	private String fechaHasta;
	private String foto;
	private String idUsuSistema;
	/**
	 * An int, not a boolean, so any value can be stored; it reads 0 until set.
	 */
	private int istecnico;
	private String legal;
	private String localidadNombre;
	private String mail;
	private String numeroSist;
	private String paginaPrincipal;
	private String piso;
	private String respuesta;
	private String sugerencia;
	private String telefono;
	/**
	 * An int, unlike the other amounts; it reads 0 when never set, which a caller cannot tell
	 * apart from an explicit zero.
	 */
	private int topeReintegro;
	private String url;
	private String uso;
	private String web;

	public void setAccion(String accion) {
		this.accion = accion;
	}

	public void setAgotado(String agotado) {
		this.agotado = agotado;
	}

	public String getCantidadCupones() {
		return cantidadCupones;
	}

	public void setCantidadCupones(String cantidadCupones) {
		this.cantidadCupones = cantidadCupones;
	}

	public void setCelular(String celular) {
		this.celular = celular;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public void setCodigoCliente(String codigoCliente) {
		this.codigoCliente = codigoCliente;
	}

	public String getComercioNombre() {
		return comercioNombre;
	}

	public void setComercioNombre(String comercioNombre) {
		this.comercioNombre = comercioNombre;
	}

	public void setDepartamento(String departamento) {
		this.departamento = departamento;
	}

	public String getDescuento() {
		return descuento;
	}

	public void setDescuento(String descuento) {
		this.descuento = descuento;
	}

	public String getDireccion() {
		return direccion;
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public String getDireccionNumero() {
		return direccionNumero;
	}

	public void setDireccionNumero(String direccionNumero) {
		this.direccionNumero = direccionNumero;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public void setFechaDesde(String fechaDesde) {
		this.fechaDesde = fechaDesde;
	}

	public String getFechaHasta() {
		return fechaHasta;
	}

	public void setFechaHasta(String fechaHasta) {
		this.fechaHasta = fechaHasta;
	}

	public String getFoto() {
		return foto;
	}

	public void setFoto(String foto) {
		this.foto = foto;
	}

	public String getIdUsuSistema() {
		return idUsuSistema;
	}

	public void setIdUsuSistema(String idUsuSistema) {
		this.idUsuSistema = idUsuSistema;
	}

	public int getIstecnico() {
		return istecnico;
	}

	public void setIstecnico(int istecnico) {
		this.istecnico = istecnico;
	}

	public String getLegal() {
		return legal;
	}

	public void setLegal(String legal) {
		this.legal = legal;
	}

	public String getLocalidadNombre() {
		return localidadNombre;
	}

	public void setLocalidadNombre(String localidadNombre) {
		this.localidadNombre = localidadNombre;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getNumeroSist() {
		return numeroSist;
	}

	public void setNumeroSist(String numeroSist) {
		this.numeroSist = numeroSist;
	}

	public void setPaginaPrincipal(String paginaPrincipal) {
		this.paginaPrincipal = paginaPrincipal;
	}

	public void setPiso(String piso) {
		this.piso = piso;
	}

	public String getRespuesta() {
		return respuesta;
	}

	public void setRespuesta(String respuesta) {
		this.respuesta = respuesta;
	}

	public String getSugerencia() {
		return sugerencia;
	}

	public void setSugerencia(String sugerencia) {
		this.sugerencia = sugerencia;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public int getTopeReintegro() {
		return topeReintegro;
	}

	public void setTopeReintegro(int topeReintegro) {
		this.topeReintegro = topeReintegro;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUso(String uso) {
		this.uso = uso;
	}

	public String getWeb() {
		return web;
	}

	public void setWeb(String web) {
		this.web = web;
	}
}
