package ixvalio.mega.icon.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;


import org.junit.Test;

public class clsEdicionTest extends clsPruebaEdicion {

	// outside edit mode the menu has one item; inside, the full list; finishing saves pages and cells.
	@Test
	public void MenuEdicionYGuardar() {
		UsuarioHabitual();
		LauncherPorDefecto();
		clsPrincipal oPrincipal = AbrirPrincipal().get();
		// Outside edit mode the menu holds only mnuIniciarEdicion.
		assertEquals("mnuIniciarEdicion", AbrirMenu(oPrincipal));
		oPrincipal.findViewById(R.id.imgviewMostrarMenu).performClick();	// closes it
		// The container is checked only after the wait, not straight after the click.
		Esperar(1000);
		assertEquals(View.GONE, oPrincipal.findViewById(R.id.llMenuPrincipalContenedor).getVisibility());

		EntrarEnEdicion(oPrincipal);
		assertTrue(clsPrincipal.bEditando);
		assertEquals("mnuFinalizarEdicion mnuAnadirPantalla mnuEliminarPantalla mnuConfiguracion mnuConfiguracionAndroid "
				+ "mnuBackUp mnuRestaurar mnuTracker mnuDiasDePrueba mnuAyuda mnuSalir", AbrirMenu(oPrincipal));
		oPrincipal.findViewById(R.id.imgviewMostrarMenu).performClick();
		Esperar(1000);

		// a change held in memory (a moved cell) reaches the DB when editing ends
		clsPrincipal.oDatos.cPaginas.get(0).cCeldas.get(0).iPosicionX = 77;
		assertEquals(0, Contar("SELECT COUNT(*) FROM tbCeldas WHERE iPosicionX=77"));
		Menu(oPrincipal, "mnuFinalizarEdicion");
		// The save runs off the main thread; bSalvando false shows it has finished.
		EsperarHilos(1000);
		assertFalse(clsPrincipal.bEditando);
		assertFalse(clsPrincipal.bSalvando);
		assertEquals(1, Contar("SELECT COUNT(*) FROM tbCeldas WHERE iPosicionX=77"));
		assertEquals(5, Contar("SELECT COUNT(*) FROM tbCeldas"));
		assertEquals(1, Contar("SELECT COUNT(*) FROM tbPaginas"));
		assertEquals("mnuIniciarEdicion", AbrirMenu(oPrincipal));
	}

	// the password gate: wrong password, right one with the 5-minute delay, then no prompt; cancel.
	@Test
	public void ContrasenaYRetraso() {
		UsuarioHabitual();
		LauncherPorDefecto();
		clsPrincipal oPrincipal = AbrirPrincipal().get();
		// The password is set in memory on the loaded preferences, not through the settings
		// screen.
		clsPrincipal.oDatos.oPreferencias.sPassword = "abc";

		Menu(oPrincipal, "mnuIniciarEdicion");
		Activity oPregunta = AbrirPedida(oPrincipal, clsPreguntarPorModoEdicion.class).get();
		assertFalse(oPregunta.isFinishing());
		EditText txt = (EditText) oPregunta.findViewById(R.id.txtPassword);
		txt.setText("x");
		oPregunta.findViewById(R.id.butContinuar).performClick();
		Esperar(100);
		assertFalse(oPregunta.isFinishing());
		assertEquals(oPregunta.getString(R.string.PasswordIncorrecta), shadowOf(UltimoDialogo()).getMessage().toString());
		assertEquals(View.VISIBLE, oPregunta.findViewById(R.id.lblNoRecuerdoPassword).getVisibility());

		txt.setText("abc");
		((CheckBox) oPregunta.findViewById(R.id.chkRetrasarPassword)).setChecked(true);
		// Taken before the click so the stored deadline can be bounded on both sides.
		long lAhora = System.currentTimeMillis();
		oPregunta.findViewById(R.id.butContinuar).performClick();
		assertTrue(oPregunta.isFinishing());
		long lTope = clsGlobalSharedPreferences.ObtenerValor(oApp, "lRetrasarPassword", 0L);
		// 300000 ms is 5 minutes: the deadline must lie between click time + 5 min and now + 5
		// min.
		assertTrue(lTope >= lAhora + 300000L && lTope <= System.currentTimeMillis() + 300000L);
		DevolverResultado(oPrincipal, oPregunta);
		EsperarHilos(1000);
		assertTrue(clsPrincipal.bEditando);
		Menu(oPrincipal, "mnuFinalizarEdicion");
		EsperarHilos(1000);

		// within the 5 minutes: no prompt
		Menu(oPrincipal, "mnuIniciarEdicion");
		// While the delay runs, the prompt finishes itself at once without asking.
		assertTrue(AbrirPedida(oPrincipal, clsPreguntarPorModoEdicion.class).get().isFinishing());
		// Drops this pending start so it is not taken for the next request.
		shadowOf(oPrincipal).getNextStartedActivityForResult();

		// once they are over: the prompt again; cancel leaves edit mode off
		clsGlobalSharedPreferences.GuardarValor(oApp, "lRetrasarPassword", System.currentTimeMillis() - 1);
		Menu(oPrincipal, "mnuIniciarEdicion");
		oPregunta = AbrirPedida(oPrincipal, clsPreguntarPorModoEdicion.class).get();
		assertFalse(oPregunta.isFinishing());
		oPregunta.findViewById(R.id.butCancelar).performClick();
		DevolverResultado(oPrincipal, oPregunta);
		EsperarHilos(1000);
		assertFalse(clsPrincipal.bEditando);

		// right password without the delay box: asked again next time
		Menu(oPrincipal, "mnuIniciarEdicion");
		oPregunta = AbrirPedida(oPrincipal, clsPreguntarPorModoEdicion.class).get();
		((EditText) oPregunta.findViewById(R.id.txtPassword)).setText("abc");
		oPregunta.findViewById(R.id.butContinuar).performClick();
		assertTrue(oPregunta.isFinishing());
		// Without the checkbox no new deadline is stored; it stays in the past.
		assertTrue(clsGlobalSharedPreferences.ObtenerValor(oApp, "lRetrasarPassword", 0L) < System.currentTimeMillis());
	}

