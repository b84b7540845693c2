/*
 * Supplies fake Android data and package entries that the tests register in the Robolectric
 * environment, and a recursive view search. Each provider subclass answers queries from in-memory
 * lists by building MatrixCursors. Registrar attaches a provider to an authority so that resolver
 * calls for that authority reach it. InstalarApp installs a package in the shadow PackageManager
 * and makes a MAIN/LAUNCHER intent for that package resolve to one activity. Celda searches a view
 * tree for the cell tagged with a given action.
 */
package ixvalio.mega.icon.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** Data the tests put on the device: contacts, call log, SMS, installed apps; and view lookups. */
class clsDatosDePrueba {

	// Contacts provider answering clsDatos.LeerContactos / LeerIdRaw, clsContacto and BuscarContacto (PhoneLookup).
	static class clsProveedorContactos extends Arranque.clsProveedorVacio {
		/**
		 * Index 0 is the contact id and index 1 the display name; every element from index 2 on is
		 * a phone number.
		 */
		final List<String[]> cContactos = new ArrayList<String[]>();	// {id, name, number, number, ...}
		/**
		 * Counts only queries on the bare contacts table, so a test can check how often the
		 * contact list was read.
		 */
		int iConsultasContactos = 0;
		void Anadir(String... arrDatos) { cContactos.add(arrDatos); }
		@Override public Cursor query(Uri oUri, String[] arrCol, String sWhere, String[] arrArgs, String sOrden) {
			List<String> cSeg = oUri.getPathSegments();
			String sTabla = cSeg.get(0);
			// Only "contacts" with a single path segment lists everyone; raw_contacts, data and
			// phone_lookup paths fall through to the shared loop below.
			if (sTabla.equals("contacts") && cSeg.size() == 1) {
				iConsultasContactos++;
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name" });
				for (String[] a : cContactos) c.addRow(new Object[] { a[0], a[1] });
				return c;
			}
			// The columns follow the caller's projection, or just _id when none is given, so the
			// rows added below must match the width the caller asks for.
			MatrixCursor c = new MatrixCursor(arrCol != null ? arrCol : new String[] { "_id" });
			for (String[] a : cContactos) {
				// The raw contact id is the contact id with "0" appended, so contact "1" gives
				// "10"; for raw_contacts and data the first selection argument must be present.
				if (sTabla.equals("raw_contacts") && a[0].equals(arrArgs[0])) c.addRow(new Object[] { a[0] + "0" });
				// Adds one data row per stored number. Each row's id is the contact id followed by
				// the number's index, so the first number of contact "1" gives "12". The first
				// number gets type 2 and every later one gets type 1, and the last column is null.
				if (sTabla.equals("data") && a[0].equals(arrArgs[0]))
					for (int i = 2; i < a.length; i++) c.addRow(new Object[] { a[0] + i, a[i], i == 2 ? 2 : 1, null });
				// Takes the number from the second path segment and compares it with each stored
				// number after removing spaces, so "600 111 222" would match a lookup of
				// "600111222". The break adds at most one row per contact.
				if (sTabla.equals("phone_lookup"))
					for (int i = 2; i < a.length; i++) if (a[i].replace(" ", "").equals(cSeg.get(1))) { c.addRow(new Object[] { a[0] }); break; }
			}
			// Any other table gets an empty cursor with the requested columns.
			return c;
		}
	}

