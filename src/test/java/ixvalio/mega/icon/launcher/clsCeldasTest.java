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

// J10-J15: cells of a page, added, edited, moved, resized, deleted and run, through clsPrincipal.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class clsCeldasTest extends clsPruebaBase {

	clsPrincipal oPrincipal;

	// HOME, then the menu item "start editing" (no password: the question screen answers OK at once).
	void EntrarEnEdicion() throws Exception {
		UsuarioHabitual();
		oPrincipal = AbrirPrincipal().get();
		Menu("mnuIniciarEdicion");
		Activity oPregunta = Abrir(oPrincipal);
		assertTrue(oPregunta.isFinishing());
		Devolver(oPrincipal, oPregunta);
		EsperarHilos(1500);
		assertTrue(clsPrincipal.bEditando);
	}

	void Menu(String sTag) {
		oPrincipal.findViewById(R.id.imgviewMostrarMenu).performClick();
		oPrincipal.getWindow().getDecorView().findViewWithTag(sTag).performClick();
	}

	// The page fragment now showing page iPagina
	clsPaginaX Pagina(int iPagina) {
		for (Fragment oF : oPrincipal.getSupportFragmentManager().getFragments())
			if (oF instanceof clsPaginaX && oF.getView() != null && ((clsPaginaX) oF).iPaginaActual == iPagina)
				return (clsPaginaX) oF;
		return null;
	}

	// Builds the activity that oLlamador started for a result, as Android would
	static Activity Abrir(Activity oLlamador) throws Exception {
		Intent oIntent = shadowOf(oLlamador).getNextStartedActivityForResult().intent;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(oIntent.getComponent().getClassName());
		Activity oA = Robolectric.buildActivity(c, oIntent).setup().get();
		Esperar(100);
		return oA;
	}

	// Hands oHija's result back to oLlamador
	static void Devolver(Activity oLlamador, Activity oHija) {
		assertTrue(oHija.isFinishing());
		shadowOf(oLlamador).receiveResult(oHija.getIntent(), shadowOf(oHija).getResultCode(), shadowOf(oHija).getResultIntent());
		Esperar(100);
	}

	// Lets the app's worker threads (which sleep on real time) and the main looper run
	static void EsperarHilos(long lMs) throws InterruptedException {
		for (long l = 0; l < lMs; l += 100) {
			Thread.sleep(100);
			Esperar(100);
		}
	}

	// Long-press on an empty place of the page at (x, y): clsAnadirCelda opens
	Activity PulsarLargoEnPagina(clsPaginaX oPagina, int x, int y) throws Exception {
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
		return ((ViewGroup) oCelda.layoutCelda.getChildAt(oCelda.layoutCelda.getChildCount() - 1)).getChildAt(i);
	}

	// Rows of tbCeldas as "iPagina:iAccion:sTexto:sAux1:x,y,w,h"
	String Filas() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(oApp.getDatabasePath("dbMegaIconLauncher").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT iPagina, iAccion, sTexto, sAux1, iPosicionX, iPosicionY, iAncho, iAlto FROM tbCeldas ORDER BY iPagina, iAccion", null);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			s.append(c.getInt(0)).append(':').append(c.getInt(1)).append(':').append(c.getString(2)).append(':').append(c.getString(3))
				.append(':').append(c.getInt(4)).append(',').append(c.getInt(5)).append(',').append(c.getInt(6)).append(',').append(c.getInt(7)).append('\n');
		c.close();
		db.close();
		return s.toString();
	}

	void FinalizarEdicion() throws Exception {
		Menu("mnuFinalizarEdicion");
		EsperarHilos(1500);
		assertFalse(clsPrincipal.bEditando);
	}

	static int PixelCentral(Bitmap b) { return b.getPixel(b.getWidth() / 2, b.getHeight() / 2); }

	// 400x200 PNG: iLados on the sides, iCentro in the centred 200x200 square
	File Imagen(int iLados, int iCentro, String sNombre) throws Exception {
		Bitmap b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		Canvas oCanvas = new Canvas(b);
		oCanvas.drawColor(iLados);
		oCanvas.clipRect(100, 0, 300, 200);
		oCanvas.drawColor(iCentro);
		File f = new File(oApp.getCacheDir(), sNombre);
		try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
		return f;
	}

	// "Guardar" on the crop screen
	static void Guardar(Activity oRecorte) {
		assertEquals("eu.janmuller.android.simplecropimage.CropImage", oRecorte.getClass().getName());
		ViewGroup ll = (ViewGroup) ((ViewGroup) oRecorte.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) ll.getChildAt(1)).getChildAt(1).performClick();
	}

	// The phone's contacts store: no rows; every contact's display photo is fFoto
	public static class clsContactos extends android.content.ContentProvider {
		static File fFoto;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new android.database.MatrixCursor(p != null ? p : new String[] { "_id" }); }
		@Override public android.content.res.AssetFileDescriptor openAssetFile(Uri u, String m) throws java.io.FileNotFoundException {
			if (!u.getPath().endsWith("display_photo")) throw new java.io.FileNotFoundException();
			return new android.content.res.AssetFileDescriptor(android.os.ParcelFileDescriptor.open(fFoto, android.os.ParcelFileDescriptor.MODE_READ_ONLY), 0, -1);
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	// J10a: call cell, contact picked from the list, gallery picture through the crop screen
	@Test
	public void AnadirCeldaLlamar() throws Exception {
		EntrarEnEdicion();
		clsPaginaX oPagina = Pagina(1);
		int iCeldas = oPagina.oPagina.cCeldas.size();
		Robolectric.setupContentProvider(clsContactos.class, "com.android.contacts");
		clsContactos.fFoto = Imagen(Color.YELLOW, Color.YELLOW, "contacto.png");
		clsContacto oAna = new clsContacto(oApp, "7");
		oAna.sNombre = oAna.sNombreSinAcentos = "Ana";
		clsTelefono oTel = new clsTelefono();
		oTel.sNumero = "600111222";
		oAna.cTelefonos.add(oTel);
		clsPrincipal.oDatos.cContactos.clear();
		clsPrincipal.oDatos.cContactos.add(oAna);
		clsPrincipal.oDatos.bHayQueReleerContactos = false;

		Activity oAnadir = PulsarLargoEnPagina(oPagina, 600, 900);
		oAnadir.getWindow().getDecorView().findViewWithTag("iACCION_LLAMAR").performClick();
		((clsAnadirCelda) oAnadir).onbutContinuar(null);
		clsAnadirCeldaLlamar oLlamar = (clsAnadirCeldaLlamar) Abrir(oAnadir);
		oLlamar.findViewById(R.id.butAbrirContactos).performClick();
		clsMostrarContactos oContactos = (clsMostrarContactos) Abrir(oLlamar);
		EsperarHilos(500);
		oContactos.llContactos.getChildAt(0).performClick();
		Devolver(oLlamar, oContactos);
		assertEquals("600111222", ((EditText) oLlamar.findViewById(R.id.txtNumero)).getText().toString());
		// The contact's photo goes to the crop screen (aspect of the cell)
		Activity oRecorte = Abrir(oLlamar);
		assertEquals(192, oRecorte.getIntent().getIntExtra("aspectX", 0));
		Guardar(oRecorte);
		Devolver(oLlamar, oRecorte);
		Bitmap oPrevia = ((android.graphics.drawable.BitmapDrawable) ((ImageView) oLlamar.findViewById(R.id.imgviewIcono)).getDrawable()).getBitmap();
		assertEquals(Color.YELLOW, PixelCentral(oPrevia));

		// Then a gallery picture: blue sides and red centre; the centred square crop is all red
		File f = Imagen(Color.BLUE, Color.RED, "foto.png");
		oLlamar.findViewById(R.id.butAbrirGaleria).performClick();
		Intent oGaleria = shadowOf(oLlamar).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, oGaleria.getAction());
		shadowOf(oLlamar).receiveResult(oGaleria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		for (int i = 0; i < 50 && shadowOf(oLlamar).peekNextStartedActivityForResult() == null; i++) EsperarHilos(100);
		oRecorte = Abrir(oLlamar);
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
		int iPaso = clsPrincipal.oDatos.oPreferencias.iPixelesDeAjusteMagnetico;
		assertEquals(iPaso * 8, oCelda.iAncho);
		Bitmap oIcono = BitmapFactory.decodeFile(oPagina.oPagina.sPath + "/" + oCelda.sIcono);
		assertEquals(iPaso * 8, oIcono.getWidth());
		assertEquals(Color.RED, oIcono.getPixel(2, 2));
		ImageView oImagen = (ImageView) oCelda.layoutCelda.findViewWithTag("Icono");
		Bitmap oMostrado = ((android.graphics.drawable.BitmapDrawable) oImagen.getDrawable()).getBitmap();
		assertEquals(Color.RED, oMostrado.getPixel(2, 2));
		assertEquals("ANA", ((TextView) oCelda.layoutCelda.findViewWithTag("Texto")).getText().toString());

		FinalizarEdicion();
		assertTrue(Filas(), Filas().contains("1:1:ANA:600111222:600,900,192,192"));
	}
}
