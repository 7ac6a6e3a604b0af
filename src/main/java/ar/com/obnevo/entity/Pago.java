package ar.com.obnevo.entity;

/**
 * A payment row (id, date, detail, amount, state, reply) filled through setters and read back as
 * one line of text by toString; not Serializable.
 */
public class Pago {

	private String id;
	private String fecha;
	private String detalle;
	private String importe;
	private String estado;
	private String respuesta;

	public void setId(String id) {
		this.id = id;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public void setDetalle(String detalle) {
		this.detalle = detalle;
	}

	public void setImporte(String importe) {
		this.importe = importe;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public void setRespuesta(String respuesta) {
		this.respuesta = respuesta;
	}

	/** The row PagosList shows. */
	@Override
	public String toString() {
		// Fields are joined as they are, so an unset one prints as "null": with fecha unset,
		// detalle "Plan", importe "500" and estado "OK" the result is "null - Plan - $500 (OK)".
		return fecha + " - " + detalle + " - $" + importe + " (" + estado + ")";
	}
}
