/*
 * Wraps DataBaseHelper as one shared instance that ensures the database file exists on
 * construction and hands out its SQLiteDatabase through mDb. open and openReadOnly each raise a
 * counter and close lowers it. Nested open/close pairs therefore share one connection, which
 * closes only when the last user releases it.
 */
package ar.com.obnevo.sql;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ar.com.obnevo.utils.ConfigFileManager;

import java.io.IOException;

public class DBAdapter {
	private static final String TAG = "DBAdapter";
	private static DBAdapter instance;
	/**
	 * Counts open calls not yet matched by close; e.g. open, open, close leaves 1 and the helper
	 * stays open, and a second close reaches 0 and closes it.
	 */
	private int mOpenCounter;

	private final DataBaseHelper mDbHelper;
	private final Context mContext;
	public SQLiteDatabase mDb;

	public DBAdapter(Context context) {
		mContext = ConfigFileManager.getInstance().getContext();
		this.mDbHelper = new DataBaseHelper(context);

		createDatabase();
	}

    public static DBAdapter getInstance() {
    	if (instance == null) {
    		// Uses the static context from ConfigFileManager, so setContext must have run first.
    		instance = new DBAdapter(ConfigFileManager.getInstance().getContext());
    	}
        return instance;
    }

    /**
     * Crea la base de datos si todavia no existe.
     */
	public DBAdapter createDatabase() throws SQLException {
		try {
			mDbHelper.createDataBase();
		} catch (IOException mIOException) {
			// An IOException becomes an unchecked Error, so callers cannot handle it as a checked
			// failure.
			throw new Error("UnableToCreateDatabase");
		}
		return this;
	}

	public synchronized DBAdapter open() throws SQLException {
		mOpenCounter++;
		try {
			// Both open methods overwrite the same mDb and share the same counter.
			mDb = mDbHelper.getWritableDatabase();
		}
		catch(SQLException sqle){
			Log.e(TAG,"ERROR AL INTENTAR ABRIR LA DB WRITE " + sqle.toString());
			throw sqle;
		}
		return this;
	}

	public synchronized DBAdapter openReadOnly() throws SQLException {
		mOpenCounter++;
		try {
			mDb = mDbHelper.getReadableDatabase();
		}
		catch(SQLException sqle){
			Log.e("OBNEVO"+TAG,"ERROR AL INTENTAR ABRIR LA DB READONLY " + sqle.toString());
			throw sqle;
		}
		return this;
	}

	public synchronized void close() {
		mOpenCounter--;
		if(mOpenCounter == 0) {
			this.mDbHelper.close();
		}
	}

    public synchronized void exportDatabse()throws SQLException {
       mDbHelper.exportDatabse();
    }
}
