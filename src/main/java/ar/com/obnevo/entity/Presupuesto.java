/*
 * A serializable budget request: identifiers, state, dates, technician and client names, address
 * parts, free-text notes, cost parts, a rating, a weekly availability grid and two child lists of
 * detail lines and photos. Each accessor stores or returns its field unchanged; no value is
 * computed, checked or linked to another here, so callers must keep related pairs such as idEstado
 * and nomEstado consistent themselves.
 */
package ar.com.obnevo.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class Presupuesto implements Serializable {

	/**
	 * Version id for Java serialization; the two lists are written along with this object, so
	 * DetallePresupuesto and Foto carry their own ids too, and a mismatch in any of the three
	 * stops a stored instance from being read back.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String numeroSist;
	/**
	 * The state comes in two parts, an id and a display name, set separately; nothing here checks
	 * that they match.
	 */
	private String idEstado;
	private String nomEstado;
	/**
	 * Dates are text in whatever form the caller supplies; fecha and fechaVenc are neither
	 * compared nor validated here.
	 */
	private String fecha;
	private String fechaVenc;
	private String idTecnico;
	private String nomTecnico;
	private String clieNombre;
	private String comentarioPuntaje;
	private String idTarea;
	private String nomTarea;
	private String direccion;
	private String direNume;
	private String direPiso;
	private String direDpto;
	private String idLocalidad;
	private String nomLocalidad;
	private String detalle;
	private String pedidoObse;
	private String tecnicoObse;
	private String cotizacionObse;
	/**
	 * Cost parts and importeTotal are separate strings: the total is not summed from material,
	 * mObra and traslado, so whoever sets them decides whether they agree.
	 */
	private String material;
	private String mObra;
	private String traslado;
	private String importeTotal;
	/**
	 * Rating as an int; it reads 0 both when unset and when set to zero.
	 */
	private int puntuacion;
	/**
	 * false until set, like each day flag below.
	 */
	private boolean tienePresupuesto;
	/**
	 * Each weekday has a flag and a Desde/Hasta pair of strings, stored independently: hours may
	 * be present for a day whose flag is false, and no order between Desde and Hasta is enforced.
	 */
	private boolean lunes;
	private String lunesDesde;
	private String lunesHasta;
	private boolean martes;
	private String martesDesde;
	private String martesHasta;
	private boolean miercoles;
	private String miercolesDesde;
	private String miercolesHasta;
	private boolean jueves;
	private String juevesDesde;
	private String juevesHasta;
	private boolean viernes;
	private String viernesDesde;
	private String viernesHasta;
	private boolean sabado;
	private String sabadoDesde;
	private String sabadoHasta;
	private boolean domingo;
	private String domingoDesde;
	private String domingoHasta;
	/**
	 * Both lists are null until their setters run, so callers iterating getListDetalles or
	 * getListFotos must handle that case.
	 */
	private ArrayList<DetallePresupuesto> listDetalles;
	private ArrayList<Foto> listFotos;

	// boxed: callers use getId().intValue()
	public Integer getId() {
		// The int field is boxed on return, so the result is never null; a Presupuesto whose setId
		// was never called reports 0.
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNumeroSist() {
		return numeroSist;
	}

	public void setNumeroSist(String numeroSist) {
		this.numeroSist = numeroSist;
	}

	public String getIdEstado() {
		return idEstado;
	}

	public void setIdEstado(String idEstado) {
		this.idEstado = idEstado;
	}

	public String getNomEstado() {
		return nomEstado;
	}

	public void setNomEstado(String nomEstado) {
		this.nomEstado = nomEstado;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public void setFechaVenc(String fechaVenc) {
		this.fechaVenc = fechaVenc;
	}

	public void setIdTecnico(String idTecnico) {
		this.idTecnico = idTecnico;
	}

	public void setNomTecnico(String nomTecnico) {
		this.nomTecnico = nomTecnico;
	}

	public String getClieNombre() {
		return clieNombre;
	}

	public void setClieNombre(String clieNombre) {
		this.clieNombre = clieNombre;
	}

	public String getComentarioPuntaje() {
		return comentarioPuntaje;
	}

	public void setComentarioPuntaje(String comentarioPuntaje) {
		this.comentarioPuntaje = comentarioPuntaje;
	}

	public void setIdTarea(String idTarea) {
		this.idTarea = idTarea;
	}

	public void setNomTarea(String nomTarea) {
		this.nomTarea = nomTarea;
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public void setDireNume(String direNume) {
		this.direNume = direNume;
	}

	public void setDirePiso(String direPiso) {
		this.direPiso = direPiso;
	}

	public void setDireDpto(String direDpto) {
		this.direDpto = direDpto;
	}

	public void setIdLocalidad(String idLocalidad) {
		this.idLocalidad = idLocalidad;
	}

	public void setNomLocalidad(String nomLocalidad) {
		this.nomLocalidad = nomLocalidad;
	}

	public void setDetalle(String detalle) {
		this.detalle = detalle;
	}

	public void setPedidoObse(String pedidoObse) {
		this.pedidoObse = pedidoObse;
	}

	public void setTecnicoObse(String tecnicoObse) {
		this.tecnicoObse = tecnicoObse;
	}

	public void setCotizacionObse(String cotizacionObse) {
		this.cotizacionObse = cotizacionObse;
	}

	public void setMaterial(String material) {
		this.material = material;
	}

	public void setmObra(String mObra) {
		this.mObra = mObra;
	}

	public void setTraslado(String traslado) {
		this.traslado = traslado;
	}

	public void setImporteTotal(String importeTotal) {
		this.importeTotal = importeTotal;
	}

	public int getPuntuacion() {
		return puntuacion;
	}

	public void setPuntuacion(int puntuacion) {
		this.puntuacion = puntuacion;
	}

	public void setTienePresupuesto(boolean tienePresupuesto) {
		this.tienePresupuesto = tienePresupuesto;
	}

	public void setLunes(boolean lunes) {
		this.lunes = lunes;
	}

	public void setLunesDesde(String lunesDesde) {
		this.lunesDesde = lunesDesde;
	}

	public void setLunesHasta(String lunesHasta) {
		this.lunesHasta = lunesHasta;
	}

	public void setMartes(boolean martes) {
		this.martes = martes;
	}

	public void setMartesDesde(String martesDesde) {
		this.martesDesde = martesDesde;
	}

	public void setMartesHasta(String martesHasta) {
		this.martesHasta = martesHasta;
	}

	public void setMiercoles(boolean miercoles) {
		this.miercoles = miercoles;
	}

	public void setMiercolesDesde(String miercolesDesde) {
		this.miercolesDesde = miercolesDesde;
	}

	public void setMiercolesHasta(String miercolesHasta) {
		this.miercolesHasta = miercolesHasta;
	}

	public void setJueves(boolean jueves) {
		this.jueves = jueves;
	}

	public void setJuevesDesde(String juevesDesde) {
		this.juevesDesde = juevesDesde;
	}

	public void setJuevesHasta(String juevesHasta) {
		this.juevesHasta = juevesHasta;
	}

	public void setViernes(boolean viernes) {
		this.viernes = viernes;
	}

	public void setViernesDesde(String viernesDesde) {
		this.viernesDesde = viernesDesde;
	}

	public void setViernesHasta(String viernesHasta) {
		this.viernesHasta = viernesHasta;
	}

	public void setSabado(boolean sabado) {
		this.sabado = sabado;
	}

	public void setSabadoDesde(String sabadoDesde) {
		this.sabadoDesde = sabadoDesde;
	}

	public void setSabadoHasta(String sabadoHasta) {
		this.sabadoHasta = sabadoHasta;
	}

	public void setDomingo(boolean domingo) {
		this.domingo = domingo;
	}

	public void setDomingoDesde(String domingoDesde) {
		this.domingoDesde = domingoDesde;
	}

	public void setDomingoHasta(String domingoHasta) {
		this.domingoHasta = domingoHasta;
	}

	public ArrayList<DetallePresupuesto> getListDetalles() {
		return listDetalles;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later edits to that list are seen through
	 * getListDetalles; setListFotos behaves the same way.
	 */
	public void setListDetalles(ArrayList<DetallePresupuesto> listDetalles) {
		this.listDetalles = listDetalles;
	}

	public ArrayList<Foto> getListFotos() {
		return listFotos;
	}

	public void setListFotos(ArrayList<Foto> listFotos) {
		this.listFotos = listFotos;
	}
}
