/*
 * Robolectric tests that drive the launcher's call and list screens: the dialer, the countdown
 * before a call, the contacts list with its search, picking and editing, the contact editor, and
 * the installed-apps list. Preparar registers a fake contacts provider with three contacts, a fake
 * SMS provider and two fake apps, then opens the home activity, so every test starts from the home
 * screen. A test moves from one screen to the next by taking the intent the previous activity
 * started and building that activity (Abrir), and waits with EsperarHilos for the background loads
 * that fill the lists. Several tests write fields of clsPrincipal.oDatos directly, the shared data
 * the screens read when they are built or tapped.
 */
package ixvalio.mega.icon.launcher;

import static ixvalio.mega.icon.launcher.clsDatosDePrueba.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// countdown, dialer, contacts list, editing contacts, installed apps.
public class clsContactosTest extends clsPruebaBase {

	/**
	 * The fake contacts provider; tests change its rows and then deliver an activity result so the
	 * open list re-reads them.
	 */
	clsProveedorContactos oContactos;
	/**
	 * Home activity opened by Preparar; its cells, found by action number through Celda, open the
	 * screens under test.
	 */
	clsPrincipal oPrincipal;

	@Before
	public void Preparar() {
		UsuarioHabitual();
		// Registered under the "com.android.contacts" authority so the app's contact queries reach
		// it.
		oContactos = Registrar("com.android.contacts", new clsProveedorContactos());
		// The accent in "Ána" is what the search tests match against plain "ANA" and "ána".
		oContactos.Anadir("1", "Ána Pérez", "600 111 222");
		// Bruno has two numbers and Carla none, which ContactoConVariosYSinNumero and
		// ModificarContacto rely on.
		oContactos.Anadir("2", "Bruno Díaz", "600333444", "911222333");
		oContactos.Anadir("3", "Carla Sin");
		Registrar("sms", new clsProveedorSms());
		// Two launchable apps; together with the launcher itself the apps list shows three rows.
		InstalarApp("com.ej.calculadora", "Calculadora");
		InstalarApp("com.ej.notas", "Notas");
		// Opened last, so the providers and apps above already exist when the launcher loads its
		// data.
		oPrincipal = AbrirPrincipal().get();
	}

	// The activity the last one started, built and shown as Android would.
	<T extends Activity> T Abrir(Activity oDesde, Class<T> cClase) {
		// getNextStartedActivity takes the intent off the queue, so a second call sees the next
		// one or null; the assert fails the test if another screen was started.
		Intent oIntent = shadowOf(oDesde).getNextStartedActivity();
		assertEquals(cClase.getName(), oIntent.getComponent().getClassName());
		// setup brings the activity through create, start and resume to visible, as a real start
		// would.
		return Robolectric.buildActivity(cClase, oIntent).setup().get();
	}

	/**
	 * Depth-first search for the first TextView, buttons included, whose text equals sTexto; null
	 * if none matches. Used to press dialer keys by their digit label.
	 */
	static View ConTexto(View v, String sTexto) {
		// contentEquals compares characters against any CharSequence, so styled or built text
		// still matches.
		if (v instanceof TextView && sTexto.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View h = ConTexto(((ViewGroup) v).getChildAt(i), sTexto);
				if (h != null) return h;
			}
		return null;
	}

	/**
	 * Each row's tag is the clsAplicacion it shows; returns the first row for the package, or
	 * null.
	 */
	static View App(LinearLayout ll, String sPaquete) {
		for (int i = 0; i < ll.getChildCount(); i++)
			if (((clsAplicacion) ll.getChildAt(i).getTag()).sPaquete.equals(sPaquete)) return ll.getChildAt(i);
		return null;
	}

