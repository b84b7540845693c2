/*
 * Shows one launcher page as a free-form canvas: every cell of the page model is a FrameLayout
 * placed by pixel margins inside flPrincipal. Inicializar, or onCreateView when restoring, picks
 * the page and the editing flag, and CargarControles rebuilds every view from oPagina.cCeldas. In
 * normal mode a tap runs the cell's action through EjecutarAccion. In edit mode a grid is drawn, a
 * long-press adds a cell, and each cell gets edit, delete and resize buttons plus a drag area that
 * snaps to the grid and can carry the cell to a neighbouring page. Results come back through
 * onActivityResult and handlerRecibidorDeMensajes, and both usually end by calling CargarControles
 * again.
 */
package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * One fragment instance serves one page; it shares the view pager's paging flag, the widget host
 * and the message handler through static fields of clsPrincipal.
 */
public class clsPaginaX extends Fragment {
    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment;
     * page and mode are not passed as arguments but through Inicializar or the saved-instance
     * bundle.
     */
    public clsPaginaX() {
        super();
        clsGlobal.GuardarLog("clsPaginaX()");
    }

    /**
     * Request codes for the editor activities; onActivityResult compares requestCode against these
     * three to decide whether a result adds a cell, edits one or refreshes the SMS count.
     */
    private static final int ACTIVITY_RESULT_ANADIR_CELDA = 1101;
    private static final int ACTIVITY_RESULT_EDITAR_CELDA = 1002;
    private static final int ACTIVITY_RESULT_LEER_SMS = 1003;

    /**
     * Page number handed to clsPrincipal.oDatos.ObtenerPagina; the border-drag logic treats 1 as
     * the first page and cPaginas.size() as the last.
     */
    public int iPaginaActual = 0;
    /**
     * Offset between the finger's raw screen X and the cell's left margin, taken at ACTION_DOWN so
     * the cell keeps the same grab point while dragged; for example, a finger at 300 on a cell
     * with margin 250 gives 50, so a move to 420 puts the margin at 370.
     */
    private int _xDelta;
    /**
     * Vertical counterpart of _xDelta, computed and used the same way against the top margin.
     */
    private int _yDelta;
    /**
     * Edit mode: when true the grid and per-cell edit controls are built, taps on cells run no
     * action, and long-press on the empty area adds a cell.
     */
    boolean bEditando;
    /**
     * Page model shown by this fragment; it stays null if ObtenerPagina finds nothing, and then
     * onCreateView returns no view and onActivityResult only reports the problem.
     */
    clsPagina oPagina;
    /**
     * Container that holds the grid and every cell view; CargarControles empties and refills it.
     */
    FrameLayout flPrincipal;
    /**
     * Position of the last ACTION_DOWN on flPrincipal, in its own coordinates, recorded so the
     * long-press handler knows where to put a new cell.
     */
    int iPosicionX;
    int iPosicionY;
    /**
     * Cell being created between the long-press and the add activity's result; it is not in the
     * page list until onActivityResult adds it, which is why its geometry is also written to the
     * saved-instance bundle.
     */
    clsCelda oCeldaNueva = null;
    /**
     * Cell whose editor activity is open; only its id is saved, and on restore it is looked up
     * again in the page.
     */
    clsCelda oCeldaParaEditar = null;
    /**
     * Inflated root returned by onCreateView; drag moves invalidate it to redraw.
     */
    ViewGroup rootView;
    /**
     * Grid step in pixels, copied from preferences in Inicializar; it sets the grid spacing, the
     * default size of new cells and the width of the page-change border zones.
     */
    int iPixelesDeAjusteMagnetico;
    /**
     * Resize rectangle overlay; non-null from the resize button press until the NuevoTamano
     * message has been handled and the overlay removed.
     */
    clsRectanguloResizable oDrawView;

    /**
     * Drag X below this value counts as touching the left border; it is two grid steps, so with a
     * step of 20 it is 40 pixels.
     */
    int iAnchoDeZonaFronterizaIzquierda;
    /**
     * Drag X above this value counts as touching the right border: screen width minus two grid
     * steps, for example 1080 − 40 = 1040.
     */
    int iAnchoDeZonaFronterizaDerecha;

    /**
     * Single fade from full to 10% opacity, started on any tapped cell or edit button as feedback;
     * all listeners share this instance.
     */
    AlphaAnimation oAlphaAnimation = new AlphaAnimation(1.0f, 0.1f);

    /**
     * Set once a drag has moved a cell to another page; while true, later border touches in this
     * fragment are let through without moving the cell again.
     */
    boolean bEstaCambiadoDePaginaPorFrontera = false;

