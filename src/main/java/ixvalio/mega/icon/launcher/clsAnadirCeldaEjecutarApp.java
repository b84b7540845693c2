/*
 * Runs a three-step wizard that builds a launcher cell which opens an installed app. The user
 * picks the app and its icon, may swap the icon for a gallery image that is shrunk and cropped,
 * and sets the label's text, gravity and colour while a preview updates live. onCreate fills the
 * screen either from the caller's extras or from saved state, or else opens the app picker.
 * onActivityResult routes the picker, gallery and cropper results. Gallery work runs on a
 * background thread that reaches the UI through a Handler and posted toasts. The chosen icon is
 * stored as a PNG at a fixed temp path, and that path is returned to the caller together with the
 * other settings.
 */
package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import java.io.FileDescriptor;
import java.io.FileOutputStream;

public class clsAnadirCeldaEjecutarApp extends Activity {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult; they
	 * must stay distinct so that each result reaches its own branch.
	 */
	private static final int ACTIVITY_RESULT_CROPPED = 1003;
	private static final int ACTIVITY_RESULT_SELECCIONAR_APP = 1001;
	private static final int ACTIVITY_RESULT_SELECCIONAR_FOTO_DE_GALERIA = 1002;

	// variables MIEMBRO DEL ESTADO de la aplicación
	TextView lblDatosApp, lblVistaPrevia;			  // Elementos de la pantalla
	LinearLayout llPrincipal, llPaso1, llPaso2, llPaso3;
	FrameLayout flVistaPrevia;
	ImageView imgviewVistaPrevia;
	Button butAceptar, butCancelar, butAnterior, butSiguiente;
	Button butAbrirGaleria, butAbrirContactos;
	ImageView imgviewIcono, imgviewIconoBis;
	EditText txtTexto;
	clsLog oLog;                      // Objeto para log
	
	String sPaqueteSeleccionado = "";
	/**
	 * Cell size in dp. It sizes the preview, bounds the decoding of cropped and pre-KitKat images,
	 * sets the cropper's aspect and output, and is returned as iAncho/iAlto. Being static, the
	 * value is shared by every instance.
	 */
	public static int iAnchoCelda = 500;		// Tamaño in dp (density independent pixels)
	public static int iAltoCelda = 500;			// Tamaño in dp (density independent pixels)
	
	/**
	 * Current wizard step, 1 to 3. It picks the panel and the button set in MostrarPasoActual and
	 * is saved across recreation.
	 */
	public int iPasoActual = 1;
	/**
	 * Kept apart from the label so it can be written to the saved state and to the result intent.
	 */
	int iColorDelTexto;
	/**
	 * Holds the icon across recreation outside the Bundle, so it lasts only as long as the process
	 * does.
	 */
	static Bitmap savedInstanceBitmap;
		
