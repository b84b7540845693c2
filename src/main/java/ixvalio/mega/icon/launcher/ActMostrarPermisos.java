/*
 * Runs the permission screen as a loop: onCreate binds the six rows to one click listener. A tap
 * on a missing row starts a request through clsGlobalPermisos. Each return to the activity
 * (resume, permission result, activity result) calls ComprobarPermisos, which reads every
 * permission again from the system and repaints each row through MostrarEstado. When the minimum
 * set is met, control passes to clsPrimeraPantalla.ReiniciarApp. The only state is the view
 * references set in onCreate, so ComprobarPermisos must not run before them.
 */
package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pantalla de permisos: clsPrincipal la abre mientras clsGlobalPermisos.TienePermisosMinimosNecesarios
 * es false. Una fila por grupo de ese mínimo; pulsando una fila que falta se pide con los métodos
 * Pedir... de clsGlobalPermisos. El estado se vuelve a leer al volver (onResume,
 * onRequestPermissionsResult, onActivityResult), no por código de petición: el 123 es compartido.
 * Con todos concedidos se vuelve a arrancar clsPrincipal.
 */
public class ActMostrarPermisos extends Activity
{
	/**
	 * Row containers, one per permission group; onFilaDePermiso tells them apart by view id, so
	 * each id here must match a branch there.
	 */
	LinearLayout llSystemSettings;
	LinearLayout llPermisoDeEscritura;
	LinearLayout llPermisoDeModificarContactos;
	LinearLayout llPermisoDeTelefonia;
	LinearLayout llPermisoDeLeerSMS;
	LinearLayout llNotificationListener;

	/**
	 * Each pair is a status icon and a continue arrow that MostrarEstado always switches together.
	 */
	ImageView imgSystemSettings, imgSystemSettingsContinuar;
	ImageView imgPermisoDeEscritura, imgPermisoDeEscrituraContinuar;
	ImageView imgPermisoDeModificarContactos, imgPermisoDeModificarContactosContinuar;
	ImageView imgPermisoDeTelefonia, imgPermisoDeTelefoniaContinuar;
	ImageView imgPermisoDeLeerSMS, imgPermisoDeLeerSMSContinuar;
	ImageView imgNotificationListener, imgNotificationListenerContinuar;

	/**
	 * Names the telephony permissions still missing; it is only visible while the telephony group
	 * is incomplete.
	 */
	TextView lblPermisoDeTelefonia;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, otherwise Android throws when the
		// window is already set up.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_mostrar_permisos);

		llSystemSettings = (LinearLayout) findViewById(R.id.llSystemSettings);
		llPermisoDeEscritura = (LinearLayout) findViewById(R.id.llPermisoDeEscritura);
		llPermisoDeModificarContactos = (LinearLayout) findViewById(R.id.llPermisoDeModificarContactos);
		llPermisoDeTelefonia = (LinearLayout) findViewById(R.id.llPermisoDeTelefonia);
		llPermisoDeLeerSMS = (LinearLayout) findViewById(R.id.llPermisoDeLeerSMS);
		llNotificationListener = (LinearLayout) findViewById(R.id.llNotificationListener);

		imgSystemSettings = (ImageView) findViewById(R.id.imgSystemSettings);
		imgSystemSettingsContinuar = (ImageView) findViewById(R.id.imgSystemSettingsContinuar);
		imgPermisoDeEscritura = (ImageView) findViewById(R.id.imgPermisoDeEscritura);
		imgPermisoDeEscrituraContinuar = (ImageView) findViewById(R.id.imgPermisoDeEscrituraContinuar);
		imgPermisoDeModificarContactos = (ImageView) findViewById(R.id.imgPermisoDeModificarContactos);
		imgPermisoDeModificarContactosContinuar = (ImageView) findViewById(R.id.imgPermisoDeModificarContactosContinuar);
		imgPermisoDeTelefonia = (ImageView) findViewById(R.id.imgPermisoDeTelefonia);
		imgPermisoDeTelefoniaContinuar = (ImageView) findViewById(R.id.imgPermisoDeTelefoniaContinuar);
		imgPermisoDeLeerSMS = (ImageView) findViewById(R.id.imgPermisoDeLeerSMS);
		imgPermisoDeLeerSMSContinuar = (ImageView) findViewById(R.id.imgPermisoDeLeerSMSContinuar);
		imgNotificationListener = (ImageView) findViewById(R.id.imgNotificationListener);
		imgNotificationListenerContinuar = (ImageView) findViewById(R.id.imgNotificationListenerContinuar);

