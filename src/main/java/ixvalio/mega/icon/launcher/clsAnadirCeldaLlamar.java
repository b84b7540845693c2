/*
 * Runs a three-step wizard that builds a phone-call cell and returns it to the caller as extras of
 * a RESULT_OK intent. The cell holds a number and a label, a background that is either an image
 * file or a color string, and the label's gravity and text color. Next and Previous change
 * iPasoActual and then go through OcultarPasoVisibleYMostrarElActual and MostrarPasoActual, which
 * fade the panels and keep the navigation buttons disabled until the fade-in ends. Contact photos
 * and gallery images are written to TempRecorte.png2 and handed to CropImage, and the crop's
 * output path becomes sFondo; icons set in onCreate or onClickIcono are saved to TempImage.png2
 * instead. Gallery decoding runs on a worker thread that reports to the UI thread through
 * handlerRecibidorDeMensajes and MostrarToast, and iPasoActual, sFondo, the label gravity and
 * iColorDelTexto survive recreation through onSaveInstanceState.
 */
package ixvalio.mega.icon.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class clsAnadirCeldaLlamar extends Activity{
	/**
	 * Request codes for the three startActivityForResult calls; they only need to differ so that
	 * onActivityResult can tell a contact pick, a gallery pick and a crop result apart.
	 */
	private final static int ACTIVITY_RESULT_CONTACT_PICKER_RESULT = 1001;
	private final static int ACTIVITY_RESULT_SELECCIONAR_FOTO_DE_GALERIA = 1002;
	private final static int ACTIVITY_RESULT_CROPPED = 1003;
    /**
     * Current wizard step, valid from 1 to 3; MostrarPasoActual shows a toast for any other value.
     * It changes through onbutSiguiente, onbutAnterior, a successful contact pick and state
     * restore.
     */
    public int iPasoActual = 1; 
    LinearLayout llPrincipal;
    LinearLayout llPaso1;
    LinearLayout llPaso2;
    LinearLayout llPaso3;
    /**
     * Static, so shared by every instance: read as dp when sizing the preview, and as pixels for
     * the crop aspect and output and when decoding the cropped file. With 500 and 500 the crop
     * ratio is 1:1.
     */
    public static int iAnchoCelda=500;
    public static int iAltoCelda=500;
    EditText txtNumero;
    EditText txtTexto;
    TextView lblVistaPrevia;
    ImageView imgviewIcono;
    ImageView imgviewVistaPrevia;
	FrameLayout flVistaPrevia;
    Button butAceptar;
    Button butCancelar;
    Button butAnterior;
    Button butSiguiente;
    /**
     * Text color as an ARGB int; kept in a field because it is written both to the saved state and
     * to the result, while the gravity is read back from lblVistaPrevia.
     */
    int iColorDelTexto;
    Button butAbrirContactos;
    Button butAbrirGaleria;
    /**
     * Background of the cell: a file path (TempImage.png2 or a crop output path) or a color string
     * taken from a button tag. clsCelda.ObtenerTipoDeFondo tells the two apart when the activity
     * opens on an existing cell or is restored, and the value is returned as sIcono.
     */
    String sFondo="";
    
    //Animaciones para aumentar el brillo al pulsar la celda
	private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1.0F, 0.5F);         	
    
    /**
     * Builds the views, then fills them either from a first launch (default icon, or the extras of
     * an existing cell) or from the saved state. The background switch appears twice because the
     * first copy reads the extras' sIcono and the second the saved sFondo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_anadir_celda_llamar);
        // Makes CANCELED the result unless onbutContinuar replaces it, so leaving with Back or
        // Cancel returns no cell.
        setResult(RESULT_CANCELED);


        
        llPrincipal = (LinearLayout)findViewById(R.id.llPrincipal);
        llPaso1 = (LinearLayout)findViewById(R.id.llPaso1);
        llPaso2 = (LinearLayout)findViewById(R.id.llPaso2);
        llPaso3 = (LinearLayout)findViewById(R.id.llPaso3);
        txtNumero = (EditText)findViewById(R.id.txtNumero);
        txtTexto = (EditText)findViewById(R.id.txtTexto);
        lblVistaPrevia = (TextView)findViewById(R.id.lblVistaPrevia);
        imgviewIcono = (ImageView)findViewById(R.id.imgviewIcono);
        imgviewVistaPrevia = (ImageView)findViewById(R.id.imgviewVistaPrevia);
        butAceptar = (Button)findViewById(R.id.butAceptar);
        butCancelar = (Button)findViewById(R.id.butCancelar);
        butAnterior = (Button)findViewById(R.id.butAnterior);
        butSiguiente = (Button)findViewById(R.id.butSiguiente);
        butAbrirContactos = (Button)findViewById(R.id.butAbrirContactos);
        butAbrirGaleria = (Button)findViewById(R.id.butAbrirGaleria);
		flVistaPrevia = (FrameLayout)findViewById(R.id.flVistaPrevia);
        
        
        butAbrirContactos.setOnClickListener(onbutAbrirContactos);
        butAbrirGaleria.setOnClickListener(onbutAbrirGaleria);
        
        //Modificar tamano de la imagen en vista previa
        ViewGroup.LayoutParams lp = imgviewVistaPrevia.getLayoutParams();
        // The preview is sized in dp converted to pixels, and the frame is 10 dp larger on each
        // axis. With 500 dp cells at density 2.0 the image is 1000 px and the frame 1020 px.
        lp.width = ConvertirDPenPX(iAnchoCelda);
        lp.height = ConvertirDPenPX(iAltoCelda);
        imgviewVistaPrevia.setLayoutParams(lp);
        
        lp = flVistaPrevia.getLayoutParams();
        lp.width = ConvertirDPenPX(iAnchoCelda+10);
        lp.height = ConvertirDPenPX(iAltoCelda+10);
        flVistaPrevia.setLayoutParams(lp);
            

        
        //Eventos del edittext de texto, cuando se modifica, se actualiza en el textview de vista previa
        txtTexto.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s,int start, int count, int after) { }
            // Fires for every change to txtTexto, including the setText calls that fill it from
            // extras or from a contact, so the preview label tracks the field.
            public void onTextChanged(CharSequence s, int start, int before,int count) {
            		lblVistaPrevia.setText(txtTexto.getText().toString());
            }
        });    
        
        //Este metodo hace que no se muestre el teclado automaticamente al abrir la activity
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
        
		if(savedInstanceState==null){
			//Es la primera vez que se carga
			
			//Mostrar el icono por defecto
			sFondo= Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion)+"/TempImage.png2";
			// The default icon is written to TempImage.png2 before any extras are read, so on a
			// new cell sFondo names a file holding that icon.
			Bitmap oBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.extra_contacto_azul);
	
			//Guardarlo en la carpeta temporal
			Boolean rc = clsGlobal.SalvarBitmap(this,Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion),"TempImage.png2",oBitmap);
			// On a failed write the toast is shown and onCreate returns at once, so the step
			// panels and buttons below are not set up.
			if(!rc){
				MostrarToast(clsGlobal.sError);
				return;
			}
				 
			//Mostrarla en la caja pequena y en la vista previa
			imgviewIcono.setImageBitmap(oBitmap);
			imgviewVistaPrevia.setImageBitmap(oBitmap);
			imgviewIcono.setBackgroundColor(Color.parseColor("#cccccc"));
			imgviewVistaPrevia.setBackgroundColor(Color.parseColor("#cccccc"));
			
			//Inicializar otras variables
	        clsGlobal.AsignarTamanoDeTexto(llPrincipal, clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto);
			// A new cell defaults to centered-bottom black text; the extras of an existing cell
			// overwrite both just below.
			lblVistaPrevia.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM );
	        iColorDelTexto = Color.parseColor("#000000");
	        lblVistaPrevia.setTextColor(iColorDelTexto);

			Bundle bundle = getIntent().getExtras();
			// The extras use the same keys that onbutContinuar writes, with sAux1 as the number
			// and sIcono as the background.
			if(bundle!=null){//Si no da null es porque se reciben los datos de una celda existente
				txtNumero.setText(bundle.getString("sAux1"));
				txtTexto.setText(bundle.getString("sTexto"));
				lblVistaPrevia.setGravity(bundle.getInt("iGravedadDelTexto"));
				iColorDelTexto=bundle.getInt("iColorDelTexto");

				lblVistaPrevia.setTextColor(bundle.getInt("iColorDelTexto"));						
				sFondo = bundle.getString("sIcono");

				//Mostrar el bitmap
				switch(clsCelda.ObtenerTipoDeFondo(sFondo)){
				case clsCelda.iFONDO_TIPO_IMAGEN:
					// A missing file only raises a toast, and the views keep the default icon set
					// above.
					if(clsGlobal.ExisteFichero(sFondo)){
						try{
							imgviewIcono.setImageURI(Uri.parse(sFondo));
							imgviewVistaPrevia.setImageURI(Uri.parse(sFondo));
							imgviewIcono.setBackgroundColor(Color.parseColor("#cccccc"));
							imgviewVistaPrevia.setBackgroundColor(Color.parseColor("#cccccc"));
						}catch(OutOfMemoryError e){MostrarToast("OutOfMemoryError:\n"+e.toString());}
					}else {MostrarToast("File doesn't exist:\n'"+sFondo+"'");}

					//Guardarlo en la carpeta tempimage.png 
					Drawable oDrawable = imgviewIcono.getDrawable();					
					// Whatever drawable the icon view now holds is copied to TempImage.png2, and
					// sFondo is pointed at that copy. That is the loaded image, or the default
					// icon if the file was missing or ran out of memory. The cast needs that
					// drawable to be a BitmapDrawable.
					Bitmap oBitmap1 = ((BitmapDrawable) oDrawable).getBitmap();
					rc = clsGlobal.SalvarBitmap(this,Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion),"TempImage.png2",oBitmap1);
					if(rc==false){//Si se debe mostrar el toast
						MostrarToast(clsGlobal.sError);
						return;
					}
					//Asignar el sFondoDeLaCelda al archivo temporal
					sFondo=Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion)+"/TempImage.png2";
					break;
				// For a color background both image layers are cleared so only the color shows.
				// Calling setImageURI(null) and setImageBitmap(null) together leaves no drawable,
				// however one was set.
				case clsCelda.iFONDO_TIPO_COLOR:
					imgviewIcono.setBackgroundColor(Color.parseColor(sFondo));
					imgviewVistaPrevia.setBackgroundColor(Color.parseColor(sFondo));
					imgviewIcono.setImageURI(null);
					imgviewVistaPrevia.setImageURI(null);
					imgviewIcono.setImageBitmap(null);
					imgviewVistaPrevia.setImageBitmap(null);
					break;
				// A cell with no background gets the transparent drawable over the grey backing,
				// so the preview shows grey.
				case clsCelda.iFONDO_TIPO_NINGUNO://Poner transparente
					imgviewIcono.setImageResource(R.drawable.transparente);
					imgviewVistaPrevia.setImageResource(R.drawable.transparente);
					imgviewIcono.setBackgroundColor(Color.parseColor("#cccccc"));
					imgviewVistaPrevia.setBackgroundColor(Color.parseColor("#cccccc"));
					break;

				}//switch TipoDeFondo

			}//if(bundle!=null)
			
		}//if(savedInstanceState==null)

		// A first launch starts on step 1; the buttons stay disabled until MostrarPasoActual's
		// fade-in ends.
		if(savedInstanceState==null){
			//Mostrar el primer paso
			llPaso1.setVisibility(View.VISIBLE);
		    llPaso2.setVisibility(View.GONE);
		    llPaso3.setVisibility(View.GONE);
		    butCancelar.setEnabled(false);
			butAnterior.setEnabled(false);
			butSiguiente.setEnabled(false);
			butAceptar.setEnabled(false);
			iPasoActual = 1;
			MostrarPasoActual();
		}else{
			//La oActividad estaba oculta detras de otra y luego vuelta a mostrar por lo que recuperamos las cosas de la ultima version guardada.
			llPaso1.setVisibility(View.GONE);
		    llPaso2.setVisibility(View.GONE);
		    llPaso3.setVisibility(View.GONE);
		    butCancelar.setEnabled(false);
			butAnterior.setEnabled(false);
			butSiguiente.setEnabled(false);
			butAceptar.setEnabled(false);
			
			// After recreation all panels start hidden, and only the saved step is faded in by
			// MostrarPasoActual.
			iPasoActual = savedInstanceState.getInt("iPasoActual");
			// The saved sFondo may be TempImage.png2, a crop output path or a color string,
			// whichever was current when the state was saved.
			sFondo = savedInstanceState.getString("sFondo");//Version a mostrar en la vistaprevia
			lblVistaPrevia.setGravity(savedInstanceState.getInt("iGravedadDelTexto"));
	        iColorDelTexto = savedInstanceState.getInt("iColorDelTexto");
	        lblVistaPrevia.setTextColor(iColorDelTexto);
	        MostrarPasoActual();
	        
			//Mostrar el bitmap
			switch(clsCelda.ObtenerTipoDeFondo(sFondo)){
			case clsCelda.iFONDO_TIPO_IMAGEN:
				if(clsGlobal.ExisteFichero(sFondo)){
					try{
						imgviewIcono.setImageURI(Uri.parse(sFondo));
						imgviewVistaPrevia.setImageURI(Uri.parse(sFondo));
						imgviewIcono.setBackgroundColor(Color.parseColor("#cccccc"));
						imgviewVistaPrevia.setBackgroundColor(Color.parseColor("#cccccc"));
					}catch(OutOfMemoryError e){MostrarToast("OutOfMemoryError:\n"+e.toString());}
				}else {MostrarToast("File doesn't exist:\n'"+sFondo+"'");}

				//Guardarlo en la carpeta tempimage.png 
				Drawable oDrawable = imgviewIcono.getDrawable();					
				Bitmap oBitmap = ((BitmapDrawable) oDrawable).getBitmap();
				Boolean rc = clsGlobal.SalvarBitmap(this,Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion),"TempImage.png2",oBitmap);
				if(rc==false){//Si se debe mostrar el toast
					MostrarToast(clsGlobal.sError);
				}
				break;
			case clsCelda.iFONDO_TIPO_COLOR:
				imgviewIcono.setBackgroundColor(Color.parseColor(sFondo));
				imgviewVistaPrevia.setBackgroundColor(Color.parseColor(sFondo));
				imgviewIcono.setImageURI(null);
				imgviewVistaPrevia.setImageURI(null);
				imgviewIcono.setImageBitmap(null);
				imgviewVistaPrevia.setImageBitmap(null);
				break;
			case clsCelda.iFONDO_TIPO_NINGUNO://Poner transparente
				imgviewIcono.setImageResource(R.drawable.transparente);
				imgviewVistaPrevia.setImageResource(R.drawable.transparente);
				imgviewIcono.setBackgroundColor(Color.parseColor("#cccccc"));
				imgviewVistaPrevia.setBackgroundColor(Color.parseColor("#cccccc"));
				break;
			}//switch TipoDeFondo

		}//if(savedInstanceState==null)
    }//OnCreate
	
    /**
     * Saves the four values that the restore branch of onCreate reads back; the gravity is taken
     * straight from the preview label.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("iPasoActual",iPasoActual);
        savedInstanceState.putString("sFondo", sFondo);
        savedInstanceState.putInt("iGravedadDelTexto", lblVistaPrevia.getGravity());
        savedInstanceState.putInt("iColorDelTexto",iColorDelTexto);

    }//OnSaveInstanceState
  
    
    /**
     * Disables all four navigation buttons first, so a second tap cannot change iPasoActual while
     * a fade runs. Only the first visible panel, checked from step 1 to 3, is faded out. Its
     * onAnimationEnd hides it and then calls MostrarPasoActual, so the new step appears only after
     * the old one is gone. With no panel visible, the current step is shown at once.
     */
    private void OcultarPasoVisibleYMostrarElActual(){
		butCancelar.setEnabled(false);
		butAnterior.setEnabled(false);
		butSiguiente.setEnabled(false);
		butAceptar.setEnabled(false);
    	
    	if(llPaso1.getVisibility()==View.VISIBLE){
    		Animation FadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        	FadeOut.setAnimationListener(new Animation.AnimationListener() 
							           {
							               public void onAnimationEnd(Animation animation) 
							               {
							            	//Esconder el paso 1 despues de que se haya visto la animacion
							            	llPaso1.setVisibility(View.GONE);

							            	//Mostrar el paso actual
							            	MostrarPasoActual();
							                 
							               }
							               public void onAnimationRepeat(Animation animation) {}
							               public void onAnimationStart(Animation animation) {}
							});
        	llPaso1.startAnimation(FadeOut);

    	}else if(llPaso2.getVisibility()==View.VISIBLE){
    		Animation FadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        	FadeOut.setAnimationListener(new Animation.AnimationListener() 
							           {
							               public void onAnimationEnd(Animation animation) 
							               {
							            	//Esconder el paso 2 despues de que se haya visto la animacion
							            	llPaso2.setVisibility(View.GONE);

							            	//Mostrar el paso actual
							            	MostrarPasoActual();
							               
							               }
							               public void onAnimationRepeat(Animation animation) {}
							               public void onAnimationStart(Animation animation) {}
							});
        	llPaso2.startAnimation(FadeOut);

    	}else if(llPaso3.getVisibility()==View.VISIBLE){
    		Animation FadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        	FadeOut.setAnimationListener(new Animation.AnimationListener() 
							           {
							               public void onAnimationEnd(Animation animation) 
							               {
							            	//Esconder el paso 3 despues de que se haya visto la animacion
							            	llPaso3.setVisibility(View.GONE);

							            	//Mostrar el paso actual
							            	MostrarPasoActual();
							               
							               }
							               public void onAnimationRepeat(Animation animation) {}
							               public void onAnimationStart(Animation animation) {}
							});
        	llPaso3.startAnimation(FadeOut);

    	}else{//No se muestra ninguno, mostrar el actual
    		MostrarPasoActual();
    	}//if
	
    }
    
	/**
	 * Fades in the panel for iPasoActual and sets which buttons exist on that step: Cancel and
	 * Next on 1, Previous and Next on 2, Previous and Accept on 3. Hiding Previous on step 1 and
	 * Next on step 3 is what keeps iPasoActual within 1 to 3. The buttons are re-enabled only in
	 * the fade-in's onAnimationEnd.
	 */
	private void MostrarPasoActual(){
		Animation FadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		FadeIn.setAnimationListener(new Animation.AnimationListener() 
		           {
		               public void onAnimationEnd(Animation animation) 
		               {
		            		butCancelar.setEnabled(true);
		            		butAnterior.setEnabled(true);
		            		butSiguiente.setEnabled(true);
		            		butAceptar.setEnabled(true);
		               }
		               public void onAnimationRepeat(Animation animation) {}
		               public void onAnimationStart(Animation animation) {}
		});
		
		switch(iPasoActual){
		case 1:
			llPaso1.startAnimation(FadeIn);
			llPaso1.setVisibility(View.VISIBLE);
		    butCancelar.setVisibility(View.VISIBLE);
		    butAnterior.setVisibility(View.GONE);
		    butSiguiente.setVisibility(View.VISIBLE);
		    butAceptar.setVisibility(View.GONE);
			break;
		case 2:
			llPaso2.startAnimation(FadeIn);
			llPaso2.setVisibility(View.VISIBLE);
		    butCancelar.setVisibility(View.GONE);
		    butAnterior.setVisibility(View.VISIBLE);
		    butSiguiente.setVisibility(View.VISIBLE);
		    butAceptar.setVisibility(View.GONE);
			break;
		case 3: 
			llPaso3.startAnimation(FadeIn);
			llPaso3.setVisibility(View.VISIBLE);
		    butCancelar.setVisibility(View.GONE);
		    butAnterior.setVisibility(View.VISIBLE);
		    butSiguiente.setVisibility(View.GONE);
		    butAceptar.setVisibility(View.VISIBLE);
			break;
		default: //debug
			MostrarToast("Unknown current step #"+iPasoActual);
		}
	}

    /**
     * Click handler for the icon thumbnails; each thumbnail's drawable must be a BitmapDrawable
     * for the cast below. sFondo is set to TempImage.png2 before the write, so it names that file
     * whether or not the write succeeds; the two views change only when it does.
     */
    public void onClickIcono(View v) {//OnClick en todos los imageviews de iconos
    	ImageView oImageView = (ImageView)v;
    	
    	//Asignar el sFondoDeLaCelda al archivo temporal
    	sFondo=Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion)+"/TempImage.png2";
    	
    	//Le ponemos ese icono a la celda
		Drawable oDrawable = oImageView.getDrawable();

		//Guardarlo en la carpeta temporal
		Bitmap oBitmap = ((BitmapDrawable)oDrawable).getBitmap();
		boolean rc = clsGlobal.SalvarBitmap(this,Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion),"TempImage.png2",oBitmap);
		if(rc==false){
			MostrarToast(clsGlobal.sError);			
		}else{
					//Asignarle ese icono
					imgviewIcono.setImageDrawable(oDrawable);
					imgviewVistaPrevia.setImageDrawable(oDrawable);
					imgviewIcono.setBackgroundColor(Color.parseColor("#cccccc"));
					imgviewVistaPrevia.setBackgroundColor(Color.parseColor("#cccccc"));		
		}

    }//onClickIcono
    

    
    /**
     * Packs the cell into the result and finishes with RESULT_OK. sAux1 carries the number, sIcono
     * the background string (path or color), and iAncho and iAlto the static cell size.
     */
    public void onbutContinuar(View v){//Cuando se pulsa el boton guardar dentro de ese cuadro de dialogo
		Intent oIntent = new Intent();
		oIntent.putExtra("iAccion",clsDatos.iACCION_LLAMAR);
		oIntent.putExtra("sTexto",txtTexto.getText().toString());
		oIntent.putExtra("sAux1",txtNumero.getText().toString());
		oIntent.putExtra("sIcono",sFondo);
		oIntent.putExtra("iGravedadDelTexto",lblVistaPrevia.getGravity());
		oIntent.putExtra("iColorDelTexto",iColorDelTexto);
		oIntent.putExtra("iAncho",iAnchoCelda);
		oIntent.putExtra("iAlto",iAltoCelda);
		setResult(RESULT_OK, oIntent);
		finish();
    }//onbutContinuar
       
    
    /**
     * Sets the same CANCELED result that onCreate set, then closes the activity.
     */
    public void onbutCancelar(View v){
    	//salir de la activity
    	setResult(RESULT_CANCELED);
    	finish();
    }
    
    
    /**
     * Advances the step and runs the fade sequence; the bounds are held by which buttons
     * MostrarPasoActual shows, not checked here.
     */
    public void onbutSiguiente(View v){
    	iPasoActual++;
    	OcultarPasoVisibleYMostrarElActual();
    }

    

    
    /**
     * Mirror of onbutSiguiente; Previous is hidden on step 1, so this button cannot take
     * iPasoActual below 1.
     */
    public void onbutAnterior(View v){
    	iPasoActual--;
    	OcultarPasoVisibleYMostrarElActual();
    }
    
    
    /**
     * Routes the three request codes. Any result that is not RESULT_OK, such as a cancelled picker
     * or crop, falls to the last branch and changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        	if (resultCode == RESULT_OK && requestCode == ACTIVITY_RESULT_CONTACT_PICKER_RESULT){
     	    	  clsGlobal.GuardarLog("onActivityResult Contacto");
     	    	 
     	    	 //Recuperar el numero de telefono y el nombre
     	    	 String sId = data.getStringExtra("sId");
     	    	 // The contact picker returns sId, sNombre and sTelefono. The name and number fill
     	    	 // the fields, and a photo, if there is one, starts a crop. The wizard then moves
     	    	 // one step forward without waiting for that crop's result.
     	    	 txtTexto.setText(data.getStringExtra("sNombre"));
     	    	 txtNumero.setText(data.getStringExtra("sTelefono"));
     	    	 ObtenerImagenDeContacto(sId);
                 iPasoActual++;
                 OcultarPasoVisibleYMostrarElActual();
        	}else if (resultCode == RESULT_OK && requestCode == ACTIVITY_RESULT_SELECCIONAR_FOTO_DE_GALERIA){
	        	clsGlobal.GuardarLog("onActivityResult Foto de galeria 1");
	        	// The progress dialog is shown and rotation is locked here on the UI thread before
	        	// the worker starts. The worker calls PermitirRotacion and posts
	        	// CancelarProgressDialog when it finishes, also when TareaTomarImagenYRecortar
	        	// returned early on an error.
	        	final Uri selectedImageUri = data.getData();
	        	clsGlobal.GuardarLog(""+selectedImageUri);

				prgdlg = ProgressDialog.show(this, "", getString(R.string.Global_PorFavorEspere));
	    		clsGlobal.BloquearRotacion(this);

	    		clsGlobal.GuardarLog("onActivityResult Foto de galeria 2");
	    		//Tarea de tomar la imagen y recortarla. Se hace en thread para no saturar la interfaz durante algunas otras operaciones.
				new Thread() {
					public void run() {
						clsGlobal.Sleep(100);//Dejar el tiempo suficiente para que se vea el progressdialog

						//Tomar la imagen elegida en el galery y recortarla
				    	TareaTomarImagenYRecortar(selectedImageUri);

				    	//Cerrar el progressdialog
				    	EnviarMensajeGUI("CancelarProgressDialog");
				    	clsGlobal.PermitirRotacion(clsAnadirCeldaLlamar.this);
					}//run
				}.start();//new Thread()
				clsGlobal.GuardarLog("onActivityResult Foto de galeria fin");
        	}else if (resultCode == RESULT_OK && requestCode == ACTIVITY_RESULT_CROPPED){
	        	 clsGlobal.GuardarLog("onActivityResult cropped 1");
	        	 // CropImage returns its output file in image-path. That file is decoded at the
	        	 // cell size to check it and to show it, and on success sFondo holds that path
	        	 // rather than TempImage.png2.
	        	 String sPath=data.getStringExtra("image-path");
	        	 if(sPath==null){
    	        	 clsGlobal.GuardarLog("onActivityResult cropped sPath=null");
        			 MostrarToast("No path");
	        	 }else{
    	        	 clsGlobal.GuardarLog("onActivityResult cropped 2 '"+sPath+"'");
	        		 
	    	         //Cargar el fichero recortado
	        		 Bitmap oBitmap = clsGlobal.DecodificarFichero(sPath,iAnchoCelda,iAltoCelda);
	        		 // A null bitmap means DecodificarFichero failed: clsGlobal.sError holds its
	        		 // message, and sFondo and the views keep their previous values.
	        		 if(oBitmap==null){
	        			 clsGlobal.GuardarLog("Error: "+clsGlobal.sError);
	        			 MostrarToast(clsGlobal.sError);
	        		 }else{		            	        		 
    	    	         sFondo=sPath;//Asignar el sFondoDeLaCelda al archivo temporal
		        	 	 clsGlobal.GuardarLog("onActivityResult cropped 4");
    	    	         imgviewIcono.setImageBitmap(oBitmap);
    	    	         imgviewVistaPrevia.setImageBitmap(oBitmap);
    	    	 		 imgviewIcono.setBackgroundColor(Color.parseColor("#cccccc"));
    	    	 		 imgviewVistaPrevia.setBackgroundColor(Color.parseColor("#cccccc"));
	        	 		 clsGlobal.GuardarLog("onActivityResult cropped fin");
	        		 }
	        	 }
        	}else{
        	 	clsGlobal.GuardarLog("onActivityResult otro");
        	}
 }//onActivityResult
    
    ////////////////////////////////////////////////////////////////////////
    //EVENTOS////////////////////////////////////////////////////////
	//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//
	View.OnClickListener onbutAbrirContactos = 
          new View.OnClickListener() 
          { 
     		 public void onClick(View v) 
             { 
        		// Opens clsMostrarContactos in its select-one-number mode; the reply arrives in
        		// onActivityResult under ACTIVITY_RESULT_CONTACT_PICKER_RESULT.
        		Intent oIntent = new Intent(clsAnadirCeldaLlamar.this,clsMostrarContactos.class);
        		Bundle bundle = new Bundle();

        		//iAccion=1 para seleccionar un contacto y devolver la informacion del mismo
        		bundle.putInt("iAccion", clsMostrarContactos.iMODO_SOLO_SELECCIONAR_UN_NUMERO);
        		oIntent.putExtras(bundle);
        		clsAnadirCeldaLlamar.this.startActivityForResult(oIntent, ACTIVITY_RESULT_CONTACT_PICKER_RESULT);

             } 
     }; 
    
	View.OnClickListener onbutAbrirGaleria = 
	          new View.OnClickListener() 
	          { 
	     		 public void onClick(View v) 
	             { 
	        		//Elegir una imagen de la galeria
	        		Intent intent = new Intent();
	        		// ACTION_GET_CONTENT for any image type, wrapped in a chooser so the user
	        		// picks the source app; the reply's Uri is handled under
	        		// ACTIVITY_RESULT_SELECCIONAR_FOTO_DE_GALERIA.
	        		intent.setType("image/*");
	        		intent.setAction(Intent.ACTION_GET_CONTENT);
	        		startActivityForResult(Intent.createChooser(intent, getString(R.string.Global_SeleccioneImagenParaMostrar)),ACTIVITY_RESULT_SELECCIONAR_FOTO_DE_GALERIA);

	             } 
	     }; 
	//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//
	////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////






	
	///////////////////////////////////////////////////////////////////////
	//PROGRESSDIALOG//////////////////////////////////////////////
	ProgressDialog prgdlg = null;
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread and may touch prgdlg even though the messages come from the gallery worker.
     * ProgressDialog sets the dialog text from sAux, or from the default wait text.
     * CancelarProgressDialog dismisses the dialog and clears prgdlg. The null checks mean that
     * messages arriving after dismissal have no effect.
     */
    private Handler handlerRecibidorDeMensajes = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle= msg.getData();
            String sAccion = bundle.getString("Accion");

            if (sAccion.equalsIgnoreCase("ProgressDialog")){
            	if(prgdlg != null){
            		if(bundle.getString("sAux")!=null){
            			prgdlg.setMessage(bundle.getString("sAux"));
            		}else{
            			prgdlg.setMessage(getString(R.string.Global_PorFavorEspere));
            		}
        		}
            	
            }else if (sAccion.equalsIgnoreCase("CancelarProgressDialog")){
        		clsGlobal.GuardarLog("CancelarProgressDialog 1");
        		if(prgdlg != null){
        			// dismiss can throw if the dialog's window is already gone; prgdlg is cleared
        			// either way.
        			try{prgdlg.dismiss();}catch(Exception e){}
        			prgdlg = null;
        		}    	
        		clsGlobal.GuardarLog("CancelarProgressDialog fin");
            }//if
        }
    };
	//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//
	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
    
    
    ///////////////////////////////////////////////////////////////////////////////
    //CROPIMAGE//////////////////////////////////////////////////////
	//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//
	void TareaTomarImagenYRecortar(Uri selectedImageUri){
		// Runs on the gallery worker thread. It writes a scaled copy of the picked image to
		// TempRecorte.png2, read through a content-resolver file descriptor on API 19 and later
		// and through a file path before that. It then starts CropImage on that copy, passing the
		// cell size as both aspect and output. A decode or write error shows a toast and returns
		// before the crop starts.
		String sFicheroAux;
        clsGlobal.GuardarLog("TareaTomarImagenYRecortar 1");
        // Not TempImage: a discarded crop must leave the chosen icon in TempImage
        sFicheroAux=Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion)+"/TempRecorte.png2";
       	// The dialog text switches to the long-operation message for the decode, and back to the
       	// wait message before the crop starts.
       	EnviarMensajeGUI("ProgressDialog",getString(R.string.Global_OperacionLarga));

       	if(Build.VERSION.SDK_INT>=19){
        	clsGlobal.GuardarLog("TareaTomarImagenYRecortar 2(kitkat o posterior)");
		    //En KitKat o posterior se lee la imagen a traves de un descriptor de fichero, que se
		    //cierra en toda salida, tambien si falla la decodificacion
		    try (ParcelFileDescriptor parcelFileDescriptor = 
						getContentResolver().openFileDescriptor(selectedImageUri, "r")) {
				FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

				//Leer primero solo las dimensiones para calcular el escalado
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only outWidth and outHeight. The second decodes pixels
				// subsampled by calculateInSampleSize against a fixed 500 by 500, so a 4000 by
				// 3000 photo is read at 1000 by 750.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
				options.inSampleSize = calculateInSampleSize(options, 500, 500);
				int iDensidad = 72;
				options.inDensity = iDensidad;
				options.inJustDecodeBounds = false;
				Bitmap oBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
				parcelFileDescriptor.close();		
				FileOutputStream out = new FileOutputStream(sFicheroAux);
				// PNG is lossless, so the quality value 100 does not change the output; out is
				// closed in finally even if compress throws.
				try { oBitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
				finally { out.close(); }
				oBitmap.recycle();
			} catch(OutOfMemoryError e) {
				clsGlobal.GuardarLog("Error recibiendo el archivo en modo Kitkat de la galería: "
							+e.toString());
				MostrarToast(getString(R.string.SinMemoriaFicheroMuyGrande)+"\n"+e.toString());
				return;
			} catch(Exception e) {
				clsGlobal.GuardarLog("Error recibiendo el archivo en modo Kitkat de la galería: "
							+e.toString());
				MostrarToast(e.toString());
				return;
			}
       	}else{
            clsGlobal.GuardarLog("TareaTomarImagenYRecortar 3(normal)");
			// Before API 19 the file path comes from the MediaStore DATA column. When that query
			// yields nothing, the Uri's own path is used, and DecodificarFichero scales the image
			// to the cell size.
			String selectedImagePath=ObtenerPathDeUri(selectedImageUri);
			final String sImagenSeleccionada;
			if(selectedImagePath!=null){
				sImagenSeleccionada=selectedImagePath;
			}else{
				sImagenSeleccionada=selectedImageUri.getPath();
			}
			clsGlobal.GuardarLog(sImagenSeleccionada);

			//Tomar la imagen, escalarla y pasarla al fichero sFicheroAux
			try{
				Bitmap oBitmap = clsGlobal.DecodificarFichero(sImagenSeleccionada,iAnchoCelda,iAltoCelda);
				FileOutputStream out = new FileOutputStream(sFicheroAux);
				try { oBitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
				finally { out.close(); }
				oBitmap.recycle();
			} catch(OutOfMemoryError e) {
				clsGlobal.GuardarLog("OutOfMemory recibiendo el archivo en modo normal: "+e.toString());
				MostrarToast(e.toString());
				return;
			} catch(Exception e) {
				clsGlobal.GuardarLog("Error recibiendo el archivo en modo normal: "+e.toString());
				MostrarToast(e.toString());
				return;
			}
       	}//if kitkat
               	
       	EnviarMensajeGUI("ProgressDialog",getString(R.string.Global_PorFavorEspere));
            
        //Recortar la imagen
        clsGlobal.GuardarLog("TareaTomarImagenYRecortar 4");                
		// The crop input is TempRecorte.png2; aspectX and aspectY set the ratio and outputX and
		// outputY the size, both from the cell size in pixels.
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", sFicheroAux);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", iAnchoCelda);
		intent.putExtra("aspectY", iAltoCelda);
		intent.putExtra("outputX", iAnchoCelda);
		intent.putExtra("outputY", iAltoCelda);
		startActivityForResult(intent, ACTIVITY_RESULT_CROPPED);	
		clsGlobal.GuardarLog("TareaTomarImagenYRecortar fin");
	}//TareaTomarImagenYRecortar

    
    //Devuelve el inSampleSize (potencia de 2) con el que reducir un bitmap para que mida al menos
    //lo pedido sin llegar a ser mas grande el ancho o el alto
	public static int calculateInSampleSize(
			
	            BitmapFactory.Options options, int reqWidth, int reqHeight) {		
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	
	    // Produces only powers of two. Doubling stops as soon as half the image divided by the
	    // factor is no longer above the request on both axes. For 2000 by 1500 against 500 by 500,
	    // the halves 1000 and 750 pass at 1, giving 2; at 2, 500 is not above 500, so 2 is
	    // returned and the image decodes at 1000 by 750. An image already within the request
	    // returns 1.
	    if (height > reqHeight || width > reqWidth) {
	
	        // Calculate ratios of height and width to requested height and width
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	
	    return inSampleSize;
	
	}//calculateInSampleSize
    

    //Si viene de seleccionar la foto de la galeria o del oActividad, esta funcion devuelve el path en el
	//File System del archivo seleccionado
    public String ObtenerPathDeUri(Uri uri) {
        // Asks the resolver for the MediaStore DATA column of the Uri; managedQuery ties the
        // cursor to the activity's lifecycle, so it is not closed here.
        String[] projection = { MediaStore.Images.Media.DATA };
        @SuppressWarnings("deprecation")
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        // No column or no row gives null too: the caller then uses the Uri's own path
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            return column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        } else
            return null;
    }
	//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//
	///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    
    
	////////////////////////////////////////////////////////////////////
    //CONTACTOS////////////////////////////////////////////
	//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//
	
	@SuppressLint("NewApi")
	private void ObtenerImagenDeContacto(String sIdDeContacto){
		// Builds the contact Uri from its id and opens its photo stream; on API 14 and later the
		// true argument asks for the high-resolution photo when there is one. A contact with no
		// photo gives a null stream, and the icon chosen before stays.
		Uri oUriDeContacto = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,String.valueOf(sIdDeContacto));
		InputStream oInputStream;
		if(android.os.Build.VERSION.SDK_INT >= 14){
			oInputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),	oUriDeContacto,true);
		}else{
			oInputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), oUriDeContacto);
		}
		if (oInputStream != null) {
			//Guardar y recortar la imagen
			 BufferedInputStream oBufferedInputStream = new BufferedInputStream(oInputStream);
         	 Bitmap oBitmap = BitmapFactory.decodeStream(oBufferedInputStream);
         	 try { oBufferedInputStream.close(); } catch (IOException e) { }
         	 // The photo goes to TempRecorte.png2, the same crop input as the gallery path. Unlike
         	 // there, only the aspect ratio is passed, not outputX or outputY.
         	 boolean rc = clsGlobal.SalvarBitmap(this,Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion),"TempRecorte.png2",oBitmap);
         		if(!rc){
         			MostrarToast(clsGlobal.sError);
        		}else{
	         		Intent intent = new Intent(this, CropImage.class);
	         		String filePath=Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion)+"/TempRecorte.png2";
	         		intent.putExtra("image-path", filePath);
	         		intent.putExtra("scale", true);
	         		intent.putExtra("aspectX", iAnchoCelda);
	         		intent.putExtra("aspectY", iAltoCelda);
	         		startActivityForResult(intent, ACTIVITY_RESULT_CROPPED);			
        		}
         }
	}

	
	/**
	 * Reads the contact's StructuredName rows, ordered by given name, and puts the display name in
	 * txtTexto. With several rows each overwrites the previous one, so the last row wins.
	 */
	private void ObtenerNombreDeContacto(String sIdDeContacto){
		String whereName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
		String[] whereNameParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,sIdDeContacto};
		Cursor nameCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereName, whereNameParams,ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
		while (nameCur.moveToNext()) {
		    String given = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
		    String family = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
		    String display = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
		    txtTexto.setText(display);
		}
		nameCur.close();
	
	}//ObtenerNombreDeContacto


	/**
	 * Lists the contact's phone numbers; column 1 is NUMBER because _ID comes first in the
	 * projection. No number shows a toast, one number goes straight into txtNumero, and two or
	 * more open ElegirUnTelefono.
	 */
	private void ObtenerTelefonoDeContacto(String sIdDeContacto){
		 ArrayList<String> cTelefonos = new ArrayList<String>();
		 Cursor c1= getContentResolver().query(ContactsContract.Data.CONTENT_URI,new String[]{ContactsContract.Data._ID,ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.CommonDataKinds.Phone.LABEL,},"contact_id=? AND " +ContactsContract.Data.MIMETYPE+"='" +ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE +"'",new String[]{String.valueOf(sIdDeContacto)},null);
		 if(c1.getCount()==0){
			 MostrarToast(getString(R.string.AnadirCelda_Llamar_ContactoSinNumero));
		 }else{
			 c1.moveToFirst();
			 do{
				String sNumero=c1.getString(1);
				cTelefonos.add(sNumero);
			 }while(c1.moveToNext());
			 
			 if(cTelefonos.size()==1){//Mostrar directamente ya que solo hay 1 numero
				 txtNumero.setText(cTelefonos.get(0));
			 }else{//Varios numeros para que el usuario elija
				 ElegirUnTelefono(cTelefonos);
			 }
		 }
	}

	
	/**
	 * Copies the list into a final array so the click listener can index it. Picking a row writes
	 * that number into txtNumero and closes the dialog.
	 */
	private void ElegirUnTelefono(ArrayList<String> cTelefonos){
		final String arrsTelefonos[] = new String[cTelefonos.size()];
		for (int i=0; i<cTelefonos.size(); i++) {
			arrsTelefonos[i] = cTelefonos.get(i);
	    }
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.AnadirCelda_Llamar_SeleccionarNumero));
		int selected = -1; // does not select anything
		builder.setSingleChoiceItems(arrsTelefonos,selected,  //Si iSeleccionado = -1 no se selecciona ninguno por defecto.
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int iPosicion) {
										txtNumero.setText(arrsTelefonos[iPosicion]);
										dialog.cancel();
									}
							});
		AlertDialog alert = builder.create();
		alert.show();		
		
	}

	/**
	 * Posts a message whose Accion key holds sMensaje to clsPrincipal's static handler; if that
	 * handler is null, the message is dropped.
	 */
	private void EnviarMensajeAclsPrincipal(String sMensaje){
		//Enviar un mensaje al mainactivity
		Message msg = new Message();
		Bundle bundle = new Bundle();bundle.putString("Accion",sMensaje);msg.setData(bundle);
		if (clsPrincipal.handlerRecibidorDeMensajesAux != null) {clsPrincipal.handlerRecibidorDeMensajesAux.sendMessage(msg);}

	}

	/**
	 * Same as the one-argument form, with iAux added to the bundle.
	 */
	private void EnviarMensajeAclsPrincipal(String sMensaje,int iAux){
		//Enviar un mensaje al mainactivity
		Message msg = new Message();
		Bundle bundle = new Bundle();bundle.putString("Accion",sMensaje);bundle.putInt("iAux",iAux);
		msg.setData(bundle);

		if (clsPrincipal.handlerRecibidorDeMensajesAux != null) {clsPrincipal.handlerRecibidorDeMensajesAux.sendMessage(msg);
			
		}
	}

	//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//
	////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////

	
	private int ConvertirDPenPX(int dp){
		// Rounds to nearest by adding 0.5 before truncating. 500 dp at density 1.5 is 750.5,
		// giving 750; at density 2.625 it is 1313.0, giving 1313.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5);
	}

	
    ///////////////////////////////////////////////////////////////////
    //EVENTOS DE LOS BOTONES INFERIORES PASO3//////////////////////
	//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//
	public void onbutGravedad(View v){
		// The tag must be a string from 1 to 9, read as a 3 by 3 grid row by row: 1 to 3 top, 4 to
		// 6 center, 7 to 9 bottom, each row running left, center, right. Tag 5 centers both ways.
		// Any other number leaves the gravity unchanged, and a non-numeric tag throws
		// NumberFormatException.
		int iIdDeBoton=Integer.parseInt((String)v.getTag());
		switch(iIdDeBoton){
		case 1:
			lblVistaPrevia.setGravity(Gravity.LEFT | Gravity.TOP);
                   break;
		case 2:
			lblVistaPrevia.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                   break;
		case 3:
			lblVistaPrevia.setGravity(Gravity.RIGHT | Gravity.TOP);
                   break;                   
		case 4:
			lblVistaPrevia.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                   break;
		case 5:
			lblVistaPrevia.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                   break;
		case 6:
			lblVistaPrevia.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                   break;
		case 7:
			lblVistaPrevia.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                   break;
		case 8:
			lblVistaPrevia.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM );
                   break;
		case 9:
			lblVistaPrevia.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                   break;          
		}
	}

	public void onbutColorFondo(View v){
		// Fades the tapped button from full to half opacity as feedback; all color buttons share
		// the one animation object.
		if(v!=null) v.startAnimation(oAlphaAnimation);

		// The button tag is the color string. Storing it in sFondo replaces any image path, so the
		// result and a restored instance carry a color background. Color.parseColor throws
		// IllegalArgumentException for a tag it cannot parse. Both image layers are then cleared
		// so no old drawable covers the color.
		sFondo=(String)v.getTag();
    	int iColorDelFondo=Color.parseColor(sFondo);
        imgviewIcono.setBackgroundColor(iColorDelFondo);
        imgviewVistaPrevia.setBackgroundColor(iColorDelFondo);
        imgviewIcono.setImageURI(null);
        imgviewVistaPrevia.setImageURI(null);
        imgviewIcono.setImageBitmap(null);
        imgviewVistaPrevia.setImageBitmap(null);
	}
	/**
	 * Same tag convention as onbutColorFondo, but only the text color changes; iColorDelTexto
	 * keeps it for the saved state and the result.
	 */
	public void onbutColorTexto(View v){
		if(v!=null) v.startAnimation(oAlphaAnimation);

		String sColor=(String)v.getTag();
		iColorDelTexto=Color.parseColor(sColor);
        lblVistaPrevia.setTextColor(iColorDelTexto);
	}
	//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//
	///////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////
    
	//Enviar un mensaje al thread de la GUI
	private void EnviarMensajeGUI(String sMensaje){
		// Builds a message for handlerRecibidorDeMensajes, whose Accion key picks the branch in
		// handleMessage. It can be called from the worker thread because the handler delivers on
		// the UI thread.
		Message msg = new Message();
		Bundle bundle = new Bundle();bundle.putString("Accion",sMensaje);msg.setData(bundle);
		handlerRecibidorDeMensajes.sendMessage(msg);
	}

	
	/**
	 * sAux carries the text for the progress dialog; without it the handler falls back to the wait
	 * message.
	 */
	private void EnviarMensajeGUI(String sMensaje,String sAux){
		Message msg = new Message();
		Bundle bundle = new Bundle();bundle.putString("Accion",sMensaje);bundle.putString("sAux",sAux);
		msg.setData(bundle);
		handlerRecibidorDeMensajes.sendMessage(msg);
	}

	
    /**
     * Posts to the main looper so that worker-thread code, such as the catch blocks of
     * TareaTomarImagenYRecortar, can show a toast; the toast is long and centered.
     */
    public void MostrarToast(final String sMensajeNuevo){
    	new Handler(Looper.getMainLooper()).post(new Runnable(){
	          @Override
	          public void run() {
	        	  Toast toast1 = Toast.makeText(clsAnadirCeldaLlamar.this,sMensajeNuevo ,Toast.LENGTH_LONG);
	        	  toast1.setGravity(Gravity.CENTER, 0, 0);
	        	  toast1.show();
	          }
		});//runnable
	}

	
	/**
	 * Shows strMensaje with a single OK button; its listener is empty because an AlertDialog
	 * button dismisses the dialog by itself.
	 */
	public void MessageBox(String strMensaje) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(strMensaje);
		builder.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog,int which) {}});			
		Dialog d = builder.create();
		d.show();
	}

	



}//clsAnadirCeldaLlamar
