/*
 * Builds request strings for a discount service. armarLeerLista returns a GET URL for reading the
 * discount list, and getArmarDatos turns a Usuario into a string of account query parameters.
 * Values are appended without URL encoding.
 */
package ar.com.obnevo.utils;

import android.content.Context;

import ar.com.obnevo.entity.Usuario;

public class AdministracionDescuentos {
    /**
     * Arma la URL con los parametros necesarios para leer la lista de
     * descuentos.
     */
    public static String armarLeerLista(Context context,String tipo, String provincia) {
	// Parameters go in a fixed order with version pinned to 3; e.g. tipo "A" and provincia "B"
	// give the base URL followed by ?Tipo=A&provincia=B&version=3.
	StringBuffer s = new StringBuffer();
	String idEquipo = ConfigFileManager.getInstance().getAppConfig(context, "IMEI");
	s.append("https://www.servicios-tecnicos.example/Controladores/Descuentos/LeerLista.ashx")
		.append("?Tipo=").append(tipo).append("&provincia=").append(provincia)
		.append("&version=3");
	return s.toString();
    }

    /**
     * Every parameter starts with &, so the result must follow a URL that already has its ? part.
     * Null text fields become empty, LocalidadNumero falls back to 0 and Tipo is the client
     * account type. Empresa, Latitud, Longitud, Rubro, TipoDocumento and the trailing flags carry
     * fixed values, and the last key, FNacimiento, is left empty.
     */
    private static String getArmarDatos(Usuario usuario) {
	StringBuffer bufferParametros = new StringBuffer();
	bufferParametros.append("&Apellido=").append(null != usuario.getApellido() ? usuario.getApellido() : "")
		.append("&Nombre=").append(null != usuario.getNombre() ? usuario.getNombre() : "").append("&Numero=")
		.append(null != usuario.getIdUsuSistema() ? usuario.getIdUsuSistema() : "")
		.append("&Tipo=").append(Usuario.TIPO_CUENTA_CLIENTE)
		.append("&RazonSocial=").append(null != usuario.getEmpresa() ? usuario.getEmpresa() : "")
		.append("&Direccion=").append(null != usuario.getDireccion() ? usuario.getDireccion() : "")
		.append("&DireccionNumero=").append(usuario.getDireNro())
		.append("&Piso=").append(usuario.getDirePiso())
		.append("&Departamento=").append(null != usuario.getDireDpto() ? usuario.getDireDpto() : "")
		.append("&LocalidadNumero=").append(null != usuario.getIdLocalidad() ? usuario.getIdLocalidad() : "0")
		.append("&Telefono=").append(null != usuario.getTelefono() ? usuario.getTelefono() : "")
		.append("&Celular=").append(null != usuario.getCelular() ? usuario.getCelular() : "")
		.append("&Foto=").append("").append("&FotoTipo=").append("")
		.append("&Mail=").append(null != usuario.getUsuario().toLowerCase() ? usuario.getUsuario().toLowerCase() : "")
		.append("&Clave=").append(usuario.getContasenia()).append("&Empresa=").append("1")
		.append("&Categoria=").append(usuario.getIdCategoria()).append("&Latitud=").append("0")
		.append("&Longitud=").append("0").append("&Rubro=").append("0")
		.append("&OtrosRubros=").append("")
		.append("&web=").append(null != usuario.getWeb() ? usuario.getWeb() : "")
		.append("&TipoDocumento=").append("DNI").append("&CondIva=").append("0")
		.append("&NumeroDocumento=").append("")
		.append("&Plan=").append("0")
		.append("&Descripcion=").append("")
		.append("&RecibeInfo=").append("0")
		.append("&finaliza=").append("0")
		.append("&seguro=").append("")
		.append("&seguronombre=").append("")
		.append("&matricula=").append("")
		.append("&matriculanumero=").append("")
		.append("&FNacimiento=");
	return bufferParametros.toString();
    }
}
