/*
 * Shows the prize-draw screen: the draw date comes from the "FechaHasta" entry of
 * SessionManager.sorteo, and a pending-registration notice replaces it when the session
 * technician's permission is "4" or "8". Tapping the terms text opens WebComponente with url
 * "sorteo".
 */
package ar.com.obnevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TecnicoSorteo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setIcon(R.drawable.ico);
        setContentView(R.layout.activity_tecnicosorteo);
            if(SessionManager.sorteo != null) {
                if(SessionManager.sorteo.containsKey("FechaHasta")){
                    ((TextView) findViewById(R.id.txv_fecha)).setText("Sortea el " + SessionManager.sorteo.get("FechaHasta"));
                }
            }
            // Runs after the date is set, so for permissions "4" and "8" this notice overwrites
            // the date text.
            if(SessionManager.getTecnico() != null && (SessionManager.getTecnico().getPermiso().equalsIgnoreCase("4") || SessionManager.getTecnico().getPermiso().equalsIgnoreCase("8"))){
                    ((TextView) findViewById(R.id.txv_fecha)).setText("¡Tu registración aún está pendiente!\nValidá tu cuenta ingresando a tu correo electrónico.\nNo pierdas tiempo, falta muy poco para el sorteo.");
            }

            ((TextView) findViewById(R.id.txv_terminos)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOpenTerminosYcondiciones();
                }
            });

            LinearLayout ll_terminos = ((LinearLayout) findViewById(R.id.ll_terminos));

            setTitle("");

    }

    private void onOpenTerminosYcondiciones() {
        // The "sorteo" extra tells WebComponente which page to load.
        Intent intent = new Intent(TecnicoSorteo.this, WebComponente.class);
        intent.putExtra("url", "sorteo");
        startActivity(intent);
    }

}
