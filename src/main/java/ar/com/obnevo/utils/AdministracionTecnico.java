/*
 * Builds GET URLs that create or modify a technician account, plus an XML fragment listing the
 * technician's matriculas. Both URLs start with AndroidId, read from the IMEI preference, and
 * continue with the shared parameter tail from getArmarDatos. Creation also appends
 * RegistracionTipo at the end. Text fields go through Uri.encode, while numeric getters and
 * coordinates are appended as returned.
 */
package ar.com.obnevo.utils;

import android.content.Context;
import android.net.Uri;

import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;

public class AdministracionTecnico {

    public static String armarCrearDatos(Context context, Tecnico tecnico, String registracionTipo) {
	StringBuffer s = new StringBuffer();
	// Returns the empty string when no IMEI value has been stored, giving AndroidId= with no
	// value.
	String idEquipo = ConfigFileManager.getInstance().getAppConfig(context, "IMEI");
	// AndroidId must come first as the only parameter after ?, because every part of getArmarDatos
	// begins with &.
	s.append("https://www.servicios-tecnicos.example/Controladores/Cuentas/Crear.ashx")
		.append("?AndroidId=").append(Uri.encode(idEquipo))
		.append(getArmarDatos(tecnico)).append("&RegistracionTipo=").append(Uri.encode(registracionTipo));
	return s.toString();
    }

    /**
     * Same URL shape as armarCrearDatos, without RegistracionTipo.
     */
    public static String armarModificarDatos(Context context, Tecnico tecnico) {
	StringBuffer s = new StringBuffer();
	String idEquipo = ConfigFileManager.getInstance().getAppConfig(context, "IMEI");
	s.append("https://www.servicios-tecnicos.example/Controladores/Cuentas/Modificar.ashx")
		.append("?AndroidId=").append(Uri.encode(idEquipo)).append(getArmarDatos(tecnico));
	return s.toString();
    }

