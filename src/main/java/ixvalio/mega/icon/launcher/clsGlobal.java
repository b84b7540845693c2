package ixvalio.mega.icon.launcher;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the whole app. Called from the UI thread, worker threads and the crash
 * handler, so nothing here throws: failures return false or null and leave the reason in sError.
 */
public class clsGlobal
{
    // Last error; shared by all threads, read by the caller right after a failed call.
    public static String sError = "";
    // Moment the window stopped taking touches (0 = touches allowed); clsPrincipal.onBackPressed
    // unblocks after 5 s.
    public static long lTouchableBloqueadoDesde = 0;
    // Requested orientation before BloquearRotacion, restored by PermitirRotacion.
    private static int iOrientacionAnterior = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    //region Logs

    // Each log goes to its clsLog in clsPrincipal; null means "not logging" (or not created yet).
    private static void Escribir(clsLog oLog, String s)
    {
        // Logging must never throw into the caller, which may be the crash handler.
        try {
            if (oLog != null)
                oLog.Escribir(s);
        } catch (Exception e) {
        }
    }

    public static void GuardarLog(String s)                { Escribir(clsPrincipal.oLog, s); }
    public static void GuardarLogLlamada(String s)         { Escribir(clsPrincipal.oLogLlamada, s); }
    public static void GuardarLogCargaInicial(String s)    { Escribir(clsPrincipal.oLogCargaInicial, s); }
    public static void GuardarLogException(String s)       { Escribir(clsPrincipal.oLogException, s); }
    public static void GuardarLogBateria(String s)         { Escribir(clsPrincipal.oLogBateria, s); }
    public static void GuardarLogSensores(String s)        { Escribir(clsPrincipal.oLogSensores, s); }
    public static void GuardarLogServicio(String s)        { Escribir(clsPrincipal.oLogServicio, s); }
    public static void GuardarLogNotificaciones(String s)  { Escribir(clsPrincipal.oLogNotificaciones, s); }

    //endregion

    //region Ventana

