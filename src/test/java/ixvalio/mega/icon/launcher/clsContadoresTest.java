/*
 * Robolectric tests of the counts and badges shown on home cells, namely notification bells,
 * missed calls, unread SMS and battery, plus re-reading contacts after a change and the handling
 * of an uncaught exception. Preparar registers fake contacts, SMS and call log providers and
 * inserts two cells into every page in tbCeldas, an app cell with action 4 and an SMS cell with
 * action 9, before any test opens the home activity, so its load finds them. Texto reads the label
 * of a cell found by its action, which is where the counts appear.
 */
package ixvalio.mega.icon.launcher;

import static ixvalio.mega.icon.launcher.clsDatosDePrueba.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

// notification badges, missed calls, unread SMS, battery, contacts re-read, crash text, logs.
public class clsContadoresTest extends clsPruebaBase {

	/**
	 * One day in milliseconds, used to date the fake calls.
	 */
	static final long lDIA = 24L * 3600 * 1000;
	clsProveedorContactos oContactos;
	clsProveedorLlamadas oLlamadas;
	clsProveedorSms oSms;

	@Before
	public void Preparar() {
		UsuarioHabitual();
		oContactos = Registrar("com.android.contacts", new clsProveedorContactos());
		oContactos.Anadir("1", "Ána Pérez", "600111222");
		oSms = Registrar("sms", new clsProveedorSms());
		oLlamadas = Registrar("call_log", new clsProveedorLlamadas());
		// An app cell (WhatsApp-like) and an SMS cell the user made before
		clsBaseDeDatos db = new clsBaseDeDatos(oApp);
		// replaceFirst puts the fixed columns after the text: "101, 4, 'Mensajes', 600,
		// 'com.ej.mensajes'" becomes "101, 4, 'Mensajes', 17, 0, 'no.png2', 0, 600, 200, 200,
		// 'com.ej.mensajes'", and ", '', -1, 0" ends the 15 columns. The SELECT over tbPaginas
		// gives one row per page.
		for (String s : new String[] { "101, 4, 'Mensajes', 600, 'com.ej.mensajes'", "102, 9, 'SMS', 900, ''" })
			db.EjecutarSQL("INSERT INTO tbCeldas (iPagina, iCelda, iAccion, sTexto, iGravedadDelTexto, iColorDelTexto, sIcono,"
					+ " iPosicionX, iPosicionY, iAncho, iAlto, sAux1, sAux2, iAux1, iAux2) SELECT iPagina, "
					+ s.replaceFirst("'(\\w+)', (\\d+)", "'$1', 17, 0, 'no.png2', 0, $2, 200, 200") + ", '', -1, 0 FROM tbPaginas");
		db.close();
	}

	static String Texto(clsPrincipal o, int iAccion) { return ((TextView) Celda(o, iAccion).findViewWithTag("Texto")).getText().toString(); }

	/**
	 * Number of rows in tbNotificaciones, read through the app's own database helper.
	 */
	static int Notificaciones(Context c) {
		clsBaseDeDatos db = new clsBaseDeDatos(c);
		Cursor cur = db.ObtenerQuery("SELECT * FROM tbNotificaciones");
		int i = cur.getCount();
		cur.close();
		db.close();
		return i;
	}

	/**
	 * A minimal notification with fixed id 7; the tests vary only its package.
	 */
	static StatusBarNotification Notificacion(String sPaquete) {
		return new StatusBarNotification(sPaquete, sPaquete, 7, null, Process.myUid(), 0, new Notification(), Process.myUserHandle(), null, 0);
	}

