package ixvalio.mega.icon.launcher;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for the slide buttons (answer, reject, cancel). A horizontal fling calls
 * onSwipeLeft or onSwipeRight; callers override the one they need. Every touch is consumed, so the
 * view gets no click.
 */
public class OnSwipeTouchListener implements View.OnTouchListener
{
    // Distancia mínima del deslizamiento, en dp
    private static final int iDISTANCIA_MINIMA_DP = 40;

    private final GestureDetector oGestureDetector;
    private final int iDistanciaMinima;

    public OnSwipeTouchListener(Context ctx, View v)
    {
        // This converts dp to px, rounded to the nearest pixel. For example, 40 dp at density 3.0
        // gives 120.5, which becomes 120 px.
        iDistanciaMinima = (int) (iDISTANCIA_MINIMA_DP * ctx.getResources().getDisplayMetrics().density + 0.5f);
        oGestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        oGestureDetector.onTouchEvent(event);
        // This returns true even when no gesture was recognised, so the view never receives the
        // stream.
        return true;
    }

    /**
     * Finger moving right to left.
     */
    public void onSwipeLeft()
    {
    }

    /**
     * Finger moving left to right.
     */
    public void onSwipeRight()
    {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Hay que aceptar el DOWN para que el detector siga el gesto hasta el fling
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float fVelocidadX, float fVelocidadY)
        {
            // The first event can be null on some Android versions. Such a fling is ignored.
            if (e1 == null || e2 == null)
                return false;

            float fDiferenciaX = e2.getX() - e1.getX();
            float fDiferenciaY = e2.getY() - e1.getY();

            // Solo cuenta si es más horizontal que vertical y recorre la distancia mínima.
            // GestureDetector ya descarta los flings por debajo de la velocidad mínima del sistema.
            if (Math.abs(fDiferenciaX) > Math.abs(fDiferenciaY) && Math.abs(fDiferenciaX) > iDistanciaMinima)
            {
                // The sign of the X difference picks the direction. For example, with a 120 px
                // threshold, dx -150 and dy 40 call onSwipeLeft. When |dx| equals |dy|, it never
                // counts.
                if (fDiferenciaX > 0)
                    onSwipeRight();
                else
                    onSwipeLeft();
                // onTouch ignores this value, so it does not affect whether the touch is consumed.
                return true;
            }
            return false;
        }
    }
}
