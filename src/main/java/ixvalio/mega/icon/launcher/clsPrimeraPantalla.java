package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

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

		// Mostrar la licencia no es una carga fallida (ver ReiniciarApp): contadores a 0
		clsGlobalSharedPreferences.GuardarValor(this, "iErroresCargando", 0);
		clsGlobalSharedPreferences.GuardarValor(this, "iErroresCargandoContactos", 0);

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
			// bEula is saved before the restart so that clsPrincipal already finds it set.
			clsGlobalSharedPreferences.GuardarValor(clsPrimeraPantalla.this, "bEula", true);
			ReiniciarApp(clsPrimeraPantalla.this);
		}
	};

	View.OnClickListener onbutSalir = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			clsGlobal.GuardarLog("clsPrimeraPantalla: eula no aceptada");
			// bEula is not written here, so it stays false.
			finish();
		}
	};

	/**
	 * Vuelve a arrancar clsPrincipal (también desde ActMostrarPermisos). Cada paso por su onCreate
	 * suma uno a los contadores de cargas fallidas y al 5º se deja de ser launcher; pasar por estas
	 * pantallas no es una carga fallida, así que se ponen a 0.
	 */
	static void ReiniciarApp(Activity oActividad)
	{
		clsGlobal.GuardarLog("Reiniciando...");
		clsGlobalSharedPreferences.GuardarValor(oActividad, "iErroresCargando", 0);
		clsGlobalSharedPreferences.GuardarValor(oActividad, "iErroresCargandoContactos", 0);
		// The activity is finished first, but it can still be used as the context to start
		// clsPrincipal.
		oActividad.finish();

		try {
			Intent i = new Intent(oActividad, clsPrincipal.class);
			// CLEAR_TOP closes any activities above a clsPrincipal that is already in the task
			// instead of stacking a new one on them.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			oActividad.startActivity(i);
		} catch (Exception e) {
			// By now this screen is already finishing, so only the log and the toast remain.
			clsGlobal.GuardarLog(e.toString());
			clsGlobalPermisos.MostrarToast(oActividad, "ReiniciarApp: " + e.toString());
		}
	}
}