		lblPermisoDeTelefonia = (TextView) findViewById(R.id.lblPermisoDeTelefonia);

		// One shared listener for all rows keeps the request logic in a single place that switches
		// on the view id.
		llSystemSettings.setOnClickListener(onFilaDePermiso);
		llPermisoDeEscritura.setOnClickListener(onFilaDePermiso);
		llPermisoDeModificarContactos.setOnClickListener(onFilaDePermiso);
		llPermisoDeTelefonia.setOnClickListener(onFilaDePermiso);
		llPermisoDeLeerSMS.setOnClickListener(onFilaDePermiso);
		llNotificationListener.setOnClickListener(onFilaDePermiso);

		// En la primera ejecución los datos aún no están cargados
		if (clsPrincipal.oDatos != null) {
			clsGlobal.AsignarTamanoDeTexto((ViewGroup) findViewById(R.id.llPrincipal), clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto);
			// The bar is hidden for every preference value other than 1.
			clsGlobal.OcultarBarraDeNotificaciones(this, clsPrincipal.oDatos.oPreferencias.iMostrarBarraDeNotificaciones != 1);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Settings screens opened with startActivity return without a permission result, so
		// rechecking on resume is what notices those changes.
		ComprobarPermisos();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Neither the request code nor grantResults is read; the state is queried again, so any
		// request that lands here refreshes the whole screen.
		ComprobarPermisos();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Same refresh for activity results, whatever code or result they carry.
		ComprobarPermisos();
	}

	View.OnClickListener onFilaDePermiso = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			int iId = v.getId();
			clsGlobal.GuardarLog("ActMostrarPermisos.onFilaDePermiso " + iId);

