package ixvalio.mega.icon.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

//**************************************************************************************************
//**************************************************************************************************
//Crear una clase con un ViewPager personalizado para controlar el momento en el que permite el paginado
public class clsMiViewPager extends ViewPager {

    Context Contexto;

    /**
     * While false, both touch methods return false, so the pager neither swipes nor takes over
     * touches from its children.
     */
    public boolean bPermitirPaginado=true;

    /**
     * Two-argument constructor, so the pager can be inflated from XML.
     */
    public clsMiViewPager(Context context,AttributeSet attrs) {
        super(context, attrs);
        Contexto=context;
    }


    //Los siguientes dos métodos ignoran los toques cuando no se permite el paginado
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without calling super means the gesture is not consumed and the page
        // does not move.
        boolean bResultado=false;

        if(this.bPermitirPaginado==true){
            bResultado= super.onTouchEvent(event);
        }

        return bResultado;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting leaves every touch with the child views, so their clicks still work
        // while paging is blocked.
        boolean bResultado=false;

        if(this.bPermitirPaginado==true){
            bResultado= super.onInterceptTouchEvent(event);
        }

        return bResultado;
    }



    //Mostrar un toast desde un thread
    public void MostrarToast(final String sMensajeNuevo){
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                Toast oToast;
                oToast = Toast.makeText(Contexto, sMensajeNuevo, Toast.LENGTH_LONG);
                oToast.setGravity(Gravity.CENTER, 0, 0);
                oToast.show();
            }
        });
    }



}
