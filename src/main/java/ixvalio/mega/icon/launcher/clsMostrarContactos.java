/*
 * Shows the device's contacts as tappable rows with a search box. Depending on the iAccion extra,
 * it either returns the chosen contact and number to the caller or starts clsContandoParaLlamar
 * with that number. Rows are built on a worker thread into the static arrContactosAux array, then
 * a Handler on the UI thread attaches them, reapplies the search filter and closes the progress
 * dialog. The same build-then-post sequence runs on first start, when edit mode is switched on,
 * and after editing or adding a contact. In edit mode a tap opens the system contact editor
 * instead, and the edited contact is reread and sorted back into the shared list.
 */
package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Normalizer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

//Muestra los contactos y devuelve el contacto y el telefono seleccionados, o llama a ese telefono

public class clsMostrarContactos extends Activity  {
/**
 * Request codes that onActivityResult uses to tell a returning add-contact screen from a returning
 * edit-contact screen.
 */
private final static int ACTIVITY_RESULT_ANADIR_CONTACTO=1100;		
private final static int ACTIVITY_RESULT_MODIFICAR_CONTACTO=1101;		

/**
 * Values the caller puts in the iAccion extra; Finalizar switches on them to decide between
 * returning a result and starting a call.
 */
public final static int iMODO_SOLO_SELECCIONAR_UN_NUMERO=1;
public final static int iMODO_SELECCIONAR_UN_CONTACTO_Y_LLAMAR=2;

/**
 * Stays 0 until onCreate reads iAccion; with 0, Finalizar matches neither case and the activity
 * stays open.
 */
int iModoFuncionamiento=0;								
LinearLayout llPrincipal;
LinearLayout llContactos;
EditText txtBuscar;
Button butAnadir;
ImageView imgviewIniciarEdicion;
/**
 * Null whenever no progress dialog is showing; the handler checks it before updating or
 * dismissing.
 */
ProgressDialog prgdlg=null;
int iTamanoTexto;
boolean bEditarContactos=false;
/**
 * Set when a row is tapped in edit mode, so ReleerContactoEditado knows which list entry to
 * replace once the editor returns.
 */
clsContacto oContactoEnEdicion=null;
/**
 * Fades a view from full to half opacity; it is started on the edit icon as tap feedback.
 */
AlphaAnimation oAlphaAnimation=new AlphaAnimation(1.0f, 0.5f);	
/**
 * Static, so the rows outlive this activity instance and a rotated instance can re-attach them
 * without rebuilding. Index i holds the row for the i-th entry of cContactos.
 */
static LinearLayout[] arrContactosAux;
	
// +------------------------------------------------------------------------------------------+
// |                                                                                          |
// |  MANEJADOR DE MENSAJES DEL GUI                                                           |
// |                                                                                          |
// +------------------------------------------------------------------------------------------+
private Handler handlerRecibidorDeMensajes=new Handler()
	{
	// The handler is created along with the activity, so this runs on the UI thread; worker
	// threads reach the views only by posting here through EnviarMensajeGUI.
	public void handleMessage(Message msg)	{
		Bundle bundle=msg.getData();
		String sAux=bundle.getString("Accion");
	
		// Worker threads post MostrarContactos before CancelarProgressDialog. Both go through this
		// one handler, so the rows are attached before the dialog closes.
		if (sAux.equalsIgnoreCase("MostrarContactos")) {
			clsGlobal.GuardarLog("Mostrando contactos 1");
			try {
				llContactos.removeAllViews();
				clsGlobal.GuardarLog("Mostrando contactos 2");
				for (int i=0; i<arrContactosAux.length; i++)
					llContactos.addView(arrContactosAux[i]);

				clsGlobal.GuardarLog("Mostrando contactos 3");
				clsGlobal.PermitirRotacion(clsMostrarContactos.this);							
				clsGlobal.GuardarLog("Mostrando contactos 4");
				// Fresh rows are all visible, so any text already typed in the search box has to
				// be applied again.
				String sFiltroDeBusqueda=txtBuscar.getText().toString().trim();
				if (sFiltroDeBusqueda.length()>0) 
					FiltrarContactos(sFiltroDeBusqueda);
				clsGlobal.GuardarLog("Mostrando contactos 5");
			}	catch (Exception e) {
				clsGlobal.GuardarLog(e.toString());
				MostrarToast(e.toString());
			}
			clsGlobal.GuardarLog("Mostrando contactos fin");
		}	else
		//Aparecer ventana emergente
		if (sAux.equalsIgnoreCase("ProgressDialog")) {
			clsGlobal.GuardarLog("ProgressDialog 1");
			// This file never sends the ProgressDialog action itself; this handler's only other
			// destination is LeerContactos.
			if (prgdlg!=null)	
			  prgdlg.setMessage(getString(R.string.Global_PorFavorEspere)+"\n"+bundle.getString("sAux"));
			clsGlobal.GuardarLog("ProgressDialog fin");
		} else
		//Cancelar ventana emergente
		if (sAux.equalsIgnoreCase("CancelarProgressDialog")) {
			clsGlobal.GuardarLog("CancelarProgressDialog 1");
			// The dismiss is wrapped because the dialog may no longer be attached to a live
			// window; the field is cleared in any case.
			if (prgdlg!=null) {
				try {
					prgdlg.dismiss();
				} catch (Exception e) {}
				prgdlg=null;
			}
			clsGlobal.GuardarLog("CancelarProgressDialog fin");
		}
	}
};

@Override
public void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.layout_mostrar_contactos);
	// Without a loaded contact list there is nothing to show, so the activity closes at once.
	if (clsPrincipal.oDatos.cContactos==null) {
		MostrarToast(getString(R.string.Global_AunCargando));
		finish();
	}	else{		
		// Set first, so leaving with Back reports a cancel to the caller; only Finalizar replaces
		// it with RESULT_OK.
		setResult(RESULT_CANCELED);	
		llPrincipal=(LinearLayout) findViewById(R.id.llPrincipal);
		llContactos=(LinearLayout) findViewById(R.id.llContactos);
		txtBuscar=(EditText) findViewById(R.id.txtBuscar);
		butAnadir=(Button) findViewById(R.id.butAnadir);
		imgviewIniciarEdicion=(ImageView) findViewById(R.id.imgviewIniciarEdicion);
		// The add button appears only after edit mode is switched on.
		butAnadir.setVisibility(View.GONE);
		imgviewIniciarEdicion.setOnClickListener(onimgviewIniciarEdicion);
		
		//Evitar que al comenzar aparezca el teclado
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		//Cada vez que cambie el texto 
		txtBuscar.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
			}
			public void afterTextChanged(Editable s) {
			}				
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				FiltrarContactos(s.toString());
			}			
		});
		
		// For example, a stored text size of 14 gives 21 here; the phone line under each name uses
		// three quarters of this value.
		iTamanoTexto=(int) (clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto*1.5);
		clsGlobal.AsignarTamanoDeTexto(llPrincipal,iTamanoTexto);
		
		// A fresh start reads the mode and builds rows on a worker thread. After a rotation the
		// rows already in arrContactosAux are reused, with this instance's mode and listener and the
		// saved edit mode.
		if (savedInstanceState==null) {
			Bundle bundle=getIntent().getExtras();					
			if (bundle==null)
				MostrarToast("There isn't extra data in clsMostrarContactos");
			else{
				// iAccion must be one of the iMODO_ constants for a tap to do anything.
				iModoFuncionamiento=bundle.getInt("iAccion");
				if (clsPrincipal.oDatos.oPreferencias.iMostrarBarraDeNotificaciones==1)
					clsGlobal.OcultarBarraDeNotificaciones(this, false);	
					else clsGlobal.OcultarBarraDeNotificaciones(this, true);
				
				//Crear el procesador
				prgdlg=ProgressDialog.show(this,"",getString(R.string.Global_PorFavorEspere));
				// Rotation stays locked while the worker builds rows; the handler unlocks it after
				// attaching them.
				clsGlobal.BloquearRotacion(this);							
								
				llContactos.removeAllViews();
				new Thread() {
				  public void run() {
				  	try{
							// The contact list is reread only when flagged, otherwise the one
							// already in memory is used.
							if (clsPrincipal.oDatos.bHayQueReleerContactos) 
								clsPrincipal.oDatos.LeerContactos(handlerRecibidorDeMensajes);						// Podría ya estar leido
							TareaCrearLayoutConContactos();
						}	catch (Exception e) {
							clsGlobal.GuardarLog(e.toString());
							MostrarToast(e.toString());
						}
						// These two posts run even if reading or building failed, so the dialog is
						// always dismissed.
						EnviarMensajeGUI("MostrarContactos");
						EnviarMensajeGUI("CancelarProgressDialog");	
					}
				}.start();
			}
		}	
		else{
			iModoFuncionamiento=getIntent().getIntExtra("iAccion", 0);
			bEditarContactos=savedInstanceState.getBoolean("bEditarContactos");
			if (bEditarContactos) {
				butAnadir.setVisibility(View.VISIBLE);
				imgviewIniciarEdicion.setVisibility(View.GONE);
			}
			//Borrar todos los contactos del LinearLayout
			llContactos.removeAllViews();
			
			//Restaurar el contenido de los contactos
			if (arrContactosAux!=null)
			  for (int i=0; i<arrContactosAux.length; i++) {
			  	// Each row gets this instance's listener, because the old one would work with the
			  	// destroyed activity's fields.
			  	LinearLayout oLl=arrContactosAux[i];
			  	oLl.setOnClickListener(onclickLinearLayout);	// the rows were made by the old instance
			  	//Quitar este LinearLayout de su padre
					ViewGroup oVg=(ViewGroup) oLl.getParent();
					// A view that still has a parent cannot be added to another layout, so each
					// row is detached from the old activity's list first.
					if (oVg!=null)
						oVg.removeView(oLl);
			  }
			EnviarMensajeGUI("MostrarContactos");
		}	  
	}
}

