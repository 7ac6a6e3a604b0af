/*
 * Lets a user ask for a password reminder by account name and shows the outcome in an alert. A
 * click reads the field, shows a progress dialog and starts an AsyncTask whose background step
 * builds the URL and queues an OkHttp call. The call's callbacks run on an OkHttp thread. They
 * dismiss the dialog, parse the XML reply into a Usuario and report through message, which posts
 * the alert to the UI thread. The progressDialog field is the only state that the click handler
 * and the callbacks share.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.xml.XMLUsuario;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

public class LoginRecuperarContrasenia extends Activity {

	private EditText edt_cuenta;
	/**
	 * Created in recuperarContrasenia and dismissed from the network callbacks and from
	 * onPostExecute, so it must be set before the task starts.
	 */
	private ProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setIcon(R.drawable.ico);
		setContentView(R.layout.activity_recuperarcontrasenia);
        setTitle("");
		
		TextView txv_nombre = (TextView) findViewById(R.id.txv_nombre);
		edt_cuenta = (EditText) findViewById(R.id.edt_cuenta);
		LinearLayout ok = (LinearLayout) findViewById(R.id.btn_guardar);
		
		ok.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				recuperarContrasenia();
			}
		});
		
		if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("LOGIN"))){
			String value = getIntent().getExtras().get("LOGIN").toString();
			
			if(value.equals("LOGIN_USER")){
			}
		}

	}
	
	@SuppressWarnings("deprecation")
	private void recuperarContrasenia(){
		
		// No check runs on the text, so an empty account is sent as an empty query value.
		String cuenta = edt_cuenta.getText().toString();

		progressDialog = ProgressDialog.show(this, null, null);
		progressDialog.setContentView(R.layout.progress_dialog);
		
		// The account string arrives in doInBackground as parametros[0].
		new RecuperarContraseniaAsync().execute(cuenta);

	}
	
	class RecuperarContraseniaAsync  extends AsyncTask<String, String, String>  {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}



		@Override
		protected String doInBackground(String... parametros) {
			
			// The account name is sent as an encoded query parameter.
			HttpUrl requestUrlRecupercontra = HttpUrl.parse("https://www.app-host.example/Controladores/Cuentas/RecordarClave.ashx")
					.newBuilder()
					.addQueryParameter("usuario", parametros[0])
					.build();
			
			OkHttpClient client = new OkHttpClient();

			// Create request for remote resource.
	        Request request = new Request.Builder()
                    .url(requestUrlRecupercontra)
                    .build();
			// Execute the request and retrieve the response.
		    Call call =  client.newCall(request);

		    // enqueue returns at once; these callbacks run later on an OkHttp thread, not the UI
		    // thread.
		    call.enqueue(new Callback() {
			      @Override
			      public void onFailure(Call call, IOException e) {
                      progressDialog.dismiss();
			        // Handle the error
                      Log.d("OBNEVO","ERROR "+e.getMessage());
                      message("ERROR "+e.getMessage());
			      }
			
			      @Override
			      public void onResponse(Call call, Response response) throws IOException {
                      progressDialog.dismiss();
			        if (response.isSuccessful()) {
			        	try {
		        			XMLUsuario resultado = new XMLUsuario();
		        			Usuario usuario = (Usuario)resultado.parse(response.body().byteStream());
		        			
		        			// A permission value of "0" in the parsed reply counts as success; any
		        			// other value shows the failure text.
		        			if(usuario.getPermiso().equalsIgnoreCase("0")){
		  				 		  				 	
		  				 		message(getResources().getString(R.string.msj_recupercontrok));
		  				 			
		        			}else{
		  				 		
		  				 		message(getResources().getString(R.string.msj_errorrecuperarcontra));
		  		
		        			}

		        		} catch (XmlPullParserException e) {

		        			// A malformed reply is only logged, so the user gets no alert.
		        			Log.v("OBNEVO", "(XmlPullParserException) error "+e.getMessage());
		        		  
		        		}
			        	
			          // Handle the successful response
			          Log.v("OBNEVO", "Was successful!");
			          
			        }else{
			        	// Handle the unsuccessful response
			        	Log.v("OBNEVO", "(onResponse) Was not successful");
			        	// A non-2xx status shows this fixed text rather than a resource string.
			        	message("(onResponse) Was not successful");
			        }
		
					
			      }

			
			    });
		    
			// Returns as soon as the call is queued, so onPostExecute runs without waiting for the
			// reply.
			return null;
		}
		
		  @Override
	      protected void onPostExecute(String result) {
		progressDialog.dismiss();
	    }
	}
	 
	/**
	 * Posts to the UI thread because the network callbacks call it from a background thread.
	 */
	private void message(final String mensaje){

 		runOnUiThread(new Runnable() {
 			public void run() {
 				if (isFinishing()) {
 					// the user has left the screen: a dialog on it would fail
 					return;
 				}
 				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginRecuperarContrasenia.this, R.style.MyAlertDialogStyle);
 				alertDialogBuilder.setTitle(getResources().getString(R.string.importante))
		  		.setMessage(mensaje)
		  		.setPositiveButton(getResources().getString(R.string.aceptar),
		  		  new DialogInterface.OnClickListener() {
		  		    public void onClick(DialogInterface dialog, int id) {
		  		    }
		  		  });
 				AlertDialog alertDialog = alertDialogBuilder.create();
 				alertDialog.show();
 		    }
 		});

	}
		
}