			// Both settings-screen rows check the boolean from Pedir...: on true a toast asks the
			// user to enable the permission and press back; on false it shows sUltimoError. The
			// runtime-permission rows ignore any return value.
			if (iId == R.id.llSystemSettings) {
				// Tapping a row that is already granted does nothing.
				if (!clsGlobalPermisos.TienePermisoParaCambiarSystemSettings(ActMostrarPermisos.this)) {
					if (clsGlobalPermisos.PedirPermisoParaModificarSystemSettings(ActMostrarPermisos.this))
						clsGlobalPermisos.MostrarToast(ActMostrarPermisos.this, getString(R.string.global_HabilitaPermisoYPulsaAtras));
					else
						clsGlobalPermisos.MostrarToast(ActMostrarPermisos.this, clsGlobalPermisos.sUltimoError);
				}
			}
			else if (iId == R.id.llPermisoDeEscritura) {
				if (!clsGlobalPermisos.TienePermisoDeEscritura(ActMostrarPermisos.this))
					clsGlobalPermisos.PedirPermisoDeEscritura(ActMostrarPermisos.this);
			}
			else if (iId == R.id.llPermisoDeModificarContactos) {
				if (!clsGlobalPermisos.TienePermisoTotalDeContactos(ActMostrarPermisos.this))
					clsGlobalPermisos.PedirPermisoTotalDeContactos(ActMostrarPermisos.this);
			}
			else if (iId == R.id.llPermisoDeTelefonia) {
				if (!clsGlobalPermisos.TienePermisoTotalDeTelefonia(ActMostrarPermisos.this))
					clsGlobalPermisos.PedirPermisoTotalDeTelefonia(ActMostrarPermisos.this);
			}
			else if (iId == R.id.llPermisoDeLeerSMS) {
				if (!clsGlobalPermisos.TienePermisoTotalDeSMS(ActMostrarPermisos.this))
					clsGlobalPermisos.PedirPermisoTotalDeSMS(ActMostrarPermisos.this);
			}
			else if (iId == R.id.llNotificationListener) {
				if (!clsGlobalPermisos.TienePermisoDeNotificationListener(ActMostrarPermisos.this)) {
					// se abre con startActivity: al volver solo se entera onResume
					if (clsGlobalPermisos.PedirPermisoDeNotificationListener(ActMostrarPermisos.this))
						clsGlobalPermisos.MostrarToast(ActMostrarPermisos.this, getString(R.string.global_HabilitaPermisoYPulsaAtras));
					else
						clsGlobalPermisos.MostrarToast(ActMostrarPermisos.this, clsGlobalPermisos.sUltimoError);
				}
			}
		}
	};

	/**
	 * Pinta el estado de cada fila y, si ya están todos los permisos mínimos, sigue a clsPrincipal.
	 */
	void ComprobarPermisos()
	{
		// tras ReiniciarApp pueden llegar aún onResume u onRequestPermissionsResult
		if (isFinishing())
			return;

		// Read once because both the row icon and the missing-permissions label depend on it.
		boolean bTelefonia = clsGlobalPermisos.TienePermisoTotalDeTelefonia(this);

		// All rows are repainted before the hand-off check, so the screen shows the final state
		// even when it is about to restart.
		MostrarEstado(imgSystemSettings, imgSystemSettingsContinuar, clsGlobalPermisos.TienePermisoParaCambiarSystemSettings(this));
		MostrarEstado(imgPermisoDeEscritura, imgPermisoDeEscrituraContinuar, clsGlobalPermisos.TienePermisoDeEscritura(this));
		MostrarEstado(imgPermisoDeModificarContactos, imgPermisoDeModificarContactosContinuar, clsGlobalPermisos.TienePermisoTotalDeContactos(this));
		MostrarEstado(imgPermisoDeTelefonia, imgPermisoDeTelefoniaContinuar, bTelefonia);
		MostrarEstado(imgPermisoDeLeerSMS, imgPermisoDeLeerSMSContinuar, clsGlobalPermisos.TienePermisoTotalDeSMS(this));
		MostrarEstado(imgNotificationListener, imgNotificationListenerContinuar, clsGlobalPermisos.TienePermisoDeNotificationListener(this));

		// los permisos de telefonía que faltan, por su nombre
		if (bTelefonia) {
			lblPermisoDeTelefonia.setVisibility(View.GONE);
		} else {
			// For example, with two telephony permissions missing, the label shows those two names
			// and becomes visible; once both are granted it is removed from the layout.
			lblPermisoDeTelefonia.setText(clsGlobalPermisos.sObtenerPermisosDeTelefoniaNoConcedidos(this));
			lblPermisoDeTelefonia.setVisibility(View.VISIBLE);
		}

		// This check is separate from the six row checks, so the hand-off follows its own
		// definition of the minimum, not whether every row shows as granted.
		if (clsGlobalPermisos.TienePermisosMinimosNecesarios(this)) {
			clsGlobal.GuardarLog("ActMostrarPermisos: permisos minimos concedidos");
			// The isFinishing guard at the top of this method keeps callbacks that arrive later
			// from repeating the restart once the activity is finishing.
			clsPrimeraPantalla.ReiniciarApp(this);
		}
	}

	/**
	 * A granted row gets the satisfied icon and an INVISIBLE arrow. INVISIBLE keeps the arrow's
	 * space, so the row width does not change between states. A missing row gets the block icon
	 * and a visible arrow.
	 */
	private void MostrarEstado(ImageView imgEstado, ImageView imgContinuar, boolean bConcedido)
	{
		if (bConcedido) {
			imgEstado.setImageResource(R.drawable.ic_sentiment_very_satisfied_black_24dp);
			imgContinuar.setVisibility(View.INVISIBLE);
		} else {
			imgEstado.setImageResource(R.drawable.ic_block_black_24dp);
			imgContinuar.setVisibility(View.VISIBLE);
		}
	}
}
