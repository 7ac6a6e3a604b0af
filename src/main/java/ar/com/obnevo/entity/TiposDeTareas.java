/*
 * A task type of id and name strings whose toString returns the name, null until set, for display
 * in lists.
 */
package ar.com.obnevo.entity;

public class TiposDeTareas {

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

}
