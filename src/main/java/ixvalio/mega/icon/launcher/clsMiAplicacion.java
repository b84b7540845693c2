package ixvalio.mega.icon.launcher;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Application subclass that installs a process-wide handler for uncaught exceptions, which logs
 * the failure, schedules clsPrincipal to start again and ends the process.
 */
public class clsMiAplicacion extends Application {


    //Handler que captura todas las excepciones que no sean capturadas en el código
    //Guardamos la excepción en el log y luego acabamos la app actual y volvemos a clsPrincipal
    private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // Logging is wrapped so that a failure while writing the log cannot stop the restart
            // steps that follow.
            try {
                clsGlobal.GuardarLogException("\n\n\n");
                clsGlobal.GuardarLogException("***************************");
                clsGlobal.GuardarLogException("clsMiAplicacion uncaughtException");
                clsGlobal.GuardarLogException(Log.getStackTraceString(ex));
            } catch (Exception e) {
            }

            //Si aún no ha pasado 1 minuto desde el arranque y la excepción es IllegalStateException: Activity has been destroyed, se ignora
            //En otro caso guardamos la excepción para luego mostrarla
            if (SystemClock.uptimeMillis() < 60000 && ex.toString().contains("java.lang.IllegalStateException: Activity has been destroyed")) {
                // Only this one message within the first 60000 ms of uptime is skipped; every
                // other exception is stored under "sExcepcion" so it can be shown after the
                // restart.
                clsGlobal.GuardarLogException("IGNORADO!!!!");
            } else {
                clsGlobalSharedPreferences.GuardarValor(clsMiAplicacion.this, "sExcepcion", "UncaughtException:\n" + ex.toString());
            }

            //volvemos a arrancar clsPrincipal, para que el usuario no tenga que pulsar el botón de Home
            Intent mStartActivity = new Intent(clsMiAplicacion.this, clsPrincipal.class);
            // The request code, together with FLAG_ONE_SHOT, identifies this restart
            // PendingIntent; one that matches an earlier one is reused, not duplicated.
            int mPendingIntentId = 192837;
            PendingIntent mPendingIntent = PendingIntent.getActivity(clsMiAplicacion.this, mPendingIntentId,  mStartActivity, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager)clsMiAplicacion.this.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so the restart fires
            // 5000 ms later even if the clock changes or the screen is off.
            mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, mPendingIntent);  //abrimos la app en 5 segundos
            // The alarm must be scheduled before this call, because nothing after System.exit
            // runs; the call to defaultUEH below is never reached.
            System.exit(2); //terminar la app

            //Llamar al manejador de excepciones por defecto
            defaultUEH.uncaughtException(thread, ex);
        }
    };

    //Crear la variable del manejador de excepciones por defecto
    private Thread.UncaughtExceptionHandler defaultUEH;


    //Constructor
    public clsMiAplicacion() {
        //Asignar nuestro CustomUncaughtExceptionHandler a la clase Thread
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // Set in the constructor so the handler is in place before onCreate and before any
        // activity is created; the previous default is kept in defaultUEH.
        Thread.setDefaultUncaughtExceptionHandler(this._unCaughtExceptionHandler);
    }


    //Se llama cuando se crea la aplicación
    @Override public void onCreate() {
        super.onCreate();
    }








    //Mostrar un toast desde un thread
    public void MostrarToast(final String sMensajeNuevo){
        // Posting to the main looper lets this be called from any thread, since a Toast has to be
        // created on a thread with a Looper.
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                Toast oToast;
                oToast = Toast.makeText(clsMiAplicacion.this, sMensajeNuevo, Toast.LENGTH_LONG);
                oToast.setGravity(Gravity.CENTER, 0, 0);
                oToast.show();
            }
        });
    }




    /*****************************************************************************************************************
     * Temporizador que, al terminar la cuenta atrás, vuelve a asignar el manejador de excepciones de la aplicación
     *****************************************************************************************************************/
    public class MyCount extends CountDownTimer {
        /**
         * Countdown whose only job is to install _unCaughtExceptionHandler again as the default
         * when it finishes; onTick does nothing.
         */
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // onFinish runs on the thread that started the timer, so the handler is replaced there
            // once the countdown reaches zero.
            clsGlobal.GuardarLogException("Setting handler");
            //Capturar todas las excepciones de la aplicación
            Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
            clsGlobal.GuardarLogException("Inicializado\n\n");
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

    }
}
