/*
 * Lets the user pick the kind of action a new launcher cell will perform and returns the result to
 * whoever started this activity. Tapping an icon in the list runs onClickIcono, which highlights
 * that icon, records the chosen action code in iAccionSeleccionada and shows its name and detail
 * text. The continue button then acts on that stored code. Some actions open a further
 * configuration activity and pass on the cell size through static fields; the rest save a stock
 * image to external storage and finish at once with the cell data. A result from a sub-activity is
 * forwarded unchanged through onActivityResult, so the caller gets one result for the whole flow.
 */
package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class clsAnadirCelda extends Activity 
{
	//Constantes globales
	static final int ACTIVITY_RESULT_ANADIR_CELDA = 1;
	
	/**
	 * Action code chosen by onClickIcono and read by onbutContinuar; -1 means nothing is selected,
	 * or the last tapped tag was not recognised, and sends onbutContinuar to its default branch.
	 */
	private int iAccionSeleccionada = -1;
	/**
	 * Shared by every icon tap; it fades the tapped view from full opacity to half.
	 */
	private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1.0f, 0.5f);
	
	//Ancho y alto de la celda
	public static int iAnchoCelda = 500, iAltoCelda = 500;
			
	//Dibujo
	LinearLayout	llPrincipal;
	/**
	 * Scroll container around llIconos; onClickIcono scrolls it so the tapped icon ends up near
	 * the vertical middle.
	 */
	ScrollView		scrollView1;
	/**
	 * Holds the selectable icons; each child is cast to LinearLayout when selection is cleared, so
	 * every child must be one.
	 */
	LinearLayout	llIconos;
	/**
	 * Shows the selected action's name, or "None" until the first tap.
	 */
	TextView		lblAccionSeleccionada;
	TextView		lblAccionSeleccionadaDetalle;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_anadir_celda);
		
		//Retorno por defecto
		setResult(RESULT_CANCELED, null);
		
		//Obtener las vistas
		llPrincipal 				= (LinearLayout) findViewById(R.id.llPrincipal);
		scrollView1 				= (ScrollView) findViewById (R.id.scrollView1);
		llIconos					= (LinearLayout) findViewById (R.id.llIconos);
		lblAccionSeleccionada		= (TextView) findViewById (R.id.lblAccionSeleccionada);
		lblAccionSeleccionadaDetalle= (TextView) findViewById (R.id.lblAccionSeleccionadaDetalle);
		// Starts with the "none" text so the screen shows that no action is chosen yet, matching
		// iAccionSeleccionada = -1.
		lblAccionSeleccionada.setText(getString(R.string.AnadirCelda_AccionSeleccionada) + ": "+getString(R.string.Global_Ninguno));
		lblAccionSeleccionadaDetalle.setText("");
		//Asignar los tamaños de texto
		clsGlobal.AsignarTamanoDeTexto(llPrincipal, clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto);
	}
	/**
	 * Each tappable icon carries a String tag naming its action; the tag, not the view's position,
	 * decides which action code is stored.
	 */
	public void onClickIcono (View v)
	{//Comprobar parametros
		if (v!=null) {
			// Marks the tapped icon in grey; the loop below clears the background of every other
			// icon, so only one stays marked.
			v.setBackgroundColor(Color.parseColor("#FF666666"));
			v.startAnimation(oAlphaAnimation);
			// Centres the icon in the visible area: for an icon with top 800 and height 100 in a
			// 600-high scroll view, the target is 800 - 300 + 50 = 550.
			scrollView1.smoothScrollTo(v.getLeft(), v.getTop() - scrollView1.getHeight()/2 + v.getHeight()/2);
		}
		
		//Deseleccionar el resto
		for (int i=0; i<llIconos.getChildCount(); i++)
		{
			LinearLayout llAux = (LinearLayout) llIconos.getChildAt (i);
			// Compares by identity, so only the tapped view itself keeps its highlight.
			if (llAux != v) {
				llAux.setBackgroundColor(0);
			}
		}
		
		//Marcar segun el tag
		String sTag = (String) v.getTag();
		// Each branch sets the action code and both labels together, so the stored code and the
		// text shown always match.
		if (sTag.equals("iACCION_LLAMAR")) 
		{
			iAccionSeleccionada = clsDatos.iACCION_LLAMAR;
			lblAccionSeleccionada.setText(getString(R.string.Accion_LlamarANumero)+":");
			lblAccionSeleccionadaDetalle.setText(R.string.Accion_LlamarANumeroDetalle);
		}
		else if (sTag.equals("iACCION_DIAL")) 
		{
			iAccionSeleccionada = clsDatos.iACCION_DIAL;
			lblAccionSeleccionada.setText(getString(R.string.Accion_AbrirDial)+":");
			lblAccionSeleccionadaDetalle.setText(R.string.Accion_AbrirDialDetalle);
		}
		else if (sTag.equals("iACCION_BATERIA")) 
		{
			iAccionSeleccionada = clsDatos.iACCION_BATERIA;
			lblAccionSeleccionada.setText(getString(R.string.Accion_Bateria)+":");
			lblAccionSeleccionadaDetalle.setText(R.string.Accion_BateriaDetalle);
		}
		else if (sTag.equals("iACCION_EJECUTAR_APP")) 
		{
			iAccionSeleccionada = clsDatos.iACCION_EJECUTAR_APP;
			lblAccionSeleccionada.setText(getString(R.string.Accion_Ejecutar_Aplicacion)+":");
			lblAccionSeleccionadaDetalle.setText(R.string.Accion_Ejecutar_AplicacionDetalle);
		}
		else if (sTag.equals("iACCION_MOSTRAR_APPS_Y_EJECUTAR")) 
		{
			iAccionSeleccionada = clsDatos.iACCION_MOSTRAR_APPS_Y_EJECUTAR;
			lblAccionSeleccionada.setText(getString(R.string.Accion_Mostrar_Aplicaciones)+":");
			lblAccionSeleccionadaDetalle.setText(R.string.Accion_Mostrar_AplicacionesDetalle);
		}
		else if (sTag.equals("iACCION_MOSTRAR_CONTACTOS_Y_LLAMAR")) 
		{
			iAccionSeleccionada = clsDatos.iACCION_MOSTRAR_CONTACTOS_Y_LLAMAR;
			lblAccionSeleccionada.setText(getString(R.string.Accion_Mostrar_Contactos_Y_Llamar)+":");
			lblAccionSeleccionadaDetalle.setText(R.string.Accion_Mostrar_Contactos_Y_LlamarDetalle);
		}
		else if (sTag.equals("iACCION_MOSTRAR_LLAMADAS_PERDIDAS")) 
		{
			iAccionSeleccionada = clsDatos.iACCION_MOSTRAR_LLAMADAS_PERDIDAS;
			lblAccionSeleccionada.setText(getString(R.string.Accion_Mostrar_Llamadas_Perdidas)+":");
			lblAccionSeleccionadaDetalle.setText(R.string.Accion_Mostrar_Llamadas_PerdidasDetalle);
		}
		else if (sTag.equals("iACCION_MOSTRAR_SMS")) 
		{
			iAccionSeleccionada = clsDatos.iACCION_MOSTRAR_SMS;
			lblAccionSeleccionada.setText(getString(R.string.Accion_Mostrar_Sms)+":");
			lblAccionSeleccionadaDetalle.setText(R.string.Accion_Mostrar_SmsDetalle);
		}
		else if (sTag.equals("iACCION_WIDGET")) 
		{
			iAccionSeleccionada = clsDatos.iACCION_WIDGET;
			lblAccionSeleccionada.setText(getString(R.string.Accion_Widget)+":");
			lblAccionSeleccionadaDetalle.setText(R.string.Accion_WidgetDetalle);
		}
		else if (sTag.equals("iACCION_BIG_EMAIL")) 
		{
			iAccionSeleccionada = clsDatos.iACCION_BIG_EMAIL;
			lblAccionSeleccionada.setText(getString(R.string.Accion_BigEmail)+":");
			lblAccionSeleccionadaDetalle.setText(R.string.Accion_BigEmailDetalle);
		}
		else 
		{
			// An unrecognised tag resets the selection, so continuing shows the "first step" hint
			// instead of acting on a stale choice.
			iAccionSeleccionada = -1;
			lblAccionSeleccionada.append("'" + sTag+"'??");
			MostrarToast("Tag not known '"+sTag+"'");
		}
	}
	/**
	 * Runs the stored action. Actions that need more setup launch a sub-activity whose outcome
	 * comes back through onActivityResult. Fixed-icon actions finish directly with iAccion, sTexto
	 * and sIcono extras, plus text gravity and colour for the counter cells.
	 */
	public void onbutContinuar (View v)
	{
		Bitmap oBitmap;
		boolean rc;
		switch (iAccionSeleccionada)
		{
			// Reached while iAccionSeleccionada is still -1, meaning no icon has been chosen or
			// the last tag was unknown.
			default:MostrarToast(getString(R.string.AnadirCelda_PrimerPaso));
					break;

			// The cell size goes to the next activity through its static fields, so it has to be
			// assigned before startActivityForResult.
			case clsDatos.iACCION_LLAMAR:
				clsAnadirCeldaLlamar.iAnchoCelda = iAnchoCelda;
				clsAnadirCeldaLlamar.iAltoCelda = iAltoCelda;
				Intent oIntent = new Intent(this, clsAnadirCeldaLlamar.class);
				startActivityForResult(oIntent, ACTIVITY_RESULT_ANADIR_CELDA);
				break;
				
			case clsDatos.iACCION_DIAL:
				clsAnadirCeldaDialer.iAnchoCelda = iAnchoCelda;
				clsAnadirCeldaDialer.iAltoCelda = iAltoCelda;
				oIntent = new Intent(this, clsAnadirCeldaDialer.class);
				startActivityForResult(oIntent, ACTIVITY_RESULT_ANADIR_CELDA);
				break;
				
			case clsDatos.iACCION_BATERIA:
				oIntent = new Intent(this, clsAnadirCeldaBateria.class);
				startActivityForResult(oIntent, ACTIVITY_RESULT_ANADIR_CELDA);
				break;
				
			case clsDatos.iACCION_EJECUTAR_APP:
				clsAnadirCeldaEjecutarApp.iAnchoCelda = iAnchoCelda;
				clsAnadirCeldaEjecutarApp.iAltoCelda = iAltoCelda;
				oIntent = new Intent(this, clsAnadirCeldaEjecutarApp.class);
				startActivityForResult(oIntent, ACTIVITY_RESULT_ANADIR_CELDA);
				break;
				
			case clsDatos.iACCION_MOSTRAR_CONTACTOS_Y_LLAMAR:
				oBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.contactos);
				// Every fixed-icon case writes the same file, TempImage.png2, in the application
				// folder; the sIcono path below must name that same file. On failure the activity
				// stays open and shows clsGlobal.sError.
				rc = clsGlobal.SalvarBitmap(this, Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion), "TempImage.png2", oBitmap);
				if (rc==false) {
					MostrarToast(clsGlobal.sError);
					break;
				}
				oIntent = new Intent();
				oIntent.putExtra("iAccion", iAccionSeleccionada);
				oIntent.putExtra("sTexto", "");
				oIntent.putExtra("sIcono", Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion) + "/TempImage.png2");
				setResult(Activity.RESULT_OK, oIntent);
				finish();
				break;

			case clsDatos.iACCION_WIDGET:
				oIntent = new Intent(this, clsAnadirCeldaWidget.class);
				startActivityForResult(oIntent, ACTIVITY_RESULT_ANADIR_CELDA);
				break;
				
			case clsDatos.iACCION_MOSTRAR_APPS_Y_EJECUTAR:
				oBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.aplicaciones);
				rc = clsGlobal.SalvarBitmap(this, Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion), "TempImage.png2", oBitmap);
				if (rc==false) {
					MostrarToast(clsGlobal.sError);
					break;
				}
				oIntent = new Intent();
				oIntent.putExtra("iAccion", iAccionSeleccionada);
				oIntent.putExtra("sTexto", "");
				oIntent.putExtra("sIcono", Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion) + "/TempImage.png2");
				setResult(Activity.RESULT_OK, oIntent);
				finish();
				break;
				
			case clsDatos.iACCION_MOSTRAR_LLAMADAS_PERDIDAS:
				oBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.llamadas_perdidas);
				rc = clsGlobal.SalvarBitmap(this, Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion), "TempImage.png2", oBitmap);
				if (rc==false) {
					MostrarToast(clsGlobal.sError);
					break;
				}
				oIntent = new Intent();
				oIntent.putExtra("iAccion", iAccionSeleccionada);
				// Shows the current missed-call count only when there is at least one, e.g. 3
				// gives "3" and 0 gives an empty text.
				if (clsPrincipal.oDatos.iLlamadasPerdidas>0) oIntent.putExtra("sTexto", ""+clsPrincipal.oDatos.iLlamadasPerdidas);
				else									  		oIntent.putExtra("sTexto", "");
				// The count is drawn in red in the bottom-left corner of the icon; the SMS case
				// below centres its count instead.
				oIntent.putExtra("iGravedadDelTexto", Gravity.BOTTOM | Gravity.LEFT);
				oIntent.putExtra("iColorDelTexto", Color.parseColor("#FFFF0000"));
				oIntent.putExtra("sIcono", Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion) + "/TempImage.png2");
				setResult(Activity.RESULT_OK, oIntent);
				finish();
				break;
				
			case clsDatos.iACCION_MOSTRAR_SMS:
				oBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sobre);
				rc = clsGlobal.SalvarBitmap(this, Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion), "TempImage.png2", oBitmap);
				if (rc==false) {
					MostrarToast(clsGlobal.sError);
					break;
				}
				oIntent = new Intent();
				oIntent.putExtra("iAccion", iAccionSeleccionada);
				if (clsPrincipal.oDatos.iSmsNuevos>0)  oIntent.putExtra("sTexto", ""+clsPrincipal.oDatos.iSmsNuevos);
				else									  oIntent.putExtra("sTexto", "");
				oIntent.putExtra("iGravedadDelTexto", Gravity.CENTER);
				oIntent.putExtra("iColorDelTexto", Color.parseColor("#FFFF0000"));
				oIntent.putExtra("sIcono", Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion) + "/TempImage.png2");
				setResult(Activity.RESULT_OK, oIntent);
				finish();
				break;
				
			case clsDatos.iACCION_BIG_EMAIL:
				clsAnadirCeldaEjecutarAppEspecifica.iAnchoCelda = iAnchoCelda;
				clsAnadirCeldaEjecutarAppEspecifica.iAltoCelda = iAltoCelda;
				// This case reuses the generic specific-app screen and picks which external app it
				// targets through the static iAplicacionExterna field.
				clsAnadirCeldaEjecutarAppEspecifica.iAplicacionExterna = clsDatos.iAPP_EXTERNA_BIG_EMAIL;
				oIntent = new Intent(this, clsAnadirCeldaEjecutarAppEspecifica.class);
				startActivityForResult(oIntent, ACTIVITY_RESULT_ANADIR_CELDA);
				break;
		}
	}
	/**
	 * Cancels the whole flow with no data, like the default result set in onCreate.
	 */
	public void onbutCancelar (View v)
	{
		//Salir
		setResult(Activity.RESULT_CANCELED, null);
		finish();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // requestCode is not checked, because ACTIVITY_RESULT_ANADIR_CELDA is the only request
	    // this activity makes. A cancel in the sub-activity cancels this one too, and any other
	    // result passes the sub-activity's data through unchanged.
	    if (resultCode == RESULT_CANCELED) {
	    	setResult(Activity.RESULT_CANCELED, null);
	    	finish();
	    }
	    else {
	    	setResult(Activity.RESULT_OK, data);
	    	finish();
	    }
	}
	/**
	 * Posts the toast to the main looper, where Android requires it to be shown, so the method can
	 * be called from any thread; the toast appears centred.
	 */
	public void MostrarToast (final String sMensajeNuevo)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() 
            {
	    		Toast toast1 = Toast.makeText(clsAnadirCelda.this, sMensajeNuevo, Toast.LENGTH_LONG);
     			toast1.setGravity(Gravity.CENTER, 0, 0);
     			toast1.show();
            }
        });
	}
}
