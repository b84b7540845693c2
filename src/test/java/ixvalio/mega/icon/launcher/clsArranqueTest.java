package ixvalio.mega.icon.launcher;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class clsArranqueTest {

	// A fresh install started from HOME shows the EULA screen and waits there for the user.
	@Test
	public void InstalacionNuevaDesdeHomeAbrePrimeraPantalla() throws Exception {
		Arranque.PrepararDispositivo();
		assertEquals("clsPrincipal -> clsPrimeraPantalla", Arranque.SeguirPantallas(null));
	}
}
