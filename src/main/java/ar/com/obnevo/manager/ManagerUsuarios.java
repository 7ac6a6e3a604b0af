/*
 * Reads and writes rows of the local SQLite USUARIO table, mapping each row to a Usuario entity
 * and back. A single lazily created instance holds the shared DBAdapter. Most operations call
 * getDatabase to open the adapter, run their query, insert, update or delete, and then call
 * closeDatabase in a finally block; getCursorUsuario instead leaves the database open for the
 * cursor it returns. Writes go through guardarUsuarioDB, which builds ContentValues and then
 * chooses an insert or an update by the entity's id. createTable and addColumnasV3 set up and
 * extend the schema. The data methods log errors and return null, -1, partial results or ERROR
 * strings rather than throwing.
 */
package ar.com.obnevo.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.sql.DBAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager que facilita todas las operaciones para con la tabla USUARIO.
 *
 */
public class ManagerUsuarios {

	/**
	 * Table and column names shared by DATABASE_CREATE, the ContentValues keys in guardarUsuarioDB
	 * and the cursor lookups by name, so renaming one constant without changing the stored schema
	 * makes getColumnIndex miss that column.
	 */
	public static final String TABLA_USUARIO = "USUARIO";
	public static final String TABLA_USUARIO_ID = "id";
	public static final String TABLA_USUARIO_NOMBRE = "nombre";
	public static final String TABLA_USUARIO_APELLIDO = "apellido";
	public static final String TABLA_USUARIO_NOMCATEGORIA = "nomcategoria";
	public static final String TABLA_USUARIO_IDCATEGORIA = "idcategoria";
	public static final String TABLA_USUARIO_USUARIO = "usuario";
	public static final String TABLA_USUARIO_CONTASENIA = "contasenia";
	public static final String TABLA_USUARIO_DIRECCION = "direccion";
	public static final String TABLA_USUARIO_DIRENRO = "direnro";
	public static final String TABLA_USUARIO_DIREPISO = "direpiso";
	public static final String TABLA_USUARIO_DIREDPTO = "diredpto";
	public static final String TABLA_USUARIO_IDLOCALIDAD ="idlocalidad";
	public static final String TABLA_USUARIO_LOCALIDAD ="localidad";
	public static final String TABLA_USUARIO_CODPROVINCIA = "codprovincia";
	public static final String TABLA_USUARIO_PROVINCIA ="provincia";
	public static final String TABLA_USUARIO_TELEFONO = "telefono";
	public static final String TABLA_USUARIO_CELULAR = "celular";
	public static final String TABLA_USUARIO_PATHFOTO = "pathFoto";
	public static final String TABLA_USUARIO_NOMBREFOTO = "nombreFoto";
	public static final String TABLA_USUARIO_TIPO = "tipo";
	public static final String TABLA_USUARIO_IDUSUSISTEMA = "idususistema";
	public static final String TABLA_USUARIO_PERMISO = "permiso";
	public static final String TABLA_USUARIO_IDEMPRESA = "idempresa";
	/**
	 * Column for the agent token; besides DATABASE_CREATE, addColumnasV3 adds it to a table that
	 * lacks it.
	 */
	public static final String TABLA_USUARIO_AGENTE_TOKEN_USER = "mecubro_usuario_token";
	
