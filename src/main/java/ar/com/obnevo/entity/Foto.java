/*
 * A photo entry (id, name, path, numeroSist) filled through setters; Presupuesto's listFotos holds
 * these, so it must stay Serializable for a Presupuesto to serialize.
 */
package ar.com.obnevo.entity;

import java.io.Serializable;

public class Foto implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String nombre;
	private String numeroSist;
	private String path;

	public void setId(int id) {
		this.id = id;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public void setNumeroSist(String numeroSist) {
		this.numeroSist = numeroSist;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
