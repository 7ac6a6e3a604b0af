/*
 * A serializable account record for both kinds of account: login, token, personal and contact
 * data, address parts, category, company, photo, permission text, account type and a discount,
 * each held as given. The tipo field tells the kinds apart through TIPO_CUENTA_CLIENTE and
 * TIPO_CUENTA_TECNICO. Every getter returns its field unchanged and every setter overwrites it
 * with no checks, so values that come in pairs, such as idLocalidad and localidad or codProvincia
 * and provincia, agree only if callers set both.
 */
package ar.com.obnevo.entity;

import java.io.Serializable;

public class Usuario implements Serializable {

	/**
	 * Version id for Java serialization; a stored instance written under a different value cannot
	 * be read back into this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Values compared against tipo; an account whose setTipo was never called has tipo 0 and
	 * matches neither.
	 */
	public static int TIPO_CUENTA_CLIENTE = 1, TIPO_CUENTA_TECNICO = 2;

	// protected: Tecnico.hashCode() reads these directly
	protected int id;
	/**
	 * Protected fields are also reachable from any class in this package, which can read or change
	 * them without going through the setters.
	 */
	protected String usuario;
	protected String contasenia;
	private String agente_usuario_token;
	private String apellido;
	private String celular;
	private String codProvincia;
	private String direDpto;
	private String direccion;
	private String empresa;
	private String facebookid;
	private String idLocalidad;
	private String idUsuSistema;
	private String localidad;
	private String mensaje;
	private String nomCategoria;
	private String nombre;
	private String nombreFoto;
	private String pathFoto;
	private String permiso;
	private String provincia;
	private String telefono;
	private String web;
	/**
	 * Street number and floor are ints that read 0 when unset, while direDpto is text, so an empty
	 * apartment is null but an empty floor is 0.
	 */
	private int direNro;
	private int direPiso;
	private int idCategoria;
	private int idEmpresa;
	private int tipo;
	private int descuento; // read through Tecnico (TecnicoAdapter, XMLTecnico)

	/**
	 * Leaves every field at its default. Deserializing a Usuario does not run this constructor,
	 * since Java serialization restores a Serializable class's fields without calling it.
	 */
	public Usuario() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public String getContasenia() {
		return contasenia;
	}

	public void setContasenia(String contasenia) {
		this.contasenia = contasenia;
	}

	public String getAgente_usuario_token() {
		return agente_usuario_token;
	}

	public void setAgente_usuario_token(String agente_usuario_token) {
		this.agente_usuario_token = agente_usuario_token;
	}

	public String getApellido() {
		return apellido;
	}

	public void setApellido(String apellido) {
		this.apellido = apellido;
	}

	public String getCelular() {
		return celular;
	}

	public void setCelular(String celular) {
		this.celular = celular;
	}

	public String getCodProvincia() {
		return codProvincia;
	}

	public void setCodProvincia(String codProvincia) {
		this.codProvincia = codProvincia;
	}

	public String getDireDpto() {
		return direDpto;
	}

	public void setDireDpto(String direDpto) {
		this.direDpto = direDpto;
	}

	public String getDireccion() {
		return direccion;
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public String getEmpresa() {
		return empresa;
	}

	public void setEmpresa(String empresa) {
		this.empresa = empresa;
	}

	public String getFacebookid() {
		return facebookid;
	}

	public void setFacebookid(String facebookid) {
		this.facebookid = facebookid;
	}

	public String getIdLocalidad() {
		return idLocalidad;
	}

	public void setIdLocalidad(String idLocalidad) {
		this.idLocalidad = idLocalidad;
	}

	public String getIdUsuSistema() {
		return idUsuSistema;
	}

	public void setIdUsuSistema(String idUsuSistema) {
		this.idUsuSistema = idUsuSistema;
	}

	public String getLocalidad() {
		return localidad;
	}

	public void setLocalidad(String localidad) {
		this.localidad = localidad;
	}

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

	public String getNomCategoria() {
		return nomCategoria;
	}

	public void setNomCategoria(String nomCategoria) {
		this.nomCategoria = nomCategoria;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getNombreFoto() {
		return nombreFoto;
	}

	public void setNombreFoto(String nombreFoto) {
		this.nombreFoto = nombreFoto;
	}

	public String getPathFoto() {
		return pathFoto;
	}

	public void setPathFoto(String pathFoto) {
		this.pathFoto = pathFoto;
	}

	public String getPermiso() {
		return permiso;
	}

	public void setPermiso(String permiso) {
		this.permiso = permiso;
	}

	public String getProvincia() {
		return provincia;
	}

	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getWeb() {
		return web;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public int getDireNro() {
		return direNro;
	}

	public void setDireNro(int direNro) {
		this.direNro = direNro;
	}

	public int getDirePiso() {
		return direPiso;
	}

	public void setDirePiso(int direPiso) {
		this.direPiso = direPiso;
	}

	public int getIdCategoria() {
		return idCategoria;
	}

	public void setIdCategoria(int idCategoria) {
		this.idCategoria = idCategoria;
	}

	public int getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(int idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public int getTipo() {
		return tipo;
	}

	/**
	 * Any int is accepted; nothing limits tipo to the two TIPO_CUENTA values.
	 */
	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public int getDescuento() {
		return descuento;
	}

	public void setDescuento(int descuento) {
		this.descuento = descuento;
	}
}
