/*
 * A plain message screen whose text and accept-button visibility come from two static fields.
 * Those fields are read only in onCreate, so a caller must set them before starting the activity.
 * Because they are static, the values stay in place for later launches until they are changed. The
 * accept button just finishes the activity, and the result stays cancelled.
 */
package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class clsMostrarInfo extends Activity {

    TextView lblTexto;
    Button butAceptar;

    /**
     * Shared by every instance. onCreate copies it into the label once, so changing it later does
     * not update a screen already on display.
     */
    public static String sTexto = "";
    public static boolean bMostrarBotonAceptar = true;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_mostrar_info);
        setResult(RESULT_CANCELED);
        lblTexto = findViewById(R.id.lblTexto);
        lblTexto.setText(sTexto);
        butAceptar = findViewById(R.id.butAceptar);
        butAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        if (bMostrarBotonAceptar) {
            butAceptar.setVisibility(View.VISIBLE);
        } else {
            // GONE also removes the button's space from the layout, so with the flag false the
            // screen can only be left by other means such as back.
            butAceptar.setVisibility(View.GONE);
        }
    }


    public void MostrarToast(String strMensaje) {
        Toast toast1;
        // Uses the application context rather than the activity, so the toast is not tied to this
        // screen's lifetime. It must still be called on the UI thread.
        toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_LONG);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }


    public void MostrarToastCorto(String strMensaje) {
        Toast toast1;
        toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_SHORT);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }


    public void MostrarToastDesdeTarea(final String strMensaje) {
        // runOnUiThread makes this one usable from background tasks, unlike the two methods above.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(clsMostrarInfo.this, strMensaje, Toast.LENGTH_SHORT).show();
            }
        });
    }



    public void MessageBox(String strMensaje) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(strMensaje);
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        Dialog d = builder.create();
        d.show();
    }

}