@Override
protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// The rows kept for a rotation have pencils in edit mode; taps on them must still edit
	outState.putBoolean("bEditarContactos", bEditarContactos);
}

//Crear el contenido de los contactos (en varios LinearLayout)
void TareaCrearLayoutConContactos() {
	// Runs on a worker thread; it creates views but does not attach them, leaving that to the
	// handler on the UI thread.
	if (clsPrincipal.oDatos.cContactos!=null) {
		// The array is sized to the list, and i advances once per contact, so every slot is filled
		// in list order.
		arrContactosAux=new LinearLayout[clsPrincipal.oDatos.cContactos.size()];
		LinearLayout.LayoutParams lpLinearLayoutContacto=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// ConvertirDPenPX turns the 100 dp icon size into pixels for this screen's density.
		LinearLayout.LayoutParams lpImageView=new LinearLayout.LayoutParams(ConvertirDPenPX(100), ConvertirDPenPX(100));							
		LinearLayout.LayoutParams lpTextView=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		LinearLayout.LayoutParams lpLinearLayoutParaTextos=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		LinearLayout.LayoutParams lpImageEditar=new LinearLayout.LayoutParams(ConvertirDPenPX(50), ConvertirDPenPX(50));							
		LinearLayout oLinearLayoutContacto, oLinearLayoutParaTextos;
		ImageView oImageView;
		TextView oTextView;							
		int i=0;
		
		lpImageView.setMargins(0, 0, ConvertirDPenPX(5), 0);							
		
		for (clsContacto oContacto:clsPrincipal.oDatos.cContactos) {
			//Crear el linear layout en memoria para ser agregado luego
			oLinearLayoutContacto=new LinearLayout(this);
			arrContactosAux[i]=oLinearLayoutContacto;
			i++;
			oLinearLayoutContacto.setLayoutParams(lpLinearLayoutContacto);					
			oLinearLayoutContacto.setGravity(Gravity.CENTER);					
			oLinearLayoutContacto.setOrientation(LinearLayout.HORIZONTAL);
			// The tag carries the contact, so the click listener and FiltrarContactos recover it
			// from the row alone.
			oLinearLayoutContacto.setTag(oContacto);
			oLinearLayoutContacto.setBackgroundResource(R.drawable.boton_gris);
			oLinearLayoutContacto.setOnClickListener(onclickLinearLayout);
			
			//Crear ImageView con el icono del contacto
			oImageView=new ImageView(this);
			oLinearLayoutContacto.addView(oImageView);
			oImageView.setLayoutParams(lpImageView);																																														
			// Contacts without a small photo get a default drawable.
			if (oContacto.bmpIconoLow!=null)
			  oImageView.setImageBitmap(oContacto.bmpIconoLow);	else
			  oImageView.setImageResource(R.drawable.extra_contacto_azul);
			  
			//Crear el LinearLayout donde pondremos el texto del contacto
			oLinearLayoutParaTextos=new LinearLayout(this);
			oLinearLayoutContacto.addView(oLinearLayoutParaTextos);
			oLinearLayoutParaTextos.setLayoutParams(lpLinearLayoutParaTextos);
			oLinearLayoutParaTextos.setOrientation(LinearLayout.VERTICAL);
			
			//Crear TextView
			oTextView=new TextView(this);
			oLinearLayoutParaTextos.addView(oTextView);
			oTextView.setLayoutParams(lpTextView);									
			oTextView.setText(oContacto.sNombre);
			oTextView.setTextSize(iTamanoTexto);
			
			//Crear TextView
			oTextView=new TextView(this);
			oLinearLayoutParaTextos.addView(oTextView);
			oTextView.setLayoutParams(lpTextView);									
			oTextView.setText(oContacto.ObtenerTelefonosDeContacto());
			oTextView.setTextColor(Color.GRAY);
			// For example, with iTamanoTexto 21 the phone line uses size 15, since 15.75 is
			// truncated.
			oTextView.setTextSize((int) (iTamanoTexto*0.75));
				
			// The pencil is added only when edit mode is on, which is why switching edit mode on
			// rebuilds every row.
			if (bEditarContactos) {
				//Crear ImageView
				oImageView=new ImageView(this);
				oLinearLayoutContacto.addView(oImageView);
				oImageView.setLayoutParams(lpImageEditar);
				oImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);	
				oImageView.setImageResource(R.drawable.lapiz);
			}
		}
	}
}

