/*
 * Shows and edits the logged-in technician's profile. On creation it takes the technician held by
 * ManagerTecnico, shows a progress dialog and reads the account from the server by its number. It
 * then fills the form, works out the account state from the expiry date, loads the photo with
 * Picasso and, for plans other than bronze, looks for pending payments. Saving checks the form,
 * copies the fields into the Tecnico, stores it through ManagerTecnico and posts it with
 * CreateUser. Paying sets the plan to gold, saves, opens a web payment screen and, on its result,
 * calls the returned URL and reloads the data if the payment was approved. The nested tasks share
 * the tecnico field, the progress dialog and the state fields, and each network task only queues
 * an OkHttp call, so its work ends in the callbacks.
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
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.TecnicoPlan;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.utils.AdministracionTecnico;
import ar.com.obnevo.utils.MyConnection;
import ar.com.obnevo.utils.Constantes;
import ar.com.obnevo.utils.RoundTransform;
import ar.com.obnevo.xml.XMLPagos;
import ar.com.obnevo.xml.XMLTecnico;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the form views, the Tecnico being edited and the account and payment state that the nested
 * tasks write and the click handlers read.
 */
public class TecnicoPerfil extends Activity {
    private EditText edt_cel;
    private EditText edt_tel;
    private EditText edt_correo;
    private EditText edt_contrasenia;
    private EditText edt_fcaducidad;
    private EditText edt_falta;
    /**
     * Static because DatePickerFragmentDesde is a static nested class with no reference to this
     * activity, so it reaches the birth-date field, and the yearD, monthD and dayD values below,
     * through static members.
     */
    private static EditText DateEditFN;
    private EditText edt_confirmacontr;
    private CheckBox ckb_seguro;
    private EditText edt_seguro;
    private CheckBox ckb_preguntarseguro;
    private EditText edt_apellido;
    private EditText edt_nombre;
    private LinearLayout ll_contrasenia;
    private CheckBox ckb_contrasenia;
    private Tecnico tecnico;
    private CheckBox ckb_terminos;
    private int cargando = 0;
    /**
     * Set to true once server data has been shown in the form; guardarobjeto then writes the
     * password only when the change-password box is checked, and while it is false the typed
     * password is always written.
     */
    private boolean isEdit = false;
    private LinearLayout ll_tecn_empresa;
    private LinearLayout ll_tecn_domicilio;
    private LinearLayout ll_tecn_disp;
    private LinearLayout ll_tecn_pagos;
    private LinearLayout ll_tecn_matric;
    private LinearLayout ll_tecn_mecubro;
    private Button btn_pagar;
    private Button btn_mecubro;
    private LinearLayout ll_tipoplan;
    // vector de target picasso
    final List<Target> targets = new ArrayList<>();
    /**
     * Stays at the free state until SearchDataTask compares the expiry date with today; onOpenPlan
     * passes the current value to the plan screen.
     */
    private int estadocuenta = Constantes.estadocuenta_gratis;


    /**
     * Stays null until SearchPagosTask finds at least one pending item, then holds "PE";
     * onOpenPlan forwards it only when it is not null.
     */
    private String estadopagos = null;
    private ImageView img_tecnico;
    /**
     * One dialog shared by onCreate, onControl, showLoader and every task; closeLoader dismisses
     * whichever instance is stored here.
     */
    private ProgressDialog progressDialog = null;
    /**
     * The value -1 means no date has been chosen or loaded yet. monthD is kept 1-based, from 1 to
     * 12, unlike the 0-based month of the picker.
     */
    private static int yearD = -1;
    private static int monthD = -1;
    private static int dayD = -1;
    /**
     * Request codes passed to startActivityForResult; onActivityResult acts on REQUESTCODEPERFIL
     * and PAGO_REQUEST_CODE, and the codes 20 and 22 used by the sub-screens get no handling
     * there.
     */
    public static int REQUESTCODEPERFIL = 333;
    private int PAGO_REQUEST_CODE = 121212;
    private int MECUBRO_REQUEST_CODE = 232323;
    /**
     * Filled from the payment screen's result extras in onActivityResult and read later by
     * SendPagoTecnico, which shows MP_MENSAJE and reloads data when COD_MENSAJE is "approved".
     */
    private String MP_MENSAJE = null;
    private String COD_MENSAJE = null;
    /**
     * Keeps the local id because SearchDataTask replaces tecnico with the parsed server object and
     * then puts this id back on it.
     */
    private int idtecnico = 0;
    // mientras se paga el plan la pantalla queda abierta para recibir el resultado del pago
    private boolean pagando = false;