	/**
	 * Names of the visible rows only, each followed by ';', so a filtered list can be compared as
	 * one string; after the search "ANA" only the first row is visible, giving "Ána Pérez;".
	 */
	static String Nombres(LinearLayout ll) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < ll.getChildCount(); i++)
			if (ll.getChildAt(i).getVisibility() == View.VISIBLE) s.append(((clsContacto) ll.getChildAt(i).getTag()).sNombre).append(";");
		return s.toString();
	}

	/**
	 * Cell action 5 opens the contacts list; the wait holds until the three contacts from Preparar
	 * are built as rows.
	 */
	clsMostrarContactos AbrirContactos() {
		Celda(oPrincipal, 5).performClick();
		clsMostrarContactos oLista = Abrir(oPrincipal, clsMostrarContactos.class);
		EsperarHilos(() -> oLista.llContactos.getChildCount() == 3);
		return oLista;
	}

	// dialer cell, empty number refused, 600111222 -> countdown with the contact's name -> the call after 5 s.
	@Test
	public void DialerCuentaAtrasYLlama() {
		// Cell action 2 opens the dialer.
		Celda(oPrincipal, 2).performClick();
		clsMostrarDialer oDialer = Abrir(oPrincipal, clsMostrarDialer.class);
		View vRaiz = oDialer.getWindow().getDecorView();
		// With no digits typed, Aceptar shows the "write a number" dialog and the dialer stays
		// open.
		vRaiz.findViewById(R.id.butAceptar).performClick();
		assertEquals(oDialer.getString(R.string.Global_EscribaNumero), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(oDialer.isFinishing());
		// Each digit is pressed through the key whose label is that digit.
		for (char c : "600111222".toCharArray()) ConTexto(vRaiz, "" + c).performClick();
		vRaiz.findViewById(R.id.butAceptar).performClick();
		assertTrue(oDialer.isFinishing());
		clsContandoParaLlamar oCuenta = Abrir(oDialer, clsContandoParaLlamar.class);
		assertEquals("600111222", oCuenta.sNumero);
		// Typed without spaces, the number still matches Ána's stored "600 111 222", so the
		// countdown shows her name instead of the number.
		assertEquals("Ána Pérez", oCuenta.lblNumero.getText().toString());
		// At 3 s no call has started yet; by 5.5 s the call intent is there, which brackets the 5
		// s countdown.
		Esperar(3000);
		assertNull(shadowOf(oCuenta).getNextStartedActivity());
		Esperar(2500);
		Intent oLlamada = shadowOf(oCuenta).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, oLlamada.getAction());
		assertEquals("tel: 600111222", oLlamada.getDataString());
	}

	/**
	 * Sets the cancel mode in the shared preferences before building, so the new countdown for
	 * "555" sees it.
	 */
	clsContandoParaLlamar Cuenta(int iModo) {
		clsPrincipal.oDatos.oPreferencias.iModoBotonCancelarLlamada = iModo;
		return Robolectric.buildActivity(clsContandoParaLlamar.class,
				new Intent(oApp, clsContandoParaLlamar.class).putExtra("sNumero", "555")).setup().get();
	}

	// each cancel mode (tap; swipe right; long press, where a tap only hints).
	@Test
	public void CuentaAtrasModosDeCancelar() {
		// Mode 1: a plain tap on Cancel ends the screen.
		clsContandoParaLlamar o = Cuenta(1);
		assertEquals("555", o.lblNumero.getText().toString());	// no contact: the number
		o.butCancelar.performClick();
		assertTrue(o.isFinishing());
		// Waiting past the 5 s countdown shows the cancel also dropped the pending call.
		Esperar(6000);
		assertNull(shadowOf(o).getNextStartedActivity());

		// Mode 2: a swipe to the right, sent as raw touch events sharing one down time, x going
		// from 10 to 300 in 50 ms at a fixed y.
		o = Cuenta(2);
		long t = SystemClock.uptimeMillis();
		o.butCancelar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		o.butCancelar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 20, 0));
		o.butCancelar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 250, 20, 0));
		o.butCancelar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 20, 0));
		assertTrue(o.isFinishing());

		// Mode 3: a tap only shows a toast asking for a long press; the short wait lets the toast
		// post.
		o = Cuenta(3);
		o.butCancelar.performClick();
		Esperar(10);
		assertFalse(o.isFinishing());
		assertEquals(o.getString(R.string.DebeHacerPulsacionLarga), ShadowToast.getTextOfLatestToast());
		o.butCancelar.performLongClick();
		assertTrue(o.isFinishing());
	}

	// tapping the counter calls at once; a second tap on "Llamando…" does nothing: one call, no crash.
	@Test
	public void CuentaAtrasToqueEnElContador() {
		clsContandoParaLlamar o = Cuenta(1);
		// A tap on the counter calls at once and turns its text into "Llamando…".
		o.lblContador.performClick();
		assertEquals(o.getString(R.string.Global_Llamando), o.lblContador.getText().toString());
		o.lblContador.performClick();
		// Exactly one call intent: the second read of the queue is null.
		assertEquals("tel: 555", shadowOf(o).getNextStartedActivity().getDataString());
		assertNull(shadowOf(o).getNextStartedActivity());
	}

	// the Contacts cell lists the contacts sorted; the search ignores accents and case; one number calls it.
	@Test
	public void ContactosBuscarYLlamar() {
		clsMostrarContactos oLista = AbrirContactos();
		assertEquals("Ána Pérez;Bruno Díaz;Carla Sin;", Nombres(oLista.llContactos));
		// Both searches match only "Ána Pérez", so the filter ignores case and accents; none of
		// the other names holds "ana".
		oLista.txtBuscar.setText("ANA");
		assertEquals("Ána Pérez;", Nombres(oLista.llContactos));
		oLista.txtBuscar.setText("ána");
		assertEquals("Ána Pérez;", Nombres(oLista.llContactos));
		// The first row has one number, so the tap goes straight to the countdown with that number
		// as stored, spaces included.
		oLista.llContactos.getChildAt(0).performClick();
		assertTrue(oLista.isFinishing());
		assertEquals("600 111 222", Abrir(oLista, clsContandoParaLlamar.class).sNumero);
	}

	// several numbers -> choose one; no number -> a toast; picking for a call cell (after a rotation) returns the contact.
	@Test
	public void ContactoConVariosYSinNumero() {
		clsMostrarContactos oLista = AbrirContactos();
		// Row 2 is Carla, who has no number: a toast and the list stays open.
		oLista.llContactos.getChildAt(2).performClick();
		Esperar(10);
		assertEquals(oLista.getString(R.string.Global_ContactoSinTelefono), ShadowToast.getTextOfLatestToast());
		assertFalse(oLista.isFinishing());
		// Bruno's two numbers are offered in a dialog; item 1 is his second number.
		oLista.llContactos.getChildAt(1).performClick();
		AlertDialog oDialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, oDialogo.getListView().getAdapter().getCount());
		shadowOf(oDialogo).clickOnItem(1);
		assertEquals("911222333", Abrir(oLista, clsContandoParaLlamar.class).sNumero);

		// iAccion 1 opens the list to pick a contact for a call cell: a row returns its contact as
		// the result instead of calling.
		ActivityController<clsMostrarContactos> c = Robolectric.buildActivity(clsMostrarContactos.class,
				new Intent(oApp, clsMostrarContactos.class).putExtra("iAccion", 1)).setup();
		EsperarHilos(() -> c.get().llContactos.getChildCount() == 3);	// the screen locks rotation while its list loads
		clsMostrarContactos oElegir = c.recreate().get();	// rotated
		EsperarHilos(() -> oElegir.llContactos.getChildCount() == 3);
		oElegir.llContactos.getChildAt(0).performClick();
		// The result carries the contact's id, name and number as extras.
		assertEquals(Activity.RESULT_OK, shadowOf(oElegir).getResultCode());
		Intent oRes = shadowOf(oElegir).getResultIntent();
		assertEquals("1", oRes.getStringExtra("sId"));
		assertEquals("Ána Pérez", oRes.getStringExtra("sNombre"));
		assertEquals("600 111 222", oRes.getStringExtra("sTelefono"));
	}

	// while contacts are still loading the list closes with a toast.
	@Test
	public void ContactosAunCargando() {
		// A null contacts list is what the screen treats as still loading.
		clsPrincipal.oDatos.cContactos = null;
		Celda(oPrincipal, 5).performClick();
		Intent oIntent = shadowOf(oPrincipal).getNextStartedActivity();
		// Only created, since the screen finishes inside onCreate; the toast shows after the
		// looper runs.
		clsMostrarContactos oLista = Robolectric.buildActivity(clsMostrarContactos.class, oIntent).create().get();
		assertTrue(oLista.isFinishing());
		Esperar(10);
		assertEquals(oLista.getString(R.string.Global_AunCargando), ShadowToast.getTextOfLatestToast());
	}

	// the pencil refuses without the setting; with it (kept through a rotation), the system editor round trips
	// (edit and add) re-read the list.
	@Test
	public void EditarYAnadirContactos() {
		Celda(oPrincipal, 5).performClick();
		ActivityController<clsMostrarContactos> c = Robolectric.buildActivity(clsMostrarContactos.class, shadowOf(oPrincipal).getNextStartedActivity()).setup();
		clsMostrarContactos oAntes = c.get();
		EsperarHilos(() -> oAntes.llContactos.getChildCount() == 3);
		// With editing off, the pencil only shows a toast and the Add button stays hidden.
		clsPrincipal.oDatos.oPreferencias.bElUsuarioPuedeEditarContactos = false;
		oAntes.imgviewIniciarEdicion.performClick();
		Esperar(10);
		assertTrue(ShadowToast.showedToast(oAntes.getString(R.string.MostrarContactos_NoPuedeEditar)));
		assertEquals(View.GONE, oAntes.butAnadir.getVisibility());

		clsPrincipal.oDatos.oPreferencias.bElUsuarioPuedeEditarContactos = true;
		oAntes.imgviewIniciarEdicion.performClick();
		// Confirming the dialog turns on edit mode.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Esperar(10);	// the dialog delivers the click through the looper; only then is the list rebuilt
		EsperarHilos(() -> oAntes.llContactos.getChildCount() == 3);
		// Edit mode survives the recreate: Add is visible on the new instance.
		clsMostrarContactos oLista = c.recreate().get();	// rotated
		EsperarHilos(() -> oLista.llContactos.getChildCount() == 3);
		assertEquals(View.VISIBLE, oLista.butAnadir.getVisibility());
		// In edit mode a tap on a row opens the system editor for a result, on the contacts URI
		// followed by the contact's id, instead of calling.
		oLista.llContactos.getChildAt(0).performClick();
		Intent oEditar = shadowOf(oLista).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_EDIT, oEditar.getAction());
		assertEquals("content://com.android.contacts/contacts/1", oEditar.getDataString());
		// The provider row is renamed before the result arrives, so the re-read shows "Zoe Pérez",
		// sorted last.
		oContactos.cContactos.set(0, new String[] { "1", "Zoe Pérez", "600 111 222" });
		shadowOf(oLista).receiveResult(oEditar, Activity.RESULT_OK, null);
		EsperarHilos(() -> oLista.llContactos.getChildCount() == 3);
		assertEquals("Bruno Díaz;Carla Sin;Zoe Pérez;", Nombres(oLista.llContactos));

		oLista.butAnadir.performClick();
		Intent oAnadir = shadowOf(oLista).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_INSERT, oAnadir.getAction());
		oContactos.Anadir("4", "Dani", "700");
		// Dani is added before the ACTION_INSERT result; after the re-read it sorts between Carla
		// and Zoe.
		shadowOf(oLista).receiveResult(oAnadir, Activity.RESULT_OK, null);
		EsperarHilos(() -> oLista.llContactos.getChildCount() == 4);
		assertEquals("Bruno Díaz;Carla Sin;Dani;Zoe Pérez;", Nombres(oLista.llContactos));
	}

	// clsModificarContacto on a contact handed to it: rename, drop a number, add one; empty and repeated numbers are refused.
	@Test
	public void ModificarContacto() {
		// The contact is handed over through a static field before the activity is built; index 1
		// is Bruno.
		clsModificarContacto.oContacto = clsPrincipal.oDatos.cContactos.get(1);	// Bruno, 2 numbers
		clsModificarContacto o = Robolectric.buildActivity(clsModificarContacto.class).setup().get();
		assertEquals("Bruno Díaz", o.txtNombre.getText().toString());
		assertEquals(2, o.llTelefonos.getChildCount());
		((LinearLayout) o.llTelefonos.getChildAt(0)).getChildAt(1).performClick();	// bin of 600333444
		// Adds an empty number row, which Aceptar then refuses.
		o.onbutAnadirNumero(null);
		o.butAceptar.performClick();
		assertFalse(o.isFinishing());	// the new number is empty
		EditText txtNuevo = (EditText) ((LinearLayout) o.llTelefonos.getChildAt(1)).getChildAt(0);
		// The surrounding spaces are trimmed before comparing, so it matches the number already
		// there and is refused as repeated.
		txtNuevo.setText(" 911222333 ");
		o.butAceptar.performClick();
		assertFalse(o.isFinishing());	// repeated
		Esperar(10);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(o.getString(R.string.MostrarContactos_TelefonoRepetido)));
		txtNuevo.setText("622");
		// The name is trimmed the same way before it is stored.
		o.txtNombre.setText("  Bruno D. ");
		o.butAceptar.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(o).getResultCode());
		assertEquals("Bruno D.", clsModificarContacto.oContacto.sNombre);
		// The numbers come back in row order, joined with a newline.
		assertEquals("911222333\n622", clsModificarContacto.oContacto.ObtenerTelefonosDeContacto());
	}

	// the Apps cell lists the installed apps; the search filters; a tap saves the icon and launches the app.
	@Test
	public void AppsBuscarYLanzar() {
		// Cell action 7 opens the installed apps.
		Celda(oPrincipal, 7).performClick();
		clsMostrarAppsInstaladas oApps = Abrir(oPrincipal, clsMostrarAppsInstaladas.class);
		LinearLayout ll = oApps.findViewById(R.id.llAplicaciones);
		assertEquals(3, ll.getChildCount());	// with the launcher itself
		((EditText) oApps.findViewById(R.id.txtBuscar)).setText("calc");
		assertEquals(View.VISIBLE, App(ll, "com.ej.calculadora").getVisibility());
		assertEquals(View.GONE, App(ll, "com.ej.notas").getVisibility());
		App(ll, "com.ej.calculadora").performClick();
		Intent oLanzada = shadowOf(oApps).getNextStartedActivity();
		// The launch intent may name the app by package or by component; either must be the
		// calculator.
		assertEquals("com.ej.calculadora", oLanzada.getPackage() != null ? oLanzada.getPackage() : oLanzada.getComponent().getPackageName());
		assertEquals(Activity.RESULT_OK, shadowOf(oApps).getResultCode());
		// The tap also writes the app's icon to TempImage.png2 in the app's folder on external
		// storage.
		assertTrue(new File(Environment.getExternalStorageDirectory() + "/" + oApps.getString(R.string.Global_PathDeAplicacion) + "/TempImage.png2").exists());
	}

	// picking for a cell (after a rotation) returns the app; an app removed since the load gives the error dialog.
	@Test
	public void AppsElegirYAppDesinstalada() {
		// iAccion 1 opens the list to pick an app for a cell; the activity is recreated right
		// after setup.
		clsMostrarAppsInstaladas oApps = Robolectric.buildActivity(clsMostrarAppsInstaladas.class,
				new Intent(oApp, clsMostrarAppsInstaladas.class).putExtra("iAccion", 1)).setup().recreate().get();	// rotated
		LinearLayout ll = oApps.findViewById(R.id.llAplicaciones);
		App(ll, "com.ej.notas").performClick();
		assertEquals("com.ej.notas", shadowOf(oApps).getResultIntent().getStringExtra("sPaquete"));
		assertEquals("Notas", shadowOf(oApps).getResultIntent().getStringExtra("sNombre"));

		// Notas is removed from the package manager and from the launcher query, yet still listed
		// in the screen opened next.
		shadowOf(oApp.getPackageManager()).removePackage("com.ej.notas");
		shadowOf(oApp.getPackageManager()).removeResolveInfosForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.ej.notas"), "com.ej.notas");
		Celda(oPrincipal, 7).performClick();
		clsMostrarAppsInstaladas oLanzar = Abrir(oPrincipal, clsMostrarAppsInstaladas.class);
		App((LinearLayout) oLanzar.findViewById(R.id.llAplicaciones), "com.ej.notas").performClick();
		assertFalse(oLanzar.isFinishing());
		// The tap keeps the screen open and shows an error dialog ending with the package name in
		// quotes.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("'com.ej.notas'"));
	}
}
