/*
 * Stand-in for Play's billing service, for the Robolectric host only (Play itself is not rebuilt).
 * The host binds it to "com.android.vending.billing.InAppBillingService.BIND". It answers unpaid:
 * getPurchases gives RESPONSE_CODE 0 with empty lists; getBuyIntent gives a BUY_INTENT whose screen
 * only returns cancelled (RESPONSE_CODE 1), so no purchase is ever made through it.
 * Only a test's own call to RegistrarCompraDePrueba records a purchase.
 */
package com.android.vending.billing;

import java.util.ArrayList;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class clsServicioDeCobroSustituto extends Service {

	private static final ArrayList<String> arrComprados = new ArrayList<String>();

	// Only for tests: Play would list this SKU as bought from now on.
	public static void RegistrarCompraDePrueba(String sSku) {
		arrComprados.add(sSku);
	}

	private final IInAppBillingService.Stub oBinder = new IInAppBillingService.Stub() {
		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> arrDatos = new ArrayList<String>();
			ArrayList<String> arrFirmas = new ArrayList<String>();
			// The type and continuation token are ignored, so every recorded SKU is listed in one
			// page, unlike Play, which lists only the requested type.
			for (String sSku : arrComprados) {
				arrDatos.add("{\"productId\":\"" + sSku + "\",\"orderId\":\"prueba\",\"purchaseState\":0}");
				// Every signature is empty, unlike Play, which signs each purchase's data.
				arrFirmas.add("");
			}
			Bundle oRespuesta = new Bundle();
			oRespuesta.putInt("RESPONSE_CODE", 0);
			oRespuesta.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(arrComprados));
			oRespuesta.putStringArrayList("INAPP_PURCHASE_DATA_LIST", arrDatos);
			oRespuesta.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", arrFirmas);
			return oRespuesta;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle oRespuesta = new Bundle();
			oRespuesta.putInt("RESPONSE_CODE", 0);
			oRespuesta.putParcelable("BUY_INTENT", PendingIntent.getActivity(clsServicioDeCobroSustituto.this, 0,
					new Intent(clsServicioDeCobroSustituto.this, clsCompraCancelada.class), 0));
			return oRespuesta;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		arrComprados.clear();	// a fresh device has bought nothing
	}

	@Override
	public IBinder onBind(Intent intent) {
		return oBinder;
	}

	// The purchase screen of the stand-in: it only returns "cancelled by the user".
	public static class clsCompraCancelada extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
			finish();
		}
	}
}
