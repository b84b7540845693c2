/*
 * Exercises cells on the home pages through clsPrincipal, both in edit mode and outside it. A test
 * opens clsPrincipal with EntrarEnEdicion, or with UsuarioHabitual and AbrirPrincipal, then plays
 * the user: it long-presses a page or taps a button on a cell's edit strip. Abrir builds each
 * activity the caller started for a result, the test fills it in, and Devolver hands the child's
 * result back so the caller applies it. Checks read clsPrincipal.oDatos, the views, the icon files
 * in a page's folder and, after FinalizarEdicion, the tbCeldas rows. The helpers share oPrincipal.
 */
package ixvalio.mega.icon.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

// cells of a page, added, edited, moved, resized, deleted and run, through clsPrincipal.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class clsCeldasTest extends clsPruebaBase {

	/**
	 * Set by EntrarEnEdicion or by the test itself; Menu, Pagina, PulsarLargoEnPagina and
	 * TocarCelda all act on it.
	 */
	clsPrincipal oPrincipal;

	// HOME, then the menu item "start editing" (no password: the question screen answers OK at once).
	void EntrarEnEdicion() throws Exception {
		UsuarioHabitual();
		oPrincipal = AbrirPrincipal().get();
		// Starting edit mode opens the question screen for a result; Abrir takes that request
		// below.
		Menu("mnuIniciarEdicion");
		Activity oPregunta = Abrir(oPrincipal);
		assertTrue(oPregunta.isFinishing());
		// Handing the question screen's result back is what must switch clsPrincipal into edit
		// mode.
		Devolver(oPrincipal, oPregunta);
		assertTrue(clsPrincipal.bEditando);
		// Polls up to 100 times, 100 ms each, because page 1's fragment may not exist or may not
		// be in edit mode yet right after the switch.
		for (int i = 0; i < 100 && (Pagina(1) == null || !Pagina(1).bEditando); i++) EsperarHilos(100);
		assertTrue(Pagina(1).bEditando);
	}

	/**
	 * The item is looked up by tag in the decor view, so the menu that opens must be part of the
	 * activity's own window.
	 */
	void Menu(String sTag) {
		oPrincipal.findViewById(R.id.imgviewMostrarMenu).performClick();
		oPrincipal.getWindow().getDecorView().findViewWithTag(sTag).performClick();
	}

	// The page fragment now showing page iPagina
	clsPaginaX Pagina(int iPagina) {
		// The pager can keep several page fragments alive; only one with a view whose
		// iPaginaActual matches counts. The result is null while that page is not built.
		for (Fragment oF : oPrincipal.getSupportFragmentManager().getFragments())
			if (oF instanceof clsPaginaX && oF.getView() != null && ((clsPaginaX) oF).iPaginaActual == iPagina)
				return (clsPaginaX) oF;
		return null;
	}

	// Builds the activity that oLlamador started for a result, as Android would
	static Activity Abrir(Activity oLlamador) throws Exception {
		// The entry is removed as it is read, so each Abrir takes oLlamador's next request in
		// order; it throws NullPointerException when nothing was started for a result.
		Intent oIntent = shadowOf(oLlamador).getNextStartedActivityForResult().intent;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(oIntent.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible, as a real start would.
		Activity oA = Robolectric.buildActivity(c, oIntent).setup().get();
		Esperar(100);
		return oA;
	}

	// Hands oHija's result back to oLlamador
	static void Devolver(Activity oLlamador, Activity oHija) {
		// Robolectric pairs the child's own starting intent with the stored request, which gives
		// the request code back to oLlamador.
		assertTrue(oHija.isFinishing());
		// The code and data are what the child set with setResult; a child that never set one
		// gives RESULT_CANCELED.
		shadowOf(oLlamador).receiveResult(oHija.getIntent(), shadowOf(oHija).getResultCode(), shadowOf(oHija).getResultIntent());
		Esperar(100);
	}

	// Long-press on an empty place of the page at (x, y): clsAnadirCelda opens
	Activity PulsarLargoEnPagina(clsPaginaX oPagina, int x, int y) throws Exception {
		// The DOWN gives the page the press point, the tests expect the new cell to be placed
		// there, and the CANCEL ends the gesture so no click follows the long-press.
		long t = SystemClock.uptimeMillis();
		oPagina.flPrincipal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		oPagina.flPrincipal.performLongClick();
		oPagina.flPrincipal.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_CANCEL, x, y, 0));
		Activity oAnadir = Abrir(oPrincipal);
		assertEquals(clsAnadirCelda.class, oAnadir.getClass());
		return oAnadir;
	}

	// Button of the cell's edit strip: 0 edit, 1 delete, 2 resize
	static View Boton(clsCelda oCelda, int i) {
		// The strip is taken as the last child of layoutCelda, so any view added after it would
		// break each test that uses Boton.
		return ((ViewGroup) oCelda.layoutCelda.getChildAt(oCelda.layoutCelda.getChildCount() - 1)).getChildAt(i);
	}

	// Rows of tbCeldas as "iPagina:iAccion:sTexto:sAux1:x,y,w,h"
	String Filas() {
		// A separate read-only connection to the app's database file, so it sees only rows already
		// written.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(oApp.getDatabasePath("dbMegaIconLauncher").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Ordered by page, then by kind, so the text is in a stable order.
		Cursor c = db.rawQuery("SELECT iPagina, iAccion, sTexto, sAux1, iPosicionX, iPosicionY, iAncho, iAlto FROM tbCeldas ORDER BY iPagina, iAccion", null);
		StringBuilder s = new StringBuilder();
		// Example: page 1, kind 4, text Notas, sAux1 com.ejemplo.notas at 500,500 and 192x192
		// gives "1:4:Notas:com.ejemplo.notas:500,500,192,192"; a null text column prints as
		// "null".
		while (c.moveToNext())
			s.append(c.getInt(0)).append(':').append(c.getInt(1)).append(':').append(c.getString(2)).append(':').append(c.getString(3))
				.append(':').append(c.getInt(4)).append(',').append(c.getInt(5)).append(',').append(c.getInt(6)).append(',').append(c.getInt(7)).append('\n');
		c.close();
		db.close();
		return s.toString();
	}

	void FinalizarEdicion() throws Exception {
		// Rows are read only after leaving edit mode, and 1.5 s is allowed for the change to
		// finish.
		Menu("mnuFinalizarEdicion");
		EsperarHilos(1500);
		assertFalse(clsPrincipal.bEditando);
	}

	/**
	 * Tells the centre colour of a test picture (yellow, green or red) from the colour of its
	 * sides.
	 */
	static int PixelCentral(Bitmap b) { return b.getPixel(b.getWidth() / 2, b.getHeight() / 2); }

	// 400x200 PNG: iLados on the sides, iCentro in the centred 200x200 square
	File Imagen(int iLados, int iCentro, String sNombre) throws Exception {
		// Worked: the whole 400x200 bitmap is filled with iLados, and the clip then keeps x
		// 100..300, so the second fill paints only the centred 200x200 square; a centred square
		// crop holds only iCentro.
		Bitmap b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		Canvas oCanvas = new Canvas(b);
		oCanvas.drawColor(iLados);
		oCanvas.clipRect(100, 0, 300, 200);
		oCanvas.drawColor(iCentro);
		File f = new File(oApp.getCacheDir(), sNombre);
		// Written as PNG to the app's cache folder; a later call with the same name overwrites the
		// file.
		try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
		return f;
	}

	// "Guardar" on the crop screen
	static void Guardar(Activity oRecorte) {
		// The crop screen's buttons are reached by position: the root layout's second child is the
		// button row, and its second child is Save.
		assertEquals("eu.janmuller.android.simplecropimage.CropImage", oRecorte.getClass().getName());
		ViewGroup ll = (ViewGroup) ((ViewGroup) oRecorte.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) ll.getChildAt(1)).getChildAt(1).performClick();
	}

	// "Descartar" on the crop screen
	static void Descartar(Activity oRecorte) {
		// The same button row as Guardar; its first child is Discard.
		ViewGroup ll = (ViewGroup) ((ViewGroup) oRecorte.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) ll.getChildAt(1)).getChildAt(0).performClick();
	}

	// The phone's contacts store: no rows; every contact's display photo is fFoto
	public static class clsContactos extends Arranque.clsProveedorVacio {
		/**
		 * Static because Robolectric builds the provider itself; ContactoAna sets it before any
		 * screen reads a photo.
		 */
		static File fFoto;
		/**
		 * Every query gives an empty cursor with the asked columns, even a count( query (the base
		 * class would give one row with 0), so no contact comes from the store.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new android.database.MatrixCursor(p != null ? p : new String[] { "_id" }); }
		@Override public android.content.res.AssetFileDescriptor openAssetFile(Uri u, String m) throws java.io.FileNotFoundException {
			// Only a display_photo path is served, and any other file reports not found; a length
			// of -1 covers the whole file.
			if (!u.getPath().endsWith("display_photo")) throw new java.io.FileNotFoundException();
			return new android.content.res.AssetFileDescriptor(android.os.ParcelFileDescriptor.open(fFoto, android.os.ParcelFileDescriptor.MODE_READ_ONLY), 0, -1);
		}
	}

	// Taps the button showing the text iTexto
	static void PulsarTexto(Activity oA, int iTexto) {
		// The assertion message is the label text, so a failure names the label that was not
		// found.
		View v = BuscarTexto(oA.getWindow().getDecorView(), oA.getString(iTexto));
		assertNotNull(oA.getString(iTexto), v);
		v.performClick();
	}

	static View BuscarTexto(View v, String sTexto) {
		// Exact match and only shown views, so a hidden view with the same label is skipped;
		// depth-first, and the first match wins.
		if (v instanceof TextView && sTexto.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View w = BuscarTexto(((ViewGroup) v).getChildAt(i), sTexto);
				if (w != null) return w;
			}
		return null;
	}

	// An installed app with a launcher activity
	void InstalarApp(String sPaquete, String sNombre) {
		// Registers the package with a label and one activity, sPaquete.Inicio, that answers MAIN
		// with CATEGORY_LAUNCHER, so queries for launchable activities find it.
		android.content.pm.PackageInfo oInfo = new android.content.pm.PackageInfo();
		oInfo.packageName = sPaquete;
		oInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		oInfo.applicationInfo.packageName = sPaquete;
		oInfo.applicationInfo.nonLocalizedLabel = sNombre;
		org.robolectric.shadows.ShadowPackageManager oPm = shadowOf(oApp.getPackageManager());
		oPm.installPackage(oInfo);
		android.content.ComponentName oCn = new android.content.ComponentName(sPaquete, sPaquete + ".Inicio");
		oPm.addActivityIfNotPresent(oCn);
		android.content.IntentFilter oFiltro = new android.content.IntentFilter(Intent.ACTION_MAIN);
		oFiltro.addCategory(Intent.CATEGORY_LAUNCHER);
		oPm.addIntentFilterForActivity(oCn, oFiltro);
	}

	// Long-press at (x, y), choose the kind sTag and Continue; returns clsAnadirCelda
	Activity Elegir(int x, int y, String sTag) throws Exception {
		// The long-press goes to page 1, and the kind is chosen by its view tag. After Continue,
		// some kinds start a screen of their own and others finish clsAnadirCelda at once.
		Activity oAnadir = PulsarLargoEnPagina(Pagina(1), x, y);
		oAnadir.getWindow().getDecorView().findViewWithTag(sTag).performClick();
		PulsarTexto(oAnadir, R.string.Global_Continuar);
		return oAnadir;
	}

	// The contacts store gives Ana's photo (yellow sides, iCentro in the centre); the app's list holds only Ana, 600111222
	void ContactoAna(int iCentro) throws Exception {
		Robolectric.setupContentProvider(clsContactos.class, "com.android.contacts");
		clsContactos.fFoto = Imagen(Color.YELLOW, iCentro, "contacto.png");
		// The contact list is filled by hand, and bHayQueReleerContactos is cleared so the alarm
		// receiver does not read the empty store over it.
		clsContacto oAna = new clsContacto(oApp, "7");
		oAna.sNombre = oAna.sNombreSinAcentos = "Ana";
		clsTelefono oTel = new clsTelefono();
		oTel.sNumero = "600111222";
		oAna.cTelefonos.add(oTel);
		clsPrincipal.oDatos.cContactos.clear();
		clsPrincipal.oDatos.cContactos.add(oAna);
		clsPrincipal.oDatos.bHayQueReleerContactos = false;
	}

	// On the call-cell screen: the contacts list, Ana picked
	static void ElegirAna(Activity oLlamar) throws Exception {
		oLlamar.findViewById(R.id.butAbrirContactos).performClick();
		clsMostrarContactos oContactos = (clsMostrarContactos) Abrir(oLlamar);
		// The contact rows appear only after the list screen opens, so the test waits up to 10 s;
		// the first row is Ana, the only contact.
		for (int i = 0; i < 100 && oContactos.llContactos.getChildCount() == 0; i++) EsperarHilos(100);
		oContactos.llContactos.getChildAt(0).performClick();
		Devolver(oLlamar, oContactos);
	}

	// The gallery started by oPantalla gives a picture; the crop screen opens and its crop is discarded
	void DescartarFotoDeGaleria(Activity oPantalla) throws Exception {
		Intent oGaleria = shadowOf(oPantalla).getNextStartedActivityForResult().intent;
		// The chooser is answered with a file URI to a blue-and-red picture; the crop screen may
		// start only after a delay, so the test polls up to 50 times.
		shadowOf(oPantalla).receiveResult(oGaleria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Imagen(Color.BLUE, Color.RED, "foto.png"))));
		for (int i = 0; i < 50 && shadowOf(oPantalla).peekNextStartedActivityForResult() == null; i++) EsperarHilos(100);
		Activity oRecorte = Abrir(oPantalla);
		Descartar(oRecorte);
		Devolver(oPantalla, oRecorte);
	}

	// The run-app screen opened from clsAnadirCelda, with Notas picked from the installed apps
	static clsAnadirCeldaEjecutarApp ElegirNotas(Activity oAnadir) throws Exception {
		// Two screens deep: clsAnadirCelda started the run-app screen, and that screen starts the
		// list of installed apps.
		clsAnadirCeldaEjecutarApp oApp4 = (clsAnadirCeldaEjecutarApp) Abrir(oAnadir);
		clsMostrarAppsInstaladas oApps = (clsMostrarAppsInstaladas) Abrir(oApp4);
		// Each row carries its clsAplicacion as tag; the Notas row is clicked by package, and if
		// no row matches nothing is clicked.
		for (int i = 0; i < oApps.llAplicaciones.getChildCount(); i++)
			if (((clsAplicacion) oApps.llAplicaciones.getChildAt(i).getTag()).sPaquete.equals("com.ejemplo.notas"))
				oApps.llAplicaciones.getChildAt(i).performClick();
		Devolver(oApp4, oApps);
		return oApp4;
	}

	// Next until Accept shows, then Accept
	static void Aceptar(clsAnadirCeldaEjecutarApp o) {
		// Presses Next, half a second per step, until Accept is visible; this loops without end if
		// Accept never shows.
		while (o.butAceptar.getVisibility() != View.VISIBLE) { o.butSiguiente.performClick(); Esperar(500); }
		o.butAceptar.performClick();
	}

	clsCelda Celda(int iPagina, int iAccion) {
		// The first cell of that kind in the page's list order, or null; pages are numbered from 1
		// (pager index 0 is page 1).
		for (clsCelda c : clsPrincipal.oDatos.ObtenerPagina(iPagina).cCeldas) if (c.iAccion == iAccion) return c;
		return null;
	}

	static void Tocar(View v, int iAccion, long lDesde, long lEn, int x, int y) {
		// Both times are passed, so a test can set how long the finger has been down: lEn - lDesde
		// is the press time the view sees.
		v.dispatchTouchEvent(MotionEvent.obtain(lDesde, lEn, iAccion, x, y, 0));
	}

	static String UltimoToast() {
		// Waits 100 ms so a toast posted to the main looper has been shown.
		Esperar(100);
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	static android.app.AlertDialog UltimoDialogo() {
		// The latest dialog of any kind; the cast fails if that dialog is not an AlertDialog.
		return (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	// a cell of each other kind
	@Test
	public void AnadirCeldaDeCadaTipo() throws Exception {
		// Notas must be installed before the list of apps is read.
		InstalarApp("com.ejemplo.notas", "Notas");
		EntrarEnEdicion();
		// Three missed calls: the missed-calls cell later shows the label "3" in red.
		clsPrincipal.oDatos.iLlamadasPerdidas = 3;
		// The page's own list: new cells are appended to it, so the cells added here start at
		// index iCeldas.
		java.util.List<clsCelda> cCeldas = Pagina(1).oPagina.cCeldas;
		int iCeldas = cCeldas.size();

		Activity oAnadir = Elegir(500, 10, "iACCION_DIAL");
		// The dialer kind opens its own screen, where the label Marcar is typed and OK saves it.
		Activity oHija = Abrir(oAnadir);
		((EditText) oHija.findViewById(R.id.txtTexto)).setText("Marcar");
		PulsarTexto(oHija, R.string.Global_OK);
		Devolver(oAnadir, oHija);
		Devolver(oPrincipal, oAnadir);

		oAnadir = Elegir(500, 250, "iACCION_BATERIA");
		// The battery screen needs no input and finishes by itself; its result is handed back
		// after 100 ms.
		oHija = Abrir(oAnadir);
		Esperar(100);
		Devolver(oAnadir, oHija);
		Devolver(oPrincipal, oAnadir);

		oAnadir = Elegir(500, 500, "iACCION_EJECUTAR_APP");
		clsAnadirCeldaEjecutarApp oApp4 = ElegirNotas(oAnadir);
		Aceptar(oApp4);
		Devolver(oAnadir, oApp4);
		Devolver(oPrincipal, oAnadir);

		android.appwidget.AppWidgetProviderInfo oInfo = new android.appwidget.AppWidgetProviderInfo();
		oInfo.provider = new android.content.ComponentName("com.ejemplo.reloj", "com.ejemplo.reloj.Widget");
		// The widget host gives id 33 at its next allocation, so the test knows the id before the
		// pick.
		shadowOf(clsPrincipal.oAppWidgetHost).setAppWidgetIdToAllocate(33);
		oAnadir = Elegir(0, 760, "iACCION_WIDGET");
		oHija = Abrir(oAnadir);
		Intent oPick = shadowOf(oHija).getNextStartedActivityForResult().intent;
		assertEquals(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_PICK, oPick.getAction());
		// Id 33 is bound to the provider before the pick result comes back; with no configure
		// component, the screen goes straight to OK.
		shadowOf(android.appwidget.AppWidgetManager.getInstance(oApp)).addBoundWidget(33, oInfo);
		shadowOf(oHija).receiveResult(oPick, Activity.RESULT_OK, new Intent().putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, 33));
		PulsarTexto(oHija, R.string.Global_OK);
		Devolver(oAnadir, oHija);
		Devolver(oPrincipal, oAnadir);

		String[] arrInmediatas = { "iACCION_MOSTRAR_CONTACTOS_Y_LLAMAR", "iACCION_MOSTRAR_APPS_Y_EJECUTAR", "iACCION_MOSTRAR_LLAMADAS_PERDIDAS", "iACCION_MOSTRAR_SMS" };
		// These four kinds add their cell straight from clsAnadirCelda. Positions for i = 0..3: x
		// is 0, 200, 400, 0 and y is 960, 960, 960, 1160.
		for (int i = 0; i < 4; i++) {
			oAnadir = Elegir(200 * (i % 3), 960 + 200 * (i / 3), arrInmediatas[i]);
			Devolver(oPrincipal, oAnadir);
		}

		oAnadir = Elegir(400, 760, "iACCION_BIG_EMAIL");
		// BigEmail uses the run-app screen with its app already fixed, so Accept is reached
		// without picking an app.
		clsAnadirCeldaEjecutarApp oBig = (clsAnadirCeldaEjecutarApp) Abrir(oAnadir);
		Aceptar(oBig);
		Devolver(oAnadir, oBig);
		Devolver(oPrincipal, oAnadir);

		StringBuilder s = new StringBuilder();
		for (clsCelda c : cCeldas.subList(iCeldas, cCeldas.size())) {
			s.append(c.iAccion).append(':').append(c.sTexto).append(' ');
			// Each new cell must have an icon file in the page folder that decodes as a bitmap.
			assertNotNull(BitmapFactory.decodeFile(Pagina(1).oPagina.sPath + "/" + c.sIcono));
		}
		// Kind:label pairs in the order added: 2 Marcar, 3 battery, 4 Notas, 6 widget, then 5, 7,
		// 8 (the count 3) and 9 from the four quick kinds, and 4 again for BigEmail.
		assertEquals("2:Marcar 3: 4:Notas 6: 5: 7: 8:3 9: 4:" + oApp.getString(R.string.Accion_BigEmail) + " ", s.toString());
		// The widget is the fourth cell added; its id is kept in iAux1, and its host view sits
		// inside the cell's layout.
		clsCelda oWidget = cCeldas.get(iCeldas + 3);
		assertEquals(33, oWidget.iAux1);
		assertSame(oWidget.layoutCelda, oWidget.oAppWidgetHostView.getParent());
		// The seventh cell added is the missed-calls one, and its count label is red.
		TextView lblPerdidas = (TextView) cCeldas.get(iCeldas + 6).layoutCelda.findViewWithTag("Texto");
		assertEquals(Color.RED, lblPerdidas.getCurrentTextColor());
		FinalizarEdicion();
		String sFilas = Filas();
		// Cells keep their long-press point and a 192x192 size; an app cell stores its package in
		// sAux1.
		assertTrue(sFilas, sFilas.contains("1:4:Notas:com.ejemplo.notas:500,500,192,192"));
		assertTrue(sFilas, sFilas.contains("1:4:" + oApp.getString(R.string.Accion_BigEmail) + ":" + clsAnadirCeldaEjecutarAppEspecifica.sPAQUETE_BIG_EMAIL + ":400,760,"));
		assertTrue(sFilas, sFilas.contains("1:6:::0,760,"));
		// 14 rows: the five cells of the first run plus the nine added here.
		assertEquals(14, sFilas.split("\\n").length);
	}

	// the pencil of the dialer cell opens its screen with the cell's values; the new label and icon are kept
	@Test
	public void EditarCelda() throws Exception {
		EntrarEnEdicion();
		// Kind 2 is the dialer cell from the first run.
		clsCelda oCelda = Celda(1, 2);
		Boton(oCelda, 0).performClick();
		Activity oDialer = Abrir(oPrincipal);
		assertEquals(clsAnadirCeldaDialer.class, oDialer.getClass());
		// The dialer screen receives the full path of the cell's icon file.
		assertEquals(Pagina(1).oPagina.sPath + "/" + oCelda.sIcono, oDialer.getIntent().getStringExtra("sIcono"));
		((EditText) oDialer.findViewById(R.id.txtTexto)).setText("TECLADO");
		PulsarTexto(oDialer, R.string.Global_OK);
		Devolver(oPrincipal, oDialer);
		TextView lblTexto = (TextView) Celda(1, 2).layoutCelda.findViewWithTag("Texto");
		assertEquals("TECLADO", lblTexto.getText().toString());
		assertEquals(255, Color.alpha(lblTexto.getCurrentTextColor()));	// the label can be seen
		// The icon file the cell names after editing exists in the page folder.
		assertTrue(new File(Pagina(1).oPagina.sPath + "/" + Celda(1, 2).sIcono).exists());
		// Kinds with nothing to edit only say so
		Boton(Celda(1, 3), 0).performClick();
		// Such a kind only shows the toast and starts nothing.
		assertEquals(oApp.getString(R.string.NoHayOpcionesParaItem), UltimoToast());
		assertNull(shadowOf(oPrincipal).peekNextStartedActivityForResult());
		// A new cell is begun and the screen rotates while its screen is open: the page, rebuilt from its saved
		// state as Android does, keeps the new cell's id and the edited cell apart
		clsPaginaX oPagina = Pagina(1);
		// The long-press opens clsAnadirCelda and leaves the page's oCeldaNueva set.
		PulsarLargoEnPagina(oPagina, 600, 1000);
		android.support.v4.app.FragmentManager oFm = oPrincipal.getSupportFragmentManager();
		// A second fragment is built from the first one's saved instance state, the way Android
		// rebuilds a fragment after a rotation.
		clsPaginaX oRotada = new clsPaginaX();
		oRotada.setInitialSavedState(oFm.saveFragmentInstanceState(oPagina));
		oFm.beginTransaction().add(oRotada, null).commitNow();
		assertEquals(oPagina.oCeldaNueva.iCelda, oRotada.oCeldaNueva.iCelda);
		assertNotNull(oPagina.oCeldaParaEditar);
		// The cell being edited comes back as the very same object, not an equal copy.
		assertSame(oPagina.oCeldaParaEditar, oRotada.oCeldaParaEditar);
		// The extra fragment is removed so Pagina(1) finds only the real page.
		oFm.beginTransaction().remove(oRotada).commitNow();
		FinalizarEdicion();
		// The dialer cell keeps its place, 0,288, and its size; only the label changed.
		assertTrue(Filas(), Filas().contains("1:2:TECLADO::0,288,192,192"));
	}

	// dragging a cell snaps it to the grid; held at an edge it goes to the next or previous page, and swipes still page
	@Test
	public void MoverCelda() throws Exception {
		EntrarEnEdicion();
		EsperarHilos(1000);	// a page's folder is named after the second it is made: not the first run's second
		Menu("mnuAnadirPantalla");
		// Picks the dialog's second item, and page 2 is then waited for.
		shadowOf(UltimoDialogo()).clickOnItem(1);
		for (int i = 0; i < 100 && Pagina(2) == null; i++) EsperarHilos(100);
		assertEquals(2, clsPrincipal.oDatos.cPaginas.size());
		clsPrincipal.oMiViewPager.setCurrentItem(0);	// the user goes back to page 1
		Esperar(1000);
		clsCelda oBateria = Celda(1, 3);
		// A cell is dragged by its edit strip, which is the parent of the strip's buttons.
		View vTira = (View) Boton(oBateria, 0).getParent();
		long t = SystemClock.uptimeMillis();
		// Worked snap: the battery cell starts at 288,48 (see CambiarTamano). The finger moves +13
		// and +140, giving 301,188, and the cell lands on 312,192, multiples of the 24 px step (a
		// 192 px cell is 8 steps).
		Tocar(vTira, MotionEvent.ACTION_DOWN, t, t, 300, 60);
		Tocar(vTira, MotionEvent.ACTION_MOVE, t, t + 100, 313, 200);
		Tocar(vTira, MotionEvent.ACTION_UP, t, t + 200, 313, 200);
		Esperar(1000);
		assertEquals(312, oBateria.iPosicionX);
		assertEquals(192, oBateria.iPosicionY);
		android.widget.FrameLayout.LayoutParams oSitio = (android.widget.FrameLayout.LayoutParams) oBateria.layoutCelda.getLayoutParams();
		assertEquals(312, oSitio.leftMargin);	// laid out where it is drawn after the snap, so the next drag starts there
		assertEquals(192, oSitio.topMargin);

		clsCelda oApps = Celda(1, 7);
		String sIcono = oApps.sIcono;
		vTira = (View) Boton(oApps, 0).getParent();
		t = SystemClock.uptimeMillis();
		Tocar(vTira, MotionEvent.ACTION_DOWN, t, t, 400, 300);
		// The finger reaches x 700 by the right edge; by its event time only 500 ms have passed,
		// so the cell stays.
		Tocar(vTira, MotionEvent.ACTION_MOVE, t, t + 500, 700, 300);
		assertSame(oApps, Celda(1, 7));	// not before 1.5 s at the edge
		Tocar(vTira, MotionEvent.ACTION_MOVE, t, t + 1600, 705, 300);
		Esperar(1000);
		// After the hold, the cell is in page 2's list, the pager shows page 2, the cell's view is
		// under page 2 and its icon file is in page 2's folder.
		assertNull(Celda(1, 7));
		assertSame(oApps, Celda(2, 7));
		assertEquals(1, clsPrincipal.oMiViewPager.getCurrentItem());
		assertSame(Pagina(2).flPrincipal, oApps.layoutCelda.getParent());
		assertTrue(new File(clsPrincipal.oDatos.ObtenerPagina(2).sPath + "/" + sIcono).exists());
		// The old page's view left the pager: Android cancels its gesture
		Tocar(vTira, MotionEvent.ACTION_CANCEL, t, t + 1700, 705, 300);
		EsperarHilos(500);
		// Once the gesture is cancelled, the cell is placed at x 528 on the new page.
		assertEquals(528, oApps.iPosicionX);
		// Swipes change page again: to page 1 and back
		clsArranqueTest.Deslizar(oPrincipal, false);
		assertEquals(0, clsPrincipal.oMiViewPager.getCurrentItem());
		clsArranqueTest.Deslizar(oPrincipal, true);
		assertEquals(1, clsPrincipal.oMiViewPager.getCurrentItem());
		// And from page 2 back to page 1 by the left edge
		vTira = (View) Boton(oApps, 0).getParent();
		t = SystemClock.uptimeMillis();
		// Held at x 20 by the left edge for 1600 ms, the cell goes back to page 1, and its icon
		// file too.
		Tocar(vTira, MotionEvent.ACTION_DOWN, t, t, 600, 300);
		Tocar(vTira, MotionEvent.ACTION_MOVE, t, t + 1600, 20, 300);
		Esperar(1000);
		Tocar(vTira, MotionEvent.ACTION_CANCEL, t, t + 1700, 20, 300);
		assertSame(oApps, Celda(1, 7));
		assertEquals(0, clsPrincipal.oMiViewPager.getCurrentItem());
		assertTrue(new File(clsPrincipal.oDatos.ObtenerPagina(1).sPath + "/" + sIcono).exists());
		clsArranqueTest.Deslizar(oPrincipal, true);
		assertEquals(1, clsPrincipal.oMiViewPager.getCurrentItem());
		FinalizarEdicion();
		String sFilas = Filas();
		// After saving, the battery keeps its snapped place, the apps cell is on page 1 at x 0,
		// and page 2 has no row for it.
		assertTrue(sFilas, sFilas.contains("1:3:::312,192,192,192"));
		assertTrue(sFilas, sFilas.contains("1:7:::0,"));
		assertFalse(sFilas, sFilas.contains("2:7:"));
	}

	// the resize rectangle: the cell takes the snapped size, saved on leaving edit mode
	@Test
	public void CambiarTamano() throws Exception {
		EntrarEnEdicion();
		clsCelda oBateria = Celda(1, 3);
		// Button 2 opens the resize overlay over page 1 and keeps it in oDrawView.
		Boton(oBateria, 2).performClick();
		assertTrue(clsPrincipal.bCambiandoTamanoACelda);
		clsRectanguloResizable oRect = Pagina(1).oDrawView;
		// Back while resizing: not yet
		oPrincipal.onBackPressed();
		assertEquals(oApp.getString(R.string.FinalizarTamanoAntesDeCambiarPantalla), UltimoToast());
		assertTrue(clsPrincipal.bEditando);
		long t = SystemClock.uptimeMillis();
		// The battery is at 288,48 and 192x192, so its handle is at 480,240 and the DOWN grabs it.
		// Moving +50,+50 gives 242x242, which becomes 240, 10 steps of 24.
		Tocar(oRect, MotionEvent.ACTION_DOWN, t, t, 480, 240);
		Tocar(oRect, MotionEvent.ACTION_MOVE, t, t + 100, 530, 290);
		Tocar(oRect, MotionEvent.ACTION_UP, t, t + 200, 530, 290);
		// The overlay's message is handled on the main looper; after that the cell, its layout,
		// the overlay and the flag all agree.
		Esperar(3000);
		assertEquals(240, oBateria.iAncho);
		assertEquals(240, oBateria.iAlto);
		assertEquals(240, oBateria.layoutCelda.getLayoutParams().width);
		assertNull(Pagina(1).oDrawView);
		assertFalse(clsPrincipal.bCambiandoTamanoACelda);
		// Smaller than the minimum: the minimum, with a notice
		clsCelda oDialer = Celda(1, 2);
		Boton(oDialer, 2).performClick();
		oRect = Pagina(1).oDrawView;
		t = SystemClock.uptimeMillis();
		// The dialer is at 0,288, so its handle is at 192,480; dragging to 100,400 asks for
		// 100x112, under the minimum, so a toast is shown and 192 is kept.
		Tocar(oRect, MotionEvent.ACTION_DOWN, t, t, 192, 480);
		Tocar(oRect, MotionEvent.ACTION_MOVE, t, t + 100, 100, 400);
		Tocar(oRect, MotionEvent.ACTION_UP, t, t + 200, 100, 400);
		assertEquals(oApp.getString(R.string.Global_TamanoMinimo), UltimoToast());
		Esperar(3000);
		assertEquals(192, oDialer.iAncho);
		FinalizarEdicion();
		// The battery row keeps its place, 288,48, and has the new size, 240.
		assertTrue(Filas(), Filas().contains("1:3:::288,48,240,240"));
	}

	// the bin asks first; Cancel keeps the cell, Delete removes it and its icon
	@Test
	public void EliminarCelda() throws Exception {
		EntrarEnEdicion();
		clsCelda oBateria = Celda(1, 3);
		File fIcono = new File(Pagina(1).oPagina.sPath + "/" + oBateria.sIcono);
		assertTrue(fIcono.exists());
		Boton(oBateria, 1).performClick();
		// The bin asks first in an AlertDialog; the negative button keeps the cell.
		UltimoDialogo().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		assertSame(oBateria, Celda(1, 3));
		Boton(oBateria, 1).performClick();
		// The positive button removes the cell from the model, its view from the page and its icon
		// file.
		UltimoDialogo().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Esperar(3000);
		assertNull(Celda(1, 3));
		assertNull(oBateria.layoutCelda.getParent());
		assertFalse(fIcono.exists());
		FinalizarEdicion();
		assertFalse(Filas(), Filas().contains("1:3:"));
		// Four rows remain of the five from the first run.
		assertEquals(4, Filas().split("\n").length);
	}


	// The phone's call log, in a real table
	public static class clsRegistroDeLlamadas extends Arranque.clsProveedorVacio {
		/**
		 * An in-memory database, made when Robolectric creates the provider; it is static so the
		 * test can insert rows and read them back.
		 */
		static SQLiteDatabase db;
		@Override public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// The column names are those of CallLog.Calls: number, date, duration, type, is_read
			// and new.
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER, is_read INTEGER, new INTEGER)");
			return true;
		}
		/**
		 * Queries and updates go straight to the table, whatever the URI, with the projection,
		 * selection, arguments and sort order passed through.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return db.query("calls", p, s, a, null, null, o); }
		@Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return db.update("calls", v, s, a); }
	}

	clsCelda CeldaDeApp(String sPaquete) {
		// App cells are told apart by sAux1, which holds the package.
		for (clsCelda c : clsPrincipal.oDatos.ObtenerPagina(1).cCeldas) if (sPaquete.equals(c.sAux1)) return c;
		return null;
	}

	// Taps the cell (outside edit mode); returns the activity it started
	Intent TocarCelda(clsCelda oCelda) {
		oCelda.layoutCelda.performClick();
		Esperar(100);
		// null when the tap started nothing.
		return shadowOf(oPrincipal).getNextStartedActivity();
	}

	// the tap of each kind of cell outside edit mode
	@Test
	public void AccionDeCadaCelda() throws Exception {
		UsuarioHabitual();
		InstalarApp("com.ejemplo.notas", "Notas");
		InstalarApp("com.ejemplo.sms", "Mensajes");
		// The SMS cell is expected to open this package.
		org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.ejemplo.sms");
		Robolectric.setupContentProvider(clsRegistroDeLlamadas.class, "call_log");
		long lAhora = System.currentTimeMillis();
		// Each row is number, date, duration, type, is_read, new; type 3 is a missed call and 1 an
		// incoming one. There are two unread missed calls within two hours, one incoming call a
		// minute ago, and one missed call 40 days back.
		Object[][] arrLlamadas = { { "600111222", lAhora - 3600000L, 0, 3, 0, 1 }, { "611", lAhora - 7200000L, 0, 3, 0, 1 },
				{ "622", lAhora - 60000L, 65, 1, 1, 0 }, { "633", lAhora - 40L * 86400000L, 0, 3, 0, 1 } };
		for (Object[] arr : arrLlamadas)
			clsRegistroDeLlamadas.db.execSQL("INSERT INTO calls (number, date, duration, type, is_read, new) VALUES (?,?,?,?,?,?)", arr);
		// Page 1 (made on the first open of the database) gets a call cell, two app cells (one app not installed) and an SMS cell
		SQLiteDatabase db = new clsBaseDeDatos(oApp).getWritableDatabase();
		// Each array is iCelda, iAccion, sAux1, x, y; the INSERT reorders them so that sAux1
		// (number, package or empty) goes last. The rows are written before clsPrincipal opens, so
		// it loads them.
		Object[][] arrCeldas = { { 11, 1, "600111222", 500, 10 }, { 12, 4, "com.ejemplo.notas", 500, 250 }, { 13, 4, "com.borrada.app", 500, 500 }, { 14, 9, "", 0, 760 } };
		for (Object[] arr : arrCeldas)
			db.execSQL("INSERT INTO tbCeldas (iPagina, iCelda, iAccion, sTexto, iGravedadDelTexto, iColorDelTexto, sIcono, iPosicionX, iPosicionY, iAncho, iAlto, sAux1, sAux2, iAux1, iAux2)"
					+ " VALUES (1, ?, ?, '', 17, 0, '', ?, ?, 192, 192, ?, '', -1, 0)", new Object[] { arr[0], arr[1], arr[3], arr[4], arr[2] });
		oPrincipal = AbrirPrincipal().get();

		Intent i = TocarCelda(Celda(1, 1));
		// A call cell starts the countdown screen and passes its number.
		assertEquals(clsContandoParaLlamar.class.getName(), i.getComponent().getClassName());
		assertEquals("600111222", i.getStringExtra("sNumero"));
		assertEquals(clsMostrarDialer.class.getName(), TocarCelda(Celda(1, 2)).getComponent().getClassName());
		// The battery cell starts nothing.
		assertNull(TocarCelda(Celda(1, 3)));
		// The contacts and apps list cells open their lists with iAccion 2.
		i = TocarCelda(Celda(1, 5));
		assertEquals(clsMostrarContactos.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getIntExtra("iAccion", 0));
		i = TocarCelda(Celda(1, 7));
		assertEquals(clsMostrarAppsInstaladas.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getIntExtra("iAccion", 0));
		// An app cell launches its package; the SMS cell launches the default SMS app.
		assertEquals("com.ejemplo.notas", TocarCelda(CeldaDeApp("com.ejemplo.notas")).getComponent().getPackageName());
		assertEquals("com.ejemplo.sms", TocarCelda(Celda(1, 9)).getComponent().getPackageName());
		// An app cell whose app is gone: the error, nothing started
		assertNull(TocarCelda(CeldaDeApp("com.borrada.app")));
		assertEquals(oApp.getString(R.string.Global_ErrorAlEjecutarApp) + "\n'com.borrada.app'", shadowOf(UltimoDialogo()).getMessage().toString());

		// Missed calls: the call list over the call log, missed tab first; opening it clears the count
		clsCelda oPerdidas = Celda(1, 8);
		TextView lblPerdidas = (TextView) oPerdidas.layoutCelda.findViewWithTag("Texto");
		// "2" counts the two recent unread missed calls; the 40-day-old one is not counted.
		assertEquals("2", lblPerdidas.getText().toString());
		i = TocarCelda(oPerdidas);
		assertEquals(clsMostrarLlamadas.class.getName(), i.getComponent().getClassName());
		// Building the list screen clears the count: it drops to 0 and the label is emptied.
		clsMostrarLlamadas oLlamadas = Robolectric.buildActivity(clsMostrarLlamadas.class, i).setup().get();
		Esperar(500);
		assertEquals(2, oLlamadas.llLlamadas.getChildCount());
		assertEquals(View.GONE, oLlamadas.lblListaVacia.getVisibility());
		assertEquals(0, clsPrincipal.oDatos.iLlamadasPerdidas);
		assertEquals("", lblPerdidas.getText().toString());
		// The list screen also marks the recent missed calls read in the store through update.
		Cursor c = clsRegistroDeLlamadas.db.rawQuery("SELECT COUNT(*) FROM calls WHERE type = 3 AND is_read = 0", null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));	// only the one older than the missed-calls limit
		c.close();
		// The first row is the latest missed call, 600111222 an hour ago, and tapping it passes
		// that number on.
		oLlamadas.llLlamadas.getChildAt(0).performClick();
		assertEquals("600111222", shadowOf(oLlamadas).getNextStartedActivity().getStringExtra("sNumero"));
		// Other tabs: one incoming call; no outgoing one, and the list says so
		oLlamadas.findViewById(R.id.butEntrada).performClick();
		assertEquals(1, oLlamadas.llLlamadas.getChildCount());
		oLlamadas.findViewById(R.id.butSalida).performClick();
		assertEquals(0, oLlamadas.llLlamadas.getChildCount());
		assertEquals(View.VISIBLE, oLlamadas.lblListaVacia.getVisibility());
	}

	// a widget pick cancelled adds nothing and gives its id back; a widget with a configure screen
	// added, edited (its configure screen cancelled, then done), deleted
	@Test
	public void CeldaWidget() throws Exception {
		EntrarEnEdicion();
		java.util.List<Integer> cDevueltos = new java.util.ArrayList<>();	// ids given back to the widget host
		// This host subclass records each id given back to deleteAppWidgetId before the normal
		// call.
		clsPrincipal.oAppWidgetHost = new android.appwidget.AppWidgetHost(oApp, 2048) {
			@Override public void deleteAppWidgetId(int i) { cDevueltos.add(i); super.deleteAppWidgetId(i); }
		};
		java.util.List<clsCelda> cCeldas = Pagina(1).oPagina.cCeldas;
		int iCeldas = cCeldas.size();
		shadowOf(clsPrincipal.oAppWidgetHost).setAppWidgetIdToAllocate(40);
		Activity oAnadir = Elegir(0, 760, "iACCION_WIDGET");
		Activity oHija = Abrir(oAnadir);
		Intent oPick = shadowOf(oHija).getNextStartedActivityForResult().intent;
		// The pick is cancelled and then Cancel is pressed: no cell is added, and id 40 is given
		// back once.
		shadowOf(oHija).receiveResult(oPick, Activity.RESULT_CANCELED, new Intent().putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, 40));
		PulsarTexto(oHija, R.string.Global_Cancelar);
		Devolver(oAnadir, oHija);
		Devolver(oPrincipal, oAnadir);
		assertEquals(iCeldas, cCeldas.size());
		assertEquals(java.util.Arrays.asList(40), cDevueltos);

		android.appwidget.AppWidgetProviderInfo oInfo = new android.appwidget.AppWidgetProviderInfo();
		oInfo.provider = new android.content.ComponentName("com.ejemplo.reloj", "com.ejemplo.reloj.Widget");
		// With a configure component set, the widget's own configure screen is expected right
		// after the pick.
		oInfo.configure = new android.content.ComponentName("com.ejemplo.reloj", "com.ejemplo.reloj.Configurar");
		shadowOf(clsPrincipal.oAppWidgetHost).setAppWidgetIdToAllocate(41);
		oAnadir = Elegir(0, 760, "iACCION_WIDGET");
		oHija = Abrir(oAnadir);
		oPick = shadowOf(oHija).getNextStartedActivityForResult().intent;
		// Id 41 is bound before the pick result arrives.
		shadowOf(android.appwidget.AppWidgetManager.getInstance(oApp)).addBoundWidget(41, oInfo);
		Intent oId = new Intent().putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, 41);
		shadowOf(oHija).receiveResult(oPick, Activity.RESULT_OK, oId);
		// The widget's own configure screen, then the preview
		Intent oConfigurar = shadowOf(oHija).getNextStartedActivityForResult().intent;
		assertEquals(oInfo.configure, oConfigurar.getComponent());
		// OK from the configure screen is followed by OK on the widget screen, which adds the
		// cell.
		shadowOf(oHija).receiveResult(oConfigurar, Activity.RESULT_OK, oId);
		PulsarTexto(oHija, R.string.Global_OK);
		Devolver(oAnadir, oHija);
		Devolver(oPrincipal, oAnadir);
		clsCelda oWidget = Celda(1, 6);
		View vHost = oWidget.oAppWidgetHostView;
		assertEquals(41, ((android.appwidget.AppWidgetHostView) vHost).getAppWidgetId());
		// on a widget: its configure screen again, cancelled there, then done; the cell stays as it was
		Boton(oWidget, 0).performClick();
		// Edit on a widget cell opens the widget screen, which starts the configure screen again
		// for the same id.
		oHija = Abrir(oPrincipal);
		oConfigurar = shadowOf(oHija).getNextStartedActivityForResult().intent;
		assertEquals(41, oConfigurar.getIntExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		shadowOf(oHija).receiveResult(oConfigurar, Activity.RESULT_CANCELED, oId);
		PulsarTexto(oHija, R.string.Global_Cancelar);
		Devolver(oPrincipal, oHija);
		// Cancelling an edit gives nothing back: id 41 stays allocated to the cell.
		assertFalse(cDevueltos.contains(41));
		Boton(oWidget, 0).performClick();
		oHija = Abrir(oPrincipal);
		oConfigurar = shadowOf(oHija).getNextStartedActivityForResult().intent;
		shadowOf(oHija).receiveResult(oConfigurar, Activity.RESULT_OK, oId);
		Devolver(oPrincipal, oHija);
		// A finished configure keeps the same cell object and the same host view.
		assertSame(oWidget, Celda(1, 6));
		assertSame(oWidget.layoutCelda, vHost.getParent());
		Boton(oWidget, 1).performClick();
		UltimoDialogo().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Esperar(3000);
		assertNull(Celda(1, 6));
		assertNull(vHost.getParent());
		// Deleting the cell detaches its host view and gives back id 41 after 40.
		assertEquals(java.util.Arrays.asList(40, 41), cDevueltos);
		FinalizarEdicion();
		assertFalse(Filas().contains("1:6:"));
	}

	// crops discarded (contact photo, gallery picture) leave the cell the icon shown before
	@Test
	public void RecorteDescartado() throws Exception {
		InstalarApp("com.ejemplo.notas", "Notas");
		EntrarEnEdicion();
		java.util.List<clsCelda> cCeldas = Pagina(1).oPagina.cCeldas;
		// A green centre here, unlike the yellow one in AnadirCeldaLlamar, so a crop that was
		// wrongly kept would show.
		ContactoAna(Color.GREEN);
		Activity oAnadir = Elegir(600, 900, "iACCION_LLAMAR");
		clsAnadirCeldaLlamar oLlamar = (clsAnadirCeldaLlamar) Abrir(oAnadir);
		// The temporary icon in the app's folder on external storage, read before any choice, is
		// the result expected at the end.
		Bitmap oAntes = BitmapFactory.decodeFile(android.os.Environment.getExternalStorageDirectory() + "/" + oApp.getString(R.string.Global_PathDeAplicacion) + "/TempImage.png2");
		ElegirAna(oLlamar);
		// Picking Ana opens the crop screen with her photo, and that crop is discarded.
		Activity oRecorte = Abrir(oLlamar);
		Descartar(oRecorte);
		Devolver(oLlamar, oRecorte);
		oLlamar.findViewById(R.id.butAbrirGaleria).performClick();
		DescartarFotoDeGaleria(oLlamar);
		oLlamar.findViewById(R.id.butSiguiente).performClick();
		oLlamar.findViewById(R.id.butAceptar).performClick();
		Devolver(oAnadir, oLlamar);
		Devolver(oPrincipal, oAnadir);
		clsCelda oCelda = cCeldas.get(cCeldas.size() - 1);
		assertEquals("600111222", oCelda.sAux1);
		Bitmap oIcono = BitmapFactory.decodeFile(Pagina(1).oPagina.sPath + "/" + oCelda.sIcono);
		// The same size and centre colour as before: neither discarded crop replaced the icon.
		assertEquals(oAntes.getWidth(), oIcono.getWidth());
		assertEquals(oAntes.getHeight(), oIcono.getHeight());
		assertEquals(PixelCentral(oAntes), PixelCentral(oIcono));

		// The same on the dialer screen
		oAnadir = Elegir(400, 760, "iACCION_DIAL");
		Activity oDialer = Abrir(oAnadir);
		// On the dialer screen, the icon before any choice is the one its image view shows.
		oAntes = ((android.graphics.drawable.BitmapDrawable) ((ImageView) oDialer.findViewById(R.id.imgviewIcono)).getDrawable()).getBitmap();
		PulsarTexto(oDialer, R.string.Global_SeleccioneImagenParaMostrar);
		DescartarFotoDeGaleria(oDialer);
		PulsarTexto(oDialer, R.string.Global_OK);
		Devolver(oAnadir, oDialer);
		Devolver(oPrincipal, oAnadir);
		oIcono = BitmapFactory.decodeFile(Pagina(1).oPagina.sPath + "/" + cCeldas.get(cCeldas.size() - 1).sIcono);
		assertEquals(oAntes.getWidth(), oIcono.getWidth());

		// And on the run-app screen
		oAnadir = Elegir(500, 500, "iACCION_EJECUTAR_APP");
		clsAnadirCeldaEjecutarApp oApp4 = ElegirNotas(oAnadir);
		// The icon before is read only after Notas is picked.
		oAntes = BitmapFactory.decodeFile(android.os.Environment.getExternalStorageDirectory() + "/" + oApp.getString(R.string.Global_PathDeAplicacion) + "/TempImage.png2");
		oApp4.findViewById(R.id.butAbrirGaleria).performClick();
		DescartarFotoDeGaleria(oApp4);
		Aceptar(oApp4);
		Devolver(oAnadir, oApp4);
		Devolver(oPrincipal, oAnadir);
		oIcono = BitmapFactory.decodeFile(Pagina(1).oPagina.sPath + "/" + cCeldas.get(cCeldas.size() - 1).sIcono);
		assertEquals(oAntes.getWidth(), oIcono.getWidth());
	}

	// call cell, contact picked from the list, gallery picture through the crop screen
	@Test
	public void AnadirCeldaLlamar() throws Exception {
		EntrarEnEdicion();
		clsPaginaX oPagina = Pagina(1);
		int iCeldas = oPagina.oPagina.cCeldas.size();
		ContactoAna(Color.YELLOW);

		Activity oAnadir = Elegir(600, 900, "iACCION_LLAMAR");
		clsAnadirCeldaLlamar oLlamar = (clsAnadirCeldaLlamar) Abrir(oAnadir);
		ElegirAna(oLlamar);
		// Picking the contact fills in the number.
		assertEquals("600111222", ((EditText) oLlamar.findViewById(R.id.txtNumero)).getText().toString());
		// The contact's photo goes to the crop screen (aspect of the cell)
		Activity oRecorte = Abrir(oLlamar);
		// aspectX is the cell's width, 192.
		assertEquals(192, oRecorte.getIntent().getIntExtra("aspectX", 0));
		Guardar(oRecorte);
		Devolver(oLlamar, oRecorte);
		Bitmap oPrevia = ((android.graphics.drawable.BitmapDrawable) ((ImageView) oLlamar.findViewById(R.id.imgviewIcono)).getDrawable()).getBitmap();
		// The crop of Ana's photo is shown with her photo's yellow centre.
		assertEquals(Color.YELLOW, PixelCentral(oPrevia));

		// Then a gallery picture: blue sides and red centre; the centred square crop is all red
		File f = Imagen(Color.BLUE, Color.RED, "foto.png");
		oLlamar.findViewById(R.id.butAbrirGaleria).performClick();
		Intent oGaleria = shadowOf(oLlamar).getNextStartedActivityForResult().intent;
		// The gallery is reached through a chooser intent.
		assertEquals(Intent.ACTION_CHOOSER, oGaleria.getAction());
		shadowOf(oLlamar).receiveResult(oGaleria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		for (int i = 0; i < 50 && shadowOf(oLlamar).peekNextStartedActivityForResult() == null; i++) EsperarHilos(100);
		oRecorte = Abrir(oLlamar);
		// outputX is 192, the cell's width.
		assertEquals(192, oRecorte.getIntent().getIntExtra("outputX", 0));
		Guardar(oRecorte);
		Devolver(oLlamar, oRecorte);

		oLlamar.findViewById(R.id.butSiguiente).performClick();
		((EditText) oLlamar.findViewById(R.id.txtTexto)).setText("ANA");
		oLlamar.findViewById(R.id.butAceptar).performClick();
		Devolver(oAnadir, oLlamar);
		Devolver(oPrincipal, oAnadir);

		assertEquals(iCeldas + 1, oPagina.oPagina.cCeldas.size());
		clsCelda oCelda = oPagina.oPagina.cCeldas.get(iCeldas);
		assertEquals(1, oCelda.iAccion);
		assertEquals("600111222", oCelda.sAux1);
		assertEquals("ANA", oCelda.sTexto);
		// A new cell is 8 magnetic steps wide, and its saved icon is that wide too.
		int iPaso = clsPrincipal.oDatos.oPreferencias.iPixelesDeAjusteMagnetico;
		assertEquals(iPaso * 8, oCelda.iAncho);
		Bitmap oIcono = BitmapFactory.decodeFile(oPagina.oPagina.sPath + "/" + oCelda.sIcono);
		assertEquals(iPaso * 8, oIcono.getWidth());
		// Pixel (2,2) is red: the icon is the red centre square, not the blue sides.
		assertEquals(Color.RED, oIcono.getPixel(2, 2));
		ImageView oImagen = (ImageView) oCelda.layoutCelda.findViewWithTag("Icono");
		Bitmap oMostrado = ((android.graphics.drawable.BitmapDrawable) oImagen.getDrawable()).getBitmap();
		// The cell's view shows the new icon and the new label.
		assertEquals(Color.RED, oMostrado.getPixel(2, 2));
		assertEquals("ANA", ((TextView) oCelda.layoutCelda.findViewWithTag("Texto")).getText().toString());

		FinalizarEdicion();
		// The saved row holds kind 1, the label, the number in sAux1, the long-press point 600,900
		// and a 192x192 size.
		assertTrue(Filas(), Filas().contains("1:1:ANA:600111222:600,900,192,192"));
	}
}
