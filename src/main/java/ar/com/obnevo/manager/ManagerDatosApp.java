/*
 * Keeps general app values as rows of name, value and timestamp in a single SQLite table and
 * offers create, read, update and delete operations on it. The class is a lazily built singleton
 * that holds a DBAdapter. Each method opens the database through getDatabase, and most close it
 * again through closeDatabase in a finally block. getCursorUsuario leaves the database open
 * because its cursor outlives the call, and getAllLabels closes the database object directly.
 * Write methods report problems as return values, an error string or "-1", and createTable turns
 * its failure into a thrown Exception.
 */
package ar.com.obnevo.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import ar.com.obnevo.sql.DBAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ManagerDatosApp {

    /**
     * The trailing space is harmless when the name is concatenated into SQL. It must be trimmed
     * wherever the bare name is compared.
     */
    public static final String TABLA_DATOSAPP  = "DATOSAPP ";     // datos generales de la app
    public static final String TABLA_DATOSAPP_ID  = "id";           // id del dato (autoinc)
    public static final String TABLA_DATOSAPP_VALOR  = "valor"; // valor del dato
    public static final String TABLA_DATOSAPP_FECHA  = "fecha"; // fecha en ultima actualizacion
    public static final String TABLA_DATOSAPP_NOMBRE  = "nombre"; // nombre del dato

    /**
     * IF NOT EXISTS makes createTable safe to repeat. getAllLabels relies on this column order
     * (id, nombre, valor, fecha) when it reads column index 1. Because of the NOT NULL
     * constraints, a null valor or fecha makes a save fail.
     */
    public static final String DATABASE_CREATE =
                    "CREATE TABLE IF NOT EXISTS " + TABLA_DATOSAPP +
                            " (" +
                            "'" + TABLA_DATOSAPP_ID + "' INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "'" + TABLA_DATOSAPP_NOMBRE + "' TEXT NOT NULL, " +
                            "'" + TABLA_DATOSAPP_VALOR + "' TEXT NOT NULL, " +
                            "'" + TABLA_DATOSAPP_FECHA + "' INTEGER NOT NULL " +
                            ") ";
    /**
     * Adapter para manejar todas las bases de datos
     */
    private DBAdapter dbAdapter = null;
    /**
     * Instancia de la clase
     */
    private static ManagerDatosApp instance = null;

    /**
     * Obtiene la instancia de ManagerDatosApp
     *
     * @return la instancia del Manager de
     * datos de la app.
     */
    public static ManagerDatosApp getInstance() {
        // Not synchronized. The first call builds the instance, and the constructor then fetches
        // the DBAdapter singleton.
        if (instance == null) {
            instance = new ManagerDatosApp();
        }
        return instance;
    }


    /**
     * Busca un dato en la base de datos y lo devuelve
     *
     * @param nombre el nombre del dato a buscar.
     * @return el dato que tiene ese nombre, o null si no existe.
     */
    public Hashtable getDato(int nombre) {

        Hashtable ht = null;
        Cursor c = null;
        try {
            SQLiteDatabase db = getDatabase(true);
            // The int is concatenated unquoted into the selection and compared with the TEXT
            // column nombre. Only the first matching row is turned into the result.
            c = db.query(TABLA_DATOSAPP , null, TABLA_DATOSAPP_NOMBRE+ "=" + nombre, null, null, null, null);

            if (c != null && c.moveToFirst()) {
                ht = new Hashtable();
                ht.put(TABLA_DATOSAPP_ID, c.getInt(c.getColumnIndex(TABLA_DATOSAPP_ID)));
                ht.put(TABLA_DATOSAPP_VALOR, c.getString(c.getColumnIndex(TABLA_DATOSAPP_VALOR)));
                ht.put(TABLA_DATOSAPP_NOMBRE, c.getString(c.getColumnIndex(TABLA_DATOSAPP_NOMBRE)));
                ht.put(TABLA_DATOSAPP_FECHA , c.getLong(c.getColumnIndex(TABLA_DATOSAPP_FECHA)));
            }

        } catch (Exception e) {
            // Any failure yields null, which is the same result as a missing row.
            Log.e("TALLERAPP", "Error intentando consultar el usuario con nombre : " + nombre + " . Mensaje de Error : " + e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
            closeDatabase();
        }
        return ht;
    }

    /**
     * Borra de la tabla el dato con el nombre recibido por parametro
     *
     * @param nombre
     * @return cantidad de registros borrados , -1 errores
     */
    public String deleteDato(String nombre) {
        // Stays -1 when delete throws. Otherwise it becomes delete's row count, which is 0 when no
        // row matches.
        int result = -1;

        try {
            SQLiteDatabase db = getDatabase(true);
            result = db.delete(TABLA_DATOSAPP , TABLA_DATOSAPP_NOMBRE + " = ?", nombre != null ? new String[]{nombre} : null);
        } catch (Exception e) {
            Log.e("TALLERAPP", "Error intentando eliminar el registro cuyo nombre es: " + nombre + " . Mensaje de Error : " + e.toString());
        } finally {
            closeDatabase();
        }

        // The count is returned as text, e.g. two deleted rows give "2" and an error gives "-1".
        return "" + result;
    }


    /**
     * Borra TODOS los datos de la tabla
     *
     * @return cantidad de registros borrados , -1 errores
     */
    public String deleteAllDatos() {
        int result = -1;

        try {
            SQLiteDatabase db = getDatabase(true);
            // A null where clause deletes every row, and delete then returns how many rows were
            // removed.
            result = db.delete(TABLA_DATOSAPP , null, null);
        } catch (Exception e) {
            Log.e("TALLERAPP", "Error intentando eliminar todos los datos : " + e.toString());
        } finally {
            closeDatabase();
        }

        return "" + result;
    }


    /**
     * Metodo que sirve para almacenar los datos. Si el id es mayor a 0
     * se actualiza el registro, si no se inserta uno nuevo.
     *
     * @param valor  .
     * @param nombre .
     * @return cadena vacia si todo salio bien, o el texto del error.
     */
    public String guardarDatoDB(int id, String nombre, String valor, Long fecha) {
        String usuarioresult = "";
        try {
            ContentValues cv = new ContentValues();
            cv.put(TABLA_DATOSAPP_NOMBRE, nombre);
            cv.put(TABLA_DATOSAPP_VALOR, valor);
            cv.put(TABLA_DATOSAPP_FECHA, fecha);


            // An id of 0 or less means a new row. SQLite assigns the autoincrement id, and this
            // method does not return it.
            if (id > 0) {
                usuarioresult = actualizar(cv, id);
            } else {
                usuarioresult = guardar(cv);
            }
        } catch (Exception e) {
            Log.e("TALLERAPP", "ERROR " + e.getMessage());
            usuarioresult = "ERROR:2011 Error guardando credenciales en DB" + e.getMessage();
        }
        return usuarioresult.toString();
    }


    // Inserta un nuevo dato en la base de datos.
    private String guardar(ContentValues cv) {
        StringBuffer usuarioresult = new StringBuffer();
        SQLiteDatabase db = null;
        try {
            db = getDatabase(false);
            db.beginTransaction();
            // insertOrThrow throws when a constraint fails, such as a null fecha. The catch blocks
            // then turn that failure into error text instead of a -1 row id.
            db.insertOrThrow(TABLA_DATOSAPP , null, cv);
            db.setTransactionSuccessful();
        } catch (SQLiteException e2) {
            Log.e("TALLERAPP", "ERROR " + e2.getMessage());
            usuarioresult.append("ERROR:2011 Error guardando credenciales ne DB" + e2.getMessage());
        } catch (Exception e) {
            Log.e("TALLERAPP", "ERROR " + e.getMessage());
            usuarioresult.append("ERROR:2011 Error guardando credenciales ne DB" + e.getMessage());
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, and otherwise
            // rolls back. The database is closed on both branches.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
                closeDatabase();
            } else {
                closeDatabase();
            }
        }
        return usuarioresult.toString();
    }

    private String actualizar(ContentValues cv, int id) {
        StringBuffer usuarioresult = new StringBuffer();
        SQLiteDatabase db = null;
        try {
            db = getDatabase(false);
            db.beginTransaction();
            // The number of updated rows is not checked, so an id with no matching row still
            // returns an empty string, the success result.
            db.update(TABLA_DATOSAPP , cv, TABLA_DATOSAPP_ID + "=" + id, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("TALLERAPP", "ERROR:2011 Error actualizando usuario en DB" + e.getMessage());
            usuarioresult.append("ERROR:2011 Error actualizando usuario en DB" + e.getMessage());
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
                closeDatabase();
            } else {
                closeDatabase();
            }
        }
        return usuarioresult.toString();
    }


    /**
     * Private, so instances come only from getInstance. The adapter comes from DBAdapter's own
     * getInstance.
     */
    private ManagerDatosApp() {
        if (null == dbAdapter) {
            dbAdapter = DBAdapter.getInstance();
        }
    }

    /**
     * Returns a live cursor over every row and leaves the database open, since closeDatabase is
     * not called here. The caller must close the cursor.
     */
    public Cursor getCursorUsuario() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getDatabase(false);
            cursor = db.query(TABLA_DATOSAPP , null, null, null, null, null, null);
            if (cursor == null) {
                return null;
            }
        } catch (SQLiteException ex) {
            Log.e("TALLERAPP", "ERROR (ignorado) : Exception de tipo DataTypeException en getCursorUsuario : " + ex.getMessage());
            cursor = null;
        } catch (Exception ex) {
            Log.e("TALLERAPP", "ERROR (ignorado) : Exception de tipo DKDBException en getCursorUsuario : " + ex.getMessage());
            cursor = null;
        }
        return cursor;
    }

    /**
     * Devuelve la lista completa de datos de la base de datos
     *
     * @return la lista completa de datos.
     */
    public List<Hashtable> getListDatos() {
        // Each row becomes a Hashtable keyed by the column-name constants, the same shape that
        // getDato returns.
        List<Hashtable> vector = new ArrayList<Hashtable>();
        Cursor c = null;
        try {
            SQLiteDatabase db = getDatabase(false);

            c = db.query(TABLA_DATOSAPP , null, null, null, null, null, null);

            if (c != null) {
                while (c.moveToNext()) {
                    Hashtable ht = new Hashtable();
                    ht.put(TABLA_DATOSAPP_ID, c.getInt(c.getColumnIndex(TABLA_DATOSAPP_ID)));
                    ht.put(TABLA_DATOSAPP_VALOR, c.getString(c.getColumnIndex(TABLA_DATOSAPP_VALOR)));
                    ht.put(TABLA_DATOSAPP_NOMBRE, c.getString(c.getColumnIndex(TABLA_DATOSAPP_NOMBRE)));
                    ht.put(TABLA_DATOSAPP_FECHA, c.getLong(c.getColumnIndex(TABLA_DATOSAPP_FECHA)));
                    vector.add(ht);
                }
            } else {
                // The finally block still closes the database before null is returned. If an
                // exception occurs instead, the rows read so far are returned.
                return null;
            }

        } catch (SQLiteException ex) {
            Log.e("TALLERAPP", "ERROR (ignorado) : Exception de tipo DataTypeException en getListUsuario : " + ex.getMessage());
        } catch (Exception ex) {
            Log.e("TALLERAPP", "ERROR (ignorado) : Exception de tipo DKDBException en getListUsuario : " + ex.getMessage());
        } finally {
            if (c != null) c.close();
            closeDatabase();
        }
        return vector;
    }

    /**
     * Devuelve los nombres de todos los datos de la tabla
     */
    public List<String> getAllLabels() {
        List<String> categorias = new ArrayList<String>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + ManagerDatosApp.TABLA_DATOSAPP;
        try {
            SQLiteDatabase db = getDatabase(false);
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    // Index 1 is nombre, given the column order in DATABASE_CREATE.
                    categorias.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }

            // closing connection
            cursor.close();
            // Closes through the database object itself rather than closeDatabase.
            db.close();
        } catch (Exception e) {
            Log.e("TALLERAPP", "ERROR " + e.getMessage());
        }
        // returning lables
        return categorias;
    }

    /**
     * Vacia la tabla
     */
    public void clearTabla() {
        // Performs the same delete as deleteAllDatos, but inside a transaction and without
        // reporting a count. Failures are only logged.
        SQLiteDatabase db = null;
        try {
            db = getDatabase(false);
            db.beginTransaction();
            db.delete(ManagerDatosApp.TABLA_DATOSAPP , null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("TALLERAPP", "ERROR " + e.getMessage());
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
                closeDatabase();
            } else {
                closeDatabase();
            }
        }
    }

    /**
     * Crea la tabla de datos de la app
     *
     * @throws Exception con el texto de los errores, si los hubo.
     */
    public void createTable() throws Exception {
        SQLiteDatabase db = null;
        String errores = null;
        try {
            db = getDatabase(false);
            db.execSQL(DATABASE_CREATE);
        } catch (Exception e) {
            Log.e("TALLERAPP", "ERROR " + e.getMessage());
            errores = "ERROR:20113 create.table.Tecnico " + e.getMessage();
        } finally {
            closeDatabase();
        }
        // The exception is thrown after the finally block, so the database is already closed when
        // the caller sees the error.
        if (errores != null)
            throw new Exception(errores);
    }

    public boolean isTableExiste() throws Exception {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = getDatabase(false);
            // TABLA_DATOSAPP ends in a space, which the stored name does not have.
            c = db.query("sqlite_master", new String[]{"name"}, "type='table' AND name=?", new String[]{TABLA_DATOSAPP.trim()}, null, null, null);
            // Any match means the table exists. The return inside try still runs the finally
            // block, which closes the cursor and the database.
            if (c != null && c.moveToFirst()) {
                c.getString(c.getColumnIndex("name"));
                return true;
            } else return false;
        } catch (Exception e) {
            Log.e("TALLERAPP", "ERROR " + e.getMessage());
        } finally {
            if (c != null) c.close();
            closeDatabase();
        }
        // Reached only when the query throws. The error is logged and reported as a missing table.
        return false;
    }


    private void addColumnas() {
        SQLiteDatabase db = null;
        try {
            db = getDatabase(false);
        } catch (Exception e) {
            Log.e("TALLERAPP", "ERROR " + e.getMessage());
        } finally {
            closeDatabase();
        }
    }


    /**
     * readOnly is not consulted: each call opens the adapter again and returns its mDb, for reads
     * and writes alike.
     */
    public SQLiteDatabase getDatabase(boolean readOnly) throws Exception {
        dbAdapter.open();
        return dbAdapter.mDb;
    }


    /**
     * Closes the adapter obtained in the constructor. Most methods call this in finally blocks so
     * the database is not left open between calls.
     */
    public void closeDatabase() {
        dbAdapter.close();
    }

}
