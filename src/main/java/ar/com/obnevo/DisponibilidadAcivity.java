/*
 * Lets a technician edit weekly availability as morning and afternoon hour ranges, either per
 * weekday or as one shared pair of ranges for all days, and submits it to a server. onCreate fills
 * every spinner from fixed hour lists and, when a session technician exists, switches to per-day
 * mode and loads the saved values through cargardatostecnico. onGuardar validates the ranges with
 * onControl, copies the choices into the shared technician object and starts
 * UpdateDisponibilidadTecnico, which posts the XML from armarURLDisponibilidad asynchronously. The
 * dialog opened by showLoader stays up until a validation failure, network failure or server reply
 * calls closeLoader, and message shows any result in an alert on the UI thread.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import ar.com.obnevo.entity.Presupuesto;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.xml.XMLRtaPresupuesto;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Screen state lives entirely in the widget fields below and in tecnico. The spinners' current
 * selections are the source of truth: onGuardar, onControl and armarURLDisponibilidad all read
 * them directly rather than reading values already stored on tecnico.
 */
public class DisponibilidadAcivity extends Activity {

		private LinearLayout btn_guardar;
		private LinearLayout ll_paso_paso;
		
		/**
		 * One checkbox per weekday plus ckb_todos. A day box governs both the morning and the
		 * afternoon of that day, because its listener toggles all four of that day's spinners.
		 * ckb_todos switches between the per-day table and the shared "all days" rows.
		 */
		private CheckBox ckb_lunes, ckb_martes, ckb_miercoles,ckb_jueves,ckb_viernes,ckb_sabado,ckb_domingo, ckb_todos;
		private TableLayout ll_diaxdia;
		private LinearLayout ll_todosdiasmnn, ll_todosdiastarde;
		
		private Spinner sp_lunesDM = null, sp_lunesHM = null, sp_martesDM = null, sp_martesHM = null, sp_miercolesDM = null, sp_miercolesHM = null, sp_juevesDM = null, sp_juevesHM = null, sp_viernesDM = null, sp_viernesHM = null, sp_sabadoDM = null, sp_sabadoHM = null, sp_domingoDM = null, sp_domingoHM = null, sp_todosDM = null, sp_todosHM= null;
		private Spinner sp_lunesDT = null, sp_lunesHT = null, sp_martesDT = null, sp_martesHT = null, sp_miercolesDT = null, sp_miercolesHT = null, sp_juevesDT = null, sp_juevesHT = null, sp_viernesDT = null, sp_viernesHT = null, sp_sabadoDT = null, sp_sabadoHT = null, sp_domingoDT = null, sp_domingoHT = null, sp_todosDT = null, sp_todosHT= null;
	
		/**
		 * There are seven morning start options, 06:00 to 12:00. Each end option is the start
		 * option at the same index plus one hour, so every list keeps the two-digit "HH:MM" shape
		 * that compareHora depends on when it reads the first two characters.
		 */
		private String[] horariosDM = {"06:00", "07:00", "08:00", "09:00", "10:00", "11:00", "12:00"}; 
		private String[] horariosHM = {"07:00", "08:00", "09:00", "10:00", "11:00", "12:00", "13:00"}; 

		/**
		 * There are nine afternoon options: starts from 13:00 to 21:00 and ends from 14:00 to
		 * 22:00. The lists are built the same way as the morning pair, so index i always forms a
		 * one-hour slot.
		 */
		private String[] horariosDT = {"13:00", "14:00", "15:00", "16:00", "17:00", "18:00","19:00","20:00", "21:00"}; 
		private String[] horariosHT = {"14:00", "15:00", "16:00", "17:00", "18:00", "19:00","20:00","21:00", "22:00"}; 
	
		/**
		 * Only one progress dialog is kept at a time. It stays null until the first save, and
		 * showLoader replaces it only when it is no longer showing.
		 */
		private ProgressDialog progressDialog = null;
		
		/**
		 * The technician comes from SessionManager. When it is null, onGuardar never sends
		 * anything. When it is not null, onGuardar overwrites its availability fields before the
		 * request, and it is persisted only after the server answers OK.
		 */
		Tecnico tecnico;
			
