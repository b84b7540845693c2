/*
 * Drives the launcher's first run under Robolectric, one screen at a time. Controlador and Mostrar
 * build an activity from an intent and show it. Siguiente then lets the main looper run and takes
 * the intent that activity started next, so nested calls such as
 * Mostrar(Siguiente(Mostrar(IntentHome()))) follow HOME through each hop. The tests expect the
 * preferences bEula and bSeHaMostradoIntroduccionDeAyuda to decide the first screen: none set
 * gives the EULA, bEula alone gives the intro, and both give the permissions screen. oApp, Esperar
 * and ConcederPermisos are inherited from clsPruebaBase.
 */
package ixvalio.mega.icon.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// the whole first run from HOME to the home screen.
public class clsArranqueTest extends clsPruebaBase {

	// A fresh device has not let the app modify system settings (Robolectric's AppOps would allow it).
	@Before
	public void SinSystemSettings() {
		// Applied before each test, for this app's own uid and package, so every test starts with
		// the system-settings permission not yet given.
		AppOpsManager oOps = (AppOpsManager) oApp.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(oOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), oApp.getPackageName(), AppOpsManager.MODE_DEFAULT);
	}

	// Fresh install: EULA accepted, intro swiped through and continued, permissions granted: home with the 5 cells.
	@Test
	public void PrimeraEjecucionCompleta() throws Exception {
		// Two hops: clsPrincipal, shown from HOME, starts the EULA screen, which is then shown;
		// Siguiente fails the test at once if clsPrincipal starts nothing.
		Activity oEula = Mostrar(Siguiente(Mostrar(IntentHome())));
		assertEquals(oEula.getString(R.string.Eula), ((TextView) oEula.findViewById(R.id.lblEula)).getText().toString());
		// butContinuar accepts the EULA; the bEula assertion at the end of the test shows the
		// acceptance was stored.
		oEula.findViewById(R.id.butContinuar).performClick();
		// Two hops again: the screen the accepted EULA starts is shown in turn, and that screen
		// starts the intro.
		Activity oIntro = Mostrar(Siguiente(Mostrar(Siguiente(oEula))));
		assertTrue(oIntro instanceof clsIntroduccionFlipper);
		// Five left flings walk from the first of the six flipper pages to the last, where the
		// Continue button is.
		for (int i = 0; i < 5; i++) Deslizar(oIntro, true);
		// BuscarTexto here matches by prefix, so any label that starts with the Continue string is
		// the one clicked.
		BuscarTexto(oIntro.getWindow().getDecorView(), oIntro.getString(R.string.Global_Continuar)).performClick();
		// Controlador rather than Mostrar keeps the ActivityController, so the permissions screen
		// can be paused, stopped and brought back below.
		ActivityController<? extends Activity> oControlador = Controlador(Siguiente(Mostrar(Siguiente(oIntro))));
		Activity oPermisos = oControlador.get();
		assertTrue(oPermisos instanceof ActMostrarPermisos);
		// pause and stop stand for the user leaving to the system permission screens; restart,
		// start and resume are the return, after which the screen is expected to start
		// clsPrincipal.
		oControlador.pause().stop();
		ConcederPermisos();	// the user grants on the system screens and comes back
		oControlador.restart().start().resume();
		Activity oPrincipal = Mostrar(Siguiente(oPermisos));
		assertTrue(oPrincipal instanceof clsPrincipal);
		// Three seconds give the launcher time to build its first page before the counts are read.
		Esperar(3000);
		assertFalse(oPrincipal.isFinishing());
		// A first run is expected to give one page holding five cells.
		assertEquals(1, clsPrincipal.oDatos.cPaginas.size());
		assertEquals(5, clsPrincipal.oDatos.cPaginas.get(0).cCeldas.size());
		assertTrue(clsGlobalSharedPreferences.ObtenerValor(oApp, "bEula", false));
		assertTrue(clsGlobalSharedPreferences.ObtenerValor(oApp, "bSeHaMostradoIntroduccionDeAyuda", false));
	}

	// not accepting closes the screen and leaves bEula false, seven times over (no failed loads); HOME shows it again.
	@Test
	public void EulaNoAceptada() throws Exception {
		// Each round builds fresh activities from HOME, so every round is checked from the same
		// starting state.
		for (int i = 0; i < 7; i++) {
			Activity oEula = Mostrar(Siguiente(Mostrar(IntentHome())));
			assertTrue(oEula instanceof clsPrimeraPantalla);
			oEula.findViewById(R.id.butSalir).performClick();
			assertTrue(oEula.isFinishing());
			// Refusing starts nothing: the EULA screen only ends.
			assertNull(shadowOf(oEula).getNextStartedActivity());
		}
		assertFalse(clsGlobalSharedPreferences.ObtenerValor(oApp, "bEula", false));
		// With null no screen is drawn; the chain shows HOME still goes to the EULA screen after
		// all the refusals.
		assertEquals("clsPrincipal -> clsPrimeraPantalla", Arranque.SeguirPantallas(null));
	}

	// each fling moves one page both ways; back before the last page only warns; back on the last restarts.
	@Test
	public void IntroDeslizarYAtras() throws Exception {
		// With bEula already true, the first HOME hop leads straight to the intro.
		clsGlobalSharedPreferences.GuardarValor(oApp, "bEula", true);
		Activity oIntro = Mostrar(Siguiente(Mostrar(IntentHome())));
		ViewFlipper oFlipper = (ViewFlipper) oIntro.findViewById(R.id.view_flipper);
		ViewGroup llPuntos = (ViewGroup) oIntro.findViewById(R.id.llIndicadorDePagina);
		// Six pages, and one dot for each page.
		assertEquals(6, oFlipper.getChildCount());
		assertEquals(6, llPuntos.getChildCount());
		Deslizar(oIntro, true);
		Deslizar(oIntro, true);
		assertEquals(2, oFlipper.getDisplayedChild());
		// Dots that are not lit carry a tag, and the lit one has none, so the tag tells which page
		// is current.
		assertNotNull(llPuntos.getChildAt(1).getTag());
		assertNull(llPuntos.getChildAt(2).getTag());	// the lit dot
		Deslizar(oIntro, false);
		assertEquals(1, oFlipper.getDisplayedChild());
		// Back on the second of six pages (index 1) only shows the toast: the activity stays and
		// the intro is not marked as seen.
		oIntro.onBackPressed();
		assertFalse(oIntro.isFinishing());
		assertEquals(oIntro.getString(R.string.VerPantallasAntesDeSalir), ShadowToast.getTextOfLatestToast());
		assertFalse(clsGlobalSharedPreferences.ObtenerValor(oApp, "bSeHaMostradoIntroduccionDeAyuda", false));
		llPuntos.getChildAt(5).performClick();	// the last page's dot (Robolectric's flipper runs no animation, so the dots stay)
		assertEquals(5, oFlipper.getDisplayedChild());
		// On the last page, back finishes the intro, records it as seen and starts clsPrincipal.
		oIntro.onBackPressed();
		assertTrue(oIntro.isFinishing());
		assertTrue(clsGlobalSharedPreferences.ObtenerValor(oApp, "bSeHaMostradoIntroduccionDeAyuda", false));
		Intent oSiguiente = shadowOf(oIntro).getNextStartedActivity();
		assertEquals(clsPrincipal.class.getName(), oSiguiente.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP makes Android reuse a running clsPrincipal and clear what lies
		// above it, rather than stack a new one.
		assertTrue((oSiguiente.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	// with contacts denied only that row is missing; asking requests it; once granted clsPrincipal follows.
	@Test
	public void PermisosFaltaUnGrupo() throws Exception {
		// Both preferences are set and every permission granted, then one is taken away, so only
		// the contacts-writing row should show as missing.
		clsGlobalSharedPreferences.GuardarValor(oApp, "bEula", true);
		clsGlobalSharedPreferences.GuardarValor(oApp, "bSeHaMostradoIntroduccionDeAyuda", true);
		ConcederPermisos();
		shadowOf(oApp).denyPermissions(Manifest.permission.WRITE_CONTACTS);
		Activity oPermisos = Mostrar(Siguiente(Mostrar(IntentHome())));
		assertTrue(oPermisos instanceof ActMostrarPermisos);
		// A missing row's arrow is VISIBLE and a granted row's is INVISIBLE (it keeps its space);
		// the telephony label is GONE when no telephony permission is missing.
		assertEquals(View.VISIBLE, oPermisos.findViewById(R.id.imgPermisoDeModificarContactosContinuar).getVisibility());
		for (int iId : new int[] { R.id.imgSystemSettingsContinuar, R.id.imgPermisoDeEscrituraContinuar, R.id.imgPermisoDeTelefoniaContinuar,
				R.id.imgPermisoDeLeerSMSContinuar, R.id.imgNotificationListenerContinuar })
			assertEquals(View.INVISIBLE, oPermisos.findViewById(iId).getVisibility());
		assertEquals(View.GONE, oPermisos.findViewById(R.id.lblPermisoDeTelefonia).getVisibility());
		// Tapping the row calls requestPermissions; Robolectric records both the request and a
		// started REQUEST_PERMISSIONS activity, which is taken off the queue, and nothing else may
		// have been started.
		oPermisos.findViewById(R.id.llPermisoDeModificarContactos).performClick();
		String[] arrPedidos = shadowOf(oPermisos).getLastRequestedPermission().requestedPermissions;
		assertTrue(java.util.Arrays.asList(arrPedidos).contains(Manifest.permission.WRITE_CONTACTS));
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(oPermisos).getNextStartedActivity().getAction());
		assertNull(shadowOf(oPermisos).peekNextStartedActivity());
		shadowOf(oApp).grantPermissions(Manifest.permission.WRITE_CONTACTS);
		// The result is delivered by hand with the recorded request code; new int[n] is all zeros,
		// which is PERMISSION_GRANTED for every entry.
		oPermisos.onRequestPermissionsResult(shadowOf(oPermisos).getLastRequestedPermission().requestCode, arrPedidos,
				new int[arrPedidos.length]);
		// Once nothing is missing, the screen finishes itself and clsPrincipal is the next screen.
		assertTrue(oPermisos.isFinishing());
		assertTrue(Mostrar(Siguiente(oPermisos)) instanceof clsPrincipal);
	}

	// missing telephony permissions are listed by name; the WRITE_SETTINGS row opens the system screen.
	@Test
	public void PermisosTelefoniaYSystemSettings() throws Exception {
		clsGlobalSharedPreferences.GuardarValor(oApp, "bEula", true);
		clsGlobalSharedPreferences.GuardarValor(oApp, "bSeHaMostradoIntroduccionDeAyuda", true);
		// Nothing is granted here, so the telephony row lists every missing telephony permission
		// by name.
		Activity oPermisos = Mostrar(Siguiente(Mostrar(IntentHome())));
		TextView lblTelefonia = (TextView) oPermisos.findViewById(R.id.lblPermisoDeTelefonia);
		assertEquals(View.VISIBLE, lblTelefonia.getVisibility());
		// The names are joined with ", ": the list begins with CALL_PHONE's name and ends with
		// READ_CALL_LOG's.
		assertTrue(lblTelefonia.getText().toString().startsWith(oPermisos.getString(R.string.Permiso_CALL_PHONE) + ", "));
		assertTrue(lblTelefonia.getText().toString().endsWith(oPermisos.getString(R.string.Permiso_READ_CALL_LOG)));
		// WRITE_SETTINGS is not asked for through requestPermissions: the row starts the system's
		// ACTION_MANAGE_WRITE_SETTINGS screen, and the permissions screen stays open for the
		// user's return.
		oPermisos.findViewById(R.id.llSystemSettings).performClick();
		Intent oAjustes = shadowOf(oPermisos).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, oAjustes.getAction());
		assertFalse(oPermisos.isFinishing());
	}

	/**
	 * Names clsPrincipal by explicit component under a written-out package, which must match the
	 * app's package.
	 */
	static Intent IntentHome() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.setComponent(new ComponentName("ixvalio.mega.icon.launcher", clsPrincipal.class.getName()));
	}

	// Creates and shows the activity the intent names (not shown when it finishes in onCreate).
	static Activity Mostrar(Intent oIntent) throws Exception {
		return Controlador(oIntent).get();
	}

	@SuppressWarnings("unchecked")
	static ActivityController<? extends Activity> Controlador(Intent oIntent) throws Exception {
		// Class.forName on the component's class name only works for activities on the test's
		// class path.
		Class<? extends Activity> cClase = (Class<? extends Activity>) Class.forName(oIntent.getComponent().getClassName());
		// create() runs onCreate; an activity that calls finish there is left unstarted and
		// unshown, and the caller gets it with isFinishing true.
		ActivityController<? extends Activity> oControlador = Robolectric.buildActivity(cClase, oIntent).create();
		if (!oControlador.get().isFinishing()) oControlador.start().postCreate(null).resume().visible();	// as Android
		return oControlador;
	}

	// The activity it started next (after letting the main looper run).
	static Intent Siguiente(Activity oActividad) {
		// 100 ms lets posted work run before the started intents are read; an activity that starts
		// its successor later than that fails the assertion.
		Esperar(100);
		// getNextStartedActivity removes the intent from the queue, so a second call on the same
		// activity gives the one after it.
		Intent oIntent = shadowOf(oActividad).getNextStartedActivity();
		assertNotNull("nothing started by " + oActividad.getClass().getSimpleName(), oIntent);
		return oIntent;
	}

	// A horizontal fling across the screen (to the left = next page).
	static void Deslizar(Activity oActividad, boolean bIzquierda) {
		long t = SystemClock.uptimeMillis();
		// Worked values to the left: x goes 600, 500, 400, 300, 200, 100 at y 500 over 50 ms; to
		// the right the same points run in reverse. The tests expect this to turn the page.
		float x0 = bIzquierda ? 600 : 100, x1 = bIzquierda ? 100 : 600;
		oActividad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 500, 0));
		for (int i = 1; i <= 4; i++)
			oActividad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, 500, 0));
		oActividad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, 500, 0));
		// One second lets the page change, and anything it posts, finish before the caller checks
		// the page.
		Esperar(1000);
	}

	/**
	 * Depth-first, and the first match wins; null when no TextView's text starts with sTexto.
	 * Unlike clsCeldasTest.BuscarTexto, it matches by prefix and also finds hidden views.
	 */
	static View BuscarTexto(View oVista, String sTexto) {
		if (oVista instanceof TextView && ((TextView) oVista).getText().toString().startsWith(sTexto)) return oVista;
		if (oVista instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) oVista).getChildCount(); i++) {
				View oEncontrada = BuscarTexto(((ViewGroup) oVista).getChildAt(i), sTexto);
				if (oEncontrada != null) return oEncontrada;
			}
		return null;
	}
}
