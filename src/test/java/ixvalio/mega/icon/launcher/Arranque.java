package ixvalio.mega.icon.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.clsServicioDeCobroSustituto;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Start of the launcher with Robolectric as the device (README: mvn -q test -Dtest=Arranque).
 * It does only the host's part: the app is installed (clsMiAplicacion created) now, external storage
 * is mounted, the system stores are there (empty) and the billing stand-in of stubs/ answers Play's
 * bind intent. Then HOME goes to clsPrincipal and each activity started is followed; every screen
 * shown is drawn to target/pantallas/NN_Nombre.png and the chain is printed. Nothing is granted and
 * no preference is set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Arranque {

	static final String sACCION_COBRO = "com.android.vending.billing.InAppBillingService.BIND";

	@Test
	public void Arrancar() throws Exception {
		PrepararDispositivo();
		System.out.println("Pantallas: " + SeguirPantallas(new File("target/pantallas")));
	}

	// What the device does at install: install time, storage, its (empty) contacts, call log and SMS
	// providers, Play's billing service (stand-in).
	static void PrepararDispositivo() {
		Application oApp = RuntimeEnvironment.getApplication();
		ShadowPackageManager oPm = shadowOf(oApp.getPackageManager());
		// As on a fresh install, the app's install time is the moment the test runs.
		oPm.getInternalMutablePackageInfo(oApp.getPackageName()).firstInstallTime = System.currentTimeMillis();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String sAutoridad : new String[] { "com.android.contacts", "call_log", "sms" }) {
			// Without these providers Robolectric's queries on these authorities return null; the
			// empty ones return cursors with no rows.
			ShadowContentResolver.registerProviderInternal(sAutoridad, new clsProveedorVacio());
		}

		Intent oCobro = new Intent(sACCION_COBRO).setPackage("com.android.vending");
		ComponentName oComponente = new ComponentName("com.android.vending", clsServicioDeCobroSustituto.class.getName());
		ResolveInfo oInfo = new ResolveInfo();
		oInfo.serviceInfo = new ServiceInfo();
		oInfo.serviceInfo.packageName = oComponente.getPackageName();
		oInfo.serviceInfo.name = oComponente.getClassName();
		oPm.addResolveInfoForIntent(oCobro, oInfo);
		// The service is created once here; from then on bindService for this intent hands out
		// this binder.
		IBinder oBinder = Robolectric.buildService(clsServicioDeCobroSustituto.class, oCobro).create().get().onBind(oCobro);
		shadowOf(oApp).setComponentNameAndServiceForBindServiceForIntent(oCobro, oComponente, oBinder);
		shadowOf(oApp).setUnbindServiceCallsOnServiceDisconnected(false);	// as Android: unbinding does not call it
	}

	// Sends HOME to clsPrincipal and follows each activity started, as Android would.
	// Draws each screen shown into dirPantallas (when not null); returns "clsPrincipal -> ...".
	static String SeguirPantallas(File dirPantallas) throws Exception {
		Application oApp = RuntimeEnvironment.getApplication();
		Intent oIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.setComponent(new ComponentName(oApp, clsPrincipal.class));
		StringBuilder sCadena = new StringBuilder();
		ActivityController<? extends Activity> oAnterior = null;	// the screen shown before, still resumed
		// Ends when nothing more is started within EsperarSiguiente's 3 s.
		for (int iPantalla = 1; oIntent != null; iPantalla++) {
			// An implicit intent or another package's activity cannot be built here, so the chain
			// stops at it.
			if (oIntent.getComponent() == null || !oIntent.getComponent().getPackageName().equals(oApp.getPackageName())) {
				sCadena.append(" -> (").append(oIntent.getAction()).append(")");	// another app's screen
				break;
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cClase = (Class<? extends Activity>) Class.forName(oIntent.getComponent().getClassName());
			if (sCadena.length() > 0) sCadena.append(" -> ");
			sCadena.append(cClase.getSimpleName());
			// The same order as Android: the old screen pauses before the new one is created and
			// stops only after the new one is visible.
			if (oAnterior != null) oAnterior.pause();
			ActivityController<? extends Activity> oControlador = Robolectric.buildActivity(cClase, oIntent).create();
			// An activity that finishes in onCreate is never started or resumed.
			if (!oControlador.get().isFinishing()) oControlador.start().postCreate(null).resume().visible();
			if (oAnterior != null) oAnterior.stop();
			// The old screen is destroyed only if it finished itself; otherwise it stays stopped
			// in the back stack.
			if (oAnterior != null && oAnterior.get().isFinishing()) oAnterior.destroy();
			oAnterior = oControlador;
			if (oControlador.get().isFinishing()) {
				oControlador.destroy();	// finished in onCreate: never shown
				// So the next screen does not pause or stop an activity already destroyed.
				oAnterior = null;
			} else if (dirPantallas != null) {
				Dibujar(oControlador.get(), new File(dirPantallas, String.format("%02d_%s.png", iPantalla, cClase.getSimpleName())));
			}
			oIntent = EsperarSiguiente(oControlador.get());
		}
		return sCadena.toString();
	}

	// Lets the app's main thread and workers run for up to 3 s until it starts another activity.
	static Intent EsperarSiguiente(Activity oActividad) throws InterruptedException {
		// 30 rounds of 100 ms, 3 s in all. idleFor moves the main looper's clock, and the real
		// sleep lets worker threads get on.
		for (int i = 0; i < 30 && shadowOf(oActividad).peekNextStartedActivity() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		// Runs whatever is due now before taking the started intent.
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the intent off the queue, so a second call does not see it again.
		return shadowOf(oActividad).getNextStartedActivity();
	}

	// A device's system store with nothing in it (Robolectric has none: queries would give null). The tests' stores extend it.
	static class clsProveedorVacio extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri oUri, String[] arrColumnas, String sWhere, String[] arrArgs, String sOrden) {
			// MatrixCursor needs column names: a null projection gets a single _id column.
			MatrixCursor oCursor = new MatrixCursor(arrColumnas != null ? arrColumnas : new String[] { "_id" });
			// A count query always gives one row; an empty cursor would fail the caller's
			// moveToFirst.
			if (arrColumnas != null && arrColumnas.length == 1 && arrColumnas[0].startsWith("count("))
				oCursor.addRow(new Object[] { 0 });	// a count of nothing is one row with 0
			return oCursor;
		}
		@Override public String getType(Uri oUri) { return null; }
		@Override public Uri insert(Uri oUri, ContentValues oValores) { return null; }
		@Override public int delete(Uri oUri, String sWhere, String[] arrArgs) { return 0; }
		@Override public int update(Uri oUri, ContentValues oValores, String sWhere, String[] arrArgs) { return 0; }
	}

	static void Dibujar(Activity oActividad, File oFichero) throws Exception {
		View oVista = oActividad.getWindow().getDecorView();
		// createBitmap rejects a zero size, which a decor view not yet laid out would give.
		Bitmap oBitmap = Bitmap.createBitmap(Math.max(1, oVista.getWidth()), Math.max(1, oVista.getHeight()), Bitmap.Config.ARGB_8888);
		oVista.draw(new Canvas(oBitmap));
		// Creates target/pantallas on the first run.
		oFichero.getParentFile().mkdirs();
		try (FileOutputStream oSalida = new FileOutputStream(oFichero)) {
			oBitmap.compress(Bitmap.CompressFormat.PNG, 100, oSalida);
		}
	}
}
