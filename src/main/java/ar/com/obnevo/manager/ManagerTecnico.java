/*
 * Keeps the locally stored technician profile and its matricula rows in two SQLite tables, TECNICO
 * and MATRICULA, reached through the shared DBAdapter. Callers take the single instance from
 * getInstance, create the tables once with createTable and createTableMat, and bring older
 * databases up to the current columns with the addColumnas methods. guardarUsuarioDB turns a
 * Tecnico into column values, then updates or inserts the row and replaces the matricula rows. The
 * readers map each cursor row back onto a Tecnico field by field. Each operation opens the adapter
 * through getDatabase and closes it through closeDatabase before returning, except
 * getCursorUsuario, which leaves its cursor open for the caller.
 */
package ar.com.obnevo.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import ar.com.obnevo.entity.Matricula;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.sql.DBAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as a singleton data access object for both tables. The public String constants give the
 * column names used by queries, inserts and updates, and the two DDL strings define the tables
 * those names must exist in.
 */
public class ManagerTecnico {

    /**
     * Column names for TECNICO. The values, not the constant names, are what SQLite sees, so each
     * value has to match the spelling inside DATABASE_CREATE and the ALTER TABLE statements
     * exactly.
     */
    public static final String TABLA_TECNICO = "TECNICO";
    public static final String TABLA_TECNICO_ID = "id";
    public static final String TABLA_TECNICO_NOMBRE = "nombre";
    public static final String TABLA_TECNICO_APELLIDO = "apellido";
    public static final String TABLA_TECNICO_DIRECCION = "direccion";
    public static final String TABLA_TECNICO_TELEFONO = "telefono";
    public static final String TABLA_TECNICO_CELULAR = "celular";
    public static final String TABLA_TECNICO_PROVINCIA = "provincia";
    public static final String TABLA_TECNICO_LOCALIDAD = "localidad";
    public static final String TABLA_TECNICO_CODPROVINCIA = "codprovincia";
    public static final String TABLA_TECNICO_IDLOCALIDAD = "idlocalidad";
    public static final String TABLA_TECNICO_IDCATEGORIA = "idcategoria";
    public static final String TABLA_TECNICO_NOMCATEGORIA = "nomcategoria";
    public static final String TABLA_TECNICO_TIPO = "tipo";
    public static final String TABLA_TECNICO_IDUSUSISTEMA = "idususistema";
    public static final String TABLA_TECNICO_IDEMPRESA = "idempresa";
    public static final String TABLA_TECNICO_PERMISO = "permiso";
    public static final String TABLA_TECNICO_USUARIO = "usuario";
    public static final String TABLA_TECNICO_PATHFOTO = "pathFoto";
    public static final String TABLA_TECNICO_NOMBREFOTO = "nombreFoto";
    public static final String TABLA_TECNICO_IDTIPOTARE = "idtitpotarea";
    public static final String TABLA_TECNICO_NOMTIPOTARE = "nomtitpotarea";
    public static final String TABLA_TECNICO_DIRENRO = "direnro";
    public static final String TABLA_TECNICO_DIREPISO = "direpiso";
    public static final String TABLA_TECNICO_DIREDPTO = "diredpto";
    public static final String TABLA_TECNICO_LATITUD = "latitud";
    public static final String TABLA_TECNICO_LONGITUD = "longitud";
    public static final String TABLA_TECNICO_WEB = "web";
    public static final String TABLA_TECNICO_RAZONSOCIAL = "razonsocial";
    public static final String TABLA_TECNICO_OTROSRUBROS = "otrosrubros";
    /**
     * This constant is read and written through getIdPlan/setIdPlan, but the column it names is
     * "plan". The DDL declares that column TEXT while the readers fetch it with getInt, so SQLite
     * converts the stored value when it is read.
     */
    public static final String TABLA_TECNICO_IDPLAN = "plan";
    public static final String TABLA_TECNICO_DESCRIPCION = "descripcion";
    public static final String TABLA_TECNICO_CONDIVA = "condiva";
    public static final String TABLA_TECNICO_NUMERODOCUMENTO = "numerodocumento";
    public static final String TABLA_TECNICO_TIPODOCUMENTO = "tipodocumento";
    public static final String TABLA_TECNICO_IDDISPONIBILIDAD = "iddisponibilidad";
    public static final String TABLA_TECNICO_MATRICULA= "matricula";
    public static final String TABLA_TECNICO_MATRICULANUM= "matriculanum";
    public static final String TABLA_TECNICO_SEGURO= "seguro";
    public static final String TABLA_TECNICO_SEGURONOMBR= "seguronombr";
    /**
     * The column name here is spelled "fnacimeinto", and both DATABASE_CREATE and addColumnas use
     * that same spelling as a literal. Renaming it in one place only would make every reader fail
     * to find the column.
     */
    public static final String TABLA_TECNICO_FNACIMIENTO= "fnacimeinto";
    public static final String TABLA_TECNICO_FCADUCIDAD= "fcaducidad";
    public static final String TABLA_TECNICO_REGFINALIZADA= "regfinalizada";
    public static final String TABLA_TECNICO_ULTACTUALIZ= "ultactualiz";
    public static final String TABLA_TECNICO_RECIBEINFO= "recibeinfo";
    public static final String TABLA_TECNICO_CONTASENIA= "contasenia";
    /**
     * Added to older tables by addColumnasV3. The readers fetch it with getColumnIndex like every
     * other column, so a database that has not gone through that step cannot be read by them.
     */
    public static final String TABLA_TECNICO_AGENTE_TOKEN_USER= "mecubro_usuario_token";


    /**
     * Column names for the MATRICULA table. guardarMatriculaDB writes one row per Matricula, and
     * getListMatriculas reads the rows back. The id column is filled by AUTOINCREMENT and is never
     * written or read by the code.
     */
    public static final String TABLA_MATRICULA= "MATRICULA";
    public static final String TABLA_MATRICULA_ID = "id";
    public static final String TABLA_MATRICULA_IDSISTEMA = "idsistema";
    public static final String TABLA_MATRICULA_RUBRO= "rubro";
    public static final String TABLA_MATRICULA_NUM= "numero";



