/*
 * Runs once when the app process starts: it initializes the Facebook SDK and Google Analytics,
 * then readies the local database tables according to the stored app config value, and finally
 * reports a startup action to the server log. inicializarDatos picks one of two paths: an empty
 * config means a first run, so crearBaseDeDatos creates every table and writes "1"; any other
 * value, including null, means an existing install, which only gets missing tables and added
 * columns. getDefaultTracker depends on onCreate having set sAnalytics.
 */
package ar.com.obnevo;

import android.app.Application;

import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.manager.ManagerDatosApp;
import ar.com.obnevo.manager.ManagerNotificaciones;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.manager.ManagerUsuarios;
import ar.com.obnevo.utils.ConfigFileManager;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class ObnevoApplication extends Application {

	public static final String _VERSION = "$Id:  $";
	/**
	 * Set in onCreate; getDefaultTracker calls it without a null check, so it must not run before
	 * onCreate.
	 */
	private static GoogleAnalytics sAnalytics;
	private static Tracker sTracker;
	private static ObnevoApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		FacebookSdk.sdkInitialize(getApplicationContext());
		sAnalytics = GoogleAnalytics.getInstance(this);
		instance =this;
		inicializarDatos();
	}


	/**
	 * Builds the tracker from the global_tracker config on the first call and returns that same
	 * instance afterwards; synchronized so two first calls at once cannot create two trackers.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (sTracker == null) {
			sTracker = sAnalytics.newTracker(R.xml.global_tracker);
		}

		return sTracker;
	}

	private void inicializarDatos(){
		//1- Iniciamos el Config File Manager
		ConfigFileManager.getInstance();
		// The context is stored before any table work, so crearBaseDeDatos finds it already set
		// when reached from here.
		ConfigFileManager.setContext(getApplicationContext());
		//2- Leemos la configuración de la app
		String APP_CONFIG = ConfigFileManager.getAppConfig(this);
		//3- Si la configuración está vacía se crea la base de datos, si no se actualizan las tablas
		if(APP_CONFIG!= null && APP_CONFIG.equalsIgnoreCase("")){
			crearBaseDeDatos();
		}else {
			try{
				// The datos table, the extra tecnico columns and the material table are created
				// together only when the datos table is missing, while the V2/V3 column additions
				// below run on every start.
				if(!ManagerDatosApp.getInstance().isTableExiste()){
					ManagerDatosApp.getInstance().createTable();
					ManagerTecnico.getInstance().addColumnas();
					ManagerTecnico.getInstance().createTableMat();
				}
				ManagerTecnico.getInstance().addColumnasV2();
				ManagerTecnico.getInstance().addColumnasV3();
				ManagerUsuarios.getInstance().addColumnasV3();
			} catch(Exception dbex){
				dbex.printStackTrace();
			}
			// Kept in its own try block so a failure in the technician and user block above does
			// not skip the notification tables, and the reverse.
			try{
				if(!ManagerNotificaciones.getInstance().isTableCategExiste())
					ManagerNotificaciones.getInstance().createTableCategoria();
				ManagerNotificaciones.getInstance().createTableNotificacion();
			} catch(Exception dbex){
				dbex.printStackTrace();
			}

		}


		// Sent on both paths after table setup, with user "0", action "3" and screen "100".
		ManagerBitacoraServer bitacoraServer = new ManagerBitacoraServer();
		bitacoraServer.sendAcciones("&Usuario="+"0"+"&Accion="+"3"+"&Pantalla="+"100"+"&Observacion="+ "");

	}

	/**
	 * Deletes all stored users and writes config "1", so the next start takes the existing-install
	 * path in inicializarDatos rather than full creation.
	 */
	private void borrarBaseDeDatos(){
		try{

			ManagerUsuarios.getInstance().deleteAllUsuario();
			ConfigFileManager.getInstance();
			ConfigFileManager.setAppConfig(getApplicationContext(), "1");

		} catch(Exception dbex){
			dbex.printStackTrace();
		}
	}

	private void crearBaseDeDatos(){
		// Crea todas las tablas y marca la configuración como inicializada
		ConfigFileManager.getInstance();
		// The context is set only when none is stored; when reached from inicializarDatos it is
		// already set there.
		if (ConfigFileManager.getContext() == null){
			ConfigFileManager.getInstance();
			ConfigFileManager.setContext(getApplicationContext());
		}
		try{
				ManagerUsuarios.getInstance().createTable();
				ManagerTecnico.getInstance().createTable();
				ManagerTecnico.getInstance().createTableMat();
				ManagerDatosApp.getInstance().createTable();
				ManagerNotificaciones.getInstance().createTableCategoria();
				ManagerNotificaciones.getInstance().createTableNotificacion();
				ConfigFileManager.getInstance();
				// Written only after all six create calls succeed; if any of them throws, the
				// config stays empty and the next start retries full creation.
				ConfigFileManager.setAppConfig(getApplicationContext(), "1");

		} catch(Exception dbex){
			dbex.printStackTrace();
		}

	}

}
