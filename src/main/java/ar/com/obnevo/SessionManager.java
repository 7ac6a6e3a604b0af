/*
 * Keeps session state in two ways. The static fields hold the current user, technician, push keys,
 * photos, draw data and filter data in memory for as long as the process lives. Each get/set pair
 * stores one value in a private SharedPreferences file. Every setter opens the file and commits
 * one key. Every getter opens the file again and returns a default ("", 0 or false) when the key
 * was never written. isUserExists reads the id saved by setUserId, and clearUser resets that id.
 */
package ar.com.obnevo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import ar.com.obnevo.entity.DatosFiltroTecnico;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;

import java.util.Hashtable;

/**
 * Class to manage session values
 *
 */
public class SessionManager {
	/**
	 * Name of the preferences file that every persisted getter and setter opens; values saved
	 * under a different name are not read back.
	 */
	public static final String PREFS_NAME = "jandra-prefereces-file";
	public static String push_key_usua;
	public static String push_key_tecn;
	/**
	 * The static technician and user are never written to preferences, so they are lost when the
	 * process is killed.
	 */
	private static Usuario user;
	private static Tecnico tecnico;
	public static Hashtable<String, String> sorteo;

	public static Bitmap user_photo;
	public static Bitmap user_photo_circle;
	public static DatosFiltroTecnico datosfiltro;
	
	public static Usuario getUser() {
		return user;
	}
	public static void setUser(Usuario user) {
		SessionManager.user = user;
	}
	
	public static Tecnico getTecnico() {
		return tecnico;
	}
	public static void setTecnico(Tecnico tecnico) {
		SessionManager.tecnico = tecnico;
	}

	public static void setUserId(Context handle, String user_id) {
		// Mode 0 is the private mode, so only this app can read the file.
		SharedPreferences settings = handle.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("user_id", user_id);
		// commit writes to disk synchronously on the calling thread; its boolean success result is
		// ignored.
		editor.commit();
	}
	public static String getUserId(Context handle) {
		SharedPreferences settings = handle.getSharedPreferences(PREFS_NAME, 0);
		return settings.getString("user_id","");
	}
	public static void setUserName(Context handle, String user_name) {
		SharedPreferences settings = handle.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("user_name", user_name);
		editor.commit();
	}
	public static String getUserName(Context handle) {
		SharedPreferences settings = handle.getSharedPreferences(PREFS_NAME, 0);
		return settings.getString("user_name","");
	}
	
	public static boolean isUserExists(Context handle) {
		SharedPreferences settings = handle.getSharedPreferences(PREFS_NAME, 0);
		// getString returns the default "" when the key is missing, so this is true only when a
		// non-empty id was saved; the "" left by clearUser counts as no user.
		return settings.getString("user_id","") != null  && !settings.getString("user_id","").equalsIgnoreCase("") ;
	}
	private static void clearUser(Context handle) {
		// Writes an empty id instead of removing the key; isUserExists treats that the same as a
		// missing id.
		setUserId(handle, "");
	}
	public static void setCheckinsNumber(Context handle, int amount) {
		SharedPreferences settings = handle.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("checkins_qty", amount);
		editor.commit();
	}
	public static int getCheckinsNumber(Context handle) {
		SharedPreferences settings = handle.getSharedPreferences(PREFS_NAME, 0);
		return settings.getInt("checkins_qty", 0);
	}
	
	public static void setFacebookId(Context handle, String id) {
		SharedPreferences settings = handle.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("FB_id", id);
		editor.commit();
	}
	public static String getFacebookId(Context handle) {
		SharedPreferences settings = handle.getSharedPreferences(PREFS_NAME, 0);
		return settings.getString("FB_id","");
	}
	
	/**
	 * Only ever sets the flag to true; nothing in this class sets it back to false.
	 */
	public static void tutorialFinished(Context handle) {
		SharedPreferences settings = handle.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("tutorial", true);
		editor.commit();
	}
	public static boolean isTutorialFinished(Context handle) {
		SharedPreferences settings = handle.getSharedPreferences(PREFS_NAME, 0);
		return settings.getBoolean("tutorial", false);
	}
}
