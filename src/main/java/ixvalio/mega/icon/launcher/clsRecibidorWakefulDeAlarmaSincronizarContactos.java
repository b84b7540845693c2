package ixvalio.mega.icon.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Recibe la alarma que clsPrincipal programa 1 minuto después del último cambio en los contactos
 * y vuelve a leerlos en segundo plano. LeerContactos deja bHayQueReleerContactos a false.
 */
public class clsRecibidorWakefulDeAlarmaSincronizarContactos extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		clsGlobal.GuardarLog("clsRecibidorWakefulDeAlarmaSincronizarContactos.onReceive");

		// Kept in a local so the worker thread reads the same clsDatos instance even if
		// clsPrincipal.oDatos is swapped meanwhile.
		final clsDatos oDatos = clsPrincipal.oDatos;
		// Sin datos cargados no hay nada que releer; LeerContactos manda mensajes a
		// handlerRecibidorDeMensajesAux sin comprobar si es null.
		if (oDatos == null || oDatos.bHayQueReleerContactos == false || clsPrincipal.handlerRecibidorDeMensajesAux == null) {
			clsGlobal.GuardarLog("clsRecibidorWakefulDeAlarmaSincronizarContactos: no se releen los contactos");
			return;
		}

		// La lectura es lenta: se hace en un hilo y el broadcast sigue abierto (y el dispositivo
		// despierto por la alarma) hasta llamar a finish()
		final PendingResult oResultado = goAsync();
		new Thread() {
			public void run() {
				try {
					// clsMostrarContactos puede haberlos releído ya
					if (oDatos.bHayQueReleerContactos) {
						clsGlobal.GuardarLog("Releyendo contactos...");
						oDatos.LeerContactos(null);
						clsGlobal.GuardarLog("Contactos releídos");
					}
				} catch (Exception e) {
					// una excepción sin capturar en este hilo terminaría el proceso (clsMiAplicacion)
					clsGlobal.GuardarLog("clsRecibidorWakefulDeAlarmaSincronizarContactos: " + e.toString());
				} finally {
					// In finally so the broadcast is released even when LeerContactos throws;
					// without finish() the pending broadcast stays open until the system times it
					// out.
					oResultado.finish();
				}
			}
		}.start();
	}
}
