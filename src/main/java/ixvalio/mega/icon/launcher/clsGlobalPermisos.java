/*
 * Checks and requests the runtime permissions and special settings access the app relies on; most
 * checks answer true below Android 6.0 (API 23), where grants come with installation. The Tiene*
 * methods each test one permission, and the Total and Minimos methods combine them in a fixed
 * order that stops at the first missing grant. The Pedir* methods either show the system
 * permission dialog or open a settings screen from an Activity, so the outcome reaches that
 * Activity later through its result callbacks with request codes 123, 124 or 555, and the caller
 * must check again there. Several request methods keep an "already asked" flag per permission
 * through clsGlobalSharedPreferences, and failures to launch a screen are recorded in the shared
 * static sUltimoError.
 */
package ixvalio.mega.icon.launcher;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * Métodos para comprobar y pedir los permisos de la app
 */

public class clsGlobalPermisos
{

    /**
     * Text of the last exception caught while launching a settings screen, or the API-level
     * message from the overlay request. It is shared by all callers, and only
     * PedirPermisoDeNotificationListener clears it before trying, so after another method succeeds
     * it may still hold an older error.
     */
    public static String sUltimoError = "";

    //region PermisosEspeciales

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean TienePermisosMinimosNecesarios(Context oContext)
    {
        // Starts true so that below API 23 the method reports success without checking anything.
        // The else-if chain tests, in order, system-settings write access, external storage
        // writing, both contacts permissions, all telephony permissions, both SMS permissions and
        // notification-listener access, and it stops at the first failure. For example, with
        // write-settings and storage granted but WRITE_CONTACTS denied, the result is false and
        // telephony is never queried. Overlay and Do Not Disturb access are not part of this set.
        boolean bResultado = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(oContext))
			    bResultado = false;
            else if (!TienePermisoDeEscritura(oContext))
                bResultado = false;
            else if (!TienePermisoTotalDeContactos(oContext))
                bResultado = false;
            else if (!TienePermisoTotalDeTelefonia(oContext))
                bResultado = false;
            else if (!TienePermisoTotalDeSMS(oContext))
                bResultado = false;
            else if (!clsGlobalPermisos.TienePermisoDeNotificationListener(oContext))
                bResultado = false;
        }

        return bResultado;
    }

    /**
     * Reports whether the app may modify system settings, which from API 23 is a special access
     * granted on its own settings screen rather than through the permission dialog;
     * PedirPermisoParaModificarSystemSettings opens that screen.
     */
    @TargetApi(Build.VERSION_CODES.M)
    static boolean TienePermisoParaCambiarSystemSettings(Context oContext)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) // Se excluye porque en android menores a marshmallow todos los permisos se dan en la instalacion
            return true;
        else
            return Settings.System.canWrite(oContext);
    }

    /**
     * Reports whether the app may draw windows over other apps, a special access requested through
     * PedirPermisoDeVentanasOverlay rather than the permission dialog.
     */
    @TargetApi(Build.VERSION_CODES.M)
    static boolean TienePermisoDeVentanasOverlay(Context oContext)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) // Se excluye porque en android menores a marshmallow todos los permisos se dan en la instalacion
            return true;
        else
            return Settings.canDrawOverlays(oContext);
    }

    @TargetApi(Build.VERSION_CODES.M)
    static boolean TienePermisoDeCambiarDND(Context oContext)
    {
        boolean bResultado = true;

        // Below Android 7.0 (API 24) no Do Not Disturb policy access is checked and true is
        // returned; the initial true is overwritten on both branches.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            bResultado =  true;// Los permisos se tienen por defecto
        else {
            // From API 24 the notification manager answers, and it turns true only after the user
            // enables the app on the list that PedirPermisoParaModificarDND opens.
            NotificationManager oNotificationManager = (NotificationManager) oContext.getSystemService(Context.NOTIFICATION_SERVICE);

            bResultado = oNotificationManager.isNotificationPolicyAccessGranted();
        }

		return bResultado;
    }

    //endregion

    //region Almacenamiento

    static boolean TienePermisoDeEscritura(Context oContext)
    {
        // Only WRITE_EXTERNAL_STORAGE is checked here; reading is checked separately by
        // TienePermisoDeLectura and is not part of the minimum set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  // en android menores a marshmallow los permisos se dan en la instalacion
            return true;
        else
            return ContextCompat.checkSelfPermission(oContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

    }

    static boolean TienePermisoDeLectura(Context oContext)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  // en android menores a marshmallow los permisos se dan en la instalacion
            return true;
        else
            return ContextCompat.checkSelfPermission(oContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

    }

    //endregion

    //region Localizacion

    static boolean TienePermisoDeLocalizacion(Context oContext)
    {
        // Only ACCESS_FINE_LOCATION is checked; coarse location is not consulted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  // en android menores a marshmallow los permisos se dan en la instalacion
            return true;
        else
            return ContextCompat.checkSelfPermission(oContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

    }

    //endregion

    //region Calendario
    static boolean TienePermisoDeLeerGoogleCalendar(Context oContext)
	{
        // Like the contacts, accounts and camera checks, this one answers for a single permission
        // and is not part of the minimum set checked by TienePermisosMinimosNecesarios.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  // en android menores a marshmallow los permisos se dan en la instalacion
            return true;
        else
            return ContextCompat.checkSelfPermission(oContext, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }
	
    //endregion

    //region Contactos

    static boolean TienePermisoDeVerContactos(Context oContext)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  // en android menores a marshmallow los permisos se dan en la instalacion
            return true;
        else
            return ContextCompat.checkSelfPermission(oContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean TienePermisoDeModificarContactos(Context oContext)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  // en android menores a marshmallow los permisos se dan en la instalacion
            return true;
        else
            return ContextCompat.checkSelfPermission(oContext, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean TienePermisoTotalDeContactos(Context oContext)
    {
        // Stays true below API 23. From there, READ_CONTACTS is checked first and WRITE_CONTACTS
        // only if it is granted, so false means at least one of the two is missing.
        boolean bResultado = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!TienePermisoDeVerContactos(oContext))
                bResultado = false;
            else if (!TienePermisoDeModificarContactos(oContext))
                bResultado = false;
        }

        return bResultado;
    }

    //endregion

    //region SMS

    static boolean TienePermisoDeEnviarSMS(Context oContext)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  // en android menores a marshmallow los permisos se dan en la instalacion
            return true;
        else
            return ContextCompat.checkSelfPermission(oContext, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean TienePermisoTotalDeSMS(Context oContext)
    {
        // There is no version check here because each of the two checks answers true below API 23
        // by itself. RECEIVE_SMS is tested before READ_SMS, and SEND_SMS is not included, so
        // TienePermisoDeEnviarSMS must be checked separately.
        boolean bResultado = true;

        if (!TienePermisoDeRecibirSMS(oContext))
            bResultado = false;
        else if (!TienePermisoDeLeerSMS(oContext))
            bResultado = false;

        return bResultado;
    }

    static boolean TienePermisoDeLeerSMS(Context oContext)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  // en android menores a marshmallow los permisos se dan en la instalacion
            return true;
        else
            return ContextCompat.checkSelfPermission(oContext, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean TienePermisoDeRecibirSMS(Context oContext)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  // en android menores a marshmallow los permisos se dan en la instalacion
            return true;
        else
            return ContextCompat.checkSelfPermission(oContext, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    //endregion

    //region Cuentas

    static boolean TienePermisoDeObtenerCuentas(Context oContext)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  // en android menores a marshmallow los permisos se dan en la instalacion
            return true;
        else
            return ContextCompat.checkSelfPermission(oContext, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;

    }

    //endregion

    //region Telefono
    static boolean TienePermisoTotalDeTelefonia(Context oContext)
    {
        // All five checks must pass, in the order calling, answering, phone state, outgoing calls,
        // call log. ANSWER_PHONE_CALLS counts as granted below API 26, so on API 23 to 25 only the
        // other four checks can fail.
        boolean bResultado = true;

        if (!TienePermisoDeRealizarLlamadas(oContext))
            bResultado = false;
        else if (!TienePermisoDeResponderLlamadas(oContext))
            bResultado = false;
        else if (!TienePermisoDeEstadosTelefonia(oContext))
            bResultado = false;
        else if (!TienePermisoDeEstadosTelefoniaSaliente(oContext))
            bResultado = false;
        else if (!TienePermisoDeListadosDeLlamadas(oContext))
            bResultado = false;

        return bResultado;
    }

    /**
     * Builds a readable list of the telephony permissions still missing, using the Activity's
     * string resources for their names, for showing to the user.
     */
    static String sObtenerPermisosDeTelefoniaNoConcedidos(Activity oActivity)
    {
        // Each denied permission appends its label plus ", ", and the trailing separator is cut
        // off at the end.
        String strResultado = "";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  // en android menores a marshmallow los permisos se dan en la instalacion
            strResultado = oActivity.getString(R.string.TodosLosPermisosConcedidos);
        else {
            // As in the boolean checks, ANSWER_PHONE_CALLS is asked only from API 26, where it exists.
            if (ContextCompat.checkSelfPermission(oActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
                strResultado += oActivity.getString(R.string.Permiso_CALL_PHONE) + ", ";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ContextCompat.checkSelfPermission(oActivity, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_DENIED)
                strResultado += oActivity.getString(R.string.Permiso_ANSWER_PHONE_CALLS) + ", ";
            if (ContextCompat.checkSelfPermission(oActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
                strResultado += oActivity.getString(R.string.Permiso_READ_PHONE_STATE) + ", ";
            if (ContextCompat.checkSelfPermission(oActivity, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_DENIED)
                strResultado += oActivity.getString(R.string.Permiso_PROCESS_OUTGOING_CALLS) + ", ";
            if (ContextCompat.checkSelfPermission(oActivity, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED)
                strResultado += oActivity.getString(R.string.Permiso_WRITE_CALL_LOG) + ", ";
            if (ContextCompat.checkSelfPermission(oActivity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED)
                strResultado += oActivity.getString(R.string.Permiso_READ_CALL_LOG) + ", ";

            // If nothing was denied, the string stays empty and is replaced by the all-granted
            // text. Otherwise the last two characters, the final ", ", are removed, so
            // "<CALL_PHONE label>, <READ_CALL_LOG label>, " becomes "<CALL_PHONE label>,
            // <READ_CALL_LOG label>".
            if (strResultado.isEmpty())
                strResultado = oActivity.getString(R.string.TodosLosPermisosConcedidos);
            else
                strResultado = strResultado.substring(0, strResultado.length() - 2);

        }

        return strResultado;
    }

    static boolean TienePermisoDeListadosDeLlamadas(Context oContext)
    {
        // Both WRITE_CALL_LOG and READ_CALL_LOG must be granted; below API 23 the initial true is
        // returned unchanged.
        boolean bResultado = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(oContext, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
                bResultado = false;
            else if (ContextCompat.checkSelfPermission(oContext, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
                bResultado = false;
        }

        return bResultado;
    }

    static boolean TienePermisoDeEstadosTelefonia(Context oContext)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  // en android menores a marshmallow los permisos se dan en la instalacion
            return true;
        else
            return ContextCompat.checkSelfPermission(oContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean TienePermisoDeEstadosTelefoniaSaliente(Context oContext)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  // en android menores a marshmallow los permisos se dan en la instalacion
            return true;
        else
            return ContextCompat.checkSelfPermission(oContext, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean TienePermisoDeRealizarLlamadas(Context oContext)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  // en android menores a marshmallow los permisos se dan en la instalacion
            return true;
        else
            return ContextCompat.checkSelfPermission(oContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean TienePermisoDeResponderLlamadas(Context oContext)
    {
        // Unlike the other checks, the threshold is API 26, so on API 23 to 25 this returns true
        // even though the other telephony checks are live.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)  // el permiso existe desde Android Oreo 8.0
            return true;
        else
            return ContextCompat.checkSelfPermission(oContext, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED;

    }

    //endregion

    //region Camara

    static boolean TienePermisoDeCamara(Context oContext)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  // en android menores a marshmallow los permisos se dan en la instalacion
            return true;
        else
            return (ContextCompat.checkSelfPermission(oContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    //endregion

    //region MetodosPedirPermiso

    @TargetApi(Build.VERSION_CODES.M)
    static boolean PedirPermisoParaModificarSystemSettings(Activity oActivity)
    {
        boolean bResultado = true;

        // The data URI "package:<name>" makes the write-settings screen open directly on this
        // app's entry.
        Intent oIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        oIntent.setData(Uri.parse("package:" + oActivity.getPackageName()));
        try {
            // The return reaches the Activity with request code 123, which the permission dialogs
            // and the DND screen also use, so the code alone doesn't tell which request finished;
            // call TienePermisoParaCambiarSystemSettings again there.
            oActivity.startActivityForResult(oIntent, 123);
        } catch (Exception e) {
            // On a launch failure, such as no activity handling the action, the error text is kept
            // and false is returned. True means only that the screen was started, not that access
            // was granted.
            sUltimoError = e.toString();
            bResultado = false;
        }

        return bResultado;
    }

    @TargetApi(Build.VERSION_CODES.M)
    static boolean PedirPermisoDeVentanasOverlay(Activity oActivity)
    {
        // Returns false only below API 23, with the reason in sUltimoError; from API 23 it returns
        // true whether or not a screen was opened.
        boolean bResultado = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            sUltimoError = "PedirPermisoParaVentanasOverlay:\nAndroid release must be at least 23";
            bResultado = false;
        } else {
            // If overlay access is already granted, no screen is shown. Otherwise the overlay
            // screen for this package starts with request code 124, and since there is no
            // try/catch here, a launch exception reaches the caller.
            if (!Settings.canDrawOverlays(oActivity)) {
                @SuppressWarnings("InlinedApi") Intent oIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + oActivity.getPackageName()));

                oActivity.startActivityForResult(oIntent, 124);
            }
        }

        return bResultado;
    }

    static void PedirPermisoParaModificarDND(Activity oActivity)
    {
        // Below API 24 nothing is opened, matching TienePermisoDeCambiarDND, which reports true
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return; // En android menores no se pide el permiso para modificar el modo No molestar
        else {
            // Opens the general Do Not Disturb access list, not a page for this app, so the user
            // must find the app there; the return arrives with code 123.
            Intent oIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            oActivity.startActivityForResult(oIntent, 123);
        }
    }

    //endregion

    //region MetodosPedirPermisosRegular

    static void PedirPermisoDeEscritura(Activity oActivity)
    {
        // La primera vez se pide directamente; después, si el sistema ya no muestra el diálogo, se abre la configuración de la app
        if (!clsGlobalSharedPreferences.ObtenerValor(oActivity, "SeHaPedidoElPermisoDeEscritura", false)) {
            // The flag is saved right after asking, whatever the user answers, so every later call
            // takes the else branch.
            ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);

            clsGlobalSharedPreferences.GuardarValor(oActivity, "SeHaPedidoElPermisoDeEscritura", true);
        } else {
            // The rationale check is true after a plain denial, so the dialog can be shown again.
            // It is false when the user chose not to be asked again, or when the permission is
            // held, and then the app settings screen is opened. The stored flag separates this
            // from never having asked, where the same call also returns false. Nothing here checks
            // whether the permission is already granted, so call this only when
            // TienePermisoDeEscritura is false.
            if (ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
            else
                AbrirPantallaDeConfiguracionDeApp(oActivity, oActivity.getString(R.string.Almacenamiento));
        }

    }

    /**
     * Same ask-once-then-settings pattern as PedirPermisoDeEscritura, for READ_EXTERNAL_STORAGE
     * with its own flag key and the same Storage label in the hint.
     */
    static void PedirPermisoParaLectura(Activity oActivity)
    {
        // La primera vez se pide directamente; después, si el sistema ya no muestra el diálogo, se abre la configuración de la app
        if (!clsGlobalSharedPreferences.ObtenerValor(oActivity, "SeHaPedidoElPermisoParaLectura", false)) {
            ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);

            clsGlobalSharedPreferences.GuardarValor(oActivity, "SeHaPedidoElPermisoParaLectura", true);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.READ_EXTERNAL_STORAGE))
                ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
            else
                AbrirPantallaDeConfiguracionDeApp(oActivity, oActivity.getString(R.string.Almacenamiento));
        }
    }

    /**
     * Same ask-once-then-settings pattern, applied to all six telephony permissions under a single
     * flag.
     */
    static void PedirPermisoTotalDeTelefonia_000(Activity oActivity)
    {
        if (!clsGlobalSharedPreferences.ObtenerValor(oActivity, "SeHaPedidoElPermisoTotalDeTelefonia", false)) {
            ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG}, 123);

            clsGlobalSharedPreferences.GuardarValor(oActivity, "SeHaPedidoElPermisoTotalDeTelefonia", true);
        } else {
            // The dialog is shown again only if every permission can still show a rationale; if
            // any one of them was denied with don't-ask-again or is already granted, the app
            // settings screen opens instead. The ANSWER_PHONE_CALLS term is skipped below API 26,
            // where that permission does not exist.
            if (ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.CALL_PHONE) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.ANSWER_PHONE_CALLS)) && ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.READ_PHONE_STATE) && ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.PROCESS_OUTGOING_CALLS) && ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.WRITE_CALL_LOG) && ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.READ_CALL_LOG))
                ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG}, 123);
            else
                AbrirPantallaDeConfiguracionDeApp(oActivity, oActivity.getString(R.string.Telefono));
        }
    }

    static void PedirPermisoTotalDeTelefonia(Activity oActivity)
    {
        // Requests the six telephony permissions in one dialog, with no flag and no settings
        // fallback. Once a permission has been denied with don't-ask-again, the system reports it
        // denied without showing the dialog.
        ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG}, 123);
    }

    static void PedirPermisoDeLocalizacion(Activity oActivity)
    {
        // Unlike the storage methods, this returns at once if the permission is already held, so
        // it never opens settings for an existing grant.
        if (!TienePermisoDeLocalizacion(oActivity)) {
            if (!clsGlobalSharedPreferences.ObtenerValor(oActivity, "SeHaPedidoElPermisoDeLocalizacion", false)) {
                ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);

                clsGlobalSharedPreferences.GuardarValor(oActivity, "SeHaPedidoElPermisoDeLocalizacion", true);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.ACCESS_FINE_LOCATION))
                    ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
                else
                    AbrirPantallaDeConfiguracionDeApp(oActivity, oActivity.getString(R.string.Localizacion));
            }
        }
    }

    static void PedirPermisoTotalDeContactos(Activity oActivity)
    {
        // One dialog for the contacts pair checked by TienePermisoTotalDeContactos, with no flag
        // and no settings fallback.
        ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS}, 123);
    }

    static void PedirPermisoTotalDeSMS(Activity oActivity)
    {
        // One dialog for the SMS pair checked by TienePermisoTotalDeSMS; SEND_SMS is not
        // requested.
        ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS}, 123);
    }


    static boolean TienePermisoDeNotificationListener(Context oContext)
    {
        boolean bResultado = false;

        // Notification listener access is not a runtime permission, so the secure setting that
        // lists enabled listener components is read and searched for this package's name. This
        // check has no API-level guard.
        String strEnabledNotificationListeners = Settings.Secure.getString(oContext.getContentResolver(), "enabled_notification_listeners");
        String packageName = oContext.getPackageName();
        // A null setting gives false.
        if (strEnabledNotificationListeners != null && strEnabledNotificationListeners.contains(packageName)) {
            bResultado = true;
        }

        return bResultado;
    }

    static boolean PedirPermisoDeNotificationListener(Context oContext)
    {
        // Le pedimos al usuario permisos para que nuestro Listener esté autorizado.
        final String INTENTOPCIONNOTIFICACIONES = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

        boolean bResultado = true;

        // Cleared first so that, after this call, sUltimoError reflects only this attempt.
        sUltimoError = "";

        try {
            // Started with startActivity, not for a result, so no callback reports the outcome;
            // check TienePermisoDeNotificationListener again afterwards. Any launch exception is
            // caught and turned into false.
            oContext.startActivity(new Intent(INTENTOPCIONNOTIFICACIONES));
        } catch (Exception e) {
            sUltimoError = e.toString();
            bResultado = false;
        }

        return bResultado;
    }

    /**
     * Opens this app's details page in system settings, where a permission denied with
     * don't-ask-again can still be granted, and shows a long toast telling the user what to tap.
     */
    static boolean AbrirPantallaDeConfiguracionDeApp(Activity oActivity, String sPermisoEspecifico)
    {
        boolean bResultado = true;

        try {
            Intent oIntent = new Intent();
            oIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri oUri = Uri.fromParts("package", oActivity.getPackageName(), null);
            oIntent.setData(oUri);
            // Request code 555 separates this return from the 123 and 124 requests in the
            // Activity's result callback.
            oActivity.startActivityForResult(oIntent, 555);

            // A null or empty group name gives the generic hint. Otherwise the name is inserted
            // into the format string, for example the Storage label passed by the storage
            // requests.
            if (sPermisoEspecifico == null || sPermisoEspecifico.length() == 0)
                MostrarToast(oActivity, oActivity.getString(R.string.PincheEnPermisos));
            else {
                String sAux = String.format(oActivity.getString(R.string.PincheEnPermisoEspecifico), sPermisoEspecifico);
                MostrarToast(oActivity, sAux);
            }

        } catch (Exception oEx) {
            // Covers failures both in launching the screen and in formatting the hint; the error
            // text is kept and false is returned.
            sUltimoError = oEx.toString();
            bResultado = false;
        }

        return bResultado;
    }

    static void MostrarToast(Activity oActivity, final String strMensaje)
    {
        // Posting through runOnUiThread lets this be called from any thread, since a Toast must be
        // shown on the UI thread. Any exception while showing the toast is swallowed, so a failed
        // hint never breaks the caller.
        oActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                try {
                    Toast.makeText(oActivity.getApplicationContext(), strMensaje, Toast.LENGTH_LONG).show();
                } catch (Exception oEx) {
                }
            }
        });
    }

    //endregion
}
