package ixvalio.mega.icon.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.clsServicioDeCobroSustituto;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

// the 60-day trial and the Pro check, with the billing stand-in bound.
public class clsVersionDePagoTest extends clsPruebaEdicion {

	/**
	 * 86,400,000 ms.
	 */
	static final long lDIA = 24L * 60 * 60 * 1000;

	// The device installed the app this many days (and an hour) ago.
	void InstaladaHaceDias(int iDias) {
		// The extra hour keeps the age off a day boundary: 46 gives 46 days and 1 h, 14 days left
		// of 60. lDIA is long, so iDias * lDIA cannot overflow int.
		shadowOf(oApp.getPackageManager()).getInternalMutablePackageInfo(oApp.getPackageName()).firstInstallTime =
				System.currentTimeMillis() - iDias * lDIA - 3600000L;
	}

	// Fresh install: the stand-in answers unpaid, so the user is on the trial; the edit menu shows 60 days and buys.
	@Test
	public void InstalacionNuevaEnPrueba() {
		UsuarioHabitual();
		clsPrincipal oPrincipal = AbrirPrincipal().get();
		assertFalse(clsPrincipal.oDatos.bEsPro);
		// With 60 days left, over 14, the label stays GONE.
		assertEquals(View.GONE, oPrincipal.findViewById(R.id.lblDiasDePrueba).getVisibility());	// more than 14 days left
		EntrarEnEdicion(oPrincipal);
		AbrirMenu(oPrincipal);
		TextView mnuDias = (TextView) oPrincipal.findViewById(R.id.llMenuPrincipalElementos).findViewWithTag("mnuDiasDePrueba");
		assertEquals(View.VISIBLE, mnuDias.getVisibility());
		assertEquals(oPrincipal.getString(R.string.DiasDePrueba) + ": 60", mnuDias.getText().toString());
		mnuDias.performClick();	// buying from the menu opens Play's (the stand-in's) purchase screen
		Esperar(1500);
		ShadowActivity.IntentForResult oCompra = shadowOf(oPrincipal).getNextStartedActivityForResult();
		assertEquals(1001, oCompra.requestCode);
		assertFalse(oPrincipal.isFinishing());
	}

	// The label: green with 8 to 14 days left, red with 7 or fewer (read again at each HOME press).
	@Test
	public void EtiquetaDeDiasDePrueba() {
		UsuarioHabitual();
		InstaladaHaceDias(46);	// 14 left
		ActivityController<clsPrincipal> oControlador = AbrirPrincipal();
		TextView lblDias = (TextView) oControlador.get().findViewById(R.id.lblDiasDePrueba);
		assertEquals(View.VISIBLE, lblDias.getVisibility());
		assertEquals(oControlador.get().getString(R.string.DiasDePrueba) + ": 14", lblDias.getText().toString());
		assertEquals(0xff33cc00, lblDias.getCurrentTextColor());
		InstaladaHaceDias(53);	// 7 left
		// A HOME press on the same activity re-reads the days into the same label without
		// recreating it.
		oControlador.newIntent(clsArranqueTest.IntentHome());
		assertEquals(oControlador.get().getString(R.string.DiasDePrueba) + ": 7", lblDias.getText().toString());
		assertEquals(Color.RED, lblDias.getCurrentTextColor());
		assertEquals(View.VISIBLE, lblDias.getVisibility());
		assertFalse(oControlador.get().isFinishing());
	}

