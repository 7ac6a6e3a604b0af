/*
 * A province made of id, code and name strings, whose toString is the name, so an Android
 * ArrayAdapter of these shows names.
 */
package ar.com.obnevo.entity;

public class Provincia {

	private String id;
	private String codigo;
	private String name;

	public void setId(String id) {
		this.id = id;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// null until setName has run.
		return getName();
	}

}