//Envia un mensaje a este objeto mediante un Handler.
//Todo lo que sea acceder al GUI, debe llamarse a traves de este metodo
private void EnviarMensajeGUI(String sMensaje) {
	Message msg=new Message();
	Bundle bundle=new Bundle();
	bundle.putString("Accion",sMensaje);						
	msg.setData(bundle);
	handlerRecibidorDeMensajes.sendMessage(msg);
}

private void ElegirUnTelefono(final clsContacto oContacto) {
	// An empty phone list only shows a toast and offers no choice.
	if (oContacto.cTelefonos.size()==0)
		MostrarToast(getString(R.string.Global_ContactoSinTelefono));
		else{
		final String[] arrsTelefonos=new String[oContacto.cTelefonos.size()];							
		String[] arrsTextos=new String[oContacto.cTelefonos.size()];
		for (int i=0; i<oContacto.cTelefonos.size(); i++) {
			arrsTelefonos[i]=oContacto.cTelefonos.get(i).sNumero;
			// The empty string is passed as the label for custom phone types, so such numbers may
			// show empty brackets.
			String sEtiqueta=(String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), oContacto.cTelefonos.get(i).iTipo, "");
			arrsTextos[i]=oContacto.cTelefonos.get(i).sNumero+" ("+sEtiqueta+")";		
		}

		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.AnadirCelda_Llamar_SeleccionarNumero));
		// With -1, no item starts checked; choosing any item finishes right away and closes the
		// list.
		int selected=-1;
		builder.setSingleChoiceItems(arrsTextos, selected, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int iPosicion) {
				Finalizar(oContacto, arrsTelefonos[iPosicion]);
				dialog.cancel();
			}
		});
		AlertDialog alert=builder.create();
		alert.show();
	}
}

