/*
 * Activity shown when the launcher is not the default home app, with two actions: a button that
 * brings back the system's home-app choice and then closes the screen, and a text label that opens
 * an email composer asking for help. The button path enables a placeholder home component, starts
 * a HOME intent and disables the component again, in that order, inside one try block whose
 * failures are logged and shown as a toast. The toast and dialog helpers hand their work to the
 * main thread, so they can be called from any thread.
 */
package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

//********************************************************************************************************************
public class clsAvisoNoEsLauncherPorDefecto extends Activity
{
	Button butPedirLauncherPorDefecto;
	TextView lblEscribirAMegaIconLauncher;
	/**
	 * Fades the tapped label from full opacity down to 10% as touch feedback.
	 */
	private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1.0f, 0.1f);
	
	//****************************************************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_mostrar_aviso_no_es_launcher);
		butPedirLauncherPorDefecto = (Button) findViewById(R.id.butPedirLauncherPorDefecto);
		lblEscribirAMegaIconLauncher = (TextView) findViewById(R.id.lblEscribirAMegaIconLauncher);
		
		// Both listeners are fields initialised when the object is constructed, so they already
		// exist when onCreate runs.
		butPedirLauncherPorDefecto.setOnClickListener(onbutPedirLauncherPorDefecto);
		lblEscribirAMegaIconLauncher.setOnClickListener(onlblEscribirAMegaIconLauncher);
	}

	//***************************************************************************************************************
	View.OnClickListener onbutPedirLauncherPorDefecto = new Button.OnClickListener()
	{
		public void onClick(View v)
		{						
			clsGlobal.GuardarLog("onbutPedirLauncherPorDefecto 1");
			resetPreferedLauncher();
			clsGlobal.GuardarLog("onbutPedirLauncherPorDefecto fin");
			// Runs whether or not resetPreferedLauncher succeeded, since that method catches its
			// own errors.
			finish();
		}
	};

	//*************************************************************************************************************
	private void resetPreferedLauncher()
	{
		try
		{
			clsGlobal.GuardarLog("resetPreferedLauncher 1");
			PackageManager pm = getPackageManager();
			
			// Component of the placeholder home activity, built from its package and class names
			// so it can be switched on and off below.
			ComponentName mockupComponent = new ComponentName(MockupLauncher.class.getPackage().getName(), MockupLauncher.class.getName());

			clsGlobal.GuardarLog("resetPreferedLauncher 2");
			// Enabling an extra home component changes the set of home apps, so the HOME intent
			// below makes the system offer the choice again. DONT_KILL_APP keeps this process
			// alive while its own component state changes.
			pm.setComponentEnabledSetting(mockupComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

			clsGlobal.GuardarLog("resetPreferedLauncher 3");
			Intent selector = new Intent(Intent.ACTION_MAIN);
			selector.addCategory(Intent.CATEGORY_HOME);
			selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(selector);

			clsGlobal.GuardarLog("resetPreferedLauncher 4");
			// Disabled right after the start request so the placeholder does not stay listed as a
			// home option; startActivity returns without waiting for the user to choose.
			pm.setComponentEnabledSetting(mockupComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			
			clsGlobal.GuardarLog("resetPreferedLauncher fin");
		}
		catch(Exception e)
		{
			// Any failure is logged and shown as a long toast; the click handler still finishes
			// the activity afterwards.
			clsGlobal.GuardarLog(e.toString());
			MostrarToast("resetPreferedLauncher:\n" + e.toString());
		}
	}

	//***************************************************************************************************************
	View.OnClickListener onlblEscribirAMegaIconLauncher = new Button.OnClickListener()
	{
		public void onClick(View v)
		{			
			// Feedback fade on the label itself; the mail intent is started right after.
			v.startAnimation(oAlphaAnimation);
			
			clsGlobal.GuardarLog("onlblEscribirAMegaIconLauncher 1");
			EnviarMailPidiendoAyuda();
			clsGlobal.GuardarLog("onlblEscribirAMegaIconLauncher fin");
		}
	};

	//********************************************************************************************************
	private void EnviarMailPidiendoAyuda()
	{		
		// A short notice appears first, while the chooser is being prepared.
		MostrarToastCorto(getString(R.string.Global_PorFavorEspere));
		
		try
		{      
			Intent i = new Intent(Intent.ACTION_SEND);
			// The RFC 822 message type limits the offered apps to those that handle email.
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@support.example"});
			i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Ayuda));
			i.putExtra(Intent.EXTRA_TEXT, getString(R.string.SolicitarAyuda));
			// A chooser makes the user pick an app each time instead of going straight to a
			// remembered default; any exception from starting it is shown in a dialog below.
			startActivity(Intent.createChooser(i, getString(R.string.SeleccioneUnaAplicacion)));
		}
		catch(Exception e)
		{
			MessageBox("Error openning eMail:\n" + e.toString());
		}
	}
	
	//*** MOSTRAR MENSAJE TOAST ***************************************************************
	public void MostrarToast(final String sMensajeNuevo)
	{
		// Posting to the main looper lets this be called from a background thread; the toast is
		// centred on screen and uses the long duration.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				Toast toast1 = Toast.makeText(clsAvisoNoEsLauncherPorDefecto.this, sMensajeNuevo, Toast.LENGTH_LONG);
				toast1.setGravity(Gravity.CENTER, 0, 0);
				toast1.show();
			}
		});
	}
	
	//*** MOSTRAR MENSAJE TOAST ***************************************************************
	public void MostrarToastCorto(final String sMensajeNuevo)
	{
		// Same as MostrarToast but with the short duration.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				Toast toast1 = Toast.makeText(clsAvisoNoEsLauncherPorDefecto.this, sMensajeNuevo, Toast.LENGTH_SHORT);
				toast1.setGravity(Gravity.CENTER, 0, 0);
				toast1.show();
			}
		});
	}
	
	//*** MOSTRAR UNA VENTANA CON UN MENSAJE **************************************************
	public void MessageBox(final String strMensaje)
	{
	    // runOnUiThread runs the code at once when already on the UI thread and queues it
	    // otherwise. The OK handler is empty, so pressing it only closes the dialog.
	    runOnUiThread(new Runnable(){public void run(){        
	        AlertDialog.Builder builder = new AlertDialog.Builder(clsAvisoNoEsLauncherPorDefecto.this);
	        builder.setMessage(strMensaje);
	        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which){}});
	        Dialog d = builder.create();
	        d.show();      
	     }});
	}
	
	//****************************************************************************************************************
}
//********************************************************************************************************************