		/**
		 * onCreate builds the whole form. Spinners are given adapters first, then the checkbox and
		 * button listeners are attached, and finally the mode is chosen from whether a session
		 * technician exists.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.layout_disponibilidad);
	
			// Setting an empty title leaves only the icon in the action bar.
			getActionBar().setIcon(R.drawable.ico); 
			setTitle("");
			
			ll_paso_paso = (LinearLayout) findViewById(R.id.ll_paso_paso); 
			
			// Every spinner must get its adapter here, before cargardatostecnico runs, because
			// setHoraSelection iterates over the spinner's adapter items. Until setHora runs, a
			// spinner has no adapter.
			sp_lunesDM = (Spinner) findViewById(R.id.sp_lunesDM);
			setHora(sp_lunesDM, true, true);

			sp_lunesHM = (Spinner) findViewById(R.id.sp_lunesHM);
			setHora(sp_lunesHM, false, true);

			sp_martesDM = (Spinner) findViewById(R.id.sp_martesDM);
			setHora(sp_martesDM, true, true);

			sp_martesHM = (Spinner) findViewById(R.id.sp_martesHM);
			setHora(sp_martesHM, false, true);

			sp_miercolesDM = (Spinner) findViewById(R.id.sp_miercolesDM);
			setHora(sp_miercolesDM, true, true);

			sp_miercolesHM = (Spinner) findViewById(R.id.sp_miercolesHM);
			setHora(sp_miercolesHM, false, true);

			sp_juevesDM= (Spinner) findViewById(R.id.sp_juevesDM);
			setHora(sp_juevesDM, true, true);

			sp_juevesHM = (Spinner) findViewById(R.id.sp_juevesHM);
			setHora(sp_juevesHM, false, true);

			sp_viernesDM = (Spinner) findViewById(R.id.sp_viernesDM);
			setHora(sp_viernesDM, true , true);

			sp_viernesHM = (Spinner) findViewById(R.id.sp_viernesHM);
			setHora(sp_viernesHM, false, true);

			sp_sabadoDM = (Spinner) findViewById(R.id.sp_sabadoDM);
			setHora(sp_sabadoDM, true, true);

			sp_sabadoHM = (Spinner) findViewById(R.id.sp_sabadoHM);
			setHora(sp_sabadoHM, false, true);

			sp_domingoDM = (Spinner) findViewById(R.id.sp_domingoDM);
			setHora(sp_domingoDM, true, true);

			sp_domingoHM = (Spinner) findViewById(R.id.sp_domingoHM);
			setHora(sp_domingoHM, false, true);

			sp_todosDM = (Spinner) findViewById(R.id.sp_todosDM);
			setHora(sp_todosDM, true, true);

			sp_todosHM= (Spinner) findViewById(R.id.sp_todosHM);
			setHora(sp_todosHM, false, true);
			
			sp_lunesDT = (Spinner) findViewById(R.id.sp_lunesDT);
			setHora(sp_lunesDT, true, false);

			sp_lunesHT = (Spinner) findViewById(R.id.sp_lunesHT);
			setHora(sp_lunesHT, false, false);

			sp_martesDT= (Spinner) findViewById(R.id.sp_martesDT);
			setHora(sp_martesDT, true, false);

			sp_martesHT= (Spinner) findViewById(R.id.sp_martesHT);
			setHora(sp_martesHT, false, false);

			sp_miercolesDT = (Spinner) findViewById(R.id.sp_miercolesDT);
			setHora(sp_miercolesDT, true, false);

			sp_miercolesHT = (Spinner) findViewById(R.id.sp_miercolesHT);
			setHora(sp_miercolesHT, false, false);

			sp_juevesDT = (Spinner) findViewById(R.id.sp_juevesDT);
			setHora(sp_juevesDT, true, false);

			sp_juevesHT = (Spinner) findViewById(R.id.sp_juevesHT);
			setHora(sp_juevesHT, false, false);

			sp_viernesDT = (Spinner) findViewById(R.id.sp_viernesDT);
			setHora(sp_viernesDT, true, false);

			sp_viernesHT = (Spinner) findViewById(R.id.sp_viernesHT);
			setHora(sp_viernesHT,false, false);

			sp_sabadoDT = (Spinner) findViewById(R.id.sp_sabadoDT);
			setHora(sp_sabadoDT, true, false);

			sp_sabadoHT = (Spinner) findViewById(R.id.sp_sabadoHT);
			setHora(sp_sabadoHT, false, false);

			sp_domingoDT= (Spinner) findViewById(R.id.sp_domingoDT);
			setHora(sp_domingoDT, true, false);

			sp_domingoHT = (Spinner) findViewById(R.id.sp_domingoHT);
			setHora(sp_domingoHT, false, false);

			sp_todosDT = (Spinner) findViewById(R.id.sp_todosDT);
			setHora(sp_todosDT, true, false);

			sp_todosHT = (Spinner) findViewById(R.id.sp_todosHT);
			setHora(sp_todosHT, false, false);

			ll_diaxdia = (TableLayout) findViewById(R.id.ll_diaxdia);
			ll_todosdiasmnn = (LinearLayout) findViewById(R.id.ll_todosdiasmnn);
			ll_todosdiastarde = (LinearLayout) findViewById(R.id.ll_todosdiastarde);
			
			// The form starts in "all days" mode: the per-day table is hidden and the shared
			// morning and afternoon rows are shown. This matches ckb_todos being checked just
			// below.
			ll_diaxdia.setVisibility(View.GONE);
			ll_todosdiasmnn.setVisibility(View.VISIBLE);
			ll_todosdiastarde.setVisibility(View.VISIBLE);
			
			ckb_todos = (CheckBox) findViewById(R.id.ckb_todos);
			// A programmatic setChecked does not trigger an OnClickListener. That is why the
			// matching visibility was set by hand above instead of relying on the listener.
			ckb_todos.setChecked(true);
			
			ckb_lunes = (CheckBox) findViewById(R.id.ckb_lunes);
			// Reading isChecked inside onClick gives the state after the click. Unchecking a day
			// disables its four spinners, but their selections remain and are still read when the
			// form is saved.
			ckb_lunes.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				
						sp_lunesDM.setEnabled(((CheckBox)v).isChecked());
						sp_lunesHM.setEnabled(((CheckBox)v).isChecked());
						sp_lunesDT.setEnabled(((CheckBox)v).isChecked());
						sp_lunesHT.setEnabled(((CheckBox)v).isChecked());
					
				}
			});
			
			ckb_martes = (CheckBox) findViewById(R.id.ckb_martes);
			ckb_martes.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						sp_martesDM.setEnabled(((CheckBox)v).isChecked());
						sp_martesHM.setEnabled(((CheckBox)v).isChecked());
						sp_martesDT.setEnabled(((CheckBox)v).isChecked());
						sp_martesHT.setEnabled(((CheckBox)v).isChecked());
				}
			});

			ckb_miercoles = (CheckBox) findViewById(R.id.ckb_miercoles);
			ckb_miercoles.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						sp_miercolesDM.setEnabled(((CheckBox)v).isChecked());
						sp_miercolesHM.setEnabled(((CheckBox)v).isChecked());
						sp_miercolesDT.setEnabled(((CheckBox)v).isChecked());
						sp_miercolesHT.setEnabled(((CheckBox)v).isChecked());
				}
			});

			ckb_jueves = (CheckBox) findViewById(R.id.ckb_jueves);
			ckb_jueves.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						sp_juevesDM.setEnabled(((CheckBox)v).isChecked());
						sp_juevesHM.setEnabled(((CheckBox)v).isChecked());
						sp_juevesDT.setEnabled(((CheckBox)v).isChecked());
						sp_juevesHT.setEnabled(((CheckBox)v).isChecked());
				}
			});

			ckb_viernes= (CheckBox) findViewById(R.id.ckb_viernes);
			ckb_viernes.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						sp_viernesDM.setEnabled(((CheckBox)v).isChecked());
						sp_viernesHM.setEnabled(((CheckBox)v).isChecked());
						sp_viernesDT.setEnabled(((CheckBox)v).isChecked());
						sp_viernesHT.setEnabled(((CheckBox)v).isChecked());
				}
			});

			ckb_sabado = (CheckBox) findViewById(R.id.ckb_sabado);
			ckb_sabado.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						sp_sabadoDM.setEnabled(((CheckBox)v).isChecked());
						sp_sabadoHM.setEnabled(((CheckBox)v).isChecked());
						sp_sabadoDT.setEnabled(((CheckBox)v).isChecked());
						sp_sabadoHT.setEnabled(((CheckBox)v).isChecked());
				}
			});

			ckb_domingo = (CheckBox) findViewById(R.id.ckb_domingo);
			ckb_domingo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						sp_domingoDM.setEnabled(((CheckBox)v).isChecked());
						sp_domingoHM.setEnabled(((CheckBox)v).isChecked());
						sp_domingoDT.setEnabled(((CheckBox)v).isChecked());
						sp_domingoHT.setEnabled(((CheckBox)v).isChecked());
				}
			});
			
			// Switching modes only changes which rows are visible. Selections in both the per-day
			// spinners and the shared spinners are preserved, so toggling back and forth loses
			// nothing.
			ckb_todos.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (((CheckBox)v).isChecked()) {
						ll_diaxdia.setVisibility(View.GONE);
						ll_todosdiasmnn.setVisibility(View.VISIBLE);
						ll_todosdiastarde.setVisibility(View.VISIBLE);
					} else {
						ll_diaxdia.setVisibility(View.VISIBLE);
						ll_todosdiasmnn.setVisibility(View.GONE);
						ll_todosdiastarde.setVisibility(View.GONE);
					}
				}
			});
			
			// The save control is a layout used as a button. Its label, txv_btn, may be changed to
			// the save text by cargardatostecnico.
			btn_guardar = (LinearLayout) findViewById(R.id.btn_guardar);
			btn_guardar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onGuardar();
				}
			});
			
			// With a session technician, the screen is forced into per-day mode. The three
			// visibility calls repeat the unchecked branch of the ckb_todos listener because
			// setChecked(false) does not fire it. Without a technician, each day's spinners are
			// simply enabled to match that day's checkbox state from the layout.
			tecnico = SessionManager.getTecnico();
			if (tecnico!= null) {
				ckb_todos.setChecked(false);
				ll_diaxdia.setVisibility(View.VISIBLE);
				ll_todosdiasmnn.setVisibility(View.GONE);
				ll_todosdiastarde.setVisibility(View.GONE);
				cargardatostecnico();
			} else {
				sp_lunesDM.setEnabled(ckb_lunes.isChecked());
				sp_lunesHM.setEnabled(ckb_lunes.isChecked());
				sp_lunesDT.setEnabled(ckb_lunes.isChecked());
				sp_lunesHT.setEnabled(ckb_lunes.isChecked());
				
				sp_martesDM.setEnabled(ckb_martes.isChecked());
				sp_martesHM.setEnabled(ckb_martes.isChecked());
				sp_martesDT.setEnabled(ckb_martes.isChecked());
				sp_martesHT.setEnabled(ckb_martes.isChecked());
				
				sp_miercolesDM.setEnabled(ckb_miercoles.isChecked());
				sp_miercolesHM.setEnabled(ckb_miercoles.isChecked());
				sp_miercolesDT.setEnabled(ckb_miercoles.isChecked());
				sp_miercolesHT.setEnabled(ckb_miercoles.isChecked());
				
				sp_juevesDM.setEnabled(ckb_jueves.isChecked());
				sp_juevesHM.setEnabled(ckb_jueves.isChecked());
				sp_juevesDT.setEnabled(ckb_jueves.isChecked());
				sp_juevesHT.setEnabled(ckb_jueves.isChecked());

				sp_viernesDM.setEnabled(ckb_viernes.isChecked());
				sp_viernesHM.setEnabled(ckb_viernes.isChecked());
				sp_viernesDT.setEnabled(ckb_viernes.isChecked());
				sp_viernesHT.setEnabled(ckb_viernes.isChecked());

				sp_sabadoDM.setEnabled(ckb_sabado.isChecked());
				sp_sabadoHM.setEnabled(ckb_sabado.isChecked());
				sp_sabadoDT.setEnabled(ckb_sabado.isChecked());
				sp_sabadoHT.setEnabled(ckb_sabado.isChecked());
				
				sp_domingoDM.setEnabled(ckb_domingo.isChecked());
				sp_domingoHM.setEnabled(ckb_domingo.isChecked());
				sp_domingoDT.setEnabled(ckb_domingo.isChecked());
				sp_domingoHT.setEnabled(ckb_domingo.isChecked());
				
			}
			
		}
		
		/**
		 * Each saved flag is handled on its own. A true morning or afternoon flag checks the day
		 * box, enables only that half's two spinners and selects the stored hours. A null hour
		 * leaves position 0, and a false flag leaves the day untouched. For example, isLunesM true
		 * and isLunesT false checks Monday and enables sp_lunesDM and sp_lunesHM, without changing
		 * the afternoon pair here. The blocks run in an irregular day order, but each one touches
		 * only its own day's widgets.
		 */
		private void cargardatostecnico() {
			if (tecnico.isDomingoM()) {
				ckb_domingo.setChecked(tecnico.isDomingoM());
				sp_domingoDM.setEnabled(ckb_domingo.isChecked());
				sp_domingoHM.setEnabled(ckb_domingo.isChecked());
				
				if (tecnico.getDomingoMDesde() != null)
					setHoraSelection(sp_domingoDM, tecnico.getDomingoMDesde());
				
				if (tecnico.getDomingoMHasta() != null)
					setHoraSelection(sp_domingoHM, tecnico.getDomingoMHasta());
			}
			
			if (tecnico.isDomingoT()) {
				ckb_domingo.setChecked(tecnico.isDomingoT());
				sp_domingoDT.setEnabled(ckb_domingo.isChecked());
				sp_domingoHT.setEnabled(ckb_domingo.isChecked());
				
				if (tecnico.getDomingoTDesde() != null)
					setHoraSelection(sp_domingoDT, tecnico.getDomingoTDesde());
				
				if (tecnico.getDomingoTHasta() != null)
					setHoraSelection(sp_domingoHT, tecnico.getDomingoTHasta());
				
			}
			
			if (tecnico.isLunesM()) {
				ckb_lunes.setChecked(tecnico.isLunesM());
				sp_lunesDM.setEnabled(ckb_lunes.isChecked());
				sp_lunesHM.setEnabled(ckb_lunes.isChecked());
				
				if (tecnico.getLunesMDesde() != null)
					setHoraSelection(sp_lunesDM, tecnico.getLunesMDesde());
				
				if (tecnico.getLunesMHasta() != null)
					setHoraSelection(sp_lunesHM, tecnico.getLunesMHasta());
				
			}
			
			if (tecnico.isLunesT()) {
				ckb_lunes.setChecked(tecnico.isLunesT());
				sp_lunesDT.setEnabled(ckb_lunes.isChecked());
				sp_lunesHT.setEnabled(ckb_lunes.isChecked());
				
				if (tecnico.getLunesTDesde() != null)
					setHoraSelection(sp_lunesDT, tecnico.getLunesTDesde());
				
				if (tecnico.getLunesTHasta() != null)
					setHoraSelection(sp_lunesHT, tecnico.getLunesTHasta());
			}
			
			if (tecnico.isMiercolesM()) {
				ckb_miercoles.setChecked(tecnico.isMiercolesM());
				sp_miercolesDM.setEnabled(ckb_miercoles.isChecked());
				sp_miercolesHM.setEnabled(ckb_miercoles.isChecked());
				
				if (tecnico.getMiercolesMDesde() != null)
					setHoraSelection(sp_miercolesDM, tecnico.getMiercolesMDesde());
				
				if (tecnico.getMiercolesMHasta() != null)
					setHoraSelection(sp_miercolesHM, tecnico.getMiercolesMHasta());
			}
			
			if (tecnico.isMiercolesT()) {
				ckb_miercoles.setChecked(tecnico.isMiercolesT());
				sp_miercolesDT.setEnabled(ckb_miercoles.isChecked());
				sp_miercolesHT.setEnabled(ckb_miercoles.isChecked());
				
				if (tecnico.getMiercolesTDesde() != null)
					setHoraSelection(sp_miercolesDT, tecnico.getMiercolesTDesde());
				
				if (tecnico.getMiercolesTHasta() != null)
					setHoraSelection(sp_miercolesHT, tecnico.getMiercolesTHasta());
			}
			
			if (tecnico.isJuevesM()) {
				ckb_jueves.setChecked(tecnico.isJuevesM());
				sp_juevesDM.setEnabled(ckb_jueves.isChecked());
				sp_juevesHM.setEnabled(ckb_jueves.isChecked());

				if (tecnico.getJuevesMDesde() != null)
					setHoraSelection(sp_juevesDM, tecnico.getJuevesMDesde());
				
				if (tecnico.getJuevesMHasta() != null)
					setHoraSelection(sp_juevesHM, tecnico.getJuevesMHasta());
			}
			
			if (tecnico.isJuevesT()) {
				ckb_jueves.setChecked(tecnico.isJuevesT());
				sp_juevesDT.setEnabled(ckb_jueves.isChecked());
				sp_juevesHT.setEnabled(ckb_jueves.isChecked());
				
				if (tecnico.getJuevesTDesde()!= null)
					setHoraSelection(sp_juevesDT, tecnico.getJuevesTDesde());
				
				if (tecnico.getJuevesTHasta() != null)
					setHoraSelection(sp_juevesHT, tecnico.getJuevesTHasta());
			}
			
			if (tecnico.isViernesM()) {
				ckb_viernes.setChecked(tecnico.isViernesM());
				sp_viernesDM.setEnabled(ckb_viernes.isChecked());
				sp_viernesHM.setEnabled(ckb_viernes.isChecked());
				
				if (tecnico.getViernesMDesde() != null)
					setHoraSelection(sp_viernesDM, tecnico.getViernesMDesde());
				
				if (tecnico.getViernesMHasta() != null)
					setHoraSelection(sp_viernesHM, tecnico.getViernesMHasta());
			}
			
			if (tecnico.isViernesT()) {
				ckb_viernes.setChecked(tecnico.isViernesT());
				sp_viernesDT.setEnabled(ckb_viernes.isChecked());
				sp_viernesHT.setEnabled(ckb_viernes.isChecked());
				
				if (tecnico.getViernesTDesde() != null)
					setHoraSelection(sp_viernesDT, tecnico.getViernesTDesde());
				
				if (tecnico.getViernesTHasta() != null)
					setHoraSelection(sp_viernesHT, tecnico.getViernesTHasta());
				
			}
			
			if (tecnico.isSabadoM()) {
				ckb_sabado.setChecked(tecnico.isSabadoM());
				sp_sabadoDM.setEnabled(ckb_sabado.isChecked());
				sp_sabadoHM.setEnabled(ckb_sabado.isChecked());
				
				if (tecnico.getSabadoMDesde() != null)
					setHoraSelection(sp_sabadoDM, tecnico.getSabadoMDesde());
				
				if (tecnico.getSabadoMHasta() != null)
					setHoraSelection(sp_sabadoHM, tecnico.getSabadoMHasta());
				
				
			}
			
			if (tecnico.isSabadoT()) {
				ckb_sabado.setChecked(tecnico.isSabadoT());
				sp_sabadoDT.setEnabled(ckb_sabado.isChecked());
				sp_sabadoHT.setEnabled(ckb_sabado.isChecked());
				
				if (tecnico.getSabadoTDesde() != null)
					setHoraSelection(sp_sabadoDT, tecnico.getSabadoTDesde());
				
				if (tecnico.getSabadoTHasta() != null)
					setHoraSelection(sp_sabadoHT, tecnico.getSabadoTHasta());
			}
			
			if (tecnico.isMartesM()) {
				ckb_martes.setChecked(tecnico.isMartesM());
				sp_martesDM.setEnabled(ckb_martes.isChecked());
				sp_martesHM.setEnabled(ckb_martes.isChecked());
				
				if (tecnico.getMartesMDesde() != null)
					setHoraSelection(sp_martesDM, tecnico.getMartesMDesde());
				
				if (tecnico.getMartesMHasta() != null)
					setHoraSelection(sp_martesHM, tecnico.getMartesMHasta());
				
			}
			
			if (tecnico.isMartesT()) {
				ckb_martes.setChecked(tecnico.isMartesT());
				sp_martesDT.setEnabled(ckb_martes.isChecked());
				sp_martesHT.setEnabled(ckb_martes.isChecked());
				
				if (tecnico.getMartesTDesde() != null)
					setHoraSelection(sp_martesDT, tecnico.getMartesTDesde());
				
				if (tecnico.getMartesTHasta() != null)
					setHoraSelection(sp_martesHT, tecnico.getMartesTHasta());
				
			}
			
			// A registration stage of "4", compared after trimming and ignoring case, hides the
			// step-by-step panel and relabels the button with the save string. A null or any other
			// value leaves both as the layout defines them.
			if (tecnico.getRegFinalizada() != null) {
				if (tecnico.getRegFinalizada().trim().equalsIgnoreCase("4")) {
					ll_paso_paso.setVisibility(View.GONE);
					TextView btn = (TextView) findViewById(R.id.txv_btn);
					btn.setText(getResources().getString(R.string.guardar));
				}
			}
		}