	// After 60 days HOME leads to Go Pro; its exit asks for another launcher.
	@Test
	public void TrasSesentaDiasGoPro() throws Exception {
		UsuarioHabitual();
		InstaladaHaceDias(60);
		assertEquals("clsPrincipal -> clsGoPro", Arranque.SeguirPantallas(null));
		// After the trial, clsServicio is stopped as well.
		assertEquals(clsServicio.class.getName(), shadowOf(oApp).getNextStoppedService().getComponent().getClassName());
		Activity oGoPro = clsArranqueTest.Mostrar(new Intent(oApp, clsGoPro.class));
		oGoPro.findViewById(R.id.butSalir).performClick();
		assertTrue(oGoPro.isFinishing());
		Intent oHome = shadowOf(oGoPro).getNextStartedActivity();
		assertTrue(oHome.hasCategory(Intent.CATEGORY_HOME));
		// No component, so Android offers the Home apps rather than reopening this one.
		assertNull(oHome.getComponent());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				oApp.getPackageManager().getComponentEnabledSetting(new ComponentName(oApp, MockupLauncher.class)));
	}

	// Go Pro's purchase: the stand-in's screen buys nothing and Go Pro stays; once the test records the purchase
	// and Play answers OK with its data, Go Pro restarts the launcher, which stays on the home screen.
	@Test
	public void GoProCompra() throws Exception {
		UsuarioHabitual();
		InstaladaHaceDias(60);
		Activity oGoPro = clsArranqueTest.Mostrar(new Intent(oApp, clsGoPro.class));
		oGoPro.findViewById(R.id.butGoPro).performClick();
		Esperar(500);
		ShadowActivity.IntentForResult oCompra = shadowOf(oGoPro).getNextStartedActivityForResult();
		assertEquals(1001, oCompra.requestCode);
		// clsCompraCancelada returns its result from the purchase request. Feeding it back shows a
		// failed purchase leaves Go Pro open.
		Activity oPantallaDeCompra = Robolectric.buildActivity(clsServicioDeCobroSustituto.clsCompraCancelada.class, oCompra.intent).create().get();
		shadowOf(oGoPro).receiveResult(oCompra.intent, shadowOf(oPantallaDeCompra).getResultCode(), shadowOf(oPantallaDeCompra).getResultIntent());
		assertFalse(oGoPro.isFinishing());
		// Clears the list so the next read gets the second tap's request.
		shadowOf(oGoPro).clearNextStartedActivities();

		clsServicioDeCobroSustituto.RegistrarCompraDePrueba("mega_icon_launcher_pro_1");
		// onBind gives the Stub itself, so asInterface returns it directly and getPurchases runs
		// without a Parcel. Its data is what Go Pro has to receive.
		Bundle oCompras = IInAppBillingService.Stub.asInterface(Robolectric.buildService(clsServicioDeCobroSustituto.class).get().onBind(null))
				.getPurchases(3, oApp.getPackageName(), "inapp", null);
		oGoPro.findViewById(R.id.butGoPro).performClick();
		Esperar(500);
		oCompra = shadowOf(oGoPro).getNextStartedActivityForResult();
		shadowOf(oGoPro).clearNextStartedActivities();
		// RESPONSE_CODE 0 is billing v3's OK.
		shadowOf(oGoPro).receiveResult(oCompra.intent, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", oCompras.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0)));
		assertTrue(oGoPro.isFinishing());
		// Siguiente gives what Go Pro started on finishing, then 3 s for the load.
		Activity oPrincipal = clsArranqueTest.Mostrar(clsArranqueTest.Siguiente(oGoPro));
		Esperar(3000);
		assertTrue(oPrincipal instanceof clsPrincipal);
		assertTrue(clsPrincipal.oDatos.bEsPro);
		assertFalse(oPrincipal.isFinishing());
		// Nothing started, so no Go Pro again for a Pro user.
		assertNull(shadowOf(oPrincipal).peekNextStartedActivity());
	}

	// Device accounts: only an account that is one of the gift addresses makes the user Pro, not part of one.
	@Test
	public void CuentasDelDispositivo() throws Exception {
		UsuarioHabitual();
		InstaladaHaceDias(60);
		shadowOf(AccountManager.get(oApp)).addAccount(new Account("usuario1", "com.google"));
		// A part of a gift address and an unrelated account both leave the user on Go Pro.
		shadowOf(AccountManager.get(oApp)).addAccount(new Account("correo.example", "com.google"));
		assertEquals("clsPrincipal -> clsGoPro", Arranque.SeguirPantallas(null));
		shadowOf(AccountManager.get(oApp)).addAccount(new Account("usuario2@correo.example", "com.google"));
		// Accounts are read again at each pass, so adding the full address is enough.
		assertEquals("clsPrincipal", Arranque.SeguirPantallas(null));
		assertTrue(clsPrincipal.oDatos.bEsPro);
	}

	// A purchase recorded in the stand-in (by the test itself): after 60 days HOME opens the home screen, no label.
	@Test
	public void CompraRegistrada() {
		UsuarioHabitual();
		// 90 days is well past the trial, so only the recorded purchase can explain the home
		// screen.
		InstaladaHaceDias(90);
		clsServicioDeCobroSustituto.RegistrarCompraDePrueba("mega_icon_launcher_pro_1");
		clsPrincipal oPrincipal = AbrirPrincipal().get();
		assertTrue(clsPrincipal.oDatos.bEsPro);
		assertFalse(oPrincipal.isFinishing());
		assertEquals(View.GONE, oPrincipal.findViewById(R.id.lblDiasDePrueba).getVisibility());
		assertNull(shadowOf(oPrincipal).peekNextStartedActivity());
	}
}