void Finalizar(clsContacto oContacto, String sTelefonoSeleccionado) {
	//Obtener el icono de mas alto resolucion
	Bitmap bmpIconoHigh=oContacto.ObtenerImagenDeContactoAltaResolucion();
	if (bmpIconoHigh!=null) { 
		//Almacenar a disco la imagen								
		boolean rc=clsGlobal.SalvarBitmap(this, Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion), "TempContact.png2", bmpIconoHigh);
		if (rc==false)	{
			MessageBox(clsGlobal.sError);
			return;								
		}
	}
	
	switch (iModoFuncionamiento) {
		case iMODO_SOLO_SELECCIONAR_UN_NUMERO: 
				// The icon path is built the same way as in the save above.
				Intent oIntent=new Intent();
				oIntent.putExtra("sId", oContacto.sId);
				oIntent.putExtra("sNombre", oContacto.sNombre);
				oIntent.putExtra("sTelefono", sTelefonoSeleccionado);
				//Si bmpIcono!=null, hay una imagen guardada en disco, cuya ruta le paso para que copie 
				//este archivo donde el necesite
				oIntent.putExtra("sIcono", Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion)+"/TempContact.png2");													
				setResult(RESULT_OK, oIntent);
				finish();	
				break;
		// The call screen gets only the number; this activity then closes without setting a
		// result, so the caller still sees RESULT_CANCELED.
		case iMODO_SELECCIONAR_UN_CONTACTO_Y_LLAMAR:
				oIntent=new Intent(this, clsContandoParaLlamar.class);		
				oIntent.putExtra("sNumero", sTelefonoSeleccionado);
				startActivity(oIntent);
				finish();
				break;
	}
}