	// tutorial 1 on the first load, tutorial 2 the first time edit mode is entered; "I understand" stores the key.
	@Test
	public void Tutoriales() {
		UsuarioHabitual();
		LauncherPorDefecto();
		// Both flags are cleared so each tutorial shows once in this test.
		clsGlobalSharedPreferences.GuardarValor(oApp, "bSeHaMostradoAprendizaje1", false);
		clsGlobalSharedPreferences.GuardarValor(oApp, "bSeHaMostradoAprendizaje2", false);
		clsPrincipal oPrincipal = AbrirPrincipal().get();
		for (int iTutorial = 1; iTutorial <= 2; iTutorial++) {
			if (iTutorial == 2) EntrarEnEdicion(oPrincipal);
			Intent oIntent = Iniciada(oPrincipal, clsAprendizaje.class.getName());
			// The tutorial is built from the very intent clsPrincipal started, so its extras pick
			// the layout.
			Activity oTutorial = org.robolectric.Robolectric.buildActivity(clsAprendizaje.class, oIntent).setup().get();
			// iLayout is static, so it reads the layout of the tutorial just built.
			assertEquals(iTutorial == 1 ? R.layout.layout_aprendizaje_1 : R.layout.layout_aprendizaje_2, clsAprendizaje.iLayout);
			oTutorial.findViewById(R.id.lblLoEntiendo).performClick();
			assertTrue(oTutorial.isFinishing());
			assertTrue(clsGlobalSharedPreferences.ObtenerValor(oApp, "bSeHaMostradoAprendizaje" + iTutorial, false));
		}
		// next edit mode: no tutorial
		Menu(oPrincipal, "mnuFinalizarEdicion");
		EsperarHilos(1000);
		EntrarEnEdicion(oPrincipal);
		assertNull(Iniciada(oPrincipal, clsAprendizaje.class.getName()));
	}

	// when another app is the default Home, the edit menu adds the notice item and opens the notice;
	// the MENU key opens the menu too.
	@Test
	public void MenuSinSerLauncherPorDefecto() {
		// LauncherPorDefecto is not called, so another app stays the default Home.
		UsuarioHabitual();
		clsPrincipal oPrincipal = AbrirPrincipal().get();
		EntrarEnEdicion(oPrincipal);
		Iniciada(oPrincipal, "");
		oPrincipal.openOptionsMenu();	// MENU key
		Esperar(1000);
		assertEquals(View.VISIBLE, oPrincipal.findViewById(R.id.llMenuPrincipalContenedor).getVisibility());
		assertEquals(View.VISIBLE, oPrincipal.findViewById(R.id.llMenuPrincipalElementos).findViewWithTag("mnuAviso").getVisibility());
		assertNotNull(Iniciada(oPrincipal, clsAvisoNoEsLauncherPorDefecto.class.getName()));
	}
}