	// a posted notification puts the bell on its app's cell (and a row in tbNotificaciones); the next load replays it; removal hides it.
	@Test
	public void CampanillaDeNotificacion() {
		clsPrincipal o = AbrirPrincipal().get();
		// The bell is the child tagged "Notificacion" on the app cell with action 4.
		ImageView imgCampanilla = (ImageView) Celda(o, 4).findViewWithTag("Notificacion");
		assertEquals(View.GONE, imgCampanilla.getVisibility());
		clsServicioNotificationListener oOyente = Robolectric.buildService(clsServicioNotificationListener.class).create().get();
		oOyente.onNotificationPosted(Notificacion("com.koo.lightmanager"));	// ignored
		// No cell has this package, so the bell stays hidden; the table still ends with two rows
		// for these three posts.
		oOyente.onNotificationPosted(Notificacion("com.ej.otra"));
		Esperar(10);
		assertEquals(View.GONE, imgCampanilla.getVisibility());
		oOyente.onNotificationPosted(Notificacion("com.ej.mensajes"));
		Esperar(10);
		assertEquals(View.VISIBLE, imgCampanilla.getVisibility());
		assertEquals(2, Notificaciones(oApp));

		clsPrincipal o2 = AbrirPrincipal().get();	// HOME again: the bell comes back from the table
		assertEquals(View.VISIBLE, Celda(o2, 4).findViewWithTag("Notificacion").getVisibility());
		// The removal hides the bell on the screen now open and deletes only that package's row,
		// leaving one.
		oOyente.onNotificationRemoved(Notificacion("com.ej.mensajes"));
		Esperar(10);
		assertEquals(View.GONE, Celda(o2, 4).findViewWithTag("Notificacion").getVisibility());
		assertEquals(1, Notificaciones(oApp));
	}

	// unread missed calls of the last days are counted on the missed-calls cell; read, old and answered ones are not.
	@Test
	public void LlamadasPerdidas() {
		long l = System.currentTimeMillis();
		// Each row is number, call type, date and read flag; only the first two are counted:
		// recent, unread and of type 3.
		oLlamadas.cLlamadas.add(new Object[] { "600111222", 3, l - 1000, 0 });
		oLlamadas.cLlamadas.add(new Object[] { "699", 3, l - 2 * lDIA, 0 });
		oLlamadas.cLlamadas.add(new Object[] { "699", 3, l - 3 * lDIA, 1 });	// seen
		oLlamadas.cLlamadas.add(new Object[] { "698", 3, l - 40 * lDIA, 0 });	// too old
		oLlamadas.cLlamadas.add(new Object[] { "697", 1, l - 1000, 0 });	// answered
		clsPrincipal o = AbrirPrincipal().get();
		assertEquals(2, clsPrincipal.oDatos.iLlamadasPerdidas);
		// The count shows as the label of the missed-calls cell, action 8.
		assertEquals("2", Texto(o, 8));
	}

	// unread SMS on the SMS cell; after reading them, back on home the count clears.
	@Test
	public void SmsNoLeidos() {
		// The count is read on load; pause and resume read it again, and 0 leaves the label empty
		// rather than "0".
		oSms.iNoLeidos = 3;
		ActivityController<clsPrincipal> c = AbrirPrincipal();
		assertEquals("3", Texto(c.get(), 9));
		oSms.iNoLeidos = 0;
		c.pause().resume();
		assertEquals("", Texto(c.get(), 9));
	}

