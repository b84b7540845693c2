/*
 * Adds a battery cell without asking the user anything. onCreate saves the full-battery image as
 * the shared temporary icon and, if that succeeds, starts a very short countdown. When the
 * countdown ends, it finishes with the battery action, an empty text, black centred text and the
 * icon path as the result. If saving fails, the result stays cancelled and only an error toast is
 * shown.
 */
package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

public class clsAnadirCeldaBateria extends Activity 
{
	/**
	 * Created in onCreate with this activity as context.
	 */
	clsLog oLog;
	
	//Vista
	ImageView imgviewIcono;
	EditText txtTexto;
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		boolean rc;
		Bitmap oBitmap;
		
		//Retorno por defecto
		setResult(RESULT_CANCELED, null);
		
		//Log (LISTO)
		oLog = new clsLog(this);
		
		//Directo sobre el icono por defecto
		oBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateria100);
		// Writes to the same TempImage.png2 file used by the other cell screens; the sIcono extra
		// built in onFinish must point to it.
		rc = clsGlobal.SalvarBitmap(this, Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion), "TempImage.png2", oBitmap);
		if (rc==false) {
			MostrarToast(clsGlobal.sError);
		}
		else {
			//Activar un temporizador para quitar la ventana tras un breve instante
			MyCount counter = new MyCount(10, 10);
			// Set to 10 ms with a 10 ms interval, so onFinish runs about 10 ms after onCreate and
			// the result is set from the timer callback rather than during creation.
			counter.start();
		}
	}
	public void MostrarToast (final String sMensajeNuevo)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() 
			{
				Toast toast1 = Toast.makeText(clsAnadirCeldaBateria.this, sMensajeNuevo, Toast.LENGTH_LONG);
				toast1.setGravity(Gravity.CENTER, 0, 0);
				toast1.show();
			}
		});
	}
	/**
	 * Shows a modal message whose OK button only closes the dialog.
	 */
	public void MessageBox (String strMensaje)
	{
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
	 * Inner class, so onFinish can call the enclosing activity's setResult, finish and getString.
	 */
	public class MyCount extends CountDownTimer
	{
        public MyCount(long millisInFuture, long countDownInterval)
        {
             super(millisInFuture, countDownInterval);
        }
        
        @Override
        public void onFinish() 
        {
        	// The extras match those the chooser sets for its direct cells (iAccion, sTexto,
        	// sIcono, gravity, colour), so the caller reads the same keys whichever screen made
        	// the cell.
        	Intent oIntent = new Intent();
			oIntent.putExtra("iAccion", clsDatos.iACCION_BATERIA);
			oIntent.putExtra("sTexto", "");
			oIntent.putExtra("sIcono", Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion) + "/TempImage.png2");
			oIntent.putExtra("iGravedadDelTexto", Gravity.CENTER);
			oIntent.putExtra("iColorDelTexto", Color.parseColor("#FF000000"));
			setResult(Activity.RESULT_OK, oIntent);
			finish();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
              //Don't care :D
        		
        }
	}
}
