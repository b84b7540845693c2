/*
 * Activity that shows a set of colour swatches and returns the tapped one to its caller. The
 * colour itself travels back through the static fields sColor and iColor, while the activity
 * result only says whether a colour was picked.
 */
package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;

//********************************************************************************************************************
public class clsColorPicker extends Activity
{
	/**
	 * Static, so the caller reads them after receiving RESULT_OK. They keep the last pick across
	 * launches.
	 */
	public static String sColor = "";
	public static int iColor = 0;
	private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1.0f, 0.5f);

	//****************************************************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_colorpicker);
		// Set first so that leaving with Back reports a cancellation.
		setResult(Activity.RESULT_CANCELED);
	}
	
	//****************************************************************************************************************
	public void onImageViewColor(View v)
	{
		v.startAnimation(oAlphaAnimation);
		// Each swatch carries its colour code as a string tag. For example, '#FF0000' parses to
		// 0xFFFF0000, with full alpha when none is given; a tag parseColor can't read throws
		// IllegalArgumentException.
		sColor = (String) v.getTag();
		iColor = Color.parseColor(sColor);
		
		setResult(Activity.RESULT_OK);
		finish();
	}

	//*** MOSTRAR UNA VENTANA CON UN MENSAJE **************************************************
	public void MessageBox(final String strMensaje)
	{
	    runOnUiThread(new Runnable(){public void run(){        
	        AlertDialog.Builder builder = new AlertDialog.Builder(clsColorPicker.this);
	        builder.setMessage(strMensaje);
	        
	        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which){}});
	        
	        Dialog d = builder.create();
	        d.show();      
	     }});
	}
		
	//****************************************************************************************************************
}
//********************************************************************************************************************
