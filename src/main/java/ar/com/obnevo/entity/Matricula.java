/*
 * Pairs a registration number with the rubro it belongs to, by id and by name, all kept as strings
 * and returned exactly as set; nothing checks that the id and name agree.
 */
package ar.com.obnevo.entity;

import java.io.Serializable;

public class Matricula implements Serializable {

	private static final long serialVersionUID = 1L;

	private String idRubro;
	private String nombreRubro;
	private String numeroMatricula;

	public String getIdRubro() {
		return idRubro;
	}

	public void setIdRubro(String idRubro) {
		this.idRubro = idRubro;
	}

	public String getNombreRubro() {
		return nombreRubro;
	}

	public void setNombreRubro(String nombreRubro) {
		this.nombreRubro = nombreRubro;
	}

	public String getNumeroMatricula() {
		return numeroMatricula;
	}

	public void setNumeroMatricula(String numeroMatricula) {
		this.numeroMatricula = numeroMatricula;
	}
}