		/**
		 * The method scans every adapter item and compares its text to hora, ignoring case. Every
		 * match calls setSelection, so the last match wins. If nothing matches, the spinner keeps
		 * its current position, which is 0 on a fresh adapter. For example, "09:00" against
		 * horariosDM selects index 3.
		 */
		private void setHoraSelection(Spinner sp, String hora){
			for (int i = 0; i < sp.getAdapter().getCount(); i++) {
				if (sp.getAdapter().getItem(i).toString().equalsIgnoreCase(hora))
					sp.setSelection(i);
			}
		}
		
		/**
		 * The two flags pick one of four lists: isDesde chooses start or end, and isMnn chooses
		 * morning or afternoon. For example, (false, false) gives horariosHT, 14:00 to 22:00. Each
		 * call creates a new adapter over the shared field array.
		 */
		private void setHora(Spinner sp, boolean isDesde, boolean isMnn) {
			
			ArrayAdapter adapterHorario = null;	
			if (isDesde) {
				if (isMnn)
					adapterHorario = new ArrayAdapter<>(DisponibilidadAcivity.this, android.R.layout.simple_spinner_item, horariosDM);
				else
					adapterHorario = new ArrayAdapter<>(DisponibilidadAcivity.this, android.R.layout.simple_spinner_item, horariosDT);
			} else {
				if (isMnn)
					adapterHorario = new ArrayAdapter<>(DisponibilidadAcivity.this, android.R.layout.simple_spinner_item, horariosHM);
				else 
					adapterHorario = new ArrayAdapter<>(DisponibilidadAcivity.this, android.R.layout.simple_spinner_item, horariosHT);
			}
			
		    adapterHorario.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    sp.setAdapter(adapterHorario);
			
		}
		
