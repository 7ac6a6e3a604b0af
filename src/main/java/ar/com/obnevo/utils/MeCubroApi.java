/*
 * Holds the settings and lookup tables for a remote service: a base address with the endpoint and
 * form link built from it, agent tokens for test and production, and static maps that turn ISO
 * 3166-2 province codes and document type names into the codes the service expects. getAgente
 * picks its token by reading Constants.BASE_PATH, so that value must be set before it is called.
 * Static fields are built once when the class loads, while linkMeCubro and json_documento are
 * instance fields built for each new object.
 */
package ar.com.obnevo.utils;

public class MeCubroApi {
    public static String apiMeCubro = "https://api.mecubro.com/";

    public static String agente_token_test = "YOUR_AGENT_TOKEN_TEST";
    public static String agente_token_prod = "YOUR_AGENT_TOKEN_PROD";

    /**
     * Concatenated once at class load, so assigning a new value to apiMeCubro later does not
     * change this endpoint.
     */
    public static String api_seguromovimientos = apiMeCubro+"SeguroMovimientos/index.json";

    public static String serverMeCubro = "https://mecubro.com/link/Meclinks/add?";

    /**
     * Instance field, so it exists only on a MeCubroApi object and is rebuilt from serverMeCubro
     * each time one is created; every query parameter is empty except the two country ids, which
     * are set to 1.
     */
    public String linkMeCubro = serverMeCubro
            + "contratante_name=&contratante_email=&contratante_telefono=&contratante_documento_tipo_id=&contratante_documento=&contratante_domicilio=&contratante_provincia_id=&contratante_paise_id=1&asegurado_nombre=&asegurado_apellido=&asegurado_documento_tipo_id=&asegurado_documento=&asegurado_nacimiento=&asegurado_actividad=&norep_name=&norep_documento_tipo_id=&norep_documento=&norep_domicilio=&norep_provincia_id=&norep_paise_id=1&canal_name=&canal_token=";

    public static String canal = "www.servicios.example";
    public static String formatofecha = "YYYY-MM-DD";
    String json_documento = "{\n" +
            "    \"documento\": {\n" +
            "        \"01\": \"DNI\",\n" +
            "        \"02\": \"CUIT\",\n" +
            "        \"03\": \"PASAPORTE\",        \"10\": \"CUIL\",        \"99\": \"OTRO}}";

    /**
     * Each entry pairs a numeric id string with a display name; the entry with id 0 is the prompt
     * text shown before a choice is made.
     */
    public static String json_actividades = "{'actividades': [{'id':'0', 'actividad':'Seleccione una actividad'}," +
            "{'id':'34', 'actividad':'Armado de Stands'},{'id':'40', 'actividad':'Arquitectura'},{'id':'46', 'actividad':'Albañilería'}," +
            "{'id':'47', 'actividad':'Pintura'},{'id':'193', 'actividad':'Seguridad e Higiene'},{'id':'260', 'actividad':'Inspector'}," +
            "{'id':'331', 'actividad':'Armado de equipos de riesgo'},{'id':'382', 'actividad':'Excavaciones'},{'id':'397', 'actividad':'Instalación de agua, gas y cloacas'}," +
            "{'id':'438', 'actividad':'Plomería'},{'id':'462', 'actividad':'Técnico'},{'id':'476', 'actividad':'Carpintería'}," +
            "{'id':'486', 'actividad':'Electricista'},{'id':'495', 'actividad':'Herrería'},{'id':'500', 'actividad':'Jardinería'}," +
            "{'id':'514', 'actividad':'Operario'},{'id':'523', 'actividad':'Seguridad'},{'id':'529', 'actividad':'Tareas Metalúrgicas'}," +
            "{'id':'530', 'actividad':'Techista'},{'id':'536', 'actividad':'Colocación de vidrios'},{'id':'537', 'actividad':'Vidriero'}," +
            "{'id':'538', 'actividad':'Zanjeos'},{'id':'547', 'actividad':'Piletero'},{'id':'560', 'actividad':'Decoración'}," +
            "{'id':'561', 'actividad':'Paisajismo'},{'id':'567', 'actividad':'Ingeniería'},{'id':'568', 'actividad':'Refacciones'}," +
            "{'id':'577', 'actividad':'Limpieza de tanques'},{'id':'578', 'actividad':'Limpieza de hogar'},{'id':'587', 'actividad':'Instalación de equipos de sonido'}," +
            "{'id':'588', 'actividad':'Instalación de Aire acondicionado'},{'id':'590', 'actividad':'Instalación telefónica'},{'id':'591', 'actividad':'Instalación de alarmas'}," +
            "{'id':'612', 'actividad':'Construcción'} ]}";