    /**
     * Null text fields fall back to empty; LocalidadNumero, CondIva and RecibeInfo fall back to 0
     * and TipoDocumento to DNI. Latitud and Longitud fall back to 0 and are not encoded.
     * Uri.encode escapes spaces, reserved and non-ASCII characters; e.g. an Apellido of "Pérez
     * Gómez" is sent as P%C3%A9rez%20G%C3%B3mez. Mail and web are lowercased before encoding, and
     * Tipo is always the technician account type.
     */
    private static String getArmarDatos(Tecnico tecnico) {
	StringBuffer bufferParametros = new StringBuffer();
	bufferParametros.append("&Apellido=").append(Uri.encode(null != tecnico.getApellido() ? tecnico.getApellido() : ""))
		.append("&Nombre=").append(Uri.encode((null != tecnico.getNombre() ? tecnico.getNombre() : ""))).append("&Numero=")
		.append(Uri.encode(null != tecnico.getIdUsuSistema() ? tecnico.getIdUsuSistema() : ""))
		.append("&Tipo=").append(Usuario.TIPO_CUENTA_TECNICO)
		.append("&RazonSocial=").append(Uri.encode(null != tecnico.getEmpresa() ? tecnico.getEmpresa() : ""))
		.append("&Direccion=").append(Uri.encode(null != tecnico.getDireccion() ? tecnico.getDireccion() : ""))
		.append("&DireccionNumero=").append(tecnico.getDireNro())
		.append("&Piso=").append(tecnico.getDirePiso())
		.append("&Departamento=").append(Uri.encode(null != tecnico.getDireDpto() ? tecnico.getDireDpto() : ""))
		.append("&LocalidadNumero=").append(Uri.encode(null != tecnico.getIdLocalidad() ? tecnico.getIdLocalidad() : "0"))
		.append("&Telefono=").append(Uri.encode(null != tecnico.getTelefono() ? tecnico.getTelefono(): ""))
		.append("&Celular=").append(Uri.encode(null != tecnico.getCelular() ? tecnico.getCelular() : ""))
		.append("&Foto=")
		.append("&FotoTipo=").append("")
		.append("&Mail=").append(Uri.encode(null != tecnico.getUsuario() ? tecnico.getUsuario()
			.toLowerCase() : ""))
		.append("&Clave=").append(Uri.encode(tecnico.getContasenia()))
		.append("&Empresa=").append("1")
		.append("&Categoria=").append(tecnico.getIdCategoria())
		.append("&Latitud=").append((null != tecnico.getLatitud() ? tecnico.getLatitud() : "0"))
		.append("&Longitud=").append((null != tecnico.getLongitud() ? tecnico.getLongitud() : "0"))
		.append("&Rubro=").append(tecnico.getIdTipoTarea())
		.append("&OtrosRubros=").append(Uri.encode(null != tecnico.getIdotrosrubros() ? tecnico.getIdotrosrubros() : ""))
		.append("&web=").append(Uri.encode(null != tecnico.getWeb() ? tecnico.getWeb().toLowerCase() : ""))
		.append("&TipoDocumento=").append(Uri.encode(null != tecnico.getTipoDocumento() ? tecnico.getTipoDocumento() : "DNI"))
		.append("&CondIva=")
		.append(Uri.encode(null != tecnico.getCondicIva() ? tecnico.getCondicIva() : "0"))
		.append("&NumeroDocumento=").append(Uri.encode(null != tecnico.getnDocumento() ? tecnico.getnDocumento() : ""))
		.append("&Plan=").append(tecnico.getIdPlan())
		.append("&Descripcion=").append(Uri.encode(null != tecnico.getDescripcion() ? tecnico.getDescripcion() : ""))
		.append("&RecibeInfo=").append(Uri.encode(null != tecnico.getRecibeInfo() ? tecnico.getRecibeInfo() : "0"))
		.append("&finaliza=").append(Uri.encode(tecnico.getRegFinalizada()))
		.append("&seguro=").append(tecnico.getSeguro())
		.append("&seguronombre=").append(Uri.encode(null != tecnico.getSeguroNombre() ? tecnico.getSeguroNombre() : ""))
		.append("&matricula=").append(tecnico.getMatricula())
		.append("&matriculanumero=").append(Uri.encode(null != tecnico.getMatriculaNumero() ? tecnico.getMatriculaNumero() : ""))
		.append("&FNacimiento=").append(Uri.encode(null != tecnico.getfNacimiento() ? tecnico.getfNacimiento() : ""));
	return bufferParametros.toString();
    }

    /**
     * Builds XML, not a URL, inserting rubro id, rubro name and matricula number as returned,
     * without escaping. For example, one entry with rubro 3, name X and number 12 yields
     * <Matriculas><Matricula><Rubro>3</Rubro><RubroNombre>X</RubroNombre><MatriculaRubro>12</MatriculaRubro></Matricula></Matriculas>.
     */
    public static StringBuffer armarURLMatricula(Tecnico tecnico) {
	StringBuffer s = new StringBuffer();
	s.append("<Matriculas>");
	// A null or empty list yields just <Matriculas></Matriculas>.
	if (tecnico.getMatriculas() != null && tecnico.getMatriculas().size() > 0) {
	    for (int i = 0; i < tecnico.getMatriculas().size(); i++) {
		s.append("<Matricula>");
		s.append("<Rubro>" + tecnico.getMatriculas().get(i).getIdRubro() + "</Rubro>");
		s.append("<RubroNombre>" + tecnico.getMatriculas().get(i).getNombreRubro() + "</RubroNombre>");
		s.append("<MatriculaRubro>" + tecnico.getMatriculas().get(i).getNumeroMatricula() + "</MatriculaRubro>");
		s.append("</Matricula>");
	    }
	}
	s.append("</Matriculas>");
	// Returns the buffer itself, so a caller can keep appending to it.
	return s;
    }

}
