/*
 * An insurance record of strings only: ids, contracting and insured party, issue date, start date,
 * number of days and amount, each stored and returned unchanged. Not Serializable.
 */
package ar.com.obnevo.entity;

public class Seguro {

	private String id;
	private String idtramitemecubro;
	private String contratante;
	private String asegurado;
	private String fecha;
	private String fechadesde;
	/**
	 * Day count and amount are text, so any arithmetic, such as an end date from fechadesde plus
	 * cantidaddias, needs the caller to parse them first and handle null or bad input.
	 */
	private String cantidaddias;
	private String monto;

	public void setId(String id) {
		this.id = id;
	}

	public String getIdtramitemecubro() {
		return idtramitemecubro;
	}

	public void setIdtramitemecubro(String idtramitemecubro) {
		this.idtramitemecubro = idtramitemecubro;
	}

	public String getContratante() {
		return contratante;
	}

	public void setContratante(String contratante) {
		this.contratante = contratante;
	}

	public void setAsegurado(String asegurado) {
		this.asegurado = asegurado;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getFechadesde() {
		return fechadesde;
	}

	public void setFechadesde(String fechadesde) {
		this.fechadesde = fechadesde;
	}

	public String getCantidaddias() {
		return cantidaddias;
	}

	public void setCantidaddias(String cantidaddias) {
		this.cantidaddias = cantidaddias;
	}

	public String getMonto() {
		return monto;
	}

	public void setMonto(String monto) {
		this.monto = monto;
	}
}
