package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

//*******************************************************************************************************
//*******************************************************************************************************
//Clase usada para mostrar los detalles de un contacto y así poderlo editar
public class clsModificarContacto extends Activity {

    /**
     * Activity that edits the name and phone numbers of the static oContacto; on accept it
     * replaces oContacto and returns RESULT_OK.
     */
    LinearLayout llPrincipal;
    TextView txtNombre;
    LinearLayout llTelefonos;
    Button butAceptar;
    Button butCancelar;


    //Public static parameters
    public static clsContacto oContacto;  //Aquí tendrás los datos del contacto a modificar
    /**
     * Text size for this window, 1.5 times the preference; for example, a preference of 20 gives
     * 30.
     */
    int iTamanoDeTexto;




    //Se llama cuando se crea la actividad
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  //Inicialización básica del formulario

        //Quitar el título del diálogo
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Establecer el layout XML que se debe mostrar en el diálogo
        setContentView(R.layout.layout_modificar_contacto);
        // Cancelled is the default result, so closing the window in any way other than accepting
        // reports no change.
        this.setResult(RESULT_CANCELED);

        //Asignar todas las variables a cada control XML del layout
        llPrincipal = (LinearLayout)findViewById(R.id.llPrincipal);
        txtNombre = (TextView)findViewById(R.id.txtNombre);
        llTelefonos = (LinearLayout)findViewById(R.id.llTelefonos);
        butAceptar = (Button)findViewById(R.id.butAceptar);
        butCancelar = (Button)findViewById(R.id.butCancelar);

        //En esta ventana el tamaño del texto es 1,5 veces el establecido en las preferencias
        iTamanoDeTexto = (int)(clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto * 1.5);

        //Asignar el tamaño correcto a todos los TextView de la pantalla
        clsGlobal.AsignarTamanoDeTexto(llPrincipal, iTamanoDeTexto);
        // The buttons keep the plain preference size and are not scaled by 1.5.
        butAceptar.setTextSize(clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto);
        butCancelar.setTextSize(clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto);

        //Ocultar la barra superior con la hora y la batería de acuerdo a lo establecido en el diálogo de configuración
        if(clsPrincipal.oDatos.oPreferencias.iMostrarBarraDeNotificaciones==1){
            clsGlobal.OcultarBarraDeNotificaciones(this, false);
        }else{
            clsGlobal.OcultarBarraDeNotificaciones(this, true);
        }

