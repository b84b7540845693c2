package ixvalio.mega.icon.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

/**
 * Resize overlay that clsPaginaX lays over the whole page (onClickCambiarTamano). It draws the
 * cell's rectangle with a drag handle on the bottom-right corner. Dragging the handle changes the
 * size, dragging inside the rectangle moves it. When the finger lifts it sends the page's handler
 * one message with "Accion" = "NuevoTamano"; the handler then clamps, snaps, applies and removes
 * this view. Coordinates are px inside the page's FrameLayout.
 */
public class clsRectanguloResizable extends View
{
    // Resultado que lee y corrige clsPaginaX
    public int iNuevoX;
    public int iNuevoY;
    public int iNuevoAncho;
    public int iNuevoAlto;

    /**
     * Which gesture the current ACTION_DOWN began; it is fixed for the whole drag.
     */
    private static final int iARRASTRE_NINGUNO = 0;
    private static final int iARRASTRE_TAMANO = 1;
    private static final int iARRASTRE_POSICION = 2;

    private Handler oHandler;
    private Paint oPincelRelleno;
    private Paint oPincelBorde;
    private Drawable oTirador;
    private int iTamanoTirador;

    private int iModoArrastre = iARRASTRE_NINGUNO;
    private float fXInicial, fYInicial;
    private int iXInicial, iYInicial, iAnchoInicial, iAltoInicial;
    // Tras enviar "NuevoTamano" la vista solo espera a ser quitada
    private boolean bTerminado = false;

    /**
     * The position and size are px inside the page's FrameLayout. h gets exactly one message, when
     * the finger lifts.
     */
    public clsRectanguloResizable(Context ctx, int iPosicionX, int iPosicionY, int iAncho, int iAlto, Handler h)
    {
        super(ctx);

        oHandler = h;

        // Sin cambios, al levantar el dedo se aplica la misma geometría
        iNuevoX = iPosicionX;
        iNuevoY = iPosicionY;
        iNuevoAncho = iAncho;
        iNuevoAlto = iAlto;

        oPincelRelleno = new Paint();
        oPincelRelleno.setStyle(Paint.Style.FILL);
        oPincelRelleno.setColor(clsPreferencias.iColorRectanguloEdicion);

        float fDensidad = getResources().getDisplayMetrics().density;
        oPincelBorde = new Paint(Paint.ANTI_ALIAS_FLAG);
        oPincelBorde.setStyle(Paint.Style.STROKE);
        oPincelBorde.setStrokeWidth(2 * fDensidad);
        // Mismo color que el relleno pero opaco
        oPincelBorde.setColor(clsPreferencias.iColorRectanguloEdicion | 0xFF000000);

        oTirador = getResources().getDrawable(R.drawable.tirador);
        // 32 dp rounded to whole px: at density 2 (xhdpi) this is 64 px.
        iTamanoTirador = (int) (32 * fDensidad + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int iDerecha = iNuevoX + iNuevoAncho;
        int iAbajo = iNuevoY + iNuevoAlto;
        canvas.drawRect(iNuevoX, iNuevoY, iDerecha, iAbajo, oPincelRelleno);
        canvas.drawRect(iNuevoX, iNuevoY, iDerecha, iAbajo, oPincelBorde);

        // Tirador centrado en la esquina inferior derecha
        oTirador.setBounds(iDerecha - iTamanoTirador / 2, iAbajo - iTamanoTirador / 2, iDerecha + iTamanoTirador / 2, iAbajo + iTamanoTirador / 2);
        oTirador.draw(canvas);
    }

    /**
     * Consumes every touch so the cells underneath do not react.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Still consumed after the result is sent, so the cells underneath stay untouched until
        // the page removes this view.
        if (bTerminado)
            return true;

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                fXInicial = event.getX();
                fYInicial = event.getY();
                iXInicial = iNuevoX;
                iYInicial = iNuevoY;
                iAnchoInicial = iNuevoAncho;
                iAltoInicial = iNuevoAlto;

                // The handle is tested first because its hit area overlaps the rectangle's corner:
                // a touch there resizes instead of moving.
                if (EstaEnElTirador(fXInicial, fYInicial))
                    iModoArrastre = iARRASTRE_TAMANO;
                else if (fXInicial >= iNuevoX && fXInicial <= iNuevoX + iNuevoAncho && fYInicial >= iNuevoY && fYInicial <= iNuevoY + iNuevoAlto)
                    iModoArrastre = iARRASTRE_POSICION;
                else
                    iModoArrastre = iARRASTRE_NINGUNO;
                break;

            case MotionEvent.ACTION_MOVE:
                // Offsets are taken from the ACTION_DOWN point and applied to the geometry saved
                // then, so rounding never adds up over moves. Down at 480 and move to 530 turns a
                // 192 width into 242.
                int iDesplazamientoX = (int) (event.getX() - fXInicial);
                int iDesplazamientoY = (int) (event.getY() - fYInicial);

                if (iModoArrastre == iARRASTRE_TAMANO)
                {
                    // El mínimo real lo impone clsPaginaX; aquí solo se evita un tamaño negativo
                    iNuevoAncho = Math.max(iTamanoTirador, iAnchoInicial + iDesplazamientoX);
                    iNuevoAlto = Math.max(iTamanoTirador, iAltoInicial + iDesplazamientoY);
                    invalidate();
                }
                else if (iModoArrastre == iARRASTRE_POSICION)
                {
                    // Only the left and top edges are clamped here; the page handler limits the
                    // rest.
                    iNuevoX = Math.max(0, iXInicial + iDesplazamientoX);
                    iNuevoY = Math.max(0, iYInicial + iDesplazamientoY);
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                iModoArrastre = iARRASTRE_NINGUNO;
                // Set before sending, so later events are swallowed and the message goes only
                // once.
                bTerminado = true;
                clsGlobal.GuardarLog("clsRectanguloResizable NuevoTamano " + iNuevoX + "," + iNuevoY + " " + iNuevoAncho + "x" + iNuevoAlto);
                EnviarMensaje("NuevoTamano");
                break;

            // Ends the drag but sends nothing; the geometry stays as dragged until the next
            // ACTION_UP.
            case MotionEvent.ACTION_CANCEL:
                iModoArrastre = iARRASTRE_NINGUNO;
                break;
        }
        return true;
    }

    private boolean EstaEnElTirador(float fX, float fY)
    {
        int iDerecha = iNuevoX + iNuevoAncho;
        int iAbajo = iNuevoY + iNuevoAlto;
        // The hit area reaches iTamanoTirador on each side of the corner, twice the drawn
        // half-size: with a 64 px handle, a 128 px square.
        return Math.abs(fX - iDerecha) <= iTamanoTirador && Math.abs(fY - iAbajo) <= iTamanoTirador;
    }

    private void EnviarMensaje(String sAccion)
    {
        // Only the action goes in the message; the handler reads the geometry from the public
        // fields.
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sAccion);
        msg.setData(bundle);
        oHandler.sendMessage(msg);
    }
}