	/**
	 * Schema for a new table: SQLite assigns id through AUTOINCREMENT, and nombre, apellido,
	 * usuario and contasenia are NOT NULL, so an insert missing any of them fails in guardar. IF
	 * NOT EXISTS makes this a no-op on an existing table, so it never adds columns to one.
	 */
	public static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS "+TABLA_USUARIO+" ("
			+ "'"+ TABLA_USUARIO_ID + "' INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "'"+ TABLA_USUARIO_NOMBRE + "' TEXT NOT NULL, "
			+ "'"+ TABLA_USUARIO_APELLIDO + "' TEXT NOT NULL, "
			+ "'"+ TABLA_USUARIO_USUARIO + "' TEXT NOT NULL, "
			+ "'"+ TABLA_USUARIO_DIRECCION + "' TEXT, "
			+ "'"+ TABLA_USUARIO_DIRENRO + "' INTEGER, "
			+ "'"+ TABLA_USUARIO_DIREDPTO + "' TEXT, "
			+ "'"+ TABLA_USUARIO_DIREPISO + "' INTEGER, "
			+ "'"+ TABLA_USUARIO_CODPROVINCIA + "' TEXT, "
			+ "'"+ TABLA_USUARIO_PROVINCIA + "' TEXT, "
			+ "'"+ TABLA_USUARIO_IDLOCALIDAD + "' TEXT, "
			+ "'"+ TABLA_USUARIO_LOCALIDAD + "' TEXT, "
			+ "'"+ TABLA_USUARIO_NOMCATEGORIA + "' TEXT, "
			+ "'"+ TABLA_USUARIO_TELEFONO + "' TEXT, "
			+ "'"+ TABLA_USUARIO_CELULAR + "' TEXT, "
			+ "'"+ TABLA_USUARIO_IDCATEGORIA + "' INTEGER, "
			+ "'"+ TABLA_USUARIO_TIPO + "' INTEGER, "
			+ "'"+ TABLA_USUARIO_IDUSUSISTEMA + "' INTEGER, "
			+ "'"+ TABLA_USUARIO_IDEMPRESA + "' INTEGER, "
			+ "'"+ TABLA_USUARIO_PERMISO + "' TEXT, "
			+ "'"+ TABLA_USUARIO_PATHFOTO + "' TEXT, "
			+ "'"+ TABLA_USUARIO_NOMBREFOTO + "' TEXT, "
		    +"'"+TABLA_USUARIO_AGENTE_TOKEN_USER + "' TEXT, "
			+ "'"+ TABLA_USUARIO_CONTASENIA + "' TEXT NOT NULL ) ";
	
	
	/**
	 * Shared instance, built on the first getInstance call.
	 */
	private static ManagerUsuarios instance;
	/**
	 * Adapter that getDatabase opens and closeDatabase closes around each database access.
	 */
	private DBAdapter dbAdapter = null;

	private ManagerUsuarios() {
		// The field is always null at this point, so every new manager takes DBAdapter's shared
		// instance.
		if (dbAdapter == null) {
			dbAdapter = DBAdapter.getInstance();
		}
	}

	public static ManagerUsuarios getInstance() {
		// The first call builds the manager and later calls return that same object, so all
		// callers share one DBAdapter.
		if (instance == null) {
			instance = new ManagerUsuarios();
		}
		return instance;
	}
	
	/**
	 * Retorna el usuario seleccionado.
	 * @param idUsuario id del Usuario (!_id).
	 * @return {@code Usuario} Usuario.
	 */
	public Usuario getUsuario(int idUsuario) {
		Cursor mCursor = null;
		// Stays null unless a row matches, so callers get null both for an unknown id and for a
		// failure before the row is read.
		Usuario objUsuario = null;
		SQLiteDatabase db = null;
		try {
			// getDatabase ignores its argument and opens the adapter; the finally block closes it
			// on every path.
			db = getDatabase(true);
			// Selects all columns through the null projection, with the id bound as a string, e.g.
			// idUsuario 7 gives id=? with "7"; id is the primary key, so at most one row comes
			// back.
			mCursor = db.query(TABLA_USUARIO, null, TABLA_USUARIO_ID + "=?",
					new String[] { "" + idUsuario }, null, null, null);
			// moveToFirst is false on an empty result, which leaves objUsuario null.
			if (mCursor != null && mCursor.moveToFirst()) {
				objUsuario = new Usuario();
				// Each field is read by column name through getColumnIndex, so the mapping does
				// not depend on the order of the table's columns.
				objUsuario.setId(mCursor.getInt(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_ID)));
				objUsuario.setUsuario(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_USUARIO)));
				objUsuario.setNombre(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_NOMBRE)));
				objUsuario.setApellido(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_APELLIDO)));
				objUsuario.setNomCategoria(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_NOMCATEGORIA)));
				objUsuario.setIdCategoria(mCursor.getInt(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_IDCATEGORIA)));
				objUsuario.setDireccion(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_DIRECCION)));
				objUsuario.setDireNro(mCursor.getInt(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_DIRENRO)));
				objUsuario.setDirePiso(mCursor.getInt(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_DIREPISO)));
				objUsuario.setDireDpto(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_DIREDPTO)));
				objUsuario.setTelefono(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_TELEFONO)));
				objUsuario.setCelular(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_CELULAR)));
				objUsuario.setLocalidad(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_LOCALIDAD)));
				objUsuario.setIdLocalidad(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_IDLOCALIDAD)));
				objUsuario.setProvincia(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_PROVINCIA)));
				objUsuario.setCodProvincia(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_CODPROVINCIA)));
				// idususistema is declared INTEGER but read with getString, so the entity receives
				// its text form.
				objUsuario.setIdUsuSistema(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_IDUSUSISTEMA)));
				objUsuario.setPermiso(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_PERMISO)));
				objUsuario.setPathFoto(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_PATHFOTO)));
				objUsuario.setNombreFoto(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_NOMBREFOTO)));
				objUsuario.setTipo(mCursor.getInt(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_TIPO)));
				objUsuario.setContasenia(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_CONTASENIA)));
				objUsuario.setIdEmpresa(mCursor.getInt(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_IDEMPRESA)));
				objUsuario.setAgente_usuario_token(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_AGENTE_TOKEN_USER)));
			}
		} catch (Exception e) {
			// An exception thrown after the Usuario is created leaves it partly filled, and that
			// object is still returned after this log.
			Log.e("OBNEVO", "Error intentando consultar el " +
					"usuario con nombre : "+(objUsuario != null ? objUsuario.getUsuario() : null)+" . Mensaje de Error : "+e.toString());
		}
		finally{
			// The cursor is closed before the adapter in every case, including after an exception.
			if(mCursor != null)
				mCursor.close();
			closeDatabase();
		}
		return objUsuario;
	}
	
	/**
	 * Borra el usuario seleccionado
	 * @param idUsuario id del Usuario (!_id).
	 * @return {@code String} Cantidad de usuarios borrados, -1 en caso de error.
	 */
	public String deleteUsuario(int idUsuario) {
		// Starts at -1 so that a failure is reported as "-1".
		int intUsuarioBorrado = -1;
		// Borra el usuario seleccionado.
		try {
			// Opening the database inside the try means a failure to open is also logged and
			// reported as "-1".
			SQLiteDatabase db = getDatabase(true);
			// delete returns the number of removed rows, so the result is "1" when the id existed
			// and "0" when it did not.
			intUsuarioBorrado = db.delete(TABLA_USUARIO, TABLA_USUARIO_ID + "=?",
					new String[] { "" + idUsuario });
		} catch (Exception e) {
			Log.e("OBNEVO", "Error intentando eliminar el " +
					"usuario con id : "+idUsuario+" . Mensaje de Error : "+e.toString());
			intUsuarioBorrado = -1;
		}
		finally{
			closeDatabase();
		}
		// The count comes back as text, not as an int.
		return ""+intUsuarioBorrado;
	}
	
	/**
	 * Borra todos los usuarios.
	 * @return {@code String} Cantidad de usuarios borrados, -1 en caso de error.
	 */
	public String deleteAllUsuario() {
		int intUsuarioBorrado = -1;
		// Borra todos los usuarios.
		try {
			SQLiteDatabase db = getDatabase(true);
			// A null where clause removes every row and returns how many were removed, e.g. "3"
			// for three users.
			intUsuarioBorrado = db.delete(TABLA_USUARIO,null,null);
		} catch (Exception e) {
			Log.e("OBNEVO", "Error intentando eliminar el " +
					"usuario con id : "+" . Mensaje de Error : "+e.toString());
			intUsuarioBorrado = -1;
		}
		finally{
			closeDatabase();
		}
		return ""+intUsuarioBorrado;
	}
	
	/**
	 * Retorna el usuario seleccionado.
	 * @param usuario nombre de usuario del Usuario.
	 * @return {@code Usuario} Usuario.
	 */
	public Usuario getUsuarioForUser(String usuario) {
		Cursor mCursor = null;
		Usuario objUsuario = null;
		SQLiteDatabase db = null;
		try {
			db = getDatabase(true);
			// Matches on the usuario column, which the schema does not declare unique; if there
			// are duplicates, only the first row of this unordered query is mapped.
			mCursor = db.query(TABLA_USUARIO, null, TABLA_USUARIO_USUARIO + "=?",
					new String[] { usuario }, null, null, null);
			if (mCursor != null && mCursor.moveToFirst()) {
  			    objUsuario = new Usuario();
				// Same field mapping as getUsuario, getListUsuario and getUsuarioApp; a column
				// added to the table has to be read in all four.
				objUsuario.setId(mCursor.getInt(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_ID)));
				objUsuario.setUsuario(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_USUARIO)));
				objUsuario.setNombre(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_NOMBRE)));
				objUsuario.setApellido(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_APELLIDO)));
				objUsuario.setNomCategoria(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_NOMCATEGORIA)));
				objUsuario.setIdCategoria(mCursor.getInt(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_IDCATEGORIA)));
				objUsuario.setDireccion(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_DIRECCION)));
				objUsuario.setDireNro(mCursor.getInt(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_DIRENRO)));
				objUsuario.setDirePiso(mCursor.getInt(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_DIREPISO)));
				objUsuario.setDireDpto(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_DIREDPTO)));
				objUsuario.setTelefono(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_TELEFONO)));
				objUsuario.setCelular(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_CELULAR)));
				objUsuario.setLocalidad(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_LOCALIDAD)));
				objUsuario.setIdLocalidad(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_IDLOCALIDAD)));
				objUsuario.setProvincia(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_PROVINCIA)));
				objUsuario.setCodProvincia(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_CODPROVINCIA)));
				objUsuario.setIdUsuSistema(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_IDUSUSISTEMA)));
				objUsuario.setPermiso(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_PERMISO)));
				objUsuario.setPathFoto(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_PATHFOTO)));
				objUsuario.setNombreFoto(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_NOMBREFOTO)));
				objUsuario.setTipo(mCursor.getInt(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_TIPO)));
				objUsuario.setContasenia(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_CONTASENIA)));
				objUsuario.setIdEmpresa(mCursor.getInt(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_IDEMPRESA)));
				objUsuario.setAgente_usuario_token(mCursor.getString(mCursor.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_AGENTE_TOKEN_USER)));
			}
		} catch (Exception e) {
			// As in getUsuario, a failure part way through the mapping still returns the partly
			// filled object.
			Log.e("OBNEVO", "Error intentando consultar el " +
					"usuario con nombre : "+(objUsuario != null ? objUsuario.getUsuario() : null)+" . Mensaje de Error : "+e.toString());
		}
		finally{
			if(mCursor != null)
				mCursor.close();
			closeDatabase();
		}
		return objUsuario;
	}
	
	/**
	 * Guarda el usuario en DB, en caso de no tener id positivo inserta el registro, sino, actualiza.
	 * @param {@code ar.com.obnevo.entity.Usuario } Usuario que se desea guardar.
	 * @return {@code String} cadena vacía si se guardó satisfactoriamente, ERROR:XXXX en caso contrario.
	 */
	public String guardarUsuarioDB(Usuario objUsuario) {
		// An empty string means success; guardar and actualizar also return an empty string on
		// success or an ERROR:2011 message on failure.
		String cadenaMsgReturn = "";
		try {
			// Arma los datos de las credenciales del usuario
			ContentValues initialValues = new ContentValues();
			// The id is left out of the values, so an insert gets a new AUTOINCREMENT id and an
			// update never changes the key. A null objUsuario throws here, and the catch below
			// reports it.
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_NOMBRE, objUsuario.getNombre());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_APELLIDO, objUsuario.getApellido());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_USUARIO, objUsuario.getUsuario());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_NOMCATEGORIA, objUsuario.getNomCategoria());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_DIRECCION, objUsuario.getDireccion());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_DIRENRO, objUsuario.getDireNro());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_DIREDPTO, objUsuario.getDireDpto());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_DIREPISO, objUsuario.getDirePiso());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_IDLOCALIDAD, objUsuario.getIdLocalidad());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_LOCALIDAD, objUsuario.getLocalidad());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_CODPROVINCIA, objUsuario.getCodProvincia());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_PROVINCIA, objUsuario.getProvincia());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_TELEFONO,objUsuario.getTelefono());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_CELULAR, objUsuario.getCelular());
			// contasenia is NOT NULL and guardar uses insertOrThrow, so saving a new user with a
			// null password returns an ERROR string.
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_CONTASENIA, objUsuario.getContasenia());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_IDCATEGORIA, objUsuario.getIdCategoria());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_IDUSUSISTEMA, objUsuario.getIdUsuSistema());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_PERMISO, objUsuario.getPermiso());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_PATHFOTO, objUsuario.getPathFoto());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_NOMBREFOTO, objUsuario.getNombreFoto());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_TIPO, objUsuario.getTipo());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_IDEMPRESA, objUsuario.getIdEmpresa());
			initialValues.put(ManagerUsuarios.TABLA_USUARIO_AGENTE_TOKEN_USER, objUsuario.getAgente_usuario_token());
			
			// Choice by id: id 5 updates row 5, while 0 or any negative id inserts a new row.
			if (objUsuario.getId()  > 0) {
				cadenaMsgReturn = actualizar(initialValues,objUsuario.getId());
			} else {
				cadenaMsgReturn = guardar(initialValues);
			}
		} catch (Exception e) {
			Log.e("OBNEVO", "ERROR " + e.getMessage());
			cadenaMsgReturn = "ERROR:2011 Error guardando credenciales en DB" + e.getMessage();
		}
		return cadenaMsgReturn;
	}
	
	/**
	 * Inserta el usuario en DB.
	 * @param {@code android.content.ContentValues} ContentValues del usuario que se desea guardar.
	 * @return {@code String} cadena vacía si se guardó satisfactoriamente, ERROR:XXXX en caso contrario.
	 */
	private String guardar(ContentValues initialValues) {
		// Stays empty unless the catch appends to it, so an empty result means the insert
		// committed.
		StringBuffer cadenaMsgReturn = new StringBuffer();
		SQLiteDatabase db = null;
		try {
			db = getDatabase(false);
			// The insert runs inside a transaction. setTransactionSuccessful is reached only if
			// insertOrThrow did not throw, so endTransaction commits on success and rolls back
			// otherwise.
			db.beginTransaction();
			// insertOrThrow raises on a failure such as a null in a NOT NULL column, which is what
			// turns into the ERROR text; plain insert would only return -1.
			db.insertOrThrow(TABLA_USUARIO, null, initialValues);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("OBNEVO", "ERROR " + e.getMessage());
			cadenaMsgReturn.append("ERROR:2011 Error guardando credenciales ne DB" + e.getMessage());
		} finally {
			// The transaction is ended before the adapter is closed, and only when one is still
			// open.
			if (db.inTransaction()) {
				db.endTransaction();
			}
			closeDatabase();
		}
		return cadenaMsgReturn.toString();
	}

	/**
	 * Actualiza el usuario en DB.
	 * @param {@code android.content.ContentValues} ContentValues del usuario que se desea guardar.
	 * @return {@code String} cadena vacía si se guardó satisfactoriamente, ERROR:XXXX en caso contrario.
	 */
	private String actualizar(ContentValues initialValues,int idUsuario) {
		// Empty unless the catch appends, so an empty result means the update committed.
		StringBuffer cadenaMsgReturn = new StringBuffer();
		SQLiteDatabase db = null;
		try {
			db = getDatabase(false);
			db.beginTransaction();
			// The where clause is built from the int id, e.g. id=5. The number of updated rows is
			// not checked, so an id with no matching row still returns an empty string.
			db.update(TABLA_USUARIO, initialValues, "id="+idUsuario, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("OBNEVO", "ERROR:2011 Error actualizando usuario en DB"
					+ e.getMessage());
			cadenaMsgReturn.append("ERROR:2011 Error actualizando usuario en DB"+ e.getMessage());
		} finally {
			if (db.inTransaction()) {
				db.endTransaction();
			}
			closeDatabase();
		}
		return cadenaMsgReturn.toString();
	}
	
	/**
	 * Función para obtener el cursor de los usuario, y así
	 * manajerio mediante la clase CursorAdapter para vistas que requieran estructuras de tipo Cursor
	 * 
	 * @return cursor con los usuarios, o null en caso de error.
	 */
	public Cursor getCursorUsuario() {
		Cursor c = null;
		try {
			// The adapter is not closed here because the returned cursor still reads from the open
			// database; the caller is responsible for closing the cursor.
			SQLiteDatabase sqlitedb = getDatabase(false);
			c = sqlitedb.query(TABLA_USUARIO, null, null, null, null,null, null);
			// A null cursor returns null. On an exception the catch only logs, and c is returned
			// as it stood, which is null if the query did not finish.
			if (c == null) {
				return null;
			}
		} catch (SQLiteException sle) {
			Log
					.e(
							"OBNEVO",
							"ERROR (ignorado) : Exception de tipo DataTypeException en getCursorUsuario : "
									+ sle.getMessage());
		} catch (Exception dke) {
			Log.e("OBNEVO",
					"ERROR (ignorado) : Exception de tipo DKDBException en getCursorUsuario : "
							+ dke.getMessage());
		}
		return c;
	}

	
	/**
	 * Función para Obtener Lista con todos los Usuarios
	 * 
	 * @return List<Usuario> - Lista con los usuarios existentes en la DB.
	 */
	public List<Usuario> getListUsuario() {
		Cursor c = null;
		Usuario objUsuario = null;
		// Created up front so that an empty table yields an empty list rather than null.
		List<Usuario> listaUsuario = new ArrayList<Usuario>();
		try {
			SQLiteDatabase sqlitedb = getDatabase(false);
			c = sqlitedb.query(TABLA_USUARIO, null, null, null, null,null, null);
			// Only a null cursor returns null. Returning from inside the try still runs the
			// finally block, which closes the adapter.
			if (c == null) {
				return null;
			}

			// A new cursor starts before its first row, so moveToNext visits every row once, and
			// each row gets a fresh Usuario.
			while (c.moveToNext()) {
				objUsuario = new Usuario();
				objUsuario.setId(c.getInt(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_ID)));
				objUsuario.setUsuario(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_USUARIO)));
				objUsuario.setNombre(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_NOMBRE)));
				objUsuario.setApellido(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_APELLIDO)));
				objUsuario.setNomCategoria(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_NOMCATEGORIA)));
				objUsuario.setIdCategoria(c.getInt(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_IDCATEGORIA)));
				objUsuario.setDireccion(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_DIRECCION)));
				objUsuario.setDireNro(c.getInt(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_DIRENRO)));
				objUsuario.setDirePiso(c.getInt(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_DIREPISO)));
				objUsuario.setDireDpto(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_DIREDPTO)));
				objUsuario.setTelefono(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_TELEFONO)));
				objUsuario.setCelular(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_CELULAR)));
				objUsuario.setLocalidad(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_LOCALIDAD)));
				objUsuario.setIdLocalidad(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_IDLOCALIDAD)));
				objUsuario.setProvincia(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_PROVINCIA)));
				objUsuario.setCodProvincia(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_CODPROVINCIA)));
				objUsuario.setIdUsuSistema(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_IDUSUSISTEMA)));
				objUsuario.setPermiso(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_PERMISO)));
				objUsuario.setPathFoto(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_PATHFOTO)));
				objUsuario.setNombreFoto(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_NOMBREFOTO)));
				objUsuario.setTipo(c.getInt(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_TIPO)));
				objUsuario.setContasenia(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_CONTASENIA)));
				objUsuario.setIdEmpresa(c.getInt(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_IDEMPRESA)));
				objUsuario.setAgente_usuario_token(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_AGENTE_TOKEN_USER)));
				listaUsuario.add(objUsuario);
			}
		} catch (SQLiteException sle) {
			// On failure the rows mapped before the exception stay in the list, so a partial list
			// can be returned.
			Log
					.e(
							"OBNEVO",
							"ERROR (ignorado) : Exception de tipo DataTypeException en getListUsuario : "
									+ sle.getMessage());
		} catch (Exception dke) {
			Log.e("OBNEVO",
					"ERROR (ignorado) : Exception de tipo DKDBException en getListUsuario : "
							+ dke.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			closeDatabase();
		}
		return listaUsuario;
	}
	
	
	/**
	 * Obtiene el primer usuario existente en la DB.
	 * @return {@code Usuario} primer usuario, o null si no hay ninguno.
	 */
	public Usuario getUsuarioApp() {
		Cursor c = null;
		Usuario objUsuario = null;
		try {
			SQLiteDatabase sqlitedb = getDatabase(false);
			// The query has no where clause and no ORDER BY, so the row returned is whichever
			// SQLite yields first, and any other rows are ignored.
			c = sqlitedb.query(TABLA_USUARIO, null, null, null, null,null, null);
			if (c == null) {
				return null;
			}

			// An empty table leaves objUsuario null.
			if (c.moveToFirst()) {
				objUsuario = new Usuario();
				objUsuario.setId(c.getInt(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_ID)));
				objUsuario.setUsuario(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_USUARIO)));
				objUsuario.setNombre(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_NOMBRE)));
				objUsuario.setApellido(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_APELLIDO)));
				objUsuario.setNomCategoria(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_NOMCATEGORIA)));
				objUsuario.setIdCategoria(c.getInt(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_IDCATEGORIA)));
				objUsuario.setDireccion(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_DIRECCION)));
				objUsuario.setDireNro(c.getInt(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_DIRENRO)));
				objUsuario.setDirePiso(c.getInt(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_DIREPISO)));
				objUsuario.setDireDpto(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_DIREDPTO)));
				objUsuario.setTelefono(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_TELEFONO)));
				objUsuario.setCelular(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_CELULAR)));
				objUsuario.setLocalidad(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_LOCALIDAD)));
				objUsuario.setIdLocalidad(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_IDLOCALIDAD)));
				objUsuario.setProvincia(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_PROVINCIA)));
				objUsuario.setCodProvincia(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_CODPROVINCIA)));
				objUsuario.setIdUsuSistema(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_IDUSUSISTEMA)));
				objUsuario.setPermiso(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_PERMISO)));
				objUsuario.setPathFoto(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_PATHFOTO)));
				objUsuario.setNombreFoto(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_NOMBREFOTO)));
				objUsuario.setTipo(c.getInt(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_TIPO)));
				objUsuario.setContasenia(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_CONTASENIA)));
				objUsuario.setIdEmpresa(c.getInt(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_IDEMPRESA)));
				objUsuario.setAgente_usuario_token(c.getString(c.getColumnIndex(ManagerUsuarios.TABLA_USUARIO_AGENTE_TOKEN_USER)));
			}
		} catch (SQLiteException sle) {
			Log
					.e(
							"OBNEVO",
							"ERROR (ignorado) : Exception de tipo DataTypeException en getListUsuario : "
									+ sle.getMessage());
		} catch (Exception dke) {
			Log.e("OBNEVO",
					"ERROR (ignorado) : Exception de tipo DKDBException en getListUsuario : "
							+ dke.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			closeDatabase();
		}
		return objUsuario;
	}

	/**
	 * Obtener los nombre de todos los usuarios.
	 * */
	public List<String> getAllLabels(){
		// Returned even on failure, holding any labels added before the exception.
		List<String> labels = new ArrayList<String>();

		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLA_USUARIO;
		try{
		SQLiteDatabase db = getDatabase(false);
		// SELECT * returns columns in table order, and the read below depends on that order
		// through its fixed index.
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			// The do-while runs only after moveToFirst succeeds, so it reads every row, and an
			// empty table returns an empty list.
			do {
				// With the column order of DATABASE_CREATE, index 1 is nombre, so each label is a
				// first name; a column added by addColumnasV3 goes at the end and does not shift
				// it.
				labels.add(cursor.getString(1));
			} while (cursor.moveToNext());
		}

		// closing connection
		cursor.close();
		// This closes the SQLiteDatabase returned by getDatabase directly instead of going through
		// closeDatabase.
		db.close();

		}catch(Exception e){
			Log.e("OBNEVO", "ERROR " + e.getMessage());
		}

		return labels;
	}

	/**
	 * Remueve todo de la tabla usuario.
	 */
	public void clearTabla() {
		SQLiteDatabase db = null;
		try {
			db = getDatabase(false);
			// Same commit-or-rollback pattern as guardar; unlike deleteAllUsuario it returns
			// nothing, so failures are only logged.
			db.beginTransaction();
			db.delete(ManagerUsuarios.TABLA_USUARIO, null, null);
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			Log.e("OBNEVO", "ERROR " + e.getMessage());
		}finally{
			// Ends the transaction before the adapter is closed, committing the delete only if
			// setTransactionSuccessful was reached.
			if (db.inTransaction()){
				db.endTransaction();
			}
			closeDatabase();
		}
	}

	/**
	 * Agrega columnas necesarias para la version 3
	 */
	public void addColumnasV3(){
		SQLiteDatabase db = null;
		try{
			db = getDatabase(false);
			// A table built from DATABASE_CREATE already has the column, so there the ALTER fails
			// and is ignored; this lets the method run more than once without harm.
			try{
				// Adds the token column to a table that lacks it, and existing rows get null in
				// it.
				String tokenColumn  = "ALTER TABLE "+TABLA_USUARIO+" ADD COLUMN "+TABLA_USUARIO_AGENTE_TOKEN_USER+" TEXT default null";
				db.execSQL(tokenColumn);
			}catch(Exception e){
				// se ignora, por ejemplo si la columna ya existe
			}

		}catch(Exception ex){
			// Reached only when getDatabase itself fails, since the ALTER has its own catch.
			Log.e("OBNEVO", "ERROR " + ex.getMessage());
		}finally{
			closeDatabase();
		}
	}
	
	/**
	 * Metodo para crear la tabla Usuario de ser necesario,
	 * NO REMUEVE NADA SOLO CREA.
	 * */
	public void createTable() throws Exception{
		
		// Holds the error text so that the exception is thrown only after the finally block has
		// closed the adapter.
		String msgReturn = null;
		try{
			// crear la tabla de usuario
			this.getDatabase(false).execSQL(ManagerUsuarios.DATABASE_CREATE);
		}catch(Exception e){
			Log.e("OBNEVO", "ERROR " + e.getMessage());
			msgReturn = "ERROR:20113 create.table.usuario " + e.getMessage();
		}finally{
			this.closeDatabase();
		}
		
		// null means the CREATE ran or the table already existed.
		if(msgReturn != null){
			throw new Exception(msgReturn);
		}
	}
	
	/**
	 * Obtiene la base de datos en la que opera.
	 * @param manuallyClose no se utiliza.
	 * @return {@code android.database.sqlite.SQLiteDatabase} base de datos.
	 * @throws Exception
	 */
	public SQLiteDatabase getDatabase(boolean manuallyClose) throws Exception {
		// Each call reopens the adapter and returns its mDb field; callers pair it with
		// closeDatabase.
		this.dbAdapter.open();
		return dbAdapter.mDb;
	}

	/**
	 * Cierra la base de datos en la que opera.
	 */
	public void closeDatabase() {
		// Delegates to the adapter; it is called from finally blocks so that it runs after success
		// and failure alike.
		this.dbAdapter.close();
	}

}
