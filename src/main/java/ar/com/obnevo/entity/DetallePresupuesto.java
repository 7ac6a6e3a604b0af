/*
 * One detail line of a budget, filled through four setters; Presupuesto's listDetalles holds
 * these, so the class must stay Serializable for a Presupuesto to serialize.
 */
package ar.com.obnevo.entity;

import java.io.Serializable;

public class DetallePresupuesto implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String descripcion;
	private String idTarea;
	private String numeroSist;

	public void setId(int id) {
		this.id = id;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public void setIdTarea(String idTarea) {
		this.idTarea = idTarea;
	}

	public void setNumeroSist(String numeroSist) {
		this.numeroSist = numeroSist;
	}
}