    /**
     * Binds the views and click handlers, then starts loading when ManagerTecnico has a
     * technician, and finally logs the screen visit to the server action log.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tecnico_perfil);

        getActionBar().setIcon(R.drawable.ico);
        this.setTitle(getResources().getString(R.string.titulo_tecnicoperfil));
        LinearLayout btn_guardar = (LinearLayout) findViewById(R.id.btn_guardar);
        // Linear Layout foto
        img_tecnico = (ImageView) findViewById(R.id.img_tecnico);
        img_tecnico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFotoPerfil();
            }
        });
        edt_nombre = (EditText) findViewById(R.id.edt_nombre);
        edt_apellido = (EditText) findViewById(R.id.edt_apellido);
        edt_correo = (EditText) findViewById(R.id.edt_correo);
        edt_cel = (EditText) findViewById(R.id.edt_cel);
        edt_tel = (EditText) findViewById(R.id.edt_tel);
        edt_contrasenia = (EditText) findViewById(R.id.edt_contrasenia);
        edt_confirmacontr = (EditText) findViewById(R.id.edt_confirmacontr);
        ckb_contrasenia = (CheckBox) findViewById(R.id.ckb_contrasenia);
        ll_contrasenia = (LinearLayout) findViewById(R.id.ll_contrasenia);
        ckb_preguntarseguro = (CheckBox) findViewById(R.id.ckb_preguntarseguro);
        // altas opcionales
        ll_tecn_empresa = (LinearLayout) findViewById(R.id.ll_tecn_empresa);
        ll_tecn_domicilio = (LinearLayout) findViewById(R.id.ll_tecn_domicilio);
        ll_tipoplan = (LinearLayout) findViewById(R.id.ll_tipoplan);
        ll_tecn_disp = (LinearLayout) findViewById(R.id.ll_tecn_disp);
        ll_tecn_pagos = (LinearLayout) findViewById(R.id.ll_tecn_pagos);
        ll_tecn_matric = (LinearLayout) findViewById(R.id.ll_tecn_matric);
        ll_tecn_mecubro = (LinearLayout) findViewById(R.id.ll_tecn_mecubro);
        // compartir
        LinearLayout ll_compartir = (LinearLayout) findViewById(R.id.ll_share);
        ll_compartir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing needs the account number, so taps are ignored until a technician is
                // present.
                if (tecnico != null)
                    compartirPerfil();
            }
        });
        edt_falta = (EditText) findViewById(R.id.edt_falta);
        edt_fcaducidad = (EditText) findViewById(R.id.edt_fcaducidad);
        ckb_seguro = (CheckBox) findViewById(R.id.ckb_seguro);
        edt_seguro = (EditText) findViewById(R.id.edt_seguro);
        // The insurance name field is editable only while the insurance box is checked.
        ckb_seguro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox) view).isChecked();
                edt_seguro.setEnabled(checked);
            }
        });
        // Shows the password and confirmation fields only while the change-password box is
        // checked; onControl checks those fields under the same condition.
        ckb_contrasenia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox) view).isChecked();
                if (checked)
                    ll_contrasenia.setVisibility(View.VISIBLE);
                else
                    ll_contrasenia.setVisibility(View.GONE);

            }
        });
        // onclicks
        btn_guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGuardar();
            }
        });
        ll_tecn_empresa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenEmpresa();
            }
        });
        ll_tecn_domicilio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenDomicilio();
            }
        });
        ll_tipoplan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenPlan();
            }
        });

        ll_tecn_disp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenDisponibilidad();
            }
        });
        ll_tecn_pagos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenPagos();
            }
        });
        ll_tecn_matric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenMatricula();
            }
        });
        ll_tecn_mecubro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenMecubro();
            }
        });
        btn_pagar = (Button) findViewById(R.id.btn_pagar);
        btn_pagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPagar();
            }
        });
        btn_mecubro = (Button) findViewById(R.id.btn_mecubro);
        btn_mecubro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMeCubro();
            }
        });

        //fecha de nacimiento
        this.setTitle("");
        ImageView img_fnacimiento = (ImageView) findViewById(R.id.img_fnacimiento);
        // Only this field's tag is saved as the birth date; the visible text is just for display.
        DateEditFN = (EditText) findViewById(R.id.edt_fnacimiento);
        img_fnacimiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialogDesde(DateEditFN);
            }
        });

        // validar si vine desde el registro de login para llenar datos
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("LOGIN")) {
            }
        }
        // A null technician means there is nothing to load, so the screen shows an error and
        // leaves the form empty.
        tecnico = ManagerTecnico.getInstance().getTecnicoApp();
        if (tecnico != null) {
            idtecnico = tecnico.getId();
            // This dialog stays up until SearchDataTask's callbacks or onProgressUpdate call
            // closeLoader.
            progressDialog = ProgressDialog.show(TecnicoPerfil.this, null, null);
            progressDialog.setContentView(R.layout.progress_dialog);
            SearchDataTask searchDataTask = new SearchDataTask();
            searchDataTask.execute();
        } else {
            message(getResources().getString(R.string.error_recuperandodatos));
        }
        // bitacora
        ManagerBitacoraServer bitacoraServer = new ManagerBitacoraServer();
        // Builds the query string for the action log; the user is the session technician's account
        // number, or "0" when no session technician exists.
        StringBuffer parametros = new StringBuffer();
        parametros.append("&Usuario="+(SessionManager.getTecnico()!=null?SessionManager.getTecnico().getIdUsuSistema():"0"));
        parametros.append("&Accion=" + "3");
        parametros.append("&Pantalla=" + "102");
        parametros.append("&Observacion=");
        bitacoraServer.sendAcciones(parametros.toString());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows a full-screen promotional dialog only when the current plan is not gold; tapping the
     * banner starts the same flow as the pay button.
     */
    private void openDialog() {
        if (tecnico.getIdPlan()!= TecnicoPlan.PLAN_ORO) {
            myDialog = new Dialog(TecnicoPerfil.this);
            //Aqui lo que hacemos es decirle que cargue el layout en el Dialogo
            //que hemos creado en el paso anterior.
            myDialog.setContentView(R.layout.layout_anomation_plan);
            ImageView img_close = (ImageView) myDialog.findViewById(R.id.imageClose);
            img_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myDialog.dismiss();
                }
            });
            ImageView imgBanner = (ImageView) myDialog.findViewById(R.id.imageGif);
            imgBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPagar();
                }
            });
            // Sets the banner drawable as the background and starts it only if it is an
            // Animatable, so a non-animated drawable is simply shown as it is.
            imgBanner.setBackgroundResource(R.drawable.animation_banner);
            Drawable frameAnimation = imgBanner.getBackground();

            // Start the animation.
            if (frameAnimation instanceof Animatable) {
                ((Animatable) frameAnimation).start();
            }
            //Ahora lo que hacemos es mostrar nuestro dialogo.
            myDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.color_negro_80_transparente)));
            Window window = myDialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            // The window is stretched to fill the screen and the dim-behind flag is cleared, so
            // the dark semi-transparent background set just above does the dimming instead.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            wlp.gravity = Gravity.CENTER;
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wlp);
            myDialog.show();
        }
    }
    /**
     * myDialog is kept as a field so the close listener can dismiss it; mPopupWindow is kept for
     * the same reason in openPopupAcercaDe.
     */
    Dialog myDialog;
    PopupWindow mPopupWindow;
    /**
     * Inflates the about layout into a popup that wraps its content and centres it over the root
     * layout rl_general; its close image dismisses it.
     */
    private void openPopupAcercaDe(){
        RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.rl_general);
        LayoutInflater inflater = (LayoutInflater) TecnicoPerfil.this.getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.layout_acercade,null);


        mPopupWindow = new PopupWindow(
                customView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // Set an elevation value for popup window
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            // setElevation exists only from API 21, hence the version check.
            mPopupWindow.setElevation(5.0f);
        }

        // Get a reference for the custom view close button
        ImageView closeButton = (ImageView) customView.findViewById(R.id.imageClose);
        // Set a click listener for the popup window close button
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss the popup window
                mPopupWindow.dismiss();
            }
        });

        // Finally, show the popup window at the center location of root relative layout
        mPopupWindow.showAtLocation(mRelativeLayout, Gravity.CENTER,0,0);
    }
    /**
     * Shares a profile link built from the account number as plain text through the system
     * chooser.
     */
    private void compartirPerfil() {
        String msg = "https://www.servicio-hogar.example/ProfesionalesDetalle.aspx?xId=" + tecnico.getIdUsuSistema();
        ShareCompat.IntentBuilder.from(this)
                .setType("text/plain")
                .setChooserTitle("Te invito a que visites mi perfil de RepareyYA!")
                .setText(msg)
                .startChooser();
    }

    /**
     * Starts the payment flow. The order matters: pagando is set first so that CreateUser's
     * response does not finish the activity, which must stay open to receive the payment result.
     */
    private void onPagar() {
        pagando = true;
        // The plan is set to gold on the local object and saved before any payment result comes
        // back.
        tecnico.setIdPlan(TecnicoPlan.PLAN_ORO);
        guardarobjeto();
        new CreateUser().execute();

        // The payment page gets the "pagos" key and the account number; its result arrives in
        // onActivityResult under PAGO_REQUEST_CODE.
        Intent i = new Intent(getApplicationContext(), WebComponente.class);
        i.putExtra("url", "pagos");
        i.putExtra("xCuenta", tecnico.getIdUsuSistema());
        startActivityForResult(i, PAGO_REQUEST_CODE);
        closeLoader();
    }

    /**
     * Hands the whole Tecnico to the insurance screen as an extra, so Tecnico has to be parcelable
     * or serializable for this call to work.
     */
    private void onMeCubro() {
        Intent i = new Intent(getApplicationContext(), MecubroActivity.class);
        i.putExtra("url", "mecubro");
        i.putExtra("INTENT_NEXT_SEGUROMECUBRO_TEC", tecnico);
        startActivityForResult(i, MECUBRO_REQUEST_CODE);
        closeLoader();
    }

    /**
     * The company, address and availability screens all use request code 20, which
     * onActivityResult does not handle, so their results trigger no reload here.
     */
    private void onOpenEmpresa() {
        Intent intent = new Intent(TecnicoPerfil.this, TecnicoRegistracion3.class);
        startActivityForResult(intent, 20);
    }

    private void onOpenDomicilio() {
        Intent intent = new Intent(TecnicoPerfil.this, TecnicoRegistracion4.class);
        startActivityForResult(intent, 20);
    }

    /**
     * Passes the account state and, if pending payments were found, the "PE" payment state to the
     * plan screen.
     */
    private void onOpenPlan() {
        Intent intent = new Intent(TecnicoPerfil.this, TecnicoRegistracion5.class);
        if (estadopagos != null)
            intent.putExtra("estadopago", estadopagos);
        intent.putExtra("estadocuenta", estadocuenta);
        startActivityForResult(intent, 20);
    }

    /**
     * Puts the current technician into SessionManager before the availability screen opens.
     */
    private void onOpenDisponibilidad() {
        SessionManager.setTecnico(tecnico);
        Intent intent = new Intent(TecnicoPerfil.this, DisponibilidadAcivity.class);
        startActivityForResult(intent, 20);
    }

    private void onOpenPagos() {
        Intent intent = new Intent(TecnicoPerfil.this, PagosList.class);
        startActivityForResult(intent, 22);
    }

    private void onOpenMatricula() {
        Intent intent = new Intent(TecnicoPerfil.this, MatriculaActivity.class);
        startActivityForResult(intent, 22);
    }

    /**
     * Passes the agent user token from the technician along with a fixed marker for the insurance
     * list.
     */
    private void onOpenMecubro() {
        Intent intent = new Intent(TecnicoPerfil.this, SegurosList.class);
        intent.putExtra("SEGURO", "SEGURO_TECNICO");
        intent.putExtra("SEGURO_TOKEN", tecnico.getAgente_usuario_token());
        startActivityForResult(intent, 22);
    }

    /**
     * The photo screen is opened in edit mode; its result comes back under REQUESTCODEPERFIL.
     */
    private void openFotoPerfil() {
        Intent intent = new Intent(TecnicoPerfil.this, FotoPerfil.class);
        intent.putExtra("LOGIN", "LOGIN_TECNICO");
        intent.putExtra("FOTO_INTENT", "FOTO_EDIT");
        startActivityForResult(intent, REQUESTCODEPERFIL);
    }

    // validación de datos para el registro
    private void onGuardar() {
        // onControl always shows a progress dialog, so both branches end with closeLoader; on a
        // valid form the dialog is closed right after the save request has been queued.
        boolean guardar = onControl();
        if (guardar) {
            onGuardarDB(null);
        } else {
            closeLoader();
        }
        closeLoader();

    }

    /**
     * Checks the required fields and marks each failing one with a blue error message, checking
     * all of them instead of stopping at the first. It returns true only when every check passes,
     * and it also opens the progress dialog as a side effect.
     */
    private boolean onControl() {
        boolean result = true;
        if (edt_nombre.getText().toString().equalsIgnoreCase("")) {
            result = false;
            edt_nombre.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
        }
        if (edt_apellido.getText().toString().equalsIgnoreCase("")) {
            result = false;
            edt_apellido.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
        }
        if (edt_correo.getText().toString().equalsIgnoreCase("")) {
            result = false;
            edt_correo.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
        }
        if (edt_cel.getText().toString().equalsIgnoreCase("")) {
            result = false;
            edt_cel.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
        }
        // si es null significa que es un usario nuevo
        if (tecnico == null || (tecnico != null && ckb_contrasenia.isChecked())) {
            // Password rules apply to a new user (no technician) or when the change box is
            // checked: both fields must be filled, the password needs at least 4 characters, and
            // the two values must match.
            if (edt_contrasenia.getText().toString().equalsIgnoreCase("")) {
                result = false;
                edt_contrasenia.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
            } else {
                if (edt_contrasenia.getText().toString().length() < 4) {
                    edt_contrasenia.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_contrasenia) + "</font>"));
                    result = false;
                }
            }
            if (edt_confirmacontr.getText().toString().equalsIgnoreCase("")) {
                result = false;
                edt_confirmacontr.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
            }
            // The comparison ignores case, so "Abc1" and "abc1" count as matching; on a mismatch
            // the error is put on the password field, not on the confirmation.
            if (!edt_contrasenia.getText().toString().equalsIgnoreCase(edt_confirmacontr.getText().toString())) {
                result = false;
                edt_contrasenia.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
            }
        }
        // The dialog is shown whatever the result, which is why onGuardar closes it on both paths.
        progressDialog = ProgressDialog.show(TecnicoPerfil.this, null, null);
        progressDialog.setContentView(R.layout.progress_dialog);

        return result;
    }

    /**
     * Reloads the technician from ManagerTecnico, or creates a new one when there is none, then
     * stores the form values locally; only a null or empty result from the local save lets the
     * server update go ahead.
     */
    private void onGuardarDB(String foto) {
        // almacenamiento local
        tecnico = ManagerTecnico.getInstance().getTecnicoApp();
        if (tecnico == null)
            tecnico = new Tecnico();
        // A non-empty string back from guardarobjeto is treated as a storage error message, and
        // the server call is skipped.
        String result = guardarobjeto();
        if (result == null || result.equalsIgnoreCase("")) {
            CreateUser taskUser = new CreateUser();
            taskUser.execute();
        } else {
            message(getResources().getString(R.string.error_almacenamiento));
            closeLoader();
        }
    }

    /**
     * Copies the form into the tecnico field and saves it through ManagerTecnico, returning that
     * call's result, where null or empty means success as onGuardarDB reads it.
     */
    private String guardarobjeto() {
        // guardar datos personales
        tecnico.setNombre(edt_nombre.getText().toString());
        tecnico.setApellido(edt_apellido.getText().toString());
        tecnico.setUsuario(edt_correo.getText().toString());
        tecnico.setTelefono(edt_tel.getText().toString());
        tecnico.setCelular(edt_cel.getText().toString());
        // The info checkbox is stored as the string "1" or "0".
        tecnico.setRecibeInfo(ckb_preguntarseguro.isChecked()?"1":"0");
        // A new profile always takes the typed password; an edited profile takes it only while the
        // change box is checked, so the stored password stays the same otherwise.
        if (!isEdit) {
            tecnico.setContasenia(edt_contrasenia.getText().toString());
        } else if (isEdit && ckb_contrasenia.isChecked()) {
            tecnico.setContasenia(edt_contrasenia.getText().toString());
        }
        tecnico.setSeguro(ckb_seguro.isChecked() ? 1 : 0);
        tecnico.setSeguroNombre(edt_seguro.getText().toString());
        // sin fecha de nacimiento elegida el tag queda vacío
        if (DateEditFN.getTag() != null)
            tecnico.setfNacimiento(DateEditFN.getTag().toString());
        // Whatever the local save returns is handed back unchanged to the caller.
        return ManagerTecnico.getInstance().guardarUsuarioDB(tecnico);
    }

    /**
     * Posts the alert to the UI thread because it is called from OkHttp callbacks, which run on
     * background threads.
     */
    private void message(final String mensaje) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(TecnicoPerfil.this, R.style.MyAlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.importante))
                        .setMessage(mensaje)
                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Opens a new progress dialog only when none is showing, so repeated calls do not stack
     * dialogs.
     */
    private void showLoader() {
        if (progressDialog != null && progressDialog.isShowing()) {
            Log.i("OBNEVO", "progressDialog != null && progressDialog.isShowing()");
        } else {
            Log.i("OBNEVO", "showLoader");
            progressDialog = ProgressDialog.show(TecnicoPerfil.this, null, null);
            progressDialog.setContentView(R.layout.progress_dialog);
        }
    }

    /**
     * Can be called many times; it does nothing when no dialog is showing.
     */
    private void closeLoader() {
        Log.i("OBNEVO", "closeLoader");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Closes the loader only when cargando equals 2.
     */
    private void controlarCargaDatos() {
        if (cargando == 2) {
            closeLoader();
            Log.i("OBNEVO", "closeLoader");
        }
    }

    /**
     * Método para modificar el contenido las fotos y procesar el resultado del pago.
     *
     * @param requestCode La constante que identifica la petición
     * @param resultCode  La constante que identifica el resultado de la petición
     * @param data        Los datos
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a photo change the old URL is dropped from Picasso's cache so the new image is
        // fetched and not served from cache.
        if (requestCode == REQUESTCODEPERFIL) {
            if (data != null && data.getExtras() != null && data.getExtras().containsKey("FOTO")) {
                Picasso.with(this).invalidate("https://" + tecnico.getPathFoto() + tecnico.getNombreFoto());
                String imgPerfil = SessionManager.getTecnico().getPathFoto() + SessionManager.getTecnico().getNombreFoto();
                if (!imgPerfil.toLowerCase().contains("https://"))
                    imgPerfil = "https://" + imgPerfil;
                onImageViewUrl(imgPerfil);
            }
        } else if (requestCode == PAGO_REQUEST_CODE) {
            // controlar el pago
            if (resultCode == RESULT_OK) {
                // The messages are read from the result's extras, and the URL to confirm the
                // payment comes from the "url" extra and is passed to SendPagoTecnico.
                if (data != null) {
                    Bundle extras = data.getExtras();
                    Bundle mpmensaje = data.getBundleExtra("mpmensaje");
                    MP_MENSAJE = extras.getString("mpmensaje");
                    COD_MENSAJE = extras.getString("codmensaje");

                    // Nothing is sent when the payment screen returns anything other than
                    // RESULT_OK or returns no data.
                    SendPagoTecnico pago_tecn = new SendPagoTecnico();
                    pago_tecn.execute(data.getStringExtra("url"));
                }
            }
        }
    }

    /**
     * Loads the image at the given URL into the profile view on the UI thread; the load is
     * asynchronous and the method returns null in every case.
     */
    private Bitmap onImageViewUrl(final String imgPerfil) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // carga la imagen redimensionada, recortada al centro y redondeada
                Target target = new Target() {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Each callback removes its own target from the list once loading ends,
                        // whether it succeeds or fails.
                        targets.remove(this);
                        img_tecnico.setImageBitmap(bitmap);
                        img_tecnico.invalidate();
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        Log.d("TAG", "FAILED");
                        targets.remove(this);
                        message("No se pudo cargar la foto. Reintentar.");
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        Log.d("TAG", "Prepare Load");
                    }
                };
                // Picasso keeps only a weak reference to a Target, so the list holds a strong one
                // until a callback runs; without it the target could be collected and the image
                // never set.
                targets.add(target);
                // Resized to 300 by 300 pixels, cropped to the centre, then passed through
                // RoundTransform.
                Picasso.with(TecnicoPerfil.this).load(imgPerfil).resize(300, 300).centerCrop().transform(new RoundTransform()).into(target);
            }
        });
        return null;
    }

    /**
     * The view argument is not used; the fragment writes the result straight into the static
     * DateEditFN.
     */
    public void showDatePickerDialogDesde(View v) {
        DialogFragment newFragment = new DatePickerFragmentDesde();
        newFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Date picker for the birth date. It opens on the last chosen or loaded date, or on today when
     * none exists, and writes the chosen date back through static fields.
     */
    public static class DatePickerFragmentDesde extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // yearD below 0 means no date yet, so today is used, with the month stored 1-based
            // like the rest of the class.
            if (yearD < 0) {
                yearD = c.get(Calendar.YEAR);
                monthD = (1 + c.get(Calendar.MONTH));
                dayD = c.get(Calendar.DAY_OF_MONTH);
            }
            // DatePickerDialog expects a 0-based month, so 1 is taken off the stored month.
            return new DatePickerDialog(getActivity(), R.style.Theme_AppCompat_Light, this, yearD, monthD - 1, dayD);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Do something with the date chosen by the user
            yearD = year;
            // The picker gives a 0-based month; for example index 2 becomes monthD 3.
            monthD = month + 1;
            dayD = day;

            // Shown as day/month/year with two-digit day and month, while the tag holds
            // year-month-day; day 5 with month index 2 gives "05/03/<year>" as text and
            // "<year>-03-05" as tag, the tag being what guardarobjeto saves.
            DateEditFN.setText(((day < 10) ? "0" + day : day) + "/" + ((monthD < 10) ? "0" + monthD : monthD) + "/" + year);
            DateEditFN.setTag(year + "-" + ((monthD < 10) ? "0" + monthD : monthD) + "-" + ((day < 10) ? "0" + day : day));
        }
    }
    // *************************************************
    // AsyncTask de tecnico
    class CreateUser extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... Url) {
            // A missing registration flag is set to "1" before the update is built; an existing
            // value is kept.
            String regFinalizada = tecnico.getRegFinalizada() == null ? "1" : tecnico.getRegFinalizada();
            tecnico.setRegFinalizada(regFinalizada);
            // AdministracionTecnico builds the update URL from the technician, and the XML sent in
            // the body comes from armarURLMatricula.
            String urla = AdministracionTecnico.armarModificarDatos(getApplicationContext(), tecnico);
            OkHttpClient client = new OkHttpClient();
            client.newBuilder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
            StringBuffer xml = AdministracionTecnico.armarURLMatricula(tecnico);

            // the parameters, password included, travel in the POST body, not in the URL
            Request request = MyConnection.post(urla, "xml=" + xml.toString())
                    .build();
            // The call is queued, so doInBackground returns right away and the result is handled
            // in these callbacks on an OkHttp thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("OBNEVO", "ERROR " + e.getMessage());
                    message("ERROR " + e.getMessage());
                    closeLoader();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The loader is closed before the status is checked, so it closes on success
                    // and on an HTTP error alike.
                    closeLoader();
                    // A non-success status shows an alert and returns early, so that case is
                    // neither logged to the action log nor closes the screen.
                    if (!response.isSuccessful()) {
                        Log.v("OBNEVO", "(onResponse) Was not successful");
                        message("(onResponse) Was not successful");
                        return;
                    }
                    // bitacora
                    ManagerBitacoraServer bitacoraServer = new ManagerBitacoraServer();
                    // On success the save is recorded in the action log with the session
                    // technician's number, or "0" without one.
                    StringBuffer parametros = new StringBuffer();
                    parametros.append("&Usuario="+(SessionManager.getTecnico()!=null?SessionManager.getTecnico().getIdUsuSistema():"0"));
                    parametros.append("&Accion=" + "5");
                    parametros.append("&Pantalla=" + "102");
                    parametros.append("&Observacion=");
                    bitacoraServer.sendAcciones(parametros.toString());
                    // After a plain save the profile screen closes; during payment it stays open
                    // for the payment result.
                    if (!pagando)
                        finish();
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
    // *************************************************
    // AsyncTask de tecnico
    class SearchDataTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... Url) {
            // Reads the account by the technician's account number with a plain GET.
            String urla = "https://www.servicio-hogar.example/Controladores/Cuentas/LeerPorNumero.ashx" + "?Numero=" + tecnico.getIdUsuSistema();
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(urla)
                    .build();
            // Any failure closes the loader and shows a generic send-error message.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("OBNEVO", "ERROR " + e.getMessage());
                    closeLoader();
                    message(getResources().getString(R.string.msg_errordeenvio));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            Log.v("OBNEVO", "Was successful!");
                            XMLTecnico tecn = new XMLTecnico();
                            try {
                                // Only the first parsed technician is used; an empty or null list
                                // leaves the form as it is and does not publish progress.
                                final List<Tecnico> tecnicosList = (List<Tecnico>) tecn.parse(response.body().byteStream());
                                if (tecnicosList != null && !tecnicosList.isEmpty()) {
                                    if (tecnicosList.get(0) != null) {
                                        // The server object replaces the tecnico field, and the
                                        // saved local id is put back on it because the server copy
                                        // does not carry it.
                                        tecnico = tecnicosList.get(0);
                                        tecnico.setId(idtecnico);
                                        // Passes the UI update to onProgressUpdate with the marker
                                        // "tecnico", which is the only value this task sends.
                                        publishProgress("tecnico");
                                    }
                                }
                            } catch (XmlPullParserException e) {
                                Log.d("OBNEVO", "ERROR " + e.getMessage());
                                message("Error: " + e.getMessage());
                                closeLoader();
                            }

                        } else {
                            Log.v("OBNEVO", "(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                            closeLoader();
                        }
                    } catch (IOException e) {
                        Log.e("OBNEVO", "Exception caught: ", e);
                        message("Error: " + e.getMessage());
                        closeLoader();
                    }
                    Log.d("OBNEVO", "RESPONSE " + response.hashCode());
                }
            });
            return null;
        }

        protected void onPostExecute() {
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Fills the form from the server technician, works out the account state, loads the
            // photo, saves the data locally and marks the screen as editing; then it closes the
            // loader and, for non-bronze plans, starts the pending-payments search.
            if (values[0].equalsIgnoreCase("tecnico")) {
                if (tecnico != null) {
                    edt_nombre.setText(tecnico.getNombre());
                    edt_apellido.setText(tecnico.getApellido());
                    edt_correo.setText(tecnico.getUsuario());
                    edt_contrasenia.setText(tecnico.getContasenia());
                    // The info box is checked only when the stored value, trimmed, is "1".
                    ckb_preguntarseguro.setChecked(tecnico.getRecibeInfo()!=null&&tecnico.getRecibeInfo().trim().equalsIgnoreCase("1"));
                    if (tecnico.getCelular() != null)
                        edt_cel.setText(tecnico.getCelular());
                    if (tecnico.getTelefono() != null)
                        edt_tel.setText(tecnico.getTelefono());
                    // Both dates are cut to their first 10 characters, so the server strings must
                    // be at least that long.
                    edt_falta.setText(tecnico.getFechaAlta().substring(0, 10));
                    edt_fcaducidad.setText(tecnico.getFechaCaducidad().substring(0, 10));

                    // Bronze hides the expiry date and the pay button and shows the free-plan
                    // message; every other plan goes through the expiry check.
                    if (tecnico.getIdPlan() == TecnicoPlan.PLAN_BRONCE)
                    {
                        findViewById(R.id.date_caduc).setVisibility(View.GONE);
                        ((TextView)findViewById(R.id.mensaje1)).setText(getResources().getString(R.string.mensaje1_gratis));
                        ((TextView)findViewById(R.id.mensaje1)).setTextColor(ContextCompat.getColor(TecnicoPerfil.this, R.color.color_magenta_logo));
                        btn_pagar.setVisibility(View.GONE);
                    }
                    else
                    {
                        // The first 10 characters of the expiry must read as day/month/year; if
                        // parsing fails the exception is only logged and estadocuenta keeps its
                        // previous value.
                        SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");
                        try {
                            String CurrentDate = tecnico.getFechaCaducidad().substring(0, 10);

                            Date date1;
                            date1 = myFormat.parse(CurrentDate);

                            Calendar startCal = Calendar.getInstance();
                            startCal.setTime(date1);
                            Calendar endCal = Calendar.getInstance();
                            // The difference is expiry minus now in milliseconds, so it is
                            // negative once the date has passed.
                            long diff = startCal.getTimeInMillis() - endCal.getTimeInMillis();

                            // Whole days by integer division, which cuts toward zero: 15.9 days
                            // gives 15, and any gap under one day gives 0.
                            long diffDays = diff / (60 * 60 * 24 * 1000);
                            System.out.println("Days : " + diffDays);
                            ((TextView)findViewById(R.id.mensaje1)).setText(getResources().getString(R.string.mensaje1) + " " + tecnico.getFechaCaducidad().substring(0, 10) + "");

                            // An expiry not after now is overdue and shown in red; a future expiry
                            // with fewer than 16 whole days left is near expiry and shown in
                            // yellow; anything else is current. For example, 10 days left gives
                            // the near-expiry state.
                            if (!startCal.after(endCal)) {
                                estadocuenta = Constantes.estadocuenta_vencida;
                                ((TextView)findViewById(R.id.mensaje1)).setTextColor(ContextCompat.getColor(TecnicoPerfil.this, R.color.color_rojo));
                                System.out.println("vencido ");
                            } else if (startCal.after(endCal) && diffDays < 16) {
                                estadocuenta = Constantes.estadocuenta_proxavenc;
                                ((TextView)findViewById(R.id.mensaje1)).setTextColor(ContextCompat.getColor(TecnicoPerfil.this, R.color.color_amarillo));
                                System.out.println("proximo a vencer");
                            } else {
                                estadocuenta = Constantes.estadocuenta_vigente;
                            }
                        } catch (Exception e) {
                            Log.e("OBNEVO", e.getMessage());
                        }
                    }

                    // fecha de nacimiento
                    if (tecnico.getfNacimiento() != null && tecnico.getfNacimiento().length() >= 10) {
                        // The stored birth date is split on "-" into year, month and day, the same
                        // year-month-day form the picker writes to the tag.
                        String[] valores = tecnico.getfNacimiento().split("-");
                        // These static values also become the picker's starting date the next time
                        // it opens.
                        yearD = new Integer(valores[0]);
                        monthD = new Integer(valores[1]);
                        dayD = new Integer(valores[2]);
                        DateEditFN.setText(((dayD < 10) ? "0" + dayD : dayD) + "/" + ((monthD < 10) ? "0" + monthD : monthD) + "/" + yearD);
                        DateEditFN.setTag(tecnico.getfNacimiento());
                    }
                    // The insurance box is checked and its field enabled when the flag is 1 or
                    // when an insurance name is present, so a name alone turns the box on.
                    if (tecnico.getSeguro() == 1) {
                        ckb_seguro.setChecked(true);
                        edt_seguro.setText(tecnico.getSeguroNombre());
                        edt_seguro.setEnabled(true);
                    } else if (tecnico.getSeguroNombre() != null && !tecnico.getSeguroNombre().equalsIgnoreCase(""))
                    {
                        ckb_seguro.setChecked(true);
                        edt_seguro.setText(tecnico.getSeguroNombre());
                        edt_seguro.setEnabled(true);
                    }
                    // With existing data the change-password box appears, and from here on the
                    // password is saved only when that box is checked.
                    ckb_contrasenia.setVisibility(View.VISIBLE);
                    isEdit = true;

                    // A photo is loaded only when a file name exists; the path plus the name gives
                    // the image location.
                    if (tecnico.getNombreFoto() != null && !tecnico.getNombreFoto().equalsIgnoreCase("")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String imgPerfil = tecnico.getPathFoto() + tecnico.getNombreFoto();
                                // Paths containing the service host are fetched over HTTPS; any
                                // other path is taken as a local file and loaded through a file
                                // URI.
                                if (imgPerfil.toLowerCase().contains("servicio-hogar.example")) {
                                    if (imgPerfil != null && (imgPerfil == null || !imgPerfil.equalsIgnoreCase(""))) {
                                        if (!imgPerfil.toLowerCase().contains("https://"))
                                            imgPerfil = "https://" + imgPerfil;
                                        // foto remota: redimensionada, recortada al centro y redondeada
                                        Target target = new Target() {
                                            @Override
                                            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                targets.remove(this);
                                                img_tecnico.setImageBitmap(bitmap);
                                                img_tecnico.invalidate();
                                            }

                                            @Override
                                            public void onBitmapFailed(Drawable errorDrawable) {
                                                Log.d("TAG", "FAILED");
                                                targets.remove(this);
                                                message("No se pudo cargar la foto. Reintentar.");
                                            }

                                            @Override
                                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                                Log.d("TAG", "Prepare Load");
                                            }
                                        };
                                        targets.add(target);
                                        // getDimension returns pixels, and dividing by density
                                        // gives the dp value, which is then used as the pixel
                                        // size. If the dimension is declared in dp, 100dp at
                                        // density 2.0 gives 200 pixels and tam 100.
                                        float dp2px = getResources().getDimension(R.dimen.tamanio_foto);
                                        float px2dp = dp2px / getResources().getDisplayMetrics().density;
                                        int tam = (int)(px2dp);
                                        // Same pipeline as onImageViewUrl, resize then centre crop
                                        // then round, but with the size taken from the dimension
                                        // resource.
                                        Picasso.with(TecnicoPerfil.this).load(imgPerfil).resize(tam, tam).centerCrop().transform(new RoundTransform()).into(target);
                                    }
                                } else {
                                    // Unlike the remote case, this target also closes the loader
                                    // once the bitmap is set.
                                    Target target = new Target() {
                                        @Override
                                        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            targets.remove(this);
                                            img_tecnico.setImageBitmap(bitmap);
                                            img_tecnico.invalidate();
                                            closeLoader();
                                        }

                                        @Override
                                        public void onBitmapFailed(Drawable errorDrawable) {
                                            Log.d("TAG", "FAILED");
                                            targets.remove(this);
                                            message("No se pudo cargar la foto. Reintentar.");
                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                                            Log.d("TAG", "Prepare Load");
                                        }
                                    };
                                    targets.add(target);
                                    float dp2px = getResources().getDimension(R.dimen.tamanio_foto);
                                    float px2dp = dp2px / getResources().getDisplayMetrics().density;
                                    int tam = (int)(px2dp);
                                    // The path is used directly as a local file path.
                                    File file = new File(imgPerfil);
                                    Uri uri= Uri.fromFile(file);
                                    Picasso.with(TecnicoPerfil.this).load(uri).resize(tam, tam).centerCrop().transform(new RoundTransform()).into(target);
                                }
                            }
                        });
                    }
                    // Stores the fetched server data through ManagerTecnico, so local storage
                    // matches what the form shows.
                    ManagerTecnico.getInstance().guardarUsuarioDB(tecnico);
                } else {
                    // Without a technician the password fields are shown and the form behaves as a
                    // new registration.
                    ckb_contrasenia.setVisibility(View.GONE);
                    ll_contrasenia.setVisibility(View.VISIBLE);
                    isEdit = false;
                }
                // The loader is closed here whether or not a photo load is still running.
                closeLoader();
                // Pending payments are looked up only for paid plans.
                if (tecnico.getIdPlan() != TecnicoPlan.PLAN_BRONCE)
                {
                    // busqueda de pagos pendientes
                    SearchPagosTask searchPagosTask = new SearchPagosTask();
                    searchPagosTask.execute();
                }

            }
            // Runs after every progress update, so the promotional dialog appears each time data
            // is loaded and the plan is not gold.
            openDialog();
        }
    }

    // *************************************************
    // AsyncTask enviar pago de pedidos
    class SendPagoTecnico extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... Url) {
            // Calls the confirmation URL returned by the payment screen with a GET; the response
            // body is not read.
            OkHttpClient client = new OkHttpClient();
            client.newBuilder()
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .writeTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(Url[0])
                    .build();
            // A failure only shows an alert, so the payment message dialog appears only after a
            // successful response.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("OBNEVO", "ERROR " + e.getMessage());
                    message("ERROR " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // On success the UI step in onProgressUpdate shows the payment message; the
                    // loader is closed in both cases.
                    if (response.isSuccessful()) {
                        Log.v("OBNEVO", "Was successful!");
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

        protected void onPostExecute() {
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // mostrar mensaje de si fue exitoso o no el pago
            ViewDialog alert = new ViewDialog();
            // Shows the message the payment screen returned; it may be null if that extra was
            // missing.
            alert.showDialog(TecnicoPerfil.this, MP_MENSAJE);

            // pago aprobado: recargar los datos del tecnico
            if (COD_MENSAJE != null) {
                // Only the code "approved", in any letter case, reloads the profile, which also
                // refreshes the plan, expiry and account state.
                if (COD_MENSAJE.equalsIgnoreCase("approved")) {
                    SearchDataTask searchDataTask = new SearchDataTask();
                    searchDataTask.execute();
                }
            }
        }
    }

    /**
     * A small modal dialog that shows a message with one button.
     */
    public class ViewDialog {

        public void showDialog(Activity activity, String msg) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so the back key and outside touches do not close it; only its button
            // does.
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

    // *************************************************
    // AsyncTask de pagos pendientes del tecnico
    class SearchPagosTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... Url) {
            // Asks the account summary for entries in state "PE" for the session technician, not
            // the tecnico field.
            String urla = "https://www.servicio-hogar.example/Controladores/Cuentas/TecnicosResumenDeCuenta.ashx"+"?id=" + SessionManager.getTecnico().getIdUsuSistema()+"&estado=PE";

            OkHttpClient client = new OkHttpClient();
            client.newBuilder()
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .writeTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(urla)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("OBNEVO", "ERROR " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Cancels the shared dialog as soon as any response arrives, before the body
                    // is read.
                    progressDialog.cancel();
                    try {
                        if (response.isSuccessful()) {
                            Log.v("OBNEVO", "Was successful!");
                            XMLPagos xlm = new XMLPagos();
                            try {
                                final List cobroList = (List) xlm.parse(response.body().byteStream());
                                // Any non-empty list counts as pending payments; a parse error is
                                // only logged and leaves estadopagos unchanged.
                                if (cobroList != null && cobroList.size() > 0) {
                                    // Stored before publishing so that onOpenPlan can forward it
                                    // to the plan screen.
                                    estadopagos = "PE";
                                    publishProgress("PE");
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

        protected void onPostExecute() {
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Shows the pending-payment notice when the marker is "PE" and then closes the loader.
            super.onProgressUpdate(values[0]);
            if (values[0].equalsIgnoreCase("PE")) {
                ((TextView)findViewById(R.id.mensaje2)).setVisibility(View.VISIBLE);
            }
            closeLoader();
        }
    }
}
