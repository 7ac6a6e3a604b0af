/*
 * Collects the contracting party, insured person and non-representative data for an insurance
 * request, checks the form and hands a built query string to a web screen. onCreate wires the
 * views, fills the document-type and activity spinners, starts a background province download and,
 * when a technician extra is present, prefills the contracting and insured sections. Pressing save
 * runs onControl, and only when every check passes does onGuardarDB build the request and finish.
 * The activity JSON is parsed in both onCreate and onGuardarDB, so a spinner position maps to an
 * activity id. The birth-date field and the chosen date live in static fields so the static
 * date-picker fragment can reach them.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import ar.com.obnevo.entity.Provincia;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.utils.MeCubroApi;
import ar.com.obnevo.xml.XMLProvincia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class MecubroActivity extends Activity {
	
	/**
	 * Last chosen birth date, shared by every instance. A yearD below zero means nothing has been
	 * picked yet, so the picker opens on today. monthD is 1-based, unlike Calendar and DatePicker.
	 */
	private static int dayD = -1;
	private static int monthD = -1;
	private static int yearD = -1;
	
	private EditText edt_nombre_contratante, edt_correo_contratante, edt_tipodoc_contratante, edt_domicilio_contratante,
			edt_provincia_contratante,

			edt_nombre_asegurado, edt_apellido_asegurado, edt_numdoc_asegurado;

	private EditText edt_numdoc_contratante;
	/**
	 * Static so DatePickerFragment, a static nested class with no reference to this activity, can
	 * write the picked date into it. It points at the view of the most recently created activity.
	 */
	private static EditText edt_fnacimiento_asegurado;	
	
	/**
	 * Only looked up and shown when a Usuario extra is present. Otherwise it stays null, and
	 * onGuardarDB uses that to tell the two cases apart.
	 */
	private Spinner sp_tipodoc_contratante;
	
	private Spinner sp_actividad_asegurado;

	private EditText edt_nombre_norep, edt_domicilio_norep, edt_numdoc_norep;	
	
	private Spinner sp_tipodoc_norep;

	private EditText edt_localidad_norep;

	private EditText edt_tipodoc_asegurado;

	private Spinner sp_prov_norep;
	private ArrayAdapter<Provincia> adp_prov;
	private EditText edt_provincia_norep;
	/**
	 * Filled from the province download on a network thread and bound to sp_prov_norep afterwards.
	 * Until then the spinner has no selection.
	 */
	private List<Provincia> listProv;
	private EditText edt_cel_contratante;
	private ArrayAdapter adp_actividades;
	Tecnico tecnico;
	Usuario usuario;
	private ProgressDialog progressDialog = null;
	/**
	 * Province code of the contracting party. It is set by cargardatoscontratante, passed through
	 * MeCubroApi.getProvincias in onGuardarDB, and stays null if no technician extra arrived.
	 */
	private String codprovincia_contratante;
	private TextWatcher cpfMask;
	private int MECUBRO_REQUEST_CODE = 232323;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setIcon(R.drawable.ico);
		setContentView(R.layout.activity_mecubro);
		setTitle("");
		
		//contratanter (conectado) 
		edt_nombre_contratante = (EditText) findViewById(R.id.edt_nombre_contratante);
		edt_correo_contratante = (EditText) findViewById(R.id.edt_correo_contratante);
		edt_cel_contratante = (EditText) findViewById(R.id.edt_cel_contratante);
		edt_tipodoc_contratante = (EditText) findViewById(R.id.edt_tipodoc_contratante);
		edt_numdoc_contratante = (EditText) findViewById(R.id.edt_numdoc_contratante);
		edt_domicilio_contratante = (EditText) findViewById(R.id.edt_domicilio_contratante);
		edt_provincia_contratante = (EditText) findViewById(R.id.edt_provincia_contratante);

		//asegurado (conectado)
		edt_nombre_asegurado = (EditText) findViewById(R.id.edt_nombre_asegurado);
		edt_apellido_asegurado = (EditText) findViewById(R.id.edt_apellido_asegurado);
		edt_numdoc_asegurado = (EditText) findViewById(R.id.edt_numdoc_asegurado);
		edt_tipodoc_asegurado = (EditText) findViewById(R.id.edt_tipodoc_asegurado);
		edt_fnacimiento_asegurado = (EditText) findViewById(R.id.edt_fnacimiento_asegurado);	
		// The listener ignores hasFocus, so the picker opens both when the field gains focus and
		// when it loses it.
		edt_fnacimiento_asegurado.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			            
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
					showDatePickerDialog(edt_fnacimiento_asegurado);
							            
			}
			        });
		
		ImageView img_fnacimiento = (ImageView) findViewById(R.id.img_fnacimiento);
		img_fnacimiento.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDatePickerDialog(edt_fnacimiento_asegurado);
				
			}
		});	
		
		sp_actividad_asegurado = (Spinner) findViewById(R.id.sp_actividad_asegurado);		
		
		//norepresentante legal
		edt_nombre_norep = (EditText) findViewById(R.id.edt_nombre_norep);
		edt_domicilio_norep = (EditText) findViewById(R.id.edt_domicilio_norep);
		edt_numdoc_norep = (EditText) findViewById(R.id.edt_numdoc_norep);
		sp_prov_norep = (Spinner) findViewById(R.id.sp_prov_norep);
		
		sp_tipodoc_norep = (Spinner) findViewById(R.id.sp_tipodoc_norep);		
		edt_localidad_norep = (EditText) findViewById(R.id.edt_localidad_norep);		
		
		// Filled here, before cargardatoscontratante runs, because that method reuses the same
		// list for the contracting-party spinner. The chosen entry's text is later passed to
		// MeCubroApi.getTipoDoc.
		listtipodoc.add("DNI");
		listtipodoc.add("CUIT");
		listtipodoc.add("CUIL");
		
		ArrayAdapter<String> adp_tipodoc = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, listtipodoc);
		adp_tipodoc.setDropDownViewResource(R.layout.spinner_item);
		sp_tipodoc_norep.setAdapter(adp_tipodoc);
		
		List<String> actividades = new ArrayList<String>();
		JSONArray jsonArr = null;
		try {
			// Each element of the activity array gives its display text under "actividad", and the
			// matching "id" is read later by the same index in onGuardarDB. On a parse error the
			// spinner gets whatever was added before the failure, possibly nothing.
			jsonArr = new JSONObject(MeCubroApi.json_actividades).getJSONArray("actividades");
			List<JSONObject> lst = new ArrayList<JSONObject>();
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject json_data = jsonArr.getJSONObject(i);
				actividades.add(json_data.getString("actividad"));
				lst.add(json_data);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		adp_actividades = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, actividades);
		adp_actividades.setDropDownViewResource(R.layout.spinner_item);
		sp_actividad_asegurado.setAdapter(adp_actividades);
		
		LinearLayout btn_guardar = (LinearLayout) findViewById(R.id.btn_guardar);
		btn_guardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vv) {
				onGuardar();
			}			
		});
		
		// Runs alongside the rest of onCreate. The province spinner is filled later from
		// onProgressUpdate, not here.
		new SearchDataTask().execute();
		
		// The Usuario extra is read first so that cargardatoscontratante, called only when a
		// Tecnico extra is also present, can prefer the user's data. Without a Tecnico extra
		// neither section is prefilled.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("INTENT_NEXT_SEGUROMECUBRO_USU")) {
			usuario = (Usuario) getIntent().getExtras().get("INTENT_NEXT_SEGUROMECUBRO_USU");				
		}
		
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("INTENT_NEXT_SEGUROMECUBRO_TEC")) {
			tecnico = (Tecnico) getIntent().getExtras().get("INTENT_NEXT_SEGUROMECUBRO_TEC");		
			cargardatoscontratante();
			cargardatosasegurado();			
		}
		
		// Records the screen visit with the current technician's system user id, or "0" when the
		// session has no technician. The action, screen and note values are fixed strings.
		ManagerBitacoraServer sendAcciones = new ManagerBitacoraServer();
		sendAcciones.sendAcciones("&Usuario="
				+ (SessionManager.getTecnico() != null ? SessionManager
						.getTecnico().getIdUsuSistema() : "0")
				+ "&Accion="
				+ "3" + "&Pantalla="
				+ "116" + "&Observacion="
				+ "paso 3");	
	}	
	
	/**
	 * Fills the contracting section from the technician when no user came in, and from the user
	 * otherwise. In the user case the document type becomes a spinner over listtipodoc, the text
	 * field is hidden, and the number field is made focusable and focused so it can be typed. A
	 * user's address is only composed when the street is non-empty. For example, street "Mitre"
	 * and number 12 give "Mitre Nro: 12,  Dpto: ..., Piso: ..., Localidad: ...". The technician
	 * branch needs tecnico to be non-null.
	 */
	private void cargardatoscontratante() {
		if(usuario==null){
			//un tecnico
			edt_nombre_contratante.setText(tecnico.getNombre() + " " + tecnico.getApellido());
			edt_correo_contratante.setText(tecnico.getUsuario());
			edt_cel_contratante.setText(tecnico.getCelular());
			edt_domicilio_contratante.setText(tecnico.getDireccion()+" Nro: "+tecnico.getDireNro()+",  Dpto: "+tecnico.getDireDpto()+",  Piso: "+tecnico.getDirePiso()+",  Localidad: "+tecnico.getLocalidad());
			edt_tipodoc_contratante.setText(tecnico.getTipoDocumento());
			edt_numdoc_contratante.setText(tecnico.getnDocumento());
			edt_provincia_contratante.setText(MeCubroApi.getNombreProvincias(tecnico.getCodProvincia()));
			codprovincia_contratante = tecnico.getCodProvincia();
		}else{
			edt_nombre_contratante.setText(usuario.getNombre() + " " + usuario.getApellido());
			edt_correo_contratante.setText(usuario.getUsuario());
			edt_cel_contratante.setText(usuario.getCelular());
			if(usuario.getDireccion()!=null && !usuario.getDireccion().equalsIgnoreCase("")){
			edt_domicilio_contratante.setText(usuario.getDireccion()+" Nro: "+usuario.getDireNro()+",  Dpto: "+usuario.getDireDpto()+",  Piso: "+usuario.getDirePiso()+",  Localidad: "+usuario.getLocalidad());
			edt_cel_contratante.setText(usuario.getCelular());
			}
			sp_tipodoc_contratante = (Spinner) findViewById(R.id.sp_tipodoc_contratante);
			sp_tipodoc_contratante.setVisibility(View.VISIBLE);
			ArrayAdapter<String> adp_tipodoc_cont = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, listtipodoc);
			adp_tipodoc_cont.setDropDownViewResource(R.layout.spinner_item);
			sp_tipodoc_contratante.setAdapter(adp_tipodoc_cont);
			edt_tipodoc_contratante.setVisibility(View.GONE);
			edt_numdoc_contratante.setFocusable(true);
			edt_numdoc_contratante.setFocusableInTouchMode(true);
			edt_numdoc_contratante.requestFocus();
			
			edt_provincia_contratante.setText(MeCubroApi.getNombreProvincias(usuario.getCodProvincia()));
			codprovincia_contratante = usuario.getCodProvincia();
		}
	}

	/**
	 * Always takes the insured person from the technician, even when the contracting party came
	 * from a user. The birth-date text is copied as given, not in the format the picker writes.
	 */
	private void cargardatosasegurado() {
		//un tecnico
		edt_nombre_asegurado.setText(tecnico.getNombre());
		edt_apellido_asegurado.setText(tecnico.getApellido());
		edt_fnacimiento_asegurado.setText(tecnico.getfNacimiento());			
		edt_tipodoc_asegurado.setText(tecnico.getTipoDocumento());
		edt_numdoc_asegurado.setText(tecnico.getnDocumento());
				
		int p = sp_actividad_asegurado.getSelectedItemPosition();
	}

	

	/**
	 * On a failed check the form stays open with field errors and a dialog. On success onGuardarDB
	 * finishes the activity. closeLoader only dismisses a dialog that is showing, so the extra
	 * call has no effect when none is.
	 */
	private void onGuardar() {
		if (onControl()) {						
			onGuardarDB(null);				
			
		} else 
			closeLoader();
		
		closeLoader();
	}

	/**
	 * Every check runs instead of stopping at the first failure, so all empty fields get their
	 * error mark in one pass. Fields are only tested for emptiness, except the phone, which must
	 * also match Patterns.PHONE. The province spinner has no selection until the download binds
	 * its adapter, so saving before then fails without any field error. Returns true only when all
	 * checks pass.
	 */
	private boolean onControl() {
		boolean flagFocus = true;
		String mensaje = "";
		
		if(edt_nombre_contratante.getText().toString().equalsIgnoreCase("")){
			edt_nombre_contratante.setError(Html.fromHtml("<font color='white'>"+getResources().getString(R.string.error_camponull)+"</font>"));
			flagFocus = false;
		}
		if(edt_correo_contratante.getText().toString().equalsIgnoreCase("")){
			edt_correo_contratante.setError(Html.fromHtml("<font color='white'>"+getResources().getString(R.string.error_camponull)+"</font>"));
			flagFocus = false;
		}
		if(edt_numdoc_contratante.getText().toString().equalsIgnoreCase("")){
			edt_numdoc_contratante.setError(Html.fromHtml("<font color='white'>"+getResources().getString(R.string.error_camponull)+"</font>"));
			flagFocus = false;
		}
		if(edt_domicilio_contratante.getText().toString().equalsIgnoreCase("")){
			edt_domicilio_contratante.setError(Html.fromHtml("<font color='white'>"+getResources().getString(R.string.error_camponull)+"</font>"));
			flagFocus = false;
		}		
		if(edt_cel_contratante.getText().toString().equalsIgnoreCase("")){
			edt_cel_contratante.setError(Html.fromHtml("<font color='white'>"+getResources().getString(R.string.error_camponull)+"</font>"));
			flagFocus = false;
		}else if(!Patterns.PHONE.matcher(edt_cel_contratante.getText().toString()).matches()){
			edt_cel_contratante.setError(Html.fromHtml("<font color='white'>"+getResources().getString(R.string.error_campo)+"</font>"));
			flagFocus = false;
		}
		if(edt_nombre_asegurado.getText().toString().equalsIgnoreCase("")){
			edt_nombre_asegurado.setError(Html.fromHtml("<font color='white'>"+getResources().getString(R.string.error_camponull)+"</font>"));
			flagFocus = false;
		}
		if(edt_apellido_asegurado.getText().toString().equalsIgnoreCase("")){
			edt_apellido_asegurado.setError(Html.fromHtml("<font color='white'>"+getResources().getString(R.string.error_camponull)+"</font>"));
			flagFocus = false;
		}
		if(edt_numdoc_asegurado.getText().toString().equalsIgnoreCase("")){
			edt_numdoc_asegurado.setError(Html.fromHtml("<font color='white'>"+getResources().getString(R.string.error_camponull)+"</font>"));
			flagFocus = false;
		}
		if(edt_fnacimiento_asegurado.getText().toString().equalsIgnoreCase("")){
			edt_fnacimiento_asegurado.setError(Html.fromHtml("<font color='white'>"+getResources().getString(R.string.error_camponull)+"</font>"));
			flagFocus = false;
		}		
		if(edt_nombre_norep.getText().toString().equalsIgnoreCase("")){
			edt_nombre_norep.setError(Html.fromHtml("<font color='white'>"+getResources().getString(R.string.error_camponull)+"</font>"));
			flagFocus = false;
		}
		if(edt_domicilio_norep.getText().toString().equalsIgnoreCase("")){
			edt_domicilio_norep.setError(Html.fromHtml("<font color='white'>"+getResources().getString(R.string.error_camponull)+"</font>"));
			flagFocus = false;
		}
		if(edt_localidad_norep.getText().toString().equalsIgnoreCase("")){
			edt_localidad_norep.setError(Html.fromHtml("<font color='white'>"+getResources().getString(R.string.error_camponull)+"</font>"));
			flagFocus = false;
		}
		if(edt_numdoc_norep.getText().toString().equalsIgnoreCase("")){
			edt_numdoc_norep.setError(Html.fromHtml("<font color='white'>"+getResources().getString(R.string.error_camponull)+"</font>"));
			flagFocus = false;
		}
		if(sp_prov_norep.getSelectedItem()==null){
			flagFocus = false;
		}
		// Position 0 counts as no activity chosen, so the first entry of the activity list acts as
		// a placeholder. This failure also adds its own sentence to the dialog.
		int p = sp_actividad_asegurado.getSelectedItemPosition();
		if(p==0){						
			mensaje = mensaje+"Debe indicar sobre que rubro necesita contratar el seguro.";
			flagFocus = false;
		}
		// For example, a missing activity alone gives "Debe indicar ... seguro. Por favor complete
		// los campos faltantes." Any other failure alone gives just the second sentence, with a
		// leading space.
		if(!flagFocus){
			message(mensaje+" Por favor complete los campos faltantes.");
		}
		
		return flagFocus;
	}
	
		 
	/**
	 * Builds the request from three query-string fragments (contracting, insured,
	 * non-representative), with free-text values percent-encoded by Uri.encode. It appends
	 * callback pages and the agent token to MeCubroApi.serverMeCubro, passes the result to
	 * WebComponente as an extra, then finishes this activity.
	 */
	private void onGuardarDB(final String resp_mc) {
		Intent intent = new Intent(MecubroActivity.this,
				WebComponente.class);

		
		String url_guardar = "";
		String contratante = "";
		String asegurado = "";
		String norep = "";
		
		// A user picks the contratante document type in its spinner; a technician's comes from its profile.
		if (sp_tipodoc_contratante != null)
			edt_tipodoc_contratante.setText(sp_tipodoc_contratante.getSelectedItem().toString());
					
		// The country id is fixed at 1 for both parties. Document type and province go through
		// MeCubroApi lookups and are not encoded.
		contratante= "contratante_name="+Uri.encode(edt_nombre_contratante.getText().toString())
			+"&contratante_email="+Uri.encode(edt_correo_contratante.getText().toString())
			+"&contratante_celular="+Uri.encode(edt_cel_contratante.getText().toString())
			+"&contratante_documento_tipo_id="+MeCubroApi.getTipoDoc(edt_tipodoc_contratante.getText().toString())
			+"&contratante_documento="+Uri.encode(edt_numdoc_contratante.getText().toString())
			+"&contratante_domicilio="+Uri.encode(edt_domicilio_contratante.getText().toString())
			+"&contratante_provincia_id="+MeCubroApi.getProvincias(codprovincia_contratante)
			+"&contratante_paise_id=1";
		
		
		JSONArray jsonArr = null;
		try {
			jsonArr = new JSONObject(MeCubroApi.json_actividades).getJSONArray("actividades");
			// The activity id is looked up by spinner position in a fresh parse of the same JSON
			// that filled the spinner, so the two lists line up index for index. Hyphens are
			// dropped from the document, e.g. "20-12345678-9" becomes "20123456789". If parsing
			// throws, asegurado stays empty and the request goes out without insured data.
			asegurado = "&asegurado_nombre="+Uri.encode(edt_nombre_asegurado.getText().toString())
					+"&asegurado_apellido="+Uri.encode(edt_apellido_asegurado.getText().toString())
					+"&asegurado_documento_tipo_id="+MeCubroApi.getTipoDoc(edt_tipodoc_asegurado.getText().toString())
					+"&asegurado_documento="+Uri.encode(edt_numdoc_asegurado.getText()!=null?edt_numdoc_asegurado.getText().toString().replace("-", ""):"")
					+"&asegurado_nacimiento="+Uri.encode(edt_fnacimiento_asegurado.getText().toString())
					+"&asegurado_actividade_id="+((JSONObject)jsonArr.get(sp_actividad_asegurado.getSelectedItemPosition())).get("id").toString();			
							
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The non-representative address joins street and locality with a comma before encoding,
		// e.g. "Mitre 12" and "Rosario" become "Mitre 12, Rosario". The document type is the
		// spinner's text, and the province comes from the selected Provincia, which onControl has
		// already required to be non-null.
		norep = "&norep_name="+Uri.encode(edt_nombre_norep.getText().toString())
				+"&norep_documento_tipo_id="+MeCubroApi.getTipoDoc(sp_tipodoc_norep.getSelectedItem().toString())
				+"&norep_documento="+Uri.encode(edt_numdoc_norep.getText()!=null?edt_numdoc_norep.getText().toString().replace("-", ""):"")
				+"&norep_domicilio="+Uri.encode(edt_domicilio_norep.getText()+", "+edt_localidad_norep.getText())
				+"&norep_provincia_id="+MeCubroApi.getProvincias(((Provincia)sp_prov_norep.getSelectedItem()).getCodigo())
				+"&norep_paise_id=1";
		
		
		url_guardar = MeCubroApi.serverMeCubro+contratante+asegurado+norep+"&url_cancelado=service.example/Paginas/Tecnicos/Seguros/MeCubroCancelarSeguro.aspx&url_finalizado=service.example/Paginas/Tecnicos/Seguros/MeCubroFinalizarSeguro.aspx&url_imputado=service.example/Paginas/Tecnicos/Seguros/MeCubroImputarSeguro.aspx&agente_token="+MeCubroApi.getAgente();
		
		// The web screen receives a mode string under "url" and the full request under a second
		// key that is itself an address. Both keys have to match what WebComponente reads.
		intent.putExtra("url","mecubro");
		intent.putExtra("https://www.obnevo.com.ar/Controladores/Seguros/MeCubroLeerSeguros.ashx", url_guardar);		
		
		startActivityForResult(intent, MECUBRO_REQUEST_CODE);
		
		// Finishing right after the launch removes this form from the back stack, so leaving the
		// web screen does not return to it.
		finish();
		

	}

	/**
	 * Shows a modal alert with a fixed title and an accept button whose handler is empty, so
	 * pressing it only closes the dialog.
	 */
	private void message(String mensaje) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
		
		builder.setTitle(
				getResources().getString(
						R.string.importante))
				.setMessage(
						mensaje)
				.setPositiveButton(
						getResources().getString(
								R.string.aceptar),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								
							}

							
						});
								AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * Creates the progress dialog only when none is showing, so repeated calls keep a single
	 * dialog. The default contents are replaced by a custom layout.
	 */
	private void showLoader() {		
		if (progressDialog != null && progressDialog.isShowing()) {
			Log.i("APP_LOG", "progressDialog != null && progressDialog.isShowing()");			
		} else {
			Log.i("APP_LOG", "showLoader");		
			progressDialog = ProgressDialog.show(this, null, null);
			progressDialog.setContentView(R.layout.progress_dialog);
		}
	}
	
	private void closeLoader() {		
		Log.i("APP_LOG", "closeLoader");
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	
	
	/**
	 * The view argument is not used, since the fragment always writes into the static birth-date
	 * field.
	 */
	public void showDatePickerDialog(View v) {
		DatePickerFragment newFragment = new DatePickerFragment();
		newFragment.show(getFragmentManager(), "datePicker");
	}
	
	/**
	 * Static nested dialog fragment, so the framework can recreate it without an activity
	 * reference. It communicates only through the static date fields and
	 * edt_fnacimiento_asegurado.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Use the current date as the default date in the picker
			if (yearD < 0) { // fecha del sistema
				Calendar calendar = Calendar.getInstance();
				yearD = calendar.get(Calendar.YEAR);
				monthD = calendar.get(Calendar.MONTH) + 1;
				dayD = calendar.get(Calendar.DAY_OF_MONTH);
			} 

			 
			 // DatePickerDialog takes a 0-based month, hence monthD-1. A later opening starts on
			 // the last picked date because the fields are static and outlive the fragment.
			 return new DatePickerDialog(getActivity(),R.style.Theme_AppCompat_Light,this, yearD, monthD-1, dayD);		 
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Example: picking 5 March 1990 gives monthOfYear 2 and monthD 3, so both text and tag
			// become "1990-03-05". Single-digit months and days are zero-padded.
			yearD = year;
			monthD = monthOfYear + 1;
			dayD = dayOfMonth;
			edt_fnacimiento_asegurado.setText(year + "-"
					+ (monthD < 10 ? "0" + monthD : monthD) + "-"
					+ (dayD < 10 ? "0" + dayD : dayD));
			edt_fnacimiento_asegurado.setTag(year + "-"
					+ (monthD < 10 ? "0" + monthD : monthD) + "-"
					+ (dayD < 10 ? "0" + dayD : dayD));
		}
	}	
	
	/**
	 * Document-type names shared by the non-representative spinner and, for a user, the
	 * contracting-party spinner. It is a raw list, filled in onCreate.
	 */
	ArrayList listtipodoc = new ArrayList();
	/*Consultar los datos para mostrarlos en la pantalla*/
	class SearchDataTask extends AsyncTask<String, String, String> {		
		
		/**
		 * Only enqueues the province request and returns at once. The download, XML parsing into
		 * listProv and publishProgress all happen later on OkHttp's callback thread, so the
		 * returned value carries nothing. Each run builds a client with 30-second connect, write
		 * and read timeouts.
		 */
		@Override
		protected String doInBackground(String... params) {
			
			// Create client
	        OkHttpClient client = new OkHttpClient();
	        OkHttpClient.Builder builder = client.newBuilder();
	        builder.connectTimeout(30, TimeUnit.SECONDS);
	        builder.writeTimeout(30, TimeUnit.SECONDS);
	        builder.readTimeout(30, TimeUnit.SECONDS);
	        client = builder.build();
	        
	        // Request 
	        Request request = new Request.Builder().url("https://www.service.example/Controladores/Provincias.ashx").build();  
	        // Response 
	        Call call = client.newCall(request);
	        
	        // A failure or a non-successful response is only logged, which leaves the province
	        // spinner empty and makes onControl fail.
	        call.enqueue(new Callback() {
	            @Override public void onFailure(Call call, IOException e) {
	                Log.d("APP_LOG", "ERROR "+e.getMessage());
	            }
	            @Override public void onResponse(Call call, Response response) throws IOException {
	                try {
					if (response.isSuccessful()) {
						Log.v("APP_LOG", "Was successful!");						

						XMLProvincia xmlParser = new XMLProvincia();
						try {
							// An XmlPullParserException ends this branch without publishing, so a
							// malformed body also leaves the spinner unbound.
							listProv = (List) xmlParser.parse(response.body().byteStream());	
							
							publishProgress("provincias");
						} catch (XmlPullParserException e) {
						}
					}else {
						Log.v("APP_LOG",
								"(onResponse) Was not successful");						
					}
	                	
	                	
	            	} catch (IOException e) {
	                    Log.e("APP_LOG", "Exception caught: ", e);
	                }
	                Log.d("APP_LOG", "RESPONSE "+response.hashCode());
	            
	            }
	        });			

			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// "provincias" is the only update this task sends. Handling it here runs on the main
			// thread, which is where the adapter and spinner have to be touched.
			if(values[0].equalsIgnoreCase("provincias")) {
				adp_prov = new ArrayAdapter<Provincia>(MecubroActivity.this,
						android.R.layout.simple_spinner_item, listProv);
				adp_prov.setDropDownViewResource(R.layout.spinner_item);
				sp_prov_norep.setAdapter(adp_prov);
			}	
		}
		
		protected void onPostExecute() {
			
		}
	}
	
	
}
