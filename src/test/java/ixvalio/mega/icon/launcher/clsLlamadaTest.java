/*
 * Drives the launcher's phone-call handling under Robolectric. A shadow TelephonyManager reports a
 * static call state, and a shadow TelecomManager counts endCall calls and sets that state back to
 * idle, so hang-ups and the reported state stay consistent. Preparar resets the static state of
 * the receiver and the call screen, registers fake contacts, SMS and call-log providers, opens the
 * home screen and starts the service it requested. Each test then sends phone-state broadcasts
 * with Telefono and takes the call-screen intent with Siguiente or builds the screen with
 * Pantalla. It checks labels, buttons, hang-up counts, inserted call-log rows and the missed-calls
 * cell.
 */
package ixvalio.mega.icon.launcher;

import static ixvalio.mega.icon.launcher.clsDatosDePrueba.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

// in-call screen from phone-state broadcasts, in-call banner, proximity sensor, the service and its receiver.
@Config(shadows = { clsLlamadaTest.clsSombraTelecom.class, clsLlamadaTest.clsSombraTelefonia.class })
public class clsLlamadaTest extends clsPruebaBase {

	// The phone's call state, the same for every TelephonyManager; endCall counted.
	@Implements(TelephonyManager.class)
	public static class clsSombraTelefonia extends ShadowTelephonyManager {
		/**
		 * Static, so every TelephonyManager instance reports the same state; Preparar resets it
		 * before each test.
		 */
		static int iEstado;
		@Implementation @Override protected int getCallState() { return iEstado; }
	}

	@Implements(TelecomManager.class)
	public static class clsSombraTelecom extends ShadowTelecomManager {
		/**
		 * Counts endCall calls; Preparar resets it to 0 and tests compare it with the expected
		 * number of hang-ups.
		 */
		static int iColgadas;
		/**
		 * Setting the state to 0, which is CALL_STATE_IDLE, makes a later getCallState report that
		 * the call ended.
		 */
		@Implementation @Override public boolean endCall() { iColgadas++; clsSombraTelefonia.iEstado = 0; return true; }
	}

	// Kept so tests can read the call-log rows the app inserts.
	clsProveedorLlamadas oLlamadas;
	clsPrincipal oPrincipal;
	ServiceController<clsServicio> oServicio;

	@Before
	public void Preparar() throws Exception {
		clsSombraTelefonia.iEstado = TelephonyManager.CALL_STATE_IDLE;
		clsSombraTelecom.iColgadas = 0;
		// An IDLE broadcast is delivered straight to a new receiver instance before anything else
		// is set up, which returns the receiver's static fields to their idle values.
		new clsRecibidorDeEventosDeTelefono().onReceive(oApp, Estado(TelephonyManager.EXTRA_STATE_IDLE, null));	// receiver statics
		// Puts the call screen's mode, previous mode and load flag back to their starting values,
		// since static fields carry over from whatever ran earlier.
		clsEstadoDeLlamada.iModoFuncionamiento = -1;
		clsEstadoDeLlamada.iModoFuncionamientoAnterior = -1;
		clsEstadoDeLlamada.bCargada = false;
		// bRinging is private, so reflection is used to clear it.
		java.lang.reflect.Field f = clsEstadoDeLlamada.class.getDeclaredField("bRinging");
		f.setAccessible(true);
		f.set(null, false);
		UsuarioHabitual();
		// Only "600111222" belongs to a contact; the other numbers used below, such as
		// "699000111", find no contact.
		clsProveedorContactos oContactos = Registrar("com.android.contacts", new clsProveedorContactos());
		oContactos.Anadir("1", "Ána Pérez", "600111222");
		Registrar("sms", new clsProveedorSms());
		oLlamadas = Registrar("call_log", new clsProveedorLlamadas());
		oPrincipal = AbrirPrincipal().get();
		// the home screen started clsServicio; Android runs it and it registers its receiver
		Intent oArranque = shadowOf(oApp).getNextStartedService();
		assertEquals(clsServicio.class.getName(), oArranque.getComponent().getClassName());
		// Runs create and then startCommand with flags 0 and start id 1, so the service goes
		// through its start path just as it would on the device.
		oServicio = Robolectric.buildService(clsServicio.class, oArranque).create().startCommand(0, 1);
		assertTrue(clsServicio.bEjecutandose);
		// Set on the data loaded by the home screen, which exists only after AbrirPrincipal; the
		// tests depend on cancel-button mode 1 and on the reject button being shown.
		clsPrincipal.oDatos.oPreferencias.iModoBotonCancelarLlamada = 1;
		clsPrincipal.oDatos.oPreferencias.bMostrarBotonRechazarLlamada = true;
	}