		/**
		 * The loader is shown before validation, so every path must end in closeLoader: either the
		 * else branch below or one of the network callbacks. In per-day mode, each day box sets
		 * both the morning and afternoon flags, and every day's four hours are copied whether its
		 * box is checked or not.
		 */
		private void onGuardar() {
			showLoader(); 
			if (tecnico != null && onControl()) {
				if (!ckb_todos.isChecked()) {
					tecnico.setDomingoM(ckb_domingo.isChecked());
					tecnico.setDomingoT(ckb_domingo.isChecked());
					tecnico.setLunesM(ckb_lunes.isChecked());
					tecnico.setLunesT(ckb_lunes.isChecked());
					tecnico.setMartesM(ckb_martes.isChecked());
					tecnico.setMartesT(ckb_martes.isChecked());
					tecnico.setMiercolesM(ckb_miercoles.isChecked());
					tecnico.setMiercolesT(ckb_miercoles.isChecked());
					tecnico.setJuevesM(ckb_jueves.isChecked());
					tecnico.setJuevesT(ckb_jueves.isChecked());
					tecnico.setViernesM(ckb_viernes.isChecked());
					tecnico.setViernesT(ckb_viernes.isChecked());
					tecnico.setSabadoM(ckb_sabado.isChecked());
					tecnico.setSabadoT(ckb_sabado.isChecked());
					// getSelectedItem always has a value here, because every adapter comes from a
					// non-empty array and a spinner with items starts at position 0.
					tecnico.setDomingoMDesde(sp_domingoDM.getSelectedItem().toString());
					tecnico.setDomingoMHasta(sp_domingoHM.getSelectedItem().toString());
					tecnico.setDomingoTDesde(sp_domingoDT.getSelectedItem().toString());
					tecnico.setDomingoTHasta(sp_domingoHT.getSelectedItem().toString());
					tecnico.setLunesMDesde(sp_lunesDM.getSelectedItem().toString());
					tecnico.setLunesMHasta(sp_lunesHM.getSelectedItem().toString());
					tecnico.setLunesTDesde(sp_lunesDT.getSelectedItem().toString());
					tecnico.setLunesTHasta(sp_lunesHT.getSelectedItem().toString());
					tecnico.setMartesMDesde(sp_martesDM.getSelectedItem().toString());
					tecnico.setMartesMHasta(sp_martesHM.getSelectedItem().toString());
					tecnico.setMartesTDesde(sp_martesDT.getSelectedItem().toString());
					tecnico.setMartesTHasta(sp_martesHT.getSelectedItem().toString());
					tecnico.setMiercolesMDesde(sp_miercolesDM.getSelectedItem().toString());
					tecnico.setMiercolesMHasta(sp_miercolesHM.getSelectedItem().toString());
					tecnico.setMiercolesTDesde(sp_miercolesDT.getSelectedItem().toString());
					tecnico.setMiercolesTHasta(sp_miercolesHT.getSelectedItem().toString());
					tecnico.setJuevesMDesde(sp_juevesDM.getSelectedItem().toString());
					tecnico.setJuevesMHasta(sp_juevesHM.getSelectedItem().toString());
					tecnico.setJuevesTDesde(sp_juevesDT.getSelectedItem().toString());
					tecnico.setJuevesTHasta(sp_juevesHT.getSelectedItem().toString());
					tecnico.setViernesMDesde(sp_viernesDM.getSelectedItem().toString());
					tecnico.setViernesMHasta(sp_viernesHM.getSelectedItem().toString());
					tecnico.setViernesTDesde(sp_viernesDT.getSelectedItem().toString());
					tecnico.setViernesTHasta(sp_viernesHT.getSelectedItem().toString());
					tecnico.setSabadoMDesde(sp_sabadoDM.getSelectedItem().toString());
					tecnico.setSabadoMHasta(sp_sabadoHM.getSelectedItem().toString());
					tecnico.setSabadoTDesde(sp_sabadoDT.getSelectedItem().toString());
					tecnico.setSabadoTHasta(sp_sabadoHT.getSelectedItem().toString());
				} else {
					// Inside this branch ckb_todos is checked, so every morning and afternoon flag
					// becomes true.
					tecnico.setDomingoM(ckb_todos.isChecked());
					tecnico.setDomingoT(ckb_todos.isChecked());
					tecnico.setLunesM(ckb_todos.isChecked());
					tecnico.setLunesT(ckb_todos.isChecked());
					tecnico.setMartesM(ckb_todos.isChecked());
					tecnico.setMartesT(ckb_todos.isChecked());
					tecnico.setMiercolesM(ckb_todos.isChecked());
					tecnico.setMiercolesT(ckb_todos.isChecked());
					tecnico.setJuevesM(ckb_todos.isChecked());
					tecnico.setJuevesT(ckb_todos.isChecked());
					tecnico.setViernesM(ckb_todos.isChecked());
					tecnico.setViernesT(ckb_todos.isChecked());
					tecnico.setSabadoM(ckb_todos.isChecked());
					tecnico.setSabadoT(ckb_todos.isChecked());
					// All seven days receive the same four shared values. For example, shared
					// morning 08:00 to 12:00 and afternoon 14:00 to 18:00 sets every day's MDesde
					// to "08:00", MHasta to "12:00", TDesde to "14:00" and THasta to "18:00".
					tecnico.setDomingoMDesde(sp_todosDM.getSelectedItem().toString());
					tecnico.setDomingoMHasta(sp_todosHM.getSelectedItem().toString());
					tecnico.setDomingoTDesde(sp_todosDT.getSelectedItem().toString());
					tecnico.setDomingoTHasta(sp_todosHT.getSelectedItem().toString());
					tecnico.setLunesMDesde(sp_todosDM.getSelectedItem().toString());
					tecnico.setLunesMHasta(sp_todosHM.getSelectedItem().toString());
					tecnico.setLunesTDesde(sp_todosDT.getSelectedItem().toString());
					tecnico.setLunesTHasta(sp_todosHT.getSelectedItem().toString());
					tecnico.setMartesMDesde(sp_todosDM.getSelectedItem().toString());
					tecnico.setMartesMHasta(sp_todosHM.getSelectedItem().toString());
					tecnico.setMartesTDesde(sp_todosDT.getSelectedItem().toString());
					tecnico.setMartesTHasta(sp_todosHT.getSelectedItem().toString());
					tecnico.setMiercolesMDesde(sp_todosDM.getSelectedItem().toString());
					tecnico.setMiercolesMHasta(sp_todosHM.getSelectedItem().toString());
					tecnico.setMiercolesTDesde(sp_todosDT.getSelectedItem().toString());
					tecnico.setMiercolesTHasta(sp_todosHT.getSelectedItem().toString());
					tecnico.setJuevesMDesde(sp_todosDM.getSelectedItem().toString());
					tecnico.setJuevesMHasta(sp_todosHM.getSelectedItem().toString());
					tecnico.setJuevesTDesde(sp_todosDT.getSelectedItem().toString());
					tecnico.setJuevesTHasta(sp_todosHT.getSelectedItem().toString());
					tecnico.setViernesMDesde(sp_todosDM.getSelectedItem().toString());
					tecnico.setViernesMHasta(sp_todosHM.getSelectedItem().toString());
					tecnico.setViernesTDesde(sp_todosDT.getSelectedItem().toString());
					tecnico.setViernesTHasta(sp_todosHT.getSelectedItem().toString());
					tecnico.setSabadoMDesde(sp_todosDM.getSelectedItem().toString());
					tecnico.setSabadoMHasta(sp_todosHM.getSelectedItem().toString());
					tecnico.setSabadoTDesde(sp_todosDT.getSelectedItem().toString());
					tecnico.setSabadoTHasta(sp_todosHT.getSelectedItem().toString());
				}
				
				// A new task instance is created on every save, because an AsyncTask instance can
				// be executed only once.
				UpdateDisponibilidadTecnico  updateDisponibilidadTecnico = new UpdateDisponibilidadTecnico();
				updateDisponibilidadTecnico.execute();
			} else {
				// Without a technician, or when validation fails, no request is sent and the
				// loader opened above is dismissed.
				closeLoader();
			}

		}
		
