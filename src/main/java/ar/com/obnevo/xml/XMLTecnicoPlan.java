/*
 * Reads a "Planes" XML feed into a list of TecnicoPlan objects, keeping only plans whose estado
 * lowercases to "ac". readFeed finds each Plan element and readEntry maps its children onto plan
 * fields. readDetallesEntry gathers the Descripcion texts of a PlanDetalle block into the plan's
 * benefits.
 */
package ar.com.obnevo.xml;

import android.util.Log;

import ar.com.obnevo.entity.TecnicoPlan;
import ar.com.obnevo.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLTecnicoPlan extends XMLUtils {
	
	public Object parse(InputStream inputStream)
			throws XmlPullParserException, IOException {		
		return parse(inputStream, "Planes");		
	}

	@Override
	protected List<TecnicoPlan> readFeed(XmlPullParser parser, String tagname)
			throws XmlPullParserException, IOException {
		
		List<TecnicoPlan> planes =  new ArrayList<TecnicoPlan>();
		parser.require(XmlPullParser.START_TAG, null, tagname);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name =  parser.getName(); 
            // Starts by looking for the entry tag
            if (name.equals("Plan")) {
            	TecnicoPlan plan = readEntry(parser);
            	// The state filter runs after the whole entry has been read, so Estado may appear
            	// anywhere inside Plan. Lowercasing lets "AC" and "Ac" match as well.
            	if (plan.getEstado().toLowerCase().equals(("ac")))
            	planes.add(plan);
            }
            else {
                skip(parser);
            } 
        }  
        return planes;
	}

	// Parses the contents of an entry. 
    private TecnicoPlan  readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, null, "Plan"); 
    	TecnicoPlan plan = new TecnicoPlan();
    	while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) {
        		continue;
    			}
    		// Child names are lowercased so matching ignores case here, but readDetallesEntry
    		// still requires the exact tag "PlanDetalle".
    		String name = parser.getName().toLowerCase();
    		if (name.equals("numero")){
    			
    			int bufer = readInt(parser);
    			// Numeric fields are set only when positive; zero or a negative value leaves the
    			// plan's default.
    			if (bufer>0)
    			plan.setId(bufer);
    		}
    		else if (name.equals("nombre")){
    			plan.setNombre(readText(parser));
    		}
    		else if (name.equals("importe")){
    			plan.setImporte(readText(parser));
    		}
    		else if (name.equals("descripcion")){
    			plan.setDescipcion(readText(parser));
    		}
    		else if (name.equals("cantidadrubros")){
    			int bufer = readInt(parser);
    			if (bufer>0)
    			plan.setCantidadRubros(bufer);
    		}
    		else if (name.equals("plandetalle")){
    			plan.setBeneficios(readDetallesEntry(parser));
    		}
    		else if (name.equals("descuentosemestral")){
    			int bufer = readInt(parser);
    			if (bufer>0)
    			plan.setDescuentoSemestral(bufer);
    		}
    		else if (name.equals("descuentoanual")){
    			int bufer = readInt(parser);
    			if (bufer>0)
    			plan.setDescuentoAnual(bufer);
    		}
    		else if (name.equals("estado")){
    			plan.setEstado(readText(parser));			
    		}
    		else Log.w("lectura inexistente", readText(parser));			
    	}
    	return plan;
    }
    
    private  List<String> readDetallesEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, null, "PlanDetalle"); 
    	List<String> strings = new ArrayList<String>();
    	
    	while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) {
        		continue;
    			}
    		
    		// Only Descripcion children, matched with exact case, become benefit strings, kept in
    		// document order; other children are read and discarded.
    		if (parser.getName().equals("Descripcion")){
    			strings.add(readText(parser));
    		}    		
    		else readText(parser);			
    	}
    	return strings;
    }
    
}
