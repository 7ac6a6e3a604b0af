/*
 * Turns an XML feed rooted at "Usuarios" into a list of Tecnico objects. readFeed walks the root's
 * children in document order. Each Usuario element builds a new Tecnico through the int overload
 * of readEntry. Disponibilidad and Matriculas elements add to the Tecnico added last, through the
 * Tecnico overload of readEntry and through readEntryMatricula. Across those calls the only shared
 * state is the list and the running counter id, so element order alone decides which technician a
 * schedule or licence list belongs to.
 */
package ar.com.obnevo.xml;

import ar.com.obnevo.entity.Matricula;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLTecnico extends XMLUtils {

	/**
	 * Hands the stream to the inherited two-argument parse with "Usuarios" as the expected root
	 * tag; the value comes back typed as Object.
	 */
	public Object parse(InputStream inputStream)
			throws XmlPullParserException, IOException {		
		return parse(inputStream, "Usuarios");		
	}
		
	/**
	 * The parser must be on the root start tag, or require throws XmlPullParserException; the loop
	 * then runs until that root's END_TAG. Children other than Usuario, Disponibilidad and
	 * Matriculas are passed to skip.
	 */
	@Override
	protected List<Tecnico> readFeed(XmlPullParser parser, String tagname)
			throws XmlPullParserException, IOException {		
		List<Tecnico> tecnicos =  new ArrayList<Tecnico>();
		// id counts the Usuario elements seen so far and is 1-based: it becomes the Tecnico id,
		// and id-1 is the list index of the latest Tecnico.
		int id =0;
		parser.require(XmlPullParser.START_TAG, null, tagname);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            
            String name =  parser.getName(); 
            // Starts by looking for the entry tag
            if (name.equals("Usuario")) {
            	// Incrementing before readEntry gives the first Tecnico id 1 at list index 0, the
            	// second id 2 at index 1, and so on.
            	id++;
            	tecnicos.add(readEntry(parser,"Usuario",id));
            }else if (name.equals("Disponibilidad")){
            	// Disponibilidad must come after its Usuario, since it fills the Tecnico at index
            	// id-1. For the sequence Usuario, Disponibilidad, Usuario, Matriculas, the
            	// schedule goes to the first Tecnico (index 0) and the licences to the second
            	// (index 1). Before any Usuario, id is 0 and get(-1) throws
            	// IndexOutOfBoundsException.
            	readEntry(parser,"Disponibilidad",tecnicos.get(id-1));
            }
            else if (name.equals("Matriculas")){
            	// Same ordering rule as Disponibilidad: the licence list attaches to the Tecnico
            	// read most recently.
            	readEntryMatricula(parser, "Matriculas", tecnicos.get(id-1));
            }
            else {
                skip(parser);
            } 
        }  
        return tecnicos;
	}
	
	// Parses the contents of an entry. 
    private Tecnico  readEntry(XmlPullParser parser,String what, int idEntry) throws XmlPullParserException, IOException {
    // Builds one Tecnico from the children of the element named by what, and the parser must be on
    // that start tag. The loop ends at the first END_TAG it meets, so it relies on every branch,
    // including the fallback, reading its child through that child's end tag.
    parser.require(XmlPullParser.START_TAG, null, what); 
    Tecnico tecnico = new Tecnico();
    // The id comes from readFeed's counter, not from the XML; the Numero child is stored
    // separately as idUsuSistema.
    tecnico.setId(idEntry);
    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
        }
        String name = parser.getName();
        
        if (name.equals("Respuesta")){
        	tecnico.setPermiso(readText(parser));
        }
        else if (name.equals("Tipo")){
        	// Numeric fields follow one rule here: a value of zero or less is not stored, so the
        	// Tecnico keeps whatever default it has.
        	int tipo = readInt(parser);
        	if (tipo >0) tecnico.setTipo(tipo);
        	
        }
        else 
        if (name.equals("Numero")){
           	tecnico.setIdUsuSistema(readText(parser));
        }
        
        else if (name.equals("ClienteNume")){
        	// ClienteNume and ClienteCodi are read only to move the parser past them; their values
        	// are dropped.
        	readText(parser);        	
        }
        else if (name.equals("ClienteCodi")){
        	readText(parser);
        }
        else if (name.equals("Nombre")){
        	tecnico.setNombre(readText(parser));
        }
        else if (name.equals("Apellido")){
        	tecnico.setApellido(readText(parser));
        }
        else if (name.equals("Direccion")){
        	tecnico.setDireccion(readText(parser));
        }
        else if (name.equals("DireccionNumero")){
        	int direNro = readInt(parser);
        	if (direNro >0) tecnico.setDireNro(direNro);
        }
        else if (name.equals("Piso")){
        	int piso = readInt(parser);
        	if (piso>0) tecnico.setDirePiso(piso);
        }
        else if (name.equals("Departamento")){
        	tecnico.setDireDpto(readText(parser));
        }
        else if (name.equals("Localidad")){
        	tecnico.setIdLocalidad(readText(parser));        	
        }
        else if (name.equals("LocalidadNombre")){
        	tecnico.setLocalidad(readText(parser));
        }
        else if (name.equals("Provincia")){
        	tecnico.setCodProvincia(readText(parser));
        }
        else if (name.equals("ProvinciaNombre")){
        	tecnico.setProvincia(readText(parser));
        }
        else if (name.equals("Mail")){
        	// The Mail text is stored through setUsuario; no setter named after mail is called.
        	tecnico.setUsuario(readText(parser));
        }
        else if (name.equals("Telefono")){
        	tecnico.setTelefono(readText(parser));
        }
        else if (name.equals("Celular")){
        	tecnico.setCelular(readText(parser));
        }
        else if (name.equals("Ranking")){
        	int ranking = readInt(parser);
        	if (ranking>0) tecnico.setRanking(ranking);        	
        }
        else if (name.equals("PuntuacionPromedio")){
        	int promedio = readInt(parser);
        	if (promedio > 0){
        		tecnico.setPuntuacionPromedio(promedio);
        		// Ranking and PuntuacionPromedio both write ranking, so the positive one that
        		// comes later in the entry wins. Ranking 3 followed by PuntuacionPromedio 4 leaves
        		// ranking 4, while the reverse order leaves ranking 3.
        		tecnico.setRanking(promedio);
        	} 	
        	
        }
        else if (name.equals("Foto")){
        	// Foto and FotoMiniatura both set nombreFoto, so the later of the two elements
        	// overwrites the earlier.
        	tecnico.setNombreFoto(readText(parser));
        }
        else if (name.equals("AndroidRuta")){
        	tecnico.setPathFoto(readText(parser));        	
        }
        else if (name.equals("Categoria")){
        	int idCategoria= readInt(parser);
        	if (idCategoria>0) tecnico.setIdCategoria(idCategoria); 
        }
        else if (name.equals("CategoriaNombre")){
        	tecnico.setNomCategoria(readText(parser));	
        }
        
        else if (name.equals("Rubro")){
        	int idtipotarea= readInt(parser) ;
        	if (idtipotarea>0) tecnico.setIdTipoTarea(idtipotarea);
        }
        else if (name.equals("RubroNombre")){
        	tecnico.setNomTipoTarea(readText(parser));
        }
        
        else if (name.equals("Latitud")){
        	// readDouble yields a Double, and a null result leaves the coordinate unset; the int
        	// fields test for > 0 instead.
        	Double latitud = readDouble(parser) ;
        	if (latitud!=null) tecnico.setLatitud(latitud);
        }
        else if (name.equals("Longitud")){
        	Double lon = readDouble(parser) ;
        	if (lon!=null) tecnico.setLongitud(lon);
        }
        
        else if (name.equals("Web")){
        	tecnico.setWeb(readText(parser));
        }
        else if (name.equals("TotalPedidos")){
        	int totalPedidos = readInt(parser);
        	if (totalPedidos>0) tecnico.setTotalPedidos(totalPedidos);
        }
        else if (name.equals("FechaAlta")){
        	tecnico.setFechaAlta(readText(parser));
        }
        else if (name.equals("FechaCaduca")){
        	tecnico.setFechaCaducidad(readText(parser));
        }
        else if (name.equals("RazonSocial")){
        	tecnico.setEmpresa(readText(parser));
        }
        else if (name.equals("OtrosRubros")){
        	tecnico.setIdotrosrubros(readText(parser));
        }
        else if (name.equals("RecibeInfo")){
        	tecnico.setRecibeInfo(readText(parser));
        }
        else if (name.equals("CondIVA")){
        	tecnico.setCondicIva(readText(parser));
        }
        else if (name.equals("NumeroDocumento")){
        	tecnico.setnDocumento(readText(parser));
        }
        else if (name.equals("TipoDocumento")){
        	tecnico.setTipoDocumento(readText(parser));
        }
        else if (name.equals("Clave")){
        	tecnico.setContasenia(readText(parser));
        }
        else if (name.equals("Plan")){
        	int plan = readInt(parser);
        	if (plan>0) tecnico.setIdPlan(plan);
        }
        else if (name.equals("Descripcion")){
        	tecnico.setDescripcion(readText(parser));
        }
        else if (name.equals("Paso")){
        	tecnico.setRegFinalizada(readText(parser));
        }
        else if (name.equals("Seguro")){
        	int seguro= readInt(parser);
        	// Unlike the other numeric fields, Seguro and Matricula store -1 when the value is
        	// zero or negative. Once either element appears its field is always assigned, with -1
        	// marking that no positive value came.
        	if (seguro>0) tecnico.setSeguro(seguro); 
        	else tecnico.setSeguro(-1);
        }
        else if (name.equals("SeguroNombre")){
        	tecnico.setSeguroNombre(readText(parser));        	
        }
        else if (name.equals("Matricula")){
        	int matricula= readInt(parser);
        	if (matricula >0) tecnico.setMatricula(matricula);
        	else tecnico.setMatricula(-1);
        }
        
        else if (name.equals("MatriculaNumero")){
        	tecnico.setMatriculaNumero(readText(parser));
        }
        else if (name.equals("FNacimiento")){
        	String fNacimiento = readText(parser);
        	// Only the first 10 characters are kept: a 19-character value is cut to characters 0
        	// to 9, while a null value or one shorter than 10 is not stored at all.
        	if (fNacimiento!=null&& fNacimiento.length()>=10) tecnico.setfNacimiento(fNacimiento.substring(0, 10));
        }
        else if (name.equals("FotoMiniatura")){
        	tecnico.setNombreFoto(readText(parser));
        }
        else if (name.equals("Descuentos")){
        	int des = readInt(parser);
        	if (des >0 ) tecnico.setDescuento(des);
        }
        else if (name.equals("Agente_Usuario_Token")){
        	tecnico.setAgente_usuario_token(readText(parser));
        }

        else readText(parser);
          
    	}
    return tecnico;
    }
    
 // Parses the contents of an entry. 
    private void  readEntry(XmlPullParser parser,String what, Tecnico tecnico) throws XmlPullParserException, IOException {
    // Fills the schedule fields of an existing Tecnico from a Disponibilidad element. Nothing is
    // returned because the object is changed in place, and the Numero child here goes to
    // idDisponibilidad, not to idUsuSistema.
    parser.require(XmlPullParser.START_TAG, null, what); 
    
    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
        }
        String name = parser.getName();
        if (name.equals("Numero")){
        	tecnico.setIdDisponibilidad(readText(parser));        	
        }
        else  if (name.equals("LunesManana")){
        	String resp = readText(parser);
        	// A day flag is true only when the text is exactly "1"; "0", an empty string or any
        	// other text gives false.
        	tecnico.setLunesM(resp.equalsIgnoreCase("1")?true:false);
        }
        else  if (name.equals("MartesManana")){
        	tecnico.setMartesM(readText(parser).equalsIgnoreCase("1")?true:false);
        }
        else if (name.equals("MiercolesManana")){
        	tecnico.setMiercolesM(readText(parser).equalsIgnoreCase("1")?true:false);
        }
        else  if (name.equals("JuevesManana")){
        	tecnico.setJuevesM(readText(parser).equalsIgnoreCase("1")?true:false);  
        }
        else  if (name.equals("ViernesManana")){
        	tecnico.setViernesM(readText(parser).equalsIgnoreCase("1")?true:false);  
        }
        else if (name.equals("SabadoManana")){
        	tecnico.setSabadoM(readText(parser).equalsIgnoreCase("1")?true:false); 
        }
        else  if (name.equals("DomingoManana")){
        	tecnico.setDomingoM(readText(parser).equalsIgnoreCase("1")?true:false);
        }
        
        else if (name.equals("LunesTarde")){
        	tecnico.setLunesT(readText(parser).equalsIgnoreCase("1")?true:false);
        }
        else  if (name.equals("MartesTarde")){
        	tecnico.setMartesT(readText(parser).equalsIgnoreCase("1")?true:false);
        }
        else if (name.equals("MiercolesTarde")){
        	tecnico.setMiercolesT(readText(parser).equalsIgnoreCase("1")?true:false);
        }
        else  if (name.equals("JuevesTarde")){
        	tecnico.setJuevesT(readText(parser).equalsIgnoreCase("1")?true:false);  
        }
        else  if (name.equals("ViernesTarde")){
        	tecnico.setViernesT(readText(parser).equalsIgnoreCase("1")?true:false);  
        }
        else if (name.equals("SabadoTarde")){
        	tecnico.setSabadoT(readText(parser).equalsIgnoreCase("1")?true:false); 
        }
        else  if (name.equals("DomingoTarde")){
        	tecnico.setDomingoT(readText(parser).equalsIgnoreCase("1")?true:false);
        }
        
        else  if (name.equals("LunesMananaDesde")){
        	// The Desde and Hasta bounds are stored as raw text, without parsing them or checking
        	// that the start comes before the end.
        	tecnico.setLunesMDesde(readText(parser));
        }
        else if (name.equals("LunesMananaHasta")){
        	tecnico.setLunesMHasta(readText(parser));
        }
        else if (name.equals("MartesMananaDesde")){
        	tecnico.setMartesMDesde(readText(parser));
        }
        else  if (name.equals("MartesMananaHasta")){
        	tecnico.setMartesMHasta(readText(parser));
        }
        else  if (name.equals("MiercolesMananaDesde")){
        	tecnico.setMiercolesMDesde(readText(parser));
        }
        else  if (name.equals("MiercolesMananaHasta")){
        	tecnico.setMiercolesMHasta(readText(parser));
        }
        else  if (name.equals("JuevesMananaDesde")){
        	tecnico.setJuevesMDesde(readText(parser));
        }
        else  if (name.equals("JuevesMananaHasta")){
        	tecnico.setJuevesMHasta(readText(parser));
        }
        else  if (name.equals("ViernesMananaDesde")){
        	tecnico.setViernesMDesde(readText(parser));
        }
        else  if (name.equals("ViernesMananaHasta")){
        	tecnico.setViernesMHasta(readText(parser));
        }
        else  if (name.equals("SabadoMananaDesde")){
        	tecnico.setSabadoMDesde(readText(parser));
        }
        else  if (name.equals("SabadoMananaHasta")){
        	tecnico.setSabadoMHasta(readText(parser));
        }
        else  if (name.equals("DomingoMananaDesde")){
        	tecnico.setDomingoMDesde(readText(parser));
        }
        else  if (name.equals("DomingoMananaHasta")){
        	tecnico.setDomingoMHasta(readText(parser));
        }
        
        else if (name.equals("LunesTardeDesde")){
        	tecnico.setLunesTDesde(readText(parser));
        }
        else  if (name.equals("LunesTardeHasta")){
        	tecnico.setLunesTHasta(readText(parser));
        }
        else  if (name.equals("MartesTardeDesde")){
        	tecnico.setMartesTDesde(readText(parser));
        }
        else  if (name.equals("MartesTardeHasta")){
        	tecnico.setMartesTHasta(readText(parser));
        }
        else if (name.equals("MiercolesTardeDesde")){
        	tecnico.setMiercolesTDesde(readText(parser));
        }
        else  if (name.equals("MiercolesTardeHasta")){
        	tecnico.setMiercolesTHasta(readText(parser));
        }
        else  if (name.equals("JuevesTardeDesde")){
        	tecnico.setJuevesTDesde(readText(parser));
        }
        else  if (name.equals("JuevesTardeHasta")){
        	tecnico.setJuevesTHasta(readText(parser));
        }
        else if (name.equals("ViernesTardeDesde")){
        	tecnico.setViernesTDesde(readText(parser));
        }
        else  if (name.equals("ViernesTardeHasta")){
        	tecnico.setViernesTHasta(readText(parser));
        }
        else  if (name.equals("SabadoTardeDesde")){
        	tecnico.setSabadoTDesde(readText(parser));
        }
        else if (name.equals("SabadoTardeHasta")){
        	tecnico.setSabadoTHasta(readText(parser));
        }
        else  if (name.equals("DomingoTardeDesde")){
        	tecnico.setDomingoTDesde(readText(parser));
        }
        else  if (name.equals("DomingoTardeHasta")){
        	tecnico.setDomingoTHasta(readText(parser));
        }
        else 
        	readText(parser);
          
    	}   	    
    }
    
    // Parses the contents of an entry. 
    private void  readEntryMatricula(XmlPullParser parser,String what, Tecnico tecnico) throws XmlPullParserException, IOException {
    // The what argument is not checked here. The outer loop simply runs until the next END_TAG at
    // this level, which is the closing tag of the element readFeed matched.
    ArrayList<Matricula> matriculas = new ArrayList<Matricula>();
    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
        }
        // Every child element must be a Matricula entry
        parser.require(XmlPullParser.START_TAG, null, "Matricula");
        // One Matricula is built per child. Only Rubro, RubroNombre and MatriculaRubro are kept;
        // other fields are read and dropped.
        Matricula matricula = new Matricula();
        // The inner loop stops at the Matricula end tag, and the outer loop then moves on to the
        // next sibling.
        while (parser.next() != XmlPullParser.END_TAG){
        	if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
        	String name = parser.getName();
            if (name.equals("Rubro")){
            	matricula.setIdRubro(readText(parser));
            }
            else if (name.equals("RubroNombre")){
            	matricula.setNombreRubro(readText(parser));
            }
            else if (name.equals("MatriculaRubro")){
            	matricula.setNumeroMatricula(readText(parser));
            }
            else 
            	readText(parser);
        }
        matriculas.add(matricula);
    }
    // Replaces the Tecnico's licence list with this new list; an empty Matriculas element yields
    // an empty list, not null.
    tecnico.setMatriculas(matriculas);
    }
   
    
}