		// Every range must start no later than it ends
		private boolean onControl() {
			// The checks are combined with &= rather than &&, so every pair is evaluated with no
			// early exit. In per-day mode all fourteen pairs are checked, including days whose box
			// is unchecked. In all-days mode only the two shared pairs are checked.
			boolean valido = true;
			if (ckb_todos.isChecked()) {
				valido &= compareHora(sp_todosDM, sp_todosHM);
				valido &= compareHora(sp_todosDT, sp_todosHT);
			}else {
				valido &= compareHora(sp_lunesDM, sp_lunesHM);
				valido &= compareHora(sp_martesDM, sp_martesHM);
				valido &= compareHora(sp_miercolesDM, sp_miercolesHM);
				valido &= compareHora(sp_juevesDM, sp_juevesHM);
				valido &= compareHora(sp_viernesDM, sp_viernesHM);
				valido &= compareHora(sp_sabadoDM, sp_sabadoHM);
				valido &= compareHora(sp_domingoDM, sp_domingoHM);
				valido &= compareHora(sp_lunesDT, sp_lunesHT);
				valido &= compareHora(sp_martesDT, sp_martesHT);
				valido &= compareHora(sp_miercolesDT, sp_miercolesHT);
				valido &= compareHora(sp_juevesDT, sp_juevesHT);
				valido &= compareHora(sp_viernesDT, sp_viernesHT);
				valido &= compareHora(sp_sabadoDT, sp_sabadoHT);
				valido &= compareHora(sp_domingoDT, sp_domingoHT);
			}
			return valido;
		}	
		
