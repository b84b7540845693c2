/*
 * Lets the user build a dialer cell from a text and an icon. The icon is kept as the file
 * TempImage.png2 in the application folder on external storage. A fresh start fills the text and
 * icon from the launching intent's extras, or uses the default dial drawable, and writes that icon
 * to the file at once. The gallery button starts a picker. On a worker thread the chosen image is
 * copied to a separate crop file and handed to CropImage. The cropped result is then decoded,
 * given rounded corners and saved over the icon file. Progress text and dismissal go from the
 * worker to the UI thread through handlerRecibidorDeMensajes. onbutContinuar returns the text, the
 * icon file path and the cell size as an OK result.
 */
package ixvalio.mega.icon.launcher;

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
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.FileDescriptor;
import java.io.FileOutputStream;

public class clsAnadirCeldaDialer extends Activity {
	
	EditText txtTexto;
	ImageView imgviewIcono;
	/**
	 * Request codes that let onActivityResult tell the gallery pick (1002) from the crop result
	 * (1003).
	 */
	private final static int ACTIVITY_RESULT_SELECCIONAR_FOTO_DE_GALERIA = 1002;
	private final static int ACTIVITY_RESULT_CROPPED = 1003;
    /**
     * Static and public, so the 500 x 500 size is shared by every instance and any code can change
     * it. It is the decode bound, the crop aspect and output size, and the size returned to the
     * caller.
     */
    public static int iAnchoCelda = 500;
    public static int iAltoCelda = 500;
	
