/*
 * A serializable notification made of ids, title, subtitle, description, link, read and deleted
 * markers, two dates and a list of image strings, each stored and returned unchanged. No method
 * derives one field from another. AppRun reads titulo and subtitulo from each row of Main's
 * notification list and prints them as "title: subtitle".
 */
package ar.com.obnevo.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class Notificacion implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int notifcategoria_id;
	private int estado_id;
	private String titulo;
	private String subtitulo;
	private String descripcion;
	private String link;
	/**
	 * Read and deleted markers are ints rather than booleans, so any value can be stored; both
	 * read 0 until set.
	 */
	private int leida;
	private int eliminada;
	private String fechaAlta;
	private String fechaBaja;
	/**
	 * setImagenes keeps the caller's list itself, so later changes to that list show through
	 * getImagenes, and a null argument stays null.
	 */
	private ArrayList<String> imagenes;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNotifcategoria_id() {
		return notifcategoria_id;
	}

	public void setNotifcategoria_id(int notifcategoria_id) {
		this.notifcategoria_id = notifcategoria_id;
	}

	public void setEstado_id(int estado_id) {
		this.estado_id = estado_id;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getSubtitulo() {
		return subtitulo;
	}

	public void setSubtitulo(String subtitulo) {
		this.subtitulo = subtitulo;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getLeida() {
		return leida;
	}

	public void setLeida(int leida) {
		this.leida = leida;
	}

	public int getEliminada() {
		return eliminada;
	}

	public void setEliminada(int eliminada) {
		this.eliminada = eliminada;
	}

	public String getFechaAlta() {
		return fechaAlta;
	}

	public String getFechaBaja() {
		return fechaBaja;
	}

	public ArrayList<String> getImagenes() {
		return imagenes;
	}

	public void setImagenes(ArrayList<String> imagenes) {
		this.imagenes = imagenes;
	}
}
