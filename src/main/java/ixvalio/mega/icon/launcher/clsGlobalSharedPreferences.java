/*
 * Reads and writes single int, long, boolean and String values in one private SharedPreferences
 * file named after the package plus ".preferencias", with overloads chosen by the type of the
 * default or the stored value. Each call opens the file through the application context, so any
 * Context of the app reaches the same data, and writes use commit(), which saves before returning.
 */
package ixvalio.mega.icon.launcher;

import android.content.Context;
import android.content.SharedPreferences;

public class clsGlobalSharedPreferences
{
    /**
     * The default's type picks the overload: ObtenerValor(ctx, "k", 5) calls this int version, so
     * a long needs 5L. Reading a key with a type other than the one it was saved with makes
     * SharedPreferences throw ClassCastException.
     */
    public static int ObtenerValor(Context oContexto, String sClave, int nValorPorDefecto)
    {
        SharedPreferences oPreferencias;
        oPreferencias = oContexto.getApplicationContext().getSharedPreferences(oContexto.getPackageName() + ".preferencias", Context.MODE_PRIVATE);
        return oPreferencias.getInt(sClave, nValorPorDefecto);
    }

    public static long ObtenerValor(Context oContexto, String sClave, long nValorPorDefecto)
    {
        SharedPreferences oPreferencias;
        oPreferencias = oContexto.getApplicationContext().getSharedPreferences(oContexto.getPackageName() + ".preferencias", Context.MODE_PRIVATE);
        return oPreferencias.getLong(sClave, nValorPorDefecto);
    }

    public static boolean ObtenerValor(Context oContexto, String sClave, boolean bValorPorDefecto)
    {
        SharedPreferences oPreferencias;
        oPreferencias = oContexto.getApplicationContext().getSharedPreferences(oContexto.getPackageName() + ".preferencias", Context.MODE_PRIVATE);
        return oPreferencias.getBoolean(sClave, bValorPorDefecto);
    }

    public static String ObtenerValor(Context oContexto, String sClave, String strValorPorDefecto)
    {
        SharedPreferences oPreferencias;
        oPreferencias = oContexto.getApplicationContext().getSharedPreferences(oContexto.getPackageName() + ".preferencias", Context.MODE_PRIVATE);
        return oPreferencias.getString(sClave, strValorPorDefecto);
    }

    public static void GuardarValor(Context oContexto, String sClave, int nValor)
    {
        SharedPreferences oPreferencias;
        oPreferencias = oContexto.getApplicationContext().getSharedPreferences(oContexto.getPackageName() + ".preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor oEditor = oPreferencias.edit();
        oEditor.putInt(sClave, nValor);
        // commit() blocks until the value is written and returns a success flag, which is ignored
        // here; the permission flags written by clsGlobalPermisos are therefore stored before
        // their callers continue.
        oEditor.commit();
    }

    public static void GuardarValor(Context oContexto, String sClave, long nValor)
    {
        SharedPreferences oPreferencias;
        oPreferencias = oContexto.getApplicationContext().getSharedPreferences(oContexto.getPackageName() + ".preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor oEditor = oPreferencias.edit();
        oEditor.putLong(sClave, nValor);
        oEditor.commit();
    }

    public static void GuardarValor(Context oContexto, String sClave, boolean bValor)
    {
        SharedPreferences oPreferencias;
        oPreferencias = oContexto.getApplicationContext().getSharedPreferences(oContexto.getPackageName() + ".preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor oEditor = oPreferencias.edit();
        oEditor.putBoolean(sClave, bValor);
        oEditor.commit();
    }

    public static void GuardarValor(Context oContexto, String sClave, String strValor)
    {
        SharedPreferences oPreferencias;
        oPreferencias = oContexto.getApplicationContext().getSharedPreferences(oContexto.getPackageName() + ".preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor oEditor = oPreferencias.edit();
        // Passing a null strValor to putString removes the key, so a later read returns the
        // caller's default.
        oEditor.putString(sClave, strValor);
        oEditor.commit();
    }
}