	// the battery broadcast sets the cell's % and icon (steps by level; charging icon when plugged).
	@Test
	public void Bateria() {
		clsPrincipal o = AbrirPrincipal().get();
		// Level 62 of scale 200 gives 31%, which falls on the bateria30 step.
		oApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 62).putExtra(BatteryManager.EXTRA_SCALE, 200));
		Esperar(10);
		ImageView imgIcono = (ImageView) Celda(o, 3).findViewWithTag("Icono");
		assertEquals("31%", Texto(o, 3));
		assertEquals(R.drawable.bateria30, shadowOf(imgIcono.getDrawable()).getCreatedFromResId());
		// With no scale the level counts as out of 100, so 96 shows "96%"; plugged in, the
		// charging icon replaces the level step.
		oApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 96)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		Esperar(10);
		assertEquals("96%", Texto(o, 3));
		assertEquals(R.drawable.bateria_cargando, shadowOf(imgIcono.getDrawable()).getCreatedFromResId());
		// Unplugged again, 96 falls on the bateria100 step.
		oApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 96));
		Esperar(10);
		assertEquals(R.drawable.bateria100, shadowOf(imgIcono.getDrawable()).getCreatedFromResId());
	}

	// a contacts change sets the alarm in 1 min; its receiver re-reads the contacts. Right after a hang-up the change is ignored.
	@Test
	public void ContactosReleidosTrasUnCambio() {
		AbrirPrincipal();
		ShadowAlarmManager oAlarmas = shadowOf((AlarmManager) oApp.getSystemService(Context.ALARM_SERVICE));
		// A hang-up just now makes the contacts change be ignored: no alarm and no re-read flag.
		clsGlobalSharedPreferences.GuardarValor(oApp, "lHoraDeUltimoCuelgue", System.currentTimeMillis());
		oApp.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		assertNull(oAlarmas.peekNextScheduledAlarm());
		assertFalse(clsPrincipal.oDatos.bHayQueReleerContactos);

		// 0 means no recent hang-up, so the next change counts.
		clsGlobalSharedPreferences.GuardarValor(oApp, "lHoraDeUltimoCuelgue", 0L);
		oContactos.Anadir("2", "Bruno", "911");
		long l = System.currentTimeMillis();
		oApp.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		assertTrue(clsPrincipal.oDatos.bHayQueReleerContactos);
		ShadowAlarmManager.ScheduledAlarm oAlarma = oAlarmas.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, oAlarma.type);
		// The alarm is set one minute after the change, within 1 s.
		assertEquals(l + 60000, oAlarma.triggerAtTime, 1000);
		// Firing it runs the receiver, which re-reads the contacts on another thread and clears
		// the flag when done.
		oAlarmas.fireAlarm(oAlarma);
		EsperarHilos(() -> clsPrincipal.oDatos.cContactos != null && clsPrincipal.oDatos.cContactos.size() == 2);
		assertEquals("Bruno", clsPrincipal.oDatos.cContactos.get(1).sNombre);
		assertFalse(clsPrincipal.oDatos.bHayQueReleerContactos);
	}

	// an uncaught exception is logged, stored and the app restarted in 5 s (its display: clsPantallasVariasTest).
	@Test
	public void ExcepcionNoCapturada() throws Exception {
		AbrirPrincipal();
		SecurityManager oAnterior = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {	// System.exit would end the test JVM
			@Override public void checkPermission(Permission p) { }
			// Exit is turned into an exception carrying the status, so the test sees the handler
			// call System.exit(2); checkPermission allows everything else, including putting the
			// old manager back.
			@Override public void checkExit(int iEstado) { throw new SecurityException("exit " + iEstado); }
		});
		try {
			// Calls the default handler in place once the launcher is open, on the test thread.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalArgumentException("Fallo de prueba"));
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 2", e.getMessage());
		} finally {
			// Restored in finally so later tests run with the original manager.
			System.setSecurityManager(oAnterior);
		}
		// The stored text is a fixed prefix, a newline and the exception's toString.
		assertEquals("UncaughtException:\njava.lang.IllegalArgumentException: Fallo de prueba", clsGlobalSharedPreferences.ObtenerValor(oApp, "sExcepcion", ""));
		// The restart is an elapsed-realtime alarm whose pending intent starts clsPrincipal.
		ShadowAlarmManager.ScheduledAlarm oAlarma = shadowOf((AlarmManager) oApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, oAlarma.type);
		assertEquals(clsPrincipal.class.getName(), shadowOf(oAlarma.operation).getSavedIntent().getComponent().getClassName());
		File dirLog = new File(Environment.getExternalStorageDirectory(), oApp.getString(R.string.Global_PathDeAplicacion) + "/Log");
		String sExcepciones = new String(Files.readAllBytes(new File(dirLog, "Exceptions.txt").toPath()), "UTF-8");
		assertTrue(sExcepciones.contains("Fallo de prueba"));
		// Each file's first line starts with a two-digit day, a three-letter month, the time to
		// milliseconds, then ": ".
		for (String sFichero : new String[] { "Log.txt", "Load.txt", "Calls.txt", "DB.txt" })	// timestamped lines
			assertTrue(sFichero, Files.readAllLines(new File(dirLog, sFichero).toPath()).get(0).matches("\\d\\d[A-Z][a-z]{2} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}: .*"));
	}
}
