package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.util.Locale;

/**
 * Anuncio de la app de tracker (ixvalio.gps.tracker), abierto desde el menú cuando no está
 * instalada. Pulsando la imagen se abre su página en la tienda; imgCerrar cierra la pantalla.
 */
public class clsPubliTracker extends Activity
{
	ImageView imgvwPubliTracker;
	ImageView imgCerrar;
	/**
	 * One animation instance is shared by every tap on the image.
	 */
	private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1.0f, 0.1f);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_publi_tracker);

		imgvwPubliTracker = (ImageView) findViewById(R.id.imgvwPubliTracker);
		imgCerrar = (ImageView) findViewById(R.id.imgCerrar);

		// misma regla de idioma que la introducción
		if (Locale.getDefault().getLanguage().startsWith("es")) {
			imgvwPubliTracker.setImageResource(R.drawable.publi_tracker_es);
		} else {
			imgvwPubliTracker.setImageResource(R.drawable.publi_tracker_en);
		}

		imgvwPubliTracker.setOnClickListener(onimgvwPubliTracker);
		imgCerrar.setOnClickListener(onimgCerrar);

		// Needs clsPrincipal.oDatos to be loaded.
		clsGlobal.OcultarBarraDeNotificaciones(this, clsPrincipal.oDatos.oPreferencias.iMostrarBarraDeNotificaciones != 1);
	}

	View.OnClickListener onimgvwPubliTracker = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			v.startAnimation(oAlphaAnimation);
			clsGlobal.GuardarLog("onimgvwPubliTracker 1");
			AbrirTiendaDelTracker();
			clsGlobal.GuardarLog("onimgvwPubliTracker fin");
		}
	};

	View.OnClickListener onimgCerrar = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			finish();
		}
	};

	private void AbrirTiendaDelTracker()
	{
		try {
			Intent oIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ixvalio.gps.tracker"));
			startActivity(oIntent);
		} catch (Exception e) {
			// sin tienda instalada no hay quien abra market://
			clsGlobal.GuardarLog(e.toString());
			clsGlobalPermisos.MostrarToast(this, e.toString());
		}
	}
}