    /**
     * Declares TECNICO with an AUTOINCREMENT id, which makes SQLite keep a row in SQLITE_SEQUENCE
     * for this table. nombre, apellido, usuario and contasenia are NOT NULL, so an insert or
     * update that carries null for any of them is rejected. IF NOT EXISTS turns repeat calls into
     * no-ops, so this string never changes an existing table. New columns reach old databases only
     * through the ALTER statements in the addColumnas methods.
     */
    public static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS TECNICO ('id' INTEGER PRIMARY KEY AUTOINCREMENT" +
            ", 'nombre' TEXT NOT NULL" +
            ", 'apellido' TEXT NOT NULL" +
            ", 'usuario' TEXT NOT NULL" +
            ", 'direccion' TEXT" +
            ", 'direnro' INTEGER" +
            ", 'diredpto' TEXT" +
            ", 'direpiso' INTEGER" +
            ", 'codprovincia' TEXT" +
            ", 'provincia' TEXT" +
            ", 'idlocalidad' TEXT" +
            ", 'localidad' TEXT" +
            ", 'nomcategoria' TEXT" +
            ", 'telefono' TEXT" +
            ", 'celular' TEXT" +
            ", 'idcategoria' INTEGER" +
            ", 'tipo' INTEGER" +
            ", 'idususistema' INTEGER" +
            ", 'idempresa' INTEGER" +
            ", 'permiso' TEXT" +
            ", 'pathFoto' TEXT" +
            ", 'nombreFoto' TEXT" +
            ", 'latitud' TEXT" +
            ", 'longitud' TEXT" +
            ", 'web' TEXT" +
            ", 'idtitpotarea' INTEGER" +
            ", 'nomtitpotarea' TEXT" +
            ", 'razonsocial' TEXT" +
            ", 'otrosrubros' TEXT" +
            ", 'plan' TEXT" +
            ", 'descripcion' TEXT" +
            ", 'condiva' TEXT" +
            ", 'numerodocumento' TEXT" +
            ", 'tipodocumento' TEXT" +
            ", 'iddisponibilidad' TEXT" +
            ", 'regfinalizada' TEXT" +
            ", 'ultactualiz' TEXT" +
            ", 'recibeinfo' TEXT" +
            ", 'fnacimeinto' TEXT default null" +
            ", 'fcaducidad' TEXT default null" +
            ", 'seguro' INTEGER" +
            ", 'seguronombr' TEXT default null" +
            ", 'matricula' INTEGER" +
            ", 'matriculanum' TEXT default null" +
            ", 'mecubro_usuario_token' TEXT" +
            ", 'contasenia' TEXT NOT NULL " +
            ") ";


    /**
     * Declares MATRICULA with all three data columns as TEXT and no link to TECNICO, so its rows
     * belong to whatever technician was saved last rather than to a particular id.
     */
    public static final String DATABASE_CREATE_MAT= "CREATE TABLE IF NOT EXISTS MATRICULA ('id' INTEGER PRIMARY KEY AUTOINCREMENT" +
            ", 'idsistema' TEXT " +
            ", 'numero' TEXT " +
            ", 'rubro' TEXT   " +
            ") ";

    /**
     * Holds the lazily created shared instance that getInstance returns.
     */
    private static ManagerTecnico instance = null;
    /**
     * Every method opens, uses and closes its database through this shared adapter, so no method
     * keeps a connection between calls.
     */
    private DBAdapter dbAdapter = null;

    /**
     * Binds the new manager to the application-wide DBAdapter. The constructor is private, so
     * getInstance is the only way to get an instance.
     */
    private ManagerTecnico() {
        if(dbAdapter == null) {
            dbAdapter = DBAdapter.getInstance();
        }
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ManagerTecnico getInstance() {
        if(instance == null) {
            instance = new ManagerTecnico();
        }
        return instance;
    }

    /**
     * Loads one technician by primary key and returns null when there is no matching row or when
     * any step throws. It maps the columns in the same order as the other readers in this class.
     */
    private Tecnico getTecnico(int id) {
        Tecnico usuario = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getDatabase(true);
            // The id is an int concatenated into the where clause, so it can only form a numeric
            // comparison such as "id=7". A table without that id yields an empty cursor.
            cursor = db.query(TABLA_TECNICO,
                    null,
                    TABLA_TECNICO_ID + "=" + id,
                    null,
                    null,
                    null,
                    null);
            // Only the first row is mapped. Because id is the primary key, there is at most one
            // row.
            if (cursor != null && cursor.moveToFirst()) {
                usuario = new Tecnico();
                // getColumnIndex returns -1 for a column the table lacks, and reading index -1
                // fails. A database missing any column listed here therefore throws, the catch
                // logs it, and the method returns null. This is why the addColumnas migrations
                // have to run before these readers.
                usuario.setId(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_ID)));
                //-----------------------------------------------------------------------------------
                usuario.setUsuario(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_USUARIO)));
                usuario.setNombre(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NOMBRE)));
                usuario.setApellido(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_APELLIDO)));
                usuario.setNomCategoria(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NOMCATEGORIA)));
                usuario.setIdCategoria(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_IDCATEGORIA)));
                usuario.setDireccion(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_DIRECCION)));
                usuario.setDireNro(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_DIRENRO)));
                usuario.setDirePiso(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_DIREPISO)));
                usuario.setDireDpto(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_DIREDPTO)));
                usuario.setTelefono(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_TELEFONO)));
                usuario.setCelular(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_CELULAR)));
                //--------------------------------------------------------------------------------------
                usuario.setLocalidad(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_LOCALIDAD)));
                usuario.setIdLocalidad(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_IDLOCALIDAD)));
                usuario.setProvincia(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_PROVINCIA)));
                usuario.setCodProvincia(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_CODPROVINCIA)));
                usuario.setIdUsuSistema(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_IDUSUSISTEMA)));
                usuario.setPermiso(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_PERMISO)));
                usuario.setPathFoto(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_PATHFOTO)));
                usuario.setNombreFoto(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NOMBREFOTO)));
                //-------------------------------------------------------------------------------
                usuario.setTipo(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_TIPO)));
                usuario.setContasenia(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_CONTASENIA)));
                usuario.setIdEmpresa(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_IDEMPRESA)));
                usuario.setIdTipoTarea(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_IDTIPOTARE)));
                //-------------------------------------------------------------------------------

                usuario.setLatitud(cursor.getDouble(cursor.getColumnIndex(TABLA_TECNICO_LATITUD)));
                usuario.setLongitud(cursor.getDouble(cursor.getColumnIndex(TABLA_TECNICO_LONGITUD)));
                usuario.setWeb(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_WEB)));
                usuario.setNomTipoTarea(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NOMTIPOTARE)));
                //----------------------------------------------------------------------------------------
                usuario.setEmpresa(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_RAZONSOCIAL)));
                usuario.setIdotrosrubros(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_OTROSRUBROS)));
                usuario.setIdPlan(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_IDPLAN)));
                usuario.setDescripcion(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_DESCRIPCION)));
                usuario.setCondicIva(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_CONDIVA)));
                usuario.setnDocumento(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NUMERODOCUMENTO)));
                usuario.setTipoDocumento(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_TIPODOCUMENTO)));

                usuario.setIdDisponibilidad(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_IDDISPONIBILIDAD)));
                usuario.setRegFinalizada(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_REGFINALIZADA)));
                usuario.setUltimActalizac(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_ULTACTUALIZ)));
                usuario.setRecibeInfo(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_RECIBEINFO)));

                usuario.setMatricula(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_MATRICULA)));
                usuario.setMatriculaNumero(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_MATRICULANUM)));

                usuario.setSeguro(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_SEGURO)));
                usuario.setSeguroNombre(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_SEGURONOMBR)));

                usuario.setfNacimiento(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_FNACIMIENTO)));
                usuario.setFechaCaducidad(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_FCADUCIDAD)));
                usuario.setAgente_usuario_token(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_AGENTE_TOKEN_USER)));


            }
        } catch (Exception e) {
            // Errors are only logged. The caller gets back whatever usuario held when the
            // exception happened, which is null if it was thrown before the object was created.
            Log.e("OBNEVO","Error intentando consultar el usuario con nombre : " + id+" . Mensaje de Error : "+e.toString());
        } finally {
            // Closing the cursor before the adapter frees the cursor's resources first. This block
            // also runs on the error path, so the adapter is always released.
            if(cursor != null) {cursor.close();}
            closeDatabase();
        }
       return usuario;
    }

    //Elimina una Tecnico por su ID
    private String deleteUsuario(int id) {
        // Starts at -1 so that a failure, which skips the assignment, is reported as "-1". On
        // success the value is the count of deleted rows, normally 0 or 1 for a primary key.
        int resp = -1;
        try {
            SQLiteDatabase db = getDatabase(true);
            // The id is concatenated into the where clause in the same way as in getTecnico.
            resp = db.delete(TABLA_TECNICO, TABLA_TECNICO_ID + "=" + id, null);
        } catch (Exception e) {
            Log.e("OBNEVO","Error intentando eliminar el usuario con id : " + id+" . Mensaje de Error : "+e.toString());
        } finally {
            closeDatabase();
        }
        // Appending to an empty string converts the int count into text for the String return
        // type.
        return resp+"";
    }




    //Elimina todos los Tecnicos
    public String deleteAllTecnicos() {
        int resp = -1;
        try {
            SQLiteDatabase db = getDatabase(true);
            // Clears every technician row before the AUTOINCREMENT counter is reset.
            db.execSQL("DELETE FROM "+ TABLA_TECNICO);
            // Removing this table's row from SQLITE_SEQUENCE resets the AUTOINCREMENT counter.
            // Without this step the next insert would continue from the highest id ever used
            // instead of starting again at 1.
            db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME ='"+ TABLA_TECNICO + "'");
        } catch (Exception e) {
            Log.e("OBNEVO","Error intentando eliminar el usuario con id :  . Mensaje de Error : "+e.toString());
        } finally {
            closeDatabase();
        }
        return resp+"";
    }



    /**
     * Deletes every TECNICO row but leaves the AUTOINCREMENT counter as it is, unlike
     * deleteAllTecnicos.
     */
    public String deleteAllUsuario() {
        int resp = -1;
        try {
            SQLiteDatabase db = getDatabase(true);
            // When the where clause is null, SQLiteDatabase.delete reports 0 rather than a row
            // count, so this returns "0" on success and "-1" when an exception is caught.
            resp = db.delete(TABLA_TECNICO,null, null);
        } catch (Exception e) {
            Log.e("OBNEVO","Error intentando eliminar el usuario con id :  . Mensaje de Error : "+e.toString());
        } finally {
            closeDatabase();
        }
        return resp+"";
    }


    /**
     * Clears every stored matricula. guardarMatriculaDB calls it first so that the new list
     * replaces the old rows instead of being added to them.
     */
    public String deleteAllMatriculas() {
        int resp = -1;
        try {
            SQLiteDatabase db = getDatabase(true);
            resp = db.delete(ManagerTecnico.TABLA_MATRICULA,null, null);
        } catch (Exception e) {
            Log.e("OBNEVO","Error intentando eliminar el usuario con id :  . Mensaje de Error : "+e.toString());
        } finally {
            closeDatabase();
        }
        return resp+"";
    }

    /**
     * Finds a technician by login name. It maps the same columns as getTecnico and returns null
     * when there is no row or when an error occurs.
     */
    public Tecnico getTecnicoForUser(String nombreUsuario) {
        Tecnico usuario = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getDatabase(true);
            // The name is passed as a bound argument, so quotes or other SQL characters in it are
            // compared literally. A null name cannot be bound; the resulting exception is caught,
            // logged, and the method returns null.
            cursor = db.query(TABLA_TECNICO,
                    null,
                    TABLA_TECNICO_USUARIO + "=?",
                    new String[]{nombreUsuario},
                    null,
                    null,
                    null);
            // The usuario column has no UNIQUE constraint, so duplicate names can exist. Only the
            // first row the cursor yields is used, and with no ORDER BY that choice follows
            // SQLite's scan order.
            if (cursor != null && cursor.moveToFirst()) {
                usuario = new Tecnico();
                usuario.setId(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_ID)));

                usuario.setUsuario(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_USUARIO)));
                usuario.setNombre(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NOMBRE)));
                usuario.setApellido(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_APELLIDO)));
                usuario.setNomCategoria(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NOMCATEGORIA)));
                usuario.setIdCategoria(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_IDCATEGORIA)));
                usuario.setDireccion(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_DIRECCION)));
                usuario.setDireNro(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_DIRENRO)));
                usuario.setDirePiso(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_DIREPISO)));
                usuario.setDireDpto(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_DIREDPTO)));
                usuario.setTelefono(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_TELEFONO)));
                usuario.setCelular(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_CELULAR)));

                usuario.setLocalidad(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_LOCALIDAD)));
                usuario.setIdLocalidad(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_IDLOCALIDAD)));
                usuario.setProvincia(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_PROVINCIA)));
                usuario.setCodProvincia(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_CODPROVINCIA)));
                usuario.setIdUsuSistema(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_IDUSUSISTEMA)));
                usuario.setPermiso(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_PERMISO)));
                usuario.setPathFoto(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_PATHFOTO)));
                usuario.setNombreFoto(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NOMBREFOTO)));
                usuario.setTipo(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_TIPO)));
                usuario.setContasenia(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_CONTASENIA)));
                usuario.setIdEmpresa(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_IDEMPRESA)));
                usuario.setIdTipoTarea(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_IDTIPOTARE)));

                //-------------------------------------------------------------------------------
                usuario.setLatitud(cursor.getDouble(cursor.getColumnIndex(TABLA_TECNICO_LATITUD)));
                usuario.setLongitud(cursor.getDouble(cursor.getColumnIndex(TABLA_TECNICO_LONGITUD)));
                usuario.setWeb(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_WEB)));
                usuario.setNomTipoTarea(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NOMTIPOTARE)));
                //----------------------------------------------------------------------------------------
                usuario.setEmpresa(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_RAZONSOCIAL)));
                usuario.setIdotrosrubros(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_OTROSRUBROS)));
                usuario.setIdPlan(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_IDPLAN)));
                usuario.setDescripcion(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_DESCRIPCION)));
                usuario.setCondicIva(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_CONDIVA)));
                usuario.setnDocumento(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NUMERODOCUMENTO)));
                usuario.setTipoDocumento(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_TIPODOCUMENTO)));

                usuario.setIdDisponibilidad(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_IDDISPONIBILIDAD)));
                usuario.setRegFinalizada(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_REGFINALIZADA)));
                usuario.setUltimActalizac(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_ULTACTUALIZ)));
                usuario.setRecibeInfo(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_RECIBEINFO)));

                usuario.setMatricula(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_MATRICULA)));
                usuario.setMatriculaNumero(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_MATRICULANUM)));

                usuario.setSeguro(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_SEGURO)));
                usuario.setSeguroNombre(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_SEGURONOMBR)));

                usuario.setfNacimiento(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_FNACIMIENTO)));
                usuario.setFechaCaducidad(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_FCADUCIDAD)));
                usuario.setAgente_usuario_token(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_AGENTE_TOKEN_USER)));


            }
        } catch (Exception e) {
            Log.e("OBNEVO","Error intentando consultar el usuario con nombre : " + nombreUsuario+" . Mensaje de Error : "+e.toString());
        } finally {
            if(cursor != null) {cursor.close();}
            closeDatabase();
        }
        return usuario;
    }



    /**
     * Saves a technician and reports the result as text. An empty string means success, and any
     * failure comes back as an "ERROR:2011 ..." message. An id above zero sends the values to
     * actualizar, and any other id sends them to guardar for an insert. The matricula list is
     * written afterwards, whatever the outcome of the row save.
     */
    public String guardarUsuarioDB(Tecnico usuario) {
        StringBuffer retorno = new StringBuffer();
        try {
            ContentValues valores = new ContentValues();

            // The id is written only for positive ids, which is also the only case that goes to
            // actualizar. An insert (id of 0 or less) therefore gets a fresh AUTOINCREMENT id.
            // Setting the id in an update writes back the same value it is matched on.
            if(usuario.getId() > 0 ) {
                valores.put(TABLA_TECNICO_ID, usuario.getId());
            }

            valores.put(TABLA_TECNICO_NOMBRE, usuario.getNombre());
            valores.put(TABLA_TECNICO_APELLIDO, usuario.getApellido());
            // If nombre, apellido, usuario or contasenia is null, ContentValues carries an
            // explicit NULL, and SQLite rejects it through the NOT NULL constraints. guardar or
            // actualizar then returns their error text.
            valores.put(TABLA_TECNICO_USUARIO, usuario.getUsuario());
            valores.put(TABLA_TECNICO_NOMCATEGORIA, usuario.getNomCategoria());
            valores.put(TABLA_TECNICO_DIRECCION, usuario.getDireccion());
            valores.put(TABLA_TECNICO_DIRENRO, usuario.getDireNro());
            valores.put(TABLA_TECNICO_DIREDPTO, usuario.getDireDpto());
            valores.put(TABLA_TECNICO_DIREPISO, usuario.getDirePiso());
            valores.put(TABLA_TECNICO_IDLOCALIDAD, usuario.getIdLocalidad());
            valores.put(TABLA_TECNICO_LOCALIDAD, usuario.getLocalidad());
            valores.put(TABLA_TECNICO_CODPROVINCIA, usuario.getCodProvincia());

            valores.put(TABLA_TECNICO_PROVINCIA, usuario.getProvincia());
            valores.put(TABLA_TECNICO_TELEFONO, usuario.getTelefono());
            valores.put(TABLA_TECNICO_CELULAR, usuario.getCelular());
            valores.put(TABLA_TECNICO_CONTASENIA, usuario.getContasenia());
            valores.put(TABLA_TECNICO_IDCATEGORIA, usuario.getIdCategoria());

            valores.put(TABLA_TECNICO_IDUSUSISTEMA, usuario.getIdUsuSistema());
            valores.put(TABLA_TECNICO_PERMISO, usuario.getPermiso());
            valores.put(TABLA_TECNICO_PATHFOTO, usuario.getPathFoto());
            valores.put(TABLA_TECNICO_NOMBREFOTO, usuario.getNombreFoto());
            valores.put(TABLA_TECNICO_TIPO, usuario.getTipo());
            valores.put(TABLA_TECNICO_IDEMPRESA, usuario.getIdEmpresa());

            valores.put(TABLA_TECNICO_IDTIPOTARE, usuario.getIdTipoTarea());
            valores.put(TABLA_TECNICO_NOMTIPOTARE, usuario.getNomTipoTarea());
            // Numeric coordinates written into these TEXT-affinity columns are stored as text and
            // converted back by getDouble in the readers.
            valores.put(TABLA_TECNICO_LATITUD, usuario.getLatitud());
            valores.put(TABLA_TECNICO_LONGITUD, usuario.getLongitud());
            valores.put(TABLA_TECNICO_WEB, usuario.getWeb());
            valores.put(TABLA_TECNICO_RAZONSOCIAL, usuario.getEmpresa());

            valores.put(TABLA_TECNICO_OTROSRUBROS, usuario.getIdotrosrubros());
            valores.put(TABLA_TECNICO_IDPLAN, usuario.getIdPlan());
            valores.put(TABLA_TECNICO_DESCRIPCION, usuario.getDescripcion());
            valores.put(TABLA_TECNICO_CONDIVA, usuario.getCondicIva());
            valores.put(TABLA_TECNICO_NUMERODOCUMENTO, usuario.getnDocumento());
            valores.put(TABLA_TECNICO_TIPODOCUMENTO, usuario.getTipoDocumento());
            valores.put(TABLA_TECNICO_IDDISPONIBILIDAD, usuario.getIdDisponibilidad());
            valores.put(TABLA_TECNICO_MATRICULA, usuario.getMatricula());
            valores.put(TABLA_TECNICO_MATRICULANUM, usuario.getMatriculaNumero());


            valores.put(TABLA_TECNICO_SEGURO, usuario.getSeguro());
            valores.put(TABLA_TECNICO_SEGURONOMBR, usuario.getSeguroNombre());

            valores.put(TABLA_TECNICO_FNACIMIENTO, usuario.getfNacimiento());
            valores.put(TABLA_TECNICO_FCADUCIDAD, usuario.getFechaCaducidad());

            // regfinalizada is written only when it has a value. An update then keeps the stored
            // value instead of overwriting it with NULL, and an insert leaves the column NULL.
            if(usuario.getRegFinalizada()!= null){
                valores.put(TABLA_TECNICO_REGFINALIZADA, usuario.getRegFinalizada());
            }
            valores.put(TABLA_TECNICO_ULTACTUALIZ, usuario.getUltimActalizac());
            valores.put(TABLA_TECNICO_RECIBEINFO, usuario.getRecibeInfo());
            valores.put(TABLA_TECNICO_AGENTE_TOKEN_USER, usuario.getAgente_usuario_token());

            // Chooses update or insert by the same id test used above, so the id key is present
            // only in the values sent to actualizar.
            if(usuario.getId() > 0 ) {
                retorno.append(actualizar(valores, usuario.getId()));
            } else {
                retorno.append(guardar(valores));
            }
        } catch(Exception e){
            // A null usuario throws at the first getId call and is reported here. The null check
            // on the next statement then skips the matriculas.
            Log.e("OBNEVO","ERROR "+e.getMessage());
            retorno.append("ERROR:2011 Error guardando credenciales en DB"+e.getMessage());
        }


        // Matriculas are replaced only when the list is non-empty. A null or empty list leaves the
        // stored MATRICULA rows untouched rather than clearing them.
        if(usuario!= null  && usuario.getMatriculas()!=null && usuario.getMatriculas().size()>0){
            guardarMatriculaDB(usuario.getMatriculas());
        }

        return retorno.toString();

    }






    /**
     * Replaces the whole MATRICULA table with the given list. All rows are deleted first, and then
     * each entry is inserted with its own open, transaction and close through guardarMatricula.
     * The error text returned by each insert is discarded, so a failed row only shows up in
     * guardarMatricula's log.
     */
    private void guardarMatriculaDB(ArrayList<Matricula> matriculas) {

        try {
            // Runs as a separate open/close cycle before the inserts. If an insert later fails,
            // the old rows are already gone and the table holds only the entries inserted before
            // the failure.
            deleteAllMatriculas();
            for (Matricula mat:matriculas) {
                ContentValues valores = new ContentValues();
                    valores.put(TABLA_MATRICULA_IDSISTEMA, mat.getIdRubro());
                    valores.put(TABLA_MATRICULA_RUBRO, mat.getNombreRubro());
                    valores.put(TABLA_MATRICULA_NUM, mat.getNumeroMatricula());
                guardarMatricula(valores);
            }
        } catch(Exception e){

            Log.e("OBNEVO","ERROR "+e.getMessage());
        }
    }

    /**
     * Inserts one TECNICO row inside a transaction. It returns an empty string on success or an
     * error message when the insert throws.
     */
    private String guardar(ContentValues valores) {
        StringBuffer retorno = new StringBuffer();
        SQLiteDatabase db = null;
        try {
            db = getDatabase(false);
            db.beginTransaction();
            // insertOrThrow raises an exception on a constraint failure instead of returning -1 as
            // insert does, so a NOT NULL violation reaches the catch blocks and becomes error
            // text.
            db.insertOrThrow(TABLA_TECNICO, null, valores);
            db.setTransactionSuccessful();
        } catch(SQLiteException  e){
            Log.e("OBNEVO","ERROR "+e.getMessage());
            retorno.append("ERROR:2011 Error guardando credenciales ne DB"+e.getMessage());
        } catch(Exception  e){
            Log.e("OBNEVO","ERROR "+e.getMessage());
            retorno.append("ERROR:2011 Error guardando credenciales ne DB"+e.getMessage());
        } finally{
            // endTransaction commits only when setTransactionSuccessful has run. After an
            // exception the insert is rolled back, and the adapter is closed in either case.
            if(db.inTransaction()){
                db.endTransaction();
            }
            closeDatabase();
        }
        return retorno.toString();
    }


    /**
     * Same pattern as guardar but aimed at MATRICULA. It is called once per entry by
     * guardarMatriculaDB, which ignores the returned text.
     */
    private String guardarMatricula(ContentValues valores) {
        StringBuffer retorno = new StringBuffer();
        SQLiteDatabase db = null;
        try {
            db = getDatabase(false);
            db.beginTransaction();
            db.insertOrThrow(ManagerTecnico.TABLA_MATRICULA, null, valores);
            db.setTransactionSuccessful();
        } catch(SQLiteException  e){
            Log.e("OBNEVO","ERROR "+e.getMessage());
            retorno.append("ERROR:2011 Error guardando credenciales ne DB"+e.getMessage());
        } catch(Exception  e){
            Log.e("OBNEVO","ERROR "+e.getMessage());
            retorno.append("ERROR:2011 Error guardando credenciales ne DB"+e.getMessage());
        } finally{
            if(db.inTransaction()){
                db.endTransaction();
            }
            closeDatabase();
        }
        return retorno.toString();
    }


    /**
     * Updates the row whose id matches, inside a transaction. It returns an empty string on
     * success and error text when an exception is caught.
     */
    private String actualizar(ContentValues valores, int id) {
        StringBuffer retorno = new StringBuffer();
        SQLiteDatabase db = null;
        try
        {
            db = getDatabase(false);
            db.beginTransaction();
            // If no row has this id, the update changes nothing and raises nothing, so the method
            // still returns an empty string and the technician is not saved.
            db.update(TABLA_TECNICO, valores, TABLA_TECNICO_ID + "=" + id, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("OBNEVO","ERROR:2011 Error actualizando usuario en DB"+e.getMessage());
            retorno.append("ERROR:2011 Error actualizando usuario en DB"+e.getMessage());
        } finally {
            if(db.inTransaction())
            {
                db.endTransaction();
            }
            closeDatabase();
        }
        return retorno.toString();
    }


    /**
     * Returns an open cursor over every TECNICO row, or null when the query throws. Unlike the
     * other readers, it does not close the cursor or the adapter, so the caller owns both and must
     * close the cursor and call closeDatabase when done.
     */
    public Cursor getCursorUsuario() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getDatabase(false);
            cursor = db.query(TABLA_TECNICO,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            if(cursor == null) {
                cursor = null;
            }
        } catch(SQLiteException e){
            Log.e("OBNEVO","ERROR (ignorado) : Exception de tipo DataTypeException en getCursorUsuario : "+e.getMessage());
            cursor = null;
        } catch (Exception e) {
            Log.e("OBNEVO","ERROR (ignorado) : Exception de tipo DKDBException en getCursorUsuario : "+e.getMessage());
            cursor = null;
        }

        // The cursor is handed back still positioned before the first row.
        return cursor;
    }



    /**
     * Reads all technicians into a list, mapping each row the same way as the single-row readers.
     * If an exception occurs midway, the list keeps the rows mapped before it and is returned as
     * it is.
     */
    private List<Tecnico> getListTecnico() {
        List<Tecnico> listUsuarios = new ArrayList<Tecnico>();
        Cursor cursor = null;
        Tecnico usuario = null;
        try {
            SQLiteDatabase db = getDatabase(false);
            cursor = db.query(TABLA_TECNICO,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            if(cursor == null) {
                return null;
            } else {
                // A new cursor starts before the first row, so moveToNext visits row one first and
                // returns false right away for an empty table, which gives an empty list.
                while (cursor.moveToNext()) {
                    usuario = new Tecnico();
                    usuario.setId(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_ID)));
                    //-----------------------------------------------------------------------------------------------------------------------------------
                    usuario.setUsuario(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_USUARIO)));
                    usuario.setNombre(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NOMBRE)));
                    usuario.setApellido(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_APELLIDO)));
                    usuario.setNomCategoria(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NOMCATEGORIA)));
                    usuario.setIdCategoria(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_IDCATEGORIA)));
                    usuario.setDireccion(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_DIRECCION)));
                    usuario.setDireNro(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_DIRENRO)));
                    usuario.setDirePiso(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_DIREPISO)));
                    usuario.setDireDpto(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_DIREDPTO)));
                    usuario.setTelefono(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_TELEFONO)));
                    usuario.setCelular(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_CELULAR)));
                    //--------------------------------------------------------------------------------------
                    usuario.setLocalidad(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_LOCALIDAD)));
                    usuario.setIdLocalidad(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_IDLOCALIDAD)));
                    usuario.setProvincia(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_PROVINCIA)));
                    usuario.setCodProvincia(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_CODPROVINCIA)));
                    usuario.setIdUsuSistema(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_IDUSUSISTEMA)));
                    usuario.setPermiso(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_PERMISO)));
                    usuario.setPathFoto(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_PATHFOTO)));
                    usuario.setNombreFoto(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NOMBREFOTO)));
                    //-------------------------------------------------------------------------------
                    usuario.setTipo(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_TIPO)));
                    usuario.setContasenia(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_CONTASENIA)));
                    usuario.setIdEmpresa(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_IDEMPRESA)));
                    usuario.setIdTipoTarea(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_IDTIPOTARE)));
                    //-------------------------------------------------------------------------------
                    usuario.setLatitud(cursor.getDouble(cursor.getColumnIndex(TABLA_TECNICO_LATITUD)));
                    usuario.setLongitud(cursor.getDouble(cursor.getColumnIndex(TABLA_TECNICO_LONGITUD)));
                    usuario.setWeb(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_WEB)));
                    usuario.setNomTipoTarea(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NOMTIPOTARE)));
                    //----------------------------------------------------------------------------------------
                    usuario.setEmpresa(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_RAZONSOCIAL)));

                    usuario.setIdotrosrubros(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_OTROSRUBROS)));
                    usuario.setIdPlan(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_IDPLAN)));
                    usuario.setDescripcion(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_DESCRIPCION)));
                    usuario.setCondicIva(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_CONDIVA)));
                    usuario.setnDocumento(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NUMERODOCUMENTO)));
                    usuario.setTipoDocumento(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_TIPODOCUMENTO)));

                    usuario.setRegFinalizada(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_REGFINALIZADA)));
                    usuario.setUltimActalizac(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_ULTACTUALIZ)));
                    usuario.setRecibeInfo(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_RECIBEINFO)));

                    usuario.setMatricula(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_MATRICULA)));
                    usuario.setMatriculaNumero(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_MATRICULANUM)));

                    usuario.setSeguro(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_SEGURO)));
                    usuario.setSeguroNombre(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_SEGURONOMBR)));


                    usuario.setfNacimiento(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_FNACIMIENTO)));
                    usuario.setFechaCaducidad(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_FCADUCIDAD)));
                    usuario.setAgente_usuario_token(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_AGENTE_TOKEN_USER)));

                    listUsuarios.add(usuario);
                }
            }


        } catch(SQLiteException e){
            Log.e("OBNEVO","ERROR (ignorado) : Exception de tipo DataTypeException en getListUsuario : "+e.getMessage());
        } catch(Exception e){
            Log.e("OBNEVO","ERROR (ignorado) : Exception de tipo DKDBException en getListUsuario : "+e.getMessage());
        } finally {
            cursor.close();
            closeDatabase();
        }
        // An empty list means either an empty table or a logged error. Only a null cursor makes
        // the method return null.
        return listUsuarios;
    }



    /**
     * Reads every stored matricula. The table's own id column is not mapped, only idsistema, rubro
     * and numero.
     */
    public ArrayList<Matricula> getListMatriculas() {

        ArrayList< Matricula> listMatriculas = new ArrayList<Matricula>();
        Cursor cursor = null;
        Matricula matricula = null;
        try {
            SQLiteDatabase db = getDatabase(false);
            cursor = db.query(ManagerTecnico.TABLA_MATRICULA,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            if(cursor == null) {
                return null;
            } else {
                // Each pass creates a fresh Matricula, so the list entries never share an object.
                while (cursor.moveToNext()) {
                    matricula = new Matricula();
                    matricula.setIdRubro(cursor.getString(cursor.getColumnIndex(TABLA_MATRICULA_IDSISTEMA)));
                    matricula.setNombreRubro(cursor.getString(cursor.getColumnIndex(TABLA_MATRICULA_RUBRO)));
                    matricula.setNumeroMatricula(cursor.getString(cursor.getColumnIndex(TABLA_MATRICULA_NUM)));
                    listMatriculas.add(matricula);
                }
            }
        } catch(SQLiteException e){
            Log.e("OBNEVO","ERROR (ignorado) : Exception de tipo DataTypeException en getListUsuario : "+e.getMessage());
        } catch(Exception e){
            Log.e("OBNEVO","ERROR (ignorado) : Exception de tipo DKDBException en getListUsuario : "+e.getMessage());
        } finally {
            cursor.close();
            closeDatabase();
        }
        // An empty table comes back as null rather than an empty list. Callers such as
        // getTecnicoApp therefore receive null when there are no matriculas, and the same happens
        // after a caught error that stopped before any row was read.
        if(listMatriculas.size()>0){
            return listMatriculas;
        }else{
            return null;
        }

    }


    /**
     * Returns the first row of TECNICO with its matriculas attached, or null if the table is
     * empty. It maps the same columns as getTecnico but takes no key, since it simply uses
     * whichever row the cursor yields first.
     */
    public Tecnico getTecnicoApp() {

        Tecnico usuario = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getDatabase(false);
            cursor = db.query(TABLA_TECNICO,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            if(cursor == null) {
                return null;
            } else {
                // Rows after the first are ignored. If the table held two technicians, the second
                // would never be returned.
                if (cursor.moveToFirst()) {
                    usuario = new Tecnico();
                    usuario.setId(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_ID)));
                    //-----------------------------------------------------------------------------------
                    usuario.setUsuario(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_USUARIO)));
                    usuario.setNombre(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NOMBRE)));
                    usuario.setApellido(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_APELLIDO)));
                    usuario.setNomCategoria(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NOMCATEGORIA)));
                    usuario.setIdCategoria(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_IDCATEGORIA)));
                    usuario.setDireccion(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_DIRECCION)));
                    usuario.setDireNro(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_DIRENRO)));
                    usuario.setDirePiso(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_DIREPISO)));
                    usuario.setDireDpto(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_DIREDPTO)));
                    usuario.setTelefono(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_TELEFONO)));
                    usuario.setCelular(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_CELULAR)));
                    //--------------------------------------------------------------------------------------
                    usuario.setLocalidad(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_LOCALIDAD)));
                    usuario.setIdLocalidad(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_IDLOCALIDAD)));
                    usuario.setProvincia(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_PROVINCIA)));
                    usuario.setCodProvincia(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_CODPROVINCIA)));
                    usuario.setIdUsuSistema(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_IDUSUSISTEMA)));
                    usuario.setPermiso(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_PERMISO)));
                    usuario.setPathFoto(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_PATHFOTO)));
                    usuario.setNombreFoto(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NOMBREFOTO)));
                    //-------------------------------------------------------------------------------
                    usuario.setTipo(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_TIPO)));
                    usuario.setContasenia(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_CONTASENIA)));
                    usuario.setIdEmpresa(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_IDEMPRESA)));
                    usuario.setIdTipoTarea(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_IDTIPOTARE)));
                    //-------------------------------------------------------------------------------
                    usuario.setLatitud(cursor.getDouble(cursor.getColumnIndex(TABLA_TECNICO_LATITUD)));
                    usuario.setLongitud(cursor.getDouble(cursor.getColumnIndex(TABLA_TECNICO_LONGITUD)));
                    usuario.setWeb(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_WEB)));
                    usuario.setNomTipoTarea(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NOMTIPOTARE)));
                    //----------------------------------------------------------------------------------------
                    usuario.setEmpresa(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_RAZONSOCIAL)));

                    usuario.setIdotrosrubros(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_OTROSRUBROS)));
                    usuario.setIdPlan(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_IDPLAN)));
                    usuario.setDescripcion(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_DESCRIPCION)));
                    usuario.setCondicIva(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_CONDIVA)));
                    usuario.setnDocumento(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_NUMERODOCUMENTO)));
                    usuario.setTipoDocumento(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_TIPODOCUMENTO)));

                    usuario.setIdDisponibilidad(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_IDDISPONIBILIDAD)));
                    usuario.setUltimActalizac(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_ULTACTUALIZ)));
                    usuario.setRegFinalizada(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_REGFINALIZADA)));
                    usuario.setRecibeInfo(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_RECIBEINFO)));

                    usuario.setMatricula(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_MATRICULA)));
                    usuario.setMatriculaNumero(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_MATRICULANUM)));
                    usuario.setSeguro(cursor.getInt(cursor.getColumnIndex(TABLA_TECNICO_SEGURO)));
                    usuario.setSeguroNombre(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_SEGURONOMBR)));
                    usuario.setfNacimiento(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_FNACIMIENTO)));
                    usuario.setFechaCaducidad(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_FCADUCIDAD)));
                    usuario.setAgente_usuario_token(cursor.getString(cursor.getColumnIndex(TABLA_TECNICO_AGENTE_TOKEN_USER)));

                }
            }
        } catch(SQLiteException e){
            Log.e("OBNEVO","ERROR (ignorado) : Exception de tipo DataTypeException en getListTecnico : "+e.getMessage());
        } catch(Exception e){
            Log.e("OBNEVO","ERROR (ignorado) : Exception de tipo DKDBException en getListTecnico : "+e.getMessage());
        } finally {
            cursor.close();
            closeDatabase();
        }

        // The matriculas are loaded only after the technician cursor and the adapter have been
        // closed, because getListMatriculas opens and closes the adapter on its own. When that
        // call returns null, the technician gets null matriculas.
        try{
            if(usuario != null){
                usuario.setMatriculas(getListMatriculas());
            }

        }catch (Exception e){
            Log.e("OBNEVO","ERROR (ignorado) : error al recuperar las matriculas : "+e.getMessage());
        }

        return  usuario;
    }

    /**
     * Collects one string per TECNICO row for display lists. It returns an empty list when the
     * table is empty or when an error is caught.
     */
    public List<String> getAllLabels(){
        List<String> labels = new ArrayList<String>();

        // Select All Query
        try {

            SQLiteDatabase mDb = getDatabase(false);
            String selectQuery = "SELECT  * FROM " + TABLA_TECNICO;

            Cursor cursor = mDb.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    // Index 1 is the second column of the table. With the column order in
                    // DATABASE_CREATE, that is nombre, since the ALTER TABLE migrations only
                    // append columns after the original ones.
                    labels.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }

            // closing connection
            cursor.close();
            // Closes the handle directly instead of going through closeDatabase, unlike every
            // other method here.
            mDb.close();
        }catch (Exception e){
            Log.e("OBNEVO","ERROR "+e.getMessage());
        }

        // returning lables
        return labels;
    }

    /**
     * Deletes all TECNICO rows inside a transaction. It leaves MATRICULA and the AUTOINCREMENT
     * counter untouched and logs any error without reporting it to the caller.
     */
    public void clearTabla(){
        SQLiteDatabase database = null;
        try{
            database = getDatabase(false);
            database.beginTransaction();
            database.delete(TABLA_TECNICO,null,null);
            database.setTransactionSuccessful();
        }catch(Exception e){
            Log.e("OBNEVO","ERROR "+e.getMessage());
        }finally {
            // Rolls back if the delete threw, commits otherwise, and then releases the adapter.
            if(database.inTransaction())database.endTransaction();
            closeDatabase();
        }
    }

    /**
     * Runs DATABASE_CREATE. Any failure is kept, the adapter is closed, and only then is the
     * failure thrown again, so the caller sees the error without a connection being left open.
     */
    public void createTable()throws Exception{
        Exception ex = null;
        try{
            SQLiteDatabase database = getDatabase(false);
            database.execSQL(DATABASE_CREATE);
        }catch (Exception e){
            Log.e("OBNEVO","ERROR "+e.getMessage());
            ex = new java.lang.Exception("ERROR:20113 create.table.Tecnico "+e.getMessage());
        }finally {
            closeDatabase();
        }
        // The exception is thrown after the finally block has closed the adapter. Its message
        // wraps the original SQLite message behind the code 20113.
        if(ex!=null)throw ex;
    }

    /**
     * Creates MATRICULA in the same way createTable creates TECNICO. IF NOT EXISTS makes repeat
     * calls harmless.
     */
    public void createTableMat()throws Exception{
        Exception ex = null;
        try{
            SQLiteDatabase database = getDatabase(false);
            database.execSQL(DATABASE_CREATE_MAT);
        }catch (Exception e){
            Log.e("OBNEVO","ERROR "+e.getMessage());
            ex = new java.lang.Exception("ERROR:20113 create.table.Tecnico "+e.getMessage());
        }finally {
            closeDatabase();
        }
        if(ex!=null)throw ex;
    }


    /**
     * Brings an older TECNICO table up to date by adding six columns that it may lack. Each ALTER
     * runs in its own try, so a column that already exists only makes its own statement fail. The
     * method can therefore run on any database, including one just built from DATABASE_CREATE,
     * where all six statements fail and nothing changes.
     */
    public void addColumnas(){
        SQLiteDatabase database = null;
        try{
            try {
                // If the database cannot be opened, the method logs the error and returns early.
                // The outer finally still calls closeDatabase.
                database = getDatabase(false);
            }catch (Exception e){
                Log.e("OBNEVO","ERROR "+e.getMessage());
                return;
            }

            try{
                // SQLite rejects ADD COLUMN for a name that is already present, and the empty
                // catch turns that rejection into a skipped step so the remaining statements still
                // run.
                database.execSQL("ALTER TABLE " +ManagerTecnico.TABLA_TECNICO+ " ADD COLUMN fcaducidad TEXT default null");
            }catch (Exception e){

            }

            try{
                database.execSQL("ALTER TABLE " +ManagerTecnico.TABLA_TECNICO+ " ADD COLUMN fnacimeinto TEXT default null");
            }catch (Exception e){

            }

            try{
                database.execSQL("ALTER TABLE " +ManagerTecnico.TABLA_TECNICO+ " ADD COLUMN seguro  INTEGER ");
            }catch (Exception e){

            }

            try{
                database.execSQL("ALTER TABLE " +ManagerTecnico.TABLA_TECNICO+ " ADD COLUMN seguronombr TEXT default null");
            }catch (Exception e){

            }

            try{
                database.execSQL("ALTER TABLE " +ManagerTecnico.TABLA_TECNICO+ " ADD COLUMN matricula  INTEGER");
            }catch (Exception e){

            }

            try{
                database.execSQL("ALTER TABLE " +ManagerTecnico.TABLA_TECNICO+ " ADD COLUMN matriculanum TEXT default null");
            }catch (Exception e){

            }

        }finally {
            closeDatabase();
        }

    }


    /**
     * Adds only fcaducidad, with the same catch-and-continue behaviour as addColumnas.
     */
    public void addColumnasV2( ){
        SQLiteDatabase database = null;
        try{
            try {
                database = getDatabase(false);
            }catch (Exception e){
                Log.e("OBNEVO","ERROR "+e.getMessage());
                return;
            }

            try{
                database.execSQL("ALTER TABLE " +ManagerTecnico.TABLA_TECNICO+ " ADD COLUMN fcaducidad TEXT default null");
                // A return inside try still runs the finally block, so the adapter is closed
                // whether the ALTER succeeds or is rejected.
                return;
            }catch (Exception e){

            }

        }finally {
            closeDatabase();
        }

    }


    /**
     * Adds mecubro_usuario_token to tables created before that column existed. The readers require
     * that column, so this step has to run on such databases before any of them is called.
     */
    public void addColumnasV3( ){
        SQLiteDatabase database = null;
        try{
            try {
                database = getDatabase(false);
            }catch (Exception e){
                Log.e("OBNEVO","ERROR "+e.getMessage());
                return;
            }

            try{
                database.execSQL("ALTER TABLE " +ManagerTecnico.TABLA_TECNICO+ " ADD COLUMN mecubro_usuario_token TEXT default null");
                return;
            }catch (Exception e){

            }

        }finally {
            closeDatabase();
        }

    }


    /**
     * Opens the shared adapter and hands back its database handle. Every caller is expected to
     * pair this call with closeDatabase, which the methods here do in their finally blocks.
     */
    public SQLiteDatabase getDatabase(boolean readOnly) throws Exception {
        dbAdapter.open();
        return dbAdapter.mDb;
    }

    /**
     * Closes the shared adapter. Because every method runs its own open/close cycle, a handle or
     * cursor kept from an earlier call should not be used after this.
     */
    public void  closeDatabase() {
        dbAdapter.close();
    }


}