	//-----------------------------------------------------------------------------------------------------------
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_anadir_celda_ejecutar_app);
		// Cancelled by default, so leaving by Back yields RESULT_CANCELED unless onbutContinuar
		// replaces it.
		this.setResult(RESULT_CANCELED);
		
		oLog = new clsLog(this);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		llPrincipal = (LinearLayout) findViewById(R.id.llPrincipal);
		llPaso1 = (LinearLayout) findViewById(R.id.llPaso1);
		llPaso2 = (LinearLayout) findViewById(R.id.llPaso2);
		llPaso3 = (LinearLayout) findViewById(R.id.llPaso3);
		butAceptar = (Button) findViewById(R.id.butAceptar);
		butCancelar = (Button) findViewById(R.id.butCancelar);
		butAnterior = (Button) findViewById(R.id.butAnterior);
		butSiguiente = (Button) findViewById(R.id.butSiguiente);
		imgviewVistaPrevia = (ImageView) findViewById(R.id.imgviewVistaPrevia);
		txtTexto = (EditText) findViewById(R.id.txtTexto);
		lblDatosApp = (TextView) findViewById(R.id.lblDatosApp);
		lblVistaPrevia = (TextView) findViewById(R.id.lblVistaPrevia);		
		imgviewIcono = (ImageView) findViewById(R.id.imgviewIcono);
		imgviewIconoBis = (ImageView) findViewById(R.id.imgviewIconoBis);
		flVistaPrevia = (FrameLayout) findViewById(R.id.flVistaPrevia);
		butAbrirGaleria = (Button) findViewById(R.id.butAbrirGaleria);
		
		butAbrirGaleria.setOnClickListener(onbutAbrirGaleria);                      // Open photo gallery

		// Establecer dimension
        ViewGroup.LayoutParams lp = imgviewVistaPrevia.getLayoutParams();
		lp.width  = ConvertirDPenPX( iAnchoCelda );
		lp.height = ConvertirDPenPX( iAltoCelda );
		imgviewVistaPrevia.setLayoutParams( lp );
		lp = flVistaPrevia.getLayoutParams();
		lp.width  = ConvertirDPenPX( iAnchoCelda + 10 );
		lp.height = ConvertirDPenPX( iAltoCelda + 10 );
		flVistaPrevia.setLayoutParams( lp );
		
		//ponemos un oListener para el texto
		txtTexto.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void afterTextChanged(Editable s) {
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	lblVistaPrevia.setText( txtTexto.getText().toString() );
		    }
		});     


		// Applies the user's text-size preference to the view tree under llPrincipal.
		clsGlobal.AsignarTamanoDeTexto( llPrincipal, clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto );

		// First creation: set defaults, then let the caller's extras, if any, overwrite them to
		// edit an existing cell.
		if ( savedInstanceState == null ) {
			imgviewIcono.setImageResource( R.drawable.aplicaciones );
			imgviewIconoBis.setImageResource( R.drawable.aplicaciones );
			imgviewVistaPrevia.setImageResource( R.drawable.aplicaciones );
			// Adding these flags works because their bits don't overlap: CENTER_HORIZONTAL (0x01)
			// + BOTTOM (0x50) = 0x51, the same as OR-ing them.
			lblVistaPrevia.setGravity( Gravity.CENTER_HORIZONTAL + Gravity.BOTTOM );
			iColorDelTexto = Color.parseColor("#000000");
			lblVistaPrevia.setTextColor( iColorDelTexto );

			// Obtenemos los extras del intent ---------------------------------------------
			Bundle extras = getIntent().getExtras();
			// Extras mean an existing cell is being edited. The keys match those that
			// onbutContinuar writes, so a returned result can be passed straight back in.
			// Bundle.getInt yields 0 for a missing key.
			if (extras != null) {
				txtTexto.setText(extras.getString("sTexto"));
				lblVistaPrevia.setGravity( extras.getInt("iGravedadDelTexto") );
				iColorDelTexto = extras.getInt("iColorDelTexto");
				lblVistaPrevia.setTextColor( extras.getInt("iColorDelTexto") );
				sPaqueteSeleccionado = extras.getString("sAux1");

				// Case-insensitive linear search for the package. If nothing matches, the app-name
				// label keeps its layout text.
				for (clsAplicacion oAplicacion : clsPrincipal.oDatos.cAplicacionesInstaladas) {
					if ( oAplicacion.sPaquete.equalsIgnoreCase(sPaqueteSeleccionado)) {
						lblDatosApp.setText(oAplicacion.sNombre);
						break;
					}
				}

				String sIcono = extras.getString("sIcono");	            
				// A missing icon file only shows a toast; the default icon set above stays in
				// place.
				if (clsGlobal.ExisteFichero(sIcono) == true) {
					// Show image
					try {
						imgviewIcono.setImageURI(Uri.parse(sIcono));
						imgviewIconoBis.setImageURI(Uri.parse(sIcono));
						imgviewVistaPrevia.setImageURI(Uri.parse(sIcono));
					} catch (OutOfMemoryError e) {
						MostrarToast("OutOfMemoryError:\n" + e.toString());
					}
				} else {
					MostrarToast("File doesn't exist:\n'" + sIcono + "'");
				}
			} else {
				// No extras means a new cell, so the app picker opens at once.
				// startActivityForResult returns immediately and the code below still runs.
				MostrarAppsInstaladas();
			}

			// Guardamos el contenido de imgviewIcono en el fichero temporal
			Drawable oDrawable = imgviewIcono.getDrawable();
			Bitmap oBitmap = ((BitmapDrawable)oDrawable).getBitmap();
			boolean rc = clsGlobal.SalvarBitmap(
				  this
				, Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion)
				, "TempImage.png2"
				, oBitmap );
			if (rc==false) {
				MostrarToast(clsGlobal.sError);
				// Returning here also skips the step-panel setup below, so the panels keep their
				// layout defaults.
				return;
			}
		}

		// Restore: hide every panel and disable the buttons, then let MostrarPasoActual fade in
		// the saved step and enable the buttons when the fade ends.
		if (savedInstanceState != null) {
			llPaso1.setVisibility(View.GONE);
			llPaso2.setVisibility(View.GONE);
			llPaso3.setVisibility(View.GONE);
			butCancelar.setEnabled(false);
			butAnterior.setEnabled(false);
			butSiguiente.setEnabled(false);
			butAceptar.setEnabled(false);

			// Recuperamos valores
			iPasoActual = 								savedInstanceState.getInt("iPasoActual");
			lblVistaPrevia.setGravity( 	savedInstanceState.getInt("iGravedadDelTexto") );
			iColorDelTexto = savedInstanceState.getInt("iColorDelTexto");
			lblVistaPrevia.setTextColor( iColorDelTexto );

			sPaqueteSeleccionado = savedInstanceState.getString("sPaqueteSeleccionado");

			// Uses the static bitmap stored by onSaveInstanceState, because the Bundle carries no
			// image.
			imgviewIcono.setImageBitmap( savedInstanceBitmap );
			imgviewIconoBis.setImageBitmap( savedInstanceBitmap );
			imgviewVistaPrevia.setImageBitmap( savedInstanceBitmap );

			// Mostramos nombre
			for (clsAplicacion oAplicacion : clsPrincipal.oDatos.cAplicacionesInstaladas) {
				if ( oAplicacion.sPaquete.equalsIgnoreCase(sPaqueteSeleccionado)) {
					lblDatosApp.setText(oAplicacion.sNombre);
					break;
				}
			}

			MostrarPasoActual();
		} else {
			// Fresh start on step 1. The buttons stay disabled until the fade-in in
			// MostrarPasoActual finishes.
			llPaso1.setVisibility(View.VISIBLE);
			llPaso2.setVisibility(View.GONE);
			llPaso3.setVisibility(View.GONE);
			butCancelar.setEnabled(false);
			butAnterior.setEnabled(false);
			butSiguiente.setEnabled(false);
			butAceptar.setEnabled(false);
			iPasoActual = 1;
			MostrarPasoActual();
		}
    }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The keys written here are the ones read back in onCreate's restore branch.
		savedInstanceState.putInt("iPasoActual", iPasoActual);
		savedInstanceState.putInt("iGravedadDelTexto", lblVistaPrevia.getGravity());
		savedInstanceState.putInt("iColorDelTexto", iColorDelTexto);
		savedInstanceState.putString("sPaqueteSeleccionado", sPaqueteSeleccionado);

		Drawable oDrawable = imgviewIcono.getDrawable();
		// The icon bitmap goes to a static field rather than the Bundle; the cast requires a
		// BitmapDrawable.
		savedInstanceBitmap = ((BitmapDrawable)oDrawable).getBitmap();	
	}	
       
    //-----------------------------------------------------------------------------------------------------------
	public void onClickIcono(View v) {
		// Any tapped ImageView becomes the icon. It is saved to TempImage.png2 first, and the
		// three icon views update only if the save succeeds, so the screen and the file stay in
		// step.
		ImageView oImageView = (ImageView)v;
		Drawable oDrawable = oImageView.getDrawable();
		Bitmap oBitmap = ((BitmapDrawable)oDrawable).getBitmap();			
		boolean rc = clsGlobal.SalvarBitmap( 
			  this
			, Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion)
			, "TempImage.png2"
			, oBitmap);

		if (rc==false) { 
			MostrarToast(clsGlobal.sError);
		} else {
			imgviewIcono.setImageDrawable(oDrawable);
			imgviewIconoBis.setImageDrawable(oDrawable);
			imgviewVistaPrevia.setImageDrawable(oDrawable); }		
	}

	//-----------------------------------------------------------------------------------------------------------
	public void onbutContinuar(View v) {
		// Check input 
	
        if (sPaqueteSeleccionado==null || sPaqueteSeleccionado.length()==0){
        	MessageBox( getString(R.string.AnadirCelda_EjecutarApp_BuscarApp) );
        	return;                                                      // Continuation makes no sense
        }
        
		Intent oIntent = new Intent();
	 
		// The icon path is always the temp file, never the original source, so that file must hold
		// the current icon at this point.
		oIntent.putExtra("iAccion", clsDatos.iACCION_EJECUTAR_APP);
		oIntent.putExtra("sTexto", txtTexto.getText().toString());
		oIntent.putExtra("sAux1", sPaqueteSeleccionado );
		oIntent.putExtra("sIcono", Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion) + "/TempImage.png2");
		oIntent.putExtra("iGravedadDelTexto", lblVistaPrevia.getGravity() );
		oIntent.putExtra("iColorDelTexto", iColorDelTexto );
		// Sizes are sent in dp; the receiver scales them to pixels.
		oIntent.putExtra("iAncho", iAnchoCelda);							// Size in dp (density independent pixels)
        oIntent.putExtra("iAlto", iAltoCelda);								// Size in dp (density independent pixels)
        
        setResult(RESULT_OK, oIntent);
        finish();
	}
	
	//-----------------------------------------------------------------------------------------------------------
	public void onbutBuscarApp(View v) {
		MostrarAppsInstaladas();
	}

	//-----------------------------------------------------------------------------------------------------------
	void MostrarAppsInstaladas() {
		// Lanzar intent para que el usuario escoja el ejecutable/la App a mostrar
		Intent oIntent = new Intent(this, clsMostrarAppsInstaladas.class);
		Bundle b = new Bundle();
		b.putInt("iAccion", clsMostrarAppsInstaladas.iMODO_SOLO_SELECCIONAR_UNA_APP);
		oIntent.putExtras(b);
		startActivityForResult(oIntent, ACTIVITY_RESULT_SELECCIONAR_APP);
	}
	
	//-----------------------------------------------------------------------------------------------------------
	View.OnClickListener onbutAbrirGaleria = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Open gallery (photos)
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(
				  Intent.createChooser(intent, getString(R.string.Global_SeleccioneImagenParaMostrar))
				, ACTIVITY_RESULT_SELECCIONAR_FOTO_DE_GALERIA);
			}
		};

	//-----------------------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int iRequestCode, int iResultCode, final Intent data) {
		// Only RESULT_OK results are handled; a cancelled picker, gallery or cropper leaves
		// everything as it was.
		if (iResultCode == RESULT_OK && iRequestCode == ACTIVITY_RESULT_SELECCIONAR_APP) {
			
			// --------------------------------------------------------------------------
			String sNombre = "" + data.getStringExtra("sNombre");
			String sPaquete = "" + data.getStringExtra("sPaquete");
			String sIcono = "" + data.getStringExtra("sIcono");
        	
			lblDatosApp.setText(sNombre);
			txtTexto.setText(sNombre);
        	sPaqueteSeleccionado = sPaquete;
			
			//	Leer imagen  
	        Bitmap oBitmap = clsGlobal.DecodificarFichero(sIcono);
	        if (oBitmap==null) {
	        	oLog.Escribir("Error reading file left by Intent 'clsMostrarAppsInstaladas' in '" + sIcono + "'\n" + clsGlobal.sError);
	        	MostrarToast(clsGlobal.sError);
	        } else {
	        	imgviewIcono.setImageBitmap(oBitmap);
				imgviewIconoBis.setImageBitmap(oBitmap);
				imgviewVistaPrevia.setImageBitmap(oBitmap);
				
				// Mostrar el siguiente paso
				iPasoActual++;
				OcultarPasoVisibleYMostrarElActual();
	        }

		// --------------------------------------------------------------------------
		} else if (iResultCode == RESULT_OK && iRequestCode == ACTIVITY_RESULT_SELECCIONAR_FOTO_DE_GALERIA) {
			clsGlobal.GuardarLog("onActivityResult Foto de galeria 1");
			// The URI of the selected file
			final android.net.Uri selectedImageUri = data.getData();
			clsGlobal.GuardarLog( "" + selectedImageUri );

			// Showing progress bar and blocking screen rotation
			prgdlg = ProgressDialog.show(this, "", getString(R.string.Global_PorFavorEspere));
			clsGlobal.BloquearRotacion(this);

			clsGlobal.GuardarLog("onActivityResult Foto de galeria 2");

			// Realizar la tarea en background
			new Thread() {
				public void run() {
					clsGlobal.Sleep(100);
					//	Tomar imagen, ajustar a tamaño celda y recortar
					TareaTomarImagenYRecortar(selectedImageUri); // Open CropImage activity
					// Close progress bar
					EnviarMensajeGUI("CancelarProgressDialog");
					// Retomar la configuración de rotación
					clsGlobal.PermitirRotacion(clsAnadirCeldaEjecutarApp.this);
				}
			}.start();

			clsGlobal.GuardarLog("onActivityResult Foto de galeria fin");


		// --------------------------------------------------------------------------
		} else if (iResultCode == RESULT_OK && iRequestCode == ACTIVITY_RESULT_CROPPED) {
			clsGlobal.GuardarLog("onActivityResult cropped 1");
        	
			//Reading file
			String sPath = data.getStringExtra("image-path");
			if (sPath == null) {
				clsGlobal.GuardarLog("onActivityResult cropped sPath=null");
				MostrarToast("No path");

			} else {
				clsGlobal.GuardarLog("onActivityResult cropped 2 '" + sPath + "'" );

				// The dimensions are passed so the decode can be scaled to the cell size before
				// the bitmap is built.
				Bitmap oBitmap = clsGlobal.DecodificarFichero(sPath, iAnchoCelda, iAltoCelda);
				if (oBitmap == null) {
					clsGlobal.GuardarLog("Error: " + clsGlobal.sError);
					MostrarToast(clsGlobal.sError);
				} else {

					clsGlobal.GuardarLog("onActivityResult cropped 3");
					oBitmap = clsGlobal.getRoundedCornerBitmap(oBitmap, Color.GRAY, 20, 3, this);
					if (oBitmap == null) {
						clsGlobal.GuardarLog("Error getRoundedCornerBitmap: " + clsGlobal.sError);
						MostrarToast(clsGlobal.sError);
					} else {

						// Load cropped image to GUI
						clsGlobal.GuardarLog("onActivityResult cropped 4");
						imgviewIcono.setImageBitmap(oBitmap);
						imgviewIconoBis.setImageBitmap(oBitmap);
						imgviewVistaPrevia.setImageBitmap(oBitmap);

						// Save cropped image to sdcard
						clsGlobal.GuardarLog("onActivityResult cropped 5");
						// If this save fails, the views already show the new icon while the file
						// still holds the previous one.
						boolean rc = clsGlobal.SalvarBitmap(
							  this
							, Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion)
							, "TempImage.png2"
							, oBitmap);
						if (!rc) {
							clsGlobal.GuardarLog("Error saving bitmap to sdcard: " + clsGlobal.sError);
							MostrarToast(clsGlobal.sError);
						} else {
							clsGlobal.GuardarLog("onActivityResult cropped fin");
						}
					}
				}
			}
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------
	private void OcultarPasoVisibleYMostrarElActual() {
		// Buttons stay disabled from here until the fade-in ends, so a second tap can't change the
		// step mid-animation.
		butCancelar.setEnabled(false);
		butAnterior.setEnabled(false);
		butSiguiente.setEnabled(false);
		butAceptar.setEnabled(false);

		// Ocultar paso anterior
		if (llPaso1.getVisibility()==View.VISIBLE) {
			Animation FadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			FadeOut.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationEnd(Animation animation) {
					llPaso1.setVisibility(View.GONE);
					MostrarPasoActual();
				}
			});
			llPaso1.startAnimation(FadeOut);
		
		} else if (llPaso2.getVisibility()==View.VISIBLE) {
			Animation FadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			FadeOut.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationEnd(Animation animation) {
					llPaso2.setVisibility(View.GONE);
					MostrarPasoActual();
				}
			});
			llPaso2.startAnimation(FadeOut);
		
		} else if (llPaso3.getVisibility()==View.VISIBLE) {
			Animation FadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			FadeOut.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationEnd(Animation animation) {
					llPaso3.setVisibility(View.GONE);
					MostrarPasoActual();
				}
			});
			llPaso3.startAnimation(FadeOut);
		
		} else {
			MostrarPasoActual();
		}
	}
		
	//-----------------------------------------------------------------------------------------------------------
	private void MostrarPasoActual() {
		// Re-enables all four buttons only when the fade-in ends. Their visibility, set per step
		// below, decides which ones can actually be tapped.
		Animation FadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		FadeIn.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				butCancelar.setEnabled(true);
				butAnterior.setEnabled(true);
				butSiguiente.setEnabled(true);
				butAceptar.setEnabled(true);
			}
		});

		// Mostrar paso actual
		switch (iPasoActual) {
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
			// No animation starts here, so the listener never fires and the buttons stay disabled.
			default:
				MostrarToast( "Unknown current step #" + iPasoActual );
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------
	public void onbutCancelar(View v) {
		this.setResult(RESULT_CANCELED);
        finish();
	}

	//-----------------------------------------------------------------------------------------------------------
	public void onbutSiguiente(View v) {
		// There is no bound check; the range rests on Next being hidden on step 3.
		iPasoActual++;	
		OcultarPasoVisibleYMostrarElActual();
	}
	
	//-----------------------------------------------------------------------------------------------------------
	public void onbutAnterior(View v) {
		iPasoActual--;	
		OcultarPasoVisibleYMostrarElActual();
	}
	
	/**
	 * Created on the main thread and dismissed and nulled only in the Handler, which also runs on
	 * the main thread.
	 */
	ProgressDialog prgdlg = null; 
	/**
	 * Runs on the worker thread. It writes a shrunken copy of the chosen image to TempRecorte.png2
	 * and then starts CropImage on that file. On any error it shows a toast and returns before the
	 * crop starts, and the caller still dismisses the dialog.
	 */
	void TareaTomarImagenYRecortar(Uri selectedImageUri) {
		clsGlobal.GuardarLog("TareaTomarImagenYRecortar 1");
		String sFicheroAux = Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion) + "/TempRecorte.png2";	// not TempImage: a discarded crop keeps the chosen icon

		// show progress
		EnviarMensajeGUI("ProgressDialog", getString(R.string.Global_OperacionLarga));

		// On API 19 and later the image is read through the content resolver. Earlier versions
		// resolve the URI to a file path through MediaStore.
		if (Build.VERSION.SDK_INT >= 19) {
			// Para KitKat o posterior
			clsGlobal.GuardarLog("TareaTomarImagenYRecortar 2(kitkat o posterior)");
			// The descriptor is closed on every way out, a failed decode included
			try (ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedImageUri, "r")) {
				FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

				// 	First decode with inJustDecodeBounds=true to check dimensions
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// Bounds-only pass: it fills outWidth and outHeight without allocating pixels.
				BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        		// Calculate inSampleSize (load reduced version to save memory)
				int reqWidth = 500;
				int reqHeight = 500;
				// For a 3000×2000 source this gives 2, so the image is decoded at 1500×1000; see
				// calculateInSampleSize.
				options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

				// Decode bitmap with inSampleSize set
				int iDensidad = 72;
				options.inDensity = iDensidad;
				options.inJustDecodeBounds = false;
				Bitmap oBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

				// Closing request
				parcelFileDescriptor.close();

				// Salvar thumbnail a fichero
				FileOutputStream out = new FileOutputStream( sFicheroAux );
				// PNG is lossless, so the quality value of 100 is ignored. The finally block
				// closes the stream even if compress throws.
				try { oBitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
				finally { out.close(); }
				// Freed at once, since only the file is used from here on.
				oBitmap.recycle();
				
			} catch (OutOfMemoryError e) {
				clsGlobal.GuardarLog("Error recibiendo el archivo en modo Kitkat de la galería: " + e.toString());
				MostrarToast(getString(R.string.SinMemoriaFicheroMuyGrande) + "\n" + e.toString());
				return;
				
			} catch (Exception e) {
				clsGlobal.GuardarLog("Error recibiendo el archivo en modo Kitkat de la galería: " + e.toString());
				MostrarToast(e.toString());
				return;
			}

		} else {
			clsGlobal.GuardarLog("TareaTomarImagenYRecortar 3(normal)");
			// Por debajo de KitKat
			String selectedImagePath = ObtenerPathDeUri(selectedImageUri);
			String sImagenSeleccionada;
			if (selectedImagePath != null) {
				// selectedPath = path of the file
				sImagenSeleccionada = selectedImagePath;
			} else {
				sImagenSeleccionada = selectedImageUri.getPath();
			}

			clsGlobal.GuardarLog(sImagenSeleccionada);
			try {
				//	Tomar imagen y ajustarla al tamaño de celda (para que no ocupe mucho) 
				Bitmap oBitmap = clsGlobal.DecodificarFichero(sImagenSeleccionada, iAnchoCelda, iAltoCelda);

				// Salvar thumbnail a fichero
				FileOutputStream out = new FileOutputStream(sFicheroAux);
				try { oBitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
				finally { out.close(); }
				oBitmap.recycle();

			} catch (OutOfMemoryError e) {
				clsGlobal.GuardarLog("OutOfMemory recibiendo el archivo en modo normal: " + e.toString());
				MostrarToast(e.toString());
				return;
				
			} catch (Exception e) {
				clsGlobal.GuardarLog("Error recibiendo el archivo en modo normal: " + e.toString());
				MostrarToast(e.toString());
				return;
			}
	    }

		// Reset title
		EnviarMensajeGUI("ProgressDialog", getString(R.string.Global_PorFavorEspere));
																 
		// Cortar la imagen
		clsGlobal.GuardarLog("TareaTomarImagenYRecortar 4");
		
		// The aspect equals the cell size, 500:500 by default, so the crop is square, and the
		// output is 500×500.
		Intent oIntent = new Intent(this, CropImage.class);									// Opening the Image Cropper as an Intent				

		oIntent.putExtra("image-path", sFicheroAux);
		oIntent.putExtra("scale", true);
		oIntent.putExtra("aspectX", iAnchoCelda);
		oIntent.putExtra("aspectY", iAltoCelda);
		oIntent.putExtra("outputX", iAnchoCelda);
		oIntent.putExtra("outputY", iAltoCelda);
		startActivityForResult(oIntent, ACTIVITY_RESULT_CROPPED);

		clsGlobal.GuardarLog("TareaTomarImagenYRecortar fin");
	}
	    
	//---------------------------------------------------------------------------------------------
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate from width and height from requirements
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
	//-----------------------------------------------------------------------------------------------------------
	public String ObtenerPathDeUri(android.net.Uri uri) {
		// Used only on the pre-KitKat path to turn a gallery URI into a file path.
		String[] projection = { android.provider.MediaStore.Images.Media.DATA };
		// This can return null. When the cursor has rows, only the first row's DATA column is
		// read; no such column or no row gives null.
		android.database.Cursor cursor = managedQuery(uri, projection, null, null, null);
		String sResultado = null;
		if(cursor!=null) {
			int column_index = cursor
			.getColumnIndex(android.provider.MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst())
				sResultado = cursor.getString(column_index);
		}
		return sResultado;
	}

	//-----------------------------------------------------------------------------------------------------------
	private void EnviarMensajeGUI(String sMensaje) {
		// Wraps the action in a Bundle under "Accion" and posts it to the Handler, so the worker
		// thread never touches views directly.
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("Accion", sMensaje);
		msg.setData(b);
		handlerRecibidorDeMensajes.sendMessage(msg);
	}

	//-----------------------------------------------------------------------------------------------------------
	// Handler para recibir los mensajes del hilo en background
	private Handler handlerRecibidorDeMensajes = new Handler(){                                 
	    @Override
	    public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			String sAccion = b.getString("Accion");
			if (sAccion.equalsIgnoreCase("ProgressDialog")) {
				if (prgdlg != null) {
					// The one-argument EnviarMensajeGUI sends no "sAux", so the default message
					// applies. Actions that match neither branch are ignored.
					if (b.getString("sAux") != null) {
						prgdlg.setMessage(b.getString("sAux"));
					} else {
						prgdlg.setMessage(getString(R.string.Global_PorFavorEspere));
					}
				}
			} else if (sAccion.equalsIgnoreCase("CancelarProgressDialog")) {
				clsGlobal.GuardarLog("CancelarProgressDialog 1");
				if (prgdlg != null) {
					// Errors from dismiss are swallowed, and the field is nulled either way, so
					// later messages don't act on a stale dialog.
					try { prgdlg.dismiss(); } catch (Exception e) {};
					prgdlg = null;
				}
				clsGlobal.GuardarLog("CancelarProgressDialog fin");
			}
	    }
	};  
	
	//-----------------------------------------------------------------------------------------------------------
	private void EnviarMensajeGUI(String sMensaje, String sAux) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("Accion", sMensaje);
		b.putString("sAux", sAux);
		msg.setData(b);
		handlerRecibidorDeMensajes.sendMessage(msg);
	}

	//-----------------------------------------------------------------------------------------------------------
	public void MostrarToast(final String sMensajeNuevo) {
		// Posts to the main looper, so the worker thread can call this as well.
		Handler handler = new Handler(Looper.getMainLooper());

		handler.post(new Runnable() {
			@Override
			public void run() {

				Toast toast1 = Toast.makeText(clsAnadirCeldaEjecutarApp.this, sMensajeNuevo, Toast.LENGTH_LONG);
				toast1.setGravity(Gravity.CENTER, 0, 0);
				toast1.show();
			}
		});
	}

	//-----------------------------------------------------------------------------------------------------------
	public void MessageBox(String strMensaje) {
	    // A plain notice: the OK button only closes the dialog.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(strMensaje);
	    // OK button that just closes the dialog
	    builder.setPositiveButton( getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) { } 
	    });
	    final Dialog d = builder.create();
	    d.show();
	}	
	
	//-----------------------------------------------------------------------------------------------------------
    private int ConvertirDPenPX(int dp) {
        Resources r = getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        // Adding 0.5 before truncation rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
        int px = (int) (dp * displayMetrics.density + 0.5);    
        return px;    
    }

	//-----------------------------------------------------------------------------------------------------------
    public void onbutGravedad(View v) {
    	// The view's tag must be a digit string. Tags 1 to 9 map row by row to a 3×3 grid, from 1
    	// (top-left) to 9 (bottom-right). Other numbers leave the gravity unchanged, and a
    	// non-numeric tag makes parseInt throw.
    	switch ( Integer.parseInt( (String)v.getTag()) ) {
        case  1: lblVistaPrevia.setGravity( Gravity.LEFT + Gravity.TOP ); break;                
        case  2: lblVistaPrevia.setGravity( Gravity.CENTER_HORIZONTAL + Gravity.TOP ); break;   
        case  3: lblVistaPrevia.setGravity( Gravity.RIGHT + Gravity.TOP ); break;               
        case  4: lblVistaPrevia.setGravity( Gravity.LEFT + Gravity.CENTER_VERTICAL ); break;    
        case  5: lblVistaPrevia.setGravity( Gravity.CENTER ); break;                            
        case  6: lblVistaPrevia.setGravity( Gravity.RIGHT + Gravity.CENTER_VERTICAL ); break;   
        case  7: lblVistaPrevia.setGravity( Gravity.LEFT + Gravity.BOTTOM ); break;             
        case  8: lblVistaPrevia.setGravity( Gravity.CENTER_HORIZONTAL + Gravity.BOTTOM ); break;
        case  9: lblVistaPrevia.setGravity( Gravity.RIGHT + Gravity.BOTTOM ); break;            
        }
    }

	//-----------------------------------------------------------------------------------------------------------
    public void onbutColor(View v) {
    	// The view's tag must be a colour string that Color.parseColor accepts, such as "#000000".
    	// It is stored in iColorDelTexto so it survives recreation and reaches the result.
    	String sColor = (String)v.getTag();
    	iColorDelTexto = Color.parseColor( sColor );
    	lblVistaPrevia.setTextColor( iColorDelTexto );
    }

}
