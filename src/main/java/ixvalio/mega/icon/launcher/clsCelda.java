/*
 * Holds what is needed to draw and run one grid cell: position and size, the action number, the
 * background source in sIcono, the decoded bitmap or hosted widget view, the caption and its
 * styling, and spare auxiliary values. CargarIcono fills oBitmap from a file path scaled to the
 * cell, and ObtenerTipoDeFondo classifies a background string.
 */
package ixvalio.mega.icon.launcher;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;

//************************************************************************
public class clsCelda
{
	public int iPosicionX;
	public int iPosicionY;
	public int iAncho;
	public int iAlto;
	public int iCelda;
	public int iAccion;	
	public String sIcono;
	public Bitmap oBitmap;
	public AppWidgetHostView oAppWidgetHostView = null;
	public FrameLayout layoutCelda;
	public String sTexto;
	public int iColorDelTexto;
	public int iGravedadDelTexto;
	public String sAux1;
	public String sAux2;
	public int iAux1;
	public int iAux2;	
	public static final int iFONDO_TIPO_NINGUNO = 0;
	public static final int iFONDO_TIPO_IMAGEN = 1;
	public static final int iFONDO_TIPO_COLOR = 2;
	/**
	 * Message from the most recent failed icon load; a successful load leaves it unchanged.
	 */
	public String sError = "";
	
	//**********************************************************
	@Override
	public String toString()
	{
		String s = "Cell " + iCelda + "\n" + "Action: " + iAccion
				+ "\n" + "sIcono: " + sIcono
				+ "\n" + "sAux1: '" + sAux1 + "'"
				+ "\n" + "sAux2: '" + sAux2 + "'"
				+ "\n" + "iAux1: '" + iAux1 + "'"
				+ "\n" + "iAux2: '" + iAux2 + "'"
				+ "\n";
				
		return s;
	}
	
	//**********************************************************
	public boolean CargarIcono(String sIconoAbrir, Context Contexto)
	{
		// True only when the file decoded. Every failure path still puts a fallback bitmap in
		// oBitmap, so callers can draw the cell without a null check.
		boolean bCargado = false;		
		
		if(clsGlobal.ExisteFichero(sIconoAbrir))
		{
			try
			{				
				// Decoded to the cell's iAncho by iAlto, so both must be set before calling.
				oBitmap = clsGlobal.DecodificarFichero(sIconoAbrir, iAncho, iAlto);
				
				if(oBitmap == null)
				{
					clsGlobal.GuardarLog("Error reading\n'" + sIconoAbrir + "'\n" + clsGlobal.sError);
					sError = "Error reading\n'" + sIconoAbrir + "'\n" + clsGlobal.sError;
					oBitmap = BitmapFactory.decodeResource(Contexto.getResources(), R.drawable.fondo_naranja);
				}
				else bCargado = true;
			}
			catch(OutOfMemoryError e)
			{
				clsGlobal.GuardarLog("OutOfMemoryError:\n" + e.toString());
				sError = "OutOfMemoryError:\n" + e.toString();
				oBitmap = BitmapFactory.decodeResource(Contexto.getResources(), R.drawable.fondo_naranja);
			}
			catch(Exception e)
			{
				clsGlobal.GuardarLog("DecodificarFichero:\n" + e.toString());
				sError = "DecodificarFichero:\n" + e.toString();
				oBitmap = BitmapFactory.decodeResource(Contexto.getResources(), R.drawable.fondo_naranja);
			}
		}
		else
		{
			clsGlobal.GuardarLog("File doesn't exist: '" + sIconoAbrir + "'");
			sError = "File doesn't exist: '" + sIconoAbrir + "'";
			oBitmap = BitmapFactory.decodeResource(Contexto.getResources(), R.drawable.fondo_naranja);
		}
		
		return bCargado;
	}

	//**********************************************************
	public int ObtenerTipoDeFondo()
	{
		// An empty string means no background. A leading '#' marks a colour code such as '#FF0000'
		// (iFONDO_TIPO_COLOR, 2), and anything else is treated as an image path.
		if(sIcono.length() == 0) return iFONDO_TIPO_NINGUNO;
		else if(sIcono.startsWith("#")) return iFONDO_TIPO_COLOR;
		else return iFONDO_TIPO_IMAGEN;
	}
	
	//**********************************************************
	public static int ObtenerTipoDeFondo(String sFondo)
	{
		if(sFondo.length() == 0) return iFONDO_TIPO_NINGUNO;
		else if(sFondo.startsWith("#")) return iFONDO_TIPO_COLOR;
		else return iFONDO_TIPO_IMAGEN;
	}
	
	//**********************************************************
}
//***********************************************************************************************
