package ar.com.obnevo.utils;

import android.content.Context;

import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;

public class AdministracionTecnico {

    public static String armarCrearDatos(Context context, Tecnico tecnico, String registracionTipo) {
	StringBuffer s = new StringBuffer();
	String idEquipo = ConfigFileManager.getInstance().getAppConfig(context, "IMEI");
	s.append("https://www.servicios-tecnicos.example/Controladores/Cuentas/Crear.ashx")
		.append("?AndroidId=").append(idEquipo)
		.append(getArmarDatos(tecnico)).append("&RegistracionTipo=").append(registracionTipo);
	return s.toString();
    }

    public static String armarModificarDatos(Context context, Tecnico tecnico) {
	StringBuffer s = new StringBuffer();
	String idEquipo = ConfigFileManager.getInstance().getAppConfig(context, "IMEI");
	s.append("https://www.servicios-tecnicos.example/Controladores/Cuentas/Modificar.ashx")
		.append("?AndroidId=").append(idEquipo).append(getArmarDatos(tecnico));
	return s.toString();
    }

    private static String getArmarDatos(Tecnico tecnico) {
	StringBuffer bufferParametros = new StringBuffer();
	bufferParametros.append("&Apellido=").append(null != tecnico.getApellido() ? tecnico.getApellido() : "")
		.append("&Nombre=").append((null != tecnico.getNombre() ? tecnico.getNombre() : "")).append("&Numero=")
		.append(null != tecnico.getIdUsuSistema() ? tecnico.getIdUsuSistema() : "")
		.append("&Tipo=").append(Usuario.TIPO_CUENTA_TECNICO)
		.append("&RazonSocial=").append(null != tecnico.getEmpresa() ? tecnico.getEmpresa() : "")
		.append("&Direccion=").append(null != tecnico.getDireccion() ? tecnico.getDireccion() : "")
		.append("&DireccionNumero=").append(tecnico.getDireNro())
		.append("&Piso=").append(tecnico.getDirePiso())
		.append("&Departamento=").append(null != tecnico.getDireDpto() ? tecnico.getDireDpto() : "")
		.append("&LocalidadNumero=").append(null != tecnico.getIdLocalidad() ? tecnico.getIdLocalidad() : "0")
		.append("&Telefono=").append(null != tecnico.getTelefono() ? tecnico.getTelefono(): "")
		.append("&Celular=").append(null != tecnico.getCelular() ? tecnico.getCelular() : "")
		.append("&Foto=")
		.append("&FotoTipo=").append("")
		.append("&Mail=").append(null != tecnico.getUsuario().toLowerCase() ? tecnico.getUsuario()
			.toLowerCase() : "")
		.append("&Clave=").append(tecnico.getContasenia())
		.append("&Empresa=").append("1")
		.append("&Categoria=").append(tecnico.getIdCategoria())
		.append("&Latitud=").append((null != tecnico.getLatitud() ? tecnico.getLatitud() : "0"))
		.append("&Longitud=").append((null != tecnico.getLongitud() ? tecnico.getLongitud() : "0"))
		.append("&Rubro=").append(tecnico.getIdTipoTarea())
		.append("&OtrosRubros=").append(null != tecnico.getIdotrosrubros() ? tecnico.getIdotrosrubros() : "")
		.append("&web=").append(null != tecnico.getWeb() ? tecnico.getWeb().toLowerCase() : "")
		.append("&TipoDocumento=").append(null != tecnico.getTipoDocumento() ? tecnico.getTipoDocumento() : "DNI")
		.append("&CondIva=")
		.append(null != tecnico.getCondicIva() ? tecnico.getCondicIva() : "0")
		.append("&NumeroDocumento=").append(null != tecnico.getnDocumento() ? tecnico.getnDocumento() : "")
		.append("&Plan=").append(tecnico.getIdPlan())
		.append("&Descripcion=").append(null != tecnico.getDescripcion() ? tecnico.getDescripcion() : "")
		.append("&RecibeInfo=").append(null != tecnico.getRecibeInfo() ? tecnico.getRecibeInfo() : "0")
		.append("&finaliza=").append(tecnico.getRegFinalizada())
		.append("&seguro=").append(tecnico.getSeguro())
		.append("&seguronombre=").append(null != tecnico.getSeguroNombre() ? tecnico.getSeguroNombre() : "")
		.append("&matricula=").append(tecnico.getMatricula())
		.append("&matriculanumero=").append(null != tecnico.getMatriculaNumero() ? tecnico.getMatriculaNumero() : "")
		.append("&FNacimiento=").append(null != tecnico.getfNacimiento() ? tecnico.getfNacimiento() : "");
	return bufferParametros.toString();
    }

    public static StringBuffer armarURLMatricula(Tecnico tecnico) {
	StringBuffer s = new StringBuffer();
	s.append("<Matriculas>");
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
	return s;
    }

}
