/*
 * Loads the launcher's preferences, pages and icon cells from the app database into memory, and
 * writes them back. It also reads the phone's contacts and launchable apps into sorted lists.
 * LeerDatos opens the shared db field, fills oPreferencias, then cPaginas, then each page's
 * cCeldas, and closes the database. GuardarPreferencias and SalvarDatos each open their own
 * connection in the same db field. Contact and app reading build a separate list and swap it in at
 * the end, and report progress and errors through Handler messages and main-thread toasts.
 */
package ixvalio.mega.icon.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class clsDatos
{
	/**
	 * Filled by LeerPaginas in ascending iPagina order. Each page's cCeldas list is filled
	 * afterwards by LeerCeldas, and SalvarPaginasYCeldas writes this list back.
	 */
	public ArrayList<clsPagina> cPaginas = new ArrayList<clsPagina>();
	/**
	 * Replaced as a whole by LeerContactos. It is null while contacts are being read, and stays
	 * null if the contacts permission is missing.
	 */
	public ArrayList<clsContacto> cContactos = new ArrayList<clsContacto>();
	/**
	 * LeerAppInstaladas swaps in a newly built list, so a reader holding the old reference still
	 * sees a complete list.
	 */
	public ArrayList<clsAplicacion> cAplicacionesInstaladas = new ArrayList<clsAplicacion>();
	public clsPreferencias oPreferencias;
	public int iLlamadasPerdidas = 0;					// Es el numero de llamadas perdidas (pendientes de ver)
	public int iSmsNuevos = 0;							// Es el numero de sms sin leer
	public String sError;	
	/**
	 * Cleared at the end of LeerContactos. Nothing in this class sets it to true.
	 */
	public boolean bHayQueReleerContactos = false;
	
	/**
	 * Used for database access, content queries, resources, toasts and dialogs, so it must stay
	 * valid for the whole life of this object.
	 */
	private Context Contexto;	
	/**
	 * Shared by the read and save paths. Each entry point creates a new connection here and closes
	 * it before returning.
	 */
	private clsBaseDeDatos db;
	
	public static double dPorcentajeDeCalidad = 0.7;
	
	public boolean bEsPro = true;
	public static final String sSKU_PRO = "mega_icon_launcher_pro_1"; 
	
	public static final int iMAX_DIAS_DE_PRUEBA = 60;
	
	public static final int iAPP_EXTERNA_BIG_EMAIL = 1;

	//ACCIONES
	public static final int iACCION_LLAMAR = 1;
	/**
	 * These action codes are read from and written to tbCeldas.iAccion as plain integers, so
	 * changing a value changes the meaning of cells already saved.
	 */
	public static final int iACCION_DIAL = 2;
	public static final int iACCION_BATERIA = 3;
	public static final int iACCION_EJECUTAR_APP = 4;
	public static final int iACCION_MOSTRAR_CONTACTOS_Y_LLAMAR = 5;
	public static final int iACCION_WIDGET = 6;
	public static final int iACCION_MOSTRAR_APPS_Y_EJECUTAR = 7;
	public static final int iACCION_MOSTRAR_LLAMADAS_PERDIDAS = 8;
	public static final int iACCION_MOSTRAR_SMS = 9;
	public static final int iACCION_BIG_EMAIL = 10;
	
	/**
	 * Only stores the context. No data is loaded until LeerDatos is called.
	 */
	clsDatos(Context _Contexto)
    {
    	Contexto = _Contexto;
    }
	
	/**
	 * The order is required. LeerCeldas clamps cell sizes with the minimum sizes set in
	 * LeerPreferencias, and it walks the cPaginas list built by LeerPaginas. The result is always
	 * true, whatever the inner reads return.
	 */
	boolean LeerDatos()
	{
		clsGlobal.GuardarLogCargaInicial("\n\n");
		clsGlobal.GuardarLogCargaInicial("clsDatos.LeerDatos 1");			
		db = new clsBaseDeDatos(Contexto);
		
		LeerPreferencias();		
		LeerPaginas();		
		LeerCeldas();
		
		db.Cerrar();
		clsGlobal.GuardarLogCargaInicial("clsDatos.LeerDatos fin");
		return true;
	}
	
	private boolean LeerPreferencias()
	{
		clsGlobal.GuardarLogCargaInicial("LeerPreferencias 1");
		
		// Defaults are set before the query. Any field not read from the row keeps its default
		// even when the method returns false.
		oPreferencias = new clsPreferencias(Contexto);
		
		//Aun no leidos de la base de datos
		oPreferencias.iVersionDeAndroid = Build.VERSION.SDK_INT;
		oPreferencias.iSegundosEsperaEmitirLlamada = 5;		
		oPreferencias.iPixelesDeAjusteMagnetico = ConvertirDPenPX(12);	//Definimos que el ajuste sean 12 dips
		oPreferencias.bReajustarAEjesMagneticos = true;	
		// The minimum cell size is the snap step times the minimum number of squares per cell. For
		// example, at density 2.0 the step is 24 px, so the minimum becomes 24 times
		// iCASILLAS_MINIMAS_POR_CELDA.
		oPreferencias.iAnchoMinimo = oPreferencias.iPixelesDeAjusteMagnetico * clsPreferencias.iCASILLAS_MINIMAS_POR_CELDA;
		oPreferencias.iAltoMinimo = oPreferencias.iPixelesDeAjusteMagnetico * clsPreferencias.iCASILLAS_MINIMAS_POR_CELDA;
		oPreferencias.bMoverVistasConAnimacion = true;
		oPreferencias.bMostrarPageIndicator = true;
		
		oPreferencias.iMaxDiasMostrarLlamadasPerdidas = 7;
		oPreferencias.iMaxDiasMostrarLlamadasEntrantes = 30;
		oPreferencias.iMaxDiasMostrarLlamadasSalientes = 30;
		
		oPreferencias.bPermitirEdicionMultipantalla = true;
		
		oPreferencias.iBrilloDePantallaOnConLLamada = -1;
		oPreferencias.iBrilloDePantallaOffConLLamada = 0;
		oPreferencias.bKeepScreenOnForCalls = true;

		clsGlobal.GuardarLogCargaInicial("LeerPreferencias 2");
		// Preferences live in a single row with iKey 1. Any other rows are ignored.
		String sQuery = "SELECT * FROM tbPreferencias WHERE iKey=1";
		Cursor c = db.ObtenerQuery(sQuery);	
		if(c != null)
		{
			if(c.getCount() == 0)
			{
				//No hay datos de preferencias
				clsGlobal.GuardarLogCargaInicial("No hay preferencias");
				c.close();
				return false;
			}
			else
			{
				//Leemos las preferencias
				clsGlobal.GuardarLogCargaInicial("LeerPreferencias 3");
				c.moveToFirst();			
				// A failing column ends the reads at that point. Fields already copied keep their
				// values, the rest keep their defaults, and the method still returns true.
				try
				{
					clsGlobal.GuardarLogCargaInicial("LeerPreferencias 4");
					int iColumna = 0;
					iColumna = c.getColumnIndex("iMostrarBarraDeNotificaciones");
					oPreferencias.iMostrarBarraDeNotificaciones = c.getInt(iColumna);
					iColumna = c.getColumnIndex("iTamanoDeTexto");
					oPreferencias.iTamanoDeTexto = c.getInt(iColumna);
					iColumna = c.getColumnIndex("iSegundosEsperaEmitirLlamada");
					oPreferencias.iSegundosEsperaEmitirLlamada = c.getInt(iColumna);					
					iColumna = c.getColumnIndex("bElUsuarioPuedeEditarContactos");
					// Booleans are stored as integers. Only 1 counts as true, so any other value
					// reads as false.
					oPreferencias.bElUsuarioPuedeEditarContactos = c.getInt(iColumna)==1?true:false;
					iColumna = c.getColumnIndex("sPassword");
					oPreferencias.sPassword = c.getString(iColumna);
					iColumna = c.getColumnIndex("iModoBotonAceptarLlamada");
					oPreferencias.iModoBotonAceptarLlamada = c.getInt(iColumna);
					iColumna = c.getColumnIndex("iModoBotonCancelarLlamada");
					oPreferencias.iModoBotonCancelarLlamada = c.getInt(iColumna);
					iColumna = c.getColumnIndex("bMostrarBotonRechazarLlamada");
					oPreferencias.bMostrarBotonRechazarLlamada = c.getInt(iColumna)==1?true:false;
					iColumna = c.getColumnIndex("iTipoDeFondo");
					oPreferencias.iTipoDeFondo = c.getInt(iColumna);
					iColumna = c.getColumnIndex("iColorDeFondo");
					oPreferencias.iColorDeFondo = c.getInt(iColumna);
				}
				catch(Exception ex)
				{
					clsGlobal.GuardarLogCargaInicial("Error leyendo preferencias: "+ ex.toString());
					MostrarToast("Error reading Preferences from Database:\n" + ex.toString());
				}
				c.close();
				clsGlobal.GuardarLogCargaInicial("LeerPreferencias fin");
				return true;
			}
		}						
		return false;
	}
	
	/**
	 * Rewrites the single preferences row from the values in oPreferencias. If the UPDATE fails,
	 * the database error is stored in sError, logged and shown as a toast, and the method returns
	 * false.
	 */
	public boolean GuardarPreferencias()
	{
		clsGlobal.GuardarLogCargaInicial("GuardarPreferencias 1");
		
		db = new clsBaseDeDatos(Contexto);
		
		String sSQL = "UPDATE tbPreferencias SET " +	
			"iMostrarBarraDeNotificaciones=" + oPreferencias.iMostrarBarraDeNotificaciones + ", " +					
			"iTamanoDeTexto=" + oPreferencias.iTamanoDeTexto + ", " +
			"iSegundosEsperaEmitirLlamada=" + oPreferencias.iSegundosEsperaEmitirLlamada + ", " +
			"bElUsuarioPuedeEditarContactos=" + ((oPreferencias.bElUsuarioPuedeEditarContactos)?1:0) + ", " +
			"sPassword='" + EscaparSQL(oPreferencias.sPassword) + "', " +
			"iModoBotonAceptarLlamada=" + oPreferencias.iModoBotonAceptarLlamada + ", " +
			"iModoBotonCancelarLlamada=" + oPreferencias.iModoBotonCancelarLlamada + ", " +
			"bMostrarBotonRechazarLlamada=" + ((oPreferencias.bMostrarBotonRechazarLlamada)?1:0) + ", " +
			"iTipoDeFondo=" + oPreferencias.iTipoDeFondo + ", " +
			"iColorDeFondo=" + oPreferencias.iColorDeFondo + " WHERE iKey=1";
		
		if(!db.EjecutarSQL(sSQL) )
		{
			sError = db.sUltimoError;
			clsGlobal.GuardarLogCargaInicial(db.sUltimoError);
			MostrarToast(db.sUltimoError);
			db.Cerrar();
            return false;
		}
		
		db.Cerrar();
		
		clsGlobal.GuardarLogCargaInicial("GuardarPreferencias OK");
		
		return true;
	}

	/**
	 * Uses the db connection opened by LeerDatos. Rows arrive sorted by iPagina, so cPaginas keeps
	 * that order.
	 */
	private boolean LeerPaginas()
	{
		clsGlobal.GuardarLogCargaInicial("Leyendo páginas...");

		//Leemos todas las paginas
		String sQuery = "SELECT * FROM tbPaginas ORDER BY iPagina";
		Cursor c = db.ObtenerQuery(sQuery);	
		
		if(c == null)
			return false;
		
		// With an empty table, a page 1 is created, its directory is made, and the page is
		// inserted. The launcher therefore always starts with at least one page.
		if(c.getCount() == 0)
		{
			//No hay datos de paginas
			clsGlobal.GuardarLogCargaInicial("No hay páginas");
			c.close();			
			
			//Creamos la 1 por defecto
			clsPagina oPagina = new clsPagina(1);
			oPagina.CrearDirectorio(Contexto);
			db.EjecutarSQL("INSERT INTO tbPaginas (iPagina, sId) VALUES (" + oPagina.iPagina + ", '" + oPagina.sId + "')");
			
			cPaginas.add(oPagina);
			
			return true;
		}
		
		c.moveToFirst();
		do
		{
			// A row that fails to read is reported and skipped. The loop goes on with the next
			// page.
			try
			{
				int iColumna = 0;
				clsGlobal.GuardarLogCargaInicial("Leyendo página " + c.getInt(c.getColumnIndex("iPagina")) + "...");
				iColumna = c.getColumnIndex("iPagina");
				int iPagina = c.getInt(iColumna);
				iColumna = c.getColumnIndex("sId");
				String sId = c.getString(iColumna);
				clsGlobal.GuardarLogCargaInicial("ID=" + sId);
			
				clsPagina oPagina = new clsPagina(iPagina, sId);
				oPagina.CrearDirectorio(Contexto);
				
				cPaginas.add(oPagina);
			}
			catch(Exception ex)
			{
				clsGlobal.GuardarLogCargaInicial("Error leyendo pagina: " + ex.toString());
				MostrarToast("Error reading Page form Database:\n" + ex.toString());
			}
		}
		while(c.moveToNext());
		
		c.close();
		
		clsGlobal.GuardarLogCargaInicial("Páginas leídas");
		
		return true;
	}

	/**
	 * Reads each page's cells with one query per page, ordered by iCelda. A page whose query
	 * returns null or no rows keeps an empty cCeldas list.
	 */
	private boolean LeerCeldas()
	{
		clsCelda oCelda;
		
		clsGlobal.GuardarLogCargaInicial("Leyendo celdas...");	
				
		for (clsPagina oPagina : cPaginas)
		{						
			//Leemos las celdas de la pagina
			clsGlobal.GuardarLogCargaInicial("Leyendo celdas de página " + oPagina.iPagina);			
			Cursor c = db.ObtenerQuery("SELECT * FROM tbCeldas WHERE iPagina=" + oPagina.iPagina + " ORDER BY iCelda");
			
			if(c == null)
				continue;
			
			if(c.getCount() == 0)
			{
				clsGlobal.GuardarLogCargaInicial("No hay celdas");
				c.close();
				continue;				
			}
			
			c.moveToFirst();
			do
			{
				clsGlobal.GuardarLogCargaInicial("Celda " + c.getInt(c.getColumnIndex("iCelda")) + "...");
				
				try
				{
					int iColumna = 0;
					
					oCelda = new clsCelda();
					
					iColumna = c.getColumnIndex("iCelda");
					oCelda.iCelda = c.getInt(iColumna);
					
					iColumna = c.getColumnIndex("iAccion");
					oCelda.iAccion = c.getInt(iColumna);
					
					iColumna = c.getColumnIndex("sTexto");
					oCelda.sTexto = c.getString(iColumna);
					
					iColumna = c.getColumnIndex("iGravedadDelTexto");
					oCelda.iGravedadDelTexto = c.getInt(iColumna);
					
					iColumna = c.getColumnIndex("iColorDelTexto");
					oCelda.iColorDelTexto = c.getInt(iColumna);
					
					iColumna = c.getColumnIndex("sIcono");
					oCelda.sIcono = c.getString(iColumna);
					
					iColumna = c.getColumnIndex("iPosicionX");
					oCelda.iPosicionX = c.getInt(iColumna);
					
					iColumna = c.getColumnIndex("iPosicionY");
					oCelda.iPosicionY = c.getInt(iColumna);
					
					iColumna = c.getColumnIndex("iAncho");
					oCelda.iAncho = c.getInt(iColumna);
					iColumna = c.getColumnIndex("iAlto");
					oCelda.iAlto = c.getInt(iColumna);
					
					// Sizes below the minimum are raised to it, so a cell loaded from the database
					// is never smaller than iAnchoMinimo by iAltoMinimo. The minimum comes from
					// the preferences of clsPrincipal.oDatos.
					if(oCelda.iAncho < clsPrincipal.oDatos.oPreferencias.iAnchoMinimo)
						oCelda.iAncho = clsPrincipal.oDatos.oPreferencias.iAnchoMinimo;
					
					if(oCelda.iAlto < clsPrincipal.oDatos.oPreferencias.iAltoMinimo)
						oCelda.iAlto = clsPrincipal.oDatos.oPreferencias.iAltoMinimo;
					
					iColumna = c.getColumnIndex("sAux1");
					oCelda.sAux1 = c.getString(iColumna);
					iColumna = c.getColumnIndex("sAux2");
					oCelda.sAux2 = c.getString(iColumna);
					iColumna = c.getColumnIndex("iAux1");
					oCelda.iAux1 = c.getInt(iColumna);
					iColumna = c.getColumnIndex("iAux2");
					oCelda.iAux2 = c.getInt(iColumna);										
					
					//Fondo de tipo icono
					if(oCelda.ObtenerTipoDeFondo() == clsCelda.iFONDO_TIPO_IMAGEN)
					{
						// The icon file is looked up inside the page's own directory. A failed
						// load is only shown as a toast, and the cell is still added without its
						// image.
						String sIcono = oPagina.sPath + "/" + oCelda.sIcono;
						
						if(!oCelda.CargarIcono(sIcono, Contexto))
							MostrarToast(oCelda.sError);						
					}
										
					oPagina.cCeldas.add(oCelda);
				}
				catch(Exception ex)
				{
					clsGlobal.GuardarLogCargaInicial(ex.toString());
					MostrarToast(ex.toString());
				}
			}
			while(c.moveToNext());
			c.close();
		}
		
		clsGlobal.GuardarLogCargaInicial("Celdas leídas");
	
		return true;
	}
	
	/**
	 * Blocking read of all device contacts, which posts progress text to oHandler. The contacts
	 * are collected in a local list, sorted by accent-free name ignoring case, and only then
	 * assigned to cContactos.
	 */
	public void LeerContactos(final Handler oHandler)
	{
		ArrayList<clsContacto> cContactosAux = new ArrayList<clsContacto>();
		
		if(cContactos != null)
		{
			cContactos.clear();
			cContactos = null;
		}
		
		// Without permission the method returns after nulling cContactos. bHayQueReleerContactos
		// is left unchanged.
		if(!clsGlobalPermisos.TienePermisoDeVerContactos(Contexto))
		{
			//Si no tiene los permisos principales, no lee los contactos
			MostrarToast(Contexto.getString(R.string.PermisosPrincipalesNoConcedidos) + "\n" + Contexto.getString(R.string.Contactos));
			return;
		}
		
		int iPruebas = 0;		
			
		clsGlobal.GuardarLogCargaInicial("Leyendo contactos...");
		EnviarMensajeAHandler(oHandler, "ProgressDialog", "");				
		
		ContentResolver cr = Contexto.getContentResolver();	
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
	
		int iTotal = cur.getCount();
		if(iTotal > 0)
		{   
			String sId, sNombre;
			int i = 1;
			while (cur.moveToNext()) 
		   	{
				// Progress is posted on every ninth contact only, for example at 9/120, 18/120 and
				// so on, which keeps the number of handler messages low.
				if(i % 9 == 0)
					{
					EnviarMensajeAHandler(oHandler, "ProgressDialog", Contexto.getString(R.string.LeyendoContactos) + " (" + i + "/" + iTotal + ")");
					clsGlobal.GuardarLogCargaInicial("Leyendo contactos " + i + "/" + iTotal);
					}
				
				// iPruebas is 0 here, so each contact is read with no added delay.
				clsGlobal.Sleep(iPruebas);				
				
				sId = "";
				sNombre = "";
				try
				{
			    	sId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
			    	sNombre = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));	
			    	
			    	// A contact with no display name is kept with an empty name rather than
			    	// skipped.
			    	if(sNombre==null)
			    		sNombre = "";
			    	
			    	clsContacto oContacto = new clsContacto(Contexto, sId, sNombre); 
			    	// Each contact costs one more RawContacts query to look up its raw id.
			    	oContacto.sIdRaw = LeerIdRaw(sId);			    	
					cContactosAux.add(oContacto);
				}
				catch(Exception ex)
				{
					clsGlobal.GuardarLogCargaInicial("Contacto '" + sId + "'-->'" + sNombre + "' " + ex.toString());
				}
				i++;
			}
		}
		cur.close();
		
		clsGlobal.GuardarLogCargaInicial("Ordenando...");
		EnviarMensajeAHandler(oHandler, "ProgressDialog", Contexto.getString(R.string.Ordenando));
		// This message goes to the static main handler, in addition to the caller's handler.
		EnviarMensajeHandlerPrincipal("ProgressDialog", "Reading contacts (sorting)");
		Collections.sort(cContactosAux, new Comparator<clsContacto>()	{@Override public int compare(clsContacto o1, clsContacto o2) { return o1.sNombreSinAcentos.compareToIgnoreCase(o2.sNombreSinAcentos);} } );
		
		clsGlobal.GuardarLogCargaInicial("Contactos leídos");
			
		// The complete sorted list is published only here, so readers never see a partly filled
		// list.
		cContactos = cContactosAux;
		
		bHayQueReleerContactos = false;
	}



	/**
	 * Builds a message whose Bundle holds the action under Accion and the text under sAux. Nothing
	 * is sent when no handler is given.
	 */
	private void EnviarMensajeAHandler(final Handler oHandler, String sMensaje, String sAux)
	{
		if(oHandler == null)
			return;
		
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("Accion", sMensaje);
		bundle.putString("sAux", sAux);
		msg.setData(bundle);		    
		oHandler.sendMessage(msg);
	}

	/**
	 * Returns the raw-contact id for a contact as text.
	 */
	public String LeerIdRaw(String sId) 
	{
		long id = -1;

		// The id is passed as a bound argument rather than placed in the selection string.
		Cursor c = Contexto.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID }, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(sId) },
				null);
		try 
		{
			if (c.moveToFirst()) 
			{
				do 
				{
					// Each row overwrites the previous one, so when a contact has several raw
					// contacts the last id returned wins. For example, raw ids 12 then 15 give
					// "15".
					id = c.getLong(0);
				} 
				while (c.moveToNext());
			}
		} 
		finally 
		{
			c.close();
		}

		// With no matching raw contact, id keeps its start value and the result is "-1".
		return "" + id;
	}

	/**
	 * Uses the same Bundle layout as EnviarMensajeAHandler, but always sends to
	 * clsPrincipal.handlerRecibidorDeMensajesAux.
	 */
	private void EnviarMensajeHandlerPrincipal(String sMensaje, String sAux)
	{
		Message msg = new Message();		    
	    Bundle bundle = new Bundle();
	    bundle.putString("Accion", sMensaje);
	    bundle.putString("sAux", sAux);
		msg.setData(bundle);
		clsPrincipal.handlerRecibidorDeMensajesAux.sendMessage(msg);
	}
	
	/**
	 * Clears and refills cAplicacionesInstaladas in place, so the shared list is empty or partial
	 * while this runs.
	 */
	public void LeerAppInstaladas_000()
	{
		clsGlobal.GuardarLogCargaInicial("Leyendo aplicaciones instaladas...");		
		cAplicacionesInstaladas.clear();
		
		List<PackageInfo> cPackageInfo = Contexto.getPackageManager().getInstalledPackages(0);
	    for(PackageInfo oPackageInfo: cPackageInfo) 
	    {
	    	Intent intent = Contexto.getPackageManager().getLaunchIntentForPackage(oPackageInfo.packageName);
	    	if (intent == null)
	    		continue;
	    	        
	        clsAplicacion oAplicacion = new clsAplicacion();
	        oAplicacion.sNombre = oPackageInfo.applicationInfo.loadLabel(Contexto.getPackageManager()).toString();
	        oAplicacion.sPaquete = oPackageInfo.packageName;
	        try
	        {	        	
	        	oAplicacion.dIcono = Contexto.getPackageManager().getApplicationIcon(oAplicacion.sPaquete);
	        }
	        catch(Exception ex)
	        {
	        	oAplicacion.dIcono = Contexto.getResources().getDrawable(R.drawable.fondo_naranja);
	        }
	        
	        cAplicacionesInstaladas.add(oAplicacion);
	    }	    
	    
	    clsGlobal.GuardarLogCargaInicial("Ordenando...");
	    Collections.sort((cAplicacionesInstaladas), new Comparator<clsAplicacion>() {@Override public int compare(clsAplicacion o1, clsAplicacion o2) { return o1.sNombre.compareToIgnoreCase(o2.sNombre);} } );
	       
	    clsGlobal.GuardarLogCargaInicial("Aplicaciones leídas...");
	}	

	/**
	 * Lists installed applications and keeps only those with a launch intent, that is, apps that
	 * can be opened. It builds and sorts them by label, ignoring case, in a local list before
	 * replacing cAplicacionesInstaladas.
	 */
	public void LeerAppInstaladas()
	{		
		ArrayList<clsAplicacion> cAplicacionesInstaladasAux = new ArrayList<clsAplicacion>();
				
		clsGlobal.GuardarLogCargaInicial("Leyendo aplicaciones instaladas...");		
		cAplicacionesInstaladasAux.clear();
		
		List<ApplicationInfo> cApplicationInfo = Contexto.getPackageManager().getInstalledApplications(0);
		
	    for(ApplicationInfo oApplicationInfo: cApplicationInfo) 
	    {
	    	Intent intent = Contexto.getPackageManager().getLaunchIntentForPackage(oApplicationInfo.packageName);
	    	if (intent == null)
	    		continue;
	    	        
	        clsAplicacion oAplicacion = new clsAplicacion();
	        oAplicacion.sNombre = oApplicationInfo.loadLabel(Contexto.getPackageManager()).toString();	        
	        oAplicacion.sPaquete = oApplicationInfo.packageName;
	        try
	        {	        	
	        	oAplicacion.dIcono = Contexto.getPackageManager().getApplicationIcon(oAplicacion.sPaquete);
	        }
	        catch(Exception ex)
	        {
	        	oAplicacion.dIcono = Contexto.getResources().getDrawable(R.drawable.fondo_naranja);
	        }
	        
	        cAplicacionesInstaladasAux.add(oAplicacion);
	    }	    
	    
	    clsGlobal.GuardarLogCargaInicial("Ordenando...");
	    Collections.sort((cAplicacionesInstaladasAux), new Comparator<clsAplicacion>() {@Override public int compare(clsAplicacion o1, clsAplicacion o2) { return o1.sNombre.compareToIgnoreCase(o2.sNombre);} } );
	       
	    clsGlobal.GuardarLogCargaInicial("Aplicaciones leídas...");
		
		cAplicacionesInstaladas = cAplicacionesInstaladasAux;
		
	    clsGlobal.GuardarLogCargaInicial("fin");
	}

	/**
	 * Saves all pages and cells inside one transaction. On any failure it calls
	 * CancelarTransaccion rather than FinalizarTransaccion, then closes the connection and returns
	 * false.
	 */
	public boolean SalvarDatos()
	{		
		clsGlobal.GuardarLogCargaInicial("Salvando datos...");

		db = new clsBaseDeDatos(Contexto);		    
		
		clsGlobal.GuardarLogCargaInicial("Iniciando transacción...");
	    db.IniciarTransaccion();
	    
	    if(!SalvarPaginasYCeldas())
	    {
	    	clsGlobal.GuardarLogCargaInicial("Cencelando transacción...");
		    db.CancelarTransaccion();
		    db.Cerrar();
	    	return false;
	    }
	    
	    clsGlobal.GuardarLogCargaInicial("Finalizando transacción...");
	    db.FinalizarTransaccion();
	    
	    clsGlobal.GuardarLogCargaInicial("Fin de salvar");

	    db.Cerrar();
	    
		return true;
	}

	/**
	 * Deletes every page and cell row, then inserts the in-memory state again. It must run inside
	 * the transaction opened by SalvarDatos. The first failed statement shows its error in a
	 * dialog and ends the save.
	 */
	private boolean SalvarPaginasYCeldas() 
	{
		clsGlobal.GuardarLogCargaInicial("Deleting tbPaginas y tbCeldas...");
	    String sSQL = "DELETE FROM tbPaginas";		    	    
		
		if(!db.EjecutarSQL(sSQL) )
		{
			MessageBox(db.ObtenerError());
			return false;
		}
				    	    
	    sSQL = "DELETE FROM tbCeldas";
		
	    if(!db.EjecutarSQL(sSQL) )
		{
	    	MessageBox(db.ObtenerError());
			return false;
		}					
	      	
		for (clsPagina oPagina : cPaginas) 
		{
			clsGlobal.GuardarLogCargaInicial("Saving page " + oPagina.iPagina + "...");
			
			sSQL = "INSERT INTO tbPaginas(iPagina, sId) VALUES (" + oPagina.iPagina + ", '" + oPagina.sId + "')";
			if(!db.EjecutarSQL(sSQL))
			{
				MessageBox("Page " + oPagina.iPagina + ": " + db.ObtenerError());
				return false;
			}
			
			for (clsCelda oCelda : oPagina.cCeldas) 
			{
				clsGlobal.GuardarLogCargaInicial("Saving cell " + oCelda.iCelda + "...");
				
				// Each cell is stored under the page number of the page that holds it, not a page
				// number kept in the cell. Text columns go through EscaparSQL.
				sSQL = "INSERT INTO tbCeldas(" +
						"iPagina, " +
						"iCelda, " +
						"iAccion, " +
						"sTexto, " +
						"iGravedadDelTexto, " +
						"iColorDelTexto, " +
						"sIcono, " +
						"iPosicionX, " +
						"iPosicionY, " +
						"iAncho, " +
						"iAlto, " +
						"sAux1, " +
						"sAux2, " +
						"iAux1, " +
						"iAux2) VALUES (" +
						oPagina.iPagina + ", " +
						oCelda.iCelda + ", " +
						oCelda.iAccion + ", " +
						"'" + EscaparSQL(oCelda.sTexto) + "', " +
						oCelda.iGravedadDelTexto + ", " +
						oCelda.iColorDelTexto + ", " +
						"'" + EscaparSQL(oCelda.sIcono) + "', " +
						oCelda.iPosicionX + ", " +
						oCelda.iPosicionY + ", " +						
						oCelda.iAncho + ", " +
						oCelda.iAlto + "," +						
						"'" + EscaparSQL(oCelda.sAux1) + "', " +
						"'" + EscaparSQL(oCelda.sAux2) + "', " +						
						oCelda.iAux1 + ", " +
						oCelda.iAux2 + 
						")";
				
				if(!db.EjecutarSQL(sSQL))
				{
					MessageBox("Page " + oPagina.iPagina + ", icon " + oCelda.iCelda + ": " + db.ObtenerError());
					return false;
				}
			}
		}
		
		return true;
	}

	// Duplica las comillas simples para usar el texto dentro de un literal SQL
	private static String EscaparSQL(String sTexto)
	{
		// Null is stored as an empty text, not as the word null inside quotes.
		if(sTexto == null)
			return "";
		
		// For example, O'Brien becomes O''Brien, which SQL reads back as a single quote.
		return sTexto.replace("'", "''");
	}

	/**
	 * Linear search that returns the first page with that number, or null if none matches or the
	 * list is null.
	 */
	clsPagina ObtenerPagina(int iPagina) 
	{
		if( cPaginas == null)
			return null;
		
		for (clsPagina oPagina : cPaginas) 
		{
			if(oPagina.iPagina == iPagina)
				return oPagina;
		}
		
		return null;
	}

	/**
	 * Maps a phone number to a loaded contact in two steps. First the platform phone lookup gives
	 * a contact id, then clsPrincipal.oDatos.cContactos is searched for that id. The result is
	 * null for an empty number, no lookup match, an unloaded list, or an id not in the list.
	 */
	clsContacto BuscarContacto(Context Contexto, String sNumero) 
	{
		if(sNumero == null)
			return null;
		
		if(sNumero.length() == 0)
			return null;
		
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sNumero));
		Cursor contactLookup = Contexto.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);

		if(contactLookup==null)
			return null;
		
		if(contactLookup.getCount()==0)
		{
			contactLookup.close();
			return null;
		}
		
		// Only the first lookup row is used when several contacts share the number.
		contactLookup.moveToNext();
		String sIdContacto = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Contacts._ID));
		
		contactLookup.close();

		if(clsPrincipal.oDatos.cContactos==null)
			return null;
		
		for (clsContacto oContacto : clsPrincipal.oDatos.cContactos) 
		{
			if(oContacto.sId.equals(sIdContacto))
				return oContacto;				
		}
		
		return null;				
	}
		
	/**
	 * Posts to the main looper so it can be called from background threads, such as during contact
	 * reading.
	 */
	public void MostrarToast(final String sMensajeNuevo) 
	{		
        // show Toast always in UI Thread
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() 
				{
            		public void run() 
            		{            			
						Toast toast1 = Toast.makeText(Contexto, sMensajeNuevo, Toast.LENGTH_LONG);
						toast1.show();					           
					}
				});
	}
	
	public void MessageBox(String strMensaje)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(Contexto);
    	builder.setMessage(strMensaje);
    	
    	
		// The OK button has an empty handler; pressing it only closes the dialog.
		builder.setPositiveButton(Contexto.getString(android.R.string.ok),
			    new DialogInterface.OnClickListener()
				{
			        public void onClick(DialogInterface dialog, int which)
			        {
			        }
			    }
			);

    	Dialog d = builder.create();
    	d.show();
	}
	

	private int ConvertirDPenPX(int dp)
	{
	    DisplayMetrics displayMetrics = Contexto.getResources().getDisplayMetrics();
	    // Adding 0.5 before the cast rounds to the nearest pixel. For example, 12 dp at density
	    // 1.5 gives 18.5, which becomes 18, and at density 2.0 it gives 24.5, which becomes 24.
	    int px = (int)(dp * displayMetrics.density + 0.5);    
	    return px;
	}
}