/**
 * Hides every row whose accent-free name, in upper case, does not contain the search text. An
 * empty string is contained in every name, so clearing the box shows all rows again.
 */
void FiltrarContactos(String sCadena) {
	// Locale.US keeps the upper-casing fixed whatever the device language is. Accents are dropped
	// as in sNombreSinAcentos, so "díaz" finds "Díaz".
	sCadena=Normalizer.normalize(sCadena, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toUpperCase(Locale.US);
	clsGlobal.GuardarLog("FiltrarContactos '"+sCadena+"'");

	LinearLayout llContacto;
	clsContacto oContacto;
	// Only rows attached to llContactos are filtered, which is why the handler calls this again
	// after re-attaching them.
	for (int i=0; i<llContactos.getChildCount(); i++) {
		llContacto=(LinearLayout) llContactos.getChildAt(i);
		oContacto=(clsContacto) llContacto.getTag();
		// Rows without a contact tag are skipped and keep their visibility.
		if (oContacto!=null) {
			String sNombre=oContacto.sNombreSinAcentos.toUpperCase(Locale.US);
			if (sNombre.contains(sCadena))
				llContacto.setVisibility(View.VISIBLE);
				else llContacto.setVisibility(View.GONE);
		}
	}
	clsGlobal.GuardarLog("FiltrarContactos fin");
}

OnClickListener onclickLinearLayout=new OnClickListener() {
public void onClick(View v) {
	// In edit mode the tap opens the system editor for this contact's id; otherwise it picks a
	// number.
	clsContacto oContacto=(clsContacto)v.getTag();
	if (bEditarContactos) {		
		oContactoEnEdicion=oContacto;
		try {
			Intent intent=new Intent(Intent.ACTION_EDIT);
			Uri uri=Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(oContacto.sId));
			intent.setData(uri);
			startActivityForResult(intent, ACTIVITY_RESULT_MODIFICAR_CONTACTO);
		} catch (Exception e) {
			MostrarToast(e.toString());
		}		
	}	else{		
		// A single number is used directly; zero or several go to ElegirUnTelefono, which toasts
		// for zero and offers a list otherwise.
		if (oContacto.cTelefonos.size()==1)
			Finalizar(oContacto, oContacto.cTelefonos.get(0).sNumero);	
			else ElegirUnTelefono(oContacto);	
	}
}
};