		/**
		 * Only the hour digits are compared, parsed as integers, and the minutes are ignored. For
		 * example, start "10:00" and end "09:00" gives 10 > 9, so the result is false. Start
		 * "09:00" and end "09:00" gives 9 > 9 false, so the result is true: equal hours pass.
		 */
		private boolean compareHora(Spinner sp_desde,Spinner sp_hasta) {
			String desde = sp_desde.getSelectedItem().toString().substring(0, 2);
			String hasta = sp_hasta.getSelectedItem().toString().substring(0, 2);
			
			if (Integer.parseInt(desde) > Integer.parseInt(hasta)) {
				return false; 
			}else {
				return true;
			}
		}
		
		/**
		 * The method returns an XML payload, not a URL. It contains the user number and an
		 * availability record with 1/0 flags and start and end hours for each half of each day.
		 * Like onGuardar, it reads the widgets directly, so it sends the same choices that
		 * onGuardar just copied into tecnico.
		 */
		private StringBuffer armarURLDisponibilidad() {
			StringBuffer sb = new StringBuffer();
			sb.append("<Usuarios>");
				sb.append("<Usuario>");
					sb.append("<Numero>"+tecnico.getIdUsuSistema()+"</Numero>");
				sb.append("</Usuario>");
				sb.append("<Disponibilidad>");
					// When the technician has no availability id, "0" is sent. After an OK reply,
					// the number in the response is stored as the id and sent on the next save.
					sb.append("<Numero>"+(tecnico.getIdDisponibilidad() == null ? "0" : tecnico.getIdDisponibilidad())+"</Numero>");
					
					// In all-days mode every flag is "1" and every day repeats the four shared
					// spinner values. In per-day mode, a day's morning and afternoon flags both
					// follow its single checkbox, and each day sends its own four spinners even
					// when unchecked.
					if (ckb_todos.isChecked()) {
						sb.append("<LunesManana>"+(ckb_todos.isChecked() ? "1" : "0")+"</LunesManana>");
						sb.append("<MartesManana>"+(ckb_todos.isChecked() ? "1" : "0")+"</MartesManana>");
						sb.append("<MiercolesManana>"+(ckb_todos.isChecked() ? "1" : "0")+"</MiercolesManana>");
						sb.append("<JuevesManana>"+(ckb_todos.isChecked() ? "1" : "0")+"</JuevesManana>");
						sb.append("<ViernesManana>"+(ckb_todos.isChecked() ? "1" : "0")+"</ViernesManana>");
						sb.append("<SabadoManana>"+(ckb_todos.isChecked() ? "1" : "0")+"</SabadoManana>");
						sb.append("<DomingoManana>"+(ckb_todos.isChecked()  ? "1" : "0")+"</DomingoManana>");
						
						sb.append("<LunesTarde>"+(ckb_todos.isChecked() ? "1" : "0")+"</LunesTarde>");
						sb.append("<MartesTarde>"+(ckb_todos.isChecked() ? "1" : "0")+"</MartesTarde>");
						sb.append("<MiercolesTarde>"+(ckb_todos.isChecked() ? "1" : "0")+"</MiercolesTarde>");
						sb.append("<JuevesTarde>"+(ckb_todos.isChecked() ? "1" : "0")+"</JuevesTarde>");
						sb.append("<ViernesTarde>"+(ckb_todos.isChecked() ? "1" : "0")+"</ViernesTarde>");
						sb.append("<SabadoTarde>"+(ckb_todos.isChecked() ? "1" : "0")+"</SabadoTarde>");
						sb.append("<DomingoTarde>"+(ckb_todos.isChecked() ? "1" : "0")+"</DomingoTarde>");
						
						sb.append("<LunesMananaDesde>"+sp_todosDM.getSelectedItem()+"</LunesMananaDesde>");
						sb.append("<LunesMananaHasta>"+sp_todosHM.getSelectedItem()+"</LunesMananaHasta>");

						sb.append("<MartesMananaDesde>"+sp_todosDM.getSelectedItem()+"</MartesMananaDesde>");
						sb.append("<MartesMananaHasta>"+sp_todosHM.getSelectedItem()+"</MartesMananaHasta>");

						sb.append("<MiercolesMananaDesde>"+sp_todosDM.getSelectedItem()+"</MiercolesMananaDesde>");
						sb.append("<MiercolesMananaHasta>"+sp_todosHM.getSelectedItem()+"</MiercolesMananaHasta>");

						sb.append("<JuevesMananaDesde>"+sp_todosDM.getSelectedItem()+"</JuevesMananaDesde>");
						sb.append("<JuevesMananaHasta>"+sp_todosHM.getSelectedItem()+"</JuevesMananaHasta>");

						sb.append("<ViernesMananaDesde>"+sp_todosDM.getSelectedItem()+"</ViernesMananaDesde>");
						sb.append("<ViernesMananaHasta>"+sp_todosHM.getSelectedItem()+"</ViernesMananaHasta>");

						sb.append("<SabadoMananaDesde>"+sp_todosDM.getSelectedItem()+"</SabadoMananaDesde>");
						sb.append("<SabadoMananaHasta>"+sp_todosHM.getSelectedItem()+"</SabadoMananaHasta>");

						sb.append("<DomingoMananaDesde>"+sp_todosDM.getSelectedItem()+"</DomingoMananaDesde>");
						sb.append("<DomingoMananaHasta>"+sp_todosHM.getSelectedItem()+"</DomingoMananaHasta>");

						sb.append("<LunesTardeDesde>"+sp_todosDT.getSelectedItem()+"</LunesTardeDesde>");
						sb.append("<LunesTardeHasta>"+sp_todosHT.getSelectedItem()+"</LunesTardeHasta>");

						sb.append("<MartesTardeDesde>"+sp_todosDT.getSelectedItem()+"</MartesTardeDesde>");
						sb.append("<MartesTardeHasta>"+sp_todosHT.getSelectedItem()+"</MartesTardeHasta>");

						sb.append("<MiercolesTardeDesde>"+sp_todosDT.getSelectedItem()+"</MiercolesTardeDesde>");
						sb.append("<MiercolesTardeHasta>"+sp_todosHT.getSelectedItem()+"</MiercolesTardeHasta>");

						sb.append("<JuevesTardeDesde>"+sp_todosDT.getSelectedItem()+"</JuevesTardeDesde>");
						sb.append("<JuevesTardeHasta>"+sp_todosHT.getSelectedItem()+"</JuevesTardeHasta>");

						sb.append("<ViernesTardeDesde>"+sp_todosDT.getSelectedItem()+"</ViernesTardeDesde>");
						sb.append("<ViernesTardeHasta>"+sp_todosHT.getSelectedItem()+"</ViernesTardeHasta>");

						sb.append("<SabadoTardeDesde>"+sp_todosDT.getSelectedItem()+"</SabadoTardeDesde>");
						sb.append("<SabadoTardeHasta>"+sp_todosHT.getSelectedItem()+"</SabadoTardeHasta>");

						sb.append("<DomingoTardeDesde>"+sp_todosDT.getSelectedItem()+"</DomingoTardeDesde>");
						sb.append("<DomingoTardeHasta>"+sp_todosHT.getSelectedItem()+"</DomingoTardeHasta>");
						
					} else {
						
						// Per-day flags are written in the same element order as the all-days
						// branch: first the seven mornings, then the seven afternoons, and then
						// the hour pairs.
						sb.append("<LunesManana>"+(ckb_lunes.isChecked() ? "1" : "0")+"</LunesManana>");
						sb.append("<MartesManana>"+(ckb_martes.isChecked() ? "1" : "0")+"</MartesManana>");
						sb.append("<MiercolesManana>"+(ckb_miercoles.isChecked() ? "1" : "0")+"</MiercolesManana>");
						sb.append("<JuevesManana>"+(ckb_jueves.isChecked() ? "1" : "0")+"</JuevesManana>");
						sb.append("<ViernesManana>"+(ckb_viernes.isChecked() ? "1" : "0")+"</ViernesManana>");
						sb.append("<SabadoManana>"+(ckb_sabado.isChecked() ? "1" : "0")+"</SabadoManana>");
						sb.append("<DomingoManana>"+(ckb_domingo.isChecked()  ? "1" : "0")+"</DomingoManana>");
						
						sb.append("<LunesTarde>"+(ckb_lunes.isChecked() ? "1" : "0")+"</LunesTarde>");
						sb.append("<MartesTarde>"+(ckb_martes.isChecked() ? "1" : "0")+"</MartesTarde>");
						sb.append("<MiercolesTarde>"+(ckb_miercoles.isChecked() ? "1" : "0")+"</MiercolesTarde>");
						sb.append("<JuevesTarde>"+(ckb_jueves.isChecked() ? "1" : "0")+"</JuevesTarde>");
						sb.append("<ViernesTarde>"+(ckb_viernes.isChecked() ? "1" : "0")+"</ViernesTarde>");
						sb.append("<SabadoTarde>"+(ckb_sabado.isChecked() ? "1" : "0")+"</SabadoTarde>");
						sb.append("<DomingoTarde>"+(ckb_domingo.isChecked() ? "1" : "0")+"</DomingoTarde>");
						
						sb.append("<LunesMananaDesde>"+sp_lunesDM.getSelectedItem()+"</LunesMananaDesde>");
						sb.append("<LunesMananaHasta>"+sp_lunesHM.getSelectedItem()+"</LunesMananaHasta>");

						sb.append("<MartesMananaDesde>"+sp_martesDM.getSelectedItem()+"</MartesMananaDesde>");
						sb.append("<MartesMananaHasta>"+sp_martesHM.getSelectedItem()+"</MartesMananaHasta>");

						sb.append("<MiercolesMananaDesde>"+sp_miercolesDM.getSelectedItem()+"</MiercolesMananaDesde>");
						sb.append("<MiercolesMananaHasta>"+sp_miercolesHM.getSelectedItem()+"</MiercolesMananaHasta>");

						sb.append("<JuevesMananaDesde>"+sp_juevesDM.getSelectedItem()+"</JuevesMananaDesde>");
						sb.append("<JuevesMananaHasta>"+sp_juevesHM.getSelectedItem()+"</JuevesMananaHasta>");

						sb.append("<ViernesMananaDesde>"+sp_viernesDM.getSelectedItem()+"</ViernesMananaDesde>");
						sb.append("<ViernesMananaHasta>"+sp_viernesHM.getSelectedItem()+"</ViernesMananaHasta>");

						sb.append("<SabadoMananaDesde>"+sp_sabadoDM.getSelectedItem()+"</SabadoMananaDesde>");
						sb.append("<SabadoMananaHasta>"+sp_sabadoHM.getSelectedItem()+"</SabadoMananaHasta>");

						sb.append("<DomingoMananaDesde>"+sp_domingoDM.getSelectedItem()+"</DomingoMananaDesde>");
						sb.append("<DomingoMananaHasta>"+sp_domingoHM.getSelectedItem()+"</DomingoMananaHasta>");

						sb.append("<LunesTardeDesde>"+sp_lunesDT.getSelectedItem()+"</LunesTardeDesde>");
						sb.append("<LunesTardeHasta>"+sp_lunesHT.getSelectedItem()+"</LunesTardeHasta>");

						sb.append("<MartesTardeDesde>"+sp_martesDT.getSelectedItem()+"</MartesTardeDesde>");
						sb.append("<MartesTardeHasta>"+sp_martesHT.getSelectedItem()+"</MartesTardeHasta>");

						sb.append("<MiercolesTardeDesde>"+sp_miercolesDT.getSelectedItem()+"</MiercolesTardeDesde>");
						sb.append("<MiercolesTardeHasta>"+sp_miercolesHT.getSelectedItem()+"</MiercolesTardeHasta>");

						sb.append("<JuevesTardeDesde>"+sp_juevesDT.getSelectedItem()+"</JuevesTardeDesde>");
						sb.append("<JuevesTardeHasta>"+sp_juevesHT.getSelectedItem()+"</JuevesTardeHasta>");

						sb.append("<ViernesTardeDesde>"+sp_viernesDT.getSelectedItem()+"</ViernesTardeDesde>");
						sb.append("<ViernesTardeHasta>"+sp_viernesHT.getSelectedItem()+"</ViernesTardeHasta>");

						sb.append("<SabadoTardeDesde>"+sp_sabadoDT.getSelectedItem()+"</SabadoTardeDesde>");
						sb.append("<SabadoTardeHasta>"+sp_sabadoHT.getSelectedItem()+"</SabadoTardeHasta>");

						sb.append("<DomingoTardeDesde>"+sp_domingoDT.getSelectedItem()+"</DomingoTardeDesde>");
						sb.append("<DomingoTardeHasta>"+sp_domingoHT.getSelectedItem()+"</DomingoTardeHasta>");
						
						
					}
					
				sb.append("</Disponibilidad>");
			sb.append("</Usuarios>");
			return sb;
		}

