/*
 * Stores notifications and their categories in two SQLite tables, reached through the shared
 * DBAdapter. For each table it offers create, existence-check, insert, update, read, list and
 * delete operations. Callers get the single instance through getInstance. Each operation obtains
 * the connection from getDatabase, and most release it with closeDatabase in a finally block, so a
 * call opens and closes the adapter itself. Saves route on the id: a positive id updates the row,
 * and anything else inserts a new one. Failures are logged and reported through returned strings,
 * counts, null or false, while the table-creation methods rethrow them as an Exception.
 */
package ar.com.obnevo.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import ar.com.obnevo.entity.CategoriaNotif;
import ar.com.obnevo.entity.Notificacion;
import ar.com.obnevo.sql.DBAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ManagerNotificaciones {

    /**
     * Created lazily by getInstance and reused afterwards, so all callers share this one manager
     * and therefore one adapter.
     */
    private static ManagerNotificaciones instance	= null;
    /**
     * Shared adapter whose open and close calls bracket each database operation; getDatabase reads
     * its mDb field after opening it.
     */
    private DBAdapter dbAdapter         			= null;


    /**
     * IF NOT EXISTS lets createTableNotificacion run repeatedly. titulo and subtitulo are NOT
     * NULL, so saving a Notificacion with a null titulo makes insertOrThrow fail and
     * guardarNotifDB return an ERROR:2011 text. eliminado and leido hold integer flags that are
     * read back with getInt.
     */
    public static final String DATABASE_CREATE_NOTIF = "CREATE TABLE IF NOT EXISTS NOTIFICACION (" +
            "'id' INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "'titulo' TEXT NOT NULL, " +
            "'subtitulo' TEXT NOT NULL, " +
            "'descripcion' TEXT, " +
            "'imagen' TEXT, " +
            "'link' TEXT, " +
            "'eliminado' INTEGER, " +
            "'leido' INTEGER, " +
            "'idcateg' INTEGER, " +
            "'fechaalta' TEXT, " +
            "'fechabaja' TEXT " +
            " ) ";

    // Database table
    public static final String TABLA_NOTIFICACION = "NOTIFICACION";

    /**
     * The queries below spell column names as literals rather than using these constants, so
     * changing a value here alone does not change what the methods read or write.
     */
    public static final String TABLA_NOTIFICACION_ID = "id";
    public static final String TABLA_NOTIFICACION_TITULO = "titulo";
    public static final String TABLA_NOTIFICACION_SUBTITULO = "subtitulo";
    public static final String TABLA_NOTIFICACION_DESCRIPCION = "descripcion";
    public static final String TABLA_NOTIFICACION_IMAGEN = "imagen";
    public static final String TABLA_NOTIFICACION_LINK = "link";
    public static final String TABLA_NOTIFICACION_ELIMINADO = "eliminado";
    public static final String TABLA_NOTIFICACION_LEIDO = "leido";
    public static final String TABLA_NOTIFICACION_IDCATEG = "idcateg";
    public static final String TABLA_NOTIFICACION_FECHAALTA = "fechaalta";
    public static final String TABLA_NOTIFICACION_FECHABAJA = "fechabaja";






    /**
     * codigo is the column getCateg matches on, so it acts as the category lookup key, separate
     * from the AUTOINCREMENT id.
     */
    public static final String DATABASE_CREATE_CATEG = "CREATE TABLE IF NOT EXISTS CATEGORIA_NOTIFICACION (" +
            "'id' INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "'nombre' TEXT NOT NULL, " +
            "'descripcion' TEXT, " +
            "'icono' TEXT, " +
            "'codigo' INTEGER, " +
            "'modificado' INTEGER " +
            " ) ";

    // Database table
    public static final String TABLA_CATEGORIA_NOTIFICACION = "CATEGORIA_NOTIFICACION";

    public static final String TABLA_CATEGORIA_NOTIFICACION_ID = "id";
    public static final String TABLA_CATEGORIA_NOTIFICACION_NOMBRE = "nombre";
    public static final String TABLA_CATEGORIA_NOTIFICACION_DESCRIPCION = "descripcion";
    public static final String TABLA_CATEGORIA_NOTIFICACION_ICONO = "icono";
    public static final String TABLA_CATEGORIA_NOTIFICACION_CODIGO = "codigo";
    public static final String TABLA_CATEGORIA_NOTIFICACION_MODIFICADO = "modificado";




    //************************** CONSTRUCTORES **************************

    private ManagerNotificaciones() {

        if(dbAdapter == null) {
            // Fetched once when the manager is built; every later call goes through this same
            // reference.
            dbAdapter = DBAdapter.getInstance();
        }

    }

    public static ManagerNotificaciones getInstance() {

        // The first call builds the manager, and later calls return that same object.
        if(instance == null) {
            instance = new ManagerNotificaciones();
        }

        return instance;

    }


    public Notificacion getNotif(int idl){

        Cursor c = null;
        Notificacion notificacion = null;
        try {

            SQLiteDatabase db = getDatabase(true);
            // The id is an int concatenated into the selection, giving a clause such as "id=7". If
            // no row matches, moveToFirst is false and null is returned.
            c = db.query("NOTIFICACION", null, "id" + "=" + idl, null, null, null, null);
            if(c != null && c.moveToFirst()){
                // Only these columns are copied. imagen and the dates are not read, so the
                // returned object carries no image list; getListNotificaciones is where "imagen"
                // gets split.
                notificacion = new Notificacion();
                notificacion.setId(c.getInt(c.getColumnIndex("id")));
                notificacion.setTitulo(c.getString(c.getColumnIndex("titulo")));
                notificacion.setSubtitulo(c.getString(c.getColumnIndex("subtitulo")));
                notificacion.setDescripcion(c.getString(c.getColumnIndex("descripcion")));
                notificacion.setLink(c.getString(c.getColumnIndex("link")));
                notificacion.setNotifcategoria_id(c.getInt(c.getColumnIndex("idcateg")));
                notificacion.setEliminada(c.getInt(c.getColumnIndex("eliminado")));
                notificacion.setLeida(c.getInt(c.getColumnIndex("leido")));

            }
        } catch(Exception e) {
            // Any failure, including one in getDatabase, is only logged, so a null result means
            // either no matching row or an error.
            Log.e("OBNEVO","Error intentando consultar el usuario con nombre : " + idl + " . Mensaje de Error : " + e.toString());
        } finally {
            if(c != null) {
                c.close();
            }
            // The cursor is closed before the adapter on every path, whether the query succeeded,
            // found nothing or threw.
            this.closeDatabase();
        }
        return notificacion;
    }

    public CategoriaNotif getCateg(int idl){

        Cursor c = null;
        CategoriaNotif categoria = null;
        try {

            SQLiteDatabase db = getDatabase(true);
            // Looks the category up by codigo, not by id, and keeps the first matching row. For
            // example, getCateg(3) finds the row whose codigo is 3, whatever its id. icono is not
            // copied here, unlike in getListCateg.
            c = db.rawQuery("SELECT  * FROM CATEGORIA_NOTIFICACION where codigo=" + idl, null);
            if(c != null && c.moveToFirst()){
                categoria = new CategoriaNotif();
                categoria.setId(c.getInt(c.getColumnIndex("id")));
                categoria.setNombre(c.getString(c.getColumnIndex("nombre")));
                categoria.setDescripcion(c.getString(c.getColumnIndex("descripcion")) );
                categoria.setCodigo(c.getInt(c.getColumnIndex("codigo")));
                categoria.setModificado(c.getInt(c.getColumnIndex("modificado")) );

            }
        } catch(Exception e) {
            Log.e("OBNEVO","Error intentando consultar el usuario con nombre : " + idl + " . Mensaje de Error : " + e.toString());
        } finally {
            if(c != null) {
                c.close();
            }
            this.closeDatabase();
        }
        return categoria;
    }

    public String deleteNotif(int idl){

        // -1 survives only when getDatabase or delete throws. Otherwise it becomes the number of
        // deleted rows, so deleting an existing id yields "1" and a missing id yields "0".
        int v = -1;
        try {
            SQLiteDatabase db = getDatabase(true);
            v = db.delete("NOTIFICACION", "id" + "=" + idl, null );
        } catch(Exception e) {
            Log.e("OBNEVO", "Error intentando eliminar el usuario con id : "+idl+" . Mensaje de Error : " + e.toString());
        } finally {
            this.closeDatabase();
        }

        return ""+v;
    }

    public String deleteCategoria(int idl){
        // Same contract as deleteNotif, and the row is matched by id, not by codigo as in
        // getCateg.
        int v = -1;
        try {
            SQLiteDatabase db = getDatabase(true);
            v = db.delete("CATEGORIA_NOTIFICACION", "id" + "=" + idl, null );
        } catch(Exception e) {
            Log.e("OBNEVO", "Error intentando eliminar el usuario con id : "+idl+" . Mensaje de Error : " + e.toString());
        } finally {
            this.closeDatabase();
        }

        return ""+v;
    }

    public String deleteAllNOtif(){
        int v = -1;
        try {
            SQLiteDatabase db = getDatabase(true);
            // With a null where clause, SQLiteDatabase.delete reports 0 rather than the number of
            // rows removed. A successful clear therefore returns "0", and "-1" still marks a
            // failure.
            v = db.delete("NOTIFICACION", null, null );
        } catch(Exception e) {
            Log.e("OBNEVO", "Error intentando eliminar el usuario con id :  . Mensaje de Error : " + e.toString());
        } finally {
            this.closeDatabase();
        }

        return ""+v;
    }

    public String deleteAllCateg(){
        int v = -1;
        try {
            SQLiteDatabase db = getDatabase(true);
            // As in deleteAllNOtif, success returns "0" however many categories were removed, and
            // "-1" means the delete threw.
            v = db.delete("CATEGORIA_NOTIFICACION", null, null );
        } catch(Exception e) {
            Log.e("OBNEVO", "Error intentando eliminar el usuario con id :  . Mensaje de Error : " + e.toString());
        } finally {
            this.closeDatabase();
        }

        return ""+v;
    }

    /**
     * Returns an empty string on success and a text starting with "ERROR:2011" on failure; callers
     * test the string, not an exception. "imagen" keeps the image URLs separated by spaces.
     */
    public String guardarNotifDB(Notificacion ntf) {
        // Assigned on every path (the update result, the insert result or the catch), so the final
        // toString never sees null.
        StringBuffer retorno = null;
        try {

            // "id" is left out of the values, so an insert gets an AUTOINCREMENT id and an update
            // never rewrites the key.
            ContentValues cv = new ContentValues();
            cv.put("titulo", ntf.getTitulo() );
            cv.put("subtitulo",  ntf.getSubtitulo() );
            cv.put("descripcion",  ntf.getDescripcion() );
            cv.put("idcateg",  ntf.getNotifcategoria_id());
            cv.put("fechaalta",  ntf.getFechaAlta());
            cv.put("fechabaja",  ntf.getFechaBaja() );
            cv.put("link",  ntf.getLink() );
            cv.put("eliminado",  ntf.getEliminada() );
            cv.put("leido", ntf.getLeida() );
            // A null list stores SQL NULL, and ["a.png","b.png"] is stored as "a.png b.png". An
            // entry containing a space comes back as two entries when getListNotificaciones splits
            // the column.
            cv.put("imagen", ntf.getImagenes() == null ? null : TextUtils.join(" ", ntf.getImagenes()));


            // A positive id means the row already exists. For example, id 12 updates row 12, while
            // a new object with id 0 is inserted.
            if(ntf.getId()> 0){
                retorno = new StringBuffer(actualizarNotif(cv, ntf.getId()));
            }else {
                retorno = new StringBuffer(guardarNotif(cv));
            }
        }catch(Exception e){
            // Catches failures while building the values, such as a null ntf. Errors in the insert
            // or update themselves come back from those helpers as text instead.
            Log.e("OBNEVO", "ERROR " + e.getMessage() );
            retorno = new StringBuffer( "ERROR:2011 Error guardando credenciales en DB" +  e.getMessage() );
        }
        return retorno.toString();
    }

    public String guardarCategDB(CategoriaNotif ntf) {
        StringBuffer retorno = null;
        try {
            ContentValues cv = new ContentValues();
            // Unlike the notification save, the id is part of the values, so on the update path
            // the key is written back with its own value.
            cv.put("id",  ntf.getId() );
            cv.put("nombre",  ntf.getNombre() );
            cv.put("descripcion",  ntf.getDescripcion() );
            cv.put("codigo",  ntf.getCodigo() );
            cv.put("modificado",  ntf.getModificado());

            // The same id routing as guardarNotifDB: a positive id updates, and otherwise a row is
            // inserted.
            if(ntf.getId()> 0){
                retorno = new StringBuffer(actualizarCateg(cv, ntf.getId()));
            }else {
                retorno = new StringBuffer(guardarCateg(cv));
            }
        }catch(Exception e){
            Log.e("OBNEVO", "ERROR " + e.getMessage() );
            retorno = new StringBuffer( "ERROR:2011 Error guardando credenciales en DB" +  e.getMessage() );
        }
        return retorno.toString();
    }

    /**
     * Always inserts. The id is omitted, so SQLite assigns a new one whatever ntf.getId() holds.
     */
    public String nuevaCategDB(CategoriaNotif ntf) {
        StringBuffer retorno = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put("nombre",  ntf.getNombre() );
            cv.put("descripcion",  ntf.getDescripcion() );
            cv.put("codigo",  ntf.getCodigo() );
            cv.put("modificado",  ntf.getModificado());
            retorno = new StringBuffer(guardarCateg(cv));

        }catch(Exception e){
            Log.e("OBNEVO", "ERROR " + e.getMessage() );
            retorno = new StringBuffer( "ERROR:2011 Error guardando credenciales en DB" +  e.getMessage() );
        }
        return retorno.toString();
    }

    private String guardarNotif(ContentValues cv){
        SQLiteDatabase mDb = null;
        StringBuffer retorno = new StringBuffer();
        try {
            // Opening happens inside the try, so a failed open also becomes an ERROR text instead
            // of an exception.
            mDb = this.getDatabase(false);
            // The insert runs in its own transaction. setTransactionSuccessful is reached only if
            // insertOrThrow returns, so endTransaction commits that case and rolls back any other.
            mDb.beginTransaction();
            mDb.insertOrThrow("NOTIFICACION", null, cv);
            mDb.setTransactionSuccessful();
        } catch (android.database.sqlite.SQLiteException e) {
            Log.e("OBNEVO", "ERROR " + e.getMessage() );
            retorno.append("ERROR:2011 Error guardando credenciales ne DB" +  e.getMessage() );
        } catch (Exception e){
            Log.e("OBNEVO", "ERROR " + e.getMessage() );
            retorno.append("ERROR:2011 Error guardando credenciales ne DB" +  e.getMessage() );
        }finally {
            // inTransaction covers a failed getDatabase or beginTransaction, where there is
            // nothing to end. The transaction is ended before closeDatabase releases the adapter.
            if((mDb!=null) && mDb.inTransaction()){
                mDb.endTransaction();
            }
            this.closeDatabase();
        }
        // Empty when the insert committed; otherwise it holds the single error text appended by
        // whichever catch ran.
        return retorno.toString();
    }

    /**
     * Follows the same open, transaction, insert and close sequence as guardarNotif, for the
     * category table.
     */
    private String guardarCateg(ContentValues cv){
        SQLiteDatabase mDb = null;
        StringBuffer retorno = new StringBuffer();
        try {
            mDb = this.getDatabase(false);
            mDb.beginTransaction();
            mDb.insertOrThrow("CATEGORIA_NOTIFICACION", null, cv);
            mDb.setTransactionSuccessful();
        } catch (android.database.sqlite.SQLiteException e) {
            Log.e("OBNEVO", "ERROR " + e.getMessage() );
            retorno.append("ERROR:2011 Error guardando credenciales ne DB" +  e.getMessage() );
        } catch (Exception e){
            Log.e("OBNEVO", "ERROR " + e.getMessage() );
            retorno.append("ERROR:2011 Error guardando credenciales ne DB" +  e.getMessage() );
        }finally {
            if((mDb!=null) && mDb.inTransaction()){
                mDb.endTransaction();
            }
            this.closeDatabase();
        }
        return retorno.toString();
    }

    private String actualizarNotif(ContentValues cv, int idl){
        SQLiteDatabase mDb = null;
        StringBuffer retorno = new StringBuffer();
        try {
            mDb = this.getDatabase(false);
            mDb.beginTransaction();
            // The number of updated rows is not checked, so an id with no matching row still
            // returns an empty string.
            mDb.update("NOTIFICACION", cv, "id" + "=" + idl,  null );
            mDb.setTransactionSuccessful();
        } catch (Exception e){
            Log.e("OBNEVO", "ERROR:2011 Error actualizando usuario en DB" + e.getMessage() );
            retorno.append("ERROR:2011 Error actualizando usuario en DB" + e.getMessage() );
        }finally {
            if((mDb!=null) && mDb.inTransaction()){
                mDb.endTransaction();
            }
            this.closeDatabase();
        }
        return retorno.toString();
    }

    private String actualizarCateg(ContentValues cv, int idl){
        SQLiteDatabase mDb = null;
        StringBuffer retorno = new StringBuffer();
        try {
            mDb = this.getDatabase(false);
            mDb.beginTransaction();
            // As in actualizarNotif, a missing id yields an empty string because the update count
            // is ignored.
            mDb.update("CATEGORIA_NOTIFICACION", cv, "id" + "=" + idl,  null );
            mDb.setTransactionSuccessful();
        } catch (Exception e){
            Log.e("OBNEVO", "ERROR:2011 Error actualizando usuario en DB" + e.getMessage() );
            retorno.append("ERROR:2011 Error actualizando usuario en DB" + e.getMessage() );
        }finally {
            if((mDb!=null) && mDb.inTransaction()){
                mDb.endTransaction();
            }
            this.closeDatabase();
        }
        return retorno.toString();
    }



    public Cursor getCursorNotif() {
          Cursor c = null;
                try {
                    SQLiteDatabase db = this.getDatabase(false);
                    // Returns the open cursor without closing it or calling closeDatabase, so the
                    // caller owns the cursor and must close it. null means the query threw.
                    c = db.query("NOTIFICACION", null, null, null, null, null, null);
                    if(c != null) {
                        return c;
                    }
                } catch (SQLiteException s) {
                    Log.e("OBNEVO", "ERROR (ignorado) : Exception de tipo DataTypeException en getCursorUsuario : " + s.getMessage() );
                } catch (Exception e) {
                    Log.e("OBNEVO", "ERROR (ignorado) : Exception de tipo DKDBException en getCursorUsuario : " + e.getMessage() );
                }
                return null;
    }

    public Cursor getCursorCateg() {
        Cursor c = null;
                try {
                    SQLiteDatabase db = this.getDatabase(false);
                    // Same ownership rule as getCursorNotif: the caller closes the returned
                    // cursor, and null signals an error.
                    c = db.query("CATEGORIA_NOTIFICACION", null, null, null, null, null, null);
                    if(c != null) {
                        return c;
                    }
                } catch (SQLiteException s) {
                    Log.e("OBNEVO", "ERROR (ignorado) : Exception de tipo DataTypeException en getCursorUsuario : " + s.getMessage() );
                } catch (Exception e) {
                    Log.e("OBNEVO", "ERROR (ignorado) : Exception de tipo DKDBException en getCursorUsuario : " + e.getMessage() );
                }
                return null;
    }

    public List<Notificacion> getListNotificaciones() {

        Cursor c = null;
        List<Notificacion> lNotificacionesRetorno = new ArrayList<>();
        Notificacion notificacion = null;
        try {
            // Reads all rows with no ordering, so the list follows whatever order SQLite returns.
            c = this.getDatabase(false).query("NOTIFICACION", null, null, null, null, null, null);
            if (c == null) {
                return null;
            }
            // moveToNext starts from before the first row, so an empty table gives an empty list
            // rather than null.
            while (c.moveToNext()) {
                notificacion = new Notificacion();
                notificacion.setId(c.getInt(c.getColumnIndex("id")));
                notificacion.setTitulo(c.getString(c.getColumnIndex("titulo")));
                notificacion.setSubtitulo(c.getString(c.getColumnIndex("subtitulo")));
                notificacion.setDescripcion(c.getString(c.getColumnIndex("descripcion")));
                notificacion.setLink(c.getString(c.getColumnIndex("link")));
                notificacion.setNotifcategoria_id( c.getInt(c.getColumnIndex("idcateg")) );
                notificacion.setEliminada(c.getInt(c.getColumnIndex("eliminado")));
                notificacion.setLeida(c.getInt(c.getColumnIndex("leido")));
                // TextUtils.split returns an empty array for an empty string, so "" becomes an
                // empty list and "a b" becomes ["a","b"]. The ArrayList wrapper makes the result
                // modifiable. A null column leaves imagenes as the Notificacion sets it.
                String imagen = c.getString(c.getColumnIndex("imagen"));
                if (imagen != null)
                    notificacion.setImagenes(new ArrayList<>(Arrays.asList(TextUtils.split(imagen, " "))));

                lNotificacionesRetorno.add(notificacion);
            }
        } catch (SQLiteException e) {
            // Errors are logged and the rows read before the failure are still returned, so a
            // partial list is possible.
            Log.e("OBNEVO", "ERROR (ignorado) : Exception de tipo DataTypeException en getListUsuario : " + e.getMessage() );
        } catch (Exception e) {
            Log.e("OBNEVO", "ERROR (ignorado) : Exception de tipo DKDBException en getListUsuario : " + e.getMessage() );
        } finally {
            if (c != null) {
                c.close();
            }
            this.closeDatabase();
        }
        return lNotificacionesRetorno;

    }

    public List<CategoriaNotif> getListCateg() {

        Cursor c = null;
        List<CategoriaNotif> lCategoriasRetorno = new ArrayList<>();
        CategoriaNotif categoria = null;
        try {
            // Loads every category with the same cursor loop as getListNotificaciones, so an empty
            // table gives an empty list and an error a partial one.
            c = this.getDatabase(false).query("CATEGORIA_NOTIFICACION" , null, null, null, null, null, null);
            if (c == null) {
                return null;
            }
            while (c.moveToNext()) {
                categoria = new CategoriaNotif();
                categoria.setId(c.getInt(c.getColumnIndex("id")));
                categoria.setNombre(c.getString(c.getColumnIndex("nombre")));
                categoria.setDescripcion(c.getString(c.getColumnIndex("descripcion")));
                categoria.setCodigo(c.getInt(c.getColumnIndex("codigo")) );
                // icono is read here, although getCateg leaves it out.
                categoria.setIcono(c.getString(c.getColumnIndex("icono")));
                categoria.setModificado(c.getInt(c.getColumnIndex("modificado")));

                lCategoriasRetorno.add(categoria);
            }
        } catch (SQLiteException e) {
            Log.e("OBNEVO", "ERROR (ignorado) : Exception de tipo DataTypeException en getListUsuario : " + e.getMessage() );
        } catch (Exception e) {
            Log.e("OBNEVO", "ERROR (ignorado) : Exception de tipo DKDBException en getListUsuario : " + e.getMessage() );
        } finally {
            if (c != null) {
                c.close();
            }
            this.closeDatabase();
        }
        return lCategoriasRetorno;
    }

    /**
     * Getting all labels
     * returns la segunda columna (titulo) de cada notificacion
     * */
    public List<String> getAllLabels(){
        List<String> labels = new ArrayList<>();

        try {
            // Select All Query
            String selectQuery = "SELECT  * FROM NOTIFICACION";

            SQLiteDatabase db = getDatabase(false);
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    // Index 1 depends on the column order in DATABASE_CREATE_NOTIF, so moving a
                    // column there changes what this method returns.
                    labels.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }

            // closing connection
            cursor.close();
            db.close();
        }catch(Exception e){
            // On failure, the labels gathered before the error are still returned.
            Log.e("OBNEVO", "ERROR " + e.getMessage() );
        }
        // returning lables
        return labels;
    }

    public void clearTablaNotif(){
        SQLiteDatabase mDb = null;
        try {
            mDb = this.getDatabase(false);
            // The clear runs in a transaction, so a failure rolls back and leaves the table as it
            // was. Errors are only logged, and callers get no result to check.
            mDb.beginTransaction();
            mDb.delete("NOTIFICACION", null, null);
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("OBNEVO", "ERROR " + e.getMessage() );
        }finally {
            if((mDb!=null) && (mDb.inTransaction())){
                mDb.endTransaction();
            }
            this.closeDatabase();
        }
    }

    public void clearTablaCateg(){
        SQLiteDatabase mDb = null;
        try {
            mDb = this.getDatabase(false);
            // As in clearTablaNotif, the delete commits only if it completes, and failures are
            // silent to the caller.
            mDb.beginTransaction();
            mDb.delete("CATEGORIA_NOTIFICACION", null, null);
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("OBNEVO", "ERROR " + e.getMessage() );
        }finally {
            if((mDb!=null) && (mDb.inTransaction())){
                mDb.endTransaction();
            }
            this.closeDatabase();
        }
    }

    public void createTableNotificacion() throws Exception {
        String error = null;
        try {
            // Because the DDL uses IF NOT EXISTS, calling this on an existing table changes
            // nothing and raises no error.
            this.getDatabase(false).execSQL(DATABASE_CREATE_NOTIF);
        } catch (Exception e) {
            error = "ERROR:20113 create.table.usuario " + e.getMessage();
            Log.e("OBNEVO", "ERROR " + e.getMessage() );
        } finally {
            this.closeDatabase();
        }
        // The error is held and thrown only after finally has closed the adapter, so the adapter
        // is released even when creation fails.
        if(error != null) {
            throw new Exception(error);
        }
    }

    /**
     * Evalua si la tabla "NOTIFICACION" se encuentra creada (disponible) en la base de datos
     * @throws Exception
     * @return <code>true</code> si la tabla existe, <code>false</code> si no
     */
    public boolean isTableNotifExiste() throws Exception {
        boolean isTablaDisponible = true;
        Cursor c             = null;
        try {
            SQLiteDatabase db = this.getDatabase(false);
            // sqlite_master lists schema objects, so filtering on type and name returns one row
            // when the table exists and none otherwise.
            c = db.query("sqlite_master", new String[] { "name" }, "type='table' AND name='NOTIFICACION'", null, null, null, null);
            if(c != null && c.moveToFirst()) {
                // The value read is not used; finding a row is what keeps the result true.
                c.getString(c.getColumnIndex("name"));
            } else {
                isTablaDisponible = false;
            }
        } catch (Exception e) {
            // Errors in the query report false, so false can mean either an absent table or a
            // failed check.
            Log.e("OBNEVO", "ERROR " + e.getMessage() );
            isTablaDisponible = false;
        } finally {
            if (c != null) c.close();
            this.closeDatabase();
        }
        return isTablaDisponible;
    }

    public boolean isTableCategExiste() throws Exception {
        boolean isTablaDisponible = true;
        Cursor c             = null;
        try {
            SQLiteDatabase db = this.getDatabase(false);
            // Same sqlite_master check as isTableNotifExiste, for the category table.
            c = db.query("sqlite_master", new String[] { "name" }, "type='table' AND name='CATEGORIA_NOTIFICACION'", null, null, null, null);
            if(c != null && c.moveToFirst()) {
                c.getString(c.getColumnIndex("name"));
            } else {
                isTablaDisponible = false;
            }
        } catch (Exception e) {
            Log.e("OBNEVO", "ERROR " + e.getMessage() );
            isTablaDisponible = false;
        } finally {
            if (c != null) c.close();
            this.closeDatabase();
        }
        return isTablaDisponible;
    }

    public void createTableCategoria() throws Exception {
        String error = null;
        try {
            // Same flow as createTableNotificacion: any failure is rethrown only after the adapter
            // is closed.
            this.getDatabase(false).execSQL(DATABASE_CREATE_CATEG);
        } catch (Exception e) {
            error = "ERROR:20113 create.table.usuario " + e.getMessage();
            Log.e("OBNEVO", "ERROR " + e.getMessage() );
        } finally {
            this.closeDatabase();
        }
        if(error != null) {
            throw new Exception(error);
        }
    }

    // El parametro no se usa: siempre se abre el adaptador compartido
    public SQLiteDatabase getDatabase(boolean open) throws Exception {

        SQLiteDatabase sqLiteDatabase = null;

        // Opened on every call. Callers pair this with closeDatabase, except getCursorNotif and
        // getCursorCateg, which leave it open along with their returned cursor.
        dbAdapter.open();

        sqLiteDatabase = dbAdapter.mDb;

        return sqLiteDatabase;

    }

    public void closeDatabase() {
        // Releases the shared adapter. It is called from finally blocks so that each operation
        // ends with the adapter closed.
        dbAdapter.close();
    }


}
