/*
 * Holds a phone number string together with an integer type value.
 */
package ixvalio.mega.icon.launcher;

public class clsTelefono
{
    int iTipo;
    String sNumero;
}