		/**
		 * doInBackground only builds the request and enqueues it with OkHttp, then returns null
		 * right away. onPostExecute therefore runs before any reply arrives, and all result
		 * handling lives in the Callback, which runs on an OkHttp thread rather than the UI
		 * thread.
		 */
		class UpdateDisponibilidadTecnico extends AsyncTask<String, String, String> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(String... params) {

				// The XML is built at send time, so it reflects the widget state when the task
				// runs.
				StringBuffer sb = armarURLDisponibilidad();
				
				MediaType MEDIA_TYPE_FORM = MediaType.parse("application/x-www-form-urlencoded");
				
				// The body is form-encoded with a single field named xml, and the raw XML text
				// follows "xml=" exactly as armarURLDisponibilidad produced it.
				RequestBody body = RequestBody.create(MEDIA_TYPE_FORM, "xml="+sb.toString());

				OkHttpClient client = new OkHttpClient();
				client.newBuilder().connectTimeout(30, TimeUnit.SECONDS).writeTimeout(30,TimeUnit.SECONDS).readTimeout(30,TimeUnit.SECONDS).build();
				
				Request request = new Request.Builder()
				        .url("https://www.servicios.example/Controladores/Cuentas/TecnicosModificarDisponibilidad.ashx")
				        .post(body)
				        .build();
				
