/*
 * Robolectric tests of the backup and restore menu entries in edit mode. A shadow of Environment
 * makes the data directory a folder in which data/<package> links to the app's own data folder, so
 * paths built from getDataDirectory reach the test database and files. One test backs up, deletes
 * the battery cell, restores and checks that the restarted launcher reads the old cell and its
 * icon back; the other restores with no backup and checks that only an error follows.
 */
package ixvalio.mega.icon.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.LinearLayout;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Applies the Environment shadow to every test in the class.
 */
@Config(shadows = clsCopiaDeSeguridadTest.clsSombraEntorno.class)
public class clsCopiaDeSeguridadTest extends clsPruebaEdicion {

	// As on the device, <data>/data/<package> is the app's own folder (the host's "/data" is not).
	@Implements(Environment.class)
	public static class clsSombraEntorno extends ShadowEnvironment {
		@Implementation
		protected static File getDataDirectory() {
			Context o = RuntimeEnvironment.getApplication();
			// The database path's parent is the databases folder and the next one is the app's
			// data folder; "datos" is made beside that folder, one level further up.
			File dir = new File(o.getDatabasePath("x").getParentFile().getParentFile().getParentFile(), "datos");
			File oEnlace = new File(dir, "data/" + o.getPackageName());
			// The link is made on the first call only; later calls reuse it, since creating an
			// existing link fails.
			if (!oEnlace.exists()) {
				oEnlace.getParentFile().mkdirs();
				// The link points at the app's data folder, so data/<package> under "datos" opens
				// the real files.
				try { Files.createSymbolicLink(oEnlace.toPath(), o.getDatabasePath("x").getParentFile().getParentFile().toPath()); }
				catch (IOException e) { throw new RuntimeException(e); }
			}
			return dir;
		}
	}

	File CarpetaApp() {
		return new File(Environment.getExternalStorageDirectory(), oApp.getString(R.string.Global_PathDeAplicacion));
	}

	// back up, delete the battery cell and save, restore: the launcher restarts and the cell and its icon are back.
	@Test
	public void CopiaYRestauracion() {
		clsPrincipal oPrincipal = AbrirEnEdicion(true);
		clsPagina oPagina = clsPrincipal.oDatos.cPaginas.get(0);
		Menu(oPrincipal, "mnuBackUp");
		assertEquals(oPrincipal.getString(R.string.Global_BackUpOk), shadowOf(UltimoDialogo()).getMessage().toString());
		File dirCopia = new File(CarpetaApp(), "BackUp");
		assertTrue(new File(dirCopia, "dbMegaIconLauncher.db").length() > 0);
		// The backup copies each page's icons into a folder named "Screen" followed by the page
		// id.
		assertTrue(new File(dirCopia, "Screen" + oPagina.sId + "/Icon1000000003.png2").isFile());

		// the bin of the battery cell, confirmed; Back saves
		clsCelda oBateria = null;
		// Picks the cell with action 3, the battery.
		for (clsCelda o : oPagina.cCeldas) if (o.iAccion == 3) oBateria = o;
		LinearLayout llEdicion = null;
		// The edit controls are the cell's LinearLayout child; its child 1 is the bin.
		for (int i = 0; i < oBateria.layoutCelda.getChildCount(); i++)
			if (oBateria.layoutCelda.getChildAt(i) instanceof LinearLayout) llEdicion = (LinearLayout) oBateria.layoutCelda.getChildAt(i);
		llEdicion.getChildAt(1).performClick();
		UltimoDialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Esperar(2000);
		File oIcono = new File(oPagina.sPath, "Icon1000000003.png2");
		// Deleting removes the icon file at once; the table row goes only when Back saves.
		assertFalse(oIcono.exists());
		oPrincipal.onBackPressed();
		EsperarHilos(1000);
		assertEquals(0, Contar("SELECT COUNT(*) FROM tbCeldas WHERE iAccion=3"));

		EntrarEnEdicion(oPrincipal);
		Menu(oPrincipal, "mnuRestaurar");
		UltimoDialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Esperar(100);
		assertTrue(oPrincipal.isFinishing());
		Intent oReinicio = Iniciada(oPrincipal, clsPrincipal.class.getName());
		assertNotNull(oReinicio);
		Robolectric.buildActivity(clsPrincipal.class, oReinicio).setup();
		Esperar(3000);
		// The restart has already cleared the flag that forces the data to be read again.
		assertFalse(clsGlobalSharedPreferences.ObtenerValor(oApp, "bForzarRelecturaDeDatos", true));
		assertNotSame(oPagina, clsPrincipal.oDatos.cPaginas.get(0));
		// A new page object with five cells, read back from the restored database.
		assertEquals(5, clsPrincipal.oDatos.cPaginas.get(0).cCeldas.size());
		assertEquals(1, Contar("SELECT COUNT(*) FROM tbCeldas WHERE iAccion=3"));
		assertTrue(oIcono.isFile());
	}

	// without a backup: an error, nothing changes and the launcher stays.
	@Test
	public void RestaurarSinCopia() {
		clsPrincipal oPrincipal = AbrirEnEdicion(true);
		Menu(oPrincipal, "mnuRestaurar");
		UltimoDialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Esperar(100);
		assertFalse(oPrincipal.isFinishing());
		// The error dialog shows clsGlobal.sError, and the forced re-read flag stays off.
		assertEquals(clsGlobal.sError, shadowOf(UltimoDialogo()).getMessage().toString());
		assertFalse(clsGlobalSharedPreferences.ObtenerValor(oApp, "bForzarRelecturaDeDatos", false));
		assertEquals(5, Contar("SELECT COUNT(*) FROM tbCeldas"));
	}
}
