package ar.com.obnevo.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Helper for the "obnevo" database; onCreate and onUpgrade only log, so no schema is created or
 * migrated here.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
 
	//The Android's default system path of your application database.
	public static String DB_PATH;
    public static String DB_NAME = "obnevo";

	private static final int DATABASE_VERSION = 1;
	private final Context myContext;
	private SQLiteDatabase myDataBase;
 
    /**
     * Constructor.
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     */
    public DataBaseHelper(Context context) {
    	super(context, DB_NAME, null, DATABASE_VERSION);
        this.myContext = context;
        // DB_PATH is static and set only here, so a helper must be built before getURI is used;
        // until then getURI returns "nullobnevo".
        DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
    }  
 
  /**
     * Creates an empty database on the system if it doesn't exist yet.
     * */
    public void createDataBase() throws IOException {
	    boolean dbExist = checkDataBase();
	    if(!dbExist){
	    	// Opening through SQLiteOpenHelper creates the empty file when it is missing, which
	    	// calls onCreate (only a log).
	    	this.getReadableDatabase();
	    }
 
    }
   
    /**
     * Check if the database already exist.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){
    	SQLiteDatabase checkDB = null;
    		try{
        		String myPath = DB_PATH + DB_NAME;
        		// Opening a missing file throws SQLiteException without CREATE_IF_NECESSARY, which
        		// is logged and read as "does not exist".
        		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    	 
    		}catch(SQLiteException e){
    			Log.e("DataBaseHelper.checkDataBase", e.getMessage());
    		}
    		if(checkDB != null){
    			checkDB.close();
    		}
    	// True only when the open succeeded; the handle is closed again at once.
    	return checkDB != null ? true : false;
    }
 
    /**
     * Copies your database from your local assets-folder to the database file in the system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.  
     * @throws IOException
     * */        
    public void copyDataBase() throws IOException{
        //Open your local db as the input stream
    	InputStream myInput = myContext.getAssets().open(DB_NAME);
 
    	// Path to the db
    	String outFileName = DB_PATH + DB_NAME;
 
        //Open the db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);
 
    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	// The loop ends when read returns -1 at the end of the asset; any existing file at the
    	// target path is overwritten.
    	int length;
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
 
    	//Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
 
    }
 

    /**
     * Copies the database to backup/backupname.db on the external storage.
     */
	public void exportDatabse() { 
        try { 
        	
            File sd = Environment.getExternalStorageDirectory(); 

            // When external storage is not writable, nothing is exported and no error is logged.
            if (sd.canWrite()) { 
          	
            	String currentDBPath = DB_PATH + DB_NAME;
                String backupDBPath = "/backup"; 
                File currentDB = new File(currentDBPath); 
                File backupFolder=new File(sd+backupDBPath);
                
                if (!backupFolder.exists())
					backupFolder.mkdir();
                
                // A fixed file name, so each export overwrites the previous backup.
                File backupDB = new File(backupFolder.getAbsolutePath(), "backupname.db"); 
                
                // Without a database file, the backup folder may still be created, but no file is
                // written.
                if (currentDB.exists()) { 
                    FileInputStream fis = new FileInputStream(currentDB); 
                    FileChannel src = fis.getChannel(); 
                    FileChannel dst = new FileOutputStream(backupDB).getChannel(); 
                    dst.transferFrom(src, 0, src.size()); 
                    src.close(); 
                    dst.close(); 
                } 
            } 
        } catch (Exception e) { 
            // Every failure is only logged, so callers cannot tell whether a backup was written.
            Log.e("MEDIDORES",e.getMessage());
        } 
    } 
    

	  @Override
	    public synchronized void close() {
	    	    if(myDataBase != null && myDataBase.isOpen()) {
	    	    	myDataBase.close();
	    	    }
	    	    super.close();
	    }
 
	@Override
	public void onCreate(SQLiteDatabase arg0) {
		Log.e("DataBaseHelper.onCreate", arg0+"");
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
		Log.e("DataBaseHelper.onUpgrade", arg0+"");
	}

    public static String getURI() {
    	return DB_PATH+DB_NAME;
    }
 
}
