/*
 * Serializable search filter that travels as the BUSCADOR_DATOSFILTRO Intent extra to
 * TecnicosList. There every field, including the ids and coordinates, is concatenated into the
 * query string.
 */
package ar.com.obnevo.entity;

import java.io.Serializable;

public class DatosFiltroTecnico implements Serializable {

	/**
	 * A fixed serialVersionUID keeps extras serialized by one build readable by the same class.
	 */
	private static final long serialVersionUID = 1L;

	private String nombre;
	private String idtipotarea;
	private String idprovincia;
	private String idlocalidad;
	/**
	 * May be null. TecnicosList then sends "0" for both coordinates.
	 */
	private String latitud;
	private String longitud;

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getIdtipotarea() {
		return idtipotarea;
	}

	public void setIdtipotarea(String idtipotarea) {
		this.idtipotarea = idtipotarea;
	}

	public String getIdprovincia() {
		return idprovincia;
	}

	public void setIdprovincia(String idprovincia) {
		this.idprovincia = idprovincia;
	}

	public String getIdlocalidad() {
		return idlocalidad;
	}

	public void setIdlocalidad(String idlocalidad) {
		this.idlocalidad = idlocalidad;
	}

	public String getLatitud() {
		return latitud;
	}

	public void setLatitud(String latitud) {
		this.latitud = latitud;
	}

	public String getLongitud() {
		return longitud;
	}

	public void setLongitud(String longitud) {
		this.longitud = longitud;
	}
}
