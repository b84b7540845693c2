/*
 * Plain holder for one app's name, package name and icon.
 */
package ixvalio.mega.icon.launcher;

import android.graphics.drawable.Drawable;

public class clsAplicacion {
	String sNombre;
	String sPaquete;
	Drawable dIcono;
}
