package ixvalio.mega.icon.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Base of the tests: a device where the launcher was just installed (Arranque.PrepararDispositivo) and the
 * app's statics are as in a new process. UsuarioHabitual() makes the user one who already accepted the
 * licence, saw the intro and the tutorials and granted the permissions; AbrirPrincipal() presses HOME.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class clsPruebaBase {

	protected Application oApp;

	/**
	 * Permissions granted by ConcederPermisos. Any other permission the app asks for stays denied.
	 */
	static final String[] arrPERMISOS = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
			Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.GET_ACCOUNTS };

	@Before
	public void PrepararBase() {
		oApp = RuntimeEnvironment.getApplication();
		// A new process: the app's statics start over
		clsPrincipal.oDatos = null;
		clsPrincipal.bEditando = false;
		clsPrincipal.bSalvando = false;
		// A process starts mid-load. PrimeraCargaDaPagina1ConCincoCeldas checks that the load sets
		// this back to false.
		clsPrincipal.bCargando = true;
		clsPrincipal.bAppFinalizada = false;
		clsPrincipal.bCambiandoTamanoACelda = false;
		clsPrincipal.iPorcentajeDeUsoDeBateria = -1;
		clsPrincipal.handlerRecibidorDeMensajesAux = null;
		clsServicio.bEjecutandose = false;
		clsServicio.oContextoActual = null;
		clsServicio.oRecibidorDeEventosDeTelefono = null;
		clsGlobal.lTouchableBloqueadoDesde = 0;
		Arranque.PrepararDispositivo();
	}

	// The user already accepted the licence, saw the intro and tutorials and granted every permission.
	protected void UsuarioHabitual() {
		for (String sClave : new String[] { "bEula", "bSeHaMostradoIntroduccionDeAyuda", "bSeHaMostradoAprendizaje1", "bSeHaMostradoAprendizaje2" })
			clsGlobalSharedPreferences.GuardarValor(oApp, sClave, true);
		ConcederPermisos();
	}

	// What the user does on the device's screens: runtime permissions, "modify system settings", notification access.
	protected void ConcederPermisos() {
		shadowOf(oApp).grantPermissions(arrPERMISOS);
		AppOpsManager oOps = (AppOpsManager) oApp.getSystemService(Context.APP_OPS_SERVICE);
		// WRITE_SETTINGS is an app op, not a runtime permission, so grantPermissions does not
		// cover it.
		shadowOf(oOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), oApp.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Notification access is read from this secure setting as flattened component names.
		// Writing it replaces any listener set before.
		Settings.Secure.putString(oApp.getContentResolver(), "enabled_notification_listeners",
				new ComponentName(oApp, clsServicioNotificationListener.class).flattenToString());
	}

	// HOME pressed: clsPrincipal created and shown, then its load timers run.
	protected ActivityController<clsPrincipal> AbrirPrincipal() {
		Intent oIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setComponent(new ComponentName(oApp, clsPrincipal.class));
		// setup() runs create, start, postCreate, resume and visible.
		ActivityController<clsPrincipal> oControlador = Robolectric.buildActivity(clsPrincipal.class, oIntent).setup();
		// Three seconds of looper time for the load timers. A shorter wait can leave the load
		// unfinished.
		Esperar(3000);
		return oControlador;
	}

	// Lets the main looper (and its timers) run for the given milliseconds.
	protected static void Esperar(long lMilisegundos) {
		// Only the paused main looper's clock moves, running tasks due within the window. No real
		// time passes, so worker threads get none.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lMilisegundos));
	}

	// Worker threads of the app (they sleep on real time) and then the main looper.
	protected static void EsperarHilos(long lMilisegundos) {
		// Rounds of 100 ms real sleep plus 100 ms looper time. 1000 gives 10 rounds, and any value
		// from 1 to 100 still gives one.
		for (long l = 0; l < lMilisegundos; l += 100) {
			try { Thread.sleep(100); } catch (InterruptedException e) { }
			Esperar(100);
		}
	}

	// Main looper and worker threads run until bListo says so (at most 5 s).
	protected static void EsperarHilos(java.util.function.BooleanSupplier bListo) {
		// At most 50 rounds (about 5 s). It returns without failing if bListo never holds, and the
		// final idle runs what is due now.
		for (int i = 0; i < 50 && !bListo.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try { Thread.sleep(100); } catch (InterruptedException e) { }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
