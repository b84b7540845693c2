/*
 * A phone-number keypad screen: each key press appends its label to a number label, a delete
 * button trims the last digit, and the accept button hands the number to the call-countdown
 * screen. Text sizes and notification-bar visibility come from the shared preferences in
 * clsPrincipal.oDatos at creation. The typed number survives recreation through the "sNumero"
 * bundle key, which onCreate and onSaveInstanceState both use. Accepting, or jumping to the
 * contact picker, starts the next activity and finishes this one, so back does not return to the
 * keypad.
 */
package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class clsMostrarDialer extends Activity {


    LinearLayout llPrincipal;
    TextView lblNumero;
    Button butAceptar;
    Button butCancelar;
    Button butAbrirContactos;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Quitar barra de titulo.
        setContentView(R.layout.layout_mostrar_dialer);
        // Cancelled is the default result. Only the accept path replaces this activity, and it
        // does so by starting another activity rather than setting a result.
        setResult(RESULT_CANCELED);
        llPrincipal = findViewById(R.id.llPrincipal);
        lblNumero = findViewById(R.id.lblNumero);
        butAceptar = findViewById(R.id.butAceptar);
        butCancelar = findViewById(R.id.butCancelar);
        butAbrirContactos = findViewById(R.id.butAbrirContactos);
        // The value 1 shows the bar (the helper gets false). Any other value, including 0, hides
        // it.
        if (clsPrincipal.oDatos.oPreferencias.iMostrarBarraDeNotificaciones == 1) {
            clsGlobal.OcultarBarraDeNotificaciones(this, false);
        } else {
            clsGlobal.OcultarBarraDeNotificaciones(this, true);
        }
        // All sizes scale from the same base. For example, iTamanoDeTexto 10 gives 25 for the
        // whole layout, 15 for accept and cancel, and 10 for the contacts button. The two button
        // calls run after the layout-wide call, so they override it for those buttons.
        clsGlobal.AsignarTamanoDeTexto(llPrincipal, (int) (2.5 * clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto));
        butAceptar.setTextSize((int) (1.5 * clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto));
        butCancelar.setTextSize((int) (1.5 * clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto));
        butAbrirContactos.setTextSize(clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto);
        if (savedInstanceState == null) {
            lblNumero.setText("");
        } else {
            // Restores the digits saved under the same key in onSaveInstanceState, so a rotation
            // keeps the partly typed number.
            lblNumero.setText(savedInstanceState.getString("sNumero"));
        }
    }


    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("sNumero", lblNumero.getText().toString());
    }


    public void onButTecla(View v) {
        Button oBut;
        oBut = (Button) v;
        // Every digit key shares this handler, and the digit appended is the button's own label
        // text.
        lblNumero.append(oBut.getText());
        AjustarTamanoAContenido();
    }



    public void onImgbutBorrar(View v) {
        String s;
        s = lblNumero.getText().toString();
        // The guard leaves an empty number unchanged, so pressing delete on an empty label does
        // nothing.
        if (s.length() > 0) {
            s = s.substring(0, s.length() - 1);
        }
        lblNumero.setText(s);
        AjustarTamanoAContenido();
    }


    /**
     * Shrinks the label font by 10 px each time the measured text is wider than the label. For
     * example, 500 px of text in a 480 px label at 60 px drops the font to 50 px. One step is
     * taken per call, and the size is never increased again after a delete.
     */
    void AjustarTamanoAContenido() {
        float fPixeles;
        float f;
        fPixeles = lblNumero.getPaint().measureText(lblNumero.getText().toString());
        if (fPixeles > lblNumero.getWidth()) {
            f = lblNumero.getTextSize() - 10;
            lblNumero.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        }
    }



    public void onbutCancelar(View v) {
        finish();
    }



    public void onbutAceptar(View v) {
        String sNumero;
        Intent oIntent;
        sNumero = lblNumero.getText().toString();
        // An empty number shows a dialog and keeps the keypad open instead of starting a call.
        if (sNumero.length() == 0) {
            MessageBox(getString(R.string.Global_EscribaNumero));
        } else {
            oIntent = new Intent(this, clsContandoParaLlamar.class);
            oIntent.putExtra("sNumero", sNumero);
            startActivity(oIntent);
            finish();
        }
    }



    public void onbutAbrirContactos(View v) {
        Intent oIntent;
        Bundle bundle;
        oIntent = new Intent(this, clsMostrarContactos.class);
        bundle = new Bundle();
        // The mode flag tells the contacts screen to pick one contact and call it.
        bundle.putInt("iAccion", clsMostrarContactos.iMODO_SELECCIONAR_UN_CONTACTO_Y_LLAMAR);
        oIntent.putExtras(bundle);
        startActivity(oIntent);
        finish();
    }



    //Para que la llamada a esta rutina se haga en el hilo principal.
    public void MostrarToast(final String sMensajeNuevo) {
        // Posting to the main looper lets background threads call this too, since a Toast must be
        // shown from the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast1;
                toast1 = Toast.makeText(clsMostrarDialer.this, sMensajeNuevo, Toast.LENGTH_LONG);
                toast1.setGravity(Gravity.CENTER, 0, 0);
                toast1.show();
            }
        });
    }



    //Para que la llamada a esta rutina se haga en el hilo principal.
    public void MostrarToastCorto(final String sMensajeNuevo) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast1;
                toast1 = Toast.makeText(clsMostrarDialer.this, sMensajeNuevo, Toast.LENGTH_SHORT);
                toast1.setGravity(Gravity.CENTER, 0, 0);
                toast1.show();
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

    /**
     * Se usa para ajustar el tamaño al tamaño de pantalla.
     * @method ConvertirDPenPX
     * @param dp
     * @return int
     */
    private int ConvertirDPenPX(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 10 dp at
        // density 1.33 gives 13.3 + 0.5 = 13.8, which becomes 13.
        return (int) ((dp * displayMetrics.density) + 0.5);
    }

}