	static Intent Estado(String sEstado, String sNumero) {
		Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, sEstado);
		// The number extra is added only when the number is not null, so null models a caller with
		// a hidden number.
		return sNumero == null ? i : i.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, sNumero);
	}

	// The phone changes state: Android's broadcast goes to the registered receivers.
	void Telefono(int iEstado, String sEstado, String sNumero) {
		// The shadow state is set before the broadcast so that anything reading getCallState while
		// handling it sees the same state as the extra.
		clsSombraTelefonia.iEstado = iEstado;
		oApp.sendBroadcast(Estado(sEstado, sNumero));
		Esperar(10);
	}

	// Consumes the next started activity and asserts that it is the call screen with the given
	// mode and number; a missing iEstado reads as -1 and fails the check.
	static Intent Siguiente(int iEstado, String sNumero) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(clsEstadoDeLlamada.class.getName(), i.getComponent().getClassName());
		assertEquals(iEstado, i.getIntExtra("iEstado", -1));
		assertEquals(sNumero, i.getStringExtra("sNumero"));
		return i;
	}

	static ActivityController<clsEstadoDeLlamada> Pantalla(int iEstado, String sNumero) {
		// setup takes the new activity through create, start and resume using the checked intent.
		return Robolectric.buildActivity(clsEstadoDeLlamada.class, Siguiente(iEstado, sNumero)).setup();
	}

	// Reads the text view tagged "Texto" in the home cell with action 8, the missed-calls cell; ""
	// means none are shown and "1" means one.
	String Perdidas() { return ((TextView) Celda(oPrincipal, 8).findViewWithTag("Texto")).getText().toString(); }

	// a known caller rings (name shown), is answered (hang-up only, banner on home), hangs up (screen closes, banner goes).
	@Test
	public void EntranteConocidaContestadaYColgada() {
		Telefono(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "600111222");
		ActivityController<clsEstadoDeLlamada> c = Pantalla(clsEstadoDeLlamada.iMODO_RINGING, "600111222");
		clsEstadoDeLlamada o = c.get();
		assertEquals("Ána Pérez", o.lblNumero.getText().toString());
		assertEquals(View.VISIBLE, o.butAceptar.getVisibility());
		assertEquals(View.VISIBLE, o.butCancelar.getVisibility());

		Telefono(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		// The offhook intent is delivered to the same instance through newIntent between pause and
		// resume, so o still refers to the visible screen.
		c.pause().newIntent(Siguiente(clsEstadoDeLlamada.iMODO_OFFHOOK_ENTRANTE, "600111222")).resume();	// SINGLE_TOP
		assertEquals(View.GONE, o.butAceptar.getVisibility());
		// Right after the call is answered the hang-up button is disabled; the wait of 2100 ms
		// below shows it re-enabled.
		assertFalse(o.butCancelar.isEnabled());
		Esperar(2100);
		assertTrue(o.butCancelar.isEnabled());
		assertEquals(View.VISIBLE, oPrincipal.llLlamadaEnCurso.getVisibility());

		// Captured before IDLE so the stored time of the last hang-up can be checked to be no
		// earlier.
		long lAntes = System.currentTimeMillis();
		Telefono(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
		assertTrue(o.isFinishing());
		assertEquals(View.GONE, oPrincipal.llLlamadaEnCurso.getVisibility());
		assertEquals("", Perdidas());
		assertTrue(clsGlobalSharedPreferences.ObtenerValor(oApp, "lHoraDeUltimoCuelgue", 0L) >= lAntes);
		// After the call ends no new call screen is started.
		assertNull(shadowOf(oApp).getNextStartedActivity());
	}

	// an unknown number shows the number; unanswered, idle closes it and the missed-calls cell counts it.
	@Test
	public void EntranteDesconocidaPerdida() {
		Telefono(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "699000111");
		clsEstadoDeLlamada o = Pantalla(clsEstadoDeLlamada.iMODO_RINGING, "699000111").get();
		assertEquals("699000111", o.lblNumero.getText().toString());
		// A number with no contact shows the generic contact icon; a hidden number shows the
		// hidden-contact icon instead.
		assertEquals(R.drawable.contacto, shadowOf(o.imgviewIcono.getDrawable()).getCreatedFromResId());
		Telefono(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
		assertTrue(o.isFinishing());
		// The missed count in the data and the text of the cell agree.
		assertEquals(1, clsPrincipal.oDatos.iLlamadasPerdidas);
		assertEquals("1", Perdidas());
	}

	// a hidden number opens the screen after the wait for the number, as "private number".
	@Test
	public void EntranteOculta() {
		Telefono(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, null);
		// A ringing broadcast without a number starts nothing at first; after a 1100 ms wait the
		// screen appears with an empty number.
		assertNull(shadowOf(oApp).getNextStartedActivity());
		Esperar(1100);
		clsEstadoDeLlamada o = Pantalla(clsEstadoDeLlamada.iMODO_RINGING, "").get();
		assertEquals(o.getString(R.string.Global_NumeroPrivado), o.lblNumero.getText().toString());
		assertEquals(R.drawable.contacto_oculto, shadowOf(o.imgviewIcono.getDrawable()).getCreatedFromResId());
	}

	// rejecting a ringing call hangs up through TelecomManager, logs it as missed and counts it once.
	@Test
	public void RechazarLaQueSuena() {
		Telefono(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "699000111");
		ActivityController<clsEstadoDeLlamada> c = Pantalla(clsEstadoDeLlamada.iMODO_RINGING, "699000111");
		c.get().butCancelar.performClick();
		assertTrue(c.get().isFinishing());
		// Rejecting calls endCall once and inserts exactly one call-log row, of missed type,
		// marked new, with zero duration.
		assertEquals(1, clsSombraTelecom.iColgadas);
		assertEquals(1, oLlamadas.cInsertadas.size());
		ContentValues v = oLlamadas.cInsertadas.get(0);
		assertEquals("699000111", v.getAsString(CallLog.Calls.NUMBER));
		assertEquals(CallLog.Calls.MISSED_TYPE, (int) v.getAsInteger(CallLog.Calls.TYPE));
		assertEquals(1, (int) v.getAsInteger(CallLog.Calls.NEW));
		assertEquals(0, (int) v.getAsInteger(CallLog.Calls.DURATION));
		// Destroying the screen before IDLE shows that the missed count does not depend on the
		// screen still being alive when the phone goes idle.
		c.destroy();	// before the phone goes idle
		Telefono(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
		// Still 1 after IDLE: the call-log insert on reject and the IDLE that follows together
		// count the call only once.
		assertEquals("1", Perdidas());
		// The outgoing-call broadcast supplies the number that the next OFFHOOK uses to open the
		// screen in outgoing mode.
		oApp.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "611"));
		Telefono(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		Pantalla(clsEstadoDeLlamada.iMODO_OFFHOOK_SALIENTE, "611");
		Telefono(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals("1", Perdidas());	// the outgoing call is not missed
	}

	// a ringing call rejected with Back, its screen gone before IDLE: nothing brings a call screen back.
	@Test
	public void RechazadaConAtrasNoVuelveVacia() {
		Telefono(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "699000111");
		ActivityController<clsEstadoDeLlamada> c = Pantalla(clsEstadoDeLlamada.iMODO_RINGING, "699000111");
		c.get().onBackPressed();
		// The screen is taken through pause, stop and destroy before IDLE arrives.
		c.pause().stop().destroy();
		Telefono(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
		// The wait of 10 s covers any delayed relaunch, so the null below shows that nothing was
		// still scheduled.
		Esperar(10000);	// the focus steps the screen had queued went with it
		assertNull(shadowOf(oApp).getNextStartedActivity());
	}

	// an outgoing call shows the contact; the proximity sensor darkens and lights the screen; idle counts no missed call.
	@Test
	public void SalienteConSensorDeProximidad() {
		SensorManager oSensores = (SensorManager) oApp.getSystemService(Context.SENSOR_SERVICE);
		// A proximity sensor with a maximum range of 5 is added so the call screen can register a
		// listener on it.
		Sensor oProximidad = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(oProximidad).setMaximumRange(5f);
		shadowOf(oSensores).addSensor(oProximidad);
		oApp.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "600111222"));
		Telefono(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		ActivityController<clsEstadoDeLlamada> c = Pantalla(clsEstadoDeLlamada.iMODO_OFFHOOK_SALIENTE, "600111222");
		clsEstadoDeLlamada o = c.get();
		assertEquals("Ána Pérez", o.lblNumero.getText().toString());
		assertEquals(View.GONE, o.butAceptar.getVisibility());
		assertTrue(shadowOf(oSensores).hasListener(o, oProximidad));

		// A reading of 0 shows the dark overlay and sets window brightness to 0.
		shadowOf(oSensores).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(oProximidad).setValues(new float[] { 0f }).build());
		assertEquals(View.VISIBLE, o.llOscuro.getVisibility());
		assertEquals(0f, o.getWindow().getAttributes().screenBrightness, 0.001f);
		// A reading of 5, the sensor's maximum range, hides the overlay and gives a brightness of
		// -0.01.
		shadowOf(oSensores).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(oProximidad).setValues(new float[] { 5f }).build());
		assertEquals(View.GONE, o.llOscuro.getVisibility());
		assertEquals(-0.01f, o.getWindow().getAttributes().screenBrightness, 0.001f);

		Telefono(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
		assertTrue(o.isFinishing());
		c.destroy();
		// Once the screen is destroyed, it is no longer registered with the sensor manager.
		assertFalse(shadowOf(oSensores).hasListener(o));
		assertEquals(0, clsPrincipal.oDatos.iLlamadasPerdidas);
	}

	// during a call HOME shows the banner; a tap ends the call through TelecomManager; with no call a tap just hides it.
	@Test
	public void CartelDeLlamadaEnCurso() {
		// The state is set to offhook before the home screen opens, so it shows the in-call banner
		// from the start.
		clsSombraTelefonia.iEstado = TelephonyManager.CALL_STATE_OFFHOOK;
		ActivityController<clsPrincipal> c = AbrirPrincipal();
		assertEquals(View.VISIBLE, c.get().llLlamadaEnCurso.getVisibility());
		c.get().llLlamadaEnCurso.performClick();
		assertEquals(1, clsSombraTelecom.iColgadas);
		Esperar(10);
		assertEquals(oApp.getString(R.string.Global_TerminandoLlamada), ShadowToast.getTextOfLatestToast());

		// endCall already set the state to idle, so this second tap only hides the banner and the
		// hang-up count stays at 1.
		c.get().llLlamadaEnCurso.setVisibility(View.VISIBLE);
		c.get().llLlamadaEnCurso.performClick();	// the call is over
		assertEquals(1, clsSombraTelecom.iColgadas);
		assertEquals(View.GONE, c.get().llLlamadaEnCurso.getVisibility());
	}

	// data not loaded -> no call screen; started again while running, the service's end still unregisters its receiver.
	@Test
	public void ServicioYSuReceptor() {
		clsDatos oDatos = clsPrincipal.oDatos;
		// With no loaded data a ringing call starts no screen; the data is restored afterwards so
		// the rest of the test has it.
		clsPrincipal.oDatos = null;
		Telefono(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "699000111");
		assertNull(shadowOf(oApp).getNextStartedActivity());
		Telefono(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
		clsPrincipal.oDatos = oDatos;

		// A second start command reaches the running service; after destroy a new ringing
		// broadcast starts nothing, so the receiver was unregistered even though the service was
		// started twice.
		oServicio.startCommand(0, 2);
		oServicio.destroy();
		assertFalse(clsServicio.bEjecutandose);
		Telefono(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "699000111");
		assertNull(shadowOf(oApp).getNextStartedActivity());

	}

	// the call screen hidden by another app during a call, screen on, is brought back (Foco at 1 s, clsPrincipal at 3 s).
	@Test
	public void PantallaOcultaDuranteLaLlamadaVuelve() {
		Telefono(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "600111222");
		// Pausing and stopping the screen stands in for another app covering it during the call.
		Pantalla(clsEstadoDeLlamada.iMODO_RINGING, "600111222").pause().stop();
		Esperar(1100);
		// The first relaunch comes about 1.1 s after ringing; a second one comes about 2 s later
		// and carries FLAG_ACTIVITY_SINGLE_TOP.
		Siguiente(clsEstadoDeLlamada.iMODO_RINGING, "600111222");
		Esperar(2000);
		Intent i = Siguiente(clsEstadoDeLlamada.iMODO_RINGING, "600111222");
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		assertFalse(ShadowToast.getTextOfLatestToast().startsWith("Other value"));
	}
}
