package ixvalio.mega.icon.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;

/**
 * App-wide settings, plus a few static values and fixed colors shared by the other screens.
 */
public class clsPreferencias {

    public int iVersionDeAndroid;
    public String sPassword;
    public int iAnchoMinimo; //Ancho más pequeño que puede tener una celda (en píxeles)
    public int iAltoMinimo; //Alto más pequeño que puede tener una celda (en píxeles)
    public boolean bPermitirEdicionMultipantalla; //¿Se puede cambiar el tamaño de los widgets?
    public int iTipoDeFondo; //0:color, 1:Imagen por defecto del terminal, 2:Imagen personalizada
    public int iColorDeFondo; //"-16777216" (negro), "-1" (blanco), "287187400" (Azul oscuro)
    public int iTamanoDeTexto; //Tamaño de letra de las entradas de base de datos
    public boolean bElUsuarioPuedeEditarContactos; //Indica si al terminar de editar se debe mostrar el diálogo para agregar contactos con la posición 0

    /**
     * Only 1 shows the bar; clsMostrarDialer hides it for any other value, 0 included.
     */
    public int iMostrarBarraDeNotificaciones; //If {1:MostrarBarraDeNotificaciones} Else If {2: OcultarBarraDeNotificaciones} Else {0:NoHacerNadaConLaBarraDeNotificaciones}
    public String sError; //Error general de la App

    public boolean bKeepScreenOnForCalls; //Keeps the screen turned on when holding a phone call.
    public int iMaxDiasMostrarLlamadasEntrantes; //Número máximo de días que se mostrarán las llamadas entrantes.
    public int iMaxDiasMostrarLlamadasSalientes; //Número máximo de días que se mostrarán las llamadas salientes.
    public int iMaxDiasMostrarLlamadasPerdidas; //Número máximo de días que se mostrarán las llamadas perdidas.
    public boolean bMostrarBotonRechazarLlamada; //Si se muestra el botón que rechaza la llamada.
    public int iSegundosEsperaEmitirLlamada; //Tiempo a esperar antes de emitir una llamada.
    public int iModoBotonCancelarLlamada;
    public static final int iMODO_BOTON_PULSACION_CORTA = 1;
    public static final int iMODO_BOTON_DESLIZANTE = 2;
    public static final int iMODO_BOTON_PULSACION_LARGA = 3;
    public int iModoBotonAceptarLlamada;
    public boolean bMostrarPageIndicator; //Si se muestran los puntos de la página (bDesativado)

    public final static String sColorCuadriculaFuerte = "#99FF0000";
    public final static String sColorCuadriculaFlojo = "#10FF0000";
    public final static int iColorRectanguloEdicion = 0x150000FF;

    //Filtra el número de casillas mínimo que puede tener una celda
    public static final int iCASILLAS_MINIMAS_POR_CELDA = 8;

    public static final ImageView.ScaleType iSCALE_TYPE = ImageView.ScaleType.FIT_CENTER;


    /**
     * Note that 0 and -1 have opposite meanings in the On and Off fields.
     */
    public int iBrilloDePantallaOnConLLamada; //0:Se pone el brillo de pantalla al máximo.  1..255:Se pone al valor que indique.  -1:No se cambia el brillo de pantalla.  -2:Se pone a 10.
    public int iBrilloDePantallaOffConLLamada; //0:No se cambia el brillo de pantalla.  1..255:Se pone al valor que indique.  -1:Se pone el brillo de pantalla al máximo.  -2:Se pone a 10.
    public boolean bModoDebug;
    public boolean bEnviarDummies;
    private String[] arrMailEspeciales = new String[]{"usuario1@correo.example", "usuario2@correo.example", "usuario3@correo.example"};
    private Context Contexto;
    public static final int iPAGE_INDICATOR_NO_MOSTRAR = 0;
    public static final int iPAGE_INDICATOR_ABAJO = 1;
    public static final int iPAGE_INDICATOR_ARRIBA = 2;
    public boolean bGuardarLog;
    public boolean bMoverVistasConAnimacion;
    public boolean bReajustarAEjesMagneticos;
    public int iPixelesDeAjusteMagnetico;
    /**
     * Static, so it is shared by all instances, and the constructor can force it true.
     */
    public static boolean bMostrarLlamadaEntrante = false;


    clsPreferencias(Context _Contexto) {
        Contexto = _Contexto;
        bGuardarLog = true;
        bEnviarDummies = true;
        bModoDebug=false;

        //Si la versión de Android es 8 o superior, siempre se mostrará la ventana de llamada entrante
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            bMostrarLlamadaEntrante = true;
        }
    }


    public void MessageBox(String strMensaje) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this.Contexto);
        builder.setMessage(strMensaje);
        builder.setPositiveButton(Contexto.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        Dialog d = builder.create();
        d.show();
    }


    /**
     * Matches when sMail contains one of the entries (a part of an address, or an empty string, does
     * not match).
     */
    public boolean EsMailEspecial(String sMail) {
        boolean b = false;
        for (String sAux : arrMailEspeciales) {
            if (sMail.indexOf(sAux) >= 0) {
                b = true;
                break;
            }
        }

        return b;
    }

}
