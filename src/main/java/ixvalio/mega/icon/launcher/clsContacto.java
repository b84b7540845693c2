/*
 * Models one address-book contact: its id, display name, an accent-free copy of the name, a small
 * photo and its phone numbers. The three-argument constructor loads all of these at once through
 * the content resolver, while the two-argument one stores only the context and id.
 * ObtenerTelefonosDeContacto turns the phone list into text, and the high-resolution photo is
 * fetched only when asked for.
 */
package ixvalio.mega.icon.launcher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;

//**********************************************************************************************************************
public class clsContacto
{
	String sIdRaw;
	Context Contexto;
	String sId;

	String sNombre;
	String sNombreSinAcentos;
	Bitmap bmpIconoLow;
	
	/**
	 * Filled only by LeerTelefonosDeContacto, in the order the cursor returns the numbers.
	 */
	ArrayList<clsTelefono> cTelefonos = new ArrayList<clsTelefono>();

	//*********************************************************
	public clsContacto(Context _Contexto, String _sId)
	{
		Contexto = _Contexto;
		sId = _sId;
	}

	//*********************************************************
	@SuppressLint("NewApi")
	public clsContacto(Context _Contexto, String _sId, String _sNombre)
	{
		Contexto = _Contexto;
		sId = _sId;
		sNombre = _sNombre;

		// Normalizer is available only from API 9; on older versions the name is copied unchanged.
		if(clsPrincipal.oDatos.oPreferencias.iVersionDeAndroid >= 9)
		{
			// NFD splits each accented letter into a base letter plus a combining mark, and the
			// regex then drops every non-ASCII char. So 'José' becomes 'Jose', and letters with no
			// ASCII base are removed entirely.
			sNombreSinAcentos = Normalizer.normalize(sNombre, Normalizer.Form.NFD);
			sNombreSinAcentos = sNombreSinAcentos.replaceAll("[^\\p{ASCII}]", "");
		}
		else sNombreSinAcentos = sNombre;
		
		// Both lookups query the contacts provider on the calling thread, so constructing a
		// contact this way does I/O.
		bmpIconoLow = ObtenerImagenDeContactoBajaResolucion();
		LeerTelefonosDeContacto();
	}

	//*********************************************************
	@SuppressLint("NewApi")
	public void AsignarNombre(String _sNombre)
	{
		// Recomputes the accent-free copy with the same rule as the constructor.
		sNombre = _sNombre;

		if(clsPrincipal.oDatos.oPreferencias.iVersionDeAndroid >= 9)
		{
			sNombreSinAcentos = Normalizer.normalize(sNombre, Normalizer.Form.NFD);
			sNombreSinAcentos = sNombreSinAcentos.replaceAll("[^\\p{ASCII}]", "");
		}
		else sNombreSinAcentos = sNombre;
	}

	//********************************************************************************************************************
	private void LeerTelefonosDeContacto()
	{
		Cursor c1;
		clsTelefono oTelefono;
		String sNumeroAnterior = "";

		//*** AÑADIR LOS NUMEROS DE TELEFONO ASOCIADOS A ESTE CONTACTO *********************************
		c1 = Contexto.getContentResolver().query(	ContactsContract.Data.CONTENT_URI,						//uri
														new String[] {"_id", "data1", "data2", "data3"},	//projection
														"contact_id=? AND mimetype='vnd.android.cursor.item/phone_v2'",	//selection
														new String[] {String.valueOf(sId)},					//selectionArgs, el ID del Contacto
														null);									//sortOrder
		
		if(c1.getCount() == 0) c1.close();
		else
		{
			c1.moveToFirst();
			
			do
			{					
				oTelefono = new clsTelefono();
				oTelefono.sNumero = c1.getString(1);
				oTelefono.iTipo = c1.getInt(2);
				
				//Se comparan los números sin espacios ni guiones para no repetir el mismo número
				String sNumeroNormalizado = oTelefono.sNumero.replace(" ", "").replace("-", "");
				// Only the last kept number is compared. So '600 123-456' followed by '600123456'
				// keeps just the first, but the same number appearing again after a different one
				// is added once more.
				if(sNumeroAnterior.equals(sNumeroNormalizado)){}
				else
				{								
					sNumeroAnterior = sNumeroNormalizado;					
					cTelefonos.add(oTelefono);
				}
			}
			while(c1.moveToNext());
			c1.close();
		}
		//**********************************************************************************************
	}

	//********************************************************************************************************************
	public String ObtenerTelefonosDeContacto()
	{
		// Numbers joined by newlines, so two phones A and B give 'A\nB'. The result is an empty
		// string when the contact has none.
		String sTelefonos = "";
		
		for(clsTelefono oTelefono: cTelefonos)
		{
			if(sTelefonos.length() == 0) sTelefonos = oTelefono.sNumero;
			else  sTelefonos += "\n" + oTelefono.sNumero;
		}
		
		return sTelefonos;
	}
	
	//********************************************************************************************************************
	private Bitmap ObtenerImagenDeContactoBajaResolucion()
	{
		Uri oUriDeContacto = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(sId));
		// Opens the small photo stored with the contact; a contact without a photo yields a null
		// stream, and null is returned.
		InputStream oInputStream = ContactsContract.Contacts.openContactPhotoInputStream(Contexto.getContentResolver(), oUriDeContacto);
	
		//*** DECODIFICAR EL CONTACTO *****************************************************************
		if (oInputStream == null) return null;
		else
		{
			BufferedInputStream oBufferedInputStream = new BufferedInputStream(oInputStream);						
			return BitmapFactory.decodeStream(oBufferedInputStream);			
		}
		//**********************************************************************************************
	}
	
	//********************************************************************************************************************
	@SuppressLint("NewApi")
	public Bitmap ObtenerImagenDeContactoAltaResolucion()
	{
		Uri oUriDeContacto = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(sId));
		InputStream oInputStream;
		// The overload that prefers the high-resolution photo exists from API 14; earlier versions
		// fall back to the small photo.
		if (Build.VERSION.SDK_INT >= 14)
        {
			oInputStream = ContactsContract.Contacts.openContactPhotoInputStream(Contexto.getContentResolver(), oUriDeContacto, true);
        }
        //Si la versión no es la adecuada usamos el método para Bajas resoluciones
        else oInputStream = ContactsContract.Contacts.openContactPhotoInputStream(Contexto.getContentResolver(), oUriDeContacto);
	
		//*** DECODIFICAR EL CONTACTO *****************************************************************
		if (oInputStream == null) return null;
		else
		{
			BufferedInputStream oBufferedInputStream = new BufferedInputStream(oInputStream);						
			Bitmap oBitmap = BitmapFactory.decodeStream(oBufferedInputStream);
			// Closed after decoding; a failure to close is ignored because the bitmap is already
			// built.
			try { oBufferedInputStream.close(); } catch (IOException e) { }
			return oBitmap;
		}
		//**********************************************************************************************
	}
	
	//********************************************************************************************************************
}
//**********************************************************************************************************************