    /**
     * Clears the support Fragment's private mChildFragmentManager field after detach, so a later
     * attach builds a fresh child manager instead of reusing one bound to the old activity.
     */
    @Override
    public void onDetach() {
        clsGlobal.GuardarLog("clsPaginaX().onDetach 1");
        super.onDetach();

        try
        {
            // Reflection depends on the support library still having a field with this exact name;
            // if it does not, the checked exception is rethrown unchecked and the detach fails.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        }
        catch (NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }

        clsGlobal.GuardarLog("clsPaginaX().onDetach fin");
    }

    /**
     * Must run before onCreateView builds the views, either from the code that creates the
     * fragment or from onCreateView itself on restore, because oPagina and the grid step come from
     * here.
     */
    public void Inicializar(int _iPaginaActual, boolean _bEditando)
    {
        clsGlobal.GuardarLog("clsPaginaX.Inicializar(" + _iPaginaActual + ", " + _bEditando + ")");

        iPaginaActual = _iPaginaActual;
        bEditando = _bEditando;
        // The grid step is cached here; the border zones are derived from it later in
        // onCreateView.
        iPixelesDeAjusteMagnetico = clsPrincipal.oDatos.oPreferencias.iPixelesDeAjusteMagnetico;

        // A missing page is only logged and toasted; oPagina stays null and later methods check
        // it.
        oPagina = clsPrincipal.oDatos.ObtenerPagina(iPaginaActual);
        if (oPagina == null)
        {
            clsGlobal.GuardarLog("oPagina == null en clsPagina.Inicializar buscando pag=" + iPaginaActual);
            MostrarToast("oPagina==null en clsPaginaX.Inicializar buscando pag=" + iPaginaActual);
        }
    }

    /**
     * Saves what is needed to rebuild the fragment: the page and mode, the full geometry of a cell
     * still waiting for the add result (it exists nowhere else), and only the id of a cell being
     * edited, since that cell already lives in the page model.
     */
    @Override
    public void onSaveInstanceState(Bundle oBundle)
    {
        super.onSaveInstanceState(oBundle);

        // Read back in onCreateView, which then calls Inicializar with these two values.
        oBundle.putInt("iPaginaActual", iPaginaActual);
        oBundle.putBoolean("bEditando", bEditando);

        // The boolean flags tell the restore code whether the matching cell keys were written at
        // all.
        if (oCeldaNueva == null)
            oBundle.putBoolean("bCeldaNueva", false);
        else
        {
            oBundle.putBoolean("bCeldaNueva", true);
            oBundle.putInt("iCelda", oCeldaNueva.iCelda);
            oBundle.putInt("iPosicionX", oCeldaNueva.iPosicionX);
            oBundle.putInt("iPosicionY", oCeldaNueva.iPosicionY);
            oBundle.putInt("iAncho", oCeldaNueva.iAncho);
            oBundle.putInt("iAlto", oCeldaNueva.iAlto);
        }

        if (oCeldaParaEditar == null)
            oBundle.putBoolean("bCeldaParaEditar", false);
        else
        {
            oBundle.putBoolean("bCeldaParaEditar", true);
            oBundle.putInt("iCeldaParaEditar", oCeldaParaEditar.iCelda);
        }
    }

    /**
     * Tap on a cell: the view's tag is the clsCelda set by CargarControles. In edit mode only the
     * feedback animation plays; otherwise the action runs, and a false result shows the cell's
     * sError in a dialog.
     */
    View.OnClickListener onClickCelda = new View.OnClickListener() {
        public void onClick(View v) {
            clsGlobal.GuardarLog("onClickCelda 1");

            v.startAnimation(oAlphaAnimation);

            if (bEditando == true)
            {
                //No hacemos nada
            }
            else
            {
                clsCelda oCelda = (clsCelda) v.getTag();
                boolean rc = EjecutarAccion(oCelda);
                // EjecutarAccion fills sError before returning false, so the message is there for
                // the log and the dialog.
                if (rc == false)
                {
                    clsGlobal.GuardarLog(oCelda.sError);
                    MessageBox(oCelda.sError);
                }
                clsGlobal.GuardarLog("onClickCelda fin");
            }
        }
    };

    /**
     * Long-press on the page area. In edit mode it creates a pending cell at the last touch-down
     * position, eight grid steps square (with a step of 20 that is 160×160 pixels), and opens
     * clsAnadirCelda; the cell joins the page only when the result arrives.
     */
    View.OnLongClickListener onLongClickFrameLayoutPrincipal = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            // Outside edit mode nothing happens, but true is still returned so the long-press
            // counts as consumed.
            if (bEditando == true)
            {
                clsGlobal.GuardarLog("onLongClickFrameLayoutPrincipal 1");

                //Crear la celda
                oCeldaNueva = new clsCelda();
                // The id is the current time in milliseconds truncated to int, so it can be
                // negative; it also names the icon file later.
                oCeldaNueva.iCelda = (int)System.currentTimeMillis();
                oCeldaNueva.iPosicionX = iPosicionX;
                oCeldaNueva.iPosicionY = iPosicionY;
                oCeldaNueva.iAncho = clsPrincipal.oDatos.oPreferencias.iPixelesDeAjusteMagnetico * 8;
                oCeldaNueva.iAlto = clsPrincipal.oDatos.oPreferencias.iPixelesDeAjusteMagnetico * 8;

                //Ir a pedir cosas para la celda
                Intent oIntent = new Intent(getActivity(), clsAnadirCelda.class);
                // The add activity reads the cell size from static fields, so they are set before
                // the activity starts.
                clsAnadirCelda.iAnchoCelda = clsPrincipal.oDatos.oPreferencias.iPixelesDeAjusteMagnetico * 8;
                clsAnadirCelda.iAltoCelda = clsPrincipal.oDatos.oPreferencias.iPixelesDeAjusteMagnetico * 8;
                startActivityForResult(oIntent, ACTIVITY_RESULT_ANADIR_CELDA);

                clsGlobal.GuardarLog("onLongClickFrameLayoutPrincipal fin");
            }

            return true;
        }
    };

    /**
     * Click handler that reads a String tag of the form "Celda" plus digits from the parent
     * FrameLayout; the part after the five-character prefix becomes the cell id, for example
     * "Celda12" gives 12.
     */
    View.OnClickListener onClickCeldaAnadirNueva__NOUSADO = new View.OnClickListener() {
        public void onClick(View v) {

            //Fijarse donde se hizo el click
            FrameLayout layoutCelda = (FrameLayout) v.getParent();
            String sTag = (String) layoutCelda.getTag();
            if (sTag.startsWith("Celda") == false)
                MostrarToast("Cell tag not valid when creating one");
            else
            {
                oCeldaNueva = new clsCelda();
                oCeldaNueva.iCelda = Integer.parseInt(sTag.substring(5));

                Intent oIntent = new Intent(getActivity(), clsAnadirCelda.class);

                // Sizes for the add activity are the container's on-screen size scaled by
                // clsDatos.dPorcentajeDeCalidad.
                clsAnadirCelda.iAnchoCelda = (int)(layoutCelda.getWidth() * clsDatos.dPorcentajeDeCalidad);
                clsAnadirCelda.iAltoCelda = (int)(layoutCelda.getHeight() * clsDatos.dPorcentajeDeCalidad);

                startActivityForResult(oIntent, ACTIVITY_RESULT_ANADIR_CELDA);
            }
        }
    };

    /**
     * Edit button of a cell. The button sits in llControlesEdicion, which sits in the cell's
     * FrameLayout, hence two getParent steps to reach the clsCelda tag. The action type picks the
     * editor activity, which gets the current values as extras and answers under
     * ACTIVITY_RESULT_EDITAR_CELDA.
     */
    View.OnClickListener onClickCeldaEditar = new View.OnClickListener() {
        public void onClick(View v) {

            v.startAnimation(oAlphaAnimation);

            clsGlobal.GuardarLog("onClickCeldaEditar 1");

            //Obtener la celda
            LinearLayout ll = (LinearLayout) v.getParent();
            FrameLayout layoutCelda = (FrameLayout) ll.getParent();

            //Obtener tag de la vista
            clsGlobal.GuardarLog("onClickCeldaEditar 2");
            // Stored in a field rather than a local because onActivityResult applies the editor's
            // answer to this same object.
            oCeldaParaEditar = (clsCelda) layoutCelda.getTag();
            if (oCeldaParaEditar == null)
                MostrarToast("Cell tag not valid when editing it");
            else
            {
                clsGlobal.GuardarLog("Celda " + oCeldaParaEditar.iCelda);

                //Dependiendo de la acción, editar de una forma u otra
                clsGlobal.GuardarLog("onClickCeldaEditar 4. iAccion=" + oCeldaParaEditar.iAccion);
                // Actions without their own editor only show a toast; unknown values name the page
                // and cell in the toast.
                switch (oCeldaParaEditar.iAccion)
                {
                    // The call editor gets text, gravity, colour, icon and the phone data in
                    // sAux1; its size goes through static fields like the add activity.
                    case clsDatos.iACCION_LLAMAR:
                        //Proveer los datos a clsAnadirCelda para acción llamar
                        clsAnadirCeldaLlamar.iAnchoCelda = oCeldaParaEditar.iAncho;
                        clsAnadirCeldaLlamar.iAltoCelda = oCeldaParaEditar.iAlto;
                        Intent oIntent = new Intent(getActivity(), clsAnadirCeldaLlamar.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("sTexto", oCeldaParaEditar.sTexto);
                        bundle.putInt("iGravedadDelTexto", oCeldaParaEditar.iGravedadDelTexto);
                        bundle.putInt("iColorDelTexto", oCeldaParaEditar.iColorDelTexto);
                        // Image icons are stored as a file name relative to the page folder, so
                        // the editor gets the full path; for colour or empty backgrounds sIcono is
                        // passed unchanged, for example a colour string.
                        if (oCeldaParaEditar.ObtenerTipoDeFondo() == clsCelda.iFONDO_TIPO_IMAGEN)
                            bundle.putString("sIcono", oPagina.sPath + "/" + oCeldaParaEditar.sIcono);
                        else
                            bundle.putString("sIcono", oCeldaParaEditar.sIcono);
                        bundle.putString("sAux1", oCeldaParaEditar.sAux1);
                        oIntent.putExtras(bundle);
                        startActivityForResult(oIntent, ACTIVITY_RESULT_EDITAR_CELDA);
                        break;
                    // The dialer editor gets only text and icon, and the icon path is always
                    // prefixed with the page folder whatever the background type.
                    case clsDatos.iACCION_DIAL:
                        //Proveer los datos a clsAnadirCelda para acción dialer
                        clsAnadirCeldaDialer.iAnchoCelda = oCeldaParaEditar.iAncho;
                        clsAnadirCeldaDialer.iAltoCelda = oCeldaParaEditar.iAlto;
                        oIntent = new Intent(getActivity(), clsAnadirCeldaDialer.class);
                        bundle = new Bundle();
                        bundle.putString("sTexto", oCeldaParaEditar.sTexto);
                        // Same prefixing for the app editor's icon; sAux1 carries the package name
                        // that EjecutarAccion later launches.
                        bundle.putString("sIcono", oPagina.sPath + "/" + oCeldaParaEditar.sIcono);
                        oIntent.putExtras(bundle);
                        startActivityForResult(oIntent, ACTIVITY_RESULT_EDITAR_CELDA);
                        break;
                    case clsDatos.iACCION_BATERIA:
                        MostrarToast(getString(R.string.NoHayOpcionesParaItem));
                        break;
                    case clsDatos.iACCION_EJECUTAR_APP:
                        //Proveer los datos a clsAnadirCelda para acción ejecutar app
                        clsAnadirCeldaEjecutarApp.iAnchoCelda = oCeldaParaEditar.iAncho;
                        clsAnadirCeldaEjecutarApp.iAltoCelda = oCeldaParaEditar.iAlto;
                        oIntent = new Intent(getActivity(), clsAnadirCeldaEjecutarApp.class);
                        bundle = new Bundle();
                        bundle.putString("sTexto", oCeldaParaEditar.sTexto);
                        bundle.putInt("iGravedadDelTexto", oCeldaParaEditar.iGravedadDelTexto);
                        bundle.putInt("iColorDelTexto", oCeldaParaEditar.iColorDelTexto);
                        bundle.putString("sIcono", oPagina.sPath + "/" + oCeldaParaEditar.sIcono);
                        bundle.putString("sAux1", oCeldaParaEditar.sAux1);
                        oIntent.putExtras(bundle);
                        startActivityForResult(oIntent, ACTIVITY_RESULT_EDITAR_CELDA);
                        break;
                    case clsDatos.iACCION_MOSTRAR_CONTACTOS_Y_LLAMAR:
                        MostrarToast(getString(R.string.NoHayOpcionesParaItem));
                        break;
                    // A widget cell keeps its widget id in iAux1, and the widget chooser starts
                    // from that id.
                    case clsDatos.iACCION_WIDGET:
                    {
                        //Pedir que escoja un widget
                        oIntent = new Intent(getActivity(), clsAnadirCeldaWidget.class);
                        bundle = new Bundle();
                        bundle.putInt("iWidgetId", oCeldaParaEditar.iAux1);
                        oIntent.putExtras(bundle);
                        startActivityForResult(oIntent, ACTIVITY_RESULT_EDITAR_CELDA);
                        break;
                    }
                    case clsDatos.iACCION_MOSTRAR_APPS_Y_EJECUTAR:
                        MostrarToast(getString(R.string.NoHayOpcionesParaItem));
                        break;
                    case clsDatos.iACCION_MOSTRAR_LLAMADAS_PERDIDAS:
                        MostrarToast(getString(R.string.NoHayOpcionesParaItem));
                        break;
                    case clsDatos.iACCION_MOSTRAR_SMS:
                        MostrarToast(getString(R.string.NoHayOpcionesParaItem));
                        break;
                    default:
                        MostrarToast("Action " + oCeldaParaEditar.iAccion + " not known in Page " + oPagina.iPagina + ", Cell " + oCeldaParaEditar.iCelda);
                        break;
                }

                clsGlobal.GuardarLog("onClickCeldaEditar fin");
            }
        }
    };

    /**
     * Delete button: after confirmation the cell is removed from the page model first, then the
     * screen is either rebuilt at once or the cell view fades out and is removed afterwards,
     * depending on the animation preference.
     */
    View.OnClickListener onClickCeldaEliminar = new View.OnClickListener() {
        public void onClick(View v) {

            v.startAnimation(oAlphaAnimation);

            //Obtener la celda
            LinearLayout ll = (LinearLayout) v.getParent();
            FrameLayout layoutCelda = (FrameLayout) ll.getParent();
            // Final so the dialog and animation callbacks, which run later, can still reach this
            // cell.
            final clsCelda oCeldaParaBorrar = (clsCelda) layoutCelda.getTag();
            if (oCeldaParaBorrar == null)
                MostrarToast("Cell tag not valid when deleting it");
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.Global_SeguroEliminarCelda));
                builder.setPositiveButton(getString(R.string.Global_Eliminar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clsGlobal.GuardarLog("Eliminando celda 1");
                        // Removing from the model happens before any view work, so even with the
                        // animation the data no longer holds the cell.
                        oPagina.EliminarCelda(oCeldaParaBorrar);
                        clsGlobal.GuardarLog("Eliminando celda 1");

                        // Without animation the whole page is rebuilt from the model, which
                        // already lacks the cell.
                        if (clsPrincipal.oDatos.oPreferencias.bMoverVistasConAnimacion == false)
                        {
                            clsGlobal.GuardarLog("Eliminando celda 2a");
                            //Recargar los controles
                            CargarControles();
                        }
                        else
                        {
                            clsGlobal.GuardarLog("Eliminando celda 3a");
                            // With animation only this cell's view is faded and then removed, so
                            // the other cells are not rebuilt.
                            Animation FadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_lento);
                            FadeOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    clsGlobal.GuardarLog("clsPaginaX antes de handler");
                                    // The removal is posted instead of done inside onAnimationEnd,
                                    // deferring it to a later turn of the looper rather than
                                    // changing the view tree from within the view's own animation
                                    // callback.
                                    Handler handler = new Handler();
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            clsGlobal.GuardarLog("Eliminando celda onAnimationEnd");
                                            try {
                                                // On success touches are enabled again here,
                                                // matching the block set just before the fade
                                                // started.
                                                flPrincipal.removeView(oCeldaParaBorrar.layoutCelda);
                                                clsGlobal.PermitirTouchable(getActivity());
                                            } catch (Exception e) {
                                                clsGlobal.GuardarLog("Eliminando celda onAnimationEnd: " + e.toString());
                                                MostrarToast(e.toString());
                                                MostrarToast(e.toString());
                                                MostrarToast(e.toString());
                                            }
                                            clsGlobal.GuardarLog("Eliminando celda onAnimationEnd fin");
                                        }
                                    });
                                }
                            });
                            // Touches are blocked for the length of the fade so no other edit can
                            // act on the cell while it disappears.
                            clsGlobal.BloquearTouchable(getActivity());
                            oCeldaParaBorrar.layoutCelda.startAnimation(FadeOut);
                            clsGlobal.GuardarLog("Eliminando celda 3b");
                        }
                        clsGlobal.GuardarLog("Eliminando celda fin");
                    }
                });
                // Cancel only closes the dialog; model and views are unchanged.
                builder.setNegativeButton(getString(R.string.Global_Cancelar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                Dialog d = builder.create();
                d.show();
            }
        }
    };

    /**
     * Resize button: puts a clsRectanguloResizable with the cell's current position and size over
     * the page, with this fragment's handler. The handler receives a NuevoTamano message when
     * resizing ends and applies the new geometry.
     */
    View.OnClickListener onClickCambiarTamano = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            clsGlobal.GuardarLog("onClickCambiarTamano 1");

            v.startAnimation(oAlphaAnimation);

            // As in the edit handler, two parent steps lead from the button to the cell's
            // FrameLayout.
            LinearLayout ll = (LinearLayout) v.getParent();
            FrameLayout layoutCelda = (FrameLayout) ll.getParent();

            //Obtener tag de la vista
            clsCelda oCelda = (clsCelda) layoutCelda.getTag();
            if (oCelda == null)
                MostrarToast("Cell tag not valid when changing size");
            else
            {
                //Lanzar un rectángulo resiable para cambiar el tamaño de la celda
                oDrawView = new clsRectanguloResizable(getActivity(), oCelda.iPosicionX, oCelda.iPosicionY, oCelda.iAncho, oCelda.iAlto, handlerRecibidorDeMensajes);
                // The cell rides on the overlay's tag so the message handler can find which cell
                // to resize.
                oDrawView.setTag(oCelda);
                flPrincipal.addView(oDrawView);

                //Mientras se está cambiando el tamaño, no se puede arrastrar a otras páginas
                clsPrincipal.oMiViewPager.bPermitirPaginado = false;
                // Paging is turned off and the global resize flag is raised; the NuevoTamano
                // handler restores both.
                clsPrincipal.bCambiandoTamanoACelda = true;

                clsGlobal.GuardarLog("onClickCambiarTamano fin");
            }
        }
    };

    /**
     * Drawable for the edit-mode grid: lines every grid step over the full screen width and
     * height, with every fifth line, counting from the first, in the strong colour. With a step of
     * 20, verticals fall at 0, 20, 40 …, and those at 0, 100, 200 … are strong. A positive grid
     * step is required for the loops to advance.
     */
    private class DibujarCuadricula extends Drawable
    {
        @Override
        public void draw(Canvas canvas)
        {
            clsGlobal.GuardarLog("DibujarCuadricula pág" + iPaginaActual + " 1");

            Paint paint = new Paint();

            //Dibujar líneas según el ajuste magnético
            int iAnchoDePantalla = clsGlobal.ObtenerAnchoDePantalla(getActivity().getWindowManager());
            // Screen size is used, not the view's bounds, so the grid covers the whole display at
            // the same pixel spacing the snapping uses.
            int iAltoDePantalla = clsGlobal.ObtenerAltoDePantalla(getActivity().getWindowManager());
            paint.setColor(Color.RED);
            // The bound is inclusive, so a line is also drawn at the exact screen width when it is
            // a multiple of the step.
            for (int ix = 0, iContador = 0; ix <= iAnchoDePantalla; ix += iPixelesDeAjusteMagnetico, iContador++)
            {
                String sColor = clsPreferencias.sColorCuadriculaFlojo;
                if ((iContador % 5) == 0)
                    sColor = clsPreferencias.sColorCuadriculaFuerte;

                // Colours are parsed from the preference strings on every line.
                paint.setColor(Color.parseColor(sColor));
                canvas.drawLine(ix, 0, ix, iAltoDePantalla, paint); //(x1,y1) - (x2,y2), paint
            }
            for (int iy = 0, iContador = 0; iy <= iAltoDePantalla; iy += iPixelesDeAjusteMagnetico, iContador++)
            {
                String sColor = clsPreferencias.sColorCuadriculaFlojo;
                if ((iContador % 5) == 0)
                    sColor = clsPreferencias.sColorCuadriculaFuerte;

                paint.setColor(Color.parseColor(sColor));
                canvas.drawLine(0, iy, iAnchoDePantalla, iy, paint); //(x1,y1) - (x2,y2), paint
            }
            clsGlobal.GuardarLog("DibujarCuadricula fin");
        }
        /**
         * Alpha and colour filter are ignored, and the opacity is reported as unknown, because the
         * drawable only paints lines in its own colours.
         */
        @Override
        public void setAlpha(int alpha) { }
        @Override
        public void setColorFilter(ColorFilter cf) { }
        @Override
        public int getOpacity() { return PixelFormat.UNKNOWN; }
    }

    /**
     * Moves a cell from this fragment's page to another page: it is appended to the destination
     * list, its image file, if it has one, is renamed into the destination page folder because
     * icons are stored per page, and only then is it removed from this page. A failed rename is
     * toasted, but the cell is still moved.
     */
    private void CambiarCeldaDePagina(clsCelda oCelda, int iPaginaDestino)
    {
        clsGlobal.GuardarLog("CambiarCeldaDePagina 1");

        //Meter la celda en la página de destino
        clsPagina oPaginaDestino = clsPrincipal.oDatos.ObtenerPagina(iPaginaDestino);
        // The destination page must exist; ObtenerPagina's result is used without a null check.
        oPaginaDestino.cCeldas.add(oCelda);

        //Mover el archivo si es una imagen (mover de un paquete a otro)
        if (oCelda.ObtenerTipoDeFondo() == clsCelda.iFONDO_TIPO_IMAGEN)
        {
            // Both paths use the same file name, so only the folder changes.
            String sImagenOrigen = oPagina.sPath + "/" + oCelda.sIcono;
            String sImagenDestino = oPaginaDestino.sPath + "/" + oCelda.sIcono;
            if (clsGlobal.RenombrarFichero(sImagenOrigen, sImagenDestino) == false)
            {
                MostrarToast("Error moving files:\n" + sImagenOrigen + "\n" + sImagenDestino);
            }
        }

        //Eliminar la celda de la página
        oPagina.EliminarCelda(oCelda);

        clsGlobal.GuardarLog("CambiarCeldaDePagina fin");
    }

    /**
     * Builds the page view. It needs clsPrincipal.oDatos and its preferences to be loaded;
     * otherwise, or when the page is missing, it returns null. On recreation it restores the
     * fields from the bundle and calls Inicializar itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        clsGlobal.GuardarLogCargaInicial("clsPaginaX.onCreateView 1");

        // Static global data can be absent, for example while the app is still loading, so its
        // presence is checked before any use.
        if ((clsPrincipal.oDatos != null) && (clsPrincipal.oDatos.oPreferencias != null))
        {
            if (savedInstanceState != null)
            {
                iPaginaActual = savedInstanceState.getInt("iPaginaActual");
                bEditando = savedInstanceState.getBoolean("bEditando");
                // Restore path: Inicializar must run again because the restored fragment has not
                // had it called.
                Inicializar(iPaginaActual, bEditando);

                // The pending new cell is rebuilt from the saved geometry so the add result can
                // still be applied after a recreation.
                if (savedInstanceState.getBoolean("bCeldaNueva") == true)
                {
                    oCeldaNueva = new clsCelda();
                    oCeldaNueva.iCelda = savedInstanceState.getInt("iCelda");
                    oCeldaNueva.iPosicionX = savedInstanceState.getInt("iPosicionX");
                    oCeldaNueva.iPosicionY = savedInstanceState.getInt("iPosicionY");
                    oCeldaNueva.iAncho = savedInstanceState.getInt("iAncho");
                    oCeldaNueva.iAlto = savedInstanceState.getInt("iAlto");
                }
                // The edited cell is found again by id; ObtenerCelda's result becomes
                // oCeldaParaEditar as is.
                if (savedInstanceState.getBoolean("bCeldaParaEditar") == true)
                {
                    //Buscar la celda
                    oCeldaParaEditar = oPagina.ObtenerCelda(savedInstanceState.getInt("iCeldaParaEditar"));
                }
            }

            // Border zones are computed after Inicializar because they depend on the grid step.
            iAnchoDeZonaFronterizaIzquierda = iPixelesDeAjusteMagnetico * 2;
            iAnchoDeZonaFronterizaDerecha = clsGlobal.ObtenerAnchoDePantalla(getActivity()) - (iPixelesDeAjusteMagnetico * 2);

            if (oPagina == null)
            {
                clsGlobal.GuardarLogCargaInicial("oPagina == null. iPaginaActual=" + iPaginaActual);
            }
            else
            {
                clsGlobal.GuardarLogCargaInicial("clsPaginaX.onCreateView pagina " + oPagina.iPagina + "-" + oPagina.sId);

                // The layout is inflated without attaching it to the container; the fragment
                // framework attaches the returned view.
                rootView = (ViewGroup) inflater.inflate(R.layout.layout_pagina_inicial, container, false);
                flPrincipal = (FrameLayout) rootView.findViewById(R.id.flPrincipal);
                // Long-press adds cells in edit mode; the touch listener below supplies the
                // position.
                flPrincipal.setOnLongClickListener(onLongClickFrameLayoutPrincipal);

                // Records the touch-down point for the long-press handler.
                flPrincipal.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            iPosicionX = (int) event.getX();
                            iPosicionY = (int) event.getY();
                        }
                        // Returning false lets the event continue, so the FrameLayout still
                        // detects the long-press.
                        return false;
                    }
                });

                clsGlobal.GuardarLogCargaInicial("clsPaginaX.onCreateView 2 (startListening)");
                // The widget host starts listening before CargarControles creates any widget
                // views; onDestroyView stops it again.
                clsPrincipal.oAppWidgetHost.startListening();

                //Cargar controles
                clsGlobal.GuardarLogCargaInicial("clsPaginaX.onCreateView 3 (cargando controles)");
                CargarControles();

                clsGlobal.GuardarLogCargaInicial("clsPaginaX.onCreateView fin");

                return rootView;
            }
        }
        else
        {
           clsGlobal.GuardarLogCargaInicial("clsPrincipal.oDatos==null || clsPrincipal.oDatos.oPreferencias==null");
        }
        return null;
    }

    /**
     * Mirrors onCreateView: the widget host stops listening when this page's views are destroyed.
     */
    @Override
    public void onDestroyView()
    {
        clsGlobal.GuardarLog("clsPaginaX.onDestroyView 1");
        super.onDestroyView();
        clsPrincipal.oAppWidgetHost.stopListening();
        clsGlobal.GuardarLog("clsPaginaX.onDestroyView fin");
    }

    /**
     * Rebuilds every view of the page from the model. In edit mode the grid goes at index 0 so it
     * stays behind everything. Each cell becomes a FrameLayout with the icon, an optional
     * notification bell, the text, the edit controls in edit mode, and a widget host view at index
     * 0, behind the rest. The FrameLayout is stored back on the model so the delete, resize, drag
     * and widget code can reach it.
     */
    public void CargarControles()
    {
        // All old views are dropped first, so every call starts from an empty page and each cell
        // is added exactly once.
        flPrincipal.removeAllViews();

        // One FadeIn instance is started on the grid and on every cell; touches are blocked before
        // each start and enabled again when the animation ends.
        Animation FadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_lento);
        FadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                clsGlobal.PermitirTouchable(getActivity());
            }
        });

        //Cargar la cuadrícula si está en modo edición
        clsGlobal.GuardarLogCargaInicial("CargarControles 1");
        // The grid is only for editing and is inserted first, at index 0.
        if (bEditando == true)
        {
            ImageView imgvwCuadricula = new ImageView(getActivity());
            imgvwCuadricula.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imgvwCuadricula.setImageDrawable(new DibujarCuadricula());
            flPrincipal.addView(imgvwCuadricula, 0);

            if (clsPrincipal.oDatos.oPreferencias.bMoverVistasConAnimacion == true)
            {
                clsGlobal.BloquearTouchable(getActivity());
                imgvwCuadricula.startAnimation(FadeIn);
            }
        }

        //Ir agregando todas las vistas
        clsGlobal.GuardarLogCargaInicial("CargarControles 2");
        // Base text size; missed-call and SMS cells use twice this value further down.
        int iTamanoTexto = clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto;
        FrameLayout.LayoutParams oFrameLayoutParams;
        // The cells are added in list order, so later cells are drawn on top of earlier ones.
        for (clsCelda oCelda: oPagina.cCeldas)
        {
            clsGlobal.GuardarLogCargaInicial("Celda " + oCelda.iCelda);

            FrameLayout layoutCelda = new FrameLayout(getActivity());
            if (clsPrincipal.oDatos.oPreferencias.bMoverVistasConAnimacion == true)
            {
                clsGlobal.BloquearTouchable(getActivity());
                layoutCelda.startAnimation(FadeIn);
            }

            // Position is expressed as left and top margins with TOP gravity, and size comes
            // straight from the model in pixels.
            oFrameLayoutParams = new FrameLayout.LayoutParams(oCelda.iAncho, oCelda.iAlto);
            oFrameLayoutParams.setMargins(oCelda.iPosicionX, oCelda.iPosicionY, 0, 0);
            oFrameLayoutParams.gravity = Gravity.TOP;
            layoutCelda.setLayoutParams(oFrameLayoutParams);
            // The tag carries the model so the click, edit, delete, resize and drag handlers can
            // find the cell from its view.
            layoutCelda.setTag(oCelda);
            layoutCelda.setOnClickListener(onClickCelda);
            // In edit mode every cell gets a coloured background so its bounds are visible.
            if (bEditando == true)
                layoutCelda.setBackgroundColor(clsPreferencias.iColorRectanguloEdicion);

            layoutCelda.setPadding(3, 3, 3, 3);
            flPrincipal.addView(layoutCelda);
            // This back-reference is what the drag, delete, resize and widget code use to reach
            // the cell's view.
            oCelda.layoutCelda = layoutCelda;

            //Añadir icono
            ImageView imgviewIcono = new ImageView(getActivity());
            // String tags mark each child so it can be told apart from the others by tag.
            imgviewIcono.setTag("Icono");
            imgviewIcono.setScaleType(clsPreferencias.iSCALE_TYPE);
            layoutCelda.addView(imgviewIcono);

            //Añadir notificación (si sirve)
            if (oCelda.iAccion == clsDatos.iACCION_EJECUTAR_APP)
            {
                ImageView imgviewNotificacion = new ImageView(getActivity());
                imgviewNotificacion.setTag("Notificacion");
                imgviewNotificacion.setScaleType(clsPreferencias.iSCALE_TYPE);
                imgviewNotificacion.setBackgroundResource(R.drawable.campanilla);
                FrameLayout.LayoutParams oFrameLayoutParamsNotificacion = new FrameLayout.LayoutParams(ConvertirDPenPX(50), ConvertirDPenPX(50));
                oFrameLayoutParamsNotificacion.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                imgviewNotificacion.setLayoutParams(oFrameLayoutParamsNotificacion);
                imgviewNotificacion.setVisibility(View.GONE);
                layoutCelda.addView(imgviewNotificacion);
            }

            //Añadir texto
            TextView lblTexto = new TextView(getActivity());
            lblTexto.setTag("Texto");
            lblTexto.setGravity(Gravity.BOTTOM | Gravity.CENTER);
            lblTexto.setTextSize(iTamanoTexto);
            // Light shadow behind the label text.
            lblTexto.setShadowLayer(5f, 1f, 1f, Color.parseColor("#fdfcfc"));
            layoutCelda.addView(lblTexto);

            // Edit controls: a vertical column filling the cell, with edit, delete and resize
            // buttons of 30 dp each; the column also acts as the drag area.
            if (bEditando == true)
            {
                //Crear la zona de cambios
                LinearLayout llControlesEdicion = new LinearLayout(getActivity());
                LinearLayout.LayoutParams oLinearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                llControlesEdicion.setLayoutParams(oLinearLayoutParams);
                llControlesEdicion.setOrientation(LinearLayout.VERTICAL);
                llControlesEdicion.setGravity(ViewGroup.LAYOUT_DIRECTION_RTL | Gravity.RIGHT);
                layoutCelda.addView(llControlesEdicion);


                //IMAGENES DE CAMBIOS
                ImageView imgEditar = new ImageView(getActivity());
                // Button sizes go through ConvertirDPenPX so they keep the same physical size on
                // every screen density.
                imgEditar.setLayoutParams(new LinearLayout.LayoutParams(ConvertirDPenPX(30), ConvertirDPenPX(30)));
                imgEditar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imgEditar.setImageResource(R.drawable.lapiz);
                imgEditar.setOnClickListener(onClickCeldaEditar);
                llControlesEdicion.addView(imgEditar);

                ImageView imgEliminar = new ImageView(getActivity());
                imgEliminar.setLayoutParams(new LinearLayout.LayoutParams(ConvertirDPenPX(30), ConvertirDPenPX(30)));
                imgEliminar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imgEliminar.setImageResource(R.drawable.papelera);
                imgEliminar.setOnClickListener(onClickCeldaEliminar);
                llControlesEdicion.addView(imgEliminar);

                ImageView imgTamano = new ImageView(getActivity());
                imgTamano.setLayoutParams(new LinearLayout.LayoutParams(ConvertirDPenPX(30), ConvertirDPenPX(30)));
                imgTamano.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imgTamano.setImageResource(R.drawable.tamano);
                imgTamano.setOnClickListener(onClickCambiarTamano);
                llControlesEdicion.addView(imgTamano);

                //Para mover la celda
                llControlesEdicion.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        clsGlobal.GuardarLog("clsPaginaX.onTouch 1");
                        final int X = (int) event.getRawX();
                        final int Y = (int) event.getRawY();

                        //Celda que se va a mover
                        FrameLayout layoutCelda = (FrameLayout) v.getParent();
                        // The cell is read from the view's tag inside each action case.
                        clsCelda oCelda;
                        FrameLayout.LayoutParams oFrameLayoutParams = (FrameLayout.LayoutParams) layoutCelda.getLayoutParams();

                        boolean bEventoTratado = false;
                        switch (event.getAction())
                        {
                            // On touch-down paging is turned off, the grab offset is recorded, and
                            // the cell is brought to the front so it is drawn over the others
                            // while dragged.
                            case MotionEvent.ACTION_DOWN:
                                //No dejar cambiar de pantalla mientras se mueva
                                clsPrincipal.oMiViewPager.bPermitirPaginado = false;

                                _xDelta = X - oFrameLayoutParams.leftMargin;
                                _yDelta = Y - oFrameLayoutParams.topMargin;

                                //Place viewgroup above all others
                                flPrincipal.bringChildToFront(layoutCelda);
                                bEventoTratado = true;
                                break;

                            // On release the resize flag is cleared, paging follows the multi-page
                            // editing preference, and the cell's stored position becomes either
                            // the raw margins or their snapped values.
                            case MotionEvent.ACTION_UP:
                                clsPrincipal.bCambiandoTamanoACelda = false;

                                if (clsPrincipal.oDatos.oPreferencias.bPermitirEdicionMultipantalla == true)
                                    clsPrincipal.oMiViewPager.bPermitirPaginado = true; //¿esto funcionará?
                                else
                                    clsPrincipal.oMiViewPager.bPermitirPaginado = false;

                                //Obtener tag de celda y actualizar su posición
                                oCelda = (clsCelda) layoutCelda.getTag();
                                // Without snapping, the margins left by the last move become the
                                // stored position.
                                if (clsPrincipal.oDatos.oPreferencias.bReajustarAEjesMagneticos == false)
                                {
                                    oCelda.iPosicionX = oFrameLayoutParams.leftMargin;
                                    oCelda.iPosicionY = oFrameLayoutParams.topMargin;
                                }
                                else
                                {
                                    // Snapped coordinates come from
                                    // clsGlobal.RedondearAAjusteMagnetico applied to the current
                                    // margins.
                                    int iXFinal = clsGlobal.RedondearAAjusteMagnetico(oFrameLayoutParams.leftMargin);
                                    int iYFinal = clsGlobal.RedondearAAjusteMagnetico(oFrameLayoutParams.topMargin);

                                    // The params are snapped and applied in both branches; with
                                    // animation the cell then slides there from where the drag
                                    // left it. The stored position is updated below in both
                                    // branches.
                                    if (clsPrincipal.oDatos.oPreferencias.bMoverVistasConAnimacion == false) {
                                        oFrameLayoutParams.leftMargin = iXFinal;
                                        oFrameLayoutParams.topMargin = iYFinal;
                                        // Negative right and bottom margins of 250 pixels leave
                                        // slack, so a large left or top margin near the edge does
                                        // not make the FrameLayout shrink the cell.
                                        oFrameLayoutParams.rightMargin = -250;
                                        oFrameLayoutParams.bottomMargin = -250;
                                        oCelda.layoutCelda.setLayoutParams(oFrameLayoutParams);
                                    } else {
                                        //Hacer animación hasta posición fija: la celda ya se coloca allí y
                                        //se anima desde donde la dejó el dedo
                                        TranslateAnimation oTranslateAnimation = new TranslateAnimation(oFrameLayoutParams.leftMargin - iXFinal, 0, oFrameLayoutParams.topMargin - iYFinal, 0);
                                        // 250 ms slide; fill-after keeps the final state, which is
                                        // an offset of zero.
                                        oTranslateAnimation.setDuration(250);
                                        oTranslateAnimation.setFillAfter(true);

                                        oTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                clsGlobal.PermitirTouchable(getActivity());
                                            }
                                        });

                                        // Touches stay blocked during the slide and are released
                                        // in onAnimationEnd above.
                                        clsGlobal.BloquearTouchable(getActivity());
                                        oFrameLayoutParams.leftMargin = iXFinal;
                                        oFrameLayoutParams.topMargin = iYFinal;
                                        oCelda.layoutCelda.setLayoutParams(oFrameLayoutParams);
                                        oCelda.layoutCelda.startAnimation(oTranslateAnimation);
                                    }

                                    // The model is updated with the snapped position in both
                                    // animation branches.
                                    oCelda.iPosicionX = iXFinal;
                                    oCelda.iPosicionY = iYFinal;
                                }

                                // Returning true consumes the release so no click fires on the
                                // controls column.
                                bEventoTratado = true;
                                break;
                            // Each move sets the margins to the raw position minus the grab
                            // offset, then checks whether the finger is in a border zone to send
                            // the cell to the next or previous page.
                            case MotionEvent.ACTION_MOVE:
                                //Obtener tag de celda y actualizar su posición
                                oCelda = (clsCelda) layoutCelda.getTag();

                                //Mover la celda y actualizar sus parámetros
                                oFrameLayoutParams = (FrameLayout.LayoutParams) layoutCelda.getLayoutParams();
                                // For example, with _xDelta 50 and the finger at raw X 420, the
                                // left margin becomes 370.
                                oFrameLayoutParams.leftMargin = X - _xDelta;
                                oFrameLayoutParams.topMargin = Y - _yDelta;
                                oFrameLayoutParams.rightMargin = -250;
                                oFrameLayoutParams.bottomMargin = -250;
                                oCelda.layoutCelda.setLayoutParams(oFrameLayoutParams);
                                // The root is invalidated so the page redraws with the cell in its
                                // new place.
                                rootView.invalidate();
                                bEventoTratado = true;

                                //Ver si se ha tocado una zona fronteriza para cambiar de página
                                if ((X < iAnchoDeZonaFronterizaIzquierda) || (X > iAnchoDeZonaFronterizaDerecha)) {
                                    //Por si acaso, solo cambiar una sola vez de página
                                    if (bEstaCambiadoDePaginaPorFrontera == true)
                                    {
                                        // After one page change in this fragment, further border
                                        // touches are not consumed and do nothing.
                                        bEventoTratado = false;
                                        break;
                                    }

                                    //Si se está tocando una frontera al inicio del move, pero ya lleva un tiempo, seguir poniendo X a todas las celdas
                                    if ((event.getEventTime() - event.getDownTime()) < 1500)
                                    {
                                        // The finger must have been down for at least 1.5 s before
                                        // a border touch moves the cell; for example, reaching the
                                        // left edge 800 ms after touch-down is ignored, and at
                                        // 1600 ms the cell moves.
                                        bEventoTratado = false;
                                        break;
                                    }

                                    //Ir a la anterior o a la siguiente
                                    if (X < iAnchoDeZonaFronterizaIzquierda)
                                    {
                                        //Mostrar página anterior
                                        if (iPaginaActual > 1)
                                        {
                                            // Set before moving so the following move events do
                                            // not repeat the transfer.
                                            bEstaCambiadoDePaginaPorFrontera = true;

                                            //Cambiar posición de la celda para que encaje en la página de la izquierda
                                            oCelda.iPosicionX = 0;
                                            // The cell enters the previous page with X at 0,
                                            // keeping its current top margin as Y.
                                            oCelda.iPosicionY = oFrameLayoutParams.topMargin;
                                            // Moves the model entry and its image file; the
                                            // destination number is one less, and the guard above
                                            // keeps it at 1 or more.
                                            CambiarCeldaDePagina(oCelda, iPaginaActual - 1);

                                            //Enviar un mensaje a clsPrincipal
                                            EnviarMensajeAclsPrincipal("MostrarPaginaAnterior");

                                            //Parpadear la celda acabada de mover
                                            EnviarMensajeAclsPrincipal("ParpadearCelda", oCelda.iCelda);
                                        }
                                    }
                                    else
                                    {
                                        //Mostrar página siguiente
                                        if (iPaginaActual < clsPrincipal.oDatos.cPaginas.size())
                                        {
                                            // Next-page guard passed; the flag stops repeat
                                            // transfers the same way.
                                            bEstaCambiadoDePaginaPorFrontera = true;

                                            //Cambiar posición de la celda para que encaje en la página de la derecha
                                            oCelda.iPosicionX = clsGlobal.ObtenerAnchoDePantalla(getActivity()) - oCelda.iAncho;
                                            // X is placed so the cell's right edge meets the
                                            // screen edge; for example, a width of 1080 and a cell
                                            // of 160 give 920.
                                            oCelda.iPosicionY = oFrameLayoutParams.topMargin;
                                            // Destination is the next page number, no more than
                                            // cPaginas.size() because of the guard.
                                            CambiarCeldaDePagina(oCelda, iPaginaActual + 1);

                                            //Enviar un mensaje a clsPrincipal
                                            EnviarMensajeAclsPrincipal("MostrarPaginaSiguiente");

                                            //Parpadear la celda acabada de mover
                                            EnviarMensajeAclsPrincipal("ParpadearCelda", oCelda.iCelda);
                                        }
                                    }
                                }
                                // The last move ends here and returns true unless a border check
                                // above broke out early with false.
                                break;

                            default:
                                break;
                        }

                        // True means the column consumed this event.
                        return bEventoTratado;
                    }
                });
            }

            // Icon background by type: none shows the transparent drawable, an image shows the
            // bitmap already loaded into oBitmap, and a colour parses sIcono as a colour string
            // and greys the cell behind it.
            imgviewIcono.setScaleType(clsPreferencias.iSCALE_TYPE);

            //Cargar el icono
            switch (oCelda.ObtenerTipoDeFondo())
            {
                // Transparent resource keeps the icon view present but invisible.
                case clsCelda.iFONDO_TIPO_NINGUNO:
                    imgviewIcono.setImageResource(R.drawable.transparente);
                    break;
                case clsCelda.iFONDO_TIPO_IMAGEN:
                    // oBitmap must already have been loaded, for example by CargarIcono in
                    // onActivityResult.
                    imgviewIcono.setImageBitmap(oCelda.oBitmap);
                    break;
                case clsCelda.iFONDO_TIPO_COLOR:
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse, so sIcono must hold a valid colour here.
                    imgviewIcono.setBackgroundColor(Color.parseColor(oCelda.sIcono));
                    layoutCelda.setBackgroundColor(Color.GRAY);
                    break;
            }

            // Label text, gravity and colour come from the model and override the defaults set
            // when the label was created.
            lblTexto.setText(oCelda.sTexto);
            lblTexto.setGravity(oCelda.iGravedadDelTexto);
            lblTexto.setTextColor(oCelda.iColorDelTexto);

            //Cargar algún expecial dependiendo de la acción
            switch (oCelda.iAccion)
            {
                // Per-action extras: widget cells get their host view, battery cells show the
                // current percentage and icon, and missed-call and SMS cells use double text size.
                case clsDatos.iACCION_LLAMAR:
                    //Nada especial
                    break;
                case clsDatos.iACCION_DIAL:
                    //Nada especial
                    break;
                case clsDatos.iACCION_WIDGET:
                    // CargarWidget needs oCelda.layoutCelda, which is set earlier in this same
                    // pass.
                    CargarWidget(oCelda);
                    break;
                case clsDatos.iACCION_BATERIA:
                    // -1 marks an unknown battery level, and in that case the cell keeps its
                    // stored text and icon.
                    if (clsPrincipal.iPorcentajeDeUsoDeBateria != -1)
                    {
                        // For example, a level of 63 shows "63%" with the icon that
                        // clsPrincipal.ObtenerIconoDeBateria picks for it.
                        lblTexto.setText(clsPrincipal.iPorcentajeDeUsoDeBateria + "%");
                        imgviewIcono.setImageResource(clsPrincipal.ObtenerIconoDeBateria(clsPrincipal.iPorcentajeDeUsoDeBateria));
                    }
                    break;
                case clsDatos.iACCION_MOSTRAR_CONTACTOS_Y_LLAMAR:
                    //Nada especial
                    break;
                case clsDatos.iACCION_MOSTRAR_APPS_Y_EJECUTAR:
                    //Nada especial
                    break;
                case clsDatos.iACCION_EJECUTAR_APP:
                    //Nada especial
                    break;
                case clsDatos.iACCION_MOSTRAR_LLAMADAS_PERDIDAS:
                    lblTexto.setTextSize(iTamanoTexto * 2);
                    break;
                case clsDatos.iACCION_MOSTRAR_SMS:
                    lblTexto.setTextSize(iTamanoTexto * 2);
                    // The SMS label gets 5 pixels of right padding.
                    lblTexto.setPadding(0, 0, 5, 0); //(left, top, right, bottom)
                    break;
                default:
                {
                    // An unknown action only produces a toast; the cell is still shown with its
                    // icon and text.
                    MostrarToast("clsPaginaX\nAction " + oCelda.iAccion + " not known in Page " + oPagina.iPagina + ", Cell " + oCelda.iCelda);
                    break;
                }
            }
        }

        clsGlobal.GuardarLogCargaInicial("CargarControles fin");
    }

    /**
     * Creates a widget host view for the given id and appends it on top of the layout's children,
     * tagged so it can be found by tag.
     */
    void CargarWidget(FrameLayout layoutCelda, int iWidgetId)
    {
        //Cargar el widget
        clsGlobal.GuardarLogCargaInicial("CargarWidget -A- 1");

        // Without the widget manager nothing is added and the problem is toasted.
        if (clsPrincipal.oAppWidgetManager == null)
        {
            clsGlobal.GuardarLogCargaInicial("clsPrincipal.oAppWidgetManager == null en CargarWidget()");
            MostrarToast("clsPrincipal.oAppWidgetManager==null in CargarWidget()");
        }
        else
        {
            AppWidgetProviderInfo oAppWidgetProviderInfo = clsPrincipal.oAppWidgetManager.getAppWidgetInfo(iWidgetId);
            // The host view comes from the shared clsPrincipal.oAppWidgetHost, the same host that
            // onCreateView starts listening on.
            AppWidgetHostView oAppWidgetHostView = clsPrincipal.oAppWidgetHost.createView(getActivity(), iWidgetId, oAppWidgetProviderInfo);
            oAppWidgetHostView.setAppWidget(iWidgetId, oAppWidgetProviderInfo);
            oAppWidgetHostView.setTag("oAppWidgetHostView");

            layoutCelda.addView(oAppWidgetHostView);
            clsGlobal.GuardarLogCargaInicial("CargarWidget fin");
        }
    }

    /**
     * Creates the widget host view for a widget cell, keeps it on the model, and inserts it at
     * index 0 so the icon, text and edit controls stay above it.
     */
    void CargarWidget(clsCelda oCelda)
    {
        //Cargar el widget
        clsGlobal.GuardarLogCargaInicial("CargarWidget -B- 1");

        if (clsPrincipal.oAppWidgetManager == null)
        {
            clsGlobal.GuardarLogCargaInicial("clsPrincipal.oAppWidgetManager == null en CargarWidget()");
            MostrarToast("clsPrincipal.oAppWidgetManager==null in CargarWidget()");
        }
        else
        {
            // A widget cell keeps its widget id in iAux1.
            int iWidgetId = oCelda.iAux1;
            AppWidgetProviderInfo oAppWidgetProviderInfo = clsPrincipal.oAppWidgetManager.getAppWidgetInfo(iWidgetId);
            oCelda.oAppWidgetHostView = clsPrincipal.oAppWidgetHost.createView(getActivity(), iWidgetId, oAppWidgetProviderInfo);
            oCelda.oAppWidgetHostView.setAppWidget(iWidgetId, oAppWidgetProviderInfo);
            // oCelda.layoutCelda must already be set, which CargarControles does before calling
            // here.
            oCelda.layoutCelda.addView(oCelda.oAppWidgetHostView, 0);
            clsGlobal.GuardarLogCargaInicial("CargarWidget fin");
        }
    }

    /**
     * Runs a cell's tap action. It returns true when the action started or needs nothing, and
     * false with oCelda.sError set when it could not run, so onClickCelda can show the message.
     */
    private boolean EjecutarAccion(clsCelda oCelda)
    {
        clsGlobal.GuardarLog("EjecutarAccion 1");

        Intent oIntent;

        switch (oCelda.iAccion)
        {
            // The number to call travels in sAux1 to clsContandoParaLlamar.
            case clsDatos.iACCION_LLAMAR:
                oIntent = new Intent(getActivity(), clsContandoParaLlamar.class);
                oIntent.putExtra("sNumero", oCelda.sAux1);
                getActivity().startActivity(oIntent);
                break;
            case clsDatos.iACCION_DIAL:
                oIntent = new Intent(getActivity(), clsMostrarDialer.class);
                getActivity().startActivity(oIntent);
                break;
            // Battery cells do nothing on tap; the widget case below is the same, since the widget
            // handles its own touches.
            case clsDatos.iACCION_BATERIA:
                break;
            case clsDatos.iACCION_MOSTRAR_APPS_Y_EJECUTAR:
                oIntent = new Intent(getActivity(), clsMostrarAppsInstaladas.class);
                Bundle bundle = new Bundle();
                // The app and contact lists are opened in their select-and-run modes through the
                // iAccion extra.
                bundle.putInt("iAccion", clsMostrarAppsInstaladas.iMODO_SELECCIONAR_UNA_APP_Y_EJECUTAR);
                oIntent.putExtras(bundle);
                getActivity().startActivity(oIntent);
                break;
            case clsDatos.iACCION_MOSTRAR_CONTACTOS_Y_LLAMAR:
                oIntent = new Intent(getActivity(), clsMostrarContactos.class);
                bundle = new Bundle();
                bundle.putInt("iAccion", clsMostrarContactos.iMODO_SELECCIONAR_UN_CONTACTO_Y_LLAMAR);
                oIntent.putExtras(bundle);
                getActivity().startActivity(oIntent);
                break;
            case clsDatos.iACCION_MOSTRAR_SMS:
                // From KitKat the default SMS app is opened through its launch intent; any
                // exception is turned into sError and a false result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    try {
                        // The default SMS package can be null, and then the following calls fail
                        // into the catch.
                        String sPaqueteSms = Telephony.Sms.getDefaultSmsPackage(getActivity());

                        oIntent = getActivity().getPackageManager().getLaunchIntentForPackage(sPaqueteSms);
                        startActivity(oIntent);
                    }
                    catch (Exception e)
                    {
                        //Retornar false para avisar al usuario diciéndole como usar el listado
                        oCelda.sError = e.toString();
                        // The exception text becomes the message the caller shows to the user.
                        return false;
                    }
                }
                else
                {
                    try
                    {
                        // Before KitKat an explicit conversation-list activity in the
                        // com.android.mms package is tried, and if starting it throws, the
                        // composer activity of the same package is tried.
                        oIntent = new Intent(Intent.ACTION_MAIN);
                        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        oIntent.setClassName("com.android.mms", "com.android.mms.ui.ConversationList");
                        // Started for a result so that on return onActivityResult asks
                        // clsPrincipal to recount new messages; the KitKat branch uses plain
                        // startActivity and gets no such callback.
                        startActivityForResult(oIntent, ACTIVITY_RESULT_LEER_SMS);
                    }
                    catch (Exception e)
                    {
                        clsGlobal.GuardarLog("Error abriendo listado de sms: " + e.toString());

                        //Intentarlo de una forma alternativa (para Samsung)
                        clsGlobal.GuardarLog("Lo reintentamos para Samsung");
                        // sError is filled before the retry and cleared if the retry starts, so it
                        // ends up empty on success.
                        oCelda.sError = e.toString();
                        try
                        {
                            oIntent = new Intent(Intent.ACTION_MAIN);
                            oIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            oIntent.setClassName("com.android.mms", "com.android.mms.ui.ConversationComposer");
                            startActivityForResult(oIntent, ACTIVITY_RESULT_LEER_SMS);
                            oCelda.sError = "";
                        }
                        catch (Exception e2)
                        {
                            clsGlobal.GuardarLog("Error abriendo listado de sms para Samsung: " + e2.toString());
                            // Both attempts failed; the first attempt's error text remains in
                            // sError for the caller.
                            return false;
                        }
                    }
                }
                break;
            case clsDatos.iACCION_EJECUTAR_APP:
                //Con getLaunchIntentForPackage se abre la app a través del PackageManager, sin tener que saber el nombre del activity
                oIntent = getActivity().getPackageManager().getLaunchIntentForPackage(oCelda.sAux1);
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launch activity.
                if (oIntent == null)
                {
                    // The message names the package stored in sAux1.
                    oCelda.sError = getString(R.string.Global_ErrorAlEjecutarApp) + "\n'" + oCelda.sAux1 + "'";
                    return false;
                }
                else
                    getActivity().startActivity(oIntent);
                break;
            case clsDatos.iACCION_WIDGET:
            {
                break;
            }
            case clsDatos.iACCION_MOSTRAR_LLAMADAS_PERDIDAS:
                oIntent = new Intent(getActivity(), clsMostrarLlamadas.class);
                getActivity().startActivity(oIntent);
                break;
            default:
                // Unknown action values produce an error with the numeric code.
                oCelda.sError = "Acction " + oCelda.iAccion + " not known when executing";
                clsGlobal.GuardarLog("EjecutarAccion fin");
                return false;
        }

        return true;
    }

    /**
     * Dispatches by request code, after checking that the page exists. An add result appends the
     * pending cell and fills it from the extras; an edit result refills the edited cell. Image
     * icons are renamed into the page folder and loaded, then the page is rebuilt. A return from
     * the SMS list only asks clsPrincipal to recount.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        clsGlobal.GuardarLog("onActivityResult 1");

        if (oPagina == null)
        {
            clsGlobal.GuardarLog("oPagina==null en onActivityResult");
            MostrarToast("oPagina==null en onActivityResult");
        }
        else
        {
            if (requestCode == ACTIVITY_RESULT_ANADIR_CELDA)
            {
                // Any result other than cancelled counts, including custom result codes.
                if (resultCode != Activity.RESULT_CANCELED)
                {
                    clsGlobal.GuardarLog("clsPaginaX.onActivityResult añadir celda 1");
                    if (data == null)
                    {
                        clsGlobal.GuardarLog("Data is null in onActivityResult");
                        MostrarToast("Data is null in onActivityResult");
                    }
                    else
                    {
                        clsGlobal.GuardarLog("onActivityResult 2");

                        //Añadir la celda a la página
                        oPagina.cCeldas.add(oCeldaNueva);

                        //Recoger datos
                        oCeldaNueva.iAccion = data.getIntExtra("iAccion", -1);
                        // Missing strings become empty strings; missing ints default to -1 for
                        // action, iAux1 and size, and to 0 for gravity and colour.
                        oCeldaNueva.sTexto = data.getStringExtra("sTexto");
                        if (oCeldaNueva.sTexto == null)
                            oCeldaNueva.sTexto = "";
                        oCeldaNueva.sIcono = data.getStringExtra("sIcono");
                        oCeldaNueva.iGravedadDelTexto = data.getIntExtra("iGravedadDelTexto", 0);
                        oCeldaNueva.iColorDelTexto = data.getIntExtra("iColorDelTexto", 0);
                        oCeldaNueva.sAux1 = data.getStringExtra("sAux1");
                        if (oCeldaNueva.sAux1 == null)
                            oCeldaNueva.sAux1 = "";
                        oCeldaNueva.iAux1 = data.getIntExtra("iAux1", -1);
                        // The size returned by the add activity replaces the eight-step default; a
                        // missing value of -1 is raised to the minimum by the checks below.
                        oCeldaNueva.iAncho = data.getIntExtra("iAncho", -1);
                        oCeldaNueva.iAlto = data.getIntExtra("iAlto", -1);

                        // For example, a returned width of -1 or 40 with iAnchoMinimo 80 becomes
                        // 80.
                        if (oCeldaNueva.iAncho < clsPrincipal.oDatos.oPreferencias.iAnchoMinimo)
                            oCeldaNueva.iAncho = clsPrincipal.oDatos.oPreferencias.iAnchoMinimo;
                        if (oCeldaNueva.iAlto < clsPrincipal.oDatos.oPreferencias.iAltoMinimo)
                            oCeldaNueva.iAlto = clsPrincipal.oDatos.oPreferencias.iAltoMinimo;

                        clsGlobal.GuardarLog("onActivityResult 3");
                        //Cargar las imágenes dependiendo de si el icono es propio o no
                        switch (oCeldaNueva.ObtenerTipoDeFondo())
                        {
                            // The editor returns a temporary image path; the file is renamed into
                            // the page folder under a name built from the cell id, then loaded
                            // into the cell's bitmap.
                            case clsCelda.iFONDO_TIPO_IMAGEN:
                                clsGlobal.GuardarLog("onActivityResult 3a");
                                String sIconoTemporal = oCeldaNueva.sIcono;
                                // "%02d" pads to two digits, so id 7 gives "Icon07.png2", while
                                // longer or negative ids print all their digits, for example
                                // "Icon-123.png2".
                                oCeldaNueva.sIcono = "Icon" + String.format("%02d", oCeldaNueva.iCelda) + ".png2";
                                String sIconoNuevo = oPagina.sPath + "/" + oCeldaNueva.sIcono;
                                // The rename result is not checked here; a failure shows up when
                                // CargarIcono cannot load the file.
                                clsGlobal.RenombrarFichero(sIconoTemporal, sIconoNuevo);

                                if (!oCeldaNueva.CargarIcono(sIconoNuevo, getActivity()))
                                    MostrarToast(oCeldaNueva.sError);
                                break;
                            case clsCelda.iFONDO_TIPO_NINGUNO:
                                //NO HACE FALTA HACER NADA?
                                break;
                            case clsCelda.iFONDO_TIPO_COLOR:
                                break;
                        }

                        clsGlobal.GuardarLog("onActivityResult 4");
                        //Cargar los controles nuevamente
                        CargarControles();
                        clsGlobal.GuardarLog("onActivityResult fin");
                    }
                }
            }
            else if (requestCode == ACTIVITY_RESULT_EDITAR_CELDA)
            {
                // Edit result: the cell is removed by id and appended again, so it moves to the
                // end of the list and is drawn on top after the rebuild; position, size and iAux1
                // keep their values.
                if (resultCode != Activity.RESULT_CANCELED)
                {
                    //Quitar la celda y después agregarla de nuevo
                    oPagina.EliminarCelda(oCeldaParaEditar.iCelda);
                    oPagina.cCeldas.add(oCeldaParaEditar);

                    // The same defaults as the add path apply to missing extras.
                    oCeldaParaEditar.iAccion = data.getIntExtra("iAccion", -1);
                    oCeldaParaEditar.sTexto = data.getStringExtra("sTexto") == null ? "" : data.getStringExtra("sTexto");
                    oCeldaParaEditar.iGravedadDelTexto = data.getIntExtra("iGravedadDelTexto", 0);
                    oCeldaParaEditar.iColorDelTexto = data.getIntExtra("iColorDelTexto", 0);
                    oCeldaParaEditar.sAux1 = data.getStringExtra("sAux1") == null ? "" : data.getStringExtra("sAux1");

                    // sIcono is taken as returned, with no null replacement.
                    oCeldaParaEditar.sIcono = data.getStringExtra("sIcono");

                    //Cargar las imágenes dependiendo de si el icono es propio o no
                    switch (oCeldaParaEditar.ObtenerTipoDeFondo())
                    {
                        case clsCelda.iFONDO_TIPO_IMAGEN:
                            String sIconoTemporal = oCeldaParaEditar.sIcono;
                            oCeldaParaEditar.sIcono = "Icon" + String.format("%02d", oCeldaParaEditar.iCelda) + ".png2";
                            String sIconoNuevo = oPagina.sPath + "/" + oCeldaParaEditar.sIcono;
                            // The editor was given the current full path, so an unchanged icon
                            // comes back with the same path, and the rename is skipped when the
                            // two match ignoring case.
                            if (sIconoTemporal.equalsIgnoreCase(sIconoNuevo) == false)
                                clsGlobal.RenombrarFichero(sIconoTemporal, sIconoNuevo);

                            if (!oCeldaParaEditar.CargarIcono(sIconoNuevo, getActivity()))
                                MostrarToast(oCeldaParaEditar.sError);
                            break;
                        case clsCelda.iFONDO_TIPO_NINGUNO:
                            break;
                        case clsCelda.iFONDO_TIPO_COLOR:
                            break;
                    }

                    //Cargar los controles nuevamente
                    CargarControles();
                }
            }
            else if (requestCode == ACTIVITY_RESULT_LEER_SMS)
            {
                // Sent when the SMS list started in EjecutarAccion returns, whatever the result
                // code.
                EnviarMensajeAclsPrincipal("LeerNumeroSmsNuevos");
            }
        }
    }

    /**
     * Shows a long toast centred on screen. It posts to the main looper so it can be called from
     * any thread, and a failure, for example when the fragment no longer has an activity, is only
     * logged.
     */
    public void MostrarToast(String sMensajeNuevo)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    Toast t = Toast.makeText(getActivity(), sMensajeNuevo, Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
                catch (Exception e)
                {
                    clsGlobal.GuardarLog("Toast error: '" + sMensajeNuevo + "'\n" + e.toString());
                }
            }
        });
    }

    /**
     * Same as MostrarToast but with the short duration.
     */
    public void MostrarToastCorto(String sMensajeNuevo)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    Toast t = Toast.makeText(getActivity(), sMensajeNuevo, Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
                catch (Exception e)
                {
                    clsGlobal.GuardarLog("Toast error: '" + sMensajeNuevo + "'\n" + e.toString());
                }
            }
        });
    }

    /**
     * Modal message with a single OK button, whose listener does nothing beyond the dialog's own
     * dismissal; it needs an attached activity to build the dialog.
     */
    public void MessageBox(final String strMensaje)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(strMensaje);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) { return; }
        });

        Dialog d = builder.create();
        d.show();
    }

    /**
     * Receives the NuevoTamano message from the resize rectangle. It restores paging and the
     * resize flag, enforces the minimum size, optionally snaps position and size, and then applies
     * the geometry either by rebuilding the page or by fading the cell out, moving it, fading it
     * back in and fading the rectangle away.
     */
    private Handler handlerRecibidorDeMensajes = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            clsGlobal.GuardarLog("clsPainaX.handlerRecibidorDeMensajes 1");

            // Every message must carry an "Accion" string; only NuevoTamano is acted on.
            if (msg.getData().getString("Accion").equalsIgnoreCase("NuevoTamano"))
            {
                //Permitir otra vez el cambio de pantalla
                if (clsPrincipal.oDatos.oPreferencias.bPermitirEdicionMultipantalla == true)
                    clsPrincipal.oMiViewPager.bPermitirPaginado = true; //¿esto funcionará?
                else
                    clsPrincipal.oMiViewPager.bPermitirPaginado = false;

                // Clearing the flag here matches the one raised when the resize button was
                // pressed.
                clsPrincipal.bCambiandoTamanoACelda = false;

                //Ajustar el tamaño de la celda y hacer una animación (si el usuario lo tiene marcado)

                //Acceder al view
                if (oDrawView == null)
                {
                    MostrarToastCorto("oDrawView == null");
                    return;
                }
                // The cell comes from the overlay's tag, set by onClickCambiarTamano.
                clsCelda oCelda = (clsCelda) oDrawView.getTag();
                if (oCelda == null)
                {
                    MostrarToastCorto("oCelda == null");
                    return;
                }

                //Revisar el tamaño
                if (oDrawView.iNuevoAncho < clsPrincipal.oDatos.oPreferencias.iAnchoMinimo)
                {
                    // For example, a new width of 50 with iAnchoMinimo 80 is raised to 80 and the
                    // user gets a toast.
                    MostrarToastCorto(getString(R.string.Global_TamanoMinimo));
                    oDrawView.iNuevoAncho = clsPrincipal.oDatos.oPreferencias.iAnchoMinimo;
                }

                if (oDrawView.iNuevoAlto < clsPrincipal.oDatos.oPreferencias.iAltoMinimo)
                {
                    MostrarToastCorto(getString(R.string.Global_TamanoMinimo));
                    oDrawView.iNuevoAlto = clsPrincipal.oDatos.oPreferencias.iAltoMinimo;
                }

                //Si no se quiere reajustar a los ejes magneticos, se puede uno quedar donde lo ha dejado
                if (clsPrincipal.oDatos.oPreferencias.bReajustarAEjesMagneticos == false)
                {
                    //Actualizar el nuevo tamaño y posición de la celda
                    oCelda.iPosicionX = oDrawView.iNuevoX;
                    oCelda.iPosicionY = oDrawView.iNuevoY;
                    oCelda.iAncho = oDrawView.iNuevoAncho;
                    oCelda.iAlto = oDrawView.iNuevoAlto;

                    flPrincipal.removeView(oDrawView);
                    oDrawView = null;
                    CargarControles();
                }
                else
                {
                    //Obtener posición X e Y o ancho o alto actual
                    oDrawView.iNuevoX = clsGlobal.RedondearAAjusteMagnetico(oDrawView.iNuevoX);
                    // X, Y, width and height are all snapped, so both edges of the cell land on
                    // the grid.
                    oDrawView.iNuevoY = clsGlobal.RedondearAAjusteMagnetico(oDrawView.iNuevoY);
                    oDrawView.iNuevoAncho = clsGlobal.RedondearAAjusteMagnetico(oDrawView.iNuevoAncho);
                    oDrawView.iNuevoAlto = clsGlobal.RedondearAAjusteMagnetico(oDrawView.iNuevoAlto);

                    //Dibujar la animación
                    if (clsPrincipal.oDatos.oPreferencias.bMoverVistasConAnimacion == false)
                    {
                        //Actualizar el nuevo tamaño y posición de la celda
                        oCelda.iPosicionX = oDrawView.iNuevoX;
                        oCelda.iPosicionY = oDrawView.iNuevoY;
                        oCelda.iAncho = oDrawView.iNuevoAncho;
                        oCelda.iAlto = oDrawView.iNuevoAlto;

                        // The overlay is removed and dropped before the rebuild, so a later resize
                        // starts clean.
                        flPrincipal.removeView(oDrawView);
                        oDrawView = null;
                        CargarControles();
                    }
                    else
                    {
                        //Actualizar el nuevo tamaño y posición de la celda
                        oCelda.iPosicionX = oDrawView.iNuevoX;
                        oCelda.iPosicionY = oDrawView.iNuevoY;
                        oCelda.iAncho = oDrawView.iNuevoAncho;
                        oCelda.iAlto = oDrawView.iNuevoAlto;

                        //Desvanecer la celda y reubicarla cuando se ha acabado
                        final Animation FadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_lento);
                        // The model already holds the new geometry, and the view only catches up
                        // when the fade-out ends.
                        FadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                clsGlobal.GuardarLog("NuevoTamano onAnimationEnd 1");

                                // The cell's existing layout params are reused with the new size
                                // and margins, and the same negative right and bottom slack as
                                // when dragging.
                                FrameLayout.LayoutParams oFrameLayoutParams = (FrameLayout.LayoutParams) oCelda.layoutCelda.getLayoutParams();
                                oFrameLayoutParams.width = oCelda.iAncho;
                                oFrameLayoutParams.height = oCelda.iAlto;
                                oFrameLayoutParams.leftMargin = oCelda.iPosicionX;
                                oFrameLayoutParams.topMargin = oCelda.iPosicionY;
                                oFrameLayoutParams.rightMargin = -250;
                                oFrameLayoutParams.bottomMargin = -250;
                                oFrameLayoutParams.gravity = Gravity.TOP;
                                oCelda.layoutCelda.setLayoutParams(oFrameLayoutParams);

                                // The cell fades back in at its new place while the rectangle
                                // fades out.
                                Animation FadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_lento);
                                oCelda.layoutCelda.startAnimation(FadeIn);

                                //Quitar el cuadro
                                final Animation FadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_lento);
                                // The rectangle is removed and touches enabled again only after
                                // its fade-out ends.
                                FadeOut.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        clsGlobal.GuardarLog("clsPaginaX antes de handler");
                                        // Posted rather than run directly in the animation-end
                                        // callback, like the cell removal in the delete handler.
                                        Handler handler = new Handler();
                                        handler.post(new Runnable() {
                                            public void run() {
                                                clsGlobal.GuardarLog("Eliminando rectángulo onAnimationEnd 1");
                                                // oDrawView is still read from the field here, so it
                                                // must not be replaced before this runnable runs.
                                                flPrincipal.removeView(oDrawView);
                                                oDrawView = null;
                                                clsGlobal.PermitirTouchable(getActivity());

                                                clsGlobal.GuardarLog("Eliminando rectángulo onAnimationEnd fin");
                                            }
                                        });
                                    }
                                });
                                // The rectangle's fade-out starts only after the cell's fade-out
                                // has ended.
                                oDrawView.startAnimation(FadeOut);

                                clsGlobal.GuardarLog("NuevoTamano onAnimationEnd fin");
                            }
                        });

                        //Bloquear los toques mientras dura la animación
                        clsGlobal.BloquearTouchable(getActivity());
                        // Starts the chain: cell fade-out, then relocation and fade-in, then
                        // rectangle removal.
                        oCelda.layoutCelda.startAnimation(FadeOut);
                    }
                }
            }

            clsGlobal.GuardarLog("clsPainaX.handlerRecibidorDeMensajes fin");
        }
    };

    /**
     * Converts density-independent pixels to device pixels for the current display.
     */
    private int ConvertirDPenPX(int dp)
    {
        Resources r = getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values; for
        // example, 30 dp at density 2.75 gives 82.5 + 0.5 = 83.
        final int iPX = (int) (dp * displayMetrics.density + 0.5);
        return iPX;
    }

    /**
     * Sends an action name to clsPrincipal's handler under the "Accion" key; the handler runs it
     * later on its own looper, not within this call.
     */
    private void EnviarMensajeAclsPrincipal(String sMensaje)
    {
        clsGlobal.GuardarLog("clsPaginaX.EnviarMensajeAclsPrincipal 1");

        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        msg.setData(bundle);
        // Each call builds a fresh Message and Bundle, so several messages can be queued one after
        // another, as the border drag does.
        clsPrincipal.handlerRecibidorDeMensajesAux.sendMessage(msg);

        clsGlobal.GuardarLog("clsPaginaX.EnviarMensajeAclsPrincipal fin");
    }

    /**
     * Same as the one-argument version with an extra "iAux" int, used to pass the id of the cell
     * to blink.
     */
    private void EnviarMensajeAclsPrincipal(String sMensaje, int iAux)
    {
        clsGlobal.GuardarLog("clsPaginaX.EnviarMensajeAclsPrincipal 1");

        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putInt("iAux", iAux);
        msg.setData(bundle);
        clsPrincipal.handlerRecibidorDeMensajesAux.sendMessage(msg);

        clsGlobal.GuardarLog("clsPaginaX.EnviarMensajeAclsPrincipal fin");
    }
}