OnClickListener onimgviewIniciarEdicion=new OnClickListener() {
public void onClick(View v) {
	// The fade plays on every tap, even when editing is not allowed.
	v.startAnimation(oAlphaAnimation);
	// Editing depends on a user preference; when it is off, only a toast is shown.
	if (clsPrincipal.oDatos.oPreferencias.bElUsuarioPuedeEditarContactos==false) 
		MostrarToast(getString(R.string.MostrarContactos_NoPuedeEditar));
		else{
		//Preguntar si quiere habilitar la edicion de los contactos
		AlertDialog.Builder builder=new AlertDialog.Builder(clsMostrarContactos.this);
		builder.setMessage(getString(R.string.PreguntarParaIniciarEdicionDeContactos));
		builder.setPositiveButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The flag is set before the rebuild starts, so the worker adds a pencil to each
				// row.
				bEditarContactos=true;
				butAnadir.setVisibility(View.VISIBLE);
				imgviewIniciarEdicion.setVisibility(View.GONE);
				
				//Crear el procesador
				prgdlg=ProgressDialog.show(clsMostrarContactos.this,"",getString(R.string.Global_PorFavorEspere));
				clsGlobal.BloquearRotacion(clsMostrarContactos.this);
				
				// The old rows are removed now; the handler attaches the new ones once the worker
				// posts MostrarContactos.
				llContactos.removeAllViews();
				new Thread() {
				  public void run() {
				  	try{
							TareaCrearLayoutConContactos();
						}	catch (Exception e) {
							clsGlobal.GuardarLog(e.toString());
							MostrarToast(e.toString());
						}
						EnviarMensajeGUI("MostrarContactos");
						EnviarMensajeGUI("CancelarProgressDialog");	
					}
				}.start();
			}
		});
		builder.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int iPosicion) {
				dialog.cancel();
			}			
		});
		Dialog d=builder.create();
		d.show();
	}
}
};

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Both branches run whatever resultCode is, so cancelling the editor also rereads the contact
	// and rebuilds the rows.
	if (requestCode==ACTIVITY_RESULT_MODIFICAR_CONTACTO) {
		clsGlobal.GuardarLog("ACTIVITY_RESULT_MODIFICAR_CONTACTO 1");
		//Buscar el contacto modificado
		ReleerContactoEditado();

		//Crear el procesador
		prgdlg=ProgressDialog.show(this,"",getString(R.string.Global_PorFavorEspere));
		// Unlike the add branch, the modified contact was already reread on the UI thread before
		// this; the worker only rebuilds the rows.
		clsGlobal.BloquearRotacion(this);
		
		llContactos.removeAllViews();
		new Thread() {
		  public void run() {
		  	try{
					TareaCrearLayoutConContactos();
				}	catch (Exception e) {
					clsGlobal.GuardarLog(e.toString());
					MostrarToast(e.toString());
				}
				EnviarMensajeGUI("MostrarContactos");
				EnviarMensajeGUI("CancelarProgressDialog");	
			}
		}.start();
	} else
	if (requestCode==ACTIVITY_RESULT_ANADIR_CONTACTO) {
		clsGlobal.GuardarLog("ACTIVITY_RESULT_ANADIR_CONTACTO 1");
		//Crear el procesador
		prgdlg=ProgressDialog.show(this,"",getString(R.string.Global_PorFavorEspere));
		clsGlobal.BloquearRotacion(this);
		
		// After an add, the whole contact list is read again on the worker thread, because the new
		// contact's id is not known here.
		llContactos.removeAllViews();
		new Thread() {
		  public void run() {
		  	try{
					clsPrincipal.oDatos.LeerContactos(handlerRecibidorDeMensajes);
					TareaCrearLayoutConContactos();
				}	catch (Exception e) {
					clsGlobal.GuardarLog(e.toString());
					MostrarToast(e.toString());
				}
				EnviarMensajeGUI("MostrarContactos");
				EnviarMensajeGUI("CancelarProgressDialog");	
			}
		}.start();
	}
}

/**
 * Replaces oContactoEnEdicion in the shared list with a fresh clsContacto built from the device's
 * contacts. It runs on the UI thread and scans every contact until the ids match.
 */
