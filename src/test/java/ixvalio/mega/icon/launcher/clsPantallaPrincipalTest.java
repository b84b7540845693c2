package ixvalio.mega.icon.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class clsPantallaPrincipalTest extends clsPruebaBase {

	// J4: a fresh database gives page 1 with the five default cells.
	@Test
	public void PrimeraCargaDaPagina1ConCincoCeldas() {
		UsuarioHabitual();
		ActivityController<clsPrincipal> oControlador = AbrirPrincipal();
		clsPrincipal oPrincipal = oControlador.get();
		assertFalse(oPrincipal.isFinishing());
		assertEquals(1, clsPrincipal.oDatos.cPaginas.size());
		System.out.println("Siguiente: " + shadowOf(oPrincipal).peekNextStartedActivity());
		assertEquals(5, clsPrincipal.oDatos.cPaginas.get(0).cCeldas.size());
	}
}
