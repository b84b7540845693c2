/*
 * Runs a foreground service that watches the proximity sensor and tells the call-state handler to
 * turn the screen off or on. onStartCommand records the start time, registers the service as a
 * sensor listener and moves it to the foreground with an ongoing notification that opens the main
 * activity. Each reading becomes "ScreenOff" or "ScreenOn" and is sent through a static handler of
 * clsEstadoDeLlamada, if it is set. Once more than a minute has passed and no call is in progress,
 * the next reading stops the service, and onDestroy unregisters the listener.
 */
package ixvalio.mega.icon.launcher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.Toast;

public class clsServicioProximitySensor extends Service implements SensorEventListener
{
    /**
     * Wall-clock time of the latest onStartCommand; onSensorChanged compares against it for the
     * one-minute limit.
     */
    private long lMomentoDeProximitySensor;
    SensorManager oSensorManager;
    Sensor proximitySensor;

    @Override
    public void onCreate()
    {
        clsGlobal.GuardarLogSensores("\n\nclsServicioProximitySensor.onCreate()");
    }

    @Override
    public void onDestroy()
    {
        clsGlobal.GuardarLogSensores("onDestroy()");
        // The one-argument form unregisters this listener from every sensor, so no readings arrive
        // after destroy.
        oSensorManager.unregisterListener(this);
        clsGlobal.GuardarLogSensores("fin\n");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        clsGlobal.GuardarLogSensores("onStartCommand()");

        MostrarToastCorto("clsServicioProximitySensor.onStartCommand");

        // Each start resets this, so the minute is counted from the most recent start.
        lMomentoDeProximitySensor = System.currentTimeMillis();

        // Get an instance of the SensorManager
        oSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = oSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        oSensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //creamos el intent necesario para el pending intent
        Intent bIntent = new Intent(this, clsPrincipal.class);
        PendingIntent pbIntent = PendingIntent.getActivity(this, 0,  bIntent, 0);

        NotificationCompat.Builder bBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Mega Icon Launcher")
                .setContentText("Active call")
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(pbIntent);

        Notification barNotif = bBuilder.build();

        //This ensures that the service will stay on, even under low memory conditions
        startForeground(1, barNotif);

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float proximity = event.values[0];

        float max = event.sensor.getMaximumRange();

        if (clsPrincipal.oLogSensores == null)
        {
            MostrarToastCorto("clsPrincipal.oLogSensores == null");
        }

        clsGlobal.GuardarLogSensores("Proximity updated: " + proximity + " max range: " + max);
        
        // Any reading other than the maximum range counts as near. Example: with a maximum of 5.0,
        // a reading of 0.0 sends "ScreenOff" and a reading of 5.0 sends "ScreenOn".
        if (proximity != max)
        {
            clsGlobal.GuardarLogSensores("Cerca");
            EnviarMensajeAclsEstadoDeLlamada("ScreenOff");
        }
        else
        {
            clsGlobal.GuardarLogSensores("Lejos");
            EnviarMensajeAclsEstadoDeLlamada("ScreenOn");
        }
       
        // The time check runs only when a reading arrives, so without new readings the service
        // keeps running. Example: with a start at t, a reading at t+30s just updates the screen,
        // while one at t+61s with no call stops the service.
        if (System.currentTimeMillis() - lMomentoDeProximitySensor > 60 * 1000 && clsGlobal.HayLLamadaEnCurso(this) == false)
        {
            clsGlobal.GuardarLogSensores("Lleva demasiado tiempo y sin llamada. Lo terminamos");
            this.stopSelf();
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        clsGlobal.GuardarLogSensores("onAccuracyChanged");
    }



    /**
     * The bundle holds the command under "sMensaje"; if the handler is null the command is
     * dropped.
     */
    private void EnviarMensajeAclsEstadoDeLlamada(String sMensaje)
    {
        Message msg = new Message();
        Bundle bundle = new Bundle();

        bundle.putString("sMensaje", sMensaje);
        msg.setData(bundle);

        if (clsEstadoDeLlamada.HandlerAux != null)
        {
            clsEstadoDeLlamada.HandlerAux.sendMessage(msg);
        }
    }


    public void MostrarToast(String strMensaje)
    {
        clsGlobal.GuardarLog(strMensaje);

        Toast toast1 = Toast.makeText(this, strMensaje, Toast.LENGTH_LONG);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }

    /**
     * Same as MostrarToast except the toast uses the short duration.
     */
    public void MostrarToastCorto(String strMensaje)
    {
        clsGlobal.GuardarLog(strMensaje);

        Toast toast1 = Toast.makeText(this, strMensaje, Toast.LENGTH_SHORT);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }
}
