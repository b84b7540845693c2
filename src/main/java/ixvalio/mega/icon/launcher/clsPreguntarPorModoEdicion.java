/*
 * A password gate shown before edit mode; the caller reads RESULT_OK to go on or RESULT_CANCELED
 * to stop. It finishes at once with RESULT_OK when an earlier grace period is still running or
 * when no password is set. Otherwise the continue button compares the typed text with the stored
 * password. A correct entry can start a five-minute grace period stored in shared preferences
 * under "lRetrasarPassword", which later launches check in onCreate. A wrong entry shows a message
 * and reveals the forgotten-password link.
 */
package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class clsPreguntarPorModoEdicion extends Activity {

    Button butContinuar;
    Button butCancelar;
    TextView lblEscribirPassword;
    EditText txtPassword;
    LinearLayout llPassword;
    CheckBox chkRetrasarPassword;
    TextView lblNoRecuerdoPassword;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Quitar barra de titulo.
        setContentView(R.layout.layout_preguntar_por_modo_edicion);
        clsGlobal.GuardarLog("clsPreguntarPorModoEdicion.onCreate 1");
        // Cancelled is the default, so closing the screen with back denies edit mode.
        setResult(RESULT_CANCELED);
        butContinuar = findViewById(R.id.butContinuar);
        butCancelar = findViewById(R.id.butCancelar);
        llPassword = findViewById(R.id.llPassword);
        lblEscribirPassword = findViewById(R.id.lblEscribirPassword);
        txtPassword = findViewById(R.id.txtPassword);
        chkRetrasarPassword = findViewById(R.id.chkRetrasarPassword);
        lblNoRecuerdoPassword = findViewById(R.id.lblNoRecuerdoPassword);
        // These listener fields are set by field initializers, which run before onCreate, so they
        // are already non-null here.
        butContinuar.setOnClickListener(onbutContinuar);
        butCancelar.setOnClickListener(onbutCancelar);
        lblNoRecuerdoPassword.setVisibility(View.GONE); //Hasta que no escriba la clave de forma incorrecta no debe salir el hipervínculo.
        long lTiempoTope;
        // 0 is the default when no grace period was ever saved, and that is always in the past.
        lTiempoTope = clsGlobalSharedPreferences.ObtenerValor(this, "lRetrasarPassword", (long) 0);
        // Inside the grace period the check is skipped and OK is returned without showing the
        // form.
        if (lTiempoTope > System.currentTimeMillis()) {
            txtPassword.setText(clsPrincipal.oDatos.oPreferencias.sPassword);
            llPassword.setVisibility(View.GONE);
            setResult(RESULT_OK);
            finish();
        } else {
            // An empty stored password means edit mode is not protected.
            if (clsPrincipal.oDatos.oPreferencias.sPassword.length() == 0) {
                llPassword.setVisibility(View.GONE);
                setResult(RESULT_OK);
                finish();
            } else {
                // Compares the stored password with the literal "1234" and, on a match, appends a
                // hint line to the prompt.
                if (clsPrincipal.oDatos.oPreferencias.sPassword.equals("1234")) {
                    lblEscribirPassword.append("\n" + getString(R.string.ModoEdicion_PasswordDefecto));
                }
                clsGlobal.GuardarLog("clsPreguntarPorModoEdicion.onCreate fin");
            }
        }
    }


    View.OnClickListener onbutCancelar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };


    View.OnClickListener onbutContinuar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long lTiempoTope;
            //Valida que se escriba bien la password. Si está mal, muestra un aviso y el enlace de recuperación.
            if (clsPrincipal.oDatos.oPreferencias.sPassword.equals(txtPassword.getText().toString())) {
                if (chkRetrasarPassword.isChecked()) {
                    // 300000 ms is 5 × 60 × 1000, so later launches within five minutes skip the
                    // prompt.
                    lTiempoTope = System.currentTimeMillis() + 300000L; // 5 minutos
                    clsGlobalSharedPreferences.GuardarValor(clsPreguntarPorModoEdicion.this, "lRetrasarPassword", lTiempoTope);
                }
                setResult(RESULT_OK);
                finish();
            } else {
                MessageBox(getString(R.string.PasswordIncorrecta));
                lblNoRecuerdoPassword.setVisibility(View.VISIBLE);
            }
        }
    };



    public void MessageBox(final String strMensaje) {
        // Runs the dialog on the UI thread, so it can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(clsPreguntarPorModoEdicion.this);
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
        });
    }

}
