/*
 * Tests adding, deleting and numbering home pages in edit mode, plus the Android settings and exit
 * menu items. Each test opens the home screen in edit mode, picks menu items by name and answers
 * the resulting dialogs through Robolectric shadows. It then checks the in-memory page list, the
 * page folders on disk, the pager position, the page indicator and, once edit mode ends, the rows
 * saved in tbPaginas and tbCeldas.
 */
package ixvalio.mega.icon.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class clsPaginasTest extends clsPruebaEdicion {

	// Menu -> Add screen -> before (0) or after (1).
	static void AnadirPagina(clsPrincipal oPrincipal, int iDonde) {
		Menu(oPrincipal, "mnuAnadirPantalla");
		// Dialog item 0 inserts the new page before the current one and item 1 after it.
		shadowOf(UltimoDialogo()).clickOnItem(iDonde);
		Esperar(1000);
	}

	// pages added after and before the current one, their folders, the page dots following the pager; saved on finish.
	@Test
	public void AnadirPaginas() {
		UsuarioHabitual();
		LauncherPorDefecto();
		ActivityController<clsPrincipal> oControlador = AbrirPrincipal();
		clsPrincipal oPrincipal = oControlador.get();
		clsIndicadorDePagina oPuntos = (clsIndicadorDePagina) oPrincipal.findViewById(R.id.page_indicator);
		// With a single page the page indicator is hidden.
		assertEquals(View.GONE, oPuntos.getVisibility());
		clsPagina oPrimera = clsPrincipal.oDatos.cPaginas.get(0);
		EntrarEnEdicion(oPrincipal);

		AnadirPagina(oPrincipal, 1);	// after page 1
		assertEquals(2, clsPrincipal.oDatos.cPaginas.size());
		// ObtenerPagina takes a 1-based page number, while pager items count from 0, so page 2 is
		// pager item 1.
		clsPagina oSegunda = clsPrincipal.oDatos.ObtenerPagina(2);
		assertNotSame(oPrimera, oSegunda);
		// The new page's folder exists as soon as the page is added, before anything is saved.
		assertTrue(new File(oSegunda.sPath).isDirectory());
		assertEquals(1, clsPrincipal.oMiViewPager.getCurrentItem());
		assertEquals(View.VISIBLE, oPuntos.getVisibility());
		assertEquals(2, oPuntos.iNumeroDePaginas);
		assertEquals(1, oPuntos.iPaginaActual);

		// Inserting before page 2 renumbers the pages: the new page becomes 2, the old second page
		// becomes 3, and the pager stays on item 1.
		AnadirPagina(oPrincipal, 0);	// before page 2
		clsPagina oNueva = clsPrincipal.oDatos.ObtenerPagina(2);
		assertNotSame(oSegunda, oNueva);
		assertEquals(3, oSegunda.iPagina);
		assertSame(oPrimera, clsPrincipal.oDatos.ObtenerPagina(1));
		assertEquals(1, clsPrincipal.oMiViewPager.getCurrentItem());
		assertEquals(3, oPuntos.iNumeroDePaginas);

		// The indicator follows pager moves: item 2 makes its current page 2.
		clsPrincipal.oMiViewPager.setCurrentItem(2);
		Esperar(500);
		assertEquals(2, oPuntos.iPaginaActual);

		Menu(oPrincipal, "mnuFinalizarEdicion");
		EsperarHilos(1000);
		assertEquals(3, Contar("SELECT COUNT(*) FROM tbPaginas"));
		// The saved row for the old second page has the same sId and its new number, 3.
		assertEquals(1, Contar("SELECT COUNT(*) FROM tbPaginas WHERE iPagina=3 AND sId='" + oSegunda.sId + "'"));
		assertEquals(View.VISIBLE, oPuntos.getVisibility());
		assertEquals(2, oPuntos.iPaginaActual);

		// HOME goes back to page 1
		oControlador.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setComponent(new ComponentName(oApp, clsPrincipal.class)));
		// After the HOME intent the pager returns to item 0 and the indicator follows.
		Esperar(1000);
		assertEquals(0, clsPrincipal.oMiViewPager.getCurrentItem());
		assertEquals(0, oPuntos.iPaginaActual);
	}

	// the only page cannot be deleted; another one goes with its folder and icons, the rest renumbered.
	@Test
	public void EliminarPaginas() {
		clsPrincipal oPrincipal = AbrirEnEdicion(true);
		Menu(oPrincipal, "mnuEliminarPantalla");
		// With one page, delete shows only a message and the page list is left unchanged.
		assertEquals(oPrincipal.getString(R.string.Principal_NoEsPosibleEliminarUltimaPantalla), shadowOf(UltimoDialogo()).getMessage().toString());
		assertEquals(1, clsPrincipal.oDatos.cPaginas.size());
		UltimoDialogo().dismiss();

		clsPagina oPrimera = clsPrincipal.oDatos.cPaginas.get(0);
		// The new page goes before the original one, which becomes page 2.
		AnadirPagina(oPrincipal, 0);	// a new page 1 before it
		assertEquals(2, oPrimera.iPagina);
		// Selects pager item 1, the original page, so it is the one deleted below.
		clsPrincipal.oMiViewPager.setCurrentItem(1);
		Esperar(500);
		// cancel keeps it
		Menu(oPrincipal, "mnuEliminarPantalla");
		// The negative button cancels, and both pages remain.
		UltimoDialogo().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Esperar(100);
		assertEquals(2, clsPrincipal.oDatos.cPaginas.size());

		Menu(oPrincipal, "mnuEliminarPantalla");
		assertEquals(oPrincipal.getString(R.string.Principal_ConfirmarEliminarPantalla), shadowOf(UltimoDialogo()).getMessage().toString());
		// Confirming removes the current page and its folder, renumbers the remaining page to 1
		// and hides the indicator again.
		UltimoDialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Esperar(1000);
		assertEquals(1, clsPrincipal.oDatos.cPaginas.size());
		assertFalse(clsPrincipal.oDatos.cPaginas.contains(oPrimera));
		assertFalse(new File(oPrimera.sPath).exists());
		assertEquals(1, clsPrincipal.oDatos.cPaginas.get(0).iPagina);
		assertEquals(View.GONE, oPrincipal.findViewById(R.id.page_indicator).getVisibility());

		oPrincipal.onBackPressed();	// Back ends edit mode and saves
		EsperarHilos(1000);
		assertFalse(clsPrincipal.bEditando);
		assertEquals(1, Contar("SELECT COUNT(*) FROM tbPaginas"));
		// After saving, one page remains and no cells are stored.
		assertEquals(0, Contar("SELECT COUNT(*) FROM tbCeldas"));
	}

	// Android settings; exit clears the default launcher and shows the Home chooser.
	@Test
	public void AjustesAndroidYSalir() {
		clsPrincipal oPrincipal = AbrirEnEdicion(true);
		Menu(oPrincipal, "mnuConfiguracionAndroid");
		// The settings item starts the system Settings activity.
		assertNotNull(Iniciada(oPrincipal, android.provider.Settings.ACTION_SETTINGS));

		Menu(oPrincipal, "mnuSalir");
		// Declining the exit dialog leaves the activity running and the app as the default
		// launcher.
		UltimoDialogo().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Esperar(100);
		assertFalse(oPrincipal.isFinishing());
		assertTrue(oPrincipal.isMyAppLauncherDefault());

		Menu(oPrincipal, "mnuSalir");
		// Confirming finishes the activity, clears the default launcher, starts a HOME intent for
		// the chooser and stops clsServicio.
		UltimoDialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Esperar(100);
		assertTrue(oPrincipal.isFinishing());
		assertFalse(oPrincipal.isMyAppLauncherDefault());
		Intent oHome = Iniciada(oPrincipal, Intent.ACTION_MAIN);
		assertNotNull(oHome);
		assertTrue(oHome.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(clsServicio.class.getName(), shadowOf(oApp).getNextStoppedService().getComponent().getClassName());
	}
}
