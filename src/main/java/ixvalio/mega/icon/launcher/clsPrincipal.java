/*
 * Runs the launcher's home screen. onCreate first passes a chain of gates: a counter of failed
 * loads, the EULA, the help intro and the permissions. It then fills the static oDatos, on a
 * background thread or on the UI thread, and builds a ViewPager with one fragment per screen.
 * Background threads, listeners and callbacks send work to the UI thread as messages to
 * handlerRecibidorDeMensajes; each message carries an "Accion" string that picks the branch to
 * run. Two seconds after the pages exist, MyCount fills the SMS and missed-call counters,
 * registers the battery receiver and contacts observer, and clears bCargando. The public static
 * flags bEditando, bSalvando, bCargando and bCambiandoTamanoACelda steer the back key, the
 * slide-up menu and every page reload, which also cover edit mode, screen add and delete, backup
 * and restore, and the trial and billing check.
 */
package ixvalio.mega.icon.launcher;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import android.telecom.TelecomManager;
import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class clsPrincipal extends FragmentActivity {
	/**
	 * Static, so it outlives this activity instance: onCreate reuses it when it is not null, and
	 * sets it back to null only when the bForzarRelecturaDeDatos preference asks for a fresh read.
	 */
	public static clsDatos oDatos = null;
	ProgressDialog prgdlg = null; 
	/**
	 * Each log writes to its own file name. When oPreferencias.bGuardarLog is false, the
	 * background load path sets all eight to null.
	 */
	public static clsLog oLog = null;
    public static clsLog oLogLlamada = null;
    public static clsLog oLogCargaInicial = null;
    public static clsLog oLogException = null;
    public static clsLog oLogBateria = null;
    public static clsLog oLogSensores = null;
    public static clsLog oLogServicio = null;
    public static clsLog oLogNotificaciones = null;
	
	/**
	 * The partial wake lock is acquired in onCreate before loading starts. MyCount.onFinish
	 * releases it after checking isHeld, so the CPU stays awake through the whole load.
	 */
	PowerManager pm = null;
	PowerManager.WakeLock oWakeLock = null;
	
	clsIndicadorDePagina oIndicadorDePagina;
    private PagerAdapter oPagerAdapter;

    public static clsMiViewPager oMiViewPager;
    
    /**
     * Edit mode. It is reset in onCreate, then restored from saved instance state, then possibly
     * overridden by the "bReinciarEnModoEdicion" extra. Every page reload passes it to each page
     * fragment.
     */
    public static boolean bEditando = false;
    /**
     * True from the moment FinalizarEdicion starts saving until the "FinDeSalvar" message arrives;
     * while it is true the back key only shows a toast.
     */
    public static boolean bSalvando = false;
    /**
     * Stays at -1 until the first battery broadcast reaches batteryInfoReceiver, which then stores
     * level*100/scale here.
     */
    public static int iPorcentajeDeUsoDeBateria = -1;

    /**
     * Starts true and is set to false only in MyCount.onFinish; until then the back key answers
     * with a "please wait" toast.
     */
    public static boolean bCargando = true;
    public static boolean bAppFinalizada = false;
    /**
     * RecargarPaginas clears this flag; while it is set, the back key shows a message instead of
     * leaving the current screen.
     */
    public static boolean bCambiandoTamanoACelda = false;
    
    /**
     * Registered on the contacts URI in MyCount.onFinish and unregistered in onDestroy.
     */
    clsObservadorDeContactos oObservadorDeContactos = new clsObservadorDeContactos();
    
    /**
     * Shared by tap feedback and ParpadearCelda; it dims a view to half opacity. Its duration is
     * set only inside ParpadearCelda.
     */
    AlphaAnimation oAlphaAnimation = new AlphaAnimation(1.0f, 0.5f);
    AlphaAnimation oAlphaAnimationDesaparecer = new AlphaAnimation(1.0f, 0.0f);
    
    /**
     * Launch count read from preferences, incremented and written back on each launch that gets
     * past the permission gate.
     */
    int iNumeroDeEjecuciones = 0;
    
    /**
     * Identifies this app's widget host to AppWidgetManager; the same id has to be used for the
     * host to find its widgets again.
     */
    final int APPWIDGET_HOST_ID = 2048;
    public static AppWidgetHost oAppWidgetHost;
    public static AppWidgetManager oAppWidgetManager;

    /**
     * Copied into clsServicio.oContextoActual. onBackPressed, onNewIntent, onPageSelected and
     * MostrarMenuPrincipal compare the two, and when another instance has registered itself there,
     * this one finishes.
     */
    public Context oContextoActual = null;

    FrameLayout flPrincipal;
    ImageView imgviewMostrarMenu;
    LinearLayout llMenuPrincipalContenedor;
    LinearLayout llMenuPrincipalElementos;

    LinearLayout llLlamadaEnCurso;

    TextView lblDiasDePrueba;
    
    /**
     * Static alias of the private handler, assigned in onCreate after the gates, so code outside
     * this activity can post "Accion" messages to it.
     */
    public static Handler handlerRecibidorDeMensajesAux;
    /**
     * Request codes that onActivityResult uses to tell the configuration screen apart from the
     * edit-mode question.
     */
    private static final int ACTIVITY_RESULT_CONFIGURACION  = 1002;
    private static final int ACTIVITY_RESULT_PREGUNTAR_POR_MODO_EDICION = 1003;

    static long lMomentoDeUltimoBackKey = 0;
    
    /**
     * The binder is set when the billing service connects and set to null on disconnect.
     * ComprobarVersionDePago and AbrirVentanaDeCompraVersionPro each store a new connection object
     * here, replacing the previous one.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    
    /* ------------------ */
    /* Métodos "internos" */
    /* ------------------ */
    @Override
    protected void onDestroy() {
    	// bAppFinalizada is raised before the receivers are torn down.
    	clsGlobal.GuardarLog("clsPrincipal.onDestroy()");
    	bAppFinalizada = true;
    	// Registered by MyCount once the load ends (the receiver not before then)
    	getContentResolver().unregisterContentObserver(oObservadorDeContactos);
    	// unregisterReceiver throws IllegalArgumentException when the receiver was never
    	// registered. That happens when the activity finishes before MyCount.onFinish runs, for
    	// example on the EULA or permission paths, so the exception is swallowed.
    	try { unregisterReceiver(batteryInfoReceiver); } catch (IllegalArgumentException e) { }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle oBundle){
        super.onSaveInstanceState(oBundle);
        // Only the two mode flags are saved. onCreate reads them back when the activity is
        // recreated, so edit or save state survives a rotation or a process restart.
        oBundle.putBoolean("bEditando", bEditando);
        oBundle.putBoolean("bSalvando", bSalvando);
     }

    @Override
    public void onResume(){
        super.onResume();
        clsGlobal.GuardarLogLlamada("clsPrincipal.onResume " + clsGlobal.sTipoDeLLamadaEnCurso(getApplicationContext()));
        // While a call is active the banner is shown, and the call state is checked again after
        // one and two seconds, so the banner hides itself if the call ends shortly after the
        // screen resumes.
        if(clsGlobal.HayLLamadaEnCurso(this)) {
            llLlamadaEnCurso.setVisibility(View.VISIBLE);
            EnviarMensajeGUIDelayed("ActualizarEstadoDeLlamada", 1000);
            EnviarMensajeGUIDelayed("ActualizarEstadoDeLlamada", 2000);
        }
        else {
            llLlamadaEnCurso.setVisibility(View.GONE);
        }
        // Re-counts unread SMS each time the screen comes back. The method itself does nothing
        // while oDatos is still null.
        LeerNumeroSmsNuevos();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before any gate can finish the activity.
        setContentView(R.layout.layout_principal);
        
        bEditando = false;
        // Every log object is rebuilt on each create, even when a previous instance already made
        // them.
        oLog = new clsLog(this);
        oLogLlamada = new clsLog(this, "Calls.txt");
        oLogCargaInicial = new clsLog(this, "Load.txt");
        oLogException = new clsLog(this, "Exceptions.txt");
        oLogBateria = new clsLog(this, "Battery.txt");
        oLogSensores = new clsLog(this, "Sensors.txt");
        oLogServicio = new clsLog(this, "Service.txt");
        oLogNotificaciones = new clsLog(this, "Notifications.txt");
        
        bAppFinalizada = false;
        
        // Registers this instance with the service. The stale-instance checks elsewhere compare
        // against this value.
        oContextoActual = this;
        clsServicio.oContextoActual = oContextoActual;

        // Saved state overrides the reset of bEditando above; the launch intent's extra read
        // further down can override it once more.
        if (savedInstanceState != null) {
        	bEditando = savedInstanceState.getBoolean("bEditando");
        	bSalvando = savedInstanceState.getBoolean("bSalvando");
        }

    	clsGlobal.GuardarLog("clsPrincipal.onCreate() savedInstanceState=" + savedInstanceState);
        
    	// contadores de cargas fallidas: tras 5 se deja de usar esta app como launcher por defecto
    	int iErroresCargando = clsGlobalSharedPreferences.ObtenerValor(this, "iErroresCargando", 0);
    	// Read together with iErroresCargando; the gate below needs both counters under 5.
    	int iErroresCargandoContactos = clsGlobalSharedPreferences.ObtenerValor(this, "iErroresCargandoContactos", 0);
    	clsGlobal.GuardarLog("iErroresCargando=" + iErroresCargando + ", iErroresCargandoContactos=" + iErroresCargandoContactos);
    	// Both counters go up before anything else happens. iErroresCargando returns to 0 only in
    	// MyCount.onFinish; the contacts counter returns to 0 after contacts are read or when data
    	// were already in memory. The early exits to the EULA, intro or permissions leave them
    	// raised as well. Example: after five launches that never reach MyCount, iErroresCargando
    	// is 5 and the else branch gives up the default-launcher role.
    	if(iErroresCargando < 5 && iErroresCargandoContactos < 5) {
	    	clsGlobalSharedPreferences.GuardarValor(this, "iErroresCargando", iErroresCargando + 1);
	    	clsGlobalSharedPreferences.GuardarValor(this, "iErroresCargandoContactos", iErroresCargandoContactos + 1);

	    	boolean bEula = clsGlobalSharedPreferences.ObtenerValor(this, "bEula", false);
	    	clsGlobal.GuardarLog("bEula=" + bEula);
	        // On first use the activity hands over to clsPrimeraPantalla and finishes at once;
	        // nothing after this point in onCreate runs.
	        if(bEula==false){
	    		clsGlobal.GuardarLog("Mostrando eula");
		        Intent oIntent = new Intent(this, clsPrimeraPantalla.class);
		        startActivity(oIntent);

		        finish();
		    	return;
	        }
	        else {
		        boolean bSeHaMostradoIntroduccionDeAyuda = clsGlobalSharedPreferences.ObtenerValor(this,  "bSeHaMostradoIntroduccionDeAyuda", false);
		        clsGlobal.GuardarLog("bSeHaMostradoIntroduccionDeAyuda=" + bSeHaMostradoIntroduccionDeAyuda);
		        if(bSeHaMostradoIntroduccionDeAyuda==false){
		    		clsGlobal.GuardarLog("Mostrando introducción de ayuda");
					// clsIntroduccionFlipper reads these static flags, so they have to be set
					// before it starts. MostrarAyuda sets the opposite combination for the help
					// shown from the menu.
					clsIntroduccionFlipper.bReiniciarAlTerminar = true;
					clsIntroduccionFlipper.bBotonAtrasSoloEnPantallaFinal = true;
					clsIntroduccionFlipper.bMostrarEulaEnUltimaPantalla = false;
			        Intent oIntent = new Intent(this, clsIntroduccionFlipper.class);
			        startActivity(oIntent);
			        finish();
			        return; 
		        }
		        
		        else {
			        // When the minimum permissions are missing, the permission screen is shown and
			        // this instance ends before any view lookup or data load.
			        if(clsGlobalPermisos.TienePermisosMinimosNecesarios(this)==false)
			        {
				        Intent oIntent = new Intent(this, ActMostrarPermisos.class);
				        startActivity(oIntent);
				        finish();
				        return;
			        }
		        	
	    	        // The count is written back at once, so even a load that fails afterwards is
	    	        // counted as a run.
	    	        iNumeroDeEjecuciones = clsGlobalSharedPreferences.ObtenerValor(this, "iNumeroDeEjecuciones", 0);
		            iNumeroDeEjecuciones++;
		            clsGlobalSharedPreferences.GuardarValor(this, "iNumeroDeEjecuciones", iNumeroDeEjecuciones);

		            flPrincipal = (FrameLayout)findViewById(R.id.flPrincipal); 
					imgviewMostrarMenu = (ImageView)findViewById(R.id.imgviewMostrarMenu);
					llMenuPrincipalContenedor = (LinearLayout)findViewById(R.id.llMenuPrincipalContenedor);
					llMenuPrincipalElementos = (LinearLayout)findViewById(R.id.llMenuPrincipalElementos);
					lblDiasDePrueba = (TextView)findViewById(R.id.lblDiasDePrueba);
					lblDiasDePrueba.setVisibility(View.GONE);
					
					llLlamadaEnCurso = (LinearLayout)findViewById(R.id.llLlamadaEnCurso);
					llLlamadaEnCurso.setVisibility(View.GONE);
					llLlamadaEnCurso.setOnClickListener(onllLlamadaEnCurso);
					
					// The menu container and every item start hidden. PrepararMenu decides which
					// items to show each time the menu opens.
					llMenuPrincipalContenedor.setVisibility(View.GONE);
					llMenuPrincipalContenedor.setOnClickListener(new View.OnClickListener() { 
						@Override
						public void onClick(View v) {
							OcultarMenuPrincipal();
						} });
					for(int i=0; i<llMenuPrincipalElementos.getChildCount(); i++) {
						TextView oTextView = (TextView)llMenuPrincipalElementos.getChildAt(i);
						oTextView.setVisibility(View.GONE);
						oTextView.setOnClickListener(onclickItemMenuPrincipal);
					}
					
					imgviewMostrarMenu.setVisibility(View.VISIBLE);
					imgviewMostrarMenu.setOnClickListener(onimgviewMostrarMenu);
		
		            // Published only at this point, so the static alias is null until a launch
		            // passes every gate.
		            handlerRecibidorDeMensajesAux = handlerRecibidorDeMensajes;
					
		            oAppWidgetManager = AppWidgetManager.getInstance(this);
		            // The widget manager and widget host are stored statically.
		            oAppWidgetHost = new AppWidgetHost(this, APPWIDGET_HOST_ID);
					
				    pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				    // Acquired before the load, which can wait up to a minute for external
				    // storage.
				    oWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MegaIconLauncher wakelock");
				    oWakeLock.acquire();
		
				    // recogemos el bundle con los parámetros del intent
		            Bundle oBundle = getIntent().getExtras();
		            
		            // Any extras bundle switches off edit mode unless it contains a true
		            // "bReinciarEnModoEdicion"; getBoolean returns false for a missing key.
		            // onActivityResult sets it to true when it restarts after configuration.
		            if(oBundle!=null) {
		            	// desde otro intent
		            	bEditando = oBundle.getBoolean("bReinciarEnModoEdicion");
		            	clsGlobal.GuardarLog("oBundle.bReinciarEnModoEdicion==" + bEditando);
		            }
		            
		            // RestaurarCopiaDeSeguridad raises this flag. It is cleared immediately, so
		            // only the next launch discards the data held in memory.
		            boolean bForzarRelecturaDeDatos = clsGlobalSharedPreferences.ObtenerValor(this, "bForzarRelecturaDeDatos", false);
		            if (bForzarRelecturaDeDatos) {
				    	clsGlobal.GuardarLog("Fuerzan relectura");
		            	oDatos = null;
		            	clsGlobalSharedPreferences.GuardarValor(this, "bForzarRelecturaDeDatos", false);
		            }
					
		            // Data already in memory from an earlier instance: contacts were read before,
		            // so the contacts failure counter is cleared and the pages are built straight
		            // away.
		            if(oDatos != null) {
			    		clsGlobal.GuardarLog("clsPrincipal: los datos ya estaban leídos");
			            clsGlobalSharedPreferences.GuardarValor(this, "iErroresCargandoContactos", 0);
			            onCreateContinuacion(); // cargamos las páginas
		            }
					
		            else {
					    // More than 60 000 ms since boot selects the background load with a
					    // progress dialog; earlier than that, everything loads on the UI thread.
					    // Example: an uptime of 45 000 ms takes the synchronous branch.
					    if(SystemClock.uptimeMillis() > 60000) {
					    	clsGlobal.GuardarLog("clsPrincipal ASÍNCRONO");
					        prgdlg= ProgressDialog.show(this, "", getString(R.string.Global_PorFavorEspere));

					        clsGlobal.GuardarLog("clsPrincipal.onCreate() lanzando thread");
					        // This thread must not touch views. Every progress text and the final
					        // hand-off travel as handler messages, which the UI thread handles in
					        // the order they were sent.
					        Thread threadOtro = new Thread() { public void run() {
					        	
						        clsGlobal.GuardarLog("clsPrincipal Esperando SD...");

						        EnviarMensajeGUI("ProgressDialog", "Waiting gor SD card");

								long t1 = System.currentTimeMillis();
						        // EsperarSD(60) blocks for about a minute at most. A false result
						        // is only logged, and the data are read anyway.
						        if(EsperarSD(60)==false) clsGlobal.GuardarLog("SD no disponible");
								long t2 = System.currentTimeMillis();
								long lDiferencia = (t2 - t1);
								clsGlobal.GuardarLog("Esperando SD por " + lDiferencia + " ms");
					        	
								clsGlobal.GuardarLog("clsPrincipal leyendo datos...");
					        	// The data object is assigned to the static field before its reads
					        	// run, then filled step by step: preferences and data, installed
					        	// apps, then contacts on a separate thread.
					        	oDatos = new clsDatos(clsPrincipal.this);
					        	EnviarMensajeGUI("ProgressDialog", getString(R.string.LeyendoDatos));
					        	oDatos.LeerDatos();

					        	// The switch is known only after LeerDatos has read the
					        	// preferences, so logging stays active for the steps before it.
					        	if(oDatos.oPreferencias.bGuardarLog==false) {
					        		clsGlobal.GuardarLog("\n\n**NOT SAVING LOGS**\n\n");
					        		oLog = null;
					    		    oLogLlamada = null;
					    		    oLogCargaInicial = null;
					    		    oLogException = null;
					    		    oLogBateria = null;
					    		    oLogSensores = null;
					    		    oLogServicio = null;
					    		    oLogNotificaciones = null;
					        	}
					        	
					        	clsGlobal.GuardarLog("clsPrincipal leyendo apps...");
					        	 EnviarMensajeGUI("ProgressDialog", getString(R.string.LeyendoAplicaciones));
					        	oDatos.LeerAppInstaladas();
					        	
					        	// leemos los contactos después, que es lento.
					        	EnviarMensajeGUI("ProgressDialog", getString(R.string.LeyendoContactos));

					        	
					            // Crear hilo para leer los contactos, no es necesario informar de ello por pantalla
					            Thread threadContactos = new Thread() {  public void run() {
					            	// Waits one second before reading contacts. The failure
					            	// counter is cleared only if LeerContactos returns normally.
					            	clsGlobal.GuardarLog("Reading contacts thread inicio");
					                try { Thread.sleep(1000); } catch (InterruptedException e) { }
						        	oDatos.LeerContactos(null);
						        	clsGlobalSharedPreferences.GuardarValor(clsPrincipal.this, "iErroresCargandoContactos", 0);
						        	clsGlobal.GuardarLog("Reading contacts thread fin");
					            }};
					            // The contacts thread runs alone and loading goes on without
					            // waiting for it, which is why MyCount's final log line says
					            // contacts are still pending.
					            threadContactos.start();
					            
					            clsGlobal.GuardarLog("clsPrincipal datos leídos.");
					            
					            EnviarMensajeGUI("CancelarProgressDialog");

					            // damos tiempo a q llegue el mensaje al handler
					            try { Thread.sleep(50); } catch (InterruptedException e) { }
					            
					            // onCreateContinuacion then runs on the UI thread through the
					            // handler; the dialog dismissal was queued first, so it is handled
					            // first.
					            EnviarMensajeGUI("ContinuarCargando");
					            clsGlobal.GuardarLog("Continuamos en GUI");
					        }};
					        threadOtro.start();
					    }

					    else {
					    	// Same steps as the background path, but all on the UI thread,
					    	// contacts included, and without a progress dialog or the logging
					    	// switch.
					    	clsGlobal.GuardarLog("clsPrincipal SÍNCRONO");
				        	clsGlobal.GuardarLog("clsPrincipal Esperando SD...");
				        	long t1 = System.currentTimeMillis();
							if(EsperarSD(60)==false) {
								clsGlobal.GuardarLog("SD no disponible");
							}
							long t2 = System.currentTimeMillis();
							long lDiferencia = (t2 - t1);
							clsGlobal.GuardarLog("Esperando SD por " + lDiferencia + " ms");
				        		
							clsGlobal.GuardarLog("clsPrincipal leyendo datos...");
					    	oDatos = new clsDatos(this);
					    	oDatos.LeerDatos();
					    	oDatos.LeerAppInstaladas();
        	
				        	// Here contacts are read before the pages exist, so the first screen
				        	// appears only after the contacts have been read.
				        	oDatos.LeerContactos(null);
				        	clsGlobalSharedPreferences.GuardarValor(this, "iErroresCargandoContactos", 0);
					    	
					    	clsGlobal.GuardarLog("clsPrincipal datos leídos.");
					    	onCreateContinuacion();	            	
					    }

					    clsGlobal.GuardarLog("clsPrincipal.onCreate() fin");
		            }
		        }
	    	}
    	}

    	else {
    		// Reached after five counted attempts of either kind; the text shown goes both to the
    		// log and to a toast.
    		clsGlobal.GuardarLog("Too may tries to load MIL.\nSetting default launcher");
    		MostrarToast("Too may tries to load MIL.\nSetting default launcher");
    		
	    	// Quitamos la preferencia de la app para que haya q escoger con cual emplear para abrir el HOME
    		clsGlobal.GuardarLog("Quitando preferencias del paquete..." );
			PackageManager pm = getPackageManager();
			// Clearing this package's preferred activities removes it as the default home, so the
			// HOME intent that follows makes the system show its chooser.
			pm.clearPackagePreferredActivities(getPackageName());
			
			// Disparamos el Intent para que haya que elegir 
			Intent oIntent = new Intent(Intent.ACTION_MAIN);
			oIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(oIntent);
			
    		// inicializamos los valores
	        clsGlobal.GuardarLog("Inicializando valores...");
	    	// Resets both counters and marks the EULA and intro as seen, so the next launch of
	    	// this activity goes straight to loading.
	    	clsGlobalSharedPreferences.GuardarValor(this, "iErroresCargando", 0);
	    	clsGlobalSharedPreferences.GuardarValor(this, "iErroresCargandoContactos", 0);
	    	clsGlobalSharedPreferences.GuardarValor(this, "bEula", true);
	        clsGlobalSharedPreferences.GuardarValor(this, "bSeHaMostradoIntroduccionDeAyuda", true);
	        clsGlobal.GuardarLog("Finish()");
    		finish();
    	}
    }

    /**
     * Polls external storage about once a second and returns true only when it is mounted and
     * writable. The first check does not sleep. A read-only mount ends the loop at once but
     * returns false. Example: with iSegundos 60 and no storage, iIntento counts up to 61, giving
     * 61 checks and 60 sleeps, and the method returns false.
     */
    public boolean EsperarSD(int iSegundos) {
    	int iIntento = 0;
    	boolean bEscribible, bDisponible;
    	// Each pass reads the state before its one-second sleep.
    	do {
			String state = Environment.getExternalStorageState(); 
			if (iIntento > 0) {
				try { Thread.sleep(1000); } catch(InterruptedException e) { }
			}
			
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				bDisponible = bEscribible = true;
			} 
			else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				bDisponible = true;
				bEscribible = false;
			} 
			else {
				bDisponible = bEscribible = false;
			}
			iIntento++;
    	}
    	while((bDisponible==false && bEscribible==false) && iIntento <= iSegundos);
    	// Returns bEscribible.
    	return bEscribible ? true : false;
    }
    
    /**
     * Needs oDatos loaded and the views found in onCreate. It is called directly on the UI thread,
     * or through the "ContinuarCargando" message.
     */
    protected void onCreateContinuacion() {
    	clsGlobal.GuardarLog("clsPrincipal.onCreateContinuacion()");
    	clsGlobal.AsignarTamanoDeTexto(flPrincipal, oDatos.oPreferencias.iTamanoDeTexto);

    	// A preference value of 1 passes false to OcultarBarraDeNotificaciones; any other value
    	// passes true.
    	if(oDatos.oPreferencias.iMostrarBarraDeNotificaciones == 1) {
    		clsGlobal.OcultarBarraDeNotificaciones(this, false);
    	}
    	else {
    		clsGlobal.OcultarBarraDeNotificaciones(this, true);
    	}

    	// Type 1 uses the system wallpaper as the window background and makes the frame
    	// transparent: the colour's alpha byte is 0x00. Any other type paints the frame with
    	// iColorDeFondo. A failure to read the wallpaper is only shown as a toast.
    	if(oDatos.oPreferencias.iTipoDeFondo == 1) {
    		try {
	    		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
	    		Drawable wallpaperDrawable = wallpaperManager.getFastDrawable();
	    		getWindow().setBackgroundDrawable(wallpaperDrawable);
	    		flPrincipal.setBackgroundColor(0x000FFFFF);
    		}
    		catch(Exception e) {
    			MostrarToast(e.toString());
    		}
    	}
    	else {
    		flPrincipal.setBackgroundColor(oDatos.oPreferencias.iColorDeFondo);
    	}

    	clsGlobal.GuardarLog("clsPrincipal.onCreateContinuacion() Cargando páginas");
        CargarPaginas();
    	clsGlobal.GuardarLog("clsPrincipal.onCreateContinuacion() páginas cargadas");

    	clsGlobal.GuardarLog("clsPrincipal.onCreate() activando servicio...");
    	ActivarServicio();

    	clsGlobal.GuardarLog("clsPrincipal.onCreate() MyCount");
    	// One-shot timer: both the total and the interval are 2000 ms, so onFinish runs once,
    	// about two seconds after the pages are built.
    	MyCount counter = new MyCount(2000, 2000);
    	counter.start();

    	TextView lblCargando = (TextView)findViewById(R.id.lblCargando);
    	// The placeholder label is removed only after the pages and the timer are set up.
    	flPrincipal.removeView(lblCargando);

        boolean bSeHaMostradoAprendizaje1 = clsGlobalSharedPreferences.ObtenerValor(this, "bSeHaMostradoAprendizaje1", false);
        clsGlobal.GuardarLog("bSeHaMostradoAprendizaje1=" + bSeHaMostradoAprendizaje1);
        // The first-run tutorial opens on top of the home screen. clsAprendizaje takes its layout
        // and its preference key from static fields, so these must be set before it starts.
        if (bSeHaMostradoAprendizaje1==false) {
    		clsGlobal.GuardarLog("Mostrando aprendizaje 1");
	    	clsAprendizaje.iLayout = R.layout.layout_aprendizaje_1;
	    	clsAprendizaje.sNombreEnPreferencias = "bSeHaMostradoAprendizaje1";
	        Intent oIntent = new Intent(this, clsAprendizaje.class);
	        startActivity(oIntent);
        }

    	clsGlobal.GuardarLog("Vemos si hay llamada");
    	// Nothing but a log entry happens here; the call banner itself is handled in onResume.
    	if(clsGlobal.HayLLamadaEnCurso(this)) {
    		clsGlobal.GuardarLog("b Call in onCreateContinuacion HayLLamadaEnCurso");
    	}

    	// The result arrives later as a "Billing" message; until then oDatos.bEsPro keeps whatever
    	// value it already had.
    	ComprobarVersionDePago();

    	clsGlobal.GuardarLog("NotificationListener");
    	// Stored notification badges are replayed only when this package is an enabled
    	// notification listener.
    	if(EsEstaAppUnNotificationListener()) {
    		LeerNotificacionesActivas();
    	}

    	clsGlobal.GuardarLog("clsPrincipal.onCreateContinuacion() fin");
    }
    
	/**
	 * Builds a message whose "Accion" key picks a branch in handlerRecibidorDeMensajes. The
	 * handler belongs to the main looper, so any thread can call this.
	 */
	private void EnviarMensajeGUI(String sMensaje) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
	}

	/**
	 * Same message, with a string argument under "sAux", used for package names and progress text.
	 */
	private void EnviarMensajeGUI(String sMensaje, String sAux) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putString("sAux", sAux);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
	}

	private void EnviarMensajeGUI(String sMensaje, int iAux) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putInt("iAux", iAux);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
	}

	/**
	 * Delayed variant. onResume uses it to re-check the call state after 1000 ms and after 2000
	 * ms.
	 */
	private void EnviarMensajeGUIDelayed(String sMensaje, long lDelay) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessageDelayed(msg, lDelay);
	}

    /**
     * super.onBackPressed is never called, so back never leaves the launcher. Only the first
     * matching case runs: stale instance, loading, saving, touch blocked, menu open, cell resize,
     * edit mode without multi-screen, previous page, edit mode, then nothing.
     */
    @Override
    public void onBackPressed() {
    	clsGlobal.GuardarLog("onBackPressed 1");

    		// A newer activity registered in the service makes this one stale; the stale one
    		// finishes instead of handling the key.
    		if(clsServicio.oContextoActual != oContextoActual) {
    			clsGlobal.GuardarLog("Este contexto no es el que está registrado en el servicio. Finalizamos esta instancia");
    	    	clsGlobal.GuardarLogException("Este contexto no es el que está registrado en el servicio. Finalizamos esta instancia\n\n\n\n\n\n");
        		MostrarToast(getString(R.string.RelanzandoNuevaInstancia));
        		finish();
        	}
    		
    		else {
		    	// bCargando and bSalvando make back only answer with a short toast, so the load or
		    	// save in progress is never interrupted.
		    	if(bCargando) {
		    		MostrarToastCorto("Back pressed while loading. Please wait...");
		            clsGlobal.GuardarLog("Back pressed while loading. Please wait...");
		        }
		
		    	else if(bSalvando) {
		    		MostrarToastCorto("Back pressed while saving. Please wait...");
		            clsGlobal.GuardarLog("Back pressed while saving. Please wait...");
		        }
		    	
		    	else if(clsGlobal.lTouchableBloqueadoDesde != 0) {
		            clsGlobal.GuardarLog("Pantalla no touchable");
		            long lTiempoBloqueado = System.currentTimeMillis() - clsGlobal.lTouchableBloqueadoDesde;
		            // Touch input is forced back on when it has been blocked for more than 5000
		            // ms. Example: blocked 6200 ms ago, PermitirTouchable runs; blocked 3000 ms
		            // ago, only "wait" is shown.
		            if(lTiempoBloqueado > 5000) {
	                	clsGlobal.GuardarLog("Demasiado tiempo (" + lTiempoBloqueado + " msg). Desbloqueamos");
		            	clsGlobal.PermitirTouchable(this);
		            	MostrarToastCorto("Allow touchable");
		                clsGlobal.GuardarLog("fin");
		            }
		            else {
	                	MostrarToastCorto("wait");
		                clsGlobal.GuardarLog("Pantalla no touchable fin");
		            }
		        }
		    	
		    	else if(llMenuPrincipalContenedor.getVisibility() == View.VISIBLE){
		            clsGlobal.GuardarLog("OcultarMenuPrincipal");
		        	OcultarMenuPrincipal();
		            clsGlobal.GuardarLog("onBackPressed fin");
		        }
		    	
		    	else if(bCambiandoTamanoACelda) {
			        clsGlobal.GuardarLog("onBackPressed 1b");
		        	MostrarToast(getString(R.string.FinalizarTamanoAntesDeCambiarPantalla));
		        }
			            
		        else if(bEditando && oDatos.oPreferencias.bPermitirEdicionMultipantalla==false)
		        {
			        // Without multi-screen editing, back ends edit mode at once. With multi-screen
			        // editing the next branch moves back one page at a time first. Example:
			        // editing on index 2 takes two presses to reach index 0, and a third press
			        // calls FinalizarEdicion.
			        clsGlobal.GuardarLog("FinalizarEdicion");
		            FinalizarEdicion();
	                clsGlobal.GuardarLog("onBackPressed fin");
		        }
		        else if(oMiViewPager.getCurrentItem() > 0) { 
			        // Outside edit mode, back on any page after the first moves one page to the
			        // left.
			        clsGlobal.GuardarLog("retrocedemos página");
			        int iNuevaPosicion = oMiViewPager.getCurrentItem() - 1;
			        clsGlobal.GuardarLog("oMiViewPager.setCurrentItem(" + iNuevaPosicion + ")");
		        	oMiViewPager.setCurrentItem(iNuevaPosicion);
	                clsGlobal.GuardarLog("onBackPressed fin");
		        }		            
		        else if(bEditando) {
			        clsGlobal.GuardarLog("FinalizarEdicion");
		            FinalizarEdicion();
	                clsGlobal.GuardarLog("onBackPressed fin");
		        }
	
		        else {
	                clsGlobal.GuardarLog("onBackPressed fin");
		        }
	    	}
    }

    /**
     * Posts to the main looper, so background threads and billing callbacks can call it. It shows
     * a long toast centred on screen.
     */
    public void MostrarToast(final String sMensajeNuevo) {
    	new Handler(Looper.getMainLooper()).post(new Runnable() { 
    		@Override
    		public void run() {
    			Toast toast1 = Toast.makeText(clsPrincipal.this, sMensajeNuevo, Toast.LENGTH_LONG);
    			toast1.setGravity(Gravity.CENTER, 0, 0);
    			toast1.show();   
    		}
    	});
    }

    /**
     * Long toast at the default toast position rather than centred.
     */
    public void MostrarToastAbajo(final String sMensajeNuevo) {
    	new Handler(Looper.getMainLooper()).post(new Runnable() { 
    		@Override
    		public void run() {
				Toast toast1 = Toast.makeText(clsPrincipal.this, sMensajeNuevo, Toast.LENGTH_LONG);
				toast1.show();   
    		}
    	});
    }

    /**
     * Short toast, centred.
     */
    public void MostrarToastCorto(final String sMensajeNuevo) {
    	new Handler(Looper.getMainLooper()).post(new Runnable() { 
    		@Override
    		public void run() {
    			Toast toast1 = Toast.makeText(clsPrincipal.this, sMensajeNuevo, Toast.LENGTH_SHORT);
    			toast1.setGravity(Gravity.CENTER, 0, 0);
    			toast1.show();   
    		}
    	});
    }

    /**
     * Builds an AlertDialog, so it must run on the UI thread; the OK button only closes it.
     * MessageBoxDesdeTarea wraps the same dialog in runOnUiThread for other threads.
     */
    public void MessageBox(String strMensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(strMensaje);

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        Dialog d = builder.create();
        d.show();
    }

    public void MessageBoxDesdeTarea(final String strMensaje) {
        runOnUiThread(new Runnable() {
            public void run() {
		        AlertDialog.Builder builder = new AlertDialog.Builder(clsPrincipal.this);
		        builder.setMessage(strMensaje);
		        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        });
	
		        Dialog d = builder.create();
		        d.show();
            }
        });        
    }

    /**
     * Handles a new intent delivered to this running instance. A stale instance finishes; during a
     * call only a log entry is written; otherwise the screen goes back to the first page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
    	if(clsServicio.oContextoActual != oContextoActual) {
    		clsGlobal.GuardarLog("Este contexto no es el que está registrado en el servicio. Finalizamos esta instancia");
	    	clsGlobal.GuardarLogException("Este contexto no es el que está registrado en el servicio. Finalizamos esta instancia\n\n\n\n\n\n");
    		MostrarToast(getString(R.string.RelanzandoNuevaInstancia));
    		finish();
    	}
		
    	else if(clsGlobal.HayLLamadaEnCurso(this)) {
	        clsGlobal.GuardarLogLlamada("Call in onNewIntent (in-call)");
	    }
    	
    	else {
	    	// Unless the intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, the pager jumps back to
	    	// the first page with animation.
	    	if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) {
	    		// oMiViewPager stays null until CargarPaginas runs, which can be later when the
	    		// load runs in the background; in that case a "still loading" toast is shown and
	    		// the method returns.
	    		if (oMiViewPager == null) {
	    			MostrarToast(getString(R.string.AunCargandoEspere));
	    			
	    			return;
	    		}
	    		// getChildCount counts the page views currently attached to the pager, not the
	    		// number of pages in the adapter.
	    		if(oMiViewPager.getChildCount() > 0) {
		            oMiViewPager.setCurrentItem(0, true);
		        }
	    		else {
		            MostrarToast("oMiViewPager.getChildCount()==0");
	    		}
	    	}
	    	
	    	MostrarOcultarAvisoDeDiasDePrueba();
    	}
    }

    /**
     * Answers a call from a background thread, because waitFor blocks until the shell command
     * ends. The toast and log calls run on whichever thread calls this method.
     */
    private void AceptarLlamada() {
        clsGlobal.GuardarLogLlamada("clsPrincipal.AceptarLlamada 1");
        MostrarToast("AceptarLlamada");

        // One press of the headset key answers; a second one would hang up
        new Thread(new Runnable() { 
            @Override
            public void run() {
                clsGlobal.GuardarLogLlamada("Tarea para aceptar llamada 1");
		        // The shell "input keyevent" command sends one KEYCODE_HEADSETHOOK press; a
		        // non-zero exit status is turned into an IOException so it takes the broadcast
		        // path.
		        try {
		            // A command that ends with an error falls back to the broadcast too
		            if (Runtime.getRuntime().exec("input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK)).waitFor() != 0)
		                throw new IOException("input keyevent failed");
		        } catch (IOException | InterruptedException e) {
		            clsGlobal.GuardarLogLlamada(e.toString());
		            MostrarToast(e.toString());
		
			        // Synthesize a hard KEYCODE_HEADSETHOOK
			        Intent btnDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
			        Intent btnUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		            sendOrderedBroadcast(btnDown, "android.permission.CALL_PRIVILEGED");
		            sendOrderedBroadcast(btnUp, "android.permission.CALL_PRIVILEGED");        
		        }        
                clsGlobal.GuardarLogLlamada("Tarea para aceptar llamada fin");
            }
        }).start();
        clsGlobal.GuardarLogLlamada("clsPrincipal.AceptarLlamada fin");
    }

    /**
     * Hangs up through TelecomManager.endCall. A false return is only logged; a RuntimeException,
     * which includes SecurityException, is logged and shown as a toast.
     */
    private void TerminarLlamada() {
        clsGlobal.GuardarLogLlamada("clsPrincipal.TerminarLlamada 1");
        TelecomManager telephonyService = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        clsGlobal.GuardarLogLlamada("clsPrincipal.TerminarLlamada 2");

        clsGlobal.GuardarLogLlamada("clsPrincipal.TerminarLlamada 3");
        
        try {
            boolean rc = telephonyService.endCall();
            if (rc==false) {
                clsGlobal.GuardarLogLlamada("No se ha podido colgar");
            }
        } 
        
        catch (RuntimeException e) {
            clsGlobal.GuardarLogLlamada(e.toString());
            MostrarToast("telephonyService.endCall:\n" + e.toString());
        }
        
        clsGlobal.GuardarLogLlamada("clsPrincipal.TerminarLlamada fin");
    }
    
	/**
	 * Watches contact changes and schedules a contact sync a minute later.
	 */
	private class clsObservadorDeContactos extends ContentObserver {
	    public clsObservadorDeContactos() {
	        // With a null handler, onChange is delivered on a binder thread rather than the main
	        // thread, so this class only touches data and alarms, never views.
	        super(null);
	    }

	    @TargetApi(Build.VERSION_CODES.KITKAT)
		public void onChange(boolean selfChange) {
	        super.onChange(selfChange);
	        clsGlobal.GuardarLog("clsObservadorDeContactos.onChange " + selfChange);
	        
	        // Changes within 5000 ms of the stored lHoraDeUltimoCuelgue time are ignored. Example:
	        // a hang-up at time t and a change at t+3000 are ignored; a change at t+6000 schedules
	        // the sync.
	        long lHoraDeUltimoCuelgue = clsGlobalSharedPreferences.ObtenerValor(clsPrincipal.this, "lHoraDeUltimoCuelgue", 0L);
            if(lHoraDeUltimoCuelgue + 5000 > System.currentTimeMillis()) { // hace menos de 5 segundos que hemos terminado una llamada.
                clsGlobal.GuardarLog("IGNORADO");
            }
            else {
        		// Marks the contacts for reading again; the actual re-read is left to the alarm's
        		// receiver.
        		oDatos.bHayQueReleerContactos = true;
    	        
    	        // alarma para sincronizar los contactos dentro de 1 minuto
                Intent oIntentAlarmaSincronizarContactos = new Intent(clsPrincipal.this, clsRecibidorWakefulDeAlarmaSincronizarContactos.class);
                // A fixed request code with FLAG_UPDATE_CURRENT gives the same PendingIntent each
                // time, so cancel removes the alarm set by the previous change. A burst of changes
                // keeps pushing the sync to one minute after the last one.
                PendingIntent sender = PendingIntent.getBroadcast(clsPrincipal.this, 1234567890, oIntentAlarmaSincronizarContactos, PendingIntent.FLAG_UPDATE_CURRENT);
                
                AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
                am.cancel(sender);
                // Below API 19, set() already fires at the exact time; from API 19 on, set() may
                // be delayed by the system, so setExact is used to keep the one-minute delay.
                if (Build.VERSION.SDK_INT < 19) {
                	am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1*60000, sender);
                } else {
                	am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1*60000, sender);
                }
            }
	    }
	}

	/* ---------------------------------------------- */
    /* Mensajes que provienen del servicio en pantall */
    /* ---------------------------------------------- */
    private Handler handlerRecibidorDeMensajes = new Handler() {
    	// Receives every "Accion" message and runs it on the UI thread. Action names are compared
    	// ignoring case. An unknown action is logged and shown as a toast rather than dropped
    	// silently.
    	@Override 
    	public void handleMessage(Message msg) {
    		// Always true; the notification branches pass it or its negation as the show/hide
    		// flag.
    		boolean bValorVerdadero = true;
    		Bundle bundle = msg.getData();
            String sAux = bundle.getString("Accion");
            
            // Only a message can trigger call answering; no method in this activity sends
            // "AceptarLlamada".
            if (sAux.equalsIgnoreCase("AceptarLlamada")) {
                AceptarLlamada();
            }
            
            else if (sAux.equalsIgnoreCase("AñadirNotificacionAElemento")) {
	            // The package name arrives in "sAux". LeerNotificacionesActivas sends one of these
	            // messages for each stored row.
	            sAux = bundle.getString("sAux");
	            MostrarOcultarNotificacionAElemento(sAux, bValorVerdadero);
            }

            else if (sAux.equalsIgnoreCase("QuitarNotificacionAElemento")) {
	            sAux = bundle.getString("sAux");
	            MostrarOcultarNotificacionAElemento(sAux, !bValorVerdadero);
            }

            else if (sAux.equalsIgnoreCase("ContinuarCargando")) {
            	clsGlobal.GuardarLog("Antes de onCreateContinuacion");
                onCreateContinuacion();
            	clsGlobal.GuardarLog("Tras onCreateContinuacion");
            }

            else if (sAux.equalsIgnoreCase("RecargarPaginas")) {
            	clsGlobal.GuardarLog("Antes de RecargarPaginas");
				RecargarPaginas();
            	clsGlobal.GuardarLog("Después de RecargarPaginas");
            }

            else if (sAux.equalsIgnoreCase("MostrarPaginaAnterior")) {
            	clsGlobal.GuardarLog("Antes de MostrarPaginaAnterior");
            	
            	// Touch input is blocked while the page changes and the pages are rebuilt, and
            	// unblocked afterwards even when there is no previous page.
            	clsGlobal.BloquearTouchable(clsPrincipal.this);
                int i = oMiViewPager.getCurrentItem();
                i--;
                // Index 0 is the first page, so on the first page nothing moves and nothing is
                // reloaded.
                if (i >= 0) {
	                oMiViewPager.setCurrentItem(i);
					RecargarPaginas();
					// El arrastre acaba en CANCEL (su vista ya no está): se permite paginar como en su ACTION_UP
					oMiViewPager.bPermitirPaginado = oDatos.oPreferencias.bPermitirEdicionMultipantalla;
                }
                clsGlobal.PermitirTouchable(clsPrincipal.this);
                
            	clsGlobal.GuardarLog("Después de MostrarPaginaAnterior");
            }

            else if (sAux.equalsIgnoreCase("MostrarPaginaSiguiente")) {
            	clsGlobal.GuardarLog("Antes de MostrarPaginaSiguiente");
            	
            	// Mirror of the previous-page case, moving forward by one index.
            	clsGlobal.BloquearTouchable(clsPrincipal.this);
                int i = oMiViewPager.getCurrentItem();
                i++;
                // The upper bound is the number of attached page views, not the adapter count.
                if (i < oMiViewPager.getChildCount()) {
	                oMiViewPager.setCurrentItem(i);
					RecargarPaginas();
					// El arrastre acaba en CANCEL (su vista ya no está): se permite paginar como en su ACTION_UP
					oMiViewPager.bPermitirPaginado = oDatos.oPreferencias.bPermitirEdicionMultipantalla;
                }
                clsGlobal.PermitirTouchable(clsPrincipal.this);
                
            	clsGlobal.GuardarLog("Después de MostrarPaginaSiguiente");
            }
    			
            else if (sAux.equalsIgnoreCase("ParpadearCelda")) {
            	clsGlobal.GuardarLog("Antes de ParpadearCelda");
                ParpadearCelda(bundle.getInt("iAux"));
            	clsGlobal.GuardarLog("Después de ParpadearCelda");
            }
            
            else if(sAux.equalsIgnoreCase("ProgressDialog")) {
                // Progress text is always the "please wait" string, a newline, and the step name
                // sent by the loading thread.
                if (prgdlg != null) {
                	prgdlg.setMessage(getString(R.string.Global_PorFavorEspere) + "\n" + bundle.getString("sAux"));
                }
            }
            
            else if(sAux.equalsIgnoreCase("CancelarProgressDialog")) {
                // Dismissing can throw when the dialog's window is already gone; the exception is
                // ignored and the reference is cleared, so later progress messages are skipped.
                if (prgdlg != null) {
                	try { prgdlg.dismiss(); } catch (Exception e) { } // IllegalArgumentException e
                    prgdlg = null;
                }
            }
            
    		else if(sAux.equalsIgnoreCase("LeerNumeroSmsNuevos")) {
    			LeerNumeroSmsNuevos();
    		}

    		else if(sAux.equalsIgnoreCase("LeerAppInstaladas")) {
    			clsGlobal.GuardarLog("Antes de LeerAppInstaladas");
    			
    			// Sent from outside this class to re-read the installed apps; it is ignored, apart
    			// from a log entry, while the data are not loaded.
    			if (oDatos == null) {
        			clsGlobal.GuardarLog("oDatos == null");
    			}
    			else {
    				oDatos.LeerAppInstaladas();
    			}
                
            	clsGlobal.GuardarLog("Después de LeerAppInstaladas");
    		}
    		
    		else if(sAux.equalsIgnoreCase("Billing")) {
    			// iAux 1 sets oDatos.bEsPro to true and any other value sets it to false; the
    			// trial notice is refreshed right after, and may close the activity.
    			int iAux = bundle.getInt("iAux");
    	        clsGlobal.GuardarLog("Recibido mensaje Billing " + iAux);
    	        oDatos.bEsPro = (iAux == 1) ? bValorVerdadero : !bValorVerdadero; 
    	        MostrarOcultarAvisoDeDiasDePrueba();
    		}
    		
    		else if(sAux.equalsIgnoreCase("FinDeSalvar")) {
                // FinalizarEdicion posts this right after "RecargarPaginas", so saving is marked
                // finished only after the rebuild has run.
                bSalvando = false;
    		}

    		else if(sAux.equalsIgnoreCase("ActualizarEstadoDeLlamada")) {
				// puede que hayan descolgado y entonces ahora debermos ocultar el cartel o viceversa
				MostrarSiHayLlamadaEnCurso();
    		}

    		else if(sAux.equalsIgnoreCase("RelanzarEstadoDeLlamada")) {
				// clsEstadoDeLlamada ha quedado oculta durante una llamada: la traemos de nuevo
				Intent i = new Intent(clsPrincipal.this, clsEstadoDeLlamada.class);
				// SINGLE_TOP and CLEAR_TOP reuse an existing clsEstadoDeLlamada instead of
				// stacking a new one. Its mode and number come from its own static fields.
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("iEstado", clsEstadoDeLlamada.iModoFuncionamiento);
				i.putExtra("sNumero", clsEstadoDeLlamada.sNumero);
				startActivity(i);
    		}

    		else {
    	        // The log and the toast both name the unexpected action, which helps trace a
    	        // sender that uses a misspelt name.
    	        clsGlobal.GuardarLog("Other value '" + sAux + "' in clsPrincipal.handlerRecibidorDeMensajes");
    			MostrarToast("Other value '" + sAux + "' in clsPrincipal.handlerRecibidorDeMensajes");
    		}
    	}
	};

    /**
     * Handles "ActualizarEstadoDeLlamada": shows or hides the banner from the current call state,
     * using the application context for the check.
     */
    void MostrarSiHayLlamadaEnCurso() {
        if(clsGlobal.HayLLamadaEnCurso(this.getApplicationContext())) {
        	llLlamadaEnCurso.setVisibility(View.VISIBLE);
        }
        else {
        	llLlamadaEnCurso.setVisibility(View.GONE);
        }
    }
    
	/**
	 * Runs the load steps that are left once, after the first screen is up.
	 */
	public class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		/**
		 * Steps: SMS count, missed calls, battery receiver, contacts observer, wake lock release,
		 * then the flags. The two counters fill cells that already exist, because the pages were
		 * built before the timer started.
		 */
		@Override
		public void onFinish() {
    		clsGlobal.GuardarLog("LeerNumeroSmsNuevos...");
        	LeerNumeroSmsNuevos();

    		clsGlobal.GuardarLog("LeerNumeroLlamadasPerdidas...");
        	LeerNumeroLlamadasPerdidas();

    		clsGlobal.GuardarLog("Registrando batteryInfoReceiver...");
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver runs right after
            // registration with the current level; the battery cells never wait for the next
            // change.
            registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            
            clsGlobal.GuardarLog("Registrando oObservadorDeContactos...");
            // notifyForDescendants is true, so changes to single contact URIs under CONTENT_URI
            // also reach the observer.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, oObservadorDeContactos);
            
        	// isHeld guards the release against a lock that is no longer held.
        	if(oWakeLock.isHeld()) oWakeLock.release();
        	// From here on the back key works normally.
        	bCargando = false;

	    	// Reaching this point counts as a successful load, so the failed-load counter returns
	    	// to 0.
	    	clsGlobalSharedPreferences.GuardarValor(clsPrincipal.this, "iErroresCargando", 0);

            // Si ha habido una excepción la mostramos.
			String sExcepcion = clsGlobalSharedPreferences.ObtenerValor(clsPrincipal.this, "sExcepcion", "");
			// An exception text stored in preferences by other code is shown once and then
			// cleared, so it does not show again on the next launch.
			if(sExcepcion.length() > 0) {
	            clsGlobal.MostrarDialogoConInformacion(clsPrincipal.this, sExcepcion);
		    	clsGlobalSharedPreferences.GuardarValor(clsPrincipal.this, "sExcepcion", "");
			}			

			clsGlobal.GuardarLog("MegaIconLauncher cargado (faltan los contactos).");
		}
		
		@Override
		public void onTick(long millisUntilFinished) { }
	}

    /**
     * Page transformer that shrinks and fades pages as they slide, scaled by their offset from the
     * centre.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        /**
         * At MIN_SCALE the page is drawn at 85 % of its size and at MIN_ALPHA it is half
         * transparent.
         */
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void transformPage(View view, float position) {
            // position is 0 for the centred page and ±1 one page away.
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();
            
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Example: position 0.1 gives scaleFactor 0.9 and alpha 0.5 + (0.05/0.15)*0.5 ≈
                // 0.67. Position 0.5 gives max(0.85, 0.5) = 0.85 and alpha 0.5. The margins are
                // half the space the shrink frees: 7.5 % of each side at scale 0.85.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                
                if (position < 0) {
                    // The shift pulls a shrunken page back towards the centre so the gap between
                    // pages stays small.
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }
                
                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                
                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +  (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

	/**
	 * Builds the pager once the data are loaded. The adapter, the page limit, the transformer and
	 * the page indicator are set the same way in RecargarPaginas.
	 */
	void CargarPaginas() {
		clsGlobal.GuardarLog("En CargarPaginas()");
	    // Stores the pager in the static oMiViewPager; until this runs, onNewIntent only shows a
	    // "still loading" toast.
	    oMiViewPager = (clsMiViewPager)findViewById(R.id.pager);
	    oPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
	    oMiViewPager.setAdapter(oPagerAdapter);
	    // With the offscreen limit equal to the page count, every page fragment stays alive, not
	    // just the neighbours of the current page.
	    oMiViewPager.setOffscreenPageLimit(oDatos.cPaginas.size());
        if (Build.VERSION.SDK_INT >= 11) oMiViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		CrearPageIndicator();

		// If no page views are attached yet, a full reload is queued through the handler instead
		// of being run from here.
		if (oMiViewPager.getChildCount() == 0) {
			MostrarToastAbajo(getString(R.string.Global_Recargando));
			EnviarMensajeGUI("RecargarPaginas");
		}
	}

	/**
	 * Replaces the adapter so every page fragment is rebuilt with the current bEditando and the
	 * current page list. The shown page is kept, and the badges are restored afterwards.
	 */
	void RecargarPaginas() {
		clsGlobal.GuardarLogCargaInicial("RecargarPaginas 1");
	    // The page index is read before the adapter changes, because setting a new adapter resets
	    // the current item.
	    int iPaginaActual = oMiViewPager.getCurrentItem();
	    bCambiandoTamanoACelda = false;
		clsGlobal.GuardarLogCargaInicial("RecargarPaginas 2");
	    // A new adapter instance is needed; the old fragments would otherwise keep showing the
	    // mode they were built with.
	    oPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		clsGlobal.GuardarLogCargaInicial("RecargarPaginas 3");
	    oMiViewPager.setAdapter(oPagerAdapter);
		clsGlobal.GuardarLogCargaInicial("RecargarPaginas 4");
	    oMiViewPager.setOffscreenPageLimit(oDatos.cPaginas.size());
		clsGlobal.GuardarLogCargaInicial("RecargarPaginas 5");
        if (Build.VERSION.SDK_INT >= 11) oMiViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		clsGlobal.GuardarLogCargaInicial("RecargarPaginas 6");
		CrearPageIndicator();
		clsGlobal.GuardarLogCargaInicial("RecargarPaginas 7");
	    // Restores the page that was shown. If pages were removed, the pager keeps the index
	    // within the new range.
	    oMiViewPager.setCurrentItem(iPaginaActual);
		clsGlobal.GuardarLogCargaInicial("RecargarPaginas 8");
		// The rebuilt cells start without notification badges, so the stored badges are queued
		// again.
		LeerNotificacionesActivas();
		clsGlobal.GuardarLogCargaInicial("RecargarPaginas 9");

		// The first time edit mode is entered, the edit tutorial opens and the method returns, so
		// the notification-listener reminder below is skipped on that reload.
		if (bEditando) {
	        boolean bSeHaMostradoAprendizaje2 = clsGlobalSharedPreferences.ObtenerValor(this, "bSeHaMostradoAprendizaje2", false);
	        clsGlobal.GuardarLog("bSeHaMostradoAprendizaje2=" + bSeHaMostradoAprendizaje2);
	        if (bSeHaMostradoAprendizaje2==false) {
	    		clsGlobal.GuardarLog("Mostrando aprendizaje 2");
		    	clsAprendizaje.iLayout = R.layout.layout_aprendizaje_2;
		    	clsAprendizaje.sNombreEnPreferencias = "bSeHaMostradoAprendizaje2";
		        Intent oIntent = new Intent(this, clsAprendizaje.class);
		        startActivity(oIntent);
		        return;
	        }
		}
		
		// Si estamos editando en Jelly Bean, pero sin Notification Listeners, se lo recordamos al Usuario
        if (bEditando && oDatos.oPreferencias.iVersionDeAndroid >= 18 && EsEstaAppUnNotificationListener()==false) {
        	ConfirmarParEstablecerEstaAppComoNotificationListener();
        }
	}

	/**
	 * Reads every row of tbNotificaciones and queues one "AñadirNotificacionAElemento" message per
	 * package. The badges are therefore applied later by the handler, not before this method
	 * returns.
	 */
	void LeerNotificacionesActivas() {
		clsGlobal.GuardarLogNotificaciones("\n\n\n");
		clsGlobal.GuardarLogNotificaciones("LeerNotificacionesActivas 1");
		clsBaseDeDatos db = new clsBaseDeDatos(this);
		// A null cursor skips both the reading and the closing below.
		Cursor c = db.ObtenerQuery("SELECT * FROM tbNotificaciones");
		if (c != null) {
			if (c.getCount()==0) {
				clsGlobal.GuardarLogNotificaciones("LeerNotificacionesActivas no hay");
				c.close();
				db.close();
			}
			else {
				clsGlobal.GuardarLogNotificaciones("LeerNotificacionesActivas 1");
		        c.moveToFirst();
			    do {
			    	try {
			    		// Column 0 holds the package name; a row that fails to read is logged and
			    		// skipped, and the rest are still read.
			    		String sPaquete = c.getString(0);
				    	clsGlobal.GuardarLogNotificaciones(sPaquete);
				    	// Each message reaches MostrarOcultarNotificacionAElemento, which inserts
				    	// the package into the same table again before updating the cells.
				    	EnviarMensajeGUI("AñadirNotificacionAElemento", sPaquete);
			    	}
			    	catch(Exception e) {clsGlobal.GuardarLogNotificaciones("Error leyendo notificacion");}
			    }
			    while(c.moveToNext());

				c.close();
				db.close();
				clsGlobal.GuardarLogNotificaciones("LeerNotificacionesActivas fin");
			}
		}
	}

	/**
	 * Attaches the page indicator to the pager and sets its visibility. With a single page the
	 * indicator is hidden and no page listener is attached.
	 */
	void CrearPageIndicator() {
		oIndicadorDePagina = (clsIndicadorDePagina)findViewById(R.id.page_indicator);
		oIndicadorDePagina.setViewPager(oMiViewPager);
	    oIndicadorDePagina.notifyDataSetChanged();
	    if (oPagerAdapter.getCount()==1) {
		    oIndicadorDePagina.setVisibility(View.GONE);
	    }
	    else {
	    	if (oDatos.oPreferencias.bMostrarPageIndicator) {
		    	oIndicadorDePagina.setVisibility(View.VISIBLE);
	    	} else {
	    		oIndicadorDePagina.setVisibility(View.GONE);
	    	}
	    	
	        // When editing without multi-screen, the indicator is hidden whatever the preference
	        // says.
	        if (bEditando && oDatos.oPreferencias.bPermitirEdicionMultipantalla==false) {
			    oIndicadorDePagina.setVisibility(View.GONE);
	        }
	        
	        // The listener is set on the indicator, which passes page changes on from the pager it
	        // is attached to.
	        oIndicadorDePagina.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
	        	@Override
	        	public void onPageSelected(int position) {
	        		clsGlobal.GuardarLog("onPageSelected (" + position + ")");
	        		if(clsServicio.oContextoActual != oContextoActual) {
	        			clsGlobal.GuardarLog("Este contexto no es el que está registrado en el servicio. Finalizamos esta instancia");
	        	    	clsGlobal.GuardarLogException("Este contexto no es el que está registrado en el servicio. Finalizamos esta instancia\n\n\n\n\n\n");
	            		MostrarToast(getString(R.string.RelanzandoNuevaInstancia));
	            		finish();
	            	}
	        		
	        		else {
			        	if(oDatos.oPreferencias.bMoverVistasConAnimacion) {
			        		// Pages are numbered from 1 while pager positions start at 0, hence
			        		// position+1. The four cell animations restart on the page that just
			        		// came into view.
			        		clsPagina oPagina = oDatos.ObtenerPagina(position+1); 
			        		if(oPagina!=null) {
				        		oPagina.IniciarAnimacionDeNotificaciones(clsPrincipal.this);
				        		oPagina.IniciarAnimacionDeLlamadasPerdidas(clsPrincipal.this);
				        		oPagina.IniciarAnimacionDeMensajesRecibidos(clsPrincipal.this);
				        		oPagina.IniciarAnimacionDePocaBateria(clsPrincipal.this);
			        		}
			        	}
	        		}
	        	}
	        });
		}
    }
	
    /**
     * Whole days since the first install; integer division drops the remainder, so 1.9 days gives
     * 1. Returns -1 when the package information cannot be read.
     */
    private int ObtenerDiasDeUso_Ori() {
    	int iDiasDeUso;
    	try {
	    	PackageManager manager = this.getPackageManager();
	    	PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
    		long lMomentoPrimeraInstalacion = info.firstInstallTime;
    		iDiasDeUso = (int)((System.currentTimeMillis() - lMomentoPrimeraInstalacion) / 1000 / 60 / 60 / 24);
	    	clsGlobal.GuardarLog("ObtenerDiasDeUso: " + iDiasDeUso);
    	}
    	catch(Exception e) {
	    	clsGlobal.GuardarLog("ObtenerDiasDeUso: " + e.toString());
	    	iDiasDeUso = -1;
    	}
    	return iDiasDeUso;
	}

    /**
     * Same day count as ObtenerDiasDeUso_Ori, and also creates the "mil1" file in the app folder
     * on external storage when it is missing. The file does not change the returned value.
     */
    private int ObtenerDiasDeUso() {
    	int iDiasDeUso;
    	try {
	    	PackageManager manager = this.getPackageManager();
	    	PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
		    long lMomentoPrimeraInstalacion = info.firstInstallTime;
			iDiasDeUso = (int)((System.currentTimeMillis() - lMomentoPrimeraInstalacion) / 1000 / 60 / 60 / 24);
	    	clsGlobal.GuardarLog("ObtenerDiasDeUso: " + iDiasDeUso);
    	}
    	catch(Exception e) {
	    	clsGlobal.GuardarLog("ObtenerDiasDeUso: " + e.toString());
	    	iDiasDeUso = -1;
    	}

		// The path combines the external storage root with the app folder name from resources.
		String sFichero = Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion) + "/mil1";
    	if (clsGlobal.ExisteFichero(sFichero)==false) {
        	clsGlobal.GuardarLog("No existe fichero reinstalaciones");
	    	try{
	            File oFile = Environment.getExternalStorageDirectory();
	            clsGlobal.GuardarLog("a");
                // The file is written only when the storage root can be written. Otherwise, and on
                // any exception, the method just logs and still returns the day count.
                if (oFile.canWrite()) {
	    	        clsGlobal.GuardarLog("b");
			        File oFile1 = new File(sFichero);
		
			        // Opened in append mode; it writes "A1" followed by the current time in
			        // milliseconds.
			        FileWriter oFileWriter = new FileWriter(oFile1, true);
			        BufferedWriter outFile = new BufferedWriter(oFileWriter);
			        outFile.write("A1" + System.currentTimeMillis());
			        outFile.close();
			        
			        clsGlobal.GuardarLog("c");
                }
	        }
            catch (Exception e){
	        	clsGlobal.GuardarLog(e.toString());
	    	}
	    	clsGlobal.GuardarLog("d");
    	}
    	
    	return iDiasDeUso;
	}

	/* ------------------------- */
    /* Gestión de pantallas      */
    /* ------------------------- */
	void AnadirPagina() {
		// Asks whether the new screen goes before or after the current one. Item 0 of this list
		// means before and item 1 means after, matching the switch cases.
		String[] arrs =
			{ getString(R.string.Principal_AnadirPantallaAntes),
				getString(R.string.Principal_AnadirPantallaDespues) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.Principal_AnadirPantalla));
			// -1 opens the dialog with no item checked, so the first tap picks one.
			int selected = -1; // does not select anything
		builder.setSingleChoiceItems(arrs, selected, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int iPosicion) {
					// Page numbers are 1-based, so the pager index plus one is the number of the
					// current screen.
					int iPantallaActual = oMiViewPager.getCurrentItem() + 1;
					
					switch(iPosicion) {
						// Every page numbered at or above the current one moves up by one, then a
						// new page takes the current number. Example: three pages, current 2,
						// gives old pages 2 and 3 renumbered 3 and 4, and a new page 2 shown at
						// index 1.
						case 0: { // Añadir antes
							for(int i=oDatos.cPaginas.size()-1; i>=0; i--) {
								clsPagina oPagina = oDatos.cPaginas.get(i);
								if(oPagina.iPagina >= iPantallaActual) {
									oPagina.iPagina++;
								}
							}
							// CrearDirectorio makes the new page's folder before the page joins
							// the list; the list itself is not sorted.
							clsPagina oPagina = new clsPagina(iPantallaActual);
							oPagina.CrearDirectorio(clsPrincipal.this);
							oDatos.cPaginas.add(oPagina);
							
							RecargarPaginas();
	                        oMiViewPager.setCurrentItem(iPantallaActual - 1, true);
							break;
						}
						// Only pages strictly after the current one move up, then the new page
						// takes the current number plus one. Example: three pages, current 2,
						// gives old page 3 renumbered 4 and a new page 3 shown at index 2.
						case 1: {
							for(int i=oDatos.cPaginas.size()-1; i>=0; i--) {
								clsPagina oPagina = oDatos.cPaginas.get(i);
								if(oPagina.iPagina > iPantallaActual) {
									oPagina.iPagina++;
								}
							}
							clsPagina oPagina = new clsPagina(iPantallaActual+1);
							oPagina.CrearDirectorio(clsPrincipal.this);
							oDatos.cPaginas.add(oPagina);
							
							RecargarPaginas();
	                        oMiViewPager.setCurrentItem(iPantallaActual, true);
							break;
						}
					}
					// Both cases close the dialog after reloading the pages.
					dialog.cancel();
				}
			});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * A single remaining screen cannot be deleted; otherwise deletion waits for confirmation.
	 */
	void EliminarPagina() {
    	if(oDatos.cPaginas.size()==1)
    		MessageBox(getString(R.string.Principal_NoEsPosibleEliminarUltimaPantalla));
    	else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(getString(R.string.Principal_ConfirmarEliminarPantalla));
		    builder.setPositiveButton(getString(R.string.Global_Eliminar), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
					// The current screen is taken from the pager when the button is pressed, not
					// when the dialog opened.
					int iPantallaActual = oMiViewPager.getCurrentItem() + 1;
					clsPagina oPagina = oDatos.ObtenerPagina(iPantallaActual);
					oPagina.EliminarDirectorio();
					// The page's folder is deleted first, then the page is taken out of the list.
					oDatos.cPaginas.remove(oPagina);
					
					// Pages after the deleted one move down by one so numbering stays without
					// gaps. Example: four pages, delete page 2, gives old pages 3 and 4 renumbered
					// 2 and 3.
					for(int i=0; i<oDatos.cPaginas.size(); i++) {
						clsPagina oPagina1 = oDatos.cPaginas.get(i);
						if(oPagina1.iPagina >= iPantallaActual) {
							oPagina1.iPagina--;
						}
					}
					
					RecargarPaginas();
		        }
		    });
		    builder.setNegativeButton(getString(R.string.Global_Cancelar), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.cancel();
		        }
		    });
	
		    Dialog d = builder.create();
		    d.show();
    	}
		
	}

	/**
	 * onActivityResult restarts the activity when this screen closes, whatever result it returns.
	 */
	void AbrirConfiguracion() {
        Intent oIntent = new Intent(this, clsConfiguracion.class);
        startActivityForResult(oIntent, ACTIVITY_RESULT_CONFIGURACION);
	}

	/**
	 * Opens the system settings screen; no result comes back to this activity.
	 */
	void AbrirConfiguracionAndroid() {
        startActivity(new Intent(Settings.ACTION_SETTINGS));
	}

	/**
	 * Two request codes are handled: the configuration screen, with any result, and the edit-mode
	 * question, which needs RESULT_OK.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This instance finishes before its replacement is started, and the replacement starts in
        // edit mode with the configuration read again.
        if(requestCode == ACTIVITY_RESULT_CONFIGURACION){
			// reiniciamos la app para que se apliquen de nuevo los datos
        	clsGlobal.GuardarLog("Se ha modificado algo de la configuración. Reiniciamos en modo edición");
            finish();
            try {
                Intent oIntent = new Intent(this, clsPrincipal.class);
                // CLEAR_TOP with NEW_TASK starts a fresh clsPrincipal, and the extra tells its
                // onCreate to open in edit mode.
                oIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                oIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle oBundle = new Bundle();
                oBundle.putBoolean("bReinciarEnModoEdicion", true);
                oIntent.putExtras(oBundle);
                startActivity(oIntent);
            } catch(Exception e) {
               clsGlobal.GuardarLog(e.toString());
               MostrarToast(e.toString());
            }
        }
        
        else if(resultCode == RESULT_OK && requestCode == ACTIVITY_RESULT_PREGUNTAR_POR_MODO_EDICION) {
        	// Paging while editing is allowed only when multi-screen editing is enabled.
        	bEditando = true;
        	if(oDatos.oPreferencias.bPermitirEdicionMultipantalla==false) {
        		oMiViewPager.bPermitirPaginado = false;
        	}
        	else { 
        		oMiViewPager.bPermitirPaginado = true;
        	}
			
		    // MostrarToastCorto posts to the main looper, so calling it from this thread works.
		    new Thread() {
		    	public void run() {
					MostrarToastCorto(getString(R.string.Global_EntrandoEnModoEdicion));
		        }
		    }.start();
		    
		    // The reload is queued 500 ms later through the handler, which runs it on the UI
		    // thread.
		    new Thread() { 
		    	public void run() {
		    		try { Thread.sleep(500); } catch (InterruptedException e) { }
					EnviarMensajeGUI("RecargarPaginas");
		    	}
		    }.start();
        }
    }

    /**
     * Leaves edit mode: saves right away on the UI thread, then 500 ms later queues a rebuild
     * followed by "FinDeSalvar". bSalvando stays true until the handler reaches that last message.
     */
    private void FinalizarEdicion() {
        bEditando = false;
		bSalvando = true;
		oMiViewPager.bPermitirPaginado = true;
    	clsGlobal.GuardarLog("Antes de SalvarDatos");
        // SalvarDatos runs on the UI thread, so the screen waits until the save returns.
        oDatos.SalvarDatos();
    	clsGlobal.GuardarLog("Datos salvados");

	    new Thread() { public void run() { MostrarToast(getString(R.string.Global_Salvando)); }}.start();
	    // The two messages are sent in this order, so the handler rebuilds the pages before
	    // clearing bSalvando.
	    new Thread() { public void run() {
	    	try { Thread.sleep(500); } catch (InterruptedException e) { }
			EnviarMensajeGUI("RecargarPaginas");
        	EnviarMensajeGUI("FinDeSalvar");
        }}.start();
	}
	
    /**
     * Counts missed calls that are still unread and writes the total into every missed-call cell.
     * Zero shows an empty label.
     */
    public void LeerNumeroLlamadasPerdidas_Ori() {
    	clsGlobal.GuardarLog("LeerNumeroLlamadasPerdidas 1");
        
		oDatos.iLlamadasPerdidas = 0;
        try {
            // Type 3 is the call log's missed-call type.
            final String sSelection = "type == ? ";
            final String[] arrsSelectionArgs = { "3" };
            Cursor oCursor = this.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, sSelection, arrsSelectionArgs, null);
            clsGlobal.GuardarLog("Analizando llamadas...");
            while (oCursor.moveToNext()) {
                // From API 14 on, a missed call counts when IS_READ is 0; on older versions, when
                // the NEW column is 1.
                if (Build.VERSION.SDK_INT >= 14) {
                	if(oCursor.getInt(oCursor.getColumnIndex(CallLog.Calls.IS_READ))==0) {
                		oDatos.iLlamadasPerdidas++;
                	}
                }
                else {
	                int missedCallsCount = oCursor.getInt(oCursor.getColumnIndex(android.provider.CallLog.Calls.NEW));
	                if(missedCallsCount == 1) {
	                	oDatos.iLlamadasPerdidas++;
	                }
                }
            }
            oCursor.close();
        }
        catch(Exception e) {
        	clsGlobal.GuardarLog("Error: " + e.toString());
            MostrarToast(e.toString());
        }
        clsGlobal.GuardarLog("Nº = " + oDatos.iLlamadasPerdidas);
        
    	// Zero becomes an empty string, so the cell shows no number instead of "0".
    	String sLlamadasPerdidas = (oDatos.iLlamadasPerdidas == 0) ? "" : ("" + oDatos.iLlamadasPerdidas);
        
		for(clsPagina oPagina : oDatos.cPaginas) {
			for (clsCelda oCelda : oPagina.cCeldas) {
				if (oCelda.iAccion == clsDatos.iACCION_MOSTRAR_LLAMADAS_PERDIDAS) {
			        try {
			        	if(oCelda.layoutCelda==null) {
			    	    	clsGlobal.GuardarLog("Missed call: Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + " layoutCelda==null");
				    		if(oDatos.oPreferencias.bModoDebug) {
			        			MostrarToast("Missed call:\n  Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + " layoutCelda==null");
				    		}
			        	}
			        	else {
							TextView lblTexto = (TextView)oCelda.layoutCelda.findViewWithTag("Texto");
							if(lblTexto!=null) {
								lblTexto.setText(sLlamadasPerdidas);
							}
			        	}
			        }
			        
			        catch(Exception e) {
			        	clsGlobal.GuardarLog("Missed call: Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + ": " + e.toString());
			            MostrarToast("Missed call:\nScreen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + ":\n" + e.toString());
			        }
				}
			}
		}	
		
    	clsGlobal.GuardarLog("LeerNumeroLlamadasPerdidas fin");
    }

	/**
	 * Counts unread missed calls among the most recent ones inside the configured day window, then
	 * writes the total into each missed-call cell. Without call-log permission, only a toast is
	 * shown and the count stays 0.
	 */
	public void LeerNumeroLlamadasPerdidas() {
    	clsGlobal.GuardarLog("LeerNumeroLlamadasPerdidas 1");
		oDatos.iLlamadasPerdidas = 0;

		if (clsGlobalPermisos.TienePermisoDeListadosDeLlamadas(this)==false) {
			MostrarToast(getString(R.string.PermisosPrincipalesNoConcedidos) + "\n" + getString(R.string.Telefono));
		}
		else {
			// The (long) cast makes the whole product a long. In int arithmetic, 25 days × 86 400
			// 000 ms would already go past Integer.MAX_VALUE. Example: 7 days gives lFechaTope =
			// now − 604 800 000.
			long lFechaTope = System.currentTimeMillis() - (oDatos.oPreferencias.iMaxDiasMostrarLlamadasPerdidas * (long)24*60*60*1000);
			int iMaxRegistros = 30;
	        final String sSelection = "type == ? AND date >= ?";
	        final String[] arrsSelectionArgs = { "3", "" + lFechaTope };
	        // The sort string carries "LIMIT 30", so at most the 30 newest missed calls in the
	        // window are read.
	        final String sSort = CallLog.Calls.DATE + " DESC LIMIT " + iMaxRegistros;
			
			Cursor oCursor = null;
			// A SecurityException leaves the cursor null. The count then stays 0 and the cells are
			// cleared.
			try { oCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, sSelection, arrsSelectionArgs, sSort); }
			catch(SecurityException e) { // cuando no tienes policy-access-to-call-logs
				clsGlobal.GuardarLog(e.toString());
			}
	        clsGlobal.GuardarLog("LeerNumeroLlamadasPerdidas 2");
			
	    	if(oCursor != null) {
		        int iNueva;
		        while (oCursor.moveToNext()) {
		            // IS_READ equal to 1 means already seen; any other value counts as new. Before
		            // API 14 the NEW column is used directly.
		            if (Build.VERSION.SDK_INT >= 14) {
		            	iNueva = (oCursor.getInt(oCursor.getColumnIndex(android.provider.CallLog.Calls.IS_READ))==1) ? 0 : 1;
		            }
		            else {
		            	iNueva = oCursor.getInt(oCursor.getColumnIndex(android.provider.CallLog.Calls.NEW));
		            }
		            if(iNueva == 1) {
		            	oDatos.iLlamadasPerdidas++;
		            }
		        }
		        
		        oCursor.close();
	    	}
		
	        clsGlobal.GuardarLog("Nº = " + oDatos.iLlamadasPerdidas);

	        // Example: four unread calls among the thirty read give "4"; none gives an empty
	        // label.
	        String sLlamadasPerdidas = (oDatos.iLlamadasPerdidas == 0) ? "" : ("" + oDatos.iLlamadasPerdidas);
	        
	    	for(clsPagina oPagina : oDatos.cPaginas) {
	    		for (clsCelda oCelda : oPagina.cCeldas) {
					if (oCelda.iAccion == clsDatos.iACCION_MOSTRAR_LLAMADAS_PERDIDAS) {
				        try {
				        	if(oCelda.layoutCelda==null) {
				    	    	clsGlobal.GuardarLog("Missed call: Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + " layoutCelda==null");
					    		if(oDatos.oPreferencias.bModoDebug) {
				        			MostrarToast("Missed call:\n  Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + " layoutCelda==null");
					    		}
				        	}
				        	else {
				        		TextView lblTexto = (TextView)oCelda.layoutCelda.findViewWithTag("Texto");
								if(lblTexto!=null) {
									lblTexto.setText(sLlamadasPerdidas);
								}
				        	}
				        }
				        
				        catch(Exception e) {
				        	clsGlobal.GuardarLog("Missed call: Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + ": " + e.toString());
				            MostrarToast("Missed call:\nScreen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + ":\n" + e.toString());
				        }
					}
				}
			}	
			
	    	clsGlobal.GuardarLog("LeerNumeroLlamadasPerdidas fin");
		}
    }

    /**
     * Counts unread inbox SMS and writes the total into every SMS cell. It is skipped while oDatos
     * is null, for example in onResume before loading ends.
     */
    public void LeerNumeroSmsNuevos() {
        if(oDatos != null) {
    		// Starts at -1, so a failed query leaves -1, which the cells then show as "-1", since
    		// only 0 becomes empty.
    		oDatos.iSmsNuevos = -1;
            try {
                // A single count(_id) row over the inbox with read=0 gives the unread total.
                Cursor oCursor = this.getContentResolver().query( Uri.parse("content://sms/inbox"), new String[] { "count(_id)" }, "read=0", null, null);
                oCursor.moveToFirst();
        		oDatos.iSmsNuevos = oCursor.getInt(0);
                oCursor.close();
            }
            
            catch(Exception e) {
        		clsGlobal.GuardarLog("Error leyendo el número de SMS nuevos: " + e.toString());
                MostrarToast(e.toString());
            }
        		
        	clsGlobal.GuardarLog("LeerNumeroSmsNuevos a " + oDatos.iSmsNuevos);
        		
        	String sSmsNuevos = (oDatos.iSmsNuevos == 0) ? "" : ("" + oDatos.iSmsNuevos);
        	
	    	for(clsPagina oPagina : oDatos.cPaginas) {
	    		for (clsCelda oCelda : oPagina.cCeldas) {
					if (oCelda.iAccion == clsDatos.iACCION_MOSTRAR_SMS) {
				    	clsGlobal.GuardarLog("LeerNumeroSmsNuevos Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda);
				        try {
				        	if(oCelda.layoutCelda==null) {
				    	    	clsGlobal.GuardarLog("SMS counter: Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + " layoutCelda==null");
					    		if(oDatos.oPreferencias.bModoDebug) {
				        			MostrarToast("SMS counter:\n  Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + " layoutCelda==null");
					    		}
				        	}
				        	else {
				        		TextView lblTexto = (TextView)oCelda.layoutCelda.findViewWithTag("Texto");
								if(lblTexto!=null) {
									lblTexto.setText(sSmsNuevos);
								}
								
								// Any non-empty count also shakes the cell with the vibracion
								// animation when animations are enabled.
								if(sSmsNuevos.length() > 0) {
									if(oDatos.oPreferencias.bMoverVistasConAnimacion) {
						                Animation oAnimation = AnimationUtils.loadAnimation(this, R.anim.vibracion);
										oCelda.layoutCelda.startAnimation(oAnimation);
									}
								}
				        	}
				        }
				        
				        catch(Exception e) {
				        	clsGlobal.GuardarLog("SMS counter: Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + ": " + e.toString());
				            MostrarToast("SMS counter:\nScreen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + ":\n" + e.toString());
				        }
					}
				}
			}	
			
	    	clsGlobal.GuardarLog("LeerNumeroSmsNuevos fin");
        }
    }

	/* -------------- */
    /* BackUp general */
    /* -------------- */
	void CrearCopiaDeSeguridad() {
    	// Copiamos el fichero de BD
    	String sCaminoOrigen = Environment.getDataDirectory() + "/data/" + getPackageName() + "/databases/dbMegaIconLauncher";
		// Copies the database file to BackUp on external storage, then each page's folder to
		// BackUp/Screen<sId>. A failed database copy stops the backup at once.
		String sCaminoDestino = Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion) + "/BackUp/dbMegaIconLauncher.db";
    	boolean rc = clsGlobal.CopiarFichero(sCaminoOrigen, sCaminoDestino);
    	if(rc==false) {
    		MessageBox(clsGlobal.sError);
    	}
    	
    	else {
    		// Copiamos los directorios y ficheros de las pantallas personalizadas
        	for(clsPagina oPagina : oDatos.cPaginas) {
    	    	sCaminoOrigen = oPagina.sPath;
    			sCaminoDestino = Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion) + "/BackUp/Screen" + oPagina.sId;
    	    	// One failed page is enough to withhold the success message
    	    	if(clsGlobal.CopiarDirectorio(sCaminoOrigen, sCaminoDestino)==false) {
    	    		rc = false;
    	    		MessageBox(clsGlobal.sError);
    	    	}
        	}
    		// The success message appears only if the database and every page folder were copied.
    		if(rc==true) {
    			MessageBox(getString(R.string.Global_BackUpOk));
    		}
    	}
    }

	/**
	 * Asks before restoring; the message shows the backup folder path.
	 */
	void PreguntarPorRestaurarCopiaDeSeguridad()
	{
        String sCaminoOrigen = Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion) + "/BackUp/";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String sAux = String.format(getString(R.string.Global_PreguntarParaRestaurar), sCaminoOrigen);
        builder.setMessage(sAux);
        builder.setPositiveButton(getString(R.string.Global_Restaurar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
        		RestaurarCopiaDeSeguridad();
            }
        });
        builder.setNegativeButton(getString(R.string.Global_Cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        Dialog d = builder.create();
        d.show();
	}

	/**
	 * Copies the database back first. If that fails, nothing else is restored.
	 */
	void RestaurarCopiaDeSeguridad() {
        clsGlobal.GuardarLog("RestaurarCopiaDeSeguridad 1");
        
		// Source and target are the reverse of CrearCopiaDeSeguridad's database copy.
		String sCaminoOrigen = Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion) + "/BackUp/dbMegaIconLauncher.db";
		String sCaminoDestino = Environment.getDataDirectory() + "/data/" + getPackageName() + "/databases/dbMegaIconLauncher";
		boolean rc = clsGlobal.CopiarFichero(sCaminoOrigen, sCaminoDestino);
        if(rc==false) {
        	clsGlobal.GuardarLog(clsGlobal.sError);
    	    MessageBox(clsGlobal.sError);
    	}
        
        else {
            clsGlobal.GuardarLog("RestaurarCopiaDeSeguridad 2");
        	
			sCaminoOrigen = Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion) + "/BackUp/";
			sCaminoDestino = Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion) + "/";
			// Copiamos todo lo de la carpeta de BackUp excepto el fichero de BD
			File fileOrigen = new File(sCaminoOrigen);
			boolean bHaHabidoAlgunError = false;
			// Every entry in BackUp except the database file is copied into the app folder under
			// the same name, so each Screen<sId> backup comes back as a folder of the same name.
			String[] arrCarpetas = fileOrigen.list();
			for (int i = 0; i < arrCarpetas.length; i++) {
				// The comparison ignores case, so the database file is skipped whatever the case
				// of its name.
				if (arrCarpetas[i].equalsIgnoreCase("dbMegaIconLauncher.db")==false) {
					clsGlobal.GuardarLog("Copiando " + sCaminoOrigen + arrCarpetas[i] + "-->" + sCaminoDestino + arrCarpetas[i]);
		        	rc = clsGlobal.CopiarDirectorio(sCaminoOrigen + arrCarpetas[i], sCaminoDestino + arrCarpetas[i]);
					if(rc==false) {
						clsGlobal.GuardarLog(clsGlobal.sError);
						MessageBox(clsGlobal.sError + "\n" + sCaminoOrigen + arrCarpetas[i]);
						bHaHabidoAlgunError = true;
					}
				}
			}

            clsGlobal.GuardarLog("RestaurarCopiaDeSeguridad 3");
            
	        // Set even when some folders failed, so the next launch drops the data held in memory
	        // and reads the restored database.
	        clsGlobalSharedPreferences.GuardarValor(this, "bForzarRelecturaDeDatos", true);

            clsGlobal.GuardarLog("RestaurarCopiaDeSeguridad 4");

			// The activity restarts only when every copy worked. After an error the dialogs stay
			// open and the old data remain on screen.
			if(bHaHabidoAlgunError==false) {
                clsGlobal.GuardarLog("RestaurarCopiaDeSeguridad 5");
    			MostrarToastAbajo(getString(R.string.Global_RestauracionTerminada));
                finish();

		        try {
		            Intent intent = new Intent(this, clsPrincipal.class);
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            startActivity(intent);
		        } catch(Exception e) { MostrarToast(e.toString());}
			}

			clsGlobal.GuardarLog("RestaurarCopiaDeSeguridad fin");
		}
	}

	/**
	 * Copies the given file over the app database and deletes the source only after a successful
	 * copy. The result is the copy's failure or the deletion's result.
	 */
	boolean RecuperarBDTrasReinstalacion(String sCaminoOrigen) {
        clsGlobal.GuardarLog("RecuperarBDTrasReinstalacion '" + sCaminoOrigen + "'");

		String sCaminoDestino = Environment.getDataDirectory() + "/data/" + getPackageName() + "/databases/dbMegaIconLauncher";
		boolean rc = clsGlobal.CopiarFichero(sCaminoOrigen, sCaminoDestino);
        if(rc==false) {
    	    MessageBox(clsGlobal.sError);
    	}
        else {
        	rc = clsGlobal.EliminarFichero(sCaminoOrigen);
        }
		return rc;
	}

	/* ---------------- */
    /* Funciones varias */
    /* ---------------- */
	void AbrirTracker()
	{
		// primero intentaremos lanzar la app de tracker
		Intent oIntent = this.getPackageManager().getLaunchIntentForPackage("ixvalio.gps.tracker");
		// A launch intent exists only when the tracker package is installed; otherwise the
		// promotional screen opens.
		if(oIntent!=null) {
            startActivity(oIntent);
		}
		else {
			Intent oIntent1 = new Intent(this, clsPubliTracker.class);
	        startActivity(oIntent1);	        
		}
	}

	/**
	 * Opened from the menu item and also from PrepararMenu each time the menu opens in edit mode
	 * while this app is not the default home.
	 */
	void AbrirAvisoNoEsLauncherPorDefecto() {
        clsGlobal.GuardarLog("AbrirAvisoNoEsLauncherPorDefecto 1");
		Intent oIntent = new Intent(this, clsAvisoNoEsLauncherPorDefecto.class);
		startActivity(oIntent);
        clsGlobal.GuardarLog("AbrirAvisoNoEsLauncherPorDefecto fin");
	}

	void MostrarAyuda()
	{
	    // Help from the menu does not restart the activity, allows back on any page, and shows the
	    // EULA on its last page. This is the opposite of the intro shown from onCreate.
	    clsIntroduccionFlipper.bReiniciarAlTerminar = false;
	    clsIntroduccionFlipper.bBotonAtrasSoloEnPantallaFinal = false;
	    clsIntroduccionFlipper.bMostrarEulaEnUltimaPantalla = true;
        Intent oIntent = new Intent(this, clsIntroduccionFlipper.class);
        startActivity(oIntent);
	}

	/**
	 * Confirming exit stops the service, gives up the default-home role, sends HOME so the system
	 * chooser appears, and finishes.
	 */
	void PreguntarParaSalirDeLaApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getString(R.string.PreguntarParaSalir));
	    builder.setPositiveButton(getString(R.string.SalirDeLaApp), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
		        clsGlobal.GuardarLog("Terminando servicio...");
				// The service is stopped first so it does not keep running after the launcher is
				// left.
				stopService(new Intent(getApplicationContext(), clsServicio.class));

	    		clsGlobal.GuardarLog("Quitando preferencias del paquete..." );
				PackageManager pm = getPackageManager();
				pm.clearPackagePreferredActivities(getPackageName());

				Intent oIntent = new Intent(Intent.ACTION_MAIN);
				oIntent.addCategory(Intent.CATEGORY_HOME);
				startActivity(oIntent);
		        clsGlobal.GuardarLog("Finish()");
		        
				finish();
	        }
	    });
	    builder.setNegativeButton(getString(R.string.Global_Atras), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	        }
	    });

	    Dialog d = builder.create();
	    d.show();
	}
	
    /**
     * Blinks the first cell whose iCelda matches, searching every page, and only when animations
     * are enabled.
     */
    private void ParpadearCelda(final int iCelda) {
    	if (oDatos.oPreferencias.bMoverVistasConAnimacion) {
			// The shared fade is made to last 500 ms before it starts.
			oAlphaAnimation.setDuration(500);
			for (clsPagina oPagina : oDatos.cPaginas) {
				for (clsCelda oCelda : oPagina.cCeldas) {
					if (oCelda.iCelda == iCelda) {
						if(oCelda.layoutCelda != null) {
							oCelda.layoutCelda.startAnimation(oAlphaAnimation);
						}
						// Returns after the first match even when that cell has no layout, so at
						// most one cell blinks.
						return;
					}
				}
			}
        }
	}
    
	/* --------------------- */
    /* Listeners de botones  */
    /* --------------------- */
	View.OnClickListener onllLlamadaEnCurso = new View.OnClickListener() {
		// Tapping the banner hides it when the call has already ended; otherwise it tries to hang
		// up.
		@Override
		public void onClick(View v) {
			v.startAnimation(oAlphaAnimation);
			if(clsGlobal.HayLLamadaEnCurso(clsPrincipal.this)==false) {
				llLlamadaEnCurso.setVisibility(View.GONE);
			}
			else {
		    	clsGlobal.GuardarLog("Colgando llamada...");
		        MostrarToast(getString(R.string.Global_TerminandoLlamada));
		        try {
			        TelecomManager telephonyService = (TelecomManager)clsPrincipal.this.getSystemService(Context.TELECOM_SERVICE);
			        // A false result means nothing was ended and only a toast appears. Exceptions
			        // go to a dialog posted to the UI thread.
			        boolean rc = telephonyService.endCall();
			        if(rc==false) {
			            MostrarToast(getString(R.string.Global_ErrorTerminandoLlamada));
			        }
			        else {
				        clsGlobal.GuardarLog("Llamada colgada");
			        }
		        }
		        catch(Exception e) {
		        	MessageBoxDesdeTarea(getString(R.string.Global_ErrorTerminandoLlamada) + "\n" + e.toString());
		        }
			}
		}
	};

	View.OnClickListener onimgviewMostrarMenu = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
        	if (oDatos.oPreferencias.bMoverVistasConAnimacion) {
				v.startAnimation(oAlphaAnimation);
        	}
			// The menu button toggles the menu: when it is hidden, the items are prepared and the
			// menu slides in; otherwise it fades out.
			if(llMenuPrincipalContenedor.getVisibility()==View.GONE) {
				PrepararMenu();
				MostrarMenuPrincipal(); 
			}
			else {
				OcultarMenuPrincipal();
			}
		}
	};

	/**
	 * Handles every menu item. The menu closes first, then the item's tag string picks the action.
	 */
	View.OnClickListener onclickItemMenuPrincipal = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.startAnimation(oAlphaAnimation);
			OcultarMenuPrincipal();
			
			// Tags come from the menu layout; a tag that matches no branch below shows a toast
			// naming it.
			String s = (String)v.getTag();
			
			// Edit mode starts only after the question screen returns RESULT_OK to
			// onActivityResult.
			if(s.equals("mnuIniciarEdicion")) {
	            Intent oIntent = new Intent(clsPrincipal.this, clsPreguntarPorModoEdicion.class);
	            startActivityForResult(oIntent, ACTIVITY_RESULT_PREGUNTAR_POR_MODO_EDICION);
			}
			else if(s.equals("mnuFinalizarEdicion")) {
				FinalizarEdicion();
			}
			else if(s.equals("mnuAnadirPantalla")) {
				AnadirPagina();
			}
			else if(s.equals("mnuEliminarPantalla")) {
				EliminarPagina();
			}
			
			else if(s.equals("mnuConfiguracion")) {
		    	AbrirConfiguracion();
			}
			
			else if(s.equals("mnuConfiguracionAndroid")) {
		    	AbrirConfiguracionAndroid();
			}
			
			else if(s.equals("mnuBackUp")) {
		    	CrearCopiaDeSeguridad();
			}
			
			else if(s.equals("mnuRestaurar")) {
		    	PreguntarPorRestaurarCopiaDeSeguridad();
			}
			
			else if(s.equals("mnuTracker")) {
				AbrirTracker();
			}
			
			else if(s.equals("mnuAviso")) {
				AbrirAvisoNoEsLauncherPorDefecto();
			}
			
			else if(s.equals("mnuDiasDePrueba")) {
				AbrirVentanaDeCompraVersionPro();
			}
			
			else if(s.equals("mnuAyuda")) {
		    	MostrarAyuda();
			}
			
			else if(s.equals("mnuSalir")) {
				PreguntarParaSalirDeLaApp();
			}

			else {
		    	MostrarToast("Menu tag '" + s + "' not known");
			}
		}
	};

	/**
	 * The options-menu request toggles the custom menu instead of showing a system menu; returning
	 * false keeps the system menu from appearing.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		if(llMenuPrincipalContenedor.getVisibility()==View.GONE) {
			PrepararMenu();
			MostrarMenuPrincipal(); 
		}
		else {
			OcultarMenuPrincipal();
		}
		
		return false;
	}

	/* -------------------------- */
	/* Menú principal             */
	/* -------------------------- */
    private void PrepararMenu() {
    	// ocultamos todos
		for(int i=0; i<llMenuPrincipalElementos.getChildCount(); i++) {
			TextView oTextView = (TextView)llMenuPrincipalElementos.getChildAt(i);
			oTextView.setVisibility(View.GONE);
		}
		
		// Outside edit mode, only "start editing" is shown. In edit mode, the editing,
		// configuration, backup, tracker, help and exit items are shown, plus the default-launcher
		// warning and the trial item when they apply. A missing tag makes findViewWithTag return
		// null, and the resulting exception is reported as "Menu tag not found".
		try {
			if(bEditando == false) {
				View oIniciarEdicion = llMenuPrincipalElementos.findViewWithTag("mnuIniciarEdicion");
				oIniciarEdicion.setVisibility(View.VISIBLE);
			}
			else {
				llMenuPrincipalElementos.findViewWithTag("mnuFinalizarEdicion").setVisibility(View.VISIBLE);
				llMenuPrincipalElementos.findViewWithTag("mnuAnadirPantalla").setVisibility(View.VISIBLE);
				llMenuPrincipalElementos.findViewWithTag("mnuEliminarPantalla").setVisibility(View.VISIBLE);

				llMenuPrincipalElementos.findViewWithTag("mnuConfiguracion").setVisibility(View.VISIBLE);
				llMenuPrincipalElementos.findViewWithTag("mnuConfiguracionAndroid").setVisibility(View.VISIBLE);
				llMenuPrincipalElementos.findViewWithTag("mnuBackUp").setVisibility(View.VISIBLE);
				llMenuPrincipalElementos.findViewWithTag("mnuRestaurar").setVisibility(View.VISIBLE);

				llMenuPrincipalElementos.findViewWithTag("mnuTracker").setVisibility(View.VISIBLE);
				
				llMenuPrincipalElementos.findViewWithTag("mnuAyuda").setVisibility(View.VISIBLE);
				llMenuPrincipalElementos.findViewWithTag("mnuSalir").setVisibility(View.VISIBLE);

				// When this app is not the default home, the warning item is shown and its screen
				// also opens at once.
				if(isMyAppLauncherDefault()==false) {
					llMenuPrincipalElementos.findViewWithTag("mnuAviso").setVisibility(View.VISIBLE);
					AbrirAvisoNoEsLauncherPorDefecto();
				}
				
				if(oDatos.bEsPro==false) {
			    	TextView oTextView = (TextView)llMenuPrincipalElementos.findViewWithTag("mnuDiasDePrueba");
			    	// A 60-day trial: the days left are 60 minus the days since install. Example:
			    	// 55 days gives 5, shown in red; 40 days gives 20, shown in green.
			    	int iAux = 60 - ObtenerDiasDeUso();
			    	oTextView.setText(getString(R.string.DiasDePrueba) + ": " + iAux);
			    	if(iAux < 7) {
			    		oTextView.setTextColor(Color.RED);
			    	}
			    	else {
			    		oTextView.setTextColor(0xff33cc00);
			    	}
			    	oTextView.setVisibility(View.VISIBLE);
					MostrarOcultarAvisoDeDiasDePrueba();
				}
			}
		}
		catch(Exception e) {
	    	clsGlobal.GuardarLog("Menu tag not found\n" + e.toString());
            MostrarToast("Menu tag not found\n" + e.toString());
		}
    }

	/**
	 * Converts dp to pixels and rounds to the nearest whole pixel. Example: density 0.75 and 10 dp
	 * give 7.5 + 0.5 = 8.
	 */
	private int ConvertirDPenPX(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = (int) (dp * displayMetrics.density + 0.5);
		return px;
	}

	/**
	 * Slides the menu in from below. A stale instance finishes instead of showing it.
	 */
	private void MostrarMenuPrincipal() {
    	clsGlobal.GuardarLog("MostrarMenuPrincipal 1");
    	
		if(clsServicio.oContextoActual != oContextoActual) {
			clsGlobal.GuardarLog("Este contexto no es el que está registrado en el servicio. Finalizamos esta instancia");
	    	clsGlobal.GuardarLogException("Este contexto no es el que está registrado en el servicio. Finalizamos esta instancia\n\n\n\n\n\n");
    		MostrarToast(getString(R.string.RelanzandoNuevaInstancia));
    		finish();
    	}
		else {
			ScrollView llMenuPrincipalScroll = (ScrollView)findViewById(R.id.llMenuPrincipalScroll);
			llMenuPrincipalScroll.scrollTo(0, 0);
			LinearLayout llMenuPrincipalTodo = (LinearLayout)findViewById(R.id.llMenuPrincipalTodo);
		
			clsGlobal.GuardarLog("MostrarMenuPrincipal 2");
			
			// The animation starts at the screen height minus the menu's own height and ends at 0,
			// so the menu rises from the bottom edge into place.
			int iAlto = clsGlobal.ObtenerAltoDePantalla(getWindowManager());
			TranslateAnimation oTranslateAnimation = new TranslateAnimation(0, 0, iAlto - llMenuPrincipalTodo.getHeight(), 0);
			oTranslateAnimation.setDuration(500);
			// Fill-after keeps the final position once the animation ends.
			oTranslateAnimation.setFillEnabled(true);
			oTranslateAnimation.setFillAfter(true);
			           
			oTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
	        	@Override public void onAnimationStart(Animation animation) { }
	        	@Override public void onAnimationRepeat(Animation animation) { }
	        	@Override public void onAnimationEnd(Animation animation) {
	        		clsGlobal.PermitirTouchable(clsPrincipal.this);
	        	}
			});
			
			// The container is made visible before the animation starts, so it shows at once even
			// when animations are off.
			llMenuPrincipalContenedor.setVisibility(View.VISIBLE);
			
			// Touch input is blocked only when the animation runs; the listener's onAnimationEnd
			// unblocks it.
			if (oDatos.oPreferencias.bMoverVistasConAnimacion) {clsGlobal.BloquearTouchable(this);
				llMenuPrincipalContenedor.startAnimation(oTranslateAnimation);
			}
			
	        clsGlobal.GuardarLog("MostrarMenuPrincipal fin");
		}
    }

    /**
     * Fades the menu out and hides it when the fade ends. Without animations it is hidden at once
     * and touch input is never blocked.
     */
    private void OcultarMenuPrincipal() {
    	clsGlobal.GuardarLog("OcultarMenuPrincipal 1");
    	
		Animation FadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_lento);
		FadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) { }
			@Override public void onAnimationRepeat(Animation animation) { }
			@Override public void onAnimationEnd(Animation animation) {
				clsGlobal.GuardarLog("clsPrincipal antes de handler");
				// Hiding the view and unblocking touch are posted as a runnable after the fade
				// instead of run inside onAnimationEnd itself.
				new Handler().post(new Runnable() {
		            @Override
		            public void run() {
		            	clsGlobal.GuardarLog("OcultarMenuPrincipal onAnimationEnd 1");
		            	llMenuPrincipalContenedor.setVisibility(View.GONE); 
		            	clsGlobal.PermitirTouchable(clsPrincipal.this);
		            	clsGlobal.GuardarLog("OcultarMenuPrincipal onAnimationEnd fin");
		            }});
			}
		});

		if (oDatos.oPreferencias.bMoverVistasConAnimacion) {clsGlobal.BloquearTouchable(this);
			llMenuPrincipalContenedor.startAnimation(FadeOut);
		}
		else {
        	llMenuPrincipalContenedor.setVisibility(View.GONE); 
		}
		
		clsGlobal.GuardarLog("OcultarMenuPrincipal fin");
	}
	
    /* --------------------- */
    /* Arranca el servicio   */
    /* --------------------- */
    public void ActivarServicio() {
        // Arranca el servicio
		if(clsServicio.bEjecutandose) {
			// The service's static bEjecutandose flag prevents a second start call.
			clsGlobal.GuardarLog("El servicio ya estaba ejecutándose");
		}
		else {
			try {
	            Intent servicio = new Intent(getApplicationContext(), clsServicio.class);
				ComponentName rc = startService(servicio);
		        // startService returns null when no matching service is found; that case shows a
		        // dialog.
		        if(rc==null) {
		            clsGlobal.GuardarLog("Error al iniciar el servicio.\nError starting service.");
		    	    MessageBox("Error al iniciar el servicio.\nError starting service.");
		    	}
			}
			catch(Exception e) {
				clsGlobal.GuardarLog("ActivarServicio " + e.toString());
				MessageBox(e.toString());
			}
		}
    }

    /**
     * Asks the package manager for preferred activities that match MAIN with the HOME category.
     * Any of them that belongs to this package makes this app the default home.
     */
    public boolean isMyAppLauncherDefault() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);

        String packageName = getPackageName();

        List<ComponentName> activities = new ArrayList<ComponentName>();
        PackageManager packageManager = getPackageManager();

        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) {
            if (packageName.equals(activity.getPackageName())) {
                return true;
            }
        }

        return false;
    }

	/**
	 * Maps a percentage to one of eleven icons. Only values above 95 get the full icon. Example:
	 * 96 gives bateria100, 95 gives bateria90, 9 or a negative value gives bateria00.
	 */
	public static int ObtenerIconoDeBateria(int iPorcentajeDeUso) {
		return iPorcentajeDeUso > 95 ? R.drawable.bateria100 : 
			(iPorcentajeDeUso >= 90 ? R.drawable.bateria90 : 
			(iPorcentajeDeUso >= 80 ? R.drawable.bateria80 : 
			(iPorcentajeDeUso >= 70 ? R.drawable.bateria70 : 
			(iPorcentajeDeUso >= 60 ? R.drawable.bateria60 : 
			(iPorcentajeDeUso >= 50 ? R.drawable.bateria50 : 
			(iPorcentajeDeUso >= 40 ? R.drawable.bateria40 : 
			(iPorcentajeDeUso >= 30 ? R.drawable.bateria30 : 
			(iPorcentajeDeUso >= 20 ? R.drawable.bateria20 : 
			(iPorcentajeDeUso >= 10 ? R.drawable.bateria10 : 
			R.drawable.bateria00)))))))));
	}

	private boolean EsEstaAppUnNotificationListener() {
		// The secure setting lists the enabled listener components as one string; a null value,
		// meaning none are enabled, returns false.
		String sEnabledNotificationListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
		String sPackageName = getPackageName();
		clsGlobal.GuardarLogNotificaciones("\n\nEsEstaAppUnNotificationListener '" + sEnabledNotificationListeners + "'");
		// A plain substring test on the package name.
		return sEnabledNotificationListeners != null && sEnabledNotificationListeners.contains(sPackageName);
	}

	/**
	 * Offers to open the notification-listener settings. The help button opens this dialog again
	 * with an explanation box on top of it.
	 */
	void ConfirmarParEstablecerEstaAppComoNotificationListener() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getString(R.string.ConfirmarParEstablecerEstaAppComoNotificationListener));
	    builder.setPositiveButton(getString(R.string.Global_Continuar), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	clsGlobal.GuardarLog("Abriendo intent ACTION_NOTIFICATION_LISTENER_SETTINGS");
	        	try {
	        		startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
	        		clsGlobal.GuardarLog("Abierto");
	        	}
	        	catch(Exception e) {
	        		clsGlobal.GuardarLog(e.toString());
	        		MostrarToast(e.toString());
	        	}
	        }
	    });
	    builder.setNeutralButton(getString(R.string.Ayuda), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	ConfirmarParEstablecerEstaAppComoNotificationListener();
	        	MessageBox(getString(R.string.ExplicacionDeNotificationListener));
	        }
	    });
	    builder.setNegativeButton(getString(R.string.Global_Cancelar), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	        }
	    });

	    Dialog d = builder.create();
	    d.show();
	}

	/* ---------------------------------- */
    /* Para widgets y notificaciones      */
    /* ---------------------------------- */
	protected void MostrarOcultarNotificacionAElemento(String sPaquete, boolean bMostrar) {
		// Adds or removes the package in tbNotificaciones, then shows or hides the badge on each
		// cell that launches that package. A badge that appears also shakes when animations are
		// enabled.
		clsGlobal.GuardarLogNotificaciones("clsPrincipal.MostrarOcultarNotificacionAElemento");
		
		clsBaseDeDatos db = new clsBaseDeDatos(this);
		// escapamos las comillas simples para no romper la sentencia SQL
		String sPaqueteSql = (sPaquete == null) ? null : sPaquete.replace("'", "''");
		// Showing inserts a row and hiding deletes every row with that package, so hiding once
		// clears all rows for it.
		if (bMostrar) {
			db.EjecutarSQL("INSERT INTO tbNotificaciones (sPaquete) VALUES ('" + sPaqueteSql + "')");
		}
		else {
			db.EjecutarSQL("DELETE FROM tbNotificaciones WHERE sPaquete='" + sPaqueteSql + "'");
		}
		db.close();
		
		for(clsPagina oPagina : oDatos.cPaginas) {
			for(clsCelda oCelda : oPagina.cCeldas) {
				if(oCelda.iAccion == clsDatos.iACCION_EJECUTAR_APP) {
					// Only cells whose action launches an app and whose sAux1 equals the package
					// name exactly are changed.
					if (sPaquete.equals(oCelda.sAux1)) {
				    	clsGlobal.GuardarLogNotificaciones("Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda);
				        try {
				        	if(oCelda.layoutCelda==null) {
				    	    	clsGlobal.GuardarLogNotificaciones("Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + " layoutCelda==null");
					    		if(oDatos.oPreferencias.bModoDebug) {
				        			MostrarToast("Notification: Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + " layoutCelda==null");
					    		}
				        	}
				        	else {
				        		// The badge is the child view tagged "Notificacion"; a cell
				        		// without one is only logged.
				        		ImageView oImageView = (ImageView)oCelda.layoutCelda.findViewWithTag("Notificacion");
								if(oImageView!=null) {
									if(bMostrar) {
										oImageView.setVisibility(View.VISIBLE);
										if (oDatos.oPreferencias.bMoverVistasConAnimacion) {
							                Animation oAnimation = AnimationUtils.loadAnimation(this, R.anim.vibracion);
											oImageView.startAnimation(oAnimation);
										}
									}
									else {
										oImageView.setVisibility(View.GONE);
									}
								}
								else {
			    	    			clsGlobal.GuardarLogNotificaciones("oImageView == null");
			    				}
				        	}
				        }
				        
				        catch(Exception e) {
				        	clsGlobal.GuardarLogNotificaciones("Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + ": " + e.toString());
				            MostrarToast("Notification display error in Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + ":\n" + e.toString());
				        }
					}
				}
			}
		}
    	clsGlobal.GuardarLogBateria("MostrarOcultarNotificacionAElemento fin\n\n\n");
   }
	
	/**
	 * Updates every battery cell on each ACTION_BATTERY_CHANGED broadcast, and also stores the
	 * percentage in the static field.
	 */
	private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver(){
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        clsGlobal.GuardarLogBateria("batteryInfoReceiver 1");
	        
	        // A missing level gives -1, and -1 × 100 / 100 stores -1.
	        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
	        // Any non-zero EXTRA_PLUGGED value means a charger is connected.
	        boolean bEnchufado = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0 ? false : true;
	        // Integer division. Example: level 45 on scale 50 gives 90. Multiplying first keeps
	        // the precision that dividing first would lose.
	        iPorcentajeDeUsoDeBateria = (level * 100) / scale;
	        
	        clsGlobal.GuardarLogBateria("batteryInfoReceiver 2. uso=" + iPorcentajeDeUsoDeBateria + "%, bEnchufado=" + bEnchufado);
	        
	        clsGlobal.GuardarLogBateria("Hay " + oDatos.cPaginas.size() + " paginas");
	        for(clsPagina oPagina : oDatos.cPaginas) {
	        	for(clsCelda oCelda : oPagina.cCeldas) {
	        		if(oCelda.iAccion == clsDatos.iACCION_BATERIA) {
				    	clsGlobal.GuardarLogBateria("Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda);
	        			try	{
	        				if(oCelda.layoutCelda == null) {
				    	    	clsGlobal.GuardarLogBateria("Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + " layoutCelda==null");
					    		if(oDatos.oPreferencias.bModoDebug) {
				        			MostrarToast("Batery: Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + " layoutCelda==null");
					    		}
			        		}
	        				else {
	        					TextView lblTexto = (TextView)oCelda.layoutCelda.findViewWithTag("Texto");
								if(lblTexto!=null) {
						    		lblTexto.setText(iPorcentajeDeUsoDeBateria + "%");
								} else {
				    	    		clsGlobal.GuardarLogBateria("lblTexto == null");
								}

	        					ImageView imgviewIcono = (ImageView)oCelda.layoutCelda.findViewWithTag("Icono");
								if(imgviewIcono!=null) {
									// While plugged in, the charging icon replaces the level icon
									// whatever the percentage.
									if(bEnchufado) {
										imgviewIcono.setImageResource(R.drawable.bateria_cargando);
									}
									else {
										imgviewIcono.setImageResource(ObtenerIconoDeBateria(iPorcentajeDeUsoDeBateria));
									}									

									if (oDatos.oPreferencias.bMoverVistasConAnimacion) {
										// At 35 % or less the cell shakes, when animations are
										// enabled.
										if(iPorcentajeDeUsoDeBateria <= 35) {
											Animation oAnimation = AnimationUtils.loadAnimation(clsPrincipal.this, R.anim.vibracion);
											oCelda.layoutCelda.startAnimation(oAnimation);
										}
									}
								}
		        				else {
				    	    		clsGlobal.GuardarLogBateria("imgviewIcono == null");
		        				}
	        				}
						}
	        			catch(Exception e) {
				        	clsGlobal.GuardarLogBateria("Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + ": " + e.toString());
				            MostrarToast("Battery display error in Screen " + oPagina.iPagina + ", Cell " + oCelda.iCelda + ":\n" + e.toString());
						}
	        		}
	        	}
	        }
	    	clsGlobal.GuardarLogBateria("batteryInfoReceiver fin\n\n\n");
	    }
	};

	/* --------------------------------------------------------------------- */
	/* Adaptador de las páginas del ViewPager.                               */
	/* Llama a clsPaginaX.Inicializar para realmente mostrar las celdas      */
	/* --------------------------------------------------------------------- */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Page adapter: position n becomes page n+1, and each page fragment is built with the
         * bEditando value at the moment it is created.
         */
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) { 
    		// clsPaginaX needs the 1-based page number, hence the plus one.
    		int iPagina = position + 1;
        	clsGlobal.GuardarLog("ScreenSlidePagerAdapter Fragment getItem iPagina=" + iPagina);
    		clsPaginaX oPaginaX = new clsPaginaX();
    		oPaginaX.Inicializar(iPagina, bEditando);

        	clsGlobal.GuardarLog("ScreenSlidePagerAdapter Fragment getItem fin");
            return oPaginaX;
        }
    	
        /**
         * The page count always reflects the current list, so adding or removing a page needs a
         * new adapter, as RecargarPaginas does.
         */
        @Override
        public int getCount() { return oDatos.cPaginas.size(); }
    }

    /**
     * Shows, colours or hides the days-left notice; once the trial is over it opens clsGoPro and
     * ends the launcher.
     */
    void MostrarOcultarAvisoDeDiasDePrueba() {
    	if(oDatos.bEsPro == true) {
            lblDiasDePrueba.setVisibility(View.GONE);
    	}
    	else {
	    	// When the install date cannot be read, ObtenerDiasDeUso returns -1, which gives 61
	    	// days left and a hidden notice.
	    	int iDiasDePrueba = 60 - ObtenerDiasDeUso();
	    	lblDiasDePrueba.setText(getString(R.string.DiasDePrueba) + ": " + iDiasDePrueba);
	    	lblDiasDePrueba.setShadowLayer(5.0f, 1.0f, 1.0f, Color.parseColor("#ff000000"));
	    	// Example: 5 days left gives red text; 10 gives green text; 20 hides the notice. The
	    	// red threshold here is 7 or less, while PrepararMenu uses less than 7.
	    	if (iDiasDePrueba <= 7) {
	    		lblDiasDePrueba.setTextColor(Color.RED);
	    		lblDiasDePrueba.setVisibility(View.VISIBLE);
	    		// With 0 or fewer days left, the purchase screen opens, the service stops and this
	    		// activity finishes.
	    		if (iDiasDePrueba <= 0) {
	    	    	clsGlobal.GuardarLog("Se ha superado el periodo de prueba. No podemos continuar");
			        Intent oItent = new Intent(clsPrincipal.this, clsGoPro.class);
			        startActivity(oItent);

			        clsGlobal.GuardarLog("Terminando servicio...");
	                stopService(new Intent(getApplicationContext(), clsServicio.class));
	                
			        finish();
			        return;
	    		}
	    	}
	    	else {
	    		if (iDiasDePrueba <= 14) {
		    		lblDiasDePrueba.setTextColor(0xff33cc00);
		    		lblDiasDePrueba.setVisibility(View.VISIBLE);
	    		}
	    		else {
		    		lblDiasDePrueba.setVisibility(View.GONE);
	    		}
	    	}
    	}
	}

	/**
	 * Returns true as soon as one account passes EsMailEspecial; an empty array returns false.
	 */
	boolean HayCuentasPro(String[] arrCuentas) {
        boolean bHayCuentaPro = false;
        boolean bCuentaEspecial = true;
		for(int i=0; i<arrCuentas.length; i++) {
        	if(oDatos.oPreferencias.EsMailEspecial(arrCuentas[i])) {
        		bHayCuentaPro = bCuentaEspecial;
        		break;
        	}
        }
		return bHayCuentaPro;
	}

	/**
	 * Decides whether this copy is paid and reports the answer as a "Billing" message: 1 means
	 * paid, 0 means not. The store query runs in the service connection callback after the bind.
	 */
	private void ComprobarVersionDePago() {
    	clsGlobal.GuardarLog("Comprobando versión de pago 1");
    	String sEmulador = "000000000000000";
    	// When the IMEI equals the fixed sEmulador constant, "Billing" 0 is sent at once and the
    	// store is never contacted.
    	if(clsGlobal.ObtenerIMEI(this).equals(sEmulador)) {
    		clsGlobal.GuardarLog("Emulator");
			EnviarMensajeGUI("Billing", 0);
    	}
    	else {
			clsGlobal.GuardarLog("In-app-Billing V3");
	        // Losing the billing connection reports the copy as not paid.
	        mServiceConn = new ServiceConnection() {
	            @Override
	          public void onServiceDisconnected(ComponentName name) {
	                clsGlobal.GuardarLog("In-app-Billing V3 onServiceDisconnected");
	              mService = null;
	                EnviarMensajeGUI("Billing", 0);
	          }

	            @Override
	          public void onServiceConnected(ComponentName name, 
	             IBinder service) {
	                clsGlobal.GuardarLog("In-app-Billing V3 onServiceConnected");
	              mService = IInAppBillingService.Stub.asInterface(service);
	              
	        	  clsGlobal.GuardarLog("b");
	            boolean bHaCompradoInApp = false; 
	                Bundle ownedItems = null;
					// Version 3 is the billing API version passed to the store; a RemoteException
					// leaves ownedItems null, which skips the SKU scan.
					try { ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null); }
					catch (RemoteException e) {
		                clsGlobal.GuardarLog(e.toString());
			            MostrarToast(e.toString());
					}

	        	  clsGlobal.GuardarLog("c");
	            if(ownedItems == null) {
	                clsGlobal.GuardarLog("ownedItems == null");
	            }
	            else {
	            	clsGlobal.GuardarLog("d");
		            // Only a RESPONSE_CODE of 0 leads to reading the purchase lists.
		            int response = ownedItems.getInt("RESPONSE_CODE");
			        clsGlobal.GuardarLog("RESPONSE_CODE=" + response);
			            
			        if(response == 0) {
		            	clsGlobal.GuardarLog("d");
			            ArrayList<String> ownedSkus =
			               ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			            ArrayList<String>  purchaseDataList =
			               ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			            
		            	clsGlobal.GuardarLog("e");
			            // The SKU list and the purchase data list are read in parallel by index;
			            // the loop bound comes from the data list.
			            for (int i = 0; i < purchaseDataList.size(); ++i) {
				          String sku = ownedSkus.get(i);
			              clsGlobal.GuardarLog("Producto " + i + ", sku:" + sku);
				          
				          // Only this one SKU counts as the paid version.
				          if(sku.equals("mega_icon_launcher_pro_1")) {
				        	  bHaCompradoInApp = true;
				              clsGlobal.GuardarLog("Ha comprado in-app");
				          }
				          else {
				              clsGlobal.GuardarLog("No ha comprado este in-app (mega_icon_launcher_pro_1)");
				          }
			            }
			        }
	            	clsGlobal.GuardarLog("g");
	            }
	    
            	clsGlobal.GuardarLog("unbindService");
				// The service is unbound before the result is sent, so each check binds once.
				unbindService(mServiceConn);
	        	clsGlobal.GuardarLog("h");
				
		        if (bHaCompradoInApp) {
		        	// informar al handler y fin.
					EnviarMensajeGUI("Billing", 1);
			        clsGlobal.GuardarLog("fin in-app-billing V3 Pro");
		        }
		        else {
	            	clsGlobal.GuardarLog("i");
		        	// Without a purchase, a device account that passes EsMailEspecial also counts
		        	// as paid.
		        	String[] arrCuentas = clsGlobal.ObtenerCuentasDelDispositivo(clsPrincipal.this);
		            if(HayCuentasPro(arrCuentas)) {
		            	clsGlobal.GuardarLog("j");
						EnviarMensajeGUI("Billing", 1);
				        clsGlobal.GuardarLog("fin in-app-billing V3 Regalo");
			        }
		            else {
	            		clsGlobal.GuardarLog("k");
						EnviarMensajeGUI("Billing", 0);
				        clsGlobal.GuardarLog("fin in-app-billing V3 Lite");
			        }
		        }
	          }
	        };

	        // The bind targets the store package explicitly.
	        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	        serviceIntent.setPackage("com.android.vending");
	        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	    	clsGlobal.GuardarLog("Comprobando versión de pago fin (esperando respuesta async)");
    	}
    }

	/**
	 * Binds to the store's billing service and, once connected, starts its purchase flow for the
	 * paid SKU.
	 */
	void AbrirVentanaDeCompraVersionPro() {
        clsGlobal.GuardarLog("AbrirVentanaDeCompraVersionPro 1");
    	
	    // This connection replaces the one stored by ComprobarVersionDePago in mServiceConn.
	    mServiceConn = new ServiceConnection() {
	        @Override
	      public void onServiceDisconnected(ComponentName name) {
	            clsGlobal.GuardarLog("In-app-Billing V3 onServiceDisconnected");
	          mService = null;
	            MostrarToast("onServiceDisconnected");
	      }

	        @Override
	      public void onServiceConnected(ComponentName name, IBinder service) {
	            clsGlobal.GuardarLog("In-app-Billing V3 onServiceConnected");
	          mService = IInAppBillingService.Stub.asInterface(service);
	      
		  		try {
		  	        clsGlobal.GuardarLog("getBuyIntent...");
		  			// The last argument is the developer payload, a fixed string.
		  			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), "mega_icon_launcher_pro_1", "inapp", "dummy");

		  	        clsGlobal.GuardarLog("pendingIntent...");
	                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

		  	        clsGlobal.GuardarLog("startIntentSenderForResult...");
			        // The purchase screen returns its result to onActivityResult with request code
			        // 1001.
			        startIntentSenderForResult(pendingIntent.getIntentSender(),
	            		   1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
	                       Integer.valueOf(0));
	                
	                clsGlobal.GuardarLog("Esperando a onActivityResult");
		  	        // Y esperamos a que el usuario termine la compra.
		  		}
		        catch (Exception e) {
	                clsGlobal.GuardarLog(e.toString());
		            MostrarToast(e.toString());
		        }
	      }
	    };
	
	    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	    serviceIntent.setPackage("com.android.vending");
	    PackageManager packageManager = getPackageManager();
	    // The bind happens only when a service resolves for the intent; otherwise a toast says
	    // none is available.
	    List<ResolveInfo> intentServices = packageManager.queryIntentServices(serviceIntent, 0);
	    if (intentServices != null && !intentServices.isEmpty())
	    {    
	        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	        MostrarToast(getString(R.string.Global_PorFavorEspere));
	    }
	    else
	    {
	        MostrarToast("no service available to handle that Intent");
	    }
	}
}
