/*
 * One launcher screen (page): its index, an id, the list of cells placed on it, and the folder
 * that holds those cells' icon files. The id comes from a timestamp or from a caller, and
 * CrearDirectorio turns it into sPath. The delete methods read sPath, so CrearDirectorio must run
 * before they do. Deleting a cell removes it from the list, releases any hosted widget id through
 * the shared widget host in clsPrincipal, and deletes its icon file. The animation methods scan
 * the cells by action type and shake those whose views show pending notifications, missed calls,
 * messages or low battery.
 */
package ixvalio.mega.icon.launcher;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class clsPagina {

    public int iPagina;
    public String sId;
    public ArrayList<clsCelda> cCeldas = new ArrayList<>();
    public String sPath;


    public clsPagina(int _iPagina) {
        iPagina = _iPagina;
        // A new page gets its id from the current date and time. The second constructor reuses a
        // stored id so that the page maps back to the same folder.
        sId = clsGlobal.ObtenerAnoMesDiaHoraMinutoSegundo();
    }


    public clsPagina(int _iPagina, String _sId) {
        iPagina = _iPagina;
        sId = _sId;
    }


    /**
     * Linear search by cell number. It returns the first match, or null if no cell has that
     * number.
     */
    public clsCelda ObtenerCelda(int iCelda) {
        for (clsCelda oCelda : cCeldas) {
            if (oCelda.iCelda == iCelda) {
                return oCelda;
            }
        }
        return null;
    }


    public boolean EliminarCelda(int iCelda) {
        boolean b = false;
        for (clsCelda oCelda : cCeldas) {
            if (oCelda.iCelda == iCelda) {
                //Borra la celda del array
                cCeldas.remove(oCelda);
                //Borra el widget indicado en la celda
                if (oCelda.oAppWidgetHostView != null) {
                    // The widget id is freed in the host first, and then the view is detached and
                    // the reference cleared, so the cell no longer holds a widget.
                    clsPrincipal.oAppWidgetHost.deleteAppWidgetId(oCelda.oAppWidgetHostView.getAppWidgetId());
                    oCelda.layoutCelda.removeView(oCelda.oAppWidgetHostView);
                    oCelda.oAppWidgetHostView = null;
                }
                //Borra el icono asociado a la celda
                b = clsGlobal.EliminarFichero(sPath + "/" + oCelda.sIcono);
                // Returning right after the remove stops the for-each loop before it would advance
                // over the changed list, which would throw ConcurrentModificationException. The
                // result is that of the icon-file deletion, and it is false when no cell matched.
                return b;
            }
        }
        return b;
    }


    public boolean EliminarCelda(clsCelda oCelda) {
        //Borra la celda del array
        cCeldas.remove(oCelda);
        //Borra el widget indicado en la celda
        if (oCelda.oAppWidgetHostView != null) {
            clsPrincipal.oAppWidgetHost.deleteAppWidgetId(oCelda.oAppWidgetHostView.getAppWidgetId());
            oCelda.layoutCelda.removeView(oCelda.oAppWidgetHostView);
            oCelda.oAppWidgetHostView = null;
        }
        //Borra el icono asociado a la celda
        return clsGlobal.EliminarFichero(sPath + "/" + oCelda.sIcono);
    }


    public boolean CrearDirectorio(Context Contexto) {
        // The folder name is "Screen" followed by the page id, placed under the app folder on
        // external storage. For example, an id of 20240101120000 gives ".../Screen20240101120000".
        sPath = Environment.getExternalStorageDirectory() + "/" + Contexto.getString(R.string.Global_PathDeAplicacion) + "/" + "Screen" + sId;
        return clsBaseDeDatos.CrearDirectorio(sPath);
    }


    public boolean EliminarDirectorio() {
        return clsGlobal.EliminarDirectorio(sPath);
    }


    public void IniciarAnimacionDeNotificaciones(Context Contexto) {
        ImageView oImageView;
        Animation oAnimation;

        for (clsCelda oCelda : cCeldas) {
            if (oCelda.iAccion == clsDatos.iACCION_EJECUTAR_APP) {
                // Only cells that run an app are checked, and only when their "Notificacion" badge
                // image is visible. The badge shakes, not the whole cell.
                oImageView = oCelda.layoutCelda.findViewWithTag("Notificacion");
                if (oImageView != null) {
                    if (oImageView.getVisibility() == View.VISIBLE) {
                        oAnimation = AnimationUtils.loadAnimation(Contexto, R.anim.vibracion);
                        oImageView.startAnimation(oAnimation);
                    }
                }
            }
        }
    }


    public void IniciarAnimacionDeLlamadasPerdidas(Context Contexto) {
        TextView oTextView;
        Animation oAnimation;

        for (clsCelda oCelda : cCeldas) {
            if (oCelda.iAccion == clsDatos.iACCION_MOSTRAR_LLAMADAS_PERDIDAS) {
                oTextView = oCelda.layoutCelda.findViewWithTag("Texto");
                if (oTextView != null) {
                    // Any non-empty text in the "Texto" view counts as pending, and the whole cell
                    // layout shakes.
                    if (oTextView.getText().length() > 0) {
                        oAnimation = AnimationUtils.loadAnimation(Contexto, R.anim.vibracion);
                        oCelda.layoutCelda.startAnimation(oAnimation);
                    }
                }
            }
        }
    }


    public void IniciarAnimacionDeMensajesRecibidos(Context Contexto) {
        TextView oTextView;
        Animation oAnimation;

        for (clsCelda oCelda : cCeldas) {
            if (oCelda.iAccion == clsDatos.iACCION_MOSTRAR_SMS) {
                oTextView = oCelda.layoutCelda.findViewWithTag("Texto");
                if (oTextView != null) {
                    if (oTextView.getText().length() > 0) {
                        oAnimation = AnimationUtils.loadAnimation(Contexto, R.anim.vibracion);
                        oCelda.layoutCelda.startAnimation(oAnimation);
                    }
                }
            }
        }
    }


    public void IniciarAnimacionDePocaBateria(Context Contexto) {
        TextView oTextView;
        Animation oAnimation;
        String sTexto;

        for (clsCelda oCelda : cCeldas) {
            if (oCelda.iAccion == clsDatos.iACCION_BATERIA) {
                oTextView = oCelda.layoutCelda.findViewWithTag("Texto");
                if (oTextView != null) {
                    sTexto = oTextView.getText().toString();
                    // A trailing percent sign is stripped before parsing. For example, "35%"
                    // becomes 35 and shakes because 35 <= 35, while "36%" or non-numeric text such
                    // as "--" does not.
                    if (sTexto.endsWith("%")) {
                        sTexto = sTexto.substring(0, sTexto.length() - 1);
                    }
                    if (clsGlobal.EsEntero(sTexto)) {
                        if (Integer.parseInt(sTexto) <= 35) {
                            oAnimation = AnimationUtils.loadAnimation(Contexto, R.anim.vibracion);
                            oCelda.layoutCelda.startAnimation(oAnimation);
                        }
                    }
                }
            }
        }
    }

}
