package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.os.Bundle;

/**
 * Actividad HOME vacía y deshabilitada en el manifest. clsGoPro y clsAvisoNoEsLauncherPorDefecto
 * la habilitan un momento para que Android vuelva a preguntar por el launcher por defecto.
 */
public class MockupLauncher extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// It finishes at once. It only has to exist as a HOME candidate and never shows anything.
		finish();
	}
}