	// Call log: rows {number, type, date, is_read}; keeps the inserted rows.
	static class clsProveedorLlamadas extends Arranque.clsProveedorVacio {
		/**
		 * Each row is {number, type, date, is_read}: the type is compared through toString, the
		 * date must be a Long and is_read an Integer.
		 */
		final List<Object[]> cLlamadas = new ArrayList<Object[]>();
		/**
		 * Every ContentValues passed to insert is kept, in call order, for tests to inspect.
		 */
		final List<ContentValues> cInsertadas = new ArrayList<ContentValues>();
		@Override public Cursor query(Uri oUri, String[] arrCol, String sWhere, String[] arrArgs, String sOrden) {
			MatrixCursor c = new MatrixCursor(new String[] { "number", "type", "date", "is_read", "new", "duration" });
			// With no selection arguments every row is returned. Otherwise arrArgs[0] is the type
			// as text and arrArgs[1] a minimum date in milliseconds. The "new" column is 1 -
			// is_read, and the duration is always 0.
			for (Object[] o : cLlamadas)
				if (arrArgs == null || (o[1].toString().equals(arrArgs[0]) && (Long) o[2] >= Long.parseLong(arrArgs[1])))
					c.addRow(new Object[] { o[0], o[1], o[2], o[3], 1 - (Integer) o[3], 0 });
			return c;
		}
		/**
		 * The returned uri ends in the 1-based insert count, so the first insert gives ".../1".
		 */
		@Override public Uri insert(Uri oUri, ContentValues oValores) { cInsertadas.add(oValores); return Uri.withAppendedPath(oUri, "" + cInsertadas.size()); }
	}

	// SMS inbox: answers count(_id) with read=0.
	static class clsProveedorSms extends Arranque.clsProveedorVacio {
		/**
		 * The count returned for the unread query.
		 */
		int iNoLeidos = 0;
		@Override public Cursor query(Uri oUri, String[] arrCol, String sWhere, String[] arrArgs, String sOrden) {
			MatrixCursor c = new MatrixCursor(arrCol);
			// Only the exact selection "read=0" gets a row. The row has one value, so the
			// projection must have exactly one column; any other selection yields an empty cursor.
			if ("read=0".equals(sWhere)) c.addRow(new Object[] { iNoLeidos });
			return c;
		}
	}

	/**
	 * attachInfo gives the provider the application context and its authority before it is
	 * registered. The same provider is returned so the caller keeps a typed reference to it.
	 */
	static <T extends ContentProvider> T Registrar(String sAutoridad, T oProveedor) {
		ProviderInfo oInfo = new ProviderInfo();
		oInfo.authority = sAutoridad;
		oProveedor.attachInfo(RuntimeEnvironment.getApplication(), oInfo);
		ShadowContentResolver.registerProviderInternal(sAutoridad, oProveedor);
		return oProveedor;
	}

	// An app installed with a launcher activity.
	static void InstalarApp(String sPaquete, String sNombre) {
		PackageInfo oInfo = new PackageInfo();
		oInfo.packageName = sPaquete;
		oInfo.applicationInfo = new ApplicationInfo();
		oInfo.applicationInfo.packageName = sPaquete;
		oInfo.applicationInfo.nonLocalizedLabel = sNombre;
		// The package and the resolve entry share one ApplicationInfo, so the label sNombre is the
		// same whichever of them it is read from.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(oInfo);
		ResolveInfo oResolve = new ResolveInfo();
		oResolve.activityInfo = new ActivityInfo();
		oResolve.activityInfo.packageName = sPaquete;
		oResolve.activityInfo.name = sPaquete + ".Principal";
		oResolve.activityInfo.applicationInfo = oInfo.applicationInfo;
		// The entry matches only an intent with ACTION_MAIN, CATEGORY_LAUNCHER and this package
		// set, which is the query a launcher makes for one package's entry point.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(sPaquete), oResolve);
	}

	// The home cell with this action (clsPaginaX tags each cell's layout with its clsCelda).
	static View Celda(View oRaiz, int iAccion) {
		// Checks the view itself before its children, so the first match in depth-first order
		// wins; null is returned when no view matches.
		if (oRaiz.getTag() instanceof clsCelda && ((clsCelda) oRaiz.getTag()).iAccion == iAccion) return oRaiz;
		if (oRaiz instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) oRaiz).getChildCount(); i++) {
				View v = Celda(((ViewGroup) oRaiz).getChildAt(i), iAccion);
				if (v != null) return v;
			}
		return null;
	}

	/**
	 * Starts at the decor view so the whole window is searched, not just the content layout.
	 */
	static View Celda(Activity oActividad, int iAccion) { return Celda(oActividad.getWindow().getDecorView(), iAccion); }
}
