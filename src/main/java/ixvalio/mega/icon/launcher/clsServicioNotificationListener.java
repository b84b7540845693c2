/*
 * Receives the system's notification posted and removed callbacks and forwards each one to the
 * main activity as a handler message carrying an action string and the posting package name. Each
 * forwarded event is logged before it is sent. Posted notifications from two packages and removed
 * ones from one package are ignored before logging. If the activity's static handler is null when
 * an event arrives, the event is dropped. Two toast helpers show a message on screen, one of them
 * by posting to the main looper.
 */
package ixvalio.mega.icon.launcher;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.widget.Toast;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class clsServicioNotificationListener extends NotificationListenerService
{

    @Override
    public void onCreate()
    {
        super.onCreate();
        clsGlobal.GuardarLogNotificaciones("onCreate()");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        clsGlobal.GuardarLogNotificaciones("onDestroy()");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        clsGlobal.GuardarLogNotificaciones("onBind()");
        return super.onBind(intent);
    }


    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        // Posts from these two packages are ignored, but the removal check below skips only the
        // first, so removals from the second package are still forwarded.
        if (sbn.getPackageName().equals("com.koo.lightmanager") || sbn.getPackageName().equals("Orion.Soft"))
        {
            return;
        }

        clsGlobal.GuardarLogNotificaciones("\n" + "\n" +"\n");
        // A null tickerText is printed as "null" by string concatenation rather than failing.
        clsGlobal.GuardarLogNotificaciones("onNotificationPosted, Id:" + sbn.getId() + ", Ticker: " + sbn.getNotification().tickerText + ", pkg: " + sbn.getPackageName());

        // Only the package name is sent, so the receiver learns which app changed, not which
        // notification.
        EnviarMensajeAclsPrincipal("AñadirNotificacionAElemento", sbn.getPackageName());
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn)
    {
        if (sbn.getPackageName().equals("com.koo.lightmanager"))
        {
            return;
        }

        clsGlobal.GuardarLogNotificaciones("\n" + "\n" +"\n");
        clsGlobal.GuardarLogNotificaciones("onNotificationRemoved, Id:" + sbn.getId() + ", Ticker: " + sbn.getNotification().tickerText + ", pkg: " + sbn.getPackageName());

        EnviarMensajeAclsPrincipal("QuitarNotificacionAElemento", sbn.getPackageName());
    }

    /**
     * The bundle holds the action under "Accion" and the package under "sAux"; the static handler
     * is read at send time, so messages sent while it is null are lost, not queued.
     */
    private void EnviarMensajeAclsPrincipal(String sMensaje, String sAux)
    {
        Message msg = new Message();
        Bundle bundle = new Bundle();

        bundle.putString("Accion", sMensaje);
        bundle.putString("sAux", sAux);

        msg.setData(bundle);

        if (clsPrincipal.handlerRecibidorDeMensajesAux != null)
        {
            clsPrincipal.handlerRecibidorDeMensajesAux.sendMessage(msg);
        }
    }


    /**
     * Unlike MostrarToast, this creates the toast on the calling thread without posting to the
     * main looper.
     */
    public void MostrarToast_EsteNoFunciona(String strMensaje)
    {
        Toast toast1 = Toast.makeText(this, strMensaje, Toast.LENGTH_LONG);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }

    // The toast is shown from the main thread
    public void MostrarToast(final String sMensajeNuevo)
    {
        // Posting to the main looper means the toast is built on a thread with a looper, whichever
        // thread calls this method.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            public void run()
            {
                Toast toast1 = Toast.makeText(clsServicioNotificationListener.this, sMensajeNuevo, Toast.LENGTH_LONG);
                toast1.setGravity(Gravity.CENTER, 0, 0);
                toast1.show();
            }
        });
    }
}
