/*
 * Builds GET URLs that create or modify a client account from a Usuario. Both start with
 * AndroidId, taken from the IMEI preference and encoded, followed by the parameter tail from
 * getArmarDatos. Creation inserts facebookid right after AndroidId and ends with RegistracionTipo.
 * The tail follows the technician tail's key order but fixes most technician-only keys to 0 or
 * empty.
 */
package ar.com.obnevo.utils;

import android.content.Context;
import android.net.Uri;

import ar.com.obnevo.entity.Usuario;

public class AdministracionUsuario {

    /**
     * Metodo para crear entidad Usuario: Se utiliza para crear la URL con los parametros necesarios para crear un usuario.
     */
    public static String armarCrearDatos(Context context, Usuario usuario, String registracionTipo) {
        // Yields the empty string when no IMEI value is stored.
        String idEquipo = ConfigFileManager.getInstance().getAppConfig(context, "IMEI");
        // A null Facebook id is sent as an empty facebookid value; the key is never omitted.
        return "https://www.servicios-tecnicos.example/Controladores/Cuentas/Crear.ashx" + "?AndroidId=" + Uri.encode(idEquipo) + "&facebookid=" + Uri.encode(null != usuario.getFacebookid() ? usuario.getFacebookid() : "")
                + getArmarDatos(usuario) + "&RegistracionTipo=" + Uri.encode(registracionTipo);
    }

    /**
     * Metodo para modificar entidad Usuario: Se utiliza para crear la URL con los parametros necesarios para modificar los datos de un usuario en el servidor.
     */
    public static String armarModificarDatos(Context context, Usuario usuario) {
        String idEquipo = ConfigFileManager.getInstance().getAppConfig(context, "IMEI");
        // Omits facebookid and RegistracionTipo, so the modify URL carries only AndroidId and the
        // shared tail.
        return "https://www.servicios-tecnicos.example/Controladores/Cuentas/Modificar.ashx" + "?AndroidId=" + Uri.encode(idEquipo) + getArmarDatos(usuario);
    }

    private static String getArmarDatos(Usuario usuario) {
        StringBuilder sb = new StringBuilder();
        sb.append("&Apellido=").append(Uri.encode(null != usuario.getApellido() ? usuario.getApellido() : "")).append("&Nombre=").append(Uri.encode(null != usuario.getNombre() ? usuario.getNombre() : "")).append("&Numero=").append(Uri.encode(null != usuario.getIdUsuSistema() ? usuario.getIdUsuSistema() : ""))
                .append("&Tipo=").append(Usuario.TIPO_CUENTA_CLIENTE).append("&RazonSocial=").append(Uri.encode((null != usuario.getEmpresa() ? usuario.getEmpresa() : ""))).append("&Direccion=").append(Uri.encode(null != usuario.getDireccion() ? usuario.getDireccion() : ""))
                .append("&DireccionNumero=")
                .append(
                        usuario.getDireNro())
                .append("&Piso=")
                .append(
                        usuario.getDirePiso())
                .append("&Departamento=")
                .append(
                        Uri.encode((null != usuario.getDireDpto() ? usuario.getDireDpto() : "")))
                .append("&LocalidadNumero=")
                .append(
                        Uri.encode((null != usuario.getIdLocalidad() ? usuario.getIdLocalidad() : "0")))
                .append("&Telefono=")
                .append(
                        Uri.encode((null != usuario.getTelefono() ? usuario.getTelefono() : "")))
                .append("&Celular=")
                .append(
                        Uri.encode((null != usuario.getCelular() ? usuario.getCelular() : "")))
                .append("&Foto=")
                .append("&FotoTipo=")
                .append("&Mail=")
                .append(Uri.encode(null != usuario.getUsuario() ? usuario.getUsuario().toLowerCase() : ""))
                .append("&Clave=")
                .append(Uri.encode(usuario.getContasenia()))
                .append("&Empresa=")
                .append("1")
                .append("&Categoria=")
                .append(usuario.getIdCategoria())
                .append("&Latitud=0")
                .append("&Longitud=0")
                .append("&Rubro=0")
                .append("&OtrosRubros=")
                .append("&web=")
                .append(Uri.encode(null != usuario.getWeb() ? usuario.getWeb() : ""))
                .append("&TipoDocumento=")
                .append("DNI")
                .append("&CondIva=")
                .append("0")
                .append("&NumeroDocumento=")
                .append("&Plan=0")
                .append("&Descripcion=")
                .append("&RecibeInfo=0")
                .append("&finaliza=0")
                .append("&seguro=")
                .append("&seguronombre=")
                .append("&matricula=")
                .append("&matriculanumero=")
                .append("&FNacimiento=");
        return sb.toString();
    }

}
