/*
 * Shows an upgrade screen with three actions: exit, buy the pro version, and ask for help by
 * email. The buy button binds to the in-app billing service. Once connected, it requests a buy
 * intent and launches it with request code 1001. onActivityResult then parses the purchase JSON,
 * restarts the main screen and unbinds. The exit button briefly enables MockupLauncher around a
 * HOME launch before finishing. The toast and dialog helpers post to the UI thread so that billing
 * callbacks can call them.
 */
package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

public class clsGoPro extends Activity {
	Button butSalir;
	Button butGoPro;
	TextView lblEscribirAMegaIconLauncher;
	/**
	 * Assigned only in onServiceConnected and set to null on disconnect.
	 */
	IInAppBillingService mService;
	/**
	 * Replaced on every buy click, so onActivityResult unbinds the most recently created
	 * connection.
	 */
	ServiceConnection mServiceConn;
    /**
     * One shared instance that fades a view from full to 10% opacity, reused on every help-label
     * tap.
     */
    private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1.0f, 0.1f);

	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Must run before setContentView, since Android rejects window features requested after
	    // content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	    setContentView(R.layout.layout_go_pro);
		
	    this.butSalir = (Button)findViewById(R.id.butSalir);
	    this.butGoPro = (Button)findViewById(R.id.butGoPro);
	    this.lblEscribirAMegaIconLauncher = (TextView)findViewById(R.id.lblEscribirAMegaIconLauncher);

	    
	    this.butSalir.setOnClickListener(this.onbutSalir);
	    this.butGoPro.setOnClickListener(this.onbutGoPro);
	    this.lblEscribirAMegaIconLauncher.setOnClickListener(this.onlblEscribirAMegaIconLauncher);
	}

	 
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		// 1001 matches the request code passed to startIntentSenderForResult in the billing
		// callback; results with other codes are ignored.
		if (requestCode == 1001) {
			
			clsGlobal.GuardarLog("onActivityResult");
			
		    data.getIntExtra("RESPONSE_CODE", 0);
		    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		    data.getStringExtra("INAPP_DATA_SIGNATURE");
		
		    if (resultCode == RESULT_OK) {
		    	
		    	clsGlobal.GuardarLog("RESULT_OK");
		    	
		        JSONObject jo;
				try {
					// A malformed purchase string or a missing productId/orderId key lands in the
					// catch, which shows the error and skips the restart.
					jo = new JSONObject(purchaseData);
			        jo.getString("productId");
			        String orderID = jo.getString("orderId");
			        clsGlobal.GuardarLog("orderId" + orderID);
			        
			        ReiniciarApp();
				} catch (JSONException e) {
					clsGlobal.GuardarLog(e.toString());
					MostrarToast("Error\n" + e.toString());
				}

		    }
		    else {
		    	clsGlobal.GuardarLog("RESULT_CANCELED");
		    }

		    clsGlobal.GuardarLog("unbindService");
		    // Reached on both the OK and cancel branches, so the billing binding ends once the
		    // purchase flow returns.
		    unbindService(mServiceConn);
		}
	}
	

	
	/**
	 * Enables MockupLauncher, launches HOME while it is enabled, then disables it again;
	 * DONT_KILL_APP keeps this process running through each component-state change.
	 */
	private void resetPreferedLauncher() {
		
		try {
			clsGlobal.GuardarLog("resetPreferedLauncher 1");
			
			PackageManager pm	  = getPackageManager();
			
			ComponentName mockupComponent = new ComponentName(MockupLauncher.class.getPackage().getName(),
					MockupLauncher.class.getName());
	        
			clsGlobal.GuardarLog("resetPreferedLauncher 2");

			pm.setComponentEnabledSetting(mockupComponent,
			    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
			    PackageManager.DONT_KILL_APP);

	        clsGlobal.GuardarLog("resetPreferedLauncher 3");

			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			// HOME is started from a non-task context here, so it needs its own task.
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			
	        clsGlobal.GuardarLog("resetPreferedLauncher 4");

			// startActivity returns before HOME appears, so the component is disabled right after
			// the launch request, not after the user picks.
			pm.setComponentEnabledSetting(mockupComponent,
			    PackageManager.COMPONENT_ENABLED_STATE_DISABLED ,
			    PackageManager.DONT_KILL_APP); 
			
	        clsGlobal.GuardarLog("resetPreferedLauncher fin");

		}catch (Exception e) {
	        clsGlobal.GuardarLog(e.toString());
			MostrarToast("resetPreferedLauncher:\n" + e.toString());
		}
	}
	
	private void EnviarMailPidiendoAyuda()
	{
		MostrarToastCorto(getString(R.string.Global_PorFavorEspere));
		try
		{ 
			Intent intent = new Intent(Intent.ACTION_SEND);

			// This MIME type narrows the chooser to apps that accept email messages.
			intent.setType("message/rfc822"); 

			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"helpdesk@app-support.example"});
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Ayuda));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.SolicitarAyuda));

			startActivity(Intent.createChooser(intent, getString(R.string.SeleccioneUnaAplicacion)));

		}catch (Exception e) {
			// Any failure building or launching the chooser is shown in a dialog instead of a
			// toast.
			MessageBox("Error openning eMail:\n" + e.toString());
		}		
	}
	
	OnClickListener onbutSalir = new OnClickListener() { public void onClick(View v) {
		clsGlobal.GuardarLog("onbutSalir 1");
		// Runs before finish so the HOME launch is issued while this activity is still alive.
		resetPreferedLauncher();
		finish();		
		clsGlobal.GuardarLog("onbutSalir fin");
    }};

	OnClickListener onbutGoPro = new OnClickListener() { public void onClick(View v) { 
		clsGlobal.GuardarLog("onbutGoPro 1");
		
		// The purchase flow starts only after the bind succeeds; nothing happens on click if the
		// service never connects.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				clsGlobal.GuardarLog("In-app-Billing V3 onServiceDisconnected");
				mService = null;
				
				MostrarToast("onServiceDisconnected");
			}

			@Override
			public void onServiceConnected(ComponentName name,
					IBinder service) {
				clsGlobal.GuardarLog("In-app-Billing V3 onServiceConnected");
				mService = IInAppBillingService.Stub.asInterface(service);

				try {
					clsGlobal.GuardarLog("getBuyIntent...");
					
					// Arguments are billing API version 3, this app's package, the product id, the
					// "inapp" item type and the developer payload string.
					Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), "mega_icon_launcher_pro_1", "inapp", "dummy");

					clsGlobal.GuardarLog("pendingIntent...");
					
					// If the bundle has no BUY_INTENT, the null dereference below lands in the
					// catch and is shown as a toast.
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

					clsGlobal.GuardarLog("startIntentSenderForResult...");
					
					// The purchase result comes back through onActivityResult with request code
					// 1001; the zero values pass no extra intent flags.
					startIntentSenderForResult(pendingIntent.getIntentSender(),1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));

					clsGlobal.GuardarLog("Esperando a onActivityResult");
					
				} catch (Exception e) {
					clsGlobal.GuardarLog(e.toString());
					MostrarToast(e.toString());
				}
			    
			}
		};


	    Intent serviceIntent =
	            new Intent("com.android.vending.billing.InAppBillingService.BIND");
	    // Pins the bind intent to the package that hosts the billing service, making it explicit.
	    serviceIntent.setPackage("com.android.vending");
	    bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		
		clsGlobal.GuardarLog("onbutGoPro fin");
    }};

	OnClickListener onlblEscribirAMegaIconLauncher = new OnClickListener() { public void onClick(View v) {
		v.startAnimation(oAlphaAnimation);
		clsGlobal.GuardarLog("onlblEscribirAMegaIconLauncher 1");
		EnviarMailPidiendoAyuda();
		clsGlobal.GuardarLog("onlblEscribirAMegaIconLauncher fin");
	}};

	private void ReiniciarApp()
	{
		clsGlobal.GuardarLog("Reiniciando...");
		// finish comes first so this screen leaves the stack. CLEAR_TOP then drops any activities
		// above an existing clsPrincipal.
		finish();
		
		try {
        
	        Intent i = new Intent(this, clsPrincipal.class);
	        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(i);
	        
		} catch (Exception e) {
			clsGlobal.GuardarLog(e.toString());
			MostrarToast("ReiniciarApp: " + e.toString());
		}
		clsGlobal.GuardarLog("fin\n\n\n");
	}

    public void MostrarToast(final String sMensajeNuevo)
    {
        // A main-looper Handler lets callers on any thread show toasts, since a Toast must be
        // built on a looper thread.
        Handler main = new Handler(Looper.getMainLooper());

        main.post(new Runnable() { public void run() {  
        	Toast toast1 = Toast.makeText(clsGoPro.this, sMensajeNuevo, Toast.LENGTH_LONG);

        	toast1.setGravity(Gravity.CENTER  , 0, 0);
        	toast1.show();
        }});
    }

    /**
     * Same as MostrarToast but with the short duration, used for the wait notice before the email
     * chooser.
     */
    public void MostrarToastCorto(final String sMensajeNuevo)
    {
        Handler main = new Handler(Looper.getMainLooper());

        main.post(new Runnable() { public void run() {  
        	Toast toast1 = Toast.makeText(clsGoPro.this, sMensajeNuevo, Toast.LENGTH_SHORT);

        	toast1.setGravity(Gravity.CENTER  , 0, 0);
        	toast1.show();
        }});
    }

    public void MessageBox(final String strMensaje) 
    {
    	// runOnUiThread runs at once when already on the UI thread and posts otherwise.
    	runOnUiThread(new Runnable() {
    		
			public void run() {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(clsGoPro.this);

			    builder.setMessage(strMensaje);
			    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() 
	    		{ 
			        // The listener is empty because the dialog dismisses itself when the button is
			        // pressed.
			        public void onClick(DialogInterface dialog, int which) {}
			    });
			    Dialog d = builder.create();

			    d.show();
			}
    	});
	}

}
