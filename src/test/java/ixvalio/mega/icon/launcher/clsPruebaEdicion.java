package ixvalio.mega.icon.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers for the home-screen and edit-mode jobs: menu taps, edit mode, dialogs, the DB. */
public abstract class clsPruebaEdicion extends clsPruebaBase {

	// The user chose this launcher as the default one (otherwise the edit menu opens a notice).
	protected void LauncherPorDefecto() {
		IntentFilter oFiltro = new IntentFilter(Intent.ACTION_MAIN);
		oFiltro.addCategory(Intent.CATEGORY_HOME);
		// Records clsPrincipal as the preferred HOME activity, as choosing "Always" in the chooser
		// does.
		oApp.getPackageManager().addPreferredActivity(oFiltro, IntentFilter.MATCH_CATEGORY_EMPTY, null, new ComponentName(oApp, clsPrincipal.class));
	}

	// Taps the menu image and returns the visible item tags.
	protected static String AbrirMenu(Activity oPrincipal) {
		oPrincipal.findViewById(R.id.imgviewMostrarMenu).performClick();
		// A second of looper time for the menu's posted work before the items are read.
		Esperar(1000);
		LinearLayout ll = (LinearLayout) oPrincipal.findViewById(R.id.llMenuPrincipalElementos);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < ll.getChildCount(); i++) {
			// GONE and INVISIBLE items are left out. A visible item with no tag adds "null".
			if (ll.getChildAt(i).getVisibility() == View.VISIBLE) s.append(ll.getChildAt(i).getTag()).append(' ');
		}
		return s.toString().trim();
	}

	// Opens the menu and taps the item with the tag.
	protected static void Menu(Activity oPrincipal, String sTag) {
		AbrirMenu(oPrincipal);
		View v = oPrincipal.findViewById(R.id.llMenuPrincipalElementos).findViewWithTag(sTag);
		// The tag is the failure message, so a hidden item is named. An unknown tag gives null and
		// throws here.
		assertEquals(sTag, View.VISIBLE, v.getVisibility());
		v.performClick();
		Esperar(1000);
	}

	// Builds the activity the screen started for a result; returns its controller (already finished or shown).
	protected static ActivityController<? extends Activity> AbrirPedida(Activity oDesde, Class<? extends Activity> cClase) {
		// Only peeks, so the request stays on the list for DevolverResultado.
		ShadowActivity.IntentForResult oPedida = shadowOf(oDesde).peekNextStartedActivityForResult();
		assertNotNull("nothing started", oPedida);
		assertEquals(cClase.getName(), oPedida.intent.getComponent().getClassName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cClase, oPedida.intent).create();
		// An activity that finished in onCreate is not started or resumed, as on Android.
		if (!c.get().isFinishing()) c.start().resume().visible();
		return c;
	}

	// Gives the screen the result of the activity it started last (as Android does when that one finishes).
	protected static void DevolverResultado(Activity oDesde, Activity oHija) {
		// Takes the request off the list. It must be the one AbrirPedida peeked, so nothing else
		// may be started for a result in between.
		ShadowActivity.IntentForResult oPedida = shadowOf(oDesde).getNextStartedActivityForResult();
		shadowOf(oDesde).receiveResult(oPedida.intent, shadowOf(oHija).getResultCode(), shadowOf(oHija).getResultIntent());
	}

	// Menu -> Start editing on a launcher without password; waits for the pages to be rebuilt.
	protected static void EntrarEnEdicion(Activity oPrincipal) {
		Menu(oPrincipal, "mnuIniciarEdicion");
		Activity oPregunta = AbrirPedida(oPrincipal, clsPreguntarPorModoEdicion.class).get();
		assertTrue(oPregunta.isFinishing());
		DevolverResultado(oPrincipal, oPregunta);
		EsperarHilos(1000);
	}

	// A habitual user's home screen in edit mode (as the default launcher or not), no started activity left on the list.
	protected clsPrincipal AbrirEnEdicion(boolean bLauncherPorDefecto) {
		UsuarioHabitual();
		if (bLauncherPorDefecto) LauncherPorDefecto();
		clsPrincipal oPrincipal = AbrirPrincipal().get();
		EntrarEnEdicion(oPrincipal);
		// "" is only there to empty the started list; the match is not used.
		Iniciada(oPrincipal, "");
		return oPrincipal;
	}

	// The last activity of that class the screen started (null if none); takes every started one off the list.
	protected static Intent Iniciada(Activity oDesde, String sClase) {
		Intent oEncontrada = null;
		for (Intent o; (o = shadowOf(oDesde).getNextStartedActivity()) != null;) {
			// Intents with a component match by class name; those without one (such as HOME
			// requests) match by action.
			if (o.getComponent() != null ? o.getComponent().getClassName().equals(sClase) : sClase.equals(o.getAction())) oEncontrada = o;
		}
		return oEncontrada;
	}

	protected static AlertDialog UltimoDialogo() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// One number from the DB.
	protected int Contar(String sSql) {
		// Reads only the first column of the first row. A query with no rows throws at getInt.
		clsBaseDeDatos db = new clsBaseDeDatos(oApp);
		Cursor c = db.ObtenerQuery(sSql);
		c.moveToFirst();
		int i = c.getInt(0);
		c.close();
		db.close();
		return i;
	}
}
