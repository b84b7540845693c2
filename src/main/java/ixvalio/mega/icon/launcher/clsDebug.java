/*
 * Test screen with two animated buttons, each of which reports a left or right swipe with a short
 * toast naming the button and the direction. The animations are started by posts, and the result
 * is always RESULT_CANCELED.
 */
package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

public class clsDebug extends FragmentActivity {

	Button butAceptar;
	Button butCancelar;
	ImageView imageView1;
	
  	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_debug);
        
        butAceptar = (Button) findViewById(R.id.butAceptar);
        butCancelar = (Button) findViewById(R.id.butCancelar);

        // The animated backgrounds are started once the buttons are attached, posted as in the
        // countdown screen.
        butAceptar.setBackgroundResource(R.drawable.boton_verde_animado);
        // The background is read after setBackgroundResource, so the cast applies to the animated
        // drawable that was just set.
        final AnimationDrawable oAnimationDrawable = (AnimationDrawable) butAceptar.getBackground();
        // Posted so the animation starts once the button is attached, as on the countdown screen.
        butAceptar.post(new Runnable() { public void run() { oAnimationDrawable.start(); } });
        // The listener receives the button itself along with the context; only the swipe callbacks
        // are overridden here.
        butAceptar.setOnTouchListener(new OnSwipeTouchListener(this, butAceptar) {
            public void onSwipeLeft() {
                Toast.makeText(clsDebug.this, "butAceptar left", Toast.LENGTH_SHORT).show();
            }
            public void onSwipeRight() {
                Toast.makeText(clsDebug.this, "butAceptar right", Toast.LENGTH_SHORT).show();
            }
        });

        butCancelar.setBackgroundResource(R.drawable.boton_rojo_animado);
        final AnimationDrawable oAnimationDrawable1 = (AnimationDrawable) butCancelar.getBackground();
        butCancelar.post(new Runnable() { public void run() { oAnimationDrawable1.start(); } });
        butCancelar.setOnTouchListener(new OnSwipeTouchListener(this, butCancelar) {
            public void onSwipeLeft() {
                Toast.makeText(clsDebug.this, "butCancelar left", Toast.LENGTH_SHORT).show();
            }
            public void onSwipeRight() {
                Toast.makeText(clsDebug.this, "butCancelar right", Toast.LENGTH_SHORT).show();
            }
        });
        // Set at the end of onCreate, so leaving this screen always reports a cancelled result.
        setResult(Activity.RESULT_CANCELED);
	}
}
