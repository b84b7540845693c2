/*
 * Stand-in for the outside library eu.janmuller.android.simplecropimage (no registry serves it).
 * Written from the app's callers only: reads "image-path", "aspectX", "aspectY" and, when given,
 * "outputX"/"outputY"; crops the picture centred to that aspect and scales it to the output size.
 * Save writes it back as PNG to the same path and returns RESULT_OK with "image-path";
 * Discard (or Back) returns RESULT_CANCELED. It builds its own views: the app's res/ has none of
 * the library's resources.
 */
package eu.janmuller.android.simplecropimage;

import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CropImage extends Activity {

	private String sRuta;
	private Bitmap oRecorte;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setResult(RESULT_CANCELED);

		Intent oIntent = getIntent();
		sRuta = oIntent.getStringExtra("image-path");
		Bitmap oOriginal = sRuta == null ? null : BitmapFactory.decodeFile(sRuta);
		if (oOriginal == null) {
			finish();
			return;
		}
		// The crop is always centred and fixed, unlike the library, where the user moves and
		// resizes the crop box.
		oRecorte = Recortar(oOriginal, oIntent.getIntExtra("aspectX", 0), oIntent.getIntExtra("aspectY", 0),
				oIntent.getIntExtra("outputX", 0), oIntent.getIntExtra("outputY", 0));

		LinearLayout llPrincipal = new LinearLayout(this);
		llPrincipal.setOrientation(LinearLayout.VERTICAL);
		ImageView imgviewRecorte = new ImageView(this);
		imgviewRecorte.setImageBitmap(oRecorte);
		llPrincipal.addView(imgviewRecorte, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout llBotones = new LinearLayout(this);
		Button butDescartar = new Button(this);
		butDescartar.setText("Descartar");
		butDescartar.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			finish();
		}});
		Button butGuardar = new Button(this);
		butGuardar.setText("Guardar");
		butGuardar.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			Guardar();
		}});
		llBotones.addView(butDescartar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		llBotones.addView(butGuardar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		llPrincipal.addView(llBotones);
		setContentView(llPrincipal);
	}

	// Centred rectangle of the given aspect, scaled to iSalidaX x iSalidaY (or kept at its size when they are 0).
	static Bitmap Recortar(Bitmap oOriginal, int iAspectoX, int iAspectoY, int iSalidaX, int iSalidaY) {
		int iAncho = oOriginal.getWidth();
		int iAlto = oOriginal.getHeight();
		if (iAspectoX > 0 && iAspectoY > 0) {
			if ((long) iAncho * iAspectoY > (long) iAlto * iAspectoX) {
				iAncho = (int) Math.max(1, (long) iAlto * iAspectoX / iAspectoY);
			} else {
				iAlto = (int) Math.max(1, (long) iAncho * iAspectoY / iAspectoX);
			}
		}
		int iX = (oOriginal.getWidth() - iAncho) / 2;
		int iY = (oOriginal.getHeight() - iAlto) / 2;
		if (iSalidaX <= 0 || iSalidaY <= 0) {
			iSalidaX = iAncho;
			iSalidaY = iAlto;
		}
		Bitmap oResultado = Bitmap.createBitmap(iSalidaX, iSalidaY, Bitmap.Config.ARGB_8888);
		new Canvas(oResultado).drawBitmap(oOriginal, new Rect(iX, iY, iX + iAncho, iY + iAlto),
				new Rect(0, 0, iSalidaX, iSalidaY), new Paint(Paint.FILTER_BITMAP_FLAG));
		return oResultado;
	}

	private void Guardar() {
		try {
			FileOutputStream oSalida = new FileOutputStream(sRuta);
			try {
				oRecorte.compress(Bitmap.CompressFormat.PNG, 100, oSalida);
			} finally {
				oSalida.close();
			}
			setResult(RESULT_OK, new Intent().putExtra("image-path", sRuta));
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
