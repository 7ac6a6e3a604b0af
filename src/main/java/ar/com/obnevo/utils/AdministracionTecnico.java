package ar.com.obnevo.utils;

import android.content.Context;

import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;

public class AdministracionTecnico {

    public static String armarCrearDatos(Context context, Tecnico tecnico, String registracionTipo) {
	StringBuffer s = new StringBuffer();
	String idEquipo = ConfigFileManager.getInstance().getAppConfig(context, "IMEI");
	s.append("https://www.servicios-tecnicos.example/Controladores/Cuentas/Crear.ashx")
		.append("?AndroidId=").append(MyConnection.encode(idEquipo))
		.append(getArmarDatos(tecnico)).append("&RegistracionTipo=").append(MyConnection.encode(registracionTipo));
	return s.toString();
    }

    public static String armarModificarDatos(Context context, Tecnico tecnico) {
	StringBuffer s = new StringBuffer();
	String idEquipo = ConfigFileManager.getInstance().getAppConfig(context, "IMEI");
	s.append("https://www.servicios-tecnicos.example/Controladores/Cuentas/Modificar.ashx")
		.append("?AndroidId=").append(MyConnection.encode(idEquipo)).append(getArmarDatos(tecnico));
	return s.toString();
    }

    private static String getArmarDatos(Tecnico tecnico) {
	StringBuffer bufferParametros = new StringBuffer();
	bufferParametros.append("&Apellido=").append(MyConnection.encode(null != tecnico.getApellido() ? tecnico.getApellido() : ""))
		.append("&Nombre=").append(MyConnection.encode((null != tecnico.getNombre() ? tecnico.getNombre() : ""))).append("&Numero=")
		.append(MyConnection.encode(null != tecnico.getIdUsuSistema() ? tecnico.getIdUsuSistema() : ""))
		.append("&Tipo=").append(Usuario.TIPO_CUENTA_TECNICO)
		.append("&RazonSocial=").append(MyConnection.encode(null != tecnico.getEmpresa() ? tecnico.getEmpresa() : ""))
		.append("&Direccion=").append(MyConnection.encode(null != tecnico.getDireccion() ? tecnico.getDireccion() : ""))
		.append("&DireccionNumero=").append(MyConnection.encode(tecnico.getDireNro()))
		.append("&Piso=").append(MyConnection.encode(tecnico.getDirePiso()))
		.append("&Departamento=").append(MyConnection.encode(null != tecnico.getDireDpto() ? tecnico.getDireDpto() : ""))
		.append("&LocalidadNumero=").append(MyConnection.encode(null != tecnico.getIdLocalidad() ? tecnico.getIdLocalidad() : "0"))
		.append("&Telefono=").append(MyConnection.encode(null != tecnico.getTelefono() ? tecnico.getTelefono(): ""))
		.append("&Celular=").append(MyConnection.encode(null != tecnico.getCelular() ? tecnico.getCelular() : ""))
		.append("&Foto=")
		.append("&FotoTipo=").append("")
		.append("&Mail=").append(MyConnection.encode(null != tecnico.getUsuario() ? tecnico.getUsuario()
			.toLowerCase() : ""))
		.append("&Clave=").append(MyConnection.encode(tecnico.getContasenia()))
		.append("&Empresa=").append("1")
		.append("&Categoria=").append(MyConnection.encode(tecnico.getIdCategoria()))
		.append("&Latitud=").append(MyConnection.encode((null != tecnico.getLatitud() ? tecnico.getLatitud() : "0")))
		.append("&Longitud=").append(MyConnection.encode((null != tecnico.getLongitud() ? tecnico.getLongitud() : "0")))
		.append("&Rubro=").append(MyConnection.encode(tecnico.getIdTipoTarea()))
		.append("&OtrosRubros=").append(MyConnection.encode(null != tecnico.getIdotrosrubros() ? tecnico.getIdotrosrubros() : ""))
		.append("&web=").append(MyConnection.encode(null != tecnico.getWeb() ? tecnico.getWeb().toLowerCase() : ""))
		.append("&TipoDocumento=").append(MyConnection.encode(null != tecnico.getTipoDocumento() ? tecnico.getTipoDocumento() : "DNI"))
		.append("&CondIva=")
		.append(MyConnection.encode(null != tecnico.getCondicIva() ? tecnico.getCondicIva() : "0"))
		.append("&NumeroDocumento=").append(MyConnection.encode(null != tecnico.getnDocumento() ? tecnico.getnDocumento() : ""))
		.append("&Plan=").append(MyConnection.encode(tecnico.getIdPlan()))
		.append("&Descripcion=").append(MyConnection.encode(null != tecnico.getDescripcion() ? tecnico.getDescripcion() : ""))
		.append("&RecibeInfo=").append(MyConnection.encode(null != tecnico.getRecibeInfo() ? tecnico.getRecibeInfo() : "0"))
		.append("&finaliza=").append(MyConnection.encode(tecnico.getRegFinalizada()))
		.append("&seguro=").append(MyConnection.encode(tecnico.getSeguro()))
		.append("&seguronombre=").append(MyConnection.encode(null != tecnico.getSeguroNombre() ? tecnico.getSeguroNombre() : ""))
		.append("&matricula=").append(MyConnection.encode(tecnico.getMatricula()))
		.append("&matriculanumero=").append(MyConnection.encode(null != tecnico.getMatriculaNumero() ? tecnico.getMatriculaNumero() : ""))
		.append("&FNacimiento=").append(MyConnection.encode(null != tecnico.getfNacimiento() ? tecnico.getfNacimiento() : ""));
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
