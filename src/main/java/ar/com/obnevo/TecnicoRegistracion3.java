/*
 * Runs the third step of a technician's registration, or edits data already registered, covering
 * company name, website, description, tax condition and document number. The screen is filled from
 * the Tecnico held by ManagerTecnico. On save it checks the website, stores the object locally,
 * then posts it to the server. The reply's first Tecnico replaces the session one, and its
 * permission code and the registration state decide whether to open TecnicoRegistracion4, close
 * the screen or show a message. The field tipoDoc is shared by the spinner listener, the data
 * loader and the save step, and picks which document field is read.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.manager.ManagerBitacoraServer;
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

public class TecnicoRegistracion3 extends Activity {
    
    /**
     * edt_doc and edt_cuit occupy the same slot: only one is visible at a time, and onGuardarDB
     * reads only the one matching tipoDoc.
     */
    private EditText edt_razonsocial, edt_web, edt_detalle, edt_doc, edt_cuit;
    /**
     * The technician being edited, taken from ManagerTecnico; onGuardarDB and ActualizarTecnico
     * write into this same object before it is saved and sent.
     */
    Tecnico tecnico;
    /**
     * The order matters because the selected position, not the text, is stored as condicIva; for
     * example "Monotributista" at position 2 is saved as "2".
     */
    private ArrayList<String> listCondic;
    private Spinner sp_condicimposit;
    private ArrayAdapter adp_condic, adp_doc;
    private ProgressDialog progressDialog = null;
    /**
     * Indexed by tipoDoc: 0 gives "DNI" and 1 gives "CUIT".
     */
    private String[] listDoc = {"DNI", "CUIT"};
    private int tipoDoc = 0;
    private TextWatcher cpfMask;
    /**
     * Step indicator, hidden in cargardatostecnico when the registration state is "4".
     */
    private LinearLayout ll_paso_paso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setIcon(R.drawable.ico);
        setContentView(R.layout.activity_registracion3);
        setTitle("");

        edt_razonsocial = (EditText) findViewById(R.id.edt_razonsocial);
        edt_web = (EditText) findViewById(R.id.edt_web);
        edt_detalle = (EditText) findViewById(R.id.edt_descrip);
        edt_doc = (EditText) findViewById(R.id.edt_numdoc);
        edt_cuit= (EditText) findViewById(R.id.edt_cuit);
        edt_cuit.setHint(getResources().getString(R.string.cuit));
        edt_doc.setHint(getResources().getString(R.string.numdoc));


        // Inserts the CUIT separators (XX-XXXXXXXX-X) while the user types
        edt_cuit.addTextChangedListener( new TextWatcher() {
            // Holds the length from before each edit so afterTextChanged acts only when text grew;
            // deletions insert nothing, so the user can erase a separator.
            int length_before =0;

            @Override
            public void afterTextChanged( Editable s ){
                // Typing "201" makes index 2 the digit '1', so a dash goes in, giving "20-1". That
                // insert re-enters the watcher, which now sees '-' at index 2 and stops. Typing
                // the eleventh digit after "20-12345678" puts a digit at index 11, which gives
                // "20-12345678-9".
                if ( length_before < s.length( ) ) {
                    if ( s.length( ) > 2 )
                        if ( s.charAt( 2 ) != '-' && Character.isDigit(s.charAt( 2 )))
                            s.insert( 2 , "-" );
                    if ( s.length( ) > 11)
                        if ( s.charAt( 11 ) != '-' && Character.isDigit(s.charAt( 11 )) )
                            s.insert( 11 , "-" );
                }
            }

            @Override
            public void beforeTextChanged( CharSequence s , int start , int count , int after ){
                length_before = s.length( );
            }

            @Override
            public void onTextChanged( CharSequence s , int start , int before , int count ){

            }
        } );

        sp_condicimposit =  (Spinner) findViewById(R.id.sp_condicimposit);
        listCondic = new ArrayList<String>();
        listCondic.add("Consumidor Final");
        listCondic.add("Responsable Inscripto");
        listCondic.add("Monotributista");
        listCondic.add("Exento");
        sp_condicimposit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions 1 and 2 (Responsable Inscripto, Monotributista) switch to the CUIT
                // field, and every other position switches to the plain document field.
                if (i == 1 || i == 2) {
                    tipoDoc = 1;
                    edt_doc.setVisibility(View.GONE);
                    edt_cuit.setVisibility(View.VISIBLE);
                }else {
                    tipoDoc = 0;
                    edt_cuit.setVisibility(View.GONE);
                    edt_doc.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The adapter is attached before cargardatostecnico runs, because that method loops over
        // adp_condic.getCount() to find the saved condition.
        adp_condic = new ArrayAdapter(this, android.R.layout.simple_spinner_item,listCondic);
        adp_condic.setDropDownViewResource(R.layout.spinner_item);
        sp_condicimposit.setAdapter(adp_condic);

        ll_paso_paso = (LinearLayout) findViewById(R.id.ll_paso_paso);

        LinearLayout btn_guardar = (LinearLayout) findViewById(R.id.btn_guardar);
        btn_guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGuardar();
            }
        });

        // Fields are filled only when the manager already holds a technician.
        ManagerTecnico manager = ManagerTecnico.getInstance();
        tecnico = manager.getTecnicoApp();
        if(tecnico != null) {
            cargardatostecnico();
        }

        // Records this screen visit on the server log, using "0" as the user when the session has
        // no technician.
        ManagerBitacoraServer bt = new ManagerBitacoraServer();
        bt.sendAcciones("&Usuario=" + (SessionManager.getTecnico() != null ? SessionManager.getTecnico().getIdUsuSistema() : "0") + "&Accion=" + "4" + "&Pantalla=" + "114" + "&Observacion=paso 3");

    }
    /**
     * condicIva holds a spinner position as text, so it is matched against each index written as a
     * string. For example, "1" selects Responsable Inscripto and sets tipoDoc to 1. When nothing
     * matches, the spinner and tipoDoc keep their current values.
     */
    private void cargardatostecnico() {

        edt_razonsocial.setText(tecnico.getEmpresa());
        edt_web.setText(tecnico.getWeb());
        edt_detalle.setText(tecnico.getDescripcion());
        if ( tecnico.getCondicIva()!= null ) {
            for (int i = 0; i <adp_condic.getCount(); i++) {
                if (("" + i).equalsIgnoreCase(tecnico.getCondicIva())) {
                    sp_condicimposit.setSelection(i);
                    if (i == 1 || i == 2) {
                        tipoDoc = 1;
                    }else {
                        tipoDoc = 0;
                    }
                    break;
                }
            }
        }

        if ( tecnico.getnDocumento()!= null ) {
            // Dashes are removed before the number is put in both fields. For the CUIT field the
            // watcher adds them back: setText("20123456789") triggers an insert at index 2 and
            // then, in the nested call, one at index 11, ending as "20-12345678-9".
            String nDoc = tecnico.getnDocumento().replaceAll("-", "");
            edt_doc.setText(nDoc);
            edt_cuit.setText(nDoc);
        }
        // State "4" turns the screen into an edit of finished data: the step indicator is hidden,
        // the button reads "guardar", and siguiente only closes the screen.
        if(tecnico.getRegFinalizada() != null && tecnico.getRegFinalizada().equalsIgnoreCase("4")) {
            ll_paso_paso.setVisibility(View.GONE);
            TextView txv_btn = (TextView)findViewById(R.id.txv_btn);
            txv_btn.setText(getResources().getString(R.string.guardar));
        }
    }

    /**
     * No loader is open at this point, so the closeLoader call on failure finds nothing to
     * dismiss.
     */
    private void onGuardar() {
        if ( onControl() ) {
            onGuardarDB("");
        }else {
            closeLoader();
        }
    }

    private boolean onControl() {
        boolean result = true;
        // The website is optional and is checked against Patterns.WEB_URL only when it is not
        // empty. The error text is wrapped in HTML to show it in white.
        if ( !edt_web.getText().toString().equalsIgnoreCase("") && !Patterns.WEB_URL.matcher(edt_web.getText().toString()).matches() ) {
            result = false;
            edt_web.setError(Html.fromHtml("<font color='white'>" + getResources().getString(R.string.error_campo) + "</font>"));
        }

        return result;
    }

    /**
     * The incoming result is overwritten. A null or empty string from guardarUsuarioDB means the
     * local save worked, and only then are the loader shown and the server update started.
     */
    private void onGuardarDB(String result) {
        tecnico.setEmpresa(edt_razonsocial.getText().toString());
        // The website is stored trimmed and lowercased, although onControl checked the raw text.
        tecnico.setWeb(edt_web.getText().toString().trim().toLowerCase());

        // The number comes from the field shown for the chosen condition; if it is empty the
        // stored number is kept.
        if (tipoDoc == 0 && edt_doc.getText() != null && !edt_doc.getText().toString().equalsIgnoreCase("")) {
            tecnico.setnDocumento(edt_doc.getText().toString());
        }else if (tipoDoc == 1 && edt_cuit.getText() != null && !edt_cuit.getText().toString().equalsIgnoreCase("")) {
            tecnico.setnDocumento(edt_cuit.getText().toString());
        }

        // The position is stored as a string, which cargardatostecnico later matches against
        // spinner indexes.
        tecnico.setCondicIva("" +  sp_condicimposit.getSelectedItemPosition());
        // tipoDoc follows the chosen condition: CUIT for Responsable Inscripto and Monotributista.
        tecnico.setTipoDocumento(listDoc[tipoDoc]);
        tecnico.setDescripcion(edt_detalle.getText().toString());
        ManagerTecnico manager = ManagerTecnico.getInstance();
        result = manager.guardarUsuarioDB(tecnico);
        if (result != null && !result.equalsIgnoreCase("")) {
            message(getResources().getString(R.string.error_almacenamiento));
            closeLoader();
        } else {
            showLoader();
            new TecnicoRegistracion3.ActualizarTecnico().execute();
        }
    }

    /**
     * doInBackground only queues an OkHttp call and returns at once, so onPostExecute runs before
     * the reply arrives. The reply is handled on OkHttp's thread, and UI updates reach
     * onProgressUpdate through publishProgress.
     */
    class ActualizarTecnico extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // A null state or "1" becomes "2", and any other value is kept. For example, "4" stays
            // "4" and "3" stays "3".
            String reg = tecnico.getRegFinalizada() == null ? "2" : (tecnico.getRegFinalizada() !=null && tecnico.getRegFinalizada().trim().equalsIgnoreCase("1")) ? "2" : tecnico.getRegFinalizada();
            // Set before the URL and body are built, so both builders read the updated state.
            tecnico.setRegFinalizada(reg);
            String URLR = AdministracionTecnico.armarModificarDatos(getApplicationContext(), tecnico);
            OkHttpClient client = new OkHttpClient();

            // Connect, write and read each time out after 30 seconds, and a timeout ends in
            // onFailure.
            client = client.newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            // The form body has the parameters (password included, not in the URL), then the field xml holding the built document.
            StringBuffer xml = AdministracionTecnico.armarURLMatricula(tecnico);
            Request request = MyConnection.post(URLR, "xml="+xml.toString())
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("OBNEVO" , "ERROR " +e.getMessage());
                    message("ERROR " +e.getMessage());
                    closeLoader();
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    try {
                        // A non-2xx status shows a message instead of parsing the body.
                        if (response.isSuccessful()) {
                            Log.v( "OBNEVO", "Was successful!" );
                            XMLTecnico xmlParser = new XMLTecnico();
                            try {
                                // Only the first Tecnico parsed from the reply is used, and it
                                // replaces the session one; a reply without one is an error.
                                List<Tecnico> usrs = (List<Tecnico>) xmlParser.parse(response.body().byteStream());
                                if (usrs.isEmpty()) {
                                    message(getResources().getString(R.string.msg_errordeenvio));
                                } else {
                                    SessionManager.setTecnico(usrs.get(0));
                                    publishProgress("actualizardatos");
                                }
                            } catch (XmlPullParserException xpe) {
                                Log.v("OBNEVO", "(XmlPullParserException) error " + xpe.getMessage());
                                message("(XmlPullParserException) error " + xpe.getMessage());
                            }
                        } else {
                            Log.v("OBNEVO","(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                        }
                    }catch (IOException e){
                        Log.e("OBNEVO", "Exception caught: ", e);
                        message(e.getMessage());
                    }
                    // Runs after every outcome of onResponse, including parse and IO errors, so
                    // the loader never stays open after a reply.
                    closeLoader();
                }
            });

            return null;
        }

        /**
         * Runs on the UI thread. The server's permission is copied onto the local object, which is
         * saved again with its result ignored. Permission "0" always continues. Otherwise, state
         * "4" shows a message for the permission code, and any other state continues.
         */
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            if (progress[0].equalsIgnoreCase("actualizardatos")) {
                tecnico.setPermiso(SessionManager.getTecnico().getPermiso());
                ManagerTecnico manager = ManagerTecnico.getInstance();
                manager.guardarUsuarioDB(tecnico);
                if(tecnico.getPermiso().equalsIgnoreCase("0")){
                    siguiente();

                }else if(tecnico.getRegFinalizada() != null && tecnico.getRegFinalizada().trim().equalsIgnoreCase("4")) {

                    // Each known permission code maps to its own string resource, and an unknown
                    // code shows the server's getMensaje text.
                    if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("2")) message(getResources().getString(R.string.error_usu_result_passincorrecta));
                    else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("1")) message(getResources().getString(R.string.error_usu_result_usuarioincorrecto));
                    else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("4")) message(getResources().getString(R.string.error_usu_result_pendienteactivar));
                    else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("5")) message(getResources().getString(R.string.error_usu_result_sinpermisos));
                    else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("3")) message(getResources().getString(R.string.error_usu_result_dadodebaja));
                    else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("6")) message(getResources().getString(R.string.error_usu_result_ninguno));
                    else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("7")) message(getResources().getString(R.string.error_usu_result_usuarioexistente));
                    else message(SessionManager.getTecnico().getMensaje());
                }else {
                    siguiente();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {      }
    }

    /**
     * For state "4" the screen simply closes. Otherwise step four is opened and this activity
     * finishes, so Back does not return to step three.
     */
    private void siguiente() {
        if(tecnico.getRegFinalizada() != null && tecnico.getRegFinalizada().trim().equalsIgnoreCase("4")) {
            finish();
        }else {
            Intent i = new Intent(this, TecnicoRegistracion4.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * The dialog's only button closes it with no further action.
     */
    private void message(final String message) {
        // Also called from OkHttp's background threads, so the dialog is built on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(TecnicoRegistracion3.this, R.style.MyAlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.importante))
                        .setMessage(message)
                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * The isShowing check keeps repeated calls from stacking dialogs. The dialog's content is
     * replaced with R.layout.progress_dialog, so it shows no title or text.
     */
    private void showLoader() {
        if (progressDialog != null && progressDialog.isShowing()) {
            Log.i("OBNEVO", "progressDialog != null && progressDialog.isShowing()");
        } else {
            Log.i("OBNEVO", "showLoader");
            progressDialog = ProgressDialog.show(this, null, null);
            progressDialog.setContentView(R.layout.progress_dialog);
        }
    }

    /**
     * Does nothing when no dialog is showing, which lets failure paths call it whether or not
     * showLoader ran.
     */
    private void closeLoader() {
        Log.i("OBNEVO", "closeLoader");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
