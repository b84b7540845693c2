/*
 * Tests of how clsPrincipal loads its pages: a first run on an empty database, a second run that
 * reads rows written straight into SQLite, and the guard that gives up after repeated failed
 * loads. Each test builds on the inherited helpers: UsuarioHabitual sets the preference flags and
 * permissions, and AbrirPrincipal starts clsPrincipal with a HOME intent and then runs the main
 * looper for 3 s so the load timers fire. The loaded pages are read from the static
 * clsPrincipal.oDatos, which PrepararBase clears before every test.
 */
package ixvalio.mega.icon.launcher;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class clsPantallaPrincipalTest extends clsPruebaEdicion {

	/**
	 * Looks up the view tagged "Texto" inside the cell's layout; if the cell has no such view,
	 * findViewWithTag gives null and the test fails with a NullPointerException.
	 */
	static String Texto(clsCelda oCelda) {
		return ((TextView) oCelda.layoutCelda.findViewWithTag("Texto")).getText().toString();
	}

	// a fresh database gives page 1 with the five default cells, drawn on the grey background,
	// their icons in the page folder.
	@Test
	public void PrimeraCargaDaPagina1ConCincoCeldas() {
		UsuarioHabitual();
		ActivityController<clsPrincipal> oControlador = AbrirPrincipal();
		clsPrincipal oPrincipal = oControlador.get();
		assertFalse(oPrincipal.isFinishing());
		assertEquals(1, clsPrincipal.oDatos.cPaginas.size());
		clsPagina oPagina = clsPrincipal.oDatos.cPaginas.get(0);
		assertEquals(5, oPagina.cCeldas.size());
		// The expected iAccion of each default cell, in list order, so a change in the order of
		// the defaults fails here.
		int[] arrAcciones = { 5, 2, 3, 7, 8 };
		for (int i = 0; i < 5; i++) {
			clsCelda oCelda = oPagina.cCeldas.get(i);
			assertEquals(arrAcciones[i], oCelda.iAccion);
			// Icon names are relative to the page's folder sPath, so the file must exist there.
			assertTrue(new File(oPagina.sPath, oCelda.sIcono).isFile());
			assertTrue(oCelda.layoutCelda.isShown());
		}
		// Opaque grey, ARGB 0xFFCCCCCC; the cast fails if the background is not a plain
		// ColorDrawable.
		assertEquals(0xFFCCCCCC, ((ColorDrawable) oPrincipal.findViewById(R.id.flPrincipal).getBackground()).getColor());
		// With only one page the indicator is hidden; CargaDesdeLaBaseDeDatos expects it visible
		// with two.
		assertEquals(View.GONE, oPrincipal.findViewById(R.id.page_indicator).getVisibility());
		// The -1 default separates "never written" from a counter that was reset to 0.
		assertEquals(1, clsGlobalSharedPreferences.ObtenerValor(oApp, "iNumeroDeEjecuciones", 0));
		assertEquals(0, clsGlobalSharedPreferences.ObtenerValor(oApp, "iErroresCargando", -1));
		// PrepararBase sets bCargando to true, so false here means the load ran to its end.
		assertFalse(clsPrincipal.bCargando);
	}

	// what the DB holds is shown (a second page with a coloured cell); a cell whose icon file is
	// gone gets the fallback image and its error; Back on page 2 goes to page 1.
	@Test
	public void CargaDesdeLaBaseDeDatos() {
		UsuarioHabitual();
		// A full first run creates the database and the default icon files, then the activity is
		// destroyed before the database is edited.
		AbrirPrincipal().pause().stop().destroy();
		clsPagina oPagina = clsPrincipal.oDatos.cPaginas.get(0);
		// Removes the icon of the second default cell (iAccion 2, checked below); delete returns
		// false if no such file exists, so the assert also pins the file name.
		assertTrue(new File(oPagina.sPath, "Icon1000000002.png2").delete());
		// Flags 0 is OPEN_READWRITE, opening the app's own database file directly.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(oApp.getDatabasePath("dbMegaIconLauncher").getPath(), null, 0);
		db.execSQL("INSERT INTO tbPaginas (iPagina, sId) VALUES (2, '20260101120000')");
		// The fifteen values follow the column list in order; sIcono holds a colour string here
		// instead of a file name.
		db.execSQL("INSERT INTO tbCeldas (iPagina, iCelda, iAccion, sTexto, iGravedadDelTexto, iColorDelTexto, sIcono, iPosicionX, iPosicionY,"
				+ " iAncho, iAlto, sAux1, sAux2, iAux1, iAux2) VALUES (2, 7, 4, 'HOLA', 17, -16777216, '#ff0000', 10, 20, 300, 300, 'x.y', '', -1, 0)");
		db.close();

		clsPrincipal.oDatos = null;	// a new process
		clsPrincipal oPrincipal = AbrirPrincipal().get();
		assertEquals(2, clsPrincipal.oDatos.cPaginas.size());
		// ObtenerPagina looks a page up by its number, while cPaginas.get works by position.
		clsPagina oSegunda = clsPrincipal.oDatos.ObtenerPagina(2);
		// Only a database row existed for page 2, so loading it also created its folder.
		assertTrue(new File(oSegunda.sPath).isDirectory());
		// The only cell on page 2, the one inserted with iCelda 7.
		clsCelda oCelda = oSegunda.cCeldas.get(0);
		assertEquals("x.y", oCelda.sAux1);
		assertEquals("HOLA", Texto(oCelda));
		assertEquals(View.VISIBLE, oPrincipal.findViewById(R.id.page_indicator).getVisibility());

		clsCelda oSinIcono = clsPrincipal.oDatos.cPaginas.get(0).cCeldas.get(1);
		assertEquals(2, oSinIcono.iAccion);
		assertNotNull(oSinIcono.oBitmap);
		assertTrue(oSinIcono.sError.startsWith("File doesn't exist"));
		assertTrue(oSinIcono.layoutCelda.isShown());

		// Pager items are zero-based, so item 1 is page 2.
		clsPrincipal.oMiViewPager.setCurrentItem(1);
		Esperar(500);
		oPrincipal.onBackPressed();
		Esperar(500);
		assertEquals(0, clsPrincipal.oMiViewPager.getCurrentItem());
		assertFalse(oPrincipal.isFinishing());
	}

	// crash-loop guard: after 5 failed loads the launcher stops being the default and asks for a Home app.
	@Test
	public void CincoCargasFallidas() {
		UsuarioHabitual();
		LauncherPorDefecto();
		clsGlobalSharedPreferences.GuardarValor(oApp, "iErroresCargando", 5);
		clsGlobalSharedPreferences.GuardarValor(oApp, "bEula", false);
		// finished in onCreate: Android does not resume it
		clsPrincipal oPrincipal = Robolectric.buildActivity(clsPrincipal.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_HOME).setComponent(new ComponentName(oApp, clsPrincipal.class))).create().get();
		assertTrue(oPrincipal.isFinishing());
		// oDatos stays null, so nothing was loaded before the activity finished.
		assertNull(clsPrincipal.oDatos);
		// Iniciada matches intents that have no component by their action, and it clears every
		// started activity from the list.
		Intent oHome = Iniciada(oPrincipal, Intent.ACTION_MAIN);
		assertTrue(oHome.hasCategory(Intent.CATEGORY_HOME));
		// LauncherPorDefecto set this launcher as preferred above, so false means the guard
		// cleared that preference.
		assertFalse(oPrincipal.isMyAppLauncherDefault());
		// Both error counters are reset to 0 and the licence flag is set again, so the next start
		// begins clean.
		assertEquals(0, clsGlobalSharedPreferences.ObtenerValor(oApp, "iErroresCargando", -1));
		assertEquals(0, clsGlobalSharedPreferences.ObtenerValor(oApp, "iErroresCargandoContactos", -1));
		assertTrue(clsGlobalSharedPreferences.ObtenerValor(oApp, "bEula", false));
	}
}