				// enqueue does not block. Exactly one of onFailure or onResponse is invoked later
				// on a background thread, which is why message posts its dialog through
				// runOnUiThread.
				client.newCall(request).enqueue(new Callback() {
				    
					
					@Override
					public void onFailure(Call call, IOException e) {
						// On a transport failure, the error is logged, the localized send-error
						// text is shown and the loader is closed. The technician is not saved.
						Log.d("TALLERAPP", "ERROR " + e.getMessage());
						message(getResources().getString(R.string.msg_errordeenvio));
						closeLoader();
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						// isSuccessful is true only for HTTP status codes from 200 to 299. Any
						// other status skips parsing and shows a generic message.
						if (response.isSuccessful()) {
							XMLRtaPresupuesto parse = new XMLRtaPresupuesto();
							
							try {
								// The parsed result is cast to Presupuesto. Its status id and name
								// drive both branches below.
								Presupuesto p = (Presupuesto) parse.parse(response.body().byteStream());
								// Only an "OK" status, ignoring case, updates the local
								// technician. On OK it stores the returned number as the
								// availability id and stamps the current time, keeping the
								// registration stage. It then saves to the local database
								// and closes the screen.
								if (p.getIdEstado().equalsIgnoreCase("OK")) {
									tecnico.setIdDisponibilidad(p.getNumeroSist());
									// The timestamp is the Date.toString() text for the current
									// moment in the device's default time zone, not a
									// machine-readable format.
									tecnico.setUltimActalizac(Calendar.getInstance().getTime().toString());
									ManagerTecnico.getInstance().guardarUsuarioDB(tecnico);
									closeLoader();
									finish();
								}else {
									// For a non-OK status, the status id and name are shown joined
									// by a colon. The values onGuardar copied into tecnico stay on
									// that object, but guardarUsuarioDB is not called and the
									// screen stays open.
									message(p.getIdEstado() + ": " +  p.getNomEstado());
									closeLoader();
								}
								// This log runs after both the OK and non-OK branches and records
								// the returned status.
								Log.v("TALLERAPP", "(XmlPullParserException) RESPUESTA " + p.getIdEstado() + ": " + p.getNomEstado());
								
							} catch (XmlPullParserException e) {
								// An unreadable reply body is logged and also shown to the user
								// with the parser's message, and then the loader is closed.
								Log.v("TALLERAPP", "(XmlPullParserException) error "+ e.getMessage());
								message("(XmlPullParserException) error "+ e.getMessage());
								closeLoader();
							}
							
							
						} else {
							Log.v("TALLERAPP", "(onResponse) Was not successful");
							message("(onResponse) Was not successful");
							closeLoader();
						}
					}
				});

				
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
			
			}

		}	
		
		/**
		 * If a dialog is already showing, for example after a second tap on save, this only logs,
		 * so dialogs never stack. Otherwise a new dialog with no title or message is shown and its
		 * content is replaced by the custom progress layout.
		 */
		private void showLoader() {
			if (progressDialog != null && progressDialog.isShowing()) {
				Log.i("TALLERAPP", "progressDialog != null && progressDialog.isShowing()");
			} else{
				Log.i("TALLERAPP", "showLoader");
				progressDialog = ProgressDialog.show(DisponibilidadAcivity.this, null, null);
				progressDialog.setContentView(R.layout.progress_dialog);
			} 
		}
		
		/**
		 * Nothing happens beyond logging when no dialog was ever created or it is already
		 * dismissed. This lets every result path call it unconditionally.
		 */
		private void closeLoader() {
			Log.i("TALLERAPP", "closeLoader");
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		
		/**
		 * The dialog is built inside runOnUiThread, so this method can be called from OkHttp
		 * callback threads as well as the UI thread. The accept button's listener does nothing
		 * itself, and the dialog closes through the default button behaviour.
		 */
		private void message(final String mensaje) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog.Builder dialogo = new AlertDialog.Builder(DisponibilidadAcivity.this,R.style.MyAlertDialogStyle);
					dialogo.setTitle(getResources().getString(R.string.importante))
			      		.setMessage(mensaje)
			      		.setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
			      		});
						dialogo.create().show();
				}
			});	
		}		
		
	
}
