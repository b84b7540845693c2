/*
 * Shows a one-time help screen. Its layout id and preference key are read from static fields that
 * must be set before the activity starts. The layout fades in over 1.5 seconds. Tapping
 * lblLoEntiendo stores true under the key and closes the screen. The notification bar is hidden or
 * shown to match the launcher's saved preference.
 */
package ixvalio.mega.icon.launcher;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

public class clsAprendizaje extends FragmentActivity {
	
	/**
	 * The layout must contain llPrincipal and lblLoEntiendo, or the lookups in onCreate give null.
	 */
	public static int iLayout;
	public static String sNombreEnPreferencias;
	LinearLayout llPrincipal;
	TextView lblLoEntiendo;
	
	AlphaAnimation oAlphaAnimationAparecer=new AlphaAnimation(0, 1);
	AlphaAnimation oAlphaAnimationClick=new AlphaAnimation(1,0.1f);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
	      setContentView(iLayout);
	      llPrincipal=(LinearLayout)findViewById(R.id.llPrincipal);
	      lblLoEntiendo=(TextView)findViewById(R.id.lblLoEntiendo);
	      lblLoEntiendo.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	        	  // The fade starts, but finish follows right away, so the animation may not be
	        	  // seen.
	        	  v.startAnimation(oAlphaAnimationClick);
	        	  clsGlobalSharedPreferences.GuardarValor(clsAprendizaje.this, sNombreEnPreferencias, true);
	        	  clsAprendizaje.this.finish();
	              
	          }
	      });
	      oAlphaAnimationAparecer.setDuration(1500);
	      llPrincipal.startAnimation(oAlphaAnimationAparecer);
	      if (clsPrincipal.oDatos.oPreferencias.iMostrarBarraDeNotificaciones==1)
	    	  clsGlobal.OcultarBarraDeNotificaciones(this,false);
	      else
	    	  clsGlobal.OcultarBarraDeNotificaciones(this,true);
      }
}
