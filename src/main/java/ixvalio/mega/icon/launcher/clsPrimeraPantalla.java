package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

/**
 * Primera pantalla de una instalación nueva: muestra la licencia (string Eula). Al aceptarla se
 * guarda bEula=true y se vuelve a arrancar clsPrincipal, que sigue con la introducción. Sin
 * aceptarla bEula sigue a false.
 * Aquí clsPrincipal.oDatos aún es null, así que no se usan sus preferencias.
 */
public class clsPrimeraPantalla extends Activity
{
	Button butContinuar;
	Button butSalir;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_primera_pantalla);

		butContinuar = (Button) findViewById(R.id.butContinuar);
		butSalir = (Button) findViewById(R.id.butSalir);

		butContinuar.setOnClickListener(onbutContinuar);
		butSalir.setOnClickListener(onbutSalir);
	}

	View.OnClickListener onbutContinuar = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			clsGlobal.GuardarLog("clsPrimeraPantalla: eula aceptada");
			clsGlobalSharedPreferences.GuardarValor(clsPrimeraPantalla.this, "bEula", true);
			// Cada paso por clsPrincipal.onCreate suma uno a los contadores de cargas fallidas y
			// al 5º se deja de ser launcher; mostrar esta pantalla no es una carga fallida.
			clsGlobalSharedPreferences.GuardarValor(clsPrimeraPantalla.this, "iErroresCargando", 0);
			clsGlobalSharedPreferences.GuardarValor(clsPrimeraPantalla.this, "iErroresCargandoContactos", 0);
			ReiniciarApp();
		}
	};

	View.OnClickListener onbutSalir = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			clsGlobal.GuardarLog("clsPrimeraPantalla: eula no aceptada");
			finish();
		}
	};

	private void ReiniciarApp()
	{
		clsGlobal.GuardarLog("Reiniciando...");
		finish();

		try {
			Intent i = new Intent(this, clsPrincipal.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} catch (Exception e) {
			clsGlobal.GuardarLog(e.toString());
			MostrarToast("ReiniciarApp: " + e.toString());
		}
	}

	public void MostrarToast(final String sMensajeNuevo)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				Toast toast1 = Toast.makeText(getApplicationContext(), sMensajeNuevo, Toast.LENGTH_LONG);
				toast1.setGravity(Gravity.CENTER, 0, 0);
				toast1.show();
			}
		});
	}
}
