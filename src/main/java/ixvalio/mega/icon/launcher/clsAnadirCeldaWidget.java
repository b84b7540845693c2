/*
 * Lets the user pick a new app widget for a cell, or reconfigure an existing one, and returns its
 * id and size. A fresh start saves a transparent drawable as TempImage.png2, the placeholder icon.
 * Then either the widget whose id arrives in the extras is reconfigured, or a new id is allocated
 * from clsPrincipal.oAppWidgetHost and the system widget picker opens. onActivityResult chains the
 * picker, the provider's configure screen when it has one, and creation of the host view in
 * llPrincipal. onbutContinuar returns that view's size. Cancelled new widgets have their id
 * released.
 */
package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

public class clsAnadirCeldaWidget extends Activity {
	
	/**
	 * Request codes for the picker, the configure screen of a new widget and the configure screen
	 * of an existing one.
	 */
	final int REQUEST_PICK_APPWIDGET = 0;
	final int REQUEST_CREATE_APPWIDGET = 5;
	final int WIDGET_RECONFIGURADO = 6;
	LinearLayout llPrincipal;
	/**
	 * -1 means no widget id is held.
	 */
	int iWidgetId=-1;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_anadir_celda_widget);
        setResult(RESULT_CANCELED);
    
        llPrincipal=(LinearLayout)findViewById(R.id.llPrincipal);
        if(savedInstanceState==null){
	        Bitmap oBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.transparente);
	        // The placeholder is saved first; if that fails, neither reconfiguration nor the
	        // picker starts and the screen waits for a button.
	        boolean rc=clsGlobal.SalvarBitmap(this, Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion), "TempImage.png2", oBitmap );
	        if (rc==false)
	        	{MostrarToast(clsGlobal.sError);}
	        else{
	            Bundle bundle = getIntent().getExtras();
	            if (bundle!=null){
	            	clsGlobal.GuardarLog("Nos pasan datos para reconfigurar un widget");
	            	// Any extras mean reconfiguration; without the key the id stays -1.
	            	iWidgetId=bundle.getInt("iWidgetId",-1);
	            	clsGlobal.GuardarLog("iWidgetId="+iWidgetId);
	    			try{		    			
	    				ReconfigurarWidget();
	    			}
	    			catch(Exception e){
	    				clsGlobal.GuardarLog(e.toString());
	    				MostrarToast(e.toString());
	    			}
	    			clsGlobal.GuardarLog("Esperando a que el usuario lo reconfigure");
	            }
	            else
	            	SeleccionarWidget();
	        }

        }
    }
	public void SeleccionarWidget(){
		try{
	        // The id is allocated before picking; on cancel it is released in onActivityResult or onbutCancelar.
	        iWidgetId = clsPrincipal.oAppWidgetHost.allocateAppWidgetId();
	        Intent pickIntent =new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
	        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iWidgetId);
	        // The picker is given empty custom info and extras lists.
	        addEmptyData(pickIntent);
	        startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);
		}
		catch(Exception e){
			MostrarToast(e.toString());
		}
	}
	// El selector de widgets espera las listas de extras personalizados, aunque vayan vacias
	public void addEmptyData(Intent pickIntent){
		ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
	    pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
	    ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
	    pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			// The returned id replaces the stored one, or -1 when the result has none.
			iWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			if (requestCode == REQUEST_PICK_APPWIDGET) {
				ConfigurarWidget();
			}
			else if (requestCode == REQUEST_CREATE_APPWIDGET) {
				CrearWidget();
			}
			else if (requestCode == WIDGET_RECONFIGURADO){
				onbutContinuar(null);
	    	}
		}
		// A cancelled pick or configure screen releases the id allocated for a new widget, with or without data;
		// a cancelled reconfiguration leaves the placed widget as it is.
		else if (resultCode == RESULT_CANCELED && requestCode != WIDGET_RECONFIGURADO) {
			// A cancel result may carry the id; otherwise the stored one is released.
			if (data != null) iWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iWidgetId);
	        if (iWidgetId != -1) {
	          clsPrincipal.oAppWidgetHost.deleteAppWidgetId(iWidgetId);
	          iWidgetId = -1;
	        }
		}
	}
	/**
	 * A provider without a configure activity gets its view at once. Otherwise CrearWidget runs
	 * after its configure screen returns OK.
	 */
	private void ConfigurarWidget() {
	    AppWidgetProviderInfo appWidgetInfo = clsPrincipal.oAppWidgetManager.getAppWidgetInfo(iWidgetId);
	    if (appWidgetInfo==null){
	    	MostrarToast(getString(R.string.Global_ProblemaConWidget));
	    	setResult(RESULT_CANCELED);
	    	finish();
	    	return;
	    }
	    if (appWidgetInfo.configure == null) {
	      CrearWidget();
	    } else {
	      Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
	      intent.setComponent(appWidgetInfo.configure);
	      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iWidgetId);
	      startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
	    }
	  }
	  
	/**
	 * Reconfiguration is only possible for providers with a configure activity; every other case
	 * finishes cancelled.
	 */
	private void ReconfigurarWidget() {
		AppWidgetProviderInfo appWidgetInfo = clsPrincipal.oAppWidgetManager.getAppWidgetInfo(iWidgetId);
	    if (appWidgetInfo==null){
	    	MostrarToast(getString(R.string.Global_ProblemaConWidget));
	    	setResult(RESULT_CANCELED);
	    	finish();
	    }
	    else if (appWidgetInfo.configure == null) {
	    	MostrarToast(getString(R.string.Global_WidgetNoConfigurable));	    	
	    	setResult(RESULT_CANCELED);
	    	finish();
	    } else {
	      Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
	      intent.setComponent(appWidgetInfo.configure);
	      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iWidgetId);
	      startActivityForResult(intent, WIDGET_RECONFIGURADO);
	    }
	  }
	/**
	 * Hosts the widget in a wrap-content view added to llPrincipal; onbutContinuar reads child 0
	 * as this view.
	 */
	public void CrearWidget() {
	    AppWidgetProviderInfo oAppWidgetProviderInfo=clsPrincipal.oAppWidgetManager.getAppWidgetInfo(iWidgetId);
	    AppWidgetHostView hostView = clsPrincipal.oAppWidgetHost.createView(this,iWidgetId,oAppWidgetProviderInfo);
	    hostView.setAppWidget(iWidgetId, oAppWidgetProviderInfo);
	    hostView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
	    llPrincipal.addView(hostView);
	}
	public void onbutContinuar(View v){
		AppWidgetHostView hostView=(AppWidgetHostView)llPrincipal.getChildAt(0);
		if (hostView==null){
			setResult(RESULT_CANCELED);
	    	finish();
		}
		else{
			Intent oIntent = new Intent();
			oIntent.putExtra("iAccion",clsDatos.iACCION_WIDGET);
			oIntent.putExtra("iAux1",iWidgetId);
			oIntent.putExtra("sIcono",Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion)+ "/TempImage.png2");
			// getWidth and getHeight give the laid-out size, which is 0 before the first layout
			// pass.
			oIntent.putExtra("iAncho", hostView.getWidth());
	    	oIntent.putExtra("iAlto", hostView.getHeight());
			setResult(RESULT_OK, oIntent);
			finish();
		}
	}
	public void onbutCancelar(View v){
		// A new widget's id is released (no extras: not a reconfiguration)
		if (getIntent().getExtras() == null && iWidgetId != -1)
			clsPrincipal.oAppWidgetHost.deleteAppWidgetId(iWidgetId);
		setResult(RESULT_CANCELED);
		finish();
	}
	/**
	 * Posts to the main looper, so it works from any thread; shows a long toast centred on screen.
	 */
	public void MostrarToast(final String sMensajeNuevo){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
	        @Override
	        public void run() {
	        	Toast toast = Toast.makeText(clsAnadirCeldaWidget.this, sMensajeNuevo, Toast.LENGTH_LONG);
	            toast.setGravity(Gravity.CENTER,0, 0);
	            toast.show();
	        }
	    });
	}
    public void MessageBox(String strMensaje) {
		AlertDialog.Builder	builder = new AlertDialog.Builder(this);
		
		builder.setMessage(strMensaje);
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		    }
		});
	    Dialog d = builder.create();
	    d.show();
   	}
}