public void ReleerContactoEditado() {
	//Releer del telefono el contacto editado
	clsGlobal.GuardarLog("ReleerContactoEditado 1");
	// The stale entry is removed first; if no contact with that id is found, as when it was
	// deleted in the editor, it simply stays out of the list.
	clsPrincipal.oDatos.cContactos.remove(oContactoEnEdicion);
	clsGlobal.GuardarLog("ReleerContactoEditado 2");
	ContentResolver cr=getContentResolver();
	Cursor cur=cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

	//Recorrer todos los contactos
	while (cur.moveToNext()) {
		try{
			String sId=cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));			
			// Every contact except the edited one is skipped.
			if (oContactoEnEdicion.sId.equals(sId)==false)
				continue;
			
			clsGlobal.GuardarLog("ReleerContactoEditado 2a");
			String sNombre=cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			clsContacto oContacto=new clsContacto(this, sId, sNombre);
			// The new entry is added at the end, so the list has to be sorted again.
			clsPrincipal.oDatos.cContactos.add(oContacto);
			clsGlobal.GuardarLog("Ordenando...");
			// Contacts are sorted by accent-free name, ignoring case, the same key the filter
			// searches.
			Collections.sort(clsPrincipal.oDatos.cContactos, new Comparator<clsContacto>() {
				public int compare(clsContacto c1, clsContacto c2) { //Permite ordenar el array
					return c1.sNombreSinAcentos.compareToIgnoreCase(c2.sNombreSinAcentos);
				}});
			// The cursor is closed on this early return as well as after the loop.
			cur.close();
			return;
		}catch (Exception e) {
			clsGlobal.GuardarLog(e.toString());
			MostrarToast(e.toString());
		}
	}
	cur.close();
	clsGlobal.GuardarLog("ReleerContactoEditado 3");
}

/**
 * Opens the system screen for inserting a contact; onActivityResult's add branch then reloads the
 * list.
 */
public void onbutAnadir(View v) {
	Intent i=new Intent(Intent.ACTION_INSERT); 
	i.setType(ContactsContract.Contacts.CONTENT_TYPE);
	startActivityForResult(i, ACTIVITY_RESULT_ANADIR_CONTACTO);		
}

/**
 * The toast is posted to the main looper, so worker threads such as the row builders can call this
 * from their catch blocks.
 */
public void MostrarToast(final String sMensajeNuevo) {
	Handler OurHandler=new Handler(Looper.getMainLooper()); //Inform the Activity to run something new
	OurHandler.post(new Runnable() {
	public void run() {
	Toast toast1=Toast.makeText(clsMostrarContactos.this, sMensajeNuevo, Toast.LENGTH_LONG);
	toast1.setGravity(Gravity.CENTER, 0, 0);
	toast1.show();
	}
	});
}
/**
 * Same as MostrarToast but with the short duration.
 */
public void MostrarToastCorto(final String sMensajeNuevo) {
	Handler OurHandler=new Handler(Looper.getMainLooper()); //Inform the Activity to run something new
	OurHandler.post(new Runnable() {
	public void run() {
	Toast toast1=Toast.makeText(clsMostrarContactos.this, sMensajeNuevo, Toast.LENGTH_SHORT);
	toast1.setGravity(Gravity.CENTER, 0, 0);
	toast1.show();
	}
	});
}

/**
 * Shows a message whose OK button only closes the dialog.
 */
public void MessageBox(String strMensaje) {
	AlertDialog.Builder builder=new AlertDialog.Builder(this);
	builder.setMessage(strMensaje);
	builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	     public void onClick(DialogInterface dialog, int which) {}
		});
	Dialog d=builder.create();
	d.show();
}

/**
 * Converts density-independent pixels to pixels, rounding to the nearest pixel.
 */
private int ConvertirDPenPX(int dp) {
	DisplayMetrics displayMetrics=getResources().getDisplayMetrics();
	// For example, at density 1.5 a 5 dp margin gives 7.5 plus 0.5, so 8 pixels; at density 2.0,
	// 100 dp gives 200.
	return (int) (dp * displayMetrics.density + 0.5);
}

}
