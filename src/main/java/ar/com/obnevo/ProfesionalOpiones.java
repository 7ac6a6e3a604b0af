package ar.com.obnevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Inicio del profesional despues del login: perfil, calificaciones, descuentos, pago del plan y sorteo.
 */
public class ProfesionalOpiones extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setIcon(R.drawable.ico);
		setContentView(R.layout.activity_profesional_opciones);

		abrir(R.id.btn_perfil, new Intent(this, TecnicoPerfil.class));
		abrir(R.id.btn_calificaciones, new Intent(this, ComentariosList.class));
		abrir(R.id.btn_descuentos, new Intent(this, DescuentosList.class).putExtra("LOGIN", "LOGIN_TECNICO"));
		abrir(R.id.btn_pagar, new Intent(this, TecnicoPagar.class));
		abrir(R.id.btn_sorteo, new Intent(this, TecnicoSorteo.class));
	}

	private void abrir(int boton, final Intent intent) {
		((Button) findViewById(boton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(intent);
			}
		});
	}
}
