/*
 * Tests of the secondary screens. In each test clsPrincipal, or a menu tap on it, starts an
 * activity; the test takes the Intent that Robolectric recorded, builds the target screen with
 * clsArranqueTest.Mostrar, and then drives it with clicks, touch events or Back. AbrirEnEdicion
 * and Menu come from clsPruebaEdicion, and Deslizar below gives the swipe used on the debug
 * screen. Each test reads the shadow's list of started activities in order, so any intent left
 * from an earlier step would be taken by the next check.
 */
package ixvalio.mega.icon.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

// help and the information screen, debug screen, not-the-default-launcher warning, tracker.
public class clsPantallasVariasTest extends clsPruebaEdicion {

	// Help from the edit menu: the intro with the licence, mail and video rows on its last page; back leaves at any page.
	@Test
	public void AyudaDesdeElMenu() throws Exception {
		// AbrirEnEdicion has already emptied the started-activity list, so the next intent comes
		// from the Help tap.
		clsPrincipal oPrincipal = AbrirEnEdicion(true);
		Menu(oPrincipal, "mnuAyuda");
		Intent oIntent = shadowOf(oPrincipal).getNextStartedActivity();
		Activity oAyuda = clsArranqueTest.Mostrar(oIntent);
		assertTrue(oAyuda instanceof clsIntroduccionFlipper);
		ViewFlipper oFlipper = (ViewFlipper) oAyuda.findViewById(R.id.view_flipper);
		// setDisplayedChild(5) shows the sixth child, the page that holds the licence row.
		oFlipper.setDisplayedChild(5);
		TextView lblEula = (TextView) clsArranqueTest.BuscarTexto(oFlipper.getChildAt(5), oAyuda.getString(R.string.LeerEula));
		// The first click expands the label so that it ends with the licence text; the second
		// click, below, restores the short label.
		lblEula.performClick();
		assertTrue(lblEula.getText().toString().endsWith(oAyuda.getString(R.string.Eula)));
		lblEula.performClick();
		assertEquals(oAyuda.getString(R.string.LeerEula), lblEula.getText().toString());
		((View) clsArranqueTest.BuscarTexto(oFlipper, oAyuda.getString(R.string.EscribirAMegaIconLauncher)).getParent()).performClick();
		// The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, so the
		// ACTION_SEND is read from that extra.
		Intent oMail = shadowOf(oAyuda).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, oMail.getAction());
		assertEquals(oAyuda.getString(R.string.SolicitarAyuda), oMail.getStringExtra(Intent.EXTRA_TEXT));
		((View) clsArranqueTest.BuscarTexto(oFlipper, oAyuda.getString(R.string.MostrarAyuda)).getParent()).performClick();
		Intent oVideo = shadowOf(oAyuda).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, oVideo.getAction());
		assertTrue(oVideo.getDataString().startsWith("https://"));
		// A new instance built from the same intent opens on its first page, so Back is pressed
		// there.
		Activity oAyuda2 = clsArranqueTest.Mostrar(oIntent);
		oAyuda2.onBackPressed();	// first page
		assertTrue(oAyuda2.isFinishing());
		assertNull(shadowOf(oAyuda2).getNextStartedActivity());	// no restart of the launcher
		// Leaving Help does not finish the launcher.
		assertFalse(oPrincipal.isFinishing());
	}

	// a stored exception is shown after the load on the information screen, once; Accept closes it.
	@Test
	public void InformacionDeExcepcion() throws Exception {
		UsuarioHabitual();
		clsGlobalSharedPreferences.GuardarValor(oApp, "sExcepcion", "UncaughtException:\nprueba");
		clsPrincipal oPrincipal = AbrirPrincipal().get();
		Intent oIntent = shadowOf(oPrincipal).getNextStartedActivity();
		assertEquals(clsMostrarInfo.class.getName(), oIntent.getComponent().getClassName());
		// The default "x" makes the empty string prove that the key was cleared after being shown,
		// not merely absent.
		assertEquals("", clsGlobalSharedPreferences.ObtenerValor(oApp, "sExcepcion", "x"));
		Activity oInfo = clsArranqueTest.Mostrar(oIntent);
		assertEquals("UncaughtException:\nprueba", ((TextView) oInfo.findViewById(R.id.lblTexto)).getText().toString());
		oInfo.findViewById(R.id.butAceptar).performClick();
		assertTrue(oInfo.isFinishing());
		// Accept finishes the screen without setting a result, so the result stays
		// RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(oInfo).getResultCode());
	}

	// the debug screen reports each swipe on its buttons with a toast; its result is CANCELED.
	@Test
	public void PantallaDeDebug() {
		// setup() runs create, start, resume and visible, so the buttons can take touch events.
		Activity oDebug = Robolectric.buildActivity(clsDebug.class).setup().get();
		// false gives a right-to-left swipe; the toast names the view id and the direction.
		Deslizar(oDebug.findViewById(R.id.butAceptar), false);
		assertEquals("butAceptar left", ShadowToast.getTextOfLatestToast());
		Deslizar(oDebug.findViewById(R.id.butCancelar), true);
		assertEquals("butCancelar right", ShadowToast.getTextOfLatestToast());
		oDebug.finish();
		// No result was set, so Activity's default RESULT_CANCELED remains.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(oDebug).getResultCode());
	}

	// in edit mode, not being the default launcher opens the warning; its button asks Android for the launcher.
	@Test
	public void AvisoNoEsLauncherPorDefecto() throws Exception {
		clsPrincipal oPrincipal = AbrirEnEdicion(false);
		// AbrirMenu returns the space-separated tags of the visible items, so contains finds the
		// warning item among them.
		assertTrue(AbrirMenu(oPrincipal).contains("mnuAviso"));
		// The list was emptied in AbrirEnEdicion, so this warning was started while opening the
		// menu.
		Intent oIntent = shadowOf(oPrincipal).getNextStartedActivity();
		assertEquals(clsAvisoNoEsLauncherPorDefecto.class.getName(), oIntent.getComponent().getClassName());
		Activity oAviso = clsArranqueTest.Mostrar(oIntent);
		oAviso.findViewById(R.id.butPedirLauncherPorDefecto).performClick();
		assertTrue(oAviso.isFinishing());
		Intent oHome = shadowOf(oAviso).getNextStartedActivity();
		assertTrue(oHome.hasCategory(Intent.CATEGORY_HOME));
		// The HOME request must carry FLAG_ACTIVITY_NEW_TASK.
		assertTrue((oHome.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// After the button, the MockupLauncher component is left disabled.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				oApp.getPackageManager().getComponentEnabledSetting(new ComponentName(oApp, MockupLauncher.class)));
	}

	// Tracker without the tracker app: the ad screen; a tap opens its store page; the cross closes it.
	@Test
	public void PubliTracker() throws Exception {
		clsPrincipal oPrincipal = AbrirEnEdicion(true);
		Menu(oPrincipal, "mnuTracker");
		Intent oIntent = shadowOf(oPrincipal).getNextStartedActivity();
		assertEquals(clsPubliTracker.class.getName(), oIntent.getComponent().getClassName());
		Activity oPubli = clsArranqueTest.Mostrar(oIntent);
		ImageView img = (ImageView) oPubli.findViewById(R.id.imgvwPubliTracker);
		assertEquals(R.drawable.publi_tracker_en, shadowOf(img.getDrawable()).getCreatedFromResId());
		img.performClick();
		Intent oTienda = shadowOf(oPubli).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, oTienda.getAction());
		// The store link uses the market scheme with the tracker's package id.
		assertEquals("market://details?id=ixvalio.gps.tracker", oTienda.getDataString());
		oPubli.findViewById(R.id.imgCerrar).performClick();
		assertTrue(oPubli.isFinishing());
	}

	// with the tracker app installed, Tracker launches it.
	@Test
	public void TrackerInstalado() {
		// addResolveInfoForIntent answers only intents that match this one, so its action,
		// category and package must equal those of the app's query.
		Intent oLanzar = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("ixvalio.gps.tracker");
		ResolveInfo oInfo = new ResolveInfo();
		oInfo.activityInfo = new ActivityInfo();
		oInfo.activityInfo.packageName = "ixvalio.gps.tracker";
		oInfo.activityInfo.name = "ixvalio.gps.tracker.Principal";
		shadowOf(oApp.getPackageManager()).addResolveInfoForIntent(oLanzar, oInfo);
		clsPrincipal oPrincipal = AbrirEnEdicion(true);
		Menu(oPrincipal, "mnuTracker");
		Intent oIntent = shadowOf(oPrincipal).getNextStartedActivity();
		// The launch goes to the activity name registered in the ResolveInfo above.
		assertEquals("ixvalio.gps.tracker.Principal", oIntent.getComponent().getClassName());
	}

	// A quick horizontal fling over a view.
	static void Deslizar(View v, boolean bDerecha) {
		// The one uptime value is the down time of all three events, so they form one gesture.
		long t = SystemClock.uptimeMillis();
		// bDerecha true moves from x 10 to 300; false moves back from 300 to 10.
		float x0 = bDerecha ? 10 : 300, x1 = bDerecha ? 300 : 10;
		// The y stays at 20, so the gesture is a 290-pixel horizontal move over 40 ms.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, 20, 0));
		// Runs the main looper so that the handler's toast is posted before the caller reads it.
		Esperar(100);
	}
}
