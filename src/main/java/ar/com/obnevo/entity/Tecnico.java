/*
 * A serializable data holder for a Usuario subtype: it carries rating and order counters, identity
 * and tax fields, per-day availability flags with start/end strings, coordinates and a list of
 * Matricula objects. Every accessor only reads or writes its own field, with no validation,
 * parsing or cross-field checks, so setters can be called in any order. getTipo and
 * getAgente_usuario_token (with their setters) override Usuario's accessors and use fields
 * declared here. hashCode combines the inherited id, usuario and contasenia fields into one int.
 */
package ar.com.obnevo.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class Tecnico extends Usuario implements Serializable {

	/**
	 * Deserializing checks this fixed value, so leaving it unchanged lets older serialized Tecnico
	 * objects load after fields are added; changing it makes those objects fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -8413348037493753924L;

	/**
	 * These are plain ints, so puntuacionPromedio holds no fraction and each field reads 0 until
	 * its setter is called.
	 */
	private int ranking, tipo, idTipoTarea, puntuacionPromedio, totalPedidos, idPlan;

	/**
	 * Dates such as fNacimiento, fechaCaducidad and fechaAlta, and flag-like values such as
	 * regFinalizada and recibeInfo, are kept as raw Strings and never parsed or checked here, so
	 * their format is whatever the caller stores.
	 */
	private String nomTipoTarea, fNacimiento, fechaCaducidad, tipoDocumento, nDocumento, condicIva, descripcion, 
	idotrosrubros, idDisponibilidad, regFinalizada, recibeInfo, fechaAlta, seguroNombre, matriculaNumero, agente_usuario_token;

	/**
	 * These int fields are separate from seguroNombre, matriculaNumero and the matriculas list,
	 * and no code here keeps them consistent with one another.
	 */
	private int seguro, matricula;

	/**
	 * One boolean per weekday in an M set and a T set; JuevesM and JuevesT are capitalized, so
	 * their setters can assign them without this.
	 */
	private boolean lunesM, martesM, miercolesM, JuevesM, viernesM, sabadoM, domingoM, lunesT, martesT,
	miercolesT, JuevesT, viernesT, sabadoT, domingoT;

	/**
	 * Each M flag pairs with a Desde/Hasta String here; the strings are stored independently of
	 * the flag, so a day can carry times while its flag is false, or the reverse.
	 */
	private String lunesMDesde, lunesMHasta, martesMDesde, martesMHasta, miercolesMDesde, miercolesMHasta, juevesMDesde, juevesMHasta,
	viernesMDesde,
	viernesMHasta, sabadoMDesde, sabadoMHasta, domingoMDesde, domingoMHasta;

	/**
	 * The T counterparts of the M times above, with the same independence from their flags and no
	 * time-format check.
	 */
	private String lunesTDesde, lunesTHasta, martesTDesde, martesTHasta, miercolesTDesde, miercolesTHasta, juevesTDesde, juevesTHasta,
	viernesTDesde, viernesTHasta, sabadoTDesde, sabadoTHasta, domingoTDesde, domingoTHasta;

	/**
	 * Stays null until setMatriculas is called; getMatriculas then returns this same list, so a
	 * caller's changes to it show up in this object.
	 */
	private ArrayList<Matricula> matriculas;
	
	/**
	 * Boxed Doubles so a missing coordinate can be null; unboxing a null one to double throws
	 * NullPointerException.
	 */
	private Double latitud, longitud;

	private String ultimActalizac;

	public int getRanking() {
		return ranking;
	}

	public void setRanking(int ranking) {
		this.ranking = ranking;
	}

	/**
	 * Overrides Usuario's getter to read the tipo field declared in this class, so a call through
	 * a Usuario reference to a Tecnico returns this value.
	 */
	@Override
	public int getTipo() {
		return tipo;
	}

	/**
	 * Writes only this class's tipo field, the one the getter above reads.
	 */
	@Override
	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public int getIdTipoTarea() {
		return idTipoTarea;
	}

	public void setIdTipoTarea(int idTipoTarea) {
		this.idTipoTarea = idTipoTarea;
	}

	public String getNomTipoTarea() {
		return nomTipoTarea;
	}

	public void setNomTipoTarea(String nomTipoTarea) {
		this.nomTipoTarea = nomTipoTarea;
	}

	public int getPuntuacionPromedio() {
		return puntuacionPromedio;
	}

	public void setPuntuacionPromedio(int puntuacionPromedio) {
		this.puntuacionPromedio = puntuacionPromedio;
	}

	public int getTotalPedidos() {
		return totalPedidos;
	}

	public void setTotalPedidos(int totalPedidos) {
		this.totalPedidos = totalPedidos;
	}

	public boolean isLunesM() {
		return lunesM;
	}

	public void setLunesM(boolean lunesM) {
		this.lunesM = lunesM;
	}

	public boolean isMartesM() {
		return martesM;
	}

	public void setMartesM(boolean martesM) {
		this.martesM = martesM;
	}

	public boolean isMiercolesM() {
		return miercolesM;
	}

	public void setMiercolesM(boolean miercolesM) {
		this.miercolesM = miercolesM;
	}

	public boolean isJuevesM() {
		return JuevesM;
	}

	/**
	 * The parameter differs from the field only in case, so this assignment reaches the field
	 * without a this prefix.
	 */
	public void setJuevesM(boolean juevesM) {
		JuevesM = juevesM;
	}

	public boolean isViernesM() {
		return viernesM;
	}

	public void setViernesM(boolean viernesM) {
		this.viernesM = viernesM;
	}

	public boolean isSabadoM() {
		return sabadoM;
	}

	public void setSabadoM(boolean sabadoM) {
		this.sabadoM = sabadoM;
	}

	public boolean isDomingoM() {
		return domingoM;
	}

	public void setDomingoM(boolean domingoM) {
		this.domingoM = domingoM;
	}

	public boolean isLunesT() {
		return lunesT;
	}

	public void setLunesT(boolean lunesT) {
		this.lunesT = lunesT;
	}

	public boolean isMartesT() {
		return martesT;
	}

	public void setMartesT(boolean martesT) {
		this.martesT = martesT;
	}

	public boolean isMiercolesT() {
		return miercolesT;
	}

	public void setMiercolesT(boolean miercolesT) {
		this.miercolesT = miercolesT;
	}

	public boolean isJuevesT() {
		return JuevesT;
	}

	/**
	 * Same case-only difference as setJuevesM, applied to the T flag.
	 */
	public void setJuevesT(boolean juevesT) {
		JuevesT = juevesT;
	}

	public boolean isViernesT() {
		return viernesT;
	}

	public void setViernesT(boolean viernesT) {
		this.viernesT = viernesT;
	}

	public boolean isSabadoT() {
		return sabadoT;
	}

	public void setSabadoT(boolean sabadoT) {
		this.sabadoT = sabadoT;
	}

	public boolean isDomingoT() {
		return domingoT;
	}

	public void setDomingoT(boolean domingoT) {
		this.domingoT = domingoT;
	}

	public String getLunesMDesde() {
		return lunesMDesde;
	}

	public void setLunesMDesde(String lunesMDesde) {
		this.lunesMDesde = lunesMDesde;
	}

	public String getLunesMHasta() {
		return lunesMHasta;
	}

	public void setLunesMHasta(String lunesMHasta) {
		this.lunesMHasta = lunesMHasta;
	}

	public String getMartesMDesde() {
		return martesMDesde;
	}

	public void setMartesMDesde(String martesMDesde) {
		this.martesMDesde = martesMDesde;
	}

	public String getMartesMHasta() {
		return martesMHasta;
	}

	public void setMartesMHasta(String martesMHasta) {
		this.martesMHasta = martesMHasta;
	}

	public String getMiercolesMDesde() {
		return miercolesMDesde;
	}

	public void setMiercolesMDesde(String miercolesMDesde) {
		this.miercolesMDesde = miercolesMDesde;
	}

	public String getMiercolesMHasta() {
		return miercolesMHasta;
	}

	public void setMiercolesMHasta(String miercolesMHasta) {
		this.miercolesMHasta = miercolesMHasta;
	}

	public String getJuevesMDesde() {
		return juevesMDesde;
	}

	public void setJuevesMDesde(String juevesMDesde) {
		this.juevesMDesde = juevesMDesde;
	}

	public String getJuevesMHasta() {
		return juevesMHasta;
	}

	public void setJuevesMHasta(String juevesMHasta) {
		this.juevesMHasta = juevesMHasta;
	}

	public String getViernesMDesde() {
		return viernesMDesde;
	}

	public void setViernesMDesde(String viernesMDesde) {
		this.viernesMDesde = viernesMDesde;
	}

	public String getViernesMHasta() {
		return viernesMHasta;
	}

	public void setViernesMHasta(String viernesMHasta) {
		this.viernesMHasta = viernesMHasta;
	}

	public String getSabadoMDesde() {
		return sabadoMDesde;
	}

	public void setSabadoMDesde(String sabadoMDesde) {
		this.sabadoMDesde = sabadoMDesde;
	}

	public String getSabadoMHasta() {
		return sabadoMHasta;
	}

	public void setSabadoMHasta(String sabadoMHasta) {
		this.sabadoMHasta = sabadoMHasta;
	}

	public String getDomingoMDesde() {
		return domingoMDesde;
	}

	public void setDomingoMDesde(String domingoMDesde) {
		this.domingoMDesde = domingoMDesde;
	}

	public String getDomingoMHasta() {
		return domingoMHasta;
	}

	public void setDomingoMHasta(String domingoMHasta) {
		this.domingoMHasta = domingoMHasta;
	}

	public String getLunesTDesde() {
		return lunesTDesde;
	}

	public void setLunesTDesde(String lunesTDesde) {
		this.lunesTDesde = lunesTDesde;
	}

	public String getLunesTHasta() {
		return lunesTHasta;
	}

	public void setLunesTHasta(String lunesTHasta) {
		this.lunesTHasta = lunesTHasta;
	}

	public String getMartesTDesde() {
		return martesTDesde;
	}

	public void setMartesTDesde(String martesTDesde) {
		this.martesTDesde = martesTDesde;
	}

	public String getMartesTHasta() {
		return martesTHasta;
	}

	public void setMartesTHasta(String martesTHasta) {
		this.martesTHasta = martesTHasta;
	}

	public String getMiercolesTDesde() {
		return miercolesTDesde;
	}

	public void setMiercolesTDesde(String miercolesTDesde) {
		this.miercolesTDesde = miercolesTDesde;
	}

	public String getMiercolesTHasta() {
		return miercolesTHasta;
	}

	public void setMiercolesTHasta(String miercolesTHasta) {
		this.miercolesTHasta = miercolesTHasta;
	}

	public String getJuevesTDesde() {
		return juevesTDesde;
	}

	public void setJuevesTDesde(String juevesTDesde) {
		this.juevesTDesde = juevesTDesde;
	}

	public String getJuevesTHasta() {
		return juevesTHasta;
	}

	public void setJuevesTHasta(String juevesTHasta) {
		this.juevesTHasta = juevesTHasta;
	}

	public String getViernesTDesde() {
		return viernesTDesde;
	}

	public void setViernesTDesde(String viernesTDesde) {
		this.viernesTDesde = viernesTDesde;
	}

	public String getViernesTHasta() {
		return viernesTHasta;
	}

	public void setViernesTHasta(String viernesTHasta) {
		this.viernesTHasta = viernesTHasta;
	}

	public String getSabadoTDesde() {
		return sabadoTDesde;
	}

	public void setSabadoTDesde(String sabadoTDesde) {
		this.sabadoTDesde = sabadoTDesde;
	}

	public String getSabadoTHasta() {
		return sabadoTHasta;
	}

	public void setSabadoTHasta(String sabadoTHasta) {
		this.sabadoTHasta = sabadoTHasta;
	}

	public String getDomingoTDesde() {
		return domingoTDesde;
	}

	public void setDomingoTDesde(String domingoTDesde) {
		this.domingoTDesde = domingoTDesde;
	}

	public String getDomingoTHasta() {
		return domingoTHasta;
	}

	public void setDomingoTHasta(String domingoTHasta) {
		this.domingoTHasta = domingoTHasta;
	}

	public Double getLatitud() {
		return latitud;
	}

	public void setLatitud(Double latitud) {
		this.latitud = latitud;
	}

	public Double getLongitud() {
		return longitud;
	}

	public void setLongitud(Double longitud) {
		this.longitud = longitud;
	}

	public String getFechaAlta() {
		return fechaAlta;
	}

	public void setFechaAlta(String fechaAlta) {
		this.fechaAlta = fechaAlta;
	}

	public String getFechaCaducidad() {
		return fechaCaducidad;
	}

	public void setFechaCaducidad(String fechaCaducidad) {
		this.fechaCaducidad = fechaCaducidad;
	}

	public String getTipoDocumento() {
		return tipoDocumento;
	}

	public void setTipoDocumento(String tipoDocumento) {
		this.tipoDocumento = tipoDocumento;
	}

	public String getnDocumento() {
		return nDocumento;
	}

	public void setnDocumento(String nDocumento) {
		this.nDocumento = nDocumento;
	}

	public String getCondicIva() {
		return condicIva;
	}

	public void setCondicIva(String condicIva) {
		this.condicIva = condicIva;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getIdotrosrubros() {
		return idotrosrubros;
	}

	public void setIdotrosrubros(String idotrosrubros) {
		this.idotrosrubros = idotrosrubros;
	}

	public int getIdPlan() {
		return idPlan;
	}

	public void setIdPlan(int idPlan) {
		this.idPlan = idPlan;
	}

	public String getIdDisponibilidad() {
		return idDisponibilidad;
	}

	public void setIdDisponibilidad(String idDisponibilidad) {
		this.idDisponibilidad = idDisponibilidad;
	}

	public String getUltimActalizac() {
		return ultimActalizac;
	}

	public void setUltimActalizac(String ultimActalizac) {
		this.ultimActalizac = ultimActalizac;
	}

	public String getRegFinalizada() {
		return regFinalizada;
	}

	public void setRegFinalizada(String regFinalizada) {
		this.regFinalizada = regFinalizada;
	}

	public String getRecibeInfo() {
		return recibeInfo;
	}

	public void setRecibeInfo(String recibeInfo) {
		this.recibeInfo = recibeInfo;
	}

	public int getSeguro() {
		return seguro;
	}

	public String getSeguroNombre() {
		return seguroNombre;
	}

	public int getMatricula() {
		return matricula;
	}

	public String getMatriculaNumero() {
		return matriculaNumero;
	}

	public String getfNacimiento() {
		return fNacimiento;
	}

	public void setSeguro(int seguro) {
		this.seguro = seguro;
	}

	public void setSeguroNombre(String seguroNombre) {
		this.seguroNombre = seguroNombre;
	}

	public void setMatricula(int matricula) {
		this.matricula = matricula;
	}

	public void setMatriculaNumero(String matriculaNumero) {
		this.matriculaNumero = matriculaNumero;
	}

	public void setfNacimiento(String fNacimiento) {
		this.fNacimiento = fNacimiento;
	}
	
	/**
	 * Returns the stored reference, not a copy, and may be null.
	 */
	public ArrayList<Matricula> getMatriculas() {
		return matriculas;
	}

	/**
	 * Keeps the caller's list itself, so later changes the caller makes to it also change this
	 * object's matriculas.
	 */
	public void setMatriculas(ArrayList<Matricula> matriculas) {
		this.matriculas = matriculas;
	}

	/**
	 * Overrides Usuario's accessor to return the token field declared in this class, including
	 * when called through a Usuario reference.
	 */
	@Override
	public String getAgente_usuario_token() {
		return agente_usuario_token;
	}

	/**
	 * Stores into this class's own token field, the one the overriding getter reads.
	 */
	@Override
	public void setAgente_usuario_token(String agente_usuario_token) {
		this.agente_usuario_token = agente_usuario_token;
	}
	
	
	/**
	 * Sums id, the constant 31 and the int values of usuario and contasenia after wrapping each in
	 * Integer; for example id 5, usuario 10 and contasenia 7 give 5 + 31 + 10 + 7 = 53. If those
	 * fields are Strings, a non-numeric value makes the Integer constructor throw
	 * NumberFormatException, and a large sum wraps around silently under int arithmetic.
	 */
	@Override
	public int hashCode() {
		return id + 31 + new Integer(usuario).intValue() + new Integer(contasenia).intValue();
	}

}