        // With no contact set, the window opens with an empty name and no numbers.
        if(oContacto!=null){
            txtNombre.setText(oContacto.sNombre);
            llTelefonos.removeAllViews();
            for (clsTelefono oTelefono : oContacto.cTelefonos) {
                AnadirNumero(oTelefono);
            }
        }
    }



    //Cuando se pulsa sobre el botón de la papelera para borrar un teléfono
    View.OnClickListener onimgviewBorrarTelefono = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each trash icon's tag holds its own row, so removing the row also takes out its
            // EditText and leaves it out of the save.
            LinearLayout llUnTelefono = (LinearLayout)view.getTag();
            llTelefonos.removeView(llUnTelefono);
        }
    };






    //Cuando se pulsa sobre el botón para añadir números al contacto
    public void onbutAnadirNumero(View v) {
        clsTelefono oTelefono;

        oTelefono = new clsTelefono();
        oTelefono.sNumero = "";
        // New numbers start empty; onbutAceptar rejects an empty number, so the user has to fill
        // it in or delete the row.
        oTelefono.iTipo = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        AnadirNumero(oTelefono);
    }



    //******************************************************************************************************************************
    //******************************************************************************************************************************
    //Esta función añade un número a llTelefonos. Así puedes mostrarlo primero y luego cuando cliquen en él, editarlo directamente
    //Para ello también añade un ImageView con el icono "papelera" para que, en caso de no necesitarlo, se pueda borrar el teléfono
    void AnadirNumero(clsTelefono oTelefono) {
        // Builds one row as [EditText, trash icon]; onbutAceptar reads child 0 of each row as the
        // EditText, so this order must not change.
        LinearLayout llUnTelefono;
        ImageView imgviewBorrar;
        EditText txtTelefono;

        //Crear el linear layout
        llUnTelefono = new LinearLayout(this);
        llTelefonos.addView(llUnTelefono);
        llUnTelefono.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        llUnTelefono.setOrientation(LinearLayout.HORIZONTAL);
        llUnTelefono.setTag(oTelefono.sNumero);
        llUnTelefono.setPadding(15, 5, 0, 0);

        //Crear txtTelefono dentro del llUnTelefono recién creado
        txtTelefono = new EditText(this);
        llUnTelefono.addView(txtTelefono);
        // A weight of 1 lets the text field take the rest of the width, while the icon, with
        // weight 0, keeps only its natural size.
        txtTelefono.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        txtTelefono.setBackgroundResource(R.drawable.marco_de_borde);
        txtTelefono.setText(oTelefono.sNumero);
        txtTelefono.setMaxLines(1);
        txtTelefono.setInputType(InputType.TYPE_CLASS_PHONE);
        txtTelefono.setTextSize(iTamanoDeTexto);

        //Añadir un botón para borrar el número del contacto si la persona así lo desea tocando el icono "papelera" que aparecerá a la dcha
        imgviewBorrar = new ImageView(this);
        llUnTelefono.addView(imgviewBorrar);
        imgviewBorrar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        imgviewBorrar.setImageResource(R.drawable.papelera);
        imgviewBorrar.setTag(llUnTelefono);
        imgviewBorrar.setOnClickListener(onimgviewBorrarTelefono);
    }




    //Cuando se pulsa sobre el botón cancelar
    public void onbutCancelar(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }




    //Cuando se pulsa sobre el botón de acepta,
    public void onbutAceptar(View v) {
        int i;
        EditText txtTelefono;
        String sNumero;
        clsTelefono oTelefono;
        clsContacto oContactoAux;
        boolean bRepetido;

        //Quitar espacios vacíos del nombre por delante y por detrás
        txtNombre.setText(txtNombre.getText().toString().trim());

        //Comprobar que se ha introducido el nombre
        if (txtNombre.getText().length() == 0) {
            MostrarToast(getString(R.string.MostrarContactos_EscribirNombre));
        }else{
            //Guardar el nuevo contacto temporalmente
            oContactoAux = new clsContacto(this, oContacto.sId);
            oContactoAux.AsignarNombre(txtNombre.getText().toString().trim());
            oContactoAux.bmpIconoLow = oContacto.bmpIconoLow;
            // Cleared so that the duplicate check and the result contain only the numbers now
            // shown on screen.
            oContactoAux.cTelefonos.clear();
            for (i = 0; i < llTelefonos.getChildCount(); i++) {
                //Obtener el número introducido por la persona
                txtTelefono = (EditText) ((LinearLayout)llTelefonos.getChildAt(i)).getChildAt(0);

                //Obtener el número del teléfono sin espacios por delante y detrás. Es muy común que, por error, introduzcan un espacio por delante o por detrás.
                sNumero = txtTelefono.getText().toString().trim();

                //Comprobar si el número ya está en la lista
                bRepetido = false;
                // The comparison uses the trimmed text, so " 123" and "123" count as the same
                // number.
                for (clsTelefono oTelefonoExistente : oContactoAux.cTelefonos) {
                    if (sNumero.equals(oTelefonoExistente.sNumero)) bRepetido = true;
                }

                if (sNumero.length() == 0) {
                    MostrarToast(getString(R.string.MostrarContactos_TelefonoErroneo) + "\n'" + sNumero + "'");
                    // The first empty number stops the save, keeps the window open and leaves the
                    // edits on screen.
                    return;
                } else if (bRepetido) {
                    //Ya existe el número en la lista. No almacenar duplicados
                    MostrarToast(getString(R.string.MostrarContactos_TelefonoRepetido) + "\n'" + sNumero + "'");
                    return;
                }else {
                    oTelefono = new clsTelefono();
                    oTelefono.sNumero = sNumero;
                    // Every saved number is stored as TYPE_HOME, including numbers that were
                    // loaded with another type.
                    oTelefono.iTipo = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                    oContactoAux.cTelefonos.add(oTelefono);
                }
            }

            //Si todo ha ido bien asignar los nuevos datos al contacto
            oContacto = oContactoAux;
            
            // oContacto is replaced before finish, so the caller reads the new data from the
            // static field once it gets RESULT_OK.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }













    //******************************************************************************************************************************************************************************************
    //******************************************************************************************************************************************************************************************
    //Mostrar un toast desde un thread
    public void MostrarToast(final String sMensajeNuevo) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast oToast;
                oToast = Toast.makeText(clsModificarContacto.this, sMensajeNuevo, Toast.LENGTH_LONG);
                oToast.setGravity(Gravity.CENTER, 0, 0);
                oToast.show();
            }
        });
    }



    //******************************************************************************************************************************************************************************************
    //******************************************************************************************************************************************************************************************
    //Mostrar un toast desde un thread
    public void MostrarToastCorto(final String sMensajeNuevo) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast oToast;
                oToast = Toast.makeText(clsModificarContacto.this, sMensajeNuevo, Toast.LENGTH_SHORT);
                oToast.setGravity(Gravity.CENTER, 0, 0);
                oToast.show();
            }
        });
    }



    //******************************************************************************************************************************************************************************************
    //******************************************************************************************************************************************************************************************
    //Mostrar un message box
    public void MessageBox(String strMensaje){
        AlertDialog.Builder alert;
        Dialog oDialog;

        alert = new AlertDialog.Builder(this);
        alert.setMessage(strMensaje);
        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        oDialog = alert.create();
        oDialog.show();
    }


    //******************************************************************************************************************************************************************************************
    //******************************************************************************************************************************************************************************************
    //Convertir uns unidades DP en PX units
    private int ConvertirDPenPX(int iUnidadesDP) {
        final float fScale;

        fScale = getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel; for example, 75 dp at a density of 1.5 gives
        // 112.5 + 0.5, which becomes 113 px.
        return (int) (iUnidadesDP * fScale + 0.5f);
    }





}
