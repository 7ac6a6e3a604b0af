/*
 * Describes one subscription plan: id, name, description, price, state, how many rubros it allows,
 * semester and yearly discounts and a list of benefit lines. toString gives the name, for display
 * in lists; no value is derived from another.
 */
package ar.com.obnevo.entity;

import java.util.List;

public class TecnicoPlan {

	public static int PLAN_ORO = 1, PLAN_BRONCE = 3; // plan ids: 1 oro, 2 plata, 3 bronce

	private int id;
	private String nombre;
	private String descipcion;
	private String importe;
	private String estado;
	/**
	 * Counts and discounts are ints that read 0 when unset; the class applies no discount to
	 * importe, which stays text.
	 */
	private int cantidadRubros;
	private int descuentoSemestral;
	private int descuentoAnual;
	private List<String> beneficios;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public void setDescipcion(String descipcion) {
		this.descipcion = descipcion;
	}

	public String getImporte() {
		return importe;
	}

	public void setImporte(String importe) {
		this.importe = importe;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public int getCantidadRubros() {
		return cantidadRubros;
	}

	public void setCantidadRubros(int cantidadRubros) {
		this.cantidadRubros = cantidadRubros;
	}

	public int getDescuentoSemestral() {
		return descuentoSemestral;
	}

	public void setDescuentoSemestral(int descuentoSemestral) {
		this.descuentoSemestral = descuentoSemestral;
	}

	public int getDescuentoAnual() {
		return descuentoAnual;
	}

	public void setDescuentoAnual(int descuentoAnual) {
		this.descuentoAnual = descuentoAnual;
	}

	public List<String> getBeneficios() {
		return beneficios;
	}

	/**
	 * Keeps the given list itself, so later changes to it show through getBeneficios; null stays
	 * null.
	 */
	public void setBeneficios(List<String> beneficios) {
		this.beneficios = beneficios;
	}

	@Override
	public String toString() {
		// Returns null when nombre was never set.
		return nombre;
	}

}
