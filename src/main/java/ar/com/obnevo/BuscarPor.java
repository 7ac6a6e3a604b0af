/*
 * Lets the user choose between searching by current location and searching by address. Click
 * handlers for both rows are attached only when a connection is detected; otherwise the connection
 * notice is shown and the rows do nothing. The location path checks that location services are on,
 * then either asks the user to enable them or opens the map. The address path opens the address
 * filter. Each path that opens a screen first records an analytics screen and event through the
 * application's tracker.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import ar.com.obnevo.gps.ManagerGPS;
import ar.com.obnevo.utils.MyConnection;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class BuscarPor extends Activity {

	private View view_conexion;
	/**
	 * Analytics tracker taken from the application at the end of onCreate, before any row can be
	 * clicked, and used by both open methods.
	 */
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setIcon(R.drawable.ico);
		setContentView(R.layout.layout_filtro_buscar);

		LinearLayout ll_ubicacion = (LinearLayout) findViewById(R.id.ll_ubicacion);
		LinearLayout ll_direccion = (LinearLayout) findViewById(R.id.ll_direccion);
		
		view_conexion = findViewById(R.id.include_conexion);
		boolean itsOn = MyConnection.verificaConexion(getApplicationContext());
		if (!itsOn) {
			view_conexion.setVisibility(View.VISIBLE);
			
		} else{
			view_conexion.setVisibility(View.GONE);

			ll_ubicacion.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onOpenBuscarUbicacion();
				}
			});
			
			ll_direccion.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onOpenBuscarDireccion();
					
				}
			});
			
		}
		
		ObnevoApplication application = (ObnevoApplication) getApplication();
        mTracker = application.getDefaultTracker();
		
	}

	private void onOpenBuscarUbicacion() {
		// A new ManagerGPS is created on every click and initialised with this activity before
		// isLocationEnabled is asked.
		ManagerGPS gps = new ManagerGPS();
		gps.init(this);
		// Verifico si el gps esta habilitado o no
		if (!gps.isLocationEnabled()) {
			// This is called from a click handler, which already runs on the UI thread, so
			// runOnUiThread runs the dialog code right away.
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(BuscarPor.this, R.style.MyAlertDialogStyle);
					builder.setTitle(getResources().getString(R.string.habilitargps)).setMessage(getResources().getString(R.string.msghabilitargps))
							.setPositiveButton(getResources().getString(R.string.configgps), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// abro la configuracion de posicionamiento del GPS
									Intent callGpsSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(callGpsSettingIntent);
								}
							}).setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
								// The negative button does nothing beyond closing the dialog, so
								// the user stays on this screen.
								public void onClick(DialogInterface dialogo1, int id) {
									// cancelo la apertura para habilitar el GPS
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		} else {
			mTracker.setScreenName("PANT_MAPA");
            mTracker.send(new HitBuilders.EventBuilder().setCategory("TECNICO").setAction("ENTRO").build());
			Intent intent = new Intent(this, MapsActivity.class);
			// The map screen receives wizard set to the string true and MAPS set to MAPS_FILTRO.
			intent.putExtra("wizard", "true");
            intent.putExtra("MAPS", "MAPS_FILTRO");
			startActivity(intent);
		}
	}
	
	private void onOpenBuscarDireccion() {
		mTracker.setScreenName("PANT_FILTROS");
        mTracker.send(new HitBuilders.EventBuilder().setCategory("TECNICO").setAction("ENTRO").build());
		Intent intent = new Intent(this, FiltrosDireccion.class);
		startActivity(intent);
		
	}

}
