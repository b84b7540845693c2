/*
 * Counts down before placing a phone call to the number passed in the "sNumero" extra, and shows
 * the matching contact's name and photo when one is found. onCreate builds the screen, sets up the
 * cancel button for the configured mode, then starts MyCountDownTimer, whose constructor takes a
 * partial wake lock. When the count ends, or when the counter label is tapped, Llamar starts the
 * call, clears the timer, holds the wake lock for 10 more seconds and finishes the activity 5
 * seconds later. The cancel button, the back key and onPause all go through onCancelar, which
 * stops a running countdown and finishes.
 */
package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class clsContandoParaLlamar extends Activity {

//Variables
	clsContacto oContacto;
	/**
	 * Empty when the extra is missing; stays null only if getIntent returns null. It is shown on
	 * screen, used for the contact lookup and put into the tel URI.
	 */
	String sNumero;
	LinearLayout llPrincipal;
	ImageView imgviewIcono;
    Button butCancelar;    
    TextView lblNumero;
    TextView lblContador;
	/**
	 * Non-null only while the countdown runs, because Llamar sets it to null. Both onCancelar and
	 * the counter tap handler test this to tell counting from calling.
	 */
	MyCountDownTimer oMyCountDownTimer = null;
	PowerManager pm = null;
	/**
	 * Created by the MyCountDownTimer constructor, so it exists before Llamar or onCancelar touch
	 * it.
	 */
	WakeLock oWakeLock = null;

    OnClickListener onbutCancelar = new OnClickListener() {
    	public void onClick(View v) {
            onCancelar();
    	}
    };
	    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_llamada_contando);
        // Set first, so every way this activity finishes reports a cancelled result.
        setResult(Activity.RESULT_CANCELED);
        
		clsGlobal.GuardarLogLlamada("clsContandoParaLlamar.OnCreate");
        //Cogemos el Intent
        Intent oIntent = getIntent();
        if (oIntent != null){        	
        	sNumero=oIntent.getStringExtra("sNumero");
        	if(sNumero==null) sNumero="";
        }
        
        //Componentes del layout
        llPrincipal = (LinearLayout) findViewById(R.id.llPrincipal);
        imgviewIcono = (ImageView) findViewById(R.id.imgviewIcono);
        butCancelar = (Button) findViewById(R.id.butCancelar);
        lblNumero = (TextView) findViewById(R.id.lblNumero);
        lblNumero.setText("");
        lblContador = (TextView) findViewById(R.id.lblContador);
        lblContador.setText("");        
        lblContador.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	// Once Llamar() has placed the call (timer set to null), a tap does nothing.
            	if (oMyCountDownTimer == null) return;
            	oMyCountDownTimer.cancel();
            	lblContador.setText("");
            	Llamar();
            }
        });
                                
        //Tamaño de fuente
        clsGlobal.AsignarTamanoDeTexto((ViewGroup)llPrincipal, clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto);
        // Twice the configured size, so a setting of 20 gives 40.
        lblNumero.setTextSize(clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto * 2);
        
        //Configurar botón
        switch (clsPrincipal.oDatos.oPreferencias.iModoBotonCancelarLlamada) {
        case clsPreferencias.iMODO_BOTON_PULSACION_CORTA://Normal
			clsGlobal.GuardarLogLlamada("Configurando botón Cancelar en modo Normal");
            butCancelar.setBackgroundResource(R.drawable.boton_rojo);
			butCancelar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {onCancelar();}
			});
        	break;
        case clsPreferencias.iMODO_BOTON_DESLIZANTE: //Deslizante        	        	
			clsGlobal.GuardarLogLlamada("Configurando botón Cancelar en modo Deslizante");
            butCancelar.setText("");
            butCancelar.setBackgroundResource(R.drawable.boton_rojo_animado);
            // Posted so the animation starts only after the button is attached and laid out.
            butCancelar.post(new Runnable() {
                @Override
                public void run() {
                    AnimationDrawable oAnimationDrawable = (AnimationDrawable) butCancelar.getBackground();
                    oAnimationDrawable.start();
                }
            });            
            butCancelar.setOnTouchListener(new OnSwipeTouchListener(this, butCancelar) {
                public void onSwipeRight() {onCancelar();}
	        });
        	break;
        case clsPreferencias.iMODO_BOTON_PULSACION_LARGA: //Pulsación larga
			clsGlobal.GuardarLogLlamada("Configurando botón Cancelar en modo Pulsación larga");
            butCancelar.setBackgroundResource(R.drawable.boton_rojo);
            // Returning true consumes the long press, so the plain click toast below does not also
            // fire.
            butCancelar.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View arg0) {
                    	onCancelar();
						return true;
                    }
            });

			butCancelar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					MostrarToast(getString(R.string.DebeHacerPulsacionLarga));
				}
			});
        	break;
        }
        
        //Mostrar/Ocultar barra de notificaciones según preferencias
		if(clsPrincipal.oDatos.oPreferencias.iMostrarBarraDeNotificaciones==1)
			clsGlobal.OcultarBarraDeNotificaciones(this,false);
		else clsGlobal.OcultarBarraDeNotificaciones(this,true);
        
        //Preparar valores
        lblNumero.setText(sNumero);
        //Conseguir datos de contacto
		clsGlobal.GuardarLogLlamada("Buscando contacto '" + sNumero +"'");
        // Null means no contact matched, and the raw number set above stays on screen.
        oContacto = clsPrincipal.oDatos.BuscarContacto(this, sNumero);
        if(oContacto!=null){
        	clsGlobal.GuardarLogLlamada(oContacto.sNombre);
        	lblNumero.setText(oContacto.sNombre);

			Bitmap oBitmap = oContacto.ObtenerImagenDeContactoAltaResolucion();
        	if (oBitmap!=null) imgviewIcono.setImageBitmap(oBitmap);
        }
        //Empezar a contar
        lblContador.setVisibility(View.VISIBLE);
        // The preference is in seconds: 5 gives a 5000 ms countdown that ticks every 1000 ms.
        oMyCountDownTimer = new MyCountDownTimer(clsPrincipal.oDatos.oPreferencias.iSegundosEsperaEmitirLlamada*1000, 1000);
        oMyCountDownTimer.start();        

		clsGlobal.GuardarLogLlamada("clsEstadoDeLlamada.OnCreate fin");
	}
    
    /**
     * The call screen opened by Llamar also pauses this activity. By then the timer is null, so
     * onCancelar only finishes.
     */
    protected void onPause() {
        super.onPause();
        onCancelar();
    }

    public void onBackPressed() {
    	onCancelar();
    }
    
    /**
     * Emite la llamada al número y cierra la actividad a los pocos segundos
     */
    void Llamar(){
		clsGlobal.GuardarLogLlamada("Llamar 1");
    	lblContador.setText(getString(R.string.Global_Llamando));
		// Short beep on the voice call stream at full volume, marking the start of the call.
		ToneGenerator oToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
		oToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2,100);

        // Cleared before startActivity, so the onPause that follows neither cancels the timer nor
        // releases the lock a second time.
        oMyCountDownTimer=null;
		clsGlobal.GuardarLogLlamada("MyCountDownTimer: Llamando a '" + sNumero +"'");

        Intent oIntent = new Intent(Intent.ACTION_CALL);
        oIntent.setData(Uri.parse("tel: " + sNumero));
        startActivity(oIntent);
        if(oWakeLock.isHeld()) oWakeLock.release();
        // Releasing and then acquiring with a timeout keeps the CPU awake for 10 s while the call
        // starts, and lets the lock expire by itself.
        oWakeLock.acquire(10*1000); //Mantenemos el wakelock 10 segundos
        
        // Thread para finalizar
		new Thread(new Runnable() {
			public void run() {
				clsGlobal.Sleep(5000);
				finish();
			}
		}).start();
		clsGlobal.GuardarLogLlamada("Llamar fin");
    }
    
    private void onCancelar(){
		clsGlobal.GuardarLogLlamada("onCancelar 1");

		//Si sigue en cuenta atrás, pues cancelamos la cuenta atrás.
		if(oMyCountDownTimer!=null){

			clsGlobal.GuardarLogLlamada("Estaba en cuenta atrás. Así que cancelamos la cuenta atrás y terminamos");

	    	oMyCountDownTimer.cancel();
	    	lblContador.setText("");
			// Only the untimed countdown lock is released here; the lock Llamar takes with a
			// timeout expires on its own.
			if(oWakeLock.isHeld()) oWakeLock.release();
		}

		//De todas formas finalizamos
		finish();
    }
    
    /**
     * Posting to the main looper lets this be called from any thread.
     */
    public void MostrarToast(final String sMensajeNuevo){
    	final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
			public void run() {
				final Toast toast1 = Toast.makeText(clsContandoParaLlamar.this, sMensajeNuevo, Toast.LENGTH_LONG);
				toast1.show();
			} 
        });
    }

    public void MostrarToastCorto(final String sMensajeNuevo){
    	final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
			public void run() {
				final Toast toast1 = Toast.makeText(clsContandoParaLlamar.this, sMensajeNuevo, Toast.LENGTH_SHORT);
				toast1.show();
			} 
        });
    }
    
    /**
     * The OK handler is empty, so pressing OK just closes the dialog.
     */
    public void MessageBox(String strMensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(strMensaje);
        builder.setPositiveButton(getString(android.R.string.ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
        });

        Dialog d = builder.create();
        d.show();
    }
   
    /**
     * Inner class, so it reads and writes the activity's label and wake lock fields directly.
     */
    public class MyCountDownTimer extends CountDownTimer {
    	boolean bPrimerTono=false;
    	
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);            
            // Shows whole seconds before the first tick: 5000 ms gives "5".
            lblContador.setText("" + (int) (millisInFuture / 1000));
            
	        //Mantener la CPU despierta durante la cuenta atrás
	        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
           	// A partial lock keeps the CPU running while the screen may turn off.
           	oWakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MegaIconLauncher wakelock");
           	oWakeLock.acquire();
           	
            bPrimerTono=true;
        }
 
        public void onFinish() {
        	Llamar();
        }
 
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so 2999 ms left shows 2.
            String s = String.format(getString(R.string.Global_EspereXSegundos), (int) (millisUntilFinished / 1000));	                
            lblContador.setText(s);	                
            ToneGenerator oToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
            // Only the first tick replaces the generator with one at volume 0; every later tick
            // beeps at volume 100.
            if(bPrimerTono) { 
            	oToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 0);
            	bPrimerTono=false;
            }
    		oToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2,100);

        }
    }
}
