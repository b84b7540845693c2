/*
 * Runs an Android service that catches phone-state changes and new outgoing calls through a
 * broadcast receiver it registers on its first start. The receiver reference and the running flag
 * are static, so other code can see them without a service reference. onStart creates the receiver
 * only once, onDestroy unregisters it and clears both, and onStartCommand reaches onStart through
 * the base implementation.
 */
package ixvalio.mega.icon.launcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

public class clsServicio extends Service
{
    /**
     * Set true on create and start and false on destroy, so it shows whether an instance is live.
     */
    public static boolean bEjecutandose = false;
    /**
     * Null until the first onStart registers it and again after onDestroy; onStart checks it to
     * decide whether to register.
     */
    protected static clsRecibidorDeEventosDeTelefono oRecibidorDeEventosDeTelefono = null;
    public static Context oContextoActual = null;


    @Override
    public void onCreate()
    {
        super.onCreate();

        clsGlobal.GuardarLogServicio("clsServicio.onCreate");
        bEjecutandose = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        clsGlobal.GuardarLogServicio("clsServicio.onDestroy 1");

        // The check keeps unregisterReceiver from being called without a registered receiver,
        // which would throw IllegalArgumentException.
        if (oRecibidorDeEventosDeTelefono != null)
        {
            clsGlobal.GuardarLogServicio("unregisterReceiver oRecibidorDeEventosDeTelefono");
            unregisterReceiver(oRecibidorDeEventosDeTelefono);
            // Clearing the field lets a later onStart register a fresh receiver.
            oRecibidorDeEventosDeTelefono = null;
        }

        bEjecutandose = false;

        clsGlobal.GuardarLogServicio("clsServicio.onDestroy fin");
    }

    @Override
    public void onStart(Intent intent, int startid)
    {
        bEjecutandose = true;

        clsGlobal.GuardarLogServicio("clsServicio.onStart() 1");
        // The first start creates and registers the receiver; a later start while it is registered
        // keeps it, so each phone event is handled once.
        if (oRecibidorDeEventosDeTelefono != null) return;
        oRecibidorDeEventosDeTelefono = new clsRecibidorDeEventosDeTelefono();
        IntentFilter oIntentFilter = new IntentFilter();
        oIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        oIntentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        registerReceiver(oRecibidorDeEventosDeTelefono, oIntentFilter);
        clsGlobal.GuardarLogServicio("clsServicio.onStart() fin");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The base Service implementation forwards to onStart, which registers the receiver;
        // START_STICKY asks the system to recreate the service if its process is killed.
        super.onStartCommand(intent, flags, startId);

        return START_STICKY;
    }

    /**
     * Logs the message first, then shows it as a long toast centred on the screen.
     */
    public void MostrarToast(String strMensaje)
    {
        clsGlobal.GuardarLogServicio(strMensaje);

        Toast toast1 = Toast.makeText(this, strMensaje, Toast.LENGTH_LONG);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }

}
