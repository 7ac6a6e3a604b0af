/*
 * Runs the plan and rubro step of a technician's registration: it downloads the plan list and the
 * task types, fills two spinners and a column of extra-rubro checkboxes, and restores the choices
 * already stored in the technician. Saving goes through onControl, then (for the save button) a
 * dialog that sets recibeInfo, then onGuardarDB, which writes the choices into the shared Tecnico,
 * stores it locally and starts ActualizarTecnico to send it to the server. The server's reply
 * decides, through siguiente, whether the screen closes, returns to TecnicoRegistracion2 or opens
 * the payment screen, whose result SendPagoTecnico reports to the server. Network replies arrive
 * on OkHttp threads and reach the views through publishProgress; list and listTareas are written
 * on those threads and read on the UI thread.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ar.com.obnevo.entity.Matricula;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.TecnicoPlan;
import ar.com.obnevo.entity.TiposDeTareas;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.utils.AdministracionTecnico;
import ar.com.obnevo.utils.MyConnection;
import ar.com.obnevo.utils.Constantes;
import ar.com.obnevo.xml.XMLTareas;
import ar.com.obnevo.xml.XMLTecnico;
import ar.com.obnevo.xml.XMLTecnicoPlan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

public class TecnicoRegistracion5 extends Activity {

	/**
	 * Inflates the benefit rows that completarPlanes appends to llplandetalle.
	 */
	public LayoutInflater _inflater;
	private Tecnico tecnico;
	private LinearLayout llplandetalle;
	/**
	 * Holds one CheckBox per entry of listTareas, in the same order, so child i stands for rubro
	 * spinner position i; onGuardarDB saves those positions as idotrosrubros.
	 */
	private LinearLayout llotrosrubros;
    private TextView txv_costoplan;
    private LinearLayout ll_paso_paso;
    private Spinner sp_tipoplan;
    private Spinner sp_rubro;
    private SpinnerAdapterTipoPlan adp_plan;
	private SpinnerAdapterRubro adp_rubro;
	/**
	 * Plans from the server, written on an OkHttp thread and read on the UI thread in
	 * onProgressUpdate; completarPlanes indexes it by plan spinner position.
	 */
	private ArrayList<TecnicoPlan> list;
    /**
     * Task types from the server; they feed both the rubro spinner and the checkboxes, so their
     * order fixes what each saved checkbox position means.
     */
    private ArrayList<TiposDeTareas> listTareas;
    private TextView mensaje_otrorubro;
    private ProgressDialog progressDialog = null;
    /**
     * Plan icons, indexed by plan id minus one in SpinnerAdapterTipoPlan.
     */
    private Integer[] imageArrayPlan;
    private Integer[] idArrayPlan;
	/**
	 * Extra rubros allowed by the plan last shown in completarPlanes; zero means none may be
	 * checked.
	 */
	private int cantRubros;
    
    /**
     * Rubro icons indexed by spinner position, built in SearchDataTask.onProgressUpdate before the
     * rubro adapter is created.
     */
    private Integer[] imageArray;
    /**
     * Count of checked extra checkboxes, kept by their click listener and by the main rubro
     * listener, and compared with cantRubros.
     */
    private int cantRubrosSeleccionados = 0;
	/**
	 * Spinner position of the previous main rubro, so its checkbox can be enabled again; -1 before
	 * the first selection.
	 */
	private int rubroanterior;
	/**
	 * Set by the button pressed: true makes siguiente open the payment screen, false takes the
	 * save or next-step path.
	 */
	private boolean nextpagar;
	/**
	 * Payment status from the starting Intent; "PE" shows the pending-payment message.
	 */
	private String estadopago;
	
	/**
	 * Links the payment screen started in siguiente to its result in onActivityResult.
	 */
	private int PAGO_REQUEST_CODE;
	/**
	 * Message from the payment screen's result, shown in a dialog once SendPagoTecnico's request
	 * succeeds.
	 */
	private String MP_MENSAJE;

	/**
	 * Account state from the starting Intent, free by default; the vigente state locks the plan
	 * spinner.
	 */
	private int estadocuenta;

    /**
     * Sets the defaults used before onCreate; imageArrayPlan pairs plan id 1 with user_oro, 2 with
     * user_plata and 3 with user_bronce through the index id - 1.
     */
    public TecnicoRegistracion5(){
        this.progressDialog = null;
        this.imageArrayPlan = new Integer[] { R.drawable.user_oro, R.drawable.user_plata, R.drawable.user_bronce };
        this.idArrayPlan = new Integer[] { 1, 2, 3 };
        this.cantRubrosSeleccionados = 0;
        this.rubroanterior = -1;
        this.nextpagar = false;
        this.PAGO_REQUEST_CODE = 121212;
        this.MP_MENSAJE = null;
        this.estadocuenta = Constantes.estadocuenta_gratis;
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getActionBar().setIcon(R.drawable.ico);
        setContentView(R.layout.activity_registracion5);
		this.setTitle("");
        
        this._inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        this.llplandetalle = (LinearLayout) findViewById(R.id.llplandetalle);
        this.llotrosrubros = (LinearLayout) findViewById(R.id.llotrosrubros);
        this.ll_paso_paso = (LinearLayout) findViewById(R.id.ll_paso_paso);
        
        this.txv_costoplan = (TextView) findViewById(R.id.txv_costoplan);
        this.mensaje_otrorubro = (TextView) findViewById(R.id.txv_otrorubro);
        
        this.sp_tipoplan = (Spinner) findViewById(R.id.sp_tipoplan);
        this.sp_rubro = (Spinner) findViewById(R.id.sp_tipotarea);
        
        // Starts both downloads before tecnico is read below; their view handlers are posted to
        // the UI thread, so they run after onCreate ends, and they test tecnico for null before
        // restoring saved choices.
        new SearchDataTask().execute();
        
        TextView txv_btn = (TextView) findViewById(R.id.txv_btn);
        txv_btn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The save path asks about recibeInfo before saving; the pay path below skips that
				// dialog.
				nextpagar = false;
				onGuardar();
			}
		});
        
        TextView txv_btn_pagar = (TextView)findViewById(R.id.txv_btn_pagar);
        txv_btn_pagar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				nextpagar = true;
				pagar();
			}
        });
        
        // An estadocuenta extra replaces the free-account default set in the constructor.
        if(getIntent().getExtras()!= null){
			if(getIntent().getExtras().containsKey("estadocuenta")){
				this.estadocuenta = getIntent().getExtras().getInt("estadocuenta");
			}
        }
        
		if(getIntent().getExtras()!= null){
			if(getIntent().getExtras().containsKey("estadopago")){
				this.estadopago = getIntent().getExtras().getString("estadopago");
			}
		}
		
        this.tecnico = ManagerTecnico.getInstance().getTecnicoApp();
        if(this.tecnico != null){
        	this.cargardatostecnico();
        	// An account in force with an expiry date shows the first ten characters of that date,
        	// so the date string must have at least ten, and disables the plan spinner.
        	if(estadocuenta == Constantes.estadocuenta_vigente && tecnico.getFechaCaducidad() != null){
	        	LinearLayout ll = (LinearLayout)findViewById(R.id.ll_datoscuenta5);
	            ll.setVisibility(View.VISIBLE);
	            TextView txv_mensaje15 = (TextView)findViewById(R.id.mensaje15);
	            txv_mensaje15.setText( getResources().getString(R.string.mensaje1) + " " + tecnico.getFechaCaducidad().substring(0, 10)) ;
				
				TextView txv_mensaje15b = (TextView)findViewById(R.id.txv_tipoplan1);
				txv_mensaje15b.setText("Tipo de Plan NO EDITABLE.");
				sp_tipoplan.setEnabled(false);
        	}
    	
			// A "PE" status, in any case, shows mensaje2 and the account panel; any other status,
			// or none, hides that message line.
			if(estadopago!= null &&  estadopago.equalsIgnoreCase("PE")){
				TextView txv = (TextView)findViewById(R.id.mensaje25);
				txv.setText( getResources().getString(R.string.mensaje2));
				LinearLayout ll_datoscuenta5 = (LinearLayout)findViewById(R.id.ll_datoscuenta5);
				ll_datoscuenta5.setVisibility(View.VISIBLE);
			}else{
				TextView txv = (TextView)findViewById(R.id.mensaje25);
				txv.setVisibility(View.GONE);
			}
    	
        }

		// Passes sendAcciones a query string with the session technician's user id, or 0 when the
		// session has none, plus fixed action, screen and note values.
		ManagerBitacoraServer mbs = new ManagerBitacoraServer();
		String parametros = "&Usuario=" + ((SessionManager.getTecnico() != null)?SessionManager.getTecnico().getIdUsuSistema():"0");
		parametros += "&Accion=" + "4";
		parametros += "&Pantalla=" + "114";
		parametros += "&Observacion=" + "paso 5";

		mbs.sendAcciones(parametros);
    }

	/**
	 * A technician whose regFinalizada is "4" gets no step bar and a button labelled guardar;
	 * siguiente later compares the button text with that same string to decide whether to just
	 * close.
	 */
	private void cargardatostecnico() {
		if (this.tecnico.getRegFinalizada() != null && this.tecnico.getRegFinalizada().trim().equalsIgnoreCase("4")) {
			this.ll_paso_paso.setVisibility(View.GONE);
			
			TextView txv_btn = (TextView)findViewById(R.id.txv_btn);
			txv_btn.setText( getResources().getString(R.string.guardar)) ;
		}
	}

    private void showpago(boolean b) {
    	if(tecnico.getRegFinalizada() != null && tecnico.getRegFinalizada().trim().equalsIgnoreCase("4")){
    		b = false;
    	}
    	
    	if(b){
		    TextView txv_btn_pagar = (TextView)findViewById(R.id.txv_btn_pagar);
		    txv_btn_pagar.setVisibility(View.VISIBLE);
			LinearLayout lldescdetalle = (LinearLayout) findViewById(R.id.lldescdetalle);
			lldescdetalle.setVisibility(View.VISIBLE);
		}else{
			LinearLayout lldescdetalle = (LinearLayout) findViewById(R.id.lldescdetalle);
			lldescdetalle.setVisibility(View.GONE);
			TextView txv_btn_pagar = (TextView)findViewById(R.id.txv_btn_pagar);
			txv_btn_pagar.setVisibility(View.GONE);
		}
    }

	/**
	 * The loader that onGuardarDB shows stays up until ActualizarTecnico's reply closes it.
	 */
	private void onGuardar(){
		if(onControl()){
			consultarSeguro();
		}else{
			this.closeLoader();
		}
    }
	
    /**
     * Marks the rubro spinner with an error when something fails, and returns false when the main
     * rubro or the plan list is missing or too many extras are checked.
     */
    private boolean onControl(){
    	boolean retorno = true;
    	
		// Position 0, or none while the rubro list has not loaded, counts as no rubro chosen.
		if(this.sp_rubro.getSelectedItemPosition() <= 0){
			View selectedView = sp_rubro.findViewById(R.id.spinner_text);
			if (selectedView != null && selectedView instanceof TextView) {
				TextView tv = (TextView) selectedView;
				tv.setError(Html.fromHtml("<font color='white'>" + getResources().getString(R.string.error_selectrubronull) + "</font>"));
			}
			retorno = false;
		}
		// Without the plan list there is no plan to save, nor its limit of extra rubros.
		if(this.sp_tipoplan.getSelectedItem() == null){
			return false;
		}

		int cant = 0;
		// Counts only CheckBox children, so any other view in llotrosrubros is ignored here.
		for(int i = 0; i<llotrosrubros.getChildCount(); i++){
			if(llotrosrubros.getChildAt(i) instanceof CheckBox){
				if(((CheckBox)llotrosrubros.getChildAt(i)).isChecked()){
					cant ++;
				}
			}
		}
		
		// A plan with no extra rubros unchecks all the extra checkboxes, so none are saved. They
		// stay in place: the main rubro's listener reads them by position.
		if(cantRubros > 0){
    		// Example: a plan allowing 2 extras with 3 boxes checked fails here, showing
    		// error_catrubros both on the spinner and in a dialog.
    		if(cant > cantRubros){
    			
    			
    			View selectedView = sp_rubro.findViewById(R.id.spinner_text);
    			if (selectedView != null && selectedView instanceof TextView) {
    				TextView tv = (TextView) selectedView;
    				tv.setError(Html.fromHtml("<font color='white'>" + getResources().getString(R.string.error_catrubros) + "</font>"));
    			}
    			
    			this.message(getResources().getString(R.string.error_catrubros));
    			retorno = false;
    		}	
    	}else{
    		for(int i = 0; i<llotrosrubros.getChildCount(); i++){
    			((CheckBox)llotrosrubros.getChildAt(i)).setChecked(false);
    		}
    		cantRubrosSeleccionados = 0;
    	}
		return retorno;
    }
    
    /**
     * Copies the selections into tecnico, stores it locally and, on success, sends it to the
     * server through ActualizarTecnico. Callers run onControl first, which requires a rubro past
     * position 0 and a selected plan, so both casts below have an item to read.
     */
    private void onGuardarDB(String parametros){

    	int idtarea = Integer.parseInt(((TiposDeTareas)this.sp_rubro.getSelectedItem()).getId()); 
    	this.tecnico.setIdTipoTarea(idtarea);
    	
    	int idplan = ((TecnicoPlan)this.sp_tipoplan.getSelectedItem()).getId();
    	this.tecnico.setIdPlan(idplan);
    	
		String idotrosrubros = null;

		ArrayList<Matricula> newmatriculas = new ArrayList<Matricula>();
    	//Recorro los checkbox seleccionados.
    	for(int i = 0; i<llotrosrubros.getChildCount(); i++){
			if(llotrosrubros.getChildAt(i) instanceof CheckBox){
				if(((CheckBox)llotrosrubros.getChildAt(i)).isChecked()){
					Matricula m = new Matricula();
					if(tecnico.getMatriculas() != null && tecnico.getMatriculas().size() > 0){
						for(Matricula currentmatricula: tecnico.getMatriculas()){
							if(currentmatricula.getIdRubro().equalsIgnoreCase(""+i)){
								m = null;
								newmatriculas.add(currentmatricula);
							}
						}
					}
					if(m != null){
						// The rubro name is the checkbox text.
						m.setNombreRubro(((CheckBox)llotrosrubros.getChildAt(i)).getText().toString());
						m.setNumeroMatricula("");
						m.setIdRubro(""+i);
						newmatriculas.add(m);
					}
					
					if(idotrosrubros == null){
						idotrosrubros = ""+i;
					}else{
						idotrosrubros = idotrosrubros + "," + i;
					}
				}
			}
		}
    	this.tecnico.setMatriculas(newmatriculas);
    	this.tecnico.setIdotrosrubros(idotrosrubros);
		
		// A null or empty status means the local save worked; anything else stops with an error
		// message and closes the loader.
		String status = ManagerTecnico.getInstance().guardarUsuarioDB(this.tecnico);
    	
    	if(status != null && !status.equalsIgnoreCase("")){
    		//Mostrar mensaje
			this.message(getResources().getString(R.string.error_almacenamiento));
			this.closeLoader();
    	}else{
    		// ActualizarTecnico sends the tecnico just stored, so it only starts after the local
    		// save succeeds.
    		this.showLoader();
    		new ActualizarTecnico().execute();
    	}
    }
	
	/**
	 * Adds one row per beneficio of the plan at position and, in the same loop, shows its price
	 * and takes its cantRubros. A null or "0" importe shows gratis; otherwise importe "500" with
	 * discounts 10 and 20 shows "$500", "10%" and "20%". Rows are only appended, so callers clear
	 * llplandetalle first when switching plans.
	 */
	private void completarPlanes(int position) {
		
		for (int j = 0; j < this.list.get(position).getBeneficios().size(); j++) {
			View rowview = this._inflater.inflate(R.layout.item_tecnicoplandetalle, null);
			((TextView) rowview.findViewById(R.id.txv_itemdetalle)).setText(this.list.get(position).getBeneficios().get(j));
			this.llplandetalle.addView(rowview);
		
			//Mostrar precio.
			if(this.list.get(position).getImporte() != null && !this.list.get(position).getImporte().equalsIgnoreCase("0")){
				this.txv_costoplan.setText("$" + this.list.get(position).getImporte());
			    ((TextView) findViewById(R.id.txv_descplan6)).setText(this.list.get(position).getDescuentoSemestral() + "%");
			    ((TextView) findViewById(R.id.txv_descplan12)).setText(this.list.get(position).getDescuentoAnual() + "%");
			}else{
			    this.txv_costoplan.setText(getResources().getString(R.string.gratis));
			}
			
			cantRubros = this.list.get(position).getCantidadRubros();
		}

		// The limit also sets the note above the checkboxes: 1 uses mensaje_unrubros, 3 gives
		// mensaje_catrubros followed by " 3 rubros mas.", and 0 hides the checkboxes.
		if(cantRubros > 0){
			llotrosrubros.setVisibility(View.VISIBLE);
			if(cantRubros == 1){
				mensaje_otrorubro.setText(getResources().getString(R.string.mensaje_unrubros));
			}else{
				mensaje_otrorubro.setText(getResources().getString(R.string.mensaje_catrubros) + " " + cantRubros + " rubros mas.");
			}
		}else{
			mensaje_otrorubro.setText("");
			llotrosrubros.setVisibility(View.GONE);
		}
	}
	
	/**
	 * When regFinalizada is "4" it saves at once, leaving recibeInfo as it was; otherwise the yes
	 * and no buttons set recibeInfo to "1" or "0" before saving.
	 */
	private void consultarSeguro(){
		if(this.tecnico.getRegFinalizada() != null && this.tecnico.getRegFinalizada().equalsIgnoreCase("4")){
			onGuardarDB(null);
		}else{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TecnicoRegistracion5.this, R.style.MyAlertDialogStyleMensaje);
	        alertDialogBuilder
	            .setTitle(getResources().getString(R.string.importante))
	            .setMessage(getResources().getString(R.string.msj_seguros))
	            .setPositiveButton(getResources().getString(R.string.msj_si), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tecnico.setRecibeInfo("1");
						onGuardarDB(null);
					}
				})
				.setNegativeButton(getResources().getString(R.string.msj_no), new  DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tecnico.setRecibeInfo("0");
						onGuardarDB(null);
					}
				});

	        AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}
	
    /**
     * Runs the same checks and save as onGuardar but without the recibeInfo dialog; nextpagar, set
     * by the button, makes siguiente open the payment screen after the server reply.
     */
    private void pagar(){
    	if(onControl()){
			onGuardarDB(null);
		}else{
			this.closeLoader();
		}
    }
    
    /**
     * Called from ActualizarTecnico.onProgressUpdate after a server reply. With nextpagar it opens
     * WebComponente for the payment, passing the account id and waiting for a result under
     * PAGO_REQUEST_CODE; otherwise it closes the screen when the button reads guardar, or stores
     * tecnico in the session and reopens TecnicoRegistracion2.
     */
    private void siguiente(){
    	if(nextpagar){
    		Intent ib = new Intent(this, WebComponente.class);
    		ib.putExtra("url", "pagos");
    		ib.putExtra("xCuenta", tecnico.getIdUsuSistema());
			startActivityForResult(ib, PAGO_REQUEST_CODE);
			this.closeLoader();
    	}else{
	        if( ((TextView)findViewById(R.id.txv_btn)).getText().toString().equalsIgnoreCase(getResources().getString(R.string.guardar))){
	            this.finish();
	        }else{
				SessionManager.setTecnico(this.tecnico);
		        Intent i = new Intent(this, TecnicoRegistracion2.class);
		        i.putExtra("LOGIN", "LOGIN_TECNICO");
		        // CLEAR_TOP removes any activities stacked above an existing TecnicoRegistracion2,
		        // so the registration steps do not pile up behind it.
		        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
		        this.finish();
			}
    	}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PAGO_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
			
			Bundle extras = data.getExtras();
        	data.getBundleExtra("mpmensaje");
			MP_MENSAJE = extras.getString("mpmensaje");
			extras.getString("url");
			
			//Notificar al servidor.
			new SendPagoTecnico().execute(new String[] { data.getStringExtra("url") });
			
		}
	}
    
	private void message(final String mensaje){
		// Callbacks of the network requests also show messages, so the dialog is built on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TecnicoRegistracion5.this, R.style.MyAlertDialogStyle);
		        alertDialogBuilder
		            .setTitle(getResources().getString(R.string.importante))
		            .setMessage(mensaje)
		            .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

		        AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}
	
	/**
	 * Shows at most one progress dialog: a call while one is already showing only logs.
	 */
	private void showLoader() {
        if (progressDialog != null && progressDialog.isShowing()) {
            Log.i("OBNEVO", "progressDialog != null && progressDialog.isShowing()");
        } else {
            Log.i("OBNEVO", "showLoader");
            this.progressDialog = ProgressDialog.show(this, null, null);
            this.progressDialog.setContentView(R.layout.progress_dialog);
        }
    }
    
    /**
     * Does nothing when no dialog is showing, so the several paths that call it may overlap
     * without effect.
     */
    private void closeLoader() {
        Log.i("OBNEVO", "closeLoader");
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
	}
	
	/**
	 * Sends the edited technician to the server and applies the reply. doInBackground only
	 * enqueues the request and returns; the OkHttp callback parses the reply and calls
	 * publishProgress, which hands the result to onProgressUpdate on the UI thread.
	 */
	class ActualizarTecnico extends AsyncTask<String, String, String> {
		
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
		protected String doInBackground(String... args) {
        	
        	// A null or "3" regFinalizada becomes "4" before sending; other values, "4" included,
        	// are sent unchanged. Example: " 3" trims to "3" and becomes "4".
        	String regfinalizado = tecnico.getRegFinalizada();
        	if(tecnico.getRegFinalizada() == null){
        		regfinalizado = "4";
			}else if(tecnico.getRegFinalizada() != null && tecnico.getRegFinalizada().trim().equalsIgnoreCase("3")) {
				regfinalizado = "4";
			}
        	tecnico.setRegFinalizada(regfinalizado);
        	
        	// Built after setRegFinalizada, so it is made from the updated tecnico.
        	String url = AdministracionTecnico.armarModificarDatos(getApplicationContext(), tecnico);
			
			OkHttpClient client = new OkHttpClient();
			client.newBuilder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.build();

    		StringBuffer xml = AdministracionTecnico.armarURLMatricula(tecnico);
			// The parameters (password included, not in the URL) are posted, then the matricula XML as the form field "xml".
			Request request = MyConnection.post(url, "xml="+ xml.toString()).build();
			
			Call call = client.newCall(request);
			
			// The loader shown in onGuardarDB is closed on each outcome here: network failure,
			// unsuccessful reply, parse error, read error or success.
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Log.d("OBNEVO", "ERROR " + e.getMessage());
					message("ERROR " + e.getMessage());
					closeLoader();
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						if (response.isSuccessful()) {
							Log.v("OBNEVO", "Was successful!");
							XMLTecnico xmlTecnico = new XMLTecnico();
							try {
								List<Tecnico> listTecnico = (List<Tecnico>) xmlTecnico.parse(response.body().byteStream());
								// A reply without a technician is an error.
								if(listTecnico.isEmpty()){
									message(getResources().getString(R.string.msg_errordeenvio));
								}else{
									// The parsed technician becomes the session one;
									// onProgressUpdate reads its permiso and mensaje from there.
									SessionManager.setTecnico(listTecnico.get(0));
									publishProgress("actualizardatos");
								}
							} catch (XmlPullParserException e) {
								Log.v("OBNEVO", "(XmlPullParserException) error " + e.getMessage());
								message("(XmlPullParserException) error " + e.getMessage());
							}
						} else {
							Log.v("OBNEVO", "(onResponse) Was not successful");
							message("(onResponse) Was not successful");
						}
					} catch (IOException e) {
						Log.e("OBNEVO", "Exception caught: ", e);
						message(e.getMessage());
					}
					closeLoader();
				}
			});
            return null;
        }

		/**
		 * Copies the server's permiso into the local tecnico and stores it again. Permiso "0"
		 * continues through siguiente. Any other permiso, when regFinalizada is "4", shows the
		 * string resource for that code, or the server's own mensaje for codes not listed; with
		 * other regFinalizada values it still continues.
		 */
		protected void onProgressUpdate( String... process) {
            super.onProgressUpdate(process);
			if(process[0].equalsIgnoreCase("actualizardatos")){
				tecnico.setPermiso(SessionManager.getTecnico().getPermiso());
				ManagerTecnico.getInstance().guardarUsuarioDB(tecnico);
				if(tecnico.getPermiso().equalsIgnoreCase("0")){

					siguiente();

				}else{
					
					if(tecnico.getRegFinalizada() != null && tecnico.getRegFinalizada().trim().equalsIgnoreCase("4")){
						if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("2")){
							message(getResources().getString(R.string.error_usu_result_passincorrecta));
						}else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("1")){
							message(getResources().getString(R.string.error_usu_result_usuarioincorrecto));
						}else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("4")){
							message(getResources().getString(R.string.error_usu_result_pendienteactivar));
						}else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("5")){
							message(getResources().getString(R.string.error_usu_result_sinpermisos));
						}else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("3")){
							message(getResources().getString(R.string.error_usu_result_dadodebaja));
						}else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("6")){
							message(getResources().getString(R.string.error_usu_result_ninguno));
						}else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("7")){
							message(getResources().getString(R.string.error_usu_result_usuarioexistente));
						}else{
							message(SessionManager.getTecnico().getMensaje());
						}
					}else{
						siguiente();
					}
				
				}
			}
        }

        protected void onPostExecute(final String result) {
        }
    }
	
	private void notificarServerPago(String mensaje) {
	}

	/**
	 * Informs the server of a finished payment by requesting the URL the payment screen returned,
	 * then shows MP_MENSAJE in a ViewDialog once the reply is successful; failures show the error
	 * in a message.
	 */
	class SendPagoTecnico extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
		protected String doInBackground(String... params) {
        	OkHttpClient client = new OkHttpClient();
			client.newBuilder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.build();
			
			Request request = new Request.Builder().url(params[0]).build();
			
			Call call = client.newCall(request);
			
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Log.d("OBNEVO", "ERROR " + e.getMessage());
					message("ERROR " + e.getMessage());
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (response.isSuccessful()) {
						Log.v("OBNEVO", "Was successful!");
						// The dialog is shown from onProgressUpdate so that it is built on the UI
						// thread, not on the OkHttp callback thread.
						publishProgress(new String[]{ "pagos" } );
					} else {
						Log.v("OBNEVO", "(onResponse) Was not successful");
						message("(onResponse) Was not successful");
					}

					closeLoader();
				}
			});
        	return null;
        }
        
		protected void onProgressUpdate(String... process) {
            super.onProgressUpdate(process);
			
			ViewDialog alert = new ViewDialog();
			alert.showDialog(TecnicoRegistracion5.this, MP_MENSAJE);
        }
	};
	
    /**
     * A dialog without title that only its own button can close, since setCancelable(false)
     * ignores back presses and outside taps.
     */
    public class ViewDialog {

        public void showDialog(Activity activity, String msg){
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_obnevo);

            TextView text = (TextView) dialog.findViewById(R.id.text_dialog);
            text.setText(msg);

            Button dialogButton = (Button) dialog.findViewById(R.id.btn_dialog);
            dialogButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

	/**
	 * Downloads the plans and the task types with two independent requests; either may answer
	 * first, and each publishes its own tag so onProgressUpdate fills only the matching widgets.
	 * Failures are only logged, which leaves the spinners empty, and onControl then rejects
	 * saving.
	 */
	class SearchDataTask extends AsyncTask<String, String, String> {

		protected String doInBackground(String... params) {

			OkHttpClient client1 = new OkHttpClient();
			client1.newBuilder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.build();
			
			String url = "https://www.app-host.example/Controladores/TecnicosPlanes.ashx";
			Request request = new Request.Builder().url(url).build();
			
			Call call = client1.newCall(request);
			
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Log.d("OBNEVO", "ERROR " + e.getMessage());
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						if (response.isSuccessful()) {
							Log.v("OBNEVO", "Was successful!");
							XMLTecnicoPlan xmlPlanes = new XMLTecnicoPlan();
							try {
								list = ((ArrayList<TecnicoPlan>) xmlPlanes.parse(response.body().byteStream()));
								publishProgress("planes");
							} catch (XmlPullParserException e) { }
						} else {
							Log.v("OBNEVO", "(onResponse) Was not successful");
						}
					} catch (IOException e) {
						Log.e("OBNEVO", "Exception caught: ", e);
					}
					Log.d("OBNEVO", "RESPONSE " + response.hashCode());
				}
			});
			
			OkHttpClient client2 = new OkHttpClient();
			client2.newBuilder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.build();
			
			String myurl = "https://www.app-host.example/Controladores/TareasTipo.ashx?nombre=";
			Request request2 = new Request.Builder().url(myurl).build();
			
			Call call2 = client2.newCall(request2);
			
			call2.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Log.d("OBNEVO", "ERROR " + e.getMessage());
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						if (response.isSuccessful()) {
							Log.v("OBNEVO", "Was successful!");
							XMLTareas xmlTareas = new XMLTareas();
							try {
								listTareas = ((ArrayList<TiposDeTareas>) xmlTareas.parse(response.body().byteStream()));
								// An empty task list publishes nothing, so the rubro spinner and
								// checkboxes are not built.
								if(listTareas != null && listTareas.size() > 0){
									publishProgress("tareas");
								}
							} catch (XmlPullParserException e) {
								Log.v("OBNEVO", e.getMessage());
							}
						} else {
							Log.v("OBNEVO", "(onResponse) Was not successful");
						}
					} catch (IOException e) {
						Log.e("OBNEVO", "Exception caught: ", e);
					}
					Log.d("OBNEVO", "RESPONSE " + response.hashCode());
				}
			});
			
			return null;
		}

		/**
		 * Runs on the UI thread once per tag; the "planes" branch may run before or after the
		 * "tareas" one.
		 */
		protected void onProgressUpdate(String... process) {
            super.onProgressUpdate(process);
            if(process[0].equalsIgnoreCase("planes")){
            	// The adapter wraps list itself, so a spinner position means the same plan here
            	// and in completarPlanes.
            	adp_plan = new TecnicoRegistracion5.SpinnerAdapterTipoPlan(TecnicoRegistracion5.this, list);
                sp_tipoplan.setAdapter(adp_plan);
                // Shows the first plan at once; the listener below clears the rows before
                // refilling, so later selection events do not stack benefit lists.
                completarPlanes(0);
                
                sp_tipoplan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
			        	llplandetalle.removeAllViews();
			    		completarPlanes(position);
					}

					public void onNothingSelected(AdapterView<?> arg0) { }
				});
                
                // Selects the plan whose id equals the technician's saved plan, when the list has
                // one.
                if(tecnico != null && String.valueOf(tecnico.getIdPlan())!= null){
					for(int i = 0; i< adp_plan.getCount();i++){
						
						if(adp_plan.getItem(i).getId() == tecnico.getIdPlan()){
							sp_tipoplan.setSelection(i);
							break;
						}
					}
				}
            }
            if(process[0].equalsIgnoreCase("tareas")){
        		// Builds one more icon than there are tasks. Slot 0 gets ic_sintarea; slot k from
        		// 1 to size-1 gets the icon for the id of listTareas.get(k), or
        		// rubro_13_reparaciones for unknown ids; the last slot also gets that default.
        		// Example: three tasks whose entries 1 and 2 have ids "1" and "5" give
        		// ic_sintarea, rubro_01_alarma, rubro_05_electricidad, rubro_13_reparaciones.
        		imageArray = new Integer[listTareas.size() + 1];

    			if(listTareas.size() > 0){
    			
        			int index = 0;
        			for(int i = 0; i <= listTareas.size(); i++){
        			
						if(i == 0){
        					imageArray[index++] = R.drawable.ic_sintarea;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("1")){
        					imageArray[index++] = R.drawable.rubro_01_alarma;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("2")){
        					imageArray[index++] = R.drawable.rubro_02_herreria;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("3")){
        					imageArray[index++] = R.drawable.rubro_03_vidrieria;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("4")){
        					imageArray[index++] = R.drawable.rubro_04_gas;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("5")){
        					imageArray[index++] = R.drawable.rubro_05_electricidad;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("6")){
        					imageArray[index++] = R.drawable.rubro_06_refrigeracion;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("7")){
        					imageArray[index++] = R.drawable.rubro_07_plomeria;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("8")){
        					imageArray[index++] = R.drawable.rubro_08_albanileria;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("9")){
        					imageArray[index++] = R.drawable.rubro_09_pintureria;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("10")){
        					imageArray[index++] = R.drawable.rubro_10_seguridad;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("11")){
        					imageArray[index++] = R.drawable.rubro_11_carpinteria;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("12")){
        					imageArray[index++] = R.drawable.rubro_12_cerrajeria;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("13")){
        					imageArray[index++] = R.drawable.rubro_13_reparaciones;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("14")){
        					imageArray[index++] = R.drawable.rubro_14_seco;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("15")){
        					imageArray[index++] = R.drawable.rubro_15_arquitectura;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("16")){
        					imageArray[index++] = R.drawable.rubro_16_ingenieria;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("17")){
        					imageArray[index++] = R.drawable.rubro_17_desinfecciones;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("18")){
        					imageArray[index++] = R.drawable.rubro_18_demoliciones;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("19")){
        					imageArray[index++] = R.drawable.rubro_19_jardin;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("20")){
        					imageArray[index++] = R.drawable.rubro_20_electronica;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("21")){
        					imageArray[index++] = R.drawable.rubro_21_electrodomesticos;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("22")){
        					imageArray[index++] = R.drawable.rubro_22_energia;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("23")){
        					imageArray[index++] = R.drawable.rubro_23_maestro;
        				}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("24")){
            				imageArray[index++] = R.drawable.rubro_24_limpieza;
            			}else if(index < listTareas.size() && listTareas.get(index).getId().equalsIgnoreCase("25")){
        					imageArray[index++] = R.drawable.rubro_25_carpmeta;
        				}else{
        					imageArray[index++] = R.drawable.rubro_13_reparaciones;
        				}
        			}

    			}            	
		
        		adp_rubro = new TecnicoRegistracion5.SpinnerAdapterRubro(TecnicoRegistracion5.this, listTareas);
                sp_rubro.setAdapter(adp_rubro);
                
                // Disables the checkbox at the selected position so the main rubro cannot also be
                // an extra, unchecking it and lowering the count when needed, then enables the
                // previous main rubro's box again when its position was above 0. This relies on
                // checkbox i matching spinner position i.
                sp_rubro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
						
						if(((CheckBox)llotrosrubros.getChildAt(position)).isChecked()){
							((CheckBox)llotrosrubros.getChildAt(position)).setChecked(false);
							cantRubrosSeleccionados--;
						}
						
						((CheckBox)llotrosrubros.getChildAt(position)).setEnabled(false);
						
						if(rubroanterior > 0){
							((CheckBox)llotrosrubros.getChildAt(rubroanterior)).setEnabled(true);
						}
						rubroanterior = position;
					}

					public void onNothingSelected(AdapterView<?> arg0) { }
				});

                // Each box is labelled with the same toString as its spinner row; its click
                // listener lets the count rise only up to cantRubros. Example: with cantRubros 2
                // and two boxes checked, a third click counts 3, is undone back to 2 and shows a
                // message.
                for(int i = 0; i<listTareas.size(); i++){
                	CheckBox c = new CheckBox(TecnicoRegistracion5.this);
                	c.setText(listTareas.get(i).toString());
                	c.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							CheckBox c = (CheckBox)arg0;
							if(c.isChecked()){
								cantRubrosSeleccionados ++;
								if(cantRubrosSeleccionados > cantRubros){
									c.setChecked(false);
									cantRubrosSeleccionados --;
									message("El plan seleccionado no se permite agregar mas rubros.");
								}
							}else{
								cantRubrosSeleccionados --;
							}
						}
					});
                	llotrosrubros.addView(c);
                }
                
                // Restores the saved main rubro by matching task ids, then the extra boxes by the
                // positions stored in idotrosrubros; empty parts are skipped, so "2,,5" checks
                // boxes 2 and 5.
                if(tecnico != null && String.valueOf(tecnico.getIdPlan())!= null && String.valueOf(tecnico.getIdTipoTarea())!= null ){
        			for(int i = 0; i< adp_rubro.getCount();i++){
                		if(adp_rubro.getItem(i).getId().equalsIgnoreCase(tecnico.getIdTipoTarea() + "")){
                			sp_rubro.setSelection(i);
                			break;
                		}
                	}

					if(tecnico.getIdotrosrubros() != null){
						
						String[] p = tecnico.getIdotrosrubros().split(",");
						
						for(int i = 0; i< p.length; i++){
							if(p[i].equalsIgnoreCase("")) continue;
							
							for(int x = 0; x<llotrosrubros.getChildCount(); x++){
								if(llotrosrubros.getChildAt(x) instanceof CheckBox){
									if(Integer.parseInt(p[i]) == x){
										((CheckBox)llotrosrubros.getChildAt(x)).setChecked(true);
										break;
									}
								}
							}
						}
						
					}
                	
				}
            }
            
        }

        protected void onPostExecute() {
        }
	}

	/**
	 * Shows each plan with its toString and an icon chosen by plan id, expecting ids 1 to 3, the
	 * range of imageArrayPlan. A new row view is inflated on every call, for both the closed
	 * spinner and its dropdown.
	 */
	public class SpinnerAdapterTipoPlan extends ArrayAdapter<TecnicoPlan> {
        private ArrayList<TecnicoPlan> contentArray;
        private Context ctx;

        public SpinnerAdapterTipoPlan(final Context context, final ArrayList<TecnicoPlan> objects) {
            super(context, R.layout.spinner_item_tareas, R.id.spinner_text, objects);
            this.ctx = context;
            this.contentArray = objects;
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return this.getCustomView(position, convertView, parent);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return this.getCustomView(position, convertView, parent);
        }

        public TecnicoPlan getItem(int position) {
            return super.getItem(position);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            View view = ((LayoutInflater)this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner_item_tareas, parent, false);
            @SuppressWarnings("static-access")
			TextView label = (TextView)view.findViewById(R.id.spinner_text);
            label.setText(this.contentArray.get(position).toString());
            @SuppressWarnings("static-access")
			ImageView icon = (ImageView)view.findViewById(R.id.spinner_icon);
            int plan = this.contentArray.get(position).getId();
            icon.setImageResource((int)TecnicoRegistracion5.this.imageArrayPlan[plan - 1]);
            
            return view;
        }
        
    }
    
    /**
     * Shows each task type with its toString and the icon at the same position in imageArray,
     * which must already hold at least as many entries as the adapter has items.
     */
    public class SpinnerAdapterRubro extends ArrayAdapter<TiposDeTareas> {
        private ArrayList<TiposDeTareas> contentArray;
        private Context ctx;

        public SpinnerAdapterRubro(final Context context, final ArrayList<TiposDeTareas> objects) {
            super(context, R.layout.spinner_item_tareas, R.id.spinner_text, objects);
            this.ctx = context;
            this.contentArray = objects;
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return this.getCustomView(position, convertView, parent);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return this.getCustomView(position, convertView, parent);
        }

        public TiposDeTareas getItem(int position) {
            return super.getItem(position);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            View view = ((LayoutInflater)this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner_item_tareas, parent, false);
            @SuppressWarnings("static-access")
			TextView label = (TextView)view.findViewById(R.id.spinner_text);
            label.setText(this.contentArray.get(position).toString());
            @SuppressWarnings("static-access")
			ImageView icon = (ImageView)view.findViewById(R.id.spinner_icon);
            icon.setImageResource((int)TecnicoRegistracion5.this.imageArray[position]);
            
            return view;
        }
        
    }

}
