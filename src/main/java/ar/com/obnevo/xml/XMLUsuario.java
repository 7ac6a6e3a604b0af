/*
 * Parses a "Usuarios" XML reply into a single Usuario. readFeed looks for Usuario elements, and
 * readEntry copies their children onto the object returned by
 * ManagerUsuarios.getInstance().getUsuarioApp(). It creates a new Usuario only when that call
 * returns null. Because the existing object is written in place, fields absent from the reply keep
 * the values it already had.
 */
package ar.com.obnevo.xml;

import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerUsuarios;
import ar.com.obnevo.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLUsuario extends XMLUtils {

	public Object parse(InputStream inputStream)
			throws XmlPullParserException, IOException {		
		return parse(inputStream, "Usuarios");		
	}
		
	@Override
	protected Usuario readFeed(XmlPullParser parser, String tagname)
			throws XmlPullParserException, IOException {		
		// Stays null when the root has no Usuario child, so the caller receives null, not an empty
		// user. When several Usuario elements appear, each is applied in turn and the last
		// readEntry result is returned.
		Usuario usuario = null;
		parser.require(XmlPullParser.START_TAG, null, tagname);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name =  parser.getName(); 
            // Starts by looking for the entry tag
            if (name.equals("Usuario")) {
            	usuario = readEntry(parser,"Usuario");
            } else {
                skip(parser);
            }
        }    
        return usuario;
	}
	
	// Parses the contents of an entry. 
    private Usuario readEntry(XmlPullParser parser,String what) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, null, what); 
    // Starting from the current app user means a partial reply overwrites only the fields it
    // contains; a new Usuario is made only when getUsuarioApp returns null.
    Usuario usuario = ManagerUsuarios.getInstance().getUsuarioApp();
    if (usuario==null) usuario =  new Usuario();

    
    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
        }
        String name = parser.getName();
        
        if (name.equals("Respuesta")){
        	usuario.setPermiso(readText(parser));
        }
        else if (name.equals("Tipo")){
        	int tipo = readInt(parser);
        	// Numeric fields are stored only when positive; zero or less keeps the value the user
        	// object already holds.
        	if (tipo >0) usuario.setTipo(tipo);
        	
        }
        else 
        if (name.equals("Numero")){
        	usuario.setIdUsuSistema(readText(parser));
        }
        
        else if (name.equals("ClienteNume")){
        	// ClienteNume and ClienteCodi are consumed only to advance the parser; their values
        	// are not used.
        	readText(parser);        	
        }
        else if (name.equals("ClienteCodi")){
        	readText(parser);
        }
        else if (name.equals("Nombre")){
        	usuario.setNombre(readText(parser));
        }
        else if (name.equals("Apellido")){
        	usuario.setApellido(readText(parser));
        }
        else if (name.equals("Direccion")){
        	usuario.setDireccion(readText(parser));
        }
        else if (name.equals("DireccionNumero")){
        	int direNro = readInt(parser);
        	if (direNro >0) usuario.setDireNro(direNro);
        }
        else if (name.equals("Piso")){
        	int piso = readInt(parser);
        	if (piso>0) usuario.setDirePiso(piso);
        }
        else if (name.equals("Departamento")){
        	usuario.setDireDpto(readText(parser));
        }
        else if (name.equals("Localidad")){
        	usuario.setIdLocalidad(readText(parser));        	
        }
        else if (name.equals("LocalidadNombre")){
        	usuario.setLocalidad(readText(parser));
        }
        else if (name.equals("Provincia")){
        	usuario.setCodProvincia(readText(parser));
        }
        else if (name.equals("ProvinciaNombre")){
        	usuario.setProvincia(readText(parser));
        }
        else if (name.equals("Mail")){
        	// The Mail text is stored through setUsuario.
        	usuario.setUsuario(readText(parser));
        }
        else if (name.equals("Telefono")){
        	usuario.setTelefono(readText(parser));
        }
        else if (name.equals("Celular")){
        	usuario.setCelular(readText(parser));
        }
        else if (name.equals("Web")){
        	usuario.setWeb(readText(parser));
        }
        else if (name.equals("Categoria")){
        	int idCategoria= readInt(parser);
        	if (idCategoria>0) usuario.setIdCategoria(idCategoria); 
        }
        else if (name.equals("Empresa")){
        	usuario.setEmpresa(readText(parser));
        }
        else if (name.equals("Foto")){
        	usuario.setNombreFoto(readText(parser));
        }
        else if (name.equals("AndroidRuta")){
        	usuario.setPathFoto(readText(parser));        	
        }
        else if (name.equals("Estado")){
        	// The Estado element is stored as the user's message through setMensaje, not in a
        	// field of its own.
        	usuario.setMensaje(readText(parser));
        }
        else if (name.equals("Agente_Usuario_Token")){
        	usuario.setAgente_usuario_token(readText(parser));
        }
        

        else readText(parser);
          
    	}
    return usuario;
    }
	
    
}