	/**
	 * Non-null only from the moment onActivityResult shows the dialog until the handler dismisses
	 * it.
	 */
	ProgressDialog prgdlg = null;
    clsLog oLog;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_anadir_celda_dialer);
        // Cancelled is the default result, so leaving by Back or any path other than
        // onbutContinuar reports a cancel.
        setResult(RESULT_CANCELED);
    
        oLog=new clsLog(this);
        
        txtTexto=(EditText)findViewById(R.id.txtTexto);
        imgviewIcono=(ImageView)findViewById(R.id.imgviewIcono);
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // Only on a fresh start: after a recreation the extras are not applied again and the temp
        // file is not rewritten.
        if(savedInstanceState==null){
        	// The default is set first, so it stays when the extras carry no icon, the file is not
        	// accepted, or loading runs out of memory.
        	imgviewIcono.setImageResource(R.drawable.dial);
	        Bundle bundle = getIntent().getExtras();
	        if (bundle != null) {
	        	String sTexto=bundle.getString("sTexto");  
	        	String sIcono=bundle.getString("sIcono");  
	        	txtTexto.setText(sTexto);
	        	
	            if ( clsGlobal.ExisteFichero(sIcono)==true){
	            	try{imgviewIcono.setImageURI(Uri.parse(sIcono));}
	            	catch(OutOfMemoryError e){MostrarToast("OutOfMemoryError:\n"+e.toString());}
				}
	            else
	            	MostrarToast("File doesn't exist:\n'"+sIcono+"'");
	        }
	        // Whatever ended up shown, the default or the loaded icon, is saved as TempImage.png2.
	        // This way the path that onbutContinuar returns names a file even if the user changes
	        // nothing. The drawable is taken as a BitmapDrawable.
	        Drawable oDrawable=imgviewIcono.getDrawable();
	        Bitmap oBitmap=((BitmapDrawable)oDrawable).getBitmap();
	        boolean rc=clsGlobal.SalvarBitmap(this, Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion), "TempImage.png2", oBitmap );
	        if (rc==false)
	        	{MostrarToast(clsGlobal.sError);}
        }
    }
	/**
	 * Saves the tapped view's bitmap to the temp file and shows that drawable in imgviewIcono only
	 * when the save succeeds.
	 */
	public void onClickIcono(View v){
		ImageView oImageView=(ImageView)v;
		Drawable oDrawable=oImageView.getDrawable();
		Bitmap oBitmap=((BitmapDrawable)oDrawable).getBitmap();

		boolean rc=clsGlobal.SalvarBitmap(this, Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion), "TempImage.png2",oBitmap);
		if (rc==false)
			{MostrarToast(clsGlobal.sError);}
		else
			imgviewIcono.setImageDrawable(oDrawable);
	}	
	/**
	 * Returns the temp file path, not the bitmap, together with centred black text and the current
	 * cell size. The file is overwritten by each later run of this screen.
	 */
	public void onbutContinuar(View v){
		Intent oIntent = new Intent();
		oIntent.putExtra("iAccion",clsDatos.iACCION_DIAL);
		oIntent.putExtra("sTexto",txtTexto.getText().toString());
		oIntent.putExtra("iGravedadDelTexto", Gravity.CENTER);	// as the default dialer cell
		oIntent.putExtra("iColorDelTexto", Color.parseColor("#000000"));
		oIntent.putExtra("sIcono",Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion)+ "/TempImage.png2");
		oIntent.putExtra("iAncho", iAnchoCelda);
    	oIntent.putExtra("iAlto", iAltoCelda);
		setResult(RESULT_OK, oIntent);
		finish();
	}
	public void onbutCancelar(View v){
		setResult(RESULT_CANCELED);
		finish();
	}
	/**
	 * ACTION_GET_CONTENT limited to image types, shown through a chooser; the pick comes back to
	 * onActivityResult with code 1002.
	 */
	public void onbutAbrirGaleria(View v){
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, getString(R.string.Global_SeleccioneImagenParaMostrar)), ACTIVITY_RESULT_SELECCIONAR_FOTO_DE_GALERIA);
	}
	/**
	 * Only RESULT_OK is handled. A cancelled pick or crop changes nothing, so the shown icon and
	 * the temp file stay as they were.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(resultCode == RESULT_OK && requestCode==ACTIVITY_RESULT_SELECCIONAR_FOTO_DE_GALERIA) {
        	clsGlobal.GuardarLog("onActivityResult Foto de galeria 1");
        	final Uri selectedImageUri = data.getData();
        	clsGlobal.GuardarLog(""+ selectedImageUri);
        	// The dialog is shown and rotation locked before the worker starts, so a rotation does
        	// not recreate the activity while the worker uses this instance and prgdlg.
        	prgdlg = ProgressDialog.show(clsAnadirCeldaDialer.this,"",getString(R.string.Global_PorFavorEspere));
        	clsGlobal.BloquearRotacion(this);
        	clsGlobal.GuardarLog("onActivityResult Foto de galeria 2");
            
        	Thread thr = new Thread() {
         		public void run() {
         			clsGlobal.Sleep(100);
        	       	TareaTomarImagenYRecortar(selectedImageUri);
        	       	// Sent after the task returns, its early returns on error included, so the
        	       	// dialog is closed and rotation unlocked after a failed copy too.
        	       	EnviarMensajeGUI("CancelarProgressDialog");
        	       	clsGlobal.PermitirRotacion(clsAnadirCeldaDialer.this);
        		}
        	};
        	thr.start();

        	clsGlobal.GuardarLog("onActivityResult Foto de galeria fin");
		}
        if(resultCode == RESULT_OK && requestCode==ACTIVITY_RESULT_CROPPED){
        	clsGlobal.GuardarLog("onActivityResult cropped 1");
        	// CropImage reports the cropped file through the "image-path" extra; a missing extra
        	// only shows a toast.
        	String sPath = data.getStringExtra("image-path"); 
		 	if (sPath == null) {
		 		clsGlobal.GuardarLog("onActivityResult cropped sPath=null");
		        MostrarToast("No path");
		        
		 	} else{
		 		clsGlobal.GuardarLog("onActivityResult cropped 2 '"+sPath+"'");
		 		// Decoded with the cell size as bounds. A null result means failure, with the
		 		// reason in clsGlobal.sError.
		 		Bitmap oBitmap=clsGlobal.DecodificarFichero(sPath, iAnchoCelda, iAltoCelda);
		 		if (oBitmap==null){
		 			clsGlobal.GuardarLog("Error: "+clsGlobal.sError);
		 			MostrarToast(clsGlobal.sError);
		 		}
		 		else{
		 			clsGlobal.GuardarLog("onActivityResult cropped 3");
			        // A grey rounded frame is applied. A null return is again reported from
			        // clsGlobal.sError.
			        oBitmap = clsGlobal.getRoundedCornerBitmap(oBitmap, Color.GRAY, 20, 3, this);
			        
			        if (oBitmap==null){
			 			clsGlobal.GuardarLog("Error getRoundedCornerBitmap: "+clsGlobal.sError);
			 			MostrarToast(clsGlobal.sError);
			 		}
			 		else{
			 			clsGlobal.GuardarLog("onActivityResult cropped 4");
					 	// The view is updated before the save, so if the save fails the new
					 	// picture is on screen while the file keeps the previous icon.
					 	imgviewIcono.setImageBitmap(oBitmap);

					 	clsGlobal.GuardarLog("onActivityResult cropped 5");
				 		boolean rc=clsGlobal.SalvarBitmap(this, Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion), "TempImage.png2",oBitmap);
				 		if (rc==false){
				 			clsGlobal.GuardarLog("Error saving bitmap to sdcard: "+clsGlobal.sError);
				 			MostrarToast(clsGlobal.sError);
				 		}
				 		else
				 			clsGlobal.GuardarLog("onActivityResult cropped fin");
			 		}
		 		}
			}
        }
	}
	// Copia la imagen elegida a un fichero temporal y abre el recorte; se ejecuta fuera del hilo de la interfaz
	void TareaTomarImagenYRecortar(Uri selectedImageUri){
		clsGlobal.GuardarLog("TareaTomarImagenYRecortar 1");
		

		String sFicheroAux=Environment.getExternalStorageDirectory()+"/"+getString(R.string.Global_PathDeAplicacion)+ "/TempRecorte.png2";	// not TempImage: a discarded crop keeps the chosen icon
		// Runs off the UI thread, so the dialog text is changed through the handler rather than
		// directly.
		EnviarMensajeGUI("ProgressDialog", getString(R.string.Global_OperacionLarga));
		// From KitKat on, the URI is read through a content-resolver file descriptor and decoded
		// at full size. Older versions first resolve a file path and decode with the cell size as
		// bounds.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			clsGlobal.GuardarLog("TareaTomarImagenYRecortar 2(kitkat o posterior)");
			Bitmap oBitmap;
			// The descriptor is closed on every way out, an out-of-memory decode included
			try(ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedImageUri, "r")){
				    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
				    
				    // An undecodable stream gives a null bitmap; compress then throws, and the
				    // Exception branch reports it.
				    oBitmap=BitmapFactory.decodeFileDescriptor(fileDescriptor);
					parcelFileDescriptor.close();			 
			    	// PNG is lossless, so the quality argument 100 has no effect. The stream is
			    	// closed in finally even when compress throws.
			    	FileOutputStream out = new FileOutputStream(sFicheroAux);
					try{ oBitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
					finally{ out.close(); }
					// Frees the full-size pixels once they are written, since only the file is
					// needed from here on.
					oBitmap.recycle();
		 	}
		 	catch(OutOfMemoryError e){
		 		clsGlobal.GuardarLog("Error recibiendo el archivo en modo Kitkat de la galería: "+e.toString());
		 		MostrarToast(getString(R.string.SinMemoriaFicheroMuyGrande)+"\n"+ e.toString());
		 		// Returning here skips the crop launch; the calling thread still dismisses the
		 		// dialog.
		 		return;
		 	}
		 	catch(Exception e){
		 		clsGlobal.GuardarLog("Error recibiendo el archivo en modo Kitkat de la galería: "+e.toString());
		 		MostrarToast(e.toString());
		 		return;
		 	}
		}
		else{
			clsGlobal.GuardarLog("TareaTomarImagenYRecortar 3(normal)");
			String sImagenSeleccionada;
			String selectedImagePath;
			selectedImagePath = ObtenerPathDeUri(selectedImageUri);
			if (selectedImagePath!= null) 
				sImagenSeleccionada=selectedImagePath;
			else 
				sImagenSeleccionada= selectedImageUri.getPath();
			
			clsGlobal.GuardarLog(sImagenSeleccionada);
			Bitmap oBitmap;
		 	try{
		 		oBitmap = clsGlobal.DecodificarFichero(sImagenSeleccionada, iAnchoCelda, iAltoCelda);
		 		FileOutputStream out = new FileOutputStream(sFicheroAux);
				try{ oBitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
				finally{ out.close(); }
				oBitmap.recycle();
		 	}
		 	catch(OutOfMemoryError e){
		 		clsGlobal.GuardarLog("OutOfMemory recibiendo el archivo en modo normal: "+e.toString());
		 		MostrarToast(getString(R.string.SinMemoriaFicheroMuyGrande)+"\n"+ e.toString());
		 		return;
		 	}
		 	catch(Exception e){
		 		clsGlobal.GuardarLog("Error recibiendo el archivo en modo normal: "+e.toString());
		 		MostrarToast("eoo\n"+e.toString());
		 		return;
		 	}
	   	}
       	// Restores the default wait text before the crop screen opens.
       	EnviarMensajeGUI("ProgressDialog", getString(R.string.Global_PorFavorEspere));
       	
       	clsGlobal.GuardarLog("TareaTomarImagenYRecortar 4");
       	// CropImage gets the crop file, an aspect of iAnchoCelda:iAltoCelda (1:1 at 500 x 500) and
       	// the cell size as output. Its result returns with code 1003.
       	Intent intent = new Intent(this, CropImage.class);
       	intent.putExtra("image-path", sFicheroAux);
        intent.putExtra("scale", true);
   		intent.putExtra("aspectX", iAnchoCelda);
   		intent.putExtra("aspectY", iAltoCelda);
   		intent.putExtra("outputX", iAnchoCelda);
   		intent.putExtra("outputY", iAltoCelda);
        
        startActivityForResult(intent, ACTIVITY_RESULT_CROPPED);
   		clsGlobal.GuardarLog("TareaTomarImagenYRecortar fin");
	}
	/**
	 * Returns the DATA column of the first row, or null if the query gives no cursor, no such column
	 * or no row.
	 */
	public String ObtenerPathDeUri(Uri uri) {  
        String path = null;  
        String[] projection = { MediaStore.Files.FileColumns.DATA };  
        // managedQuery leaves the cursor to the activity's lifecycle, so it is not closed here.
        Cursor cursor = managedQuery(uri, projection, null, null, null);  
  
        if (cursor == null) {  
            path = null;  
        } else {  
            int column_index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);  
            // getColumnIndex gives -1 when the column is absent, and moveToFirst is false on an
            // empty cursor; both leave path null.
            if (column_index >= 0 && cursor.moveToFirst())
                path = cursor.getString(column_index);  
        }  
  
        return path;  
    }
	/**
	 * The action name under "Accion" selects what the handler does; no dialog text is sent.
	 */
	private void EnviarMensajeGUI(String sMensaje){
		Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
	}
	/**
	 * sAux carries the text the progress dialog should show.
	 */
	private void EnviarMensajeGUI(String sMensaje, String sAux){
		Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putString("sAux", sAux);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
	}
    // Actualiza o cierra el dialogo de progreso a peticion del hilo de trabajo
    private Handler handlerRecibidorDeMensajes = new Handler() {
    	// The handler is built as a field of the activity on the main thread, so handleMessage
    	// runs on the UI thread. Unknown actions are ignored.
    	public void handleMessage(Message msg) {
    		Bundle bundle = msg.getData();
        	String sAccion = bundle.getString("Accion");
        	if (sAccion.equalsIgnoreCase("ProgressDialog")){
        		if (prgdlg!=null){
        			// Without sAux, the generic wait text is shown.
        			if (bundle.getString("sAux")!=null)
        				prgdlg.setMessage(bundle.getString("sAux"));
        			else
        				prgdlg.setMessage(getString(R.string.Global_PorFavorEspere));
        		}
        	}
        	else if (sAccion.equalsIgnoreCase("CancelarProgressDialog")){
        		clsGlobal.GuardarLog("CancelarProgressDialog 1");
        		if (prgdlg!=null){
	            	// Any exception from dismiss is ignored. The field is cleared so that a second
	            	// cancel message does nothing.
	            	try{prgdlg.dismiss();}
	            	catch(Exception e){}
	            	prgdlg=null;
	            }
        		clsGlobal.GuardarLog("CancelarProgressDialog fin");
        	}
    	}
    };
	/**
	 * Posts to the main looper, so worker threads can call it; shows a long toast centred on
	 * screen.
	 */
	public void MostrarToast(final String sMensajeNuevo){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
	        @Override
	        public void run() {
	        	Toast toast = Toast.makeText(clsAnadirCeldaDialer.this, sMensajeNuevo, Toast.LENGTH_LONG);
	            toast.setGravity(Gravity.CENTER,0, 0);
	            toast.show();
	        }
	    });
	}
    /**
     * A simple alert whose OK button only closes it.
     */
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
