/*
 * Shows the current technician's subscription plan and leads them to a payment screen. onCreate
 * reads the account and payment state from intent extras, takes the technician from ManagerTecnico
 * and starts SearchDataTask. That task fetches the plan list as XML with OkHttp and passes it
 * through publishProgress to fill the plan name, price, discounts and benefit rows. The pay button
 * opens WebComponente for a result. On OK, SendPagoTecnico calls the URL it returned and shows the
 * returned message in a ViewDialog. ActualizarTecnico posts the technician's data and then,
 * depending on the permission code, either goes to payment or shows an error.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.TecnicoPlan;
import ar.com.obnevo.entity.TiposDeTareas;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.utils.AdministracionTecnico;
import ar.com.obnevo.utils.MyConnection;
import ar.com.obnevo.utils.Constantes;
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

public class TecnicoPagar extends Activity{

	/**
	 * Used by completarPlanes to inflate one row per plan benefit.
	 */
	public LayoutInflater _inflater;
	private LinearLayout  llplandetalle;
	private ImageView     img_tipoplan;
	private TextView      txv_costoplan;
	private Tecnico       tecnico;
	/**
	 * Null until SearchDataTask parses the server response on an OkHttp thread; it is then read by
	 * onProgressUpdate and completarPlanes.
	 */
	private ArrayList<TecnicoPlan> list;
	private ProgressDialog progressDialog       = null;
	private ArrayList<TiposDeTareas> listTareas;
	/**
	 * Indexed by plan id minus one (1 oro, 2 plata, 3 bronce) and by spinner position.
	 */
	private Integer[] imageArrayPlan          = { R.drawable.user_oro, R.drawable.user_plata, R.drawable.user_bronce };
	private SpinnerAdapterTipoPlan adp_plan;
	/**
	 * Ties the WebComponente launch in siguiente to its result in onActivityResult.
	 */
	private int PAGO_REQUEST_CODE     = 121212;
	/**
	 * Payment message taken from the WebComponente result; SendPagoTecnico shows it in its dialog,
	 * and it is null until a payment returns.
	 */
	private String MP_MENSAJE = null;
	/**
	 * Stays at the free state when the intent has no "estadocuenta" extra.
	 */
	private int    estadocuenta = Constantes.estadocuenta_gratis;
	/**
	 * Null when the intent has no "estadopago" extra; only "PE", matched without regard to case,
	 * shows the pending-payment message.
	 */
	private String estadopago ;

	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setIcon(R.drawable.ico);
		setContentView(R.layout.activity_tecnico_pagar);
		setTitle("");
		
		_inflater        = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		llplandetalle    = (LinearLayout)    findViewById(R.id.llplandetalle);
		txv_costoplan    = (TextView)        findViewById(R.id.txv_costoplan);
		img_tipoplan     = (ImageView)       findViewById(R.id.img_tipoplan);
		//Obtener Todos los planes
		new SearchDataTask().execute();
		
		TextView txv_btn_pagar  = (TextView)       findViewById(R.id.txv_btn_pagar);
		txv_btn_pagar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { siguiente();} });
		
		if (getIntent().getExtras()!= null && getIntent().getExtras().containsKey("estadocuenta")){
			estadocuenta = getIntent().getExtras().getInt("estadocuenta");
		}
		if (getIntent().getExtras()!= null && getIntent().getExtras().containsKey("estadopago")){
			estadopago   = getIntent().getExtras().getString("estadopago");
		}
		
		
		// Assigns the field from ManagerTecnico, not SessionManager; showpago, siguiente and the
		// tasks all read this field. When it is null, none of the account or payment sections are
		// changed.
		if ((tecnico = ManagerTecnico.getInstance().getTecnicoApp())!= null){
			// For a current account, the payments area shows the first ten characters of the
			// expiry date, so that string must be at least ten characters long or substring
			// throws.
			if (estadocuenta == Constantes.estadocuenta_vigente){
				((LinearLayout) findViewById(R.id.llpagos)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.mensaje16)).setText(getResources().getString(R.string.mensaje1)+" "+tecnico.getFechaCaducidad().substring(0,10));
				((TextView)findViewById(R.id.txv_tipoplan)).setText("Tipo de Plan NO EDITABLE.");
			}
			
			// The match ignores case, so "pe" or "Pe" also shows the pending message and reveals
			// the payments area.
			if (estadopago!= null &&  estadopago.equalsIgnoreCase("PE")){
				((TextView)findViewById(R.id.mensaje26)).setText(getResources().getString(R.string.mensaje2));
				findViewById(R.id.llpagos).setVisibility(View.VISIBLE);
			} else {
				((TextView)findViewById(R.id.mensaje26)).setVisibility(View.GONE);
			}
				
				
		}

		// Logs this screen visit to the server as a query string; the user part falls back to "0"
		// when SessionManager holds no technician.
		new ManagerBitacoraServer().sendAcciones(
				"&Usuario=" + (SessionManager.getTecnico() != null ? SessionManager.getTecnico().getIdUsuSistema():"0") +
				"&Accion=" + "4" +//SYS_ACCION
				"&Pantalla="+"114"+//SYS_PANTALLA
				"&Observacion=paso 5");
	}

	/**
	 * Reveals the pay button and the discount details only when ok is true and the registration
	 * state is not "4"; a "4" forces ok to false. It never hides them, so once shown they stay
	 * visible.
	 */
	private void showpago(boolean ok){
		if (tecnico.getRegFinalizada()!= null && tecnico.getRegFinalizada().trim().equalsIgnoreCase("4")) 
			ok = false;
		if (ok){
			((TextView)findViewById(R.id.txv_btn_pagar)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.lldescdetalle)).setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Appends one inflated row per benefit of the plan at pos to llplandetalle, after any rows
	 * already there. Inside the loop it also sets the price and discounts and calls showpago, so a
	 * plan with no benefits sets none of them. Example: three benefits with importe "500" give
	 * three rows, "$500" and showpago(true) called three times; importe "0" or null keeps the pay
	 * button hidden.
	 */
	private void completarPlanes(int pos) {
		for (int i = 0 ; i < list.get(pos).getBeneficios().size() ; i++){
			View item = _inflater.inflate(R.layout.item_tecnicoplandetalle, null);
			((TextView) item.findViewById(R.id.txv_itemdetalle)).setText(list.get(pos).getBeneficios().get(i));
			
			(llplandetalle).addView(item);

			if(list.get(pos).getImporte()!= null &&  !list.get(pos).getImporte().equalsIgnoreCase("0")){
				txv_costoplan.setText("$"+list.get(pos).getImporte());
				((TextView)findViewById(R.id.txv_descplan6)).setText(list.get(pos).getDescuentoSemestral()+"%");
				((TextView)findViewById(R.id.txv_descplan12)).setText(list.get(pos).getDescuentoAnual()+"%");
				showpago(true);
			} else {
				showpago(false);
			}
		}
	}

	
	/**
	 * Loads the plan list. doInBackground only queues the request; the real work happens in the
	 * OkHttp callback.
	 */
	class SearchDataTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			OkHttpClient client = new OkHttpClient();
			client.newBuilder()
		    .connectTimeout(30, TimeUnit.SECONDS)
		    .writeTimeout(30, TimeUnit.SECONDS) 
		    .readTimeout(30, TimeUnit.SECONDS)
		    .build();
			Request request = new Request.Builder().url("https://www.app-tecnicos.example/Controladores/TecnicosPlanes.ashx").build();
			Call call = client.newCall(request);
			// enqueue returns at once, so doInBackground returns null before any response arrives;
			// the callbacks run later on an OkHttp thread.
			call.enqueue(new Callback() {
				   @Override
				   public void onFailure(Call call, IOException e) { Log.d("OBNEVO", "ERROR " + e.getMessage());}
				   @Override
				   public void onResponse(Call call, Response response) throws IOException {
				        try {
				            if (response.isSuccessful()) {
				                Log.v("OBNEVO", "Was successful!");
						        //Parsear los resultados
				                XMLTecnicoPlan xmlParser = new XMLTecnicoPlan();
				                try {
									// Replaces the shared list from the OkHttp thread; a parse
									// error is swallowed and leaves list and the screen unchanged.
									list = (ArrayList<TecnicoPlan>)xmlParser.parse(response.body().byteStream());
									// Hands control to onProgressUpdate, where the views are
									// filled in.
									publishProgress("planes");
									
				                } catch (XmlPullParserException e) {
								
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
		@Override
		protected void onProgressUpdate(String... update) {
			super.onProgressUpdate(update);
			if (update[0].equalsIgnoreCase("planes")){
				// Uses the technician's plan id as a position in both imageArrayPlan and the list.
				if (tecnico != null && String.valueOf(tecnico.getIdPlan()) != null){
					// Plan ids 1..3 index the image array and the plan list (in id order) at id-1.
					img_tipoplan.setImageResource(imageArrayPlan[tecnico.getIdPlan() - 1]);
					((TextView)findViewById(R.id.txv_descplan6)).setText(list.get(tecnico.getIdPlan() - 1).getDescuentoSemestral()+"%");
					((TextView)findViewById(R.id.txv_descplan12)).setText(list.get(tecnico.getIdPlan() - 1).getDescuentoAnual()+"%");
					((TextView)findViewById(R.id.nombre_tipoplan)).setText(list.get(tecnico.getIdPlan() - 1).getNombre());
					((TextView)findViewById(R.id.txv_costoplan)).setText(list.get(tecnico.getIdPlan() - 1).getImporte());
					// completarPlanes then rewrites txv_costoplan with a "$" prefix whenever the
					// price is not "0".
					completarPlanes(tecnico.getIdPlan() - 1);
				}
			}
		}
		protected void onPostExecute() {
		}
	}

	/**
	 * Opens WebComponente with the "pagos" url key and the technician's system user id; the result
	 * comes back in onActivityResult under PAGO_REQUEST_CODE. closeLoader does nothing if no
	 * loader is showing.
	 */
	private void siguiente(){
		//Lanzar Activity para seleccionar el medio de pago
		Intent intent = new Intent(this, WebComponente.class);
		intent.putExtra("url", "pagos");
		intent.putExtra("xCuenta", tecnico.getIdUsuSistema());
		
		startActivityForResult(intent, PAGO_REQUEST_CODE);
		
		closeLoader();
	}
			
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result that carries data from the payment screen goes on; a cancel or any
		// other request code is ignored.
		if (requestCode == PAGO_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
			
			Bundle bundle =   data.getExtras();
			Bundle bundlex =  data.getBundleExtra("mpmensaje");
			// Kept in a field so the SendPagoTecnico dialog can show it once the notification call
			// succeeds.
			MP_MENSAJE     =  bundle.getString("mpmensaje");
  	 		
  	 		String url     = bundle.getString("url");
  	 		
  	 		// The URL to notify comes from the returned intent's "url" extra and becomes params[0]
  	 		// in SendPagoTecnico.
  	 		new SendPagoTecnico().execute(data.getStringExtra("url"));
		}
	}

	private void notificarServerPago(final String string) {
	}

	private void message(final String text) {
		// Also called from OkHttp's threads, so the dialog is built on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each call builds a new dialog, so several messages in a row stack on screen.
				AlertDialog.Builder builder = new AlertDialog.Builder(TecnicoPagar.this, R.style.MyAlertDialogStyle);
				builder.setTitle(getResources().getString(R.string.importante))
				.setMessage(text)
				.setPositiveButton(getResources().getString(R.string.aceptar),
						new DialogInterface.OnClickListener() {
					// Nothing extra happens here; AlertDialog closes itself when any of its
					// buttons is pressed.
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
	}
	/**
	 * Shows only one progress dialog at a time: if one is already showing it just logs. The custom
	 * layout replaces the default content.
	 */
	private void showLoader(){
		if (progressDialog != null && progressDialog.isShowing()){
			Log.i("OBNEVO","progressDialog != null && progressDialog.isShowing()");
		} else {
			Log.i("OBNEVO","showLoader");
			progressDialog = ProgressDialog.show(this, null, null);
			progressDialog.setContentView(R.layout.progress_dialog);
		}
	}
	/**
	 * Does nothing when no dialog was ever created or the current one is already dismissed, so
	 * extra calls are harmless.
	 */
	private void closeLoader (){
		Log.i("OBNEVO","closeLoader");
		if (progressDialog != null) {
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Spinner adapter for plans: each row shows the plan's toString text and the icon at the same
	 * position in imageArrayPlan.
	 */
	public class SpinnerAdapterTipoPlan extends ArrayAdapter<TecnicoPlan> {
		private Context ctx;
		private ArrayList<TecnicoPlan> contentArray;

		public SpinnerAdapterTipoPlan(final Context context, final ArrayList<TecnicoPlan> objects) {
			super(context, R.layout.spinner_item_tareas, R.id.spinner_text,objects);
			ctx = context;
			contentArray = objects;
		}

		@Override
		public View getDropDownView (final int position, View convertView, final ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
		
		@Override
		public View getView (final int position, View convertView, final ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
		
		@Override
		public TecnicoPlan getItem (final int position) {return super.getItem(position);}
		
		public View getCustomView(final int position, View convertView, final ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// convertView is ignored, so every call inflates a new row.
			View row                = inflater.inflate(R.layout.spinner_item_tareas, parent, false);
			TextView label=(TextView)row.findViewById(R.id.spinner_text);
			label.setText(contentArray.get(position).toString());
			ImageView icon=(ImageView)row.findViewById(R.id.spinner_icon);
			// The icon array has three entries, so a fourth plan position would throw an index
			// error here.
			icon.setImageResource(imageArrayPlan[position]);
			return row;
		}
	}
	

	/**
	 * Spinner adapter for task types, built like the plan adapter but with text only and no icon.
	 */
	public  class SpinnerAdapterRubro extends ArrayAdapter<TiposDeTareas> {
		private Context ctx;
		private ArrayList<TiposDeTareas> contentArray;

		public SpinnerAdapterRubro(final Context context, final ArrayList<TiposDeTareas> objects) {
			super(context, R.layout.spinner_item_tareas, R.id.spinner_text,objects);
			ctx           = context;
			contentArray  = objects;
		}
		@Override
		public View getDropDownView (final int position, View convertView, final ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
		@Override
		public View getView (final int position, View convertView, final ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
		@Override
		public TiposDeTareas getItem (final int position) {return super.getItem(position);}
		
		public View getCustomView(final int position, View convertView, final ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row                = inflater.inflate(R.layout.spinner_item_tareas, parent, false);
			TextView label=(TextView)row.findViewById(R.id.spinner_text);
			label.setText(contentArray.get(position).toString());
			return row;
		}
	}

	/**
	 * Sends the technician's updated data and registration details, then decides from the server's
	 * reply whether to go on to payment.
	 */
	class ActualizarTecnico extends AsyncTask<String,String,String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(final String... params) {
		
		//Armar las actualizaciones de datos del request usuario y clave	
			String estadofinalizado = (tecnico.getRegFinalizada()==null ? "4" :(tecnico.getRegFinalizada()!=null && tecnico.getRegFinalizada().trim().equalsIgnoreCase("3") ? "4" : tecnico.getRegFinalizada()));
			// Changes the shared tecnico in memory before the request is sent, so the new state
			// remains even if the request fails.
			tecnico.setRegFinalizada(estadofinalizado);
			String urlm = AdministracionTecnico.armarModificarDatos(getApplicationContext(),tecnico);
			OkHttpClient client = new OkHttpClient();
			
			client.newBuilder()
		    .connectTimeout(30, TimeUnit.SECONDS)
		    .writeTimeout(30, TimeUnit.SECONDS) 
		    .readTimeout(30, TimeUnit.SECONDS)
		    .build();
			
			//Actualizar datos matricula
			StringBuffer xmlRequest = AdministracionTecnico.armarURLMatricula(tecnico);
			
			// The body is form-encoded: the parameters (password included, not in the URL), then a field named xml.
			Request request = MyConnection.post(urlm, "xml="+xmlRequest.toString()).build();
			
	        Call call2 = client.newCall(request);
	        call2.enqueue(new Callback() {
	            @Override
	            public void onFailure(Call call, IOException e) {
	                Log.d("OBNEVO", "ERROR " + e.getMessage());
	                message("ERROR " + e.getMessage());
	                closeLoader ();
	            }
	            @Override
	            public void onResponse(Call call2, Response response2) throws IOException {
	                try {
	                    if (response2.isSuccessful()) {
	                        Log.v("OBNEVO", "Was successful!");
	                        XMLTecnico xmlParser = new XMLTecnico();
	                        try {
	                            // Reuses the name list for the parsed technicians; inside this
	                            // callback it hides the activity's plan list.
	                            List<Tecnico> list = (List<Tecnico>) xmlParser.parse(response2.body().byteStream());
	                            // The first technician in the response becomes the session
	                            // technician; a response without one is an error.
	                            if (list.isEmpty()) {
	                                message(getResources().getString(R.string.msg_errordeenvio));
	                            } else {
	                                // Only the session technician is replaced here; the activity's
	                                // own tecnico is updated in onProgressUpdate.
	                                SessionManager.setTecnico(list.get(0));
	                                publishProgress("actualizardatos");
	                            }
	                        } catch (XmlPullParserException e) {
	                            Log.v("OBNEVO", "(XmlPullParserException) error " + e.getMessage() );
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
	                // Runs after every response outcome, including parse and IO errors, so the
	                // loader is closed either way.
	                closeLoader ();
	            }
	        });
			return null;
		}
		@Override
		protected void onProgressUpdate(final String... values) {
			super.onProgressUpdate(values);
			if (values[0].equalsIgnoreCase("actualizardatos")){
				// Copies only the permission from the server's technician into the local one, then
				// saves the local technician to the database.
				tecnico.setPermiso(SessionManager.getTecnico().getPermiso());
				ManagerTecnico.getInstance().guardarUsuarioDB(tecnico);
				// Permission "0" goes straight to payment. Otherwise, when the registration state
				// is "4", the permission code ("2", "1", "4", "5", "3", "6", "7") picks a fixed
				// error message, and any other code shows the server's own message. Any state
				// other than "4" also goes on to payment.
				if (tecnico.getPermiso().equalsIgnoreCase("0")){
					siguiente();
				} else {
				if (tecnico.getRegFinalizada()!= null && tecnico.getRegFinalizada().trim().equalsIgnoreCase("4")){
					if (SessionManager.getTecnico().getPermiso().equalsIgnoreCase("2")){
						message(getResources().getString(R.string.error_usu_result_passincorrecta));
					} else {
						if (SessionManager.getTecnico().getPermiso().equalsIgnoreCase("1")){
							message(getResources().getString(R.string.error_usu_result_usuarioincorrecto));
						}
						else {
							if (SessionManager.getTecnico().getPermiso().equalsIgnoreCase("4")){
								message(getResources().getString(R.string.error_usu_result_pendienteactivar));
							} else {
								if (SessionManager.getTecnico().getPermiso().equalsIgnoreCase("5")){
									message(getResources().getString(R.string.error_usu_result_sinpermisos));
								} else {
									if (SessionManager.getTecnico().getPermiso().equalsIgnoreCase("3")){
										message(getResources().getString(R.string.error_usu_result_dadodebaja));
									} else {
										if (SessionManager.getTecnico().getPermiso().equalsIgnoreCase("6")){
											message(getResources().getString(R.string.error_usu_result_ninguno));
										} else {
											if (SessionManager.getTecnico().getPermiso().equalsIgnoreCase("7")){
												message(getResources().getString(R.string.error_usu_result_usuarioexistente));
											} else {
												message(SessionManager.getTecnico().getMensaje());
											}
										}
									}
								}
							}
						}
					}
				}
				else {
					siguiente();
				}
				}
			}
		}
		@Override
		protected void onPostExecute(final String result) {}
	}
	
	/**
	 * Calls the URL returned by the payment screen with a GET; on success it shows MP_MENSAJE in a
	 * ViewDialog, and on failure an alert.
	 */
	class SendPagoTecnico extends AsyncTask<String,String,String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(final String... params) {
			OkHttpClient client = new OkHttpClient();
			client.newBuilder()
		    .connectTimeout(30, TimeUnit.SECONDS)
		    .writeTimeout(30, TimeUnit.SECONDS) 
		    .readTimeout(30, TimeUnit.SECONDS)
		    .build();
			//Enviar la notificación avisando del pago al servidor
			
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
				            // Sends control to onProgressUpdate, which builds the dialog.
				            publishProgress("pagos");
				        } else {
				            Log.v("OBNEVO", "(onResponse) Was not successful");
				            message("(onResponse) Was not successful");
				        }
				        closeLoader();
				   }
				});
			return null;
		}
		@Override
		protected void onProgressUpdate(final String... values) {
			super.onProgressUpdate(values);
			// Shows the dialog for any progress value; only "pagos" is ever published.
			ViewDialog alert = new ViewDialog();
			alert.showDialog(TecnicoPagar.this, MP_MENSAJE);
		}
	}
	
	 /**
	  * Builds a dialog with no title that cannot be cancelled, so the back key and outside touches
	  * do not close it; only its button does.
	  */
	 public class ViewDialog {
			public void showDialog(Activity activity, String mensaje) {
				final Dialog dialog = new Dialog(activity);
				
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCancelable(false);
				dialog.setContentView(R.layout.dialog_obnevo);

				TextView txv_dialog = (TextView) dialog.findViewById(R.id.text_dialog);
				txv_dialog.setText(mensaje);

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
		

}
