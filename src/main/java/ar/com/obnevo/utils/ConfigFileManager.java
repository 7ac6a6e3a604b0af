/*
 * Keeps one shared instance with an in-memory map and a static Context for code that has none at
 * hand. Static helpers read and write strings in a private SharedPreferences file named by
 * PREFS_NAME. Stored values, such as the IMEI key read when building account URLs, survive
 * restarts, while the map and the context last only for the process.
 */
package ar.com.obnevo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Hashtable;

public class ConfigFileManager { //Singleton

    public static final String PREFS_NAME = "obnevo-prefereces-file";

    private static ConfigFileManager _instance = null;
    private static Context _context = null;
    /**
     * Hashtable rejects null keys, so addToContext needs a non-null name.
     */
    private Hashtable<String, Object> _appContext;
    
    private ConfigFileManager() {
    	_appContext = new Hashtable<String, Object>();
    }
    public static ConfigFileManager getInstance() {
    	if (_instance == null) {
    		_instance = new ConfigFileManager();
    	}
    	return _instance;
    }
    
    public boolean addToContext(String name, Object object) {
    	boolean result = false;
    	// Stores only new keys with non-null values and reports whether it did; e.g. adding "a"
    	// twice returns true, then false, and keeps the first value.
    	if (!_appContext.containsKey(name) && object != null) {
    		_appContext.put(name, object);
    		result = true;
    	}
    	return result;
    }
    
    public static void setContext(Context context) {
    	_context = context;
    }

    public static Context getContext() {
    	return _context;
    }

    public static void setAppConfig(Context context, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("APP_CONFIG", value);
        // commit writes synchronously; its boolean result is ignored.
        editor.commit();
    }

    public static String getAppConfig(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns the empty string when APP_CONFIG has never been set.
        return settings.getString("APP_CONFIG", "");
    }

    public static void clearConfig(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Removes every key in the file, including APP_CONFIG and keys written by addAppConfig.
        editor.clear();
        editor.commit();
    }
    
    public static void addAppConfig(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getAppConfig(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Unset keys read as the empty string.
        return settings.getString(key, "");
    }
}
