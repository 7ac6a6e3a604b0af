/*
 * Shows the registration success message with the account's e-mail, and closes when its button is
 * pressed. The LOGIN extra picks the source: "LOGIN_USER" reads the stored user and logs action 4
 * on screen 115, and any other value reads the stored technician and logs action 3 on screen 114.
 * Without the extra, nothing is logged and the placeholder address is shown.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.manager.ManagerUsuarios;

public class TecnicoRegistracion2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setIcon(R.drawable.ico);
        setContentView(R.layout.activity_registracion2);

        this.setTitle("");

        TextView txv_nombre = (TextView) findViewById(R.id.txv_nombre);
        LinearLayout btn_guardar = findViewById(R.id.btn_guardar);
        btn_guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only closes this screen; where the user lands depends on the back
                // stack.
                finish();
            }
        });

        // Shown when there is no LOGIN extra or no stored account to supply an address.
        String usu= "mimail@correo.com";
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("LOGIN")) {
            if (getIntent().getExtras().get("LOGIN").toString().equals("LOGIN_USER")) {
                Usuario usuarioApp = ManagerUsuarios.getInstance().getUsuarioApp();
                // A stored user replaces the placeholder with its own usuario value.
                if (usuarioApp != null) usu = usuarioApp.getUsuario();

                String IDUSUARIO = SessionManager.getUser() != null ? SessionManager.getUser().getIdUsuSistema() : "0";
                String URLACCIONES = "&Usuario=" + IDUSUARIO + "&Accion=" + "4" + "&Pantalla=" + "115" + "&Observacion=paso 2";
                new ManagerBitacoraServer().sendAcciones(URLACCIONES);

            } else {
                Tecnico tecnico = ManagerTecnico.getInstance().getTecnicoApp();
                if (tecnico != null) usu = tecnico.getUsuario();

                String IDUSUARIO = SessionManager.getTecnico() != null ? SessionManager.getTecnico().getIdUsuSistema() : "0";
                String URLACCIONES = "&Usuario=" + IDUSUARIO + "&Accion=" + "3" + "&Pantalla=" + "114" + "&Observacion=paso 2";
                new ManagerBitacoraServer().sendAcciones(URLACCIONES);
            }
        }

        txv_nombre.setText(getResources().getString(R.string.msj_registracionexito) + " " + usu );
    }



}
