package ixvalio.mega.icon.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

/**
 * Receiver that clsServicio registers for PHONE_STATE and NEW_OUTGOING_CALL. It turns each change
 * of the phone state into a mode of clsEstadoDeLlamada (RINGING, OFFHOOK incoming or outgoing,
 * IDLE), starts or drives that screen, records the hang-up time and tells clsPrincipal to refresh
 * its in-call banner.
 */
public class clsRecibidorDeEventosDeTelefono extends BroadcastReceiver
{
    // Estáticos: clsServicio crea un receptor nuevo en cada arranque, y para distinguir
    // IDLE->OFFHOOK (saliente) de RINGING->OFFHOOK (entrante) hace falta el estado anterior.
    private static String sEstadoAnterior = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * An empty string, never null, means no number is known yet; every check uses length().
     */
    private static String sNumeroEnCurso = "";

    // En API 29+ cada estado llega dos veces, una sin número y otra con él. Si todavía no hay
    // número se espera un poco antes de abrir la pantalla, por si llega el repetido con número.
    private static final long lESPERA_NUMERO = 1000;
    private static Handler oHandler = null;
    private static Runnable oAccionPendiente = null;
    private static int iModoPendiente = -1;

    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        // Un receptor no debe lanzar nunca
        try
        {
            TratarEvento(ctx, intent);
        }
        catch (Exception e)
        {
            clsGlobal.GuardarLogException("clsRecibidorDeEventosDeTelefono.onReceive: " + e.toString());
        }
    }

    private void TratarEvento(final Context ctx, Intent intent)
    {
        String sAccion = intent.getAction();

        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(sAccion))
        {
            // Solo se lee el número: el resultado del broadcast ordenado no se toca, o se
            // cancelaría la llamada
            String sNumero = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            if (sNumero == null)
                sNumero = getResultData();
            if (sNumero != null)
                sNumeroEnCurso = sNumero;
            clsGlobal.GuardarLogLlamada("NEW_OUTGOING_CALL '" + sNumeroEnCurso + "'");
            return;
        }

        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(sAccion))
            return;

        String sEstado = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String sNumero = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        boolean bHayNumero = (sNumero != null && sNumero.length() > 0);
        // The log is written before the null check, so events without a state are logged too.
        clsGlobal.GuardarLogLlamada("PHONE_STATE " + sEstadoAnterior + " -> " + sEstado + " '" + sNumero + "'");

        if (sEstado == null)
            return;

        // Mismo estado repetido: solo puede aportar el número que faltaba (en IDLE ya no sirve)
        if (sEstado.equals(sEstadoAnterior))
        {
            // A repeated state only fills in a missing number and never replaces one that is
            // already known.
            if (bHayNumero && sNumeroEnCurso.length() == 0 && !sEstado.equals(TelephonyManager.EXTRA_STATE_IDLE))
            {
                sNumeroEnCurso = sNumero;
                if (oAccionPendiente != null)
                {
                    CancelarAccionPendiente();
                    // A screen that was waiting for the number opens now, with the number, instead
                    // of after the delay.
                    ActualizarPantallaDeLlamada(ctx, iModoPendiente, sNumeroEnCurso);
                }
            }
            return;
        }

        int iModo;
        if (sEstado.equals(TelephonyManager.EXTRA_STATE_RINGING))
        {
            iModo = clsEstadoDeLlamada.iMODO_RINGING;
            // A RINGING event without a number clears the last call's number so it is not shown
            // for this call.
            sNumeroEnCurso = bHayNumero ? sNumero : "";
        }
        else if (sEstado.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
        {
            // Tras RINGING es una llamada entrante contestada; si no, una saliente (cuyo número
            // llegó antes con NEW_OUTGOING_CALL)
            if (sEstadoAnterior.equals(TelephonyManager.EXTRA_STATE_RINGING))
                iModo = clsEstadoDeLlamada.iMODO_OFFHOOK_ENTRANTE;
            else
                iModo = clsEstadoDeLlamada.iMODO_OFFHOOK_SALIENTE;
            if (bHayNumero)
                sNumeroEnCurso = sNumero;
        }
        else if (sEstado.equals(TelephonyManager.EXTRA_STATE_IDLE))
        {
            iModo = clsEstadoDeLlamada.iMODO_IDLE;
        }
        else
            return;

        // This is updated only after the OFFHOOK branch has read the old value, and only on a real
        // state change.
        sEstadoAnterior = sEstado;
        // A new state drops any screen still waiting from the old state, so a late RINGING screen
        // never opens after OFFHOOK or IDLE.
        CancelarAccionPendiente();

        if (iModo == clsEstadoDeLlamada.iMODO_IDLE)
        {
            // clsPrincipal ignora los cambios de contactos de los 5 s siguientes (escrituras del
            // registro de llamadas)
            clsGlobalSharedPreferences.GuardarValor(ctx, "lHoraDeUltimoCuelgue", System.currentTimeMillis());
            ActualizarPantallaDeLlamada(ctx, iModo, sNumeroEnCurso);
            // Cleared after the IDLE update has used the number, so the next call starts with
            // none.
            sNumeroEnCurso = "";
        }
        else if (sNumeroEnCurso.length() == 0)
        {
            iModoPendiente = iModo;
            oAccionPendiente = new Runnable()
            {
                public void run()
                {
                    // Set to null first, so a repeated state that arrives later finds nothing
                    // pending.
                    oAccionPendiente = null;
                    // sNumeroEnCurso is read when this runs; if no number has arrived, the screen
                    // opens without one.
                    ActualizarPantallaDeLlamada(ctx, iModoPendiente, sNumeroEnCurso);
                }
            };
            if (oHandler == null)
                oHandler = new Handler(Looper.getMainLooper());
            oHandler.postDelayed(oAccionPendiente, lESPERA_NUMERO);
        }
        else
            ActualizarPantallaDeLlamada(ctx, iModo, sNumeroEnCurso);

        // Descolgado o colgado: clsPrincipal muestra u oculta el cartel de llamada en curso
        if (iModo != clsEstadoDeLlamada.iMODO_RINGING)
            EnviarMensajeAclsPrincipal("ActualizarEstadoDeLlamada");
    }

    private static void CancelarAccionPendiente()
    {
        if (oAccionPendiente != null && oHandler != null)
            oHandler.removeCallbacks(oAccionPendiente);
        oAccionPendiente = null;
    }

    /**
     * Starts clsEstadoDeLlamada in the given mode, or drives the loaded one to IDLE so it
     * finishes. Only while clsPrincipal's data are loaded, since the screen reads its preferences.
     */
    private static void ActualizarPantallaDeLlamada(Context ctx, int iModo, String sNumero)
    {
        try
        {
            if (clsPrincipal.oDatos == null)
            {
                clsGlobal.GuardarLogLlamada("clsPrincipal.oDatos == null: no se muestra la pantalla de llamada");
                return;
            }

            if (iModo == clsEstadoDeLlamada.iMODO_IDLE)
            {
                // También sin pantalla: un relanzamiento tardío ("Foco") la abre en IDLE y se cierra
                clsEstadoDeLlamada.iModoFuncionamiento = iModo;
                clsEstadoDeLlamada.sNumero = sNumero;
                // Sin pantalla cargada no se abre una solo para que se cierre
                if (clsEstadoDeLlamada.bCargada && clsEstadoDeLlamada.HandlerAux != null)
                {
                    // This handler reads the key "sMensaje"; clsPrincipal's handler reads
                    // "Accion".
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("sMensaje", "TratarLogicaDeLaLlamada");
                    msg.setData(bundle);
                    clsEstadoDeLlamada.HandlerAux.sendMessage(msg);
                }
                return;
            }

            // Antes de Android 8 la ventana de llamada entrante es opcional
            if (iModo == clsEstadoDeLlamada.iMODO_RINGING && !clsPreferencias.bMostrarLlamadaEntrante)
                return;

            Intent i = new Intent(ctx, clsEstadoDeLlamada.class);
            // NEW_TASK is needed because ctx is the receiver's context, not an activity.
            // SINGLE_TOP delivers the new mode to an instance that is already on top instead of
            // creating another.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("iEstado", iModo);
            i.putExtra("sNumero", sNumero);
            ctx.startActivity(i);
            clsGlobal.GuardarLogLlamada("clsEstadoDeLlamada lanzada: " + iModo + " '" + sNumero + "'");
        }
        catch (Exception e)
        {
            clsGlobal.GuardarLogException("clsRecibidorDeEventosDeTelefono.ActualizarPantallaDeLlamada: " + e.toString());
        }
    }

    private static void EnviarMensajeAclsPrincipal(String sMensaje)
    {
        // If clsPrincipal's handler is not set, the message is dropped.
        if (clsPrincipal.handlerRecibidorDeMensajesAux == null)
            return;

        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        msg.setData(bundle);
        clsPrincipal.handlerRecibidorDeMensajesAux.sendMessage(msg);
    }
}
