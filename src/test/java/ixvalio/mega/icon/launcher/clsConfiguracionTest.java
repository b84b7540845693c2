package ixvalio.mega.icon.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class clsConfiguracionTest extends clsPruebaEdicion {

	// Taps a setting's row and picks the item at iPosicion of its dialog.
	static void Elegir(Activity oConf, int iId, int iPosicion) {
		// The row opens a list dialog; the pause lets the looper apply the picked item before the
		// next step reads the screen.
		oConf.findViewById(iId).performClick();
		shadowOf(UltimoDialogo()).clickOnItem(iPosicion);
		Esperar(100);
	}

	// each setting chosen on the screen is saved, the launcher restarts in edit mode with it
	// applied, and a new process reads it back.
	@Test
	public void AjustesGuardadosYAplicados() {
		clsPrincipal oPrincipal = AbrirEnEdicion(true);
		// A password delay pending 5 minutes (300000 ms) ahead, so that saving a new password can
		// be seen to reset it to 0.
		clsGlobalSharedPreferences.GuardarValor(oApp, "lRetrasarPassword", System.currentTimeMillis() + 300000L);
		Menu(oPrincipal, "mnuConfiguracion");
		ActivityController<? extends Activity> cConf = AbrirPedida(oPrincipal, clsConfiguracion.class);
		Activity oConf = cConf.get();

		Elegir(oConf, R.id.lblMostrarBarraDeNotificaciones, 0);	// hide, at once
		assertTrue((oConf.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		Elegir(oConf, R.id.lblTamanoDeTexto, 3);					// 45
		Elegir(oConf, R.id.lblSegundosEsperaEmitirLlamada, 0);		// no wait
		Elegir(oConf, R.id.lblElUsuarioPuedeEditarContactos, 0);	// no
		Elegir(oConf, R.id.lblModoBotonAceptarLlamada, 1);			// long press (3)
		Elegir(oConf, R.id.lblModoBotonCancelarLlamada, 2);		// short tap (1): a warning
		assertEquals(oConf.getString(R.string.BotonPulsacionCortaAviso), shadowOf(UltimoDialogo()).getMessage().toString());
		Elegir(oConf, R.id.lblMostrarBotonRechazarLlamada, 1);		// yes
		Elegir(oConf, R.id.lblTipoDeFondo, 0);						// wallpaper: no colour to pick
		assertFalse(oConf.findViewById(R.id.lblColorDeFondo).isEnabled());
		Elegir(oConf, R.id.lblTipoDeFondo, 1);						// solid colour
		assertTrue(oConf.findViewById(R.id.imgvwColorDeFondo).isEnabled());

		// The quote in "a'b" must survive the save: the query below has to double it as 'a''b' to
		// match.
		oConf.findViewById(R.id.lblPassword).performClick();
		AlertDialog oDlg = UltimoDialogo();
		((EditText) shadowOf(oDlg).getView()).setText("a'b");
		oDlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Esperar(100);
		assertEquals(0L, clsGlobalSharedPreferences.ObtenerValor(oApp, "lRetrasarPassword", -1L));

		// the colour picker; its swatch sets the preview
		oConf.findViewById(R.id.imgvwColorDeFondo).performClick();
		Activity oColor = AbrirPedida(oConf, clsColorPicker.class).get();
		oColor.findViewById(android.R.id.content).findViewWithTag("#3F51B5").performClick();
		assertTrue(oColor.isFinishing());
		DevolverResultado(oConf, oColor);
		assertEquals(0xFF3F51B5, ((ColorDrawable) oConf.findViewById(R.id.imgvwColorDeFondo).getBackground()).getColor());

		cConf.pause();	// saves
		// Stored codes are not list positions: background position 1 is stored as 2, accept
		// position 1 as 3 and cancel position 2 as 1.
		assertEquals(1, Contar("SELECT COUNT(*) FROM tbPreferencias WHERE iKey=1 AND iMostrarBarraDeNotificaciones=0 AND iTamanoDeTexto=45"
				+ " AND iSegundosEsperaEmitirLlamada=0 AND bElUsuarioPuedeEditarContactos=0 AND sPassword='a''b' AND iModoBotonAceptarLlamada=3"
				+ " AND iModoBotonCancelarLlamada=1 AND bMostrarBotonRechazarLlamada=1 AND iTipoDeFondo=2 AND iColorDeFondo=" + 0xFF3F51B5));

		// back on the launcher: it restarts in edit mode
		oConf.finish();
		DevolverResultado(oPrincipal, oConf);
		assertTrue(oPrincipal.isFinishing());
		Intent oReinicio = Iniciada(oPrincipal, clsPrincipal.class.getName());
		assertTrue(oReinicio.getBooleanExtra("bReinciarEnModoEdicion", false));
		clsPrincipal oNueva = Robolectric.buildActivity(clsPrincipal.class, oReinicio).setup().get();
		Esperar(3000);
		assertTrue(clsPrincipal.bEditando);
		ComprobarAplicados(oNueva);

		// a new process reads them from the DB
		clsPrincipal.oDatos = null;
		clsPrincipal.bEditando = false;
		clsPrincipal oOtra = AbrirPrincipal().get();
		clsPreferencias o = clsPrincipal.oDatos.oPreferencias;
		assertEquals(0, o.iSegundosEsperaEmitirLlamada);
		assertFalse(o.bElUsuarioPuedeEditarContactos);
		assertEquals("a'b", o.sPassword);
		assertEquals(3, o.iModoBotonAceptarLlamada);
		assertEquals(1, o.iModoBotonCancelarLlamada);
		assertTrue(o.bMostrarBotonRechazarLlamada);
		ComprobarAplicados(oOtra);
	}

	// Status bar hidden, background colour and the label size of the cells.
	static void ComprobarAplicados(clsPrincipal oPrincipal) {
		assertTrue((oPrincipal.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		FrameLayout fl = (FrameLayout) oPrincipal.findViewById(R.id.flPrincipal);
		assertEquals(0xFF3F51B5, ((ColorDrawable) fl.getBackground()).getColor());
		TextView lbl = (TextView) clsPrincipal.oDatos.cPaginas.get(0).cCeldas.get(0).layoutCelda.findViewWithTag("Texto");
		// The size is in sp, so the label is 45 × scaledDensity pixels, e.g. 45 × 2.0 = 90 px; 0.5
		// px allows for rounding.
		assertEquals(45 * oPrincipal.getResources().getDisplayMetrics().scaledDensity, lbl.getTextSize(), 0.5f);
	}

	// The device's wallpaper (the host's own WallpaperManager shadow needs an API 36 class).
	@Implements(WallpaperManager.class)
	public static class clsSombraFondo {
		@Implementation protected Drawable getFastDrawable() { return new ColorDrawable(0xFF00AA00); }
	}

	// wallpaper as background; the window takes the wallpaper and the home area is see-through.
	@Test
	@Config(shadows = clsSombraFondo.class)
	public void FondoDePantalla() {
		clsPrincipal oPrincipal = AbrirEnEdicion(true);
		Menu(oPrincipal, "mnuConfiguracion");
		ActivityController<? extends Activity> cConf = AbrirPedida(oPrincipal, clsConfiguracion.class);
		Elegir(cConf.get(), R.id.lblTipoDeFondo, 0);
		cConf.pause();
		cConf.get().finish();
		DevolverResultado(oPrincipal, cConf.get());
		clsPrincipal oNueva = Robolectric.buildActivity(clsPrincipal.class, Iniciada(oPrincipal, clsPrincipal.class.getName())).setup().get();
		Esperar(3000);
		// Background position 0 (wallpaper) is stored as 1.
		assertEquals(1, Contar("SELECT iTipoDeFondo FROM tbPreferencias"));
		// Alpha 0x00 makes the home area fully transparent, so the window's wallpaper shows
		// through.
		assertEquals(0x000FFFFF, ((ColorDrawable) oNueva.findViewById(R.id.flPrincipal).getBackground()).getColor());
		assertEquals(0xFF00AA00, ((ColorDrawable) oNueva.getWindow().getDecorView().getBackground()).getColor());
	}
}