    // Usa el token de produccion solo cuando la app apunta al servidor productivo
    public static String getAgente(){
        String agente="";
        // With equalsIgnoreCase, a base path that differs only in letter case still selects the
        // production token; any other value, including an empty string, falls through to the test
        // token. A null Constants.BASE_PATH throws NullPointerException here.
        if(Constants.BASE_PATH.equalsIgnoreCase("https://www.servicios.example/")){
            agente= agente_token_prod;
        }else{
            agente= agente_token_test;
        }
        return agente;
    }


    private int getActividades(String desc){

        switch (desc) {
        }

        return -1;
    }

    /**
     * Maps an ISO 3166-2 province code to the service's numeric province id. Both AR-B and AR-C
     * return 1, so an id cannot be mapped back to a single code. An unknown code returns -1, and a
     * null argument throws NullPointerException from the String switch.
     */
    public static int getProvincias(String provincia){

        switch (provincia) {
            case "AR-B":
                return 1;
            case "AR-C":
                return 1;
            case "AR-K":
                return 2;
            case "AR-H":
                return 3;
            case "AR-U":
                return 4;
            case "AR-X":
                return 5;
            case "AR-W":
                return 6;
            case "AR-E":
                return 7;
            case "AR-P":
                return 8;
            case "AR-Y":
                return 9;
            case "AR-L":
                return 10;
            case "AR-F":
                return 11;
            case "AR-M":
                return 12;
            case "AR-N":
                return 13;
            case "AR-Q":
                return 14;
            case "AR-R":
                return 15;
            case "AR-A":
                return 16;
            case "AR-J":
                return 17;
            case "AR-D":
                return 18;
            case "AR-Z":
                return 19;
            case "AR-S":
                return 20;
            case "AR-G":
                return 21;
            case "AR-V":
                return 22;
            case "AR-T":
                return 23;
        }

        return -1;
    }

    /**
     * Accepts the same codes as getProvincias and returns the display name instead of the id; an
     * unknown code returns an empty string, and null throws as in getProvincias.
     */
    public static String getNombreProvincias(String provincia){

        switch (provincia) {
            case "AR-B":
                return "Buenos Aires";
            case "AR-C":
                return "Capital Federal";
            case "AR-K":
                return "Catamarca";
            case "AR-H":
                return "Chaco";
            case "AR-U":
                return "Chubut";
            case "AR-X":
                return "Córdoba";
            case "AR-W":
                return "Corrientes";
            case "AR-E":
                return "Entre Ríos";
            case "AR-P":
                return "Formosa";
            case "AR-Y":
                return "Jujuy";
            case "AR-L":
                return "La Pampa";
            case "AR-F":
                return "La Rioja";
            case "AR-M":
                return "Mendoza";
            case "AR-N":
                return "Misiones";
            case "AR-Q":
                return "Neuquén";
            case "AR-R":
                return "Río Negro";
            case "AR-A":
                return "Salta";
            case "AR-J":
                return "San Juan";
            case "AR-D":
                return "San Luis";
            case "AR-Z":
                return "Santa Cruz";
            case "AR-S":
                return "Santa Fe";
            case "AR-G":
                return "Santiago del Estero";
            case "AR-V":
                return "Tierra del Fuego";
            case "AR-T":
                return "Tucumán";
        }

        return "";
    }


    /**
     * Returns the two-digit code used as a key in json_documento, so "CUIL" gives "10". Matching
     * is case-sensitive, and any other name, such as "PASAPORTE" or "OTRO", returns an empty
     * string.
     */
    public static String getTipoDoc(String doc){
        switch (doc) {
            case "DNI":
                return "01";
            case "CUIT":
                return "02";
            case "CUIL":
                return "10";

        }
        return "";
    }


}
