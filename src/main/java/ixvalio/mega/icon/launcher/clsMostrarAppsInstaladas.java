package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

//Clase usada para mostrar las app instaladas y así sea seleccionada para mostrarla en un acceso directo
public class clsMostrarAppsInstaladas extends Activity {

    /**
     * Value read from the "iAccion" extra: 1 only returns the chosen app's data, 2 also launches
     * it.
     */
    public static final int iMODO_SOLO_SELECCIONAR_UNA_APP = 1;
    public static final int iMODO_SELECCIONAR_UNA_APP_Y_EJECUTAR = 2;


    /**
     * Stays 0 if the extra is missing; with 0, a tap saves the icon but the switch matches no
     * case.
     */
    int iModoFuncionamiento = 0;
    int iTamanoTexto;
    LinearLayout llPrincipal;
    LinearLayout llAplicaciones;
    EditText txtBuscar;


    //******************************************************************************************************************************************************************************
    //******************************************************************************************************************************************************************************
    //Se llama cuando se crea la actividad
    @Override public void onCreate(Bundle savedInstanceState) {
        Bundle bundle;

        super.onCreate(savedInstanceState);  //Inicialización básica del formulario

        //Quitar el título del diálogo
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Establecer el layout XML que se debe mostrar en el diálogo
        setContentView(R.layout.layout_mostrar_apps_instaladas);

        // Cancelled by default, so pressing back returns no app.
        this.setResult(RESULT_CANCELED);

        //Asignar todas las variables a cada control XML del layout
        llPrincipal = (LinearLayout)findViewById(R.id.llPrincipal);
        llAplicaciones = (LinearLayout)findViewById(R.id.llAplicaciones);
        txtBuscar = (EditText) findViewById(R.id.txtBuscar);

        //En esta ventana el tamaño del texto es 1,5 veces el establecido en las preferencias
        iTamanoTexto = (int)(clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto * 1.5);

        //Ocultar el teclado al abrir la ventana
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Cuando se creé la vista, se debe asociar al control txtBuscar un evento para cuando cambie el texto
        txtBuscar.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The list is filtered on every keystroke; the rows stay in place and are only
                // hidden.
                FiltrarAplicaciones(s.toString());
            }
        });

        // Sizes and the notification bar are applied only on the first creation, not when the
        // activity is recreated; the mode is read again then (else below).
        if (savedInstanceState == null) {
            //Asignar el tamaño correcto a todos los TextView de la pantalla
            clsGlobal.AsignarTamanoDeTexto(llPrincipal, iTamanoTexto);

            //Ocultar la barra superior con la hora y la batería de acuerdo a lo establecido en el diálogo de configuración
            if(clsPrincipal.oDatos.oPreferencias.iMostrarBarraDeNotificaciones==1){
                clsGlobal.OcultarBarraDeNotificaciones(this, false);
            }else{
                clsGlobal.OcultarBarraDeNotificaciones(this, true);
            }

            //Comprobar que se ha recibido datos extra
            bundle = getIntent().getExtras();
            if (bundle == null) {
                MostrarToast("There isn't extra data in clsMostrarAppsInstaladas");
                // Without extras the list is never built, so the window stays empty.
                return;
            }else{
                //Obtener el modo de funcionamiento de esta ventana
                iModoFuncionamiento = bundle.getInt("iAccion");
            }
        }
        else iModoFuncionamiento = getIntent().getIntExtra("iAccion", 0);

        //Mostrar todas las aplicaciones instaladas
        MostrarAplicaciones();
    }






    //****************************************************************************************************************************************
    //****************************************************************************************************************************************
    //Mostrar todas las app instaladas en el dispositivo
    void MostrarAplicaciones(){
        LinearLayout oLinearLayout;
        LinearLayout.LayoutParams lpLinearLayout;
        LinearLayout.LayoutParams lpImageView;
        LinearLayout.LayoutParams lpTextView;
        ImageView oImageView;
        TextView oTextView;

        //Borrar todos los anteriores Apps del control
        llAplicaciones.removeAllViews();

        //Parámetros de diseño compartidos por todas las filas
        lpLinearLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The same LayoutParams objects are shared by every row, so changing one after this point
        // changes all rows.
        lpImageView = new LinearLayout.LayoutParams(ConvertirDPenPX(75), ConvertirDPenPX(75));
        lpTextView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpImageView.setMargins(0, 0, ConvertirDPenPX(5), 0);

        //Mostrar todas las apps instaladas
        for(clsAplicacion oAplicacion:clsPrincipal.oDatos.cAplicacionesInstaladas){
            oLinearLayout = new LinearLayout(this);
            llAplicaciones.addView(oLinearLayout);
            oLinearLayout.setLayoutParams(lpLinearLayout);
            oLinearLayout.setGravity(Gravity.CENTER);
            oLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The tag holds the app, which both the click handler and FiltrarAplicaciones read
            // from the row.
            oLinearLayout.setTag(oAplicacion);
            oLinearLayout.setBackgroundResource(R.drawable.boton_gris);
            oLinearLayout.setOnClickListener(onclickLinearLayout);

            oImageView = new ImageView(this);
            oLinearLayout.addView(oImageView);
            oImageView.setLayoutParams(lpImageView);
            if(oAplicacion.dIcono!=null) {
                oImageView.setImageDrawable(oAplicacion.dIcono);
            }

            oTextView = new TextView(this);
            oLinearLayout.addView(oTextView);
            oTextView.setLayoutParams(lpTextView);
            oTextView.setText(oAplicacion.sNombre);
            oTextView.setTextSize(iTamanoTexto);
        }
    }








    //Cuando se pulsa sobre un LinearLayout que representa una app específica
    View.OnClickListener onclickLinearLayout = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent oIntent;
            clsAplicacion oAplicacion;
            boolean rc;
            Bitmap oBitmap;

            //Obtener la etiqueta con toda la info
            oAplicacion = (clsAplicacion)view.getTag();

            //Coger su icono y guardarlo en un sito temporal
            oBitmap = clsGlobal.DrawableToBitmap(oAplicacion.dIcono);
            // The icon is always written to the same "TempImage.png2" file, so each selection
            // overwrites the previous one; callers must read it before the next selection.
            rc = clsGlobal.SalvarBitmap(clsMostrarAppsInstaladas.this, Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion), "TempImage.png2", oBitmap);
            if(rc==false){
                MessageBox(clsGlobal.sError);
            }else{
                //Dependiendo del modo de funcionamiento ejecutar una acción concreta
                switch (iModoFuncionamiento){
                    case iMODO_SELECCIONAR_UNA_APP_Y_EJECUTAR:
                        //Obtener el Intent para ejecutar la app instalada
                        oIntent = getPackageManager().getLaunchIntentForPackage(oAplicacion.sPaquete);
                        if (oIntent==null) {
                            //Ha ocurrido un error al intentar ejecutar la app seleccionada
                            MessageBox(getString(R.string.Global_ErrorAlEjecutarApp) + "\n'" + oAplicacion.sPaquete + "'");
                        } else {
                            // The launch intent is also returned as the result, so the caller can
                            // store it for the shortcut.
                            startActivity(oIntent);
                            setResult(Activity.RESULT_OK, oIntent);
                            finish();
                        }
                        break;
                    case iMODO_SOLO_SELECCIONAR_UNA_APP:
                        oIntent = new Intent();
                        oIntent.putExtra("sNombre", oAplicacion.sNombre);
                        oIntent.putExtra("sPaquete", oAplicacion.sPaquete);
                        // Returns the path to the icon file just saved, not the image itself.
                        oIntent.putExtra("sIcono", Environment.getExternalStorageDirectory() + "/" + getString(R.string.Global_PathDeAplicacion) + "/" + "TempImage.png2");
                        setResult(Activity.RESULT_OK, oIntent);
                        finish();
                        break;
                }
            }
        }
    };








    //******************************************************************************************************************************************************************************************
    //******************************************************************************************************************************************************************************************
    //Filtrar la lista de app que se muestra
    void FiltrarAplicaciones(String sCadena){
        String sRuta;
        LinearLayout llAplicacion;
        clsAplicacion oAplicacion;

        // Both sides are upper-cased with Locale.US, so the match ignores case without depending
        // on the device language; an empty text shows every row.
        sCadena = sCadena.toUpperCase(Locale.US);

        for (int i=0; i<llAplicaciones.getChildCount(); i++) {
            llAplicacion = (LinearLayout)llAplicaciones.getChildAt(i);
            oAplicacion = (clsAplicacion)llAplicacion.getTag();
            sRuta = oAplicacion.sNombre.toUpperCase(Locale.US);

            //Mostrar solo las apps cuyo nombre contiene el texto buscado
            if(sRuta.contains(sCadena)){
                llAplicacion.setVisibility(View.VISIBLE);
            }else{
                llAplicacion.setVisibility(View.GONE);
            }
        }
    }





    //******************************************************************************************************************************************************************************************
    //******************************************************************************************************************************************************************************************
    //Mostrar un toast desde un thread
    public void MostrarToast(final String sMensajeNuevo){
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                Toast oToast;
                oToast = Toast.makeText(clsMostrarAppsInstaladas.this, sMensajeNuevo, Toast.LENGTH_LONG);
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
        return (int)(iUnidadesDP * fScale + 0.5f);
    }







}
