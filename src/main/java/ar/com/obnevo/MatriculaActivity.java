/*
 * Shows the technician's registration numbers as editable rows, saves the edits locally and then
 * uploads them. onCreate adds a first row built from the technician's own trade and number, then
 * one row for each entry of getMatriculas, each tagged with its Matricula. Saving copies every
 * row's EditText into its tag and into the technician, and stores the technician through
 * ManagerTecnico. Only if that store returns no error text does it run CreateTecnico, which queues
 * a POST. A reply holding a technician replaces the session one and closes the screen; showLoader,
 * closeLoader and the callbacks share the progressDialog field.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ar.com.obnevo.entity.Matricula;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.utils.AdministracionTecnico;
import ar.com.obnevo.utils.MyConnection;
import ar.com.obnevo.xml.XMLTecnico;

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

public class MatriculaActivity extends Activity {

	private ProgressDialog progressDialog = null;
	private LinearLayout padreContainer;
	/**
	 * Taken from ManagerTecnico in onCreate and edited in place by onGuardarDB before being saved
	 * and uploaded.
	 */
	private Tecnico tecnico;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_matricula);
		getActionBar().setIcon(R.drawable.ico);
		setTitle(getResources().getString(R.string.matricula));
		
		padreContainer = (LinearLayout)findViewById(R.id.linearLayoutmatr);
	    tecnico = ManagerTecnico.getInstance().getTecnicoApp();
	    
	    if(tecnico != null){
	    	ArrayList<Matricula> matriculas = tecnico.getMatriculas();
	    	
	    	LayoutInflater inflater = getLayoutInflater();
			View row = inflater.inflate(R.layout.item_matriculas, null);
	    	// Row 0 stands for the technician's own trade, which is kept in technician fields
	    	// rather than in the matriculas list.
	    	row.setId(0);
	    	
	    	// This Matricula exists only to give row 0 a non-null tag, so the save loop visits it;
	    	// the number typed there is written back to the technician directly.
	    	Matricula matriculanueva = new Matricula();
			matriculanueva.setIdRubro(tecnico.getIdTipoTarea()+"");
			matriculanueva.setNumeroMatricula(tecnico.getMatriculaNumero());
			matriculanueva.setNombreRubro(tecnico.getNomTipoTarea());
			
			row.setTag(matriculanueva);
			
			TextView tvrubro = (TextView) row.findViewById(R.id.lbl_rubro);
			EditText edt_matricula = (EditText) row.findViewById(R.id.edt_matricula);
			tvrubro.setText(tecnico.getNomTipoTarea());
			edt_matricula.setText(tecnico.getMatriculaNumero());
			
			padreContainer.addView(row);
	    	
	    	if(matriculas != null && matriculas.size() > 0){
	    	    for(int i = 0; i < matriculas.size(); i++){
	    	    	
				    row = inflater.inflate(R.layout.item_matriculas, null);
				    
				    tvrubro = (TextView) row.findViewById(R.id.lbl_rubro);
				    edt_matricula = (EditText) row.findViewById(R.id.edt_matricula);
				    
				    tvrubro.setText(matriculas.get(i).getNombreRubro());
				    edt_matricula.setText(matriculas.get(i).getNumeroMatricula());
				    
				    // Ids run 1..n because row 0 is taken; with two matriculas the rows get ids 0,
				    // 1 and 2.
				    row.setId(i+1);
				    row.setTag(matriculas.get(i));
				    
				    padreContainer.addView(row);			        
	    	    }
	    	}
	    }	
		
		
		LinearLayout btn_guardar = (LinearLayout) findViewById(R.id.btn_guardar);
		btn_guardar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onGuardar();
			}
		});

	}
	
	/**
	 * onControl always returns true, so saving always proceeds; the loader stays up until the
	 * upload's reply closes it.
	 */
	@SuppressWarnings("deprecation")
	private void onGuardar() {
		
		if(this.onControl()){
			this.onGuardarDB(null);
		}else{
			this.closeLoader();
		}
	}
	
	private void onGuardarDB(String barrio){

		this.showLoader();

		// Child position i is used as the row's index, so for i > 0 the row maps to
		// getMatriculas().get(i-1). For example, the third child (i = 2) updates the second list
		// entry. This holds only while the container keeps the rows in the order onCreate added
		// them.
		for(int i = 0; i < padreContainer.getChildCount(); i++){
			
			if(padreContainer.getChildAt(i).getTag() != null){

				// Assumes each row's root is a RelativeLayout whose first child is a LinearLayout
				// holding the EditText; any other structure in item_matriculas would throw
				// ClassCastException.
				RelativeLayout relativeLayout = ((RelativeLayout)padreContainer.getChildAt(i));
				LinearLayout linearLayout = (LinearLayout)relativeLayout.getChildAt(0);
				
				for(int j = 0; j < linearLayout.getChildCount(); j++){
					if(linearLayout.getChildAt(j) instanceof EditText){
						EditText edt_text = (EditText) linearLayout.getChildAt(j);
						((Matricula)padreContainer.getChildAt(i).getTag()).setNumeroMatricula(edt_text.getText().toString());
						// Row 0 writes the technician's own number and sets its matricula value to
						// 1.
						if(i == 0){
							tecnico.setMatriculaNumero(edt_text.getText().toString());
                            tecnico.setMatricula(1);
                        }else{
                            tecnico.getMatriculas().get(i-1).setNumeroMatricula(edt_text.getText().toString());
                        }
					}
					
				}
				
			}
			
		}

		// A null or empty result means the local save worked; any other text stops the upload and
		// shows a storage error.
		String errores = ManagerTecnico.getInstance().guardarUsuarioDB(tecnico);	
		
		if(errores != null && !errores.equalsIgnoreCase("")){
			message(getResources().getString(R.string.error_almacenamiento));
			closeLoader();
		}else{
			CreateTecnico create = new CreateTecnico();
			create.execute();	
		}
					
	}
	
	private void showLoader(){
		// Keeps a second dialog from stacking on one already visible.
		if (progressDialog != null && progressDialog.isShowing()) {
			Log.i("OBNEVO", "progressDialog != null && progressDialog.isShowing()");
        } else {
        	Log.i("OBNEVO", "showLoader");
			progressDialog = ProgressDialog.show(this, null, null);
			progressDialog.setContentView(R.layout.progress_dialog);
        }
	}
	
	private void closeLoader(){
		Log.i("OBNEVO", "closeLoader");
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
	    }
		
	}
	
	/**
	 * Posts the alert to the UI thread because the upload callbacks call it from a background
	 * thread.
	 */
	private void message(final String mensaje){

 		runOnUiThread(new Runnable() {
 			public void run() {
 				
 				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MatriculaActivity.this, R.style.MyAlertDialogStyle);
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
	
	private boolean onControl() {
		return true;
	}
	
    class CreateTecnico extends AsyncTask<String, String, String>{
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... parametros) {
	    	
	    	// An unset registration step is stored as "1" before the request data is built from
	    	// the technician.
	    	String step = tecnico.getRegFinalizada() == null ? "1" : tecnico.getRegFinalizada();
	    	tecnico.setRegFinalizada(step);
	    	final String url = AdministracionTecnico.armarModificarDatos(getApplicationContext(), tecnico);
			
			OkHttpClient client = new OkHttpClient();

			client.newBuilder()
					.connectTimeout(30, TimeUnit.SECONDS)
					.writeTimeout(30, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.build();
			
			// The XML body is built from the same technician object that onGuardarDB just updated.
			StringBuffer xml = AdministracionTecnico.armarURLMatricula(tecnico);
			// The XML goes as the form field xml after the parameters (password included, not in the URL); it is not URL-encoded here.
			String content = "xml=" + xml.toString();

			// Create request for remote resource.
	        Request request = MyConnection.post(url, content)
                    .build();
			// Execute the request and retrieve the response.
		    Call call =  client.newCall(request);

		    // The callbacks run on an OkHttp thread, so dialogs go through message.
		    call.enqueue(new Callback() {
			      @Override
			      public void onFailure(Call call, IOException e) {

			        // Handle the error
						Log.d("OBNEVO","ERROR "+e.getMessage());
						// A network failure shows the exception text and closes the loader,
						// leaving the screen open.
						message("ERROR "+e.getMessage());
						closeLoader();
			      }
			
			      @Override
			      public void onResponse(Call call, Response response) throws IOException {
				    try {
					    if (response.isSuccessful()) {
						    Log.v("OBNEVO", "Was successful!");
						    XMLTecnico xmlTecnico = new XMLTecnico();

						    try {
							    List<Tecnico> tecApp = (List<Tecnico>) xmlTecnico.parse(response.body().byteStream());
							    // A reply without a technician is an error and the screen stays open.
							    if (tecApp.isEmpty()) {
								    message(getResources().getString(R.string.msg_errordeenvio));
							    } else {
								    // Only the first parsed technician is kept; publishProgress
								    // then hands control to onProgressUpdate on the UI thread.
								    SessionManager.setTecnico(tecApp.get(0));
								    publishProgress("error");
							    }
						    } catch (XmlPullParserException e) {
							    Log.v("OBNEVO", "(XmlPullParserException) error " + e.getMessage());
							    message("(XmlPullParserException) error " + e.getMessage());
						    }
					    } else {
						    // Handle the unsuccessful response
						    Log.v("OBNEVO", "(onResponse) Was not successful");
						    message("(onResponse) Was not successful");
					    }
				    }catch (IOException e){
					    Log.e("OBNEVO", "Exception caught: ", e);
						message(e.getMessage());
				    }

				    // Runs after every reply outcome, including the parse and I/O error paths.
				    closeLoader();


				    }
			
			    });
		    
			// Returns as soon as the call is queued; the reply is handled in the callback, which
			// is why onPostExecute is empty.
			return null;
		}

        @Override
	    protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
		    values[0].equalsIgnoreCase("error");
		    // Closes the screen from the UI thread after the new session technician is set.
		    finish();

	    }
		
		  @Override
	      protected void onPostExecute(String result) {

	    }
	}
    
    

}