    // Sets the text size (sp) of every TextView (buttons and edit boxes too) under vg.
    public static void AsignarTamanoDeTexto(ViewGroup vg, int iTamano)
    {
        // A null group does nothing. setTextSize(int) sets the size in sp.
        if (vg == null) return;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof TextView)
                ((TextView) v).setTextSize(iTamano);
            else if (v instanceof ViewGroup)
                AsignarTamanoDeTexto((ViewGroup) v, iTamano);
        }
    }

    public static void OcultarBarraDeNotificaciones(Activity a, boolean bOcultar)
    {
        try {
            // FLAG_FULLSCREEN is applied first on every version. The insets controller is added
            // only from API 30.
            if (bOcultar)
                a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else
                a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // From API 30 the flag alone may not hide the bar.
            if (Build.VERSION.SDK_INT >= 30) {
                WindowInsetsController oControlador = a.getWindow().getInsetsController();
                if (oControlador != null) {
                    if (bOcultar) oControlador.hide(WindowInsets.Type.statusBars());
                    else oControlador.show(WindowInsets.Type.statusBars());
                }
            }
        } catch (Exception e) {
            sError = e.toString();
        }
    }

    // Both may be called from worker threads, so the change is posted to the UI thread.
    public static void BloquearRotacion(final Activity a)
    {
        if (a == null) return;
        // runOnUiThread runs the block immediately on the UI thread, and posts it from any other
        // thread.
        a.runOnUiThread(new Runnable() {
            public void run()
            {
                try {
                    // A second lock must not overwrite the saved orientation.
                    if (a.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                        iOrientacionAnterior = a.getRequestedOrientation();
                        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    }
                } catch (Exception e) {
                    sError = e.toString();
                }
            }
        });
    }

    public static void PermitirRotacion(final Activity a)
    {
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            public void run()
            {
                try {
                    // Only a lock that is still in place is undone. There is one saved value for
                    // all activities, so lock and unlock should be called on the same activity.
                    if (a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LOCKED)
                        a.setRequestedOrientation(iOrientacionAnterior);
                } catch (Exception e) {
                    sError = e.toString();
                }
            }
        });
    }

    // Stops touches while an animation runs (keys still arrive). a may be null: fragments pass
    // getActivity() from callbacks that can run after they are detached.
    public static void BloquearTouchable(Activity a)
    {
        if (a == null) return;
        try {
            a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // Repeated blocks keep the first timestamp, so the 5 s timeout counts from the first
            // block.
            if (lTouchableBloqueadoDesde == 0)
                lTouchableBloqueadoDesde = System.currentTimeMillis();
        } catch (Exception e) {
            sError = e.toString();
        }
    }

    public static void PermitirTouchable(Activity a)
    {
        if (a == null) return;
        try {
            a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // A single call unblocks everything and resets the timer, however many blocks came
            // before it.
            lTouchableBloqueadoDesde = 0;
        } catch (Exception e) {
            sError = e.toString();
        }
    }

    // Shows the text through the clsMostrarInfo screen.
    public static void MostrarDialogoConInformacion(Context c, String sTexto)
    {
        try {
            // The text travels in clsMostrarInfo's static fields, so they are set before the
            // activity starts.
            clsMostrarInfo.sTexto = sTexto;
            clsMostrarInfo.bMostrarBotonAceptar = true;
            Intent oIntent = new Intent(c, clsMostrarInfo.class);
            // Starting an activity from a context that is not an activity requires NEW_TASK.
            if (!(c instanceof Activity))
                oIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(oIntent);
        } catch (Exception e) {
            sError = e.toString();
        }
    }

    //endregion

    //region Pantalla

    // Size in px of the window (the whole screen for this full-screen launcher).
    private static Point ObtenerTamanoDePantalla(WindowManager wm)
    {
        Point oTamano = new Point();
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                // From API 30, the size comes from the current window's bounds. Before that, it
                // comes from the default display's metrics.
                Rect oRect = wm.getCurrentWindowMetrics().getBounds();
                oTamano.set(oRect.width(), oRect.height());
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);
                oTamano.set(dm.widthPixels, dm.heightPixels);
            }
        } catch (Exception e) {
            // Any failure falls back to the system display metrics. This includes a null wm passed
            // from ObtenerAnchoDePantalla(Context).
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            oTamano.set(dm.widthPixels, dm.heightPixels);
        }
        return oTamano;
    }

    public static int ObtenerAnchoDePantalla(WindowManager wm)
    {
        return ObtenerTamanoDePantalla(wm).x;
    }

    public static int ObtenerAnchoDePantalla(Context c)
    {
        // If getSystemService fails, wm stays null, and the fallback in ObtenerTamanoDePantalla
        // handles it.
        WindowManager wm = null;
        try {
            wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        } catch (Exception e) {
        }
        return ObtenerAnchoDePantalla(wm);
    }

    public static int ObtenerAltoDePantalla(WindowManager wm)
    {
        return ObtenerTamanoDePantalla(wm).y;
    }

    // Nearest multiple of the magnetic snap step (the grid lines drawn from 0).
    public static int RedondearAAjusteMagnetico(int iValor)
    {
        // Without preferences, or with a step of 0 or less, the value is returned unchanged.
        if (clsPrincipal.oDatos == null || clsPrincipal.oDatos.oPreferencias == null) return iValor;
        int iPaso = clsPrincipal.oDatos.oPreferencias.iPixelesDeAjusteMagnetico;
        if (iPaso <= 0) return iValor;
        // With step 8: 13 gives 1.625, which rounds to 2, so 16. 12 gives 1.5, which also rounds
        // to 16. -12 gives -1.5, which Math.round rounds to -1, so -8.
        return Math.round((float) iValor / iPaso) * iPaso;
    }

    //endregion

    //region Telefono y dispositivo

    // Call state, or -1 if it can't be read (READ_PHONE_STATE missing from API 31).
    private static int ObtenerEstadoDeLlamada(Context c)
    {
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getCallState();
        } catch (Exception e) {
            sError = e.toString();
            // -1 matches no CALL_STATE constant. HayLLamadaEnCurso then returns false and
            // sTipoDeLLamadaEnCurso returns "UNKNOWN".
            return -1;
        }
    }

    // True while ringing or off-hook.
    public static boolean HayLLamadaEnCurso(Context c)
    {
        int iEstado = ObtenerEstadoDeLlamada(c);
        return iEstado == TelephonyManager.CALL_STATE_RINGING || iEstado == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    public static String sTipoDeLLamadaEnCurso(Context c)
    {
        switch (ObtenerEstadoDeLlamada(c)) {
            case TelephonyManager.CALL_STATE_IDLE:    return "IDLE";
            case TelephonyManager.CALL_STATE_RINGING: return "RINGING";
            case TelephonyManager.CALL_STATE_OFFHOOK: return "OFFHOOK";
            default:                                  return "UNKNOWN";
        }
    }

    public static boolean EstaLaPantallaEncendida(Context c)
    {
        try {
            return ((PowerManager) c.getSystemService(Context.POWER_SERVICE)).isInteractive();
        } catch (Exception e) {
            sError = e.toString();
            // When the state can't be read, the screen is treated as on.
            return true;
        }
    }

    // Never null: "" when it can't be read (normal apps get a SecurityException from API 29).
    public static String ObtenerIMEI(Context c)
    {
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei is used from API 26 and getDeviceId before it.
            String s = Build.VERSION.SDK_INT >= 26 ? tm.getImei() : tm.getDeviceId();
            return s == null ? "" : s;
        } catch (Exception e) {
            sError = e.toString();
            return "";
        }
    }

    // Names of the accounts the app can see. Never null and no empty names.
    public static String[] ObtenerCuentasDelDispositivo(Context c)
    {
        ArrayList<String> cCuentas = new ArrayList<>();
        try {
            for (Account oCuenta : AccountManager.get(c).getAccounts()) {
                // Blank and whitespace-only names are skipped. Kept names are returned untrimmed.
                if (oCuenta.name != null && oCuenta.name.trim().length() > 0)
                    cCuentas.add(oCuenta.name);
            }
        } catch (Exception e) {
            sError = e.toString();
        }
        return cCuentas.toArray(new String[0]);
    }

    //endregion

    //region Ficheros

    // Must not log: clsLog.Escribir calls it.
    public static boolean ExisteFichero(String sPath)
    {
        try {
            return sPath != null && new File(sPath).exists();
        } catch (Exception e) {
            return false;
        }
    }

    // Replaces the target; if renameTo fails (other filesystem) it copies and deletes.
    public static boolean RenombrarFichero(String sOrigen, String sDestino)
    {
        try {
            File oOrigen = new File(sOrigen);
            File oDestino = new File(sDestino);
            if (!oOrigen.isFile()) {
                sError = "File doesn't exist: " + sOrigen;
                return false;
            }
            // Identical paths return early. Otherwise the delete below would remove the source
            // itself.
            if (oOrigen.equals(oDestino)) return true;
            // The target is deleted first because renameTo does not replace an existing file on
            // every platform.
            if (oDestino.exists()) oDestino.delete();
            if (!oOrigen.renameTo(oDestino)) {
                // If the copy throws, the source is kept and false is returned. Once the copy
                // succeeds, the result is true even if the source could not be deleted.
                CopiarFichero(oOrigen, oDestino);
                oOrigen.delete();
            }
            return true;
        } catch (Exception e) {
            sError = e.toString();
            return false;
        }
    }

    // Only deletes files: callers pass sPath + "/" + sIcono even when sIcono is "" (the page
    // folder itself) or a colour. Nothing to delete counts as done.
    public static boolean EliminarFichero(String sPath)
    {
        try {
            File oFichero = new File(sPath);
            // A path that is not a file counts as done. This covers a folder, a missing path or
            // "".
            if (!oFichero.isFile() || oFichero.delete()) return true;
            sError = "Can't delete " + sPath;
        } catch (Exception e) {
            sError = e.toString();
        }
        return false;
    }

    // Deletes the folder and everything in it.
    public static boolean EliminarDirectorio(String sPath)
    {
        try {
            if (EliminarRecursivo(new File(sPath))) return true;
            sError = "Can't delete " + sPath;
        } catch (Exception e) {
            sError = e.toString();
        }
        return false;
    }

    private static boolean EliminarRecursivo(File oFichero)
    {
        // listFiles is null for plain files and unreadable folders, so only the entry itself is
        // deleted. A child that fails leaves its folder non-empty, so the folder's own delete
        // returns false.
        File[] arrHijos = oFichero.listFiles();
        if (arrHijos != null)
            for (File oHijo : arrHijos)
                EliminarRecursivo(oHijo);
        // A path that is already missing counts as deleted.
        return !oFichero.exists() || oFichero.delete();
    }

    // Creates the target's folders (the backup copies the database into BackUp/).
    public static boolean CopiarFichero(String sOrigen, String sDestino)
    {
        try {
            CopiarFichero(new File(sOrigen), new File(sDestino));
            return true;
        } catch (Exception e) {
            sError = e.toString();
            return false;
        }
    }

    private static void CopiarFichero(File oOrigen, File oDestino) throws IOException
    {
        File oCarpeta = oDestino.getParentFile();
        // Failure is reported only if the folder still doesn't exist after mkdirs.
        if (oCarpeta != null && !oCarpeta.exists() && !oCarpeta.mkdirs())
            throw new IOException("Can't create " + oCarpeta);
        InputStream in = new FileInputStream(oOrigen);
        try {
            OutputStream out = new FileOutputStream(oDestino);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0)
                    out.write(buf, 0, len);
            } finally {
                // The nested finally blocks close both streams even when a read or write throws.
                // The output is closed first.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    // Copies a file or a whole folder (backup and restore).
    public static boolean CopiarDirectorio(String sOrigen, String sDestino)
    {
        try {
            CopiarDirectorio(new File(sOrigen), new File(sDestino));
            return true;
        } catch (Exception e) {
            sError = e.toString();
            return false;
        }
    }

    // Moved from clsBaseDeDatos. Recursive; existing target files are overwritten.
    private static void CopiarDirectorio(File sourceLocation, File targetLocation) throws IOException
    {
        // A plain-file source is copied as a single file, so this also works for files.
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists() && !targetLocation.mkdirs())
                throw new IOException("Can't create " + targetLocation);
            // list() returns null when the folder can't be read.
            String[] children = sourceLocation.list();
            if (children == null)
                throw new IOException("Can't read " + sourceLocation);
            for (String sHijo : children)
                CopiarDirectorio(new File(sourceLocation, sHijo), new File(targetLocation, sHijo));
        } else {
            CopiarFichero(sourceLocation, targetLocation);
        }
    }

    //endregion

    //region Bitmaps

    // Saves b as PNG in sCarpeta/sFichero (.png2 keeps it out of the gallery), creating sCarpeta.
    public static boolean SalvarBitmap(Context c, String sCarpeta, String sFichero, Bitmap b)
    {
        if (b == null) {
            sError = "No image to save in " + sFichero;
            return false;
        }
        try {
            if (!clsBaseDeDatos.CrearDirectorio(sCarpeta)) {
                sError = String.format(c.getString(R.string.Global_ErrorCreandoCarpetas), sCarpeta);
                return false;
            }
            // Any existing file with that name is overwritten.
            FileOutputStream out = new FileOutputStream(sCarpeta + "/" + sFichero);
            try {
                // PNG is lossless, so the quality of 100 is ignored.
                if (b.compress(Bitmap.CompressFormat.PNG, 100, out)) return true;
                sError = "Can't save " + sCarpeta + "/" + sFichero;
            } finally {
                out.close();
            }
        } catch (Exception e) {
            sError = e.toString();
        }
        return false;
    }

    public static Bitmap DecodificarFichero(String sPath)
    {
        try {
            Bitmap b = BitmapFactory.decodeFile(sPath);
            if (b == null) sError = "Can't decode " + sPath;
            return b;
        } catch (Exception | OutOfMemoryError e) {
            sError = e.toString();
            return null;
        }
    }

    // Decoded subsampled (power of 2) to about iAncho x iAlto, to limit memory.
    public static Bitmap DecodificarFichero(String sPath, int iAncho, int iAlto)
    {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The first pass reads only the size and returns no bitmap. The second pass decodes
            // with the computed sample size.
            BitmapFactory.decodeFile(sPath, options);
            options.inSampleSize = clsAnadirCeldaEjecutarApp.calculateInSampleSize(options, iAncho, iAlto);
            options.inJustDecodeBounds = false;
            Bitmap b = BitmapFactory.decodeFile(sPath, options);
            if (b == null) sError = "Can't decode " + sPath;
            return b;
        } catch (Exception | OutOfMemoryError e) {
            sError = e.toString();
            return null;
        }
    }

    // null on out-of-memory: the intro retries at a smaller size.
    public static Bitmap DecodificarRecurso(Context c, int iResId, int iAncho, int iAlto)
    {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(c.getResources(), iResId, options);
            options.inSampleSize = clsAnadirCeldaEjecutarApp.calculateInSampleSize(options, iAncho, iAlto);
            options.inJustDecodeBounds = false;
            Bitmap b = BitmapFactory.decodeResource(c.getResources(), iResId, options);
            if (b == null) sError = "Can't decode resource " + iResId;
            return b;
        } catch (Exception | OutOfMemoryError e) {
            sError = e.toString();
            return null;
        }
    }

    // Any drawable (adaptive icons too) drawn at its intrinsic size.
    public static Bitmap DrawableToBitmap(Drawable d)
    {
        if (d == null) {
            sError = "No drawable";
            return null;
        }
        try {
            // This returns the drawable's own bitmap, so callers share it with the drawable.
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
                return ((BitmapDrawable) d).getBitmap();
            // Drawables without an intrinsic size report -1, for example a colour, and are drawn
            // at 1x1.
            int iAncho = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 1;
            int iAlto = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 1;
            Bitmap b = Bitmap.createBitmap(iAncho, iAlto, Bitmap.Config.ARGB_8888);
            // The drawable may be on screen too, so its bounds are put back.
            Rect oLimites = d.copyBounds();
            d.setBounds(0, 0, iAncho, iAlto);
            d.draw(new Canvas(b));
            d.setBounds(oLimites);
            return b;
        } catch (Exception | OutOfMemoryError e) {
            sError = e.toString();
            return null;
        }
    }

    // Copy of b with rounded corners and a border inside its edge; sizes in dp.
    public static Bitmap getRoundedCornerBitmap(Bitmap b, int iColorBorde, int iRadioDp, int iGrosorBordeDp, Context c)
    {
        try {
            float fDensidad = c.getResources().getDisplayMetrics().density;
            // This converts dp to px, rounded. For example, 8 dp at density 2.0 gives 16.5, which
            // becomes 16 px.
            float fRadio = (int) (iRadioDp * fDensidad + 0.5);
            float fGrosor = (int) (iGrosorBordeDp * fDensidad + 0.5);
            Bitmap oSalida = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas oCanvas = new Canvas(oSalida);
            Paint oPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            RectF oRect = new RectF(0, 0, b.getWidth(), b.getHeight());
            // The round rect acts as a mask. SRC_IN then keeps the bitmap only inside it.
            oCanvas.drawRoundRect(oRect, fRadio, fRadio, oPaint);
            oPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            oCanvas.drawBitmap(b, 0, 0, oPaint);
            // Border
            oPaint.setXfermode(null);
            oPaint.setStyle(Paint.Style.STROKE);
            oPaint.setStrokeWidth(fGrosor);
            oPaint.setColor(iColorBorde);
            // A stroke is centred on its path, so insetting by half the thickness keeps the whole
            // border inside the bitmap. For example, a 4 px border is inset by 2 px.
            oRect.inset(fGrosor / 2, fGrosor / 2);
            oCanvas.drawRoundRect(oRect, fRadio, fRadio, oPaint);
            return oSalida;
        } catch (Exception | OutOfMemoryError e) {
            sError = e.toString();
            return null;
        }
    }

    //endregion

    //region Varios

    public static void Sleep(long lMilisegundos)
    {
        try {
            // An interrupt ends the sleep early and the method just returns.
            Thread.sleep(lMilisegundos);
        } catch (Exception e) {
        }
    }

    public static boolean EsEntero(String s)
    {
        try {
            // null, "", decimals and values beyond the int range, such as "2147483648", all give
            // false.
            Integer.parseInt(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 14 digits: page id and folder name "Screen<sId>".
    public static String ObtenerAnoMesDiaHoraMinutoSegundo()
    {
        // Locale.US keeps the digits ASCII whatever the device locale. Two calls in the same
        // second return the same value.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    //endregion
}
