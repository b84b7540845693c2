/*
 * Lists the phone's call log one call type at a time and keeps the missed-calls state shared with
 * the home screen in step. MostrarPestana colours the tabs, MostrarLlamadas queries the call log
 * for that type back to ObtenerFechaTope, and AnadirFila builds each row in code with an icon, a
 * name from ObtenerNombre and a time line. The shown type lives in iTipoMostrado and survives
 * recreation through the saved-instance bundle. Preferences, pages and cells are read from the
 * static clsPrincipal.oDatos with no null check, so they are expected to be loaded before this
 * screen opens.
 */
package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Call list opened by a missed-calls cell (action 8), with no extras. Three tabs (missed first,
 * incoming, outgoing) list the phone's call log within the day limits of the preferences. A tap
 * on a row calls that number through clsContandoParaLlamar. Opening the missed tab marks those
 * calls as seen and clears the count on the action-8 cells.
 */
public class clsMostrarLlamadas extends Activity {

    LinearLayout llPrincipal;
    LinearLayout llLlamadas;
    TextView lblListaVacia;
    Button butPerdidas, butEntrada, butSalida;
    /**
     * Text size from the preferences, used for the name label; the time label uses 80% of it.
     */
    int iTamanoTexto;
    /**
     * The missed tab is the default; onCreate replaces it with the saved value after a recreation.
     */
    int iTipoMostrado = CallLog.Calls.MISSED_TYPE;

    // Nombre ya buscado para cada número (BuscarContacto hace una consulta por número)
    HashMap<String, String> cNombres = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_mostrar_llamadas);
        // No other result is set anywhere in this class.
        setResult(RESULT_CANCELED);

        llPrincipal = (LinearLayout) findViewById(R.id.llPrincipal);
        llLlamadas = (LinearLayout) findViewById(R.id.llLlamadas);
        lblListaVacia = (TextView) findViewById(R.id.lblListaVacia);
        butPerdidas = (Button) findViewById(R.id.butPerdidas);
        butEntrada = (Button) findViewById(R.id.butEntrada);
        butSalida = (Button) findViewById(R.id.butSalida);

        butPerdidas.setOnClickListener(onbutPestana);
        butEntrada.setOnClickListener(onbutPestana);
        butSalida.setOnClickListener(onbutPestana);

        iTamanoTexto = clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto;
        clsGlobal.AsignarTamanoDeTexto(llPrincipal, iTamanoTexto);
        // The notification bar stays visible only when the preference is exactly 1.
        clsGlobal.OcultarBarraDeNotificaciones(this, clsPrincipal.oDatos.oPreferencias.iMostrarBarraDeNotificaciones != 1);

        // Restores the tab the user had open. Its key must match the one written in
        // onSaveInstanceState.
        if (savedInstanceState != null)
            iTipoMostrado = savedInstanceState.getInt("iTipoMostrado", CallLog.Calls.MISSED_TYPE);

        // Runs on every creation, so reopening on the missed tab marks its calls as seen again.
        MostrarPestana(iTipoMostrado);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("iTipoMostrado", iTipoMostrado);
    }

    View.OnClickListener onbutPestana = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any view other than the incoming or outgoing button falls to the missed tab, which
            // is how butPerdidas is handled.
            if (v == butEntrada)
                MostrarPestana(CallLog.Calls.INCOMING_TYPE);
            else if (v == butSalida)
                MostrarPestana(CallLog.Calls.OUTGOING_TYPE);
            else
                MostrarPestana(CallLog.Calls.MISSED_TYPE);
        }
    };

    /**
     * Highlights the tab of the given call type and lists its calls. The missed tab also marks
     * them as seen.
     */
    void MostrarPestana(int iTipo) {
        iTipoMostrado = iTipo;

        // Only the active tab gets its colour; the other two turn gray.
        butPerdidas.setBackgroundResource(iTipo == CallLog.Calls.MISSED_TYPE ? R.drawable.rounded_top_border_red : R.drawable.rounded_top_border_gray);
        butEntrada.setBackgroundResource(iTipo == CallLog.Calls.INCOMING_TYPE ? R.drawable.rounded_top_border_green : R.drawable.rounded_top_border_gray);
        butSalida.setBackgroundResource(iTipo == CallLog.Calls.OUTGOING_TYPE ? R.drawable.rounded_top_border_blue : R.drawable.rounded_top_border_gray);

        MostrarLlamadas(iTipo);

        // Marks missed calls on every visit to the missed tab, including the first one from
        // onCreate.
        if (iTipo == CallLog.Calls.MISSED_TYPE)
            MarcarLlamadasPerdidasComoVistas();
    }

    /**
     * Limit date for a call type: now minus the preference's number of days.
     */
    long ObtenerFechaTope(int iTipo) {
        int iDias;
        switch (iTipo) {
            case CallLog.Calls.INCOMING_TYPE: iDias = clsPrincipal.oDatos.oPreferencias.iMaxDiasMostrarLlamadasEntrantes; break;
            case CallLog.Calls.OUTGOING_TYPE: iDias = clsPrincipal.oDatos.oPreferencias.iMaxDiasMostrarLlamadasSalientes; break;
            default:                          iDias = clsPrincipal.oDatos.oPreferencias.iMaxDiasMostrarLlamadasPerdidas; break;
        }
        // The long cast comes before the multiplication, which avoids int overflow: 30 days is
        // 2,592,000,000 ms, above Integer.MAX_VALUE. With 7 days, a call from 8 days ago is left
        // out.
        return System.currentTimeMillis() - (iDias * (long)24*60*60*1000);
    }

    void MostrarLlamadas(int iTipo) {
        clsGlobal.GuardarLog("clsMostrarLlamadas.MostrarLlamadas " + iTipo);
        // Drops the previous tab's rows before refilling.
        llLlamadas.removeAllViews();
        int iFilas = 0;

        // Without call-log permission, only the toast and the empty-list label are shown.
        if (clsGlobalPermisos.TienePermisoDeListadosDeLlamadas(this) == false) {
            clsGlobalPermisos.MostrarToast(this, getString(R.string.PermisosPrincipalesNoConcedidos) + "\n" + getString(R.string.Telefono));
        }
        else {
            final String sSelection = CallLog.Calls.TYPE + " == ? AND " + CallLog.Calls.DATE + " >= ?";
            // Both values go in as selection arguments. The limit is in epoch milliseconds, as is
            // the call log's DATE column.
            final String[] arrsSelectionArgs = { "" + iTipo, "" + ObtenerFechaTope(iTipo) };
            final String sSort = CallLog.Calls.DATE + " DESC";
            final String[] arrsColumnas = { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION };

            Cursor oCursor = null;
            // A SecurityException leaves oCursor null, which ends in the empty-list label.
            try { oCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, arrsColumnas, sSelection, arrsSelectionArgs, sSort); }
            catch (SecurityException e) {
                clsGlobal.GuardarLog(e.toString());
            }

            if (oCursor != null) {
                // Rows arrive newest first because of the DATE DESC sort. Column indexes 0 to 2
                // follow the order of arrsColumnas.
                while (oCursor.moveToNext()) {
                    String sNumero = oCursor.getString(0);
                    long lFecha = oCursor.getLong(1);
                    long lDuracion = oCursor.getLong(2);
                    AnadirFila(iTipo, sNumero, lFecha, lDuracion);
                    iFilas++;
                }
                oCursor.close();
            }
        }

        // Shown whenever no row was added, whether for lack of permission, a failed query or no
        // calls in range.
        lblListaVacia.setVisibility(iFilas == 0 ? View.VISIBLE : View.GONE);
    }

    void AnadirFila(int iTipo, String sNumero, long lFecha, long lDuracion) {
        // A null number becomes empty, so ObtenerNombre returns the private-number text and the
        // row gets no click listener.
        if (sNumero == null)
            sNumero = "";

        LinearLayout llFila = new LinearLayout(this);
        LinearLayout.LayoutParams lpFila = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpFila.setMargins(0, ConvertirDPenPX(2), 0, 0);
        llFila.setLayoutParams(lpFila);
        llFila.setOrientation(LinearLayout.HORIZONTAL);
        llFila.setGravity(Gravity.CENTER_VERTICAL);
        llFila.setBackgroundResource(R.drawable.boton_gris);
        // Rows are appended in cursor order, so the list keeps the newest call on top.
        llLlamadas.addView(llFila);

        ImageView imgTipo = new ImageView(this);
        LinearLayout.LayoutParams lpImagen = new LinearLayout.LayoutParams(ConvertirDPenPX(32), ConvertirDPenPX(32));
        lpImagen.setMargins(ConvertirDPenPX(5), 0, ConvertirDPenPX(10), 0);
        imgTipo.setLayoutParams(lpImagen);
        switch (iTipo) {
            case CallLog.Calls.INCOMING_TYPE: imgTipo.setImageResource(R.drawable.listado_llamada_entrada); break;
            case CallLog.Calls.OUTGOING_TYPE: imgTipo.setImageResource(R.drawable.listado_llamada_salida); break;
            default:                          imgTipo.setImageResource(R.drawable.listado_llamada_perdida); break;
        }
        llFila.addView(imgTipo);

        LinearLayout llTextos = new LinearLayout(this);
        llTextos.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        llTextos.setOrientation(LinearLayout.VERTICAL);
        llFila.addView(llTextos);

        TextView lblDescripcion = new TextView(this);
        lblDescripcion.setText(ObtenerNombre(sNumero));
        lblDescripcion.setTextSize(iTamanoTexto);
        lblDescripcion.setTextColor(Color.BLACK);
        llTextos.addView(lblDescripcion);

        TextView lblTiempo = new TextView(this);
        // For example, a 65 s incoming call today reads "Hoy 10:25   Duración: 1 min 5 segs".
        String sTiempo = ObtenerTextoDeFecha(lFecha);
        // Las perdidas no tienen duración
        if (iTipo != CallLog.Calls.MISSED_TYPE)
            sTiempo += "   " + ObtenerTextoDeDuracion(lDuracion);
        lblTiempo.setText(sTiempo);
        lblTiempo.setTextSize(iTamanoTexto * 0.8f);
        lblTiempo.setTextColor(Color.DKGRAY);
        llTextos.addView(lblTiempo);

        // Un número oculto no se puede marcar
        if (sNumero.length() > 0) {
            // The tag carries the number to onclickFila.
            llFila.setTag(sNumero);
            llFila.setOnClickListener(onclickFila);
        }
    }

    View.OnClickListener onclickFila = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent oIntent = new Intent(clsMostrarLlamadas.this, clsContandoParaLlamar.class);
            // The number goes as the sNumero extra. This activity is not finished, so back returns
            // to the list.
            oIntent.putExtra("sNumero", (String) v.getTag());
            startActivity(oIntent);
        }
    };

    /**
     * The contact's name when the number belongs to a loaded contact, otherwise the number (or
     * the private-number text when there is none).
     */
    String ObtenerNombre(String sNumero) {
        if (sNumero.length() == 0)
            return getString(R.string.Global_NumeroPrivado);

        // A cache miss stores either the contact's name or the number itself, so a number with no
        // contact is also searched only once.
        String sNombre = cNombres.get(sNumero);
        if (sNombre == null) {
            sNombre = sNumero;
            try {
                clsContacto oContacto = clsPrincipal.oDatos.BuscarContacto(this, sNumero);
                if (oContacto != null && oContacto.sNombre != null)
                    sNombre = oContacto.sNombre;
            }
            catch (Exception e) {
                clsGlobal.GuardarLog("clsMostrarLlamadas.ObtenerNombre: " + e.toString());
            }
            cNombres.put(sNumero, sNombre);
        }
        return sNombre;
    }

    /**
     * "Hoy 10:25", "Ayer 10:25" or the date and time.
     */
    String ObtenerTextoDeFecha(long lFecha) {
        Calendar oFecha = Calendar.getInstance();
        oFecha.setTimeInMillis(lFecha);
        Calendar oHoy = Calendar.getInstance();
        Calendar oAyer = Calendar.getInstance();
        // Calendar.add steps back across month and year boundaries, so on 1 January "yesterday" is
        // 31 December of the previous year.
        oAyer.add(Calendar.DAY_OF_YEAR, -1);

        String sHora = android.text.format.DateFormat.getTimeFormat(this).format(oFecha.getTime());
        // Today is checked first; any other day gets the locale's short date before the time.
        if (MismoDia(oFecha, oHoy))
            return getString(R.string.Global_Hoy) + " " + sHora;
        if (MismoDia(oFecha, oAyer))
            return getString(R.string.Global_Ayer) + " " + sHora;
        return android.text.format.DateFormat.getDateFormat(this).format(oFecha.getTime()) + " " + sHora;
    }

    boolean MismoDia(Calendar a, Calendar b) {
        // Compares the calendar day in the default time zone, ignoring the time of day.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * For example 65 s gives "Duración: 1 min 5 segs".
     */
    String ObtenerTextoDeDuracion(long lSegundos) {
        // For example, 120 s gives 2 minutes and 0 seconds, because the seconds part is always
        // written.
        long lMinutos = lSegundos / 60;
        long lResto = lSegundos % 60;
        String sDuracion = getString(R.string.Global_Duracion) + ": ";
        if (lMinutos > 0)
            sDuracion += lMinutos + " " + getString(lMinutos == 1 ? R.string.Min : R.string.Mins) + " ";
        sDuracion += lResto + " " + getString(lResto == 1 ? R.string.Seg : R.string.Segs);
        return sDuracion;
    }

    /**
     * Marks the listed missed calls as read and not new, as the dialer does, so the missed-calls
     * count clears. Then the count and the action-8 cells are updated as
     * clsPrincipal.LeerNumeroLlamadasPerdidas does.
     */
    void MarcarLlamadasPerdidasComoVistas() {
        ContentValues oValores = new ContentValues();
        oValores.put(CallLog.Calls.IS_READ, 1);
        oValores.put(CallLog.Calls.NEW, 0);
        // Only rows that are still unread or still new are updated, so the logged count is the
        // number of calls cleared now.
        final String sWhere = CallLog.Calls.TYPE + " == ? AND " + CallLog.Calls.DATE + " >= ? AND (" + CallLog.Calls.IS_READ + " == ? OR " + CallLog.Calls.NEW + " == ?)";
        // Uses the same date limit as the list, so missed calls older than the tab shows keep
        // their flags.
        final String[] arrsWhereArgs = { "" + CallLog.Calls.MISSED_TYPE, "" + ObtenerFechaTope(CallLog.Calls.MISSED_TYPE), "0", "1" };
        try {
            int iFilas = getContentResolver().update(CallLog.Calls.CONTENT_URI, oValores, sWhere, arrsWhereArgs);
            clsGlobal.GuardarLog("clsMostrarLlamadas: " + iFilas + " llamadas perdidas marcadas como vistas");
        }
        catch (Exception e) { // sin permiso de escritura del registro de llamadas
            clsGlobal.GuardarLog("clsMostrarLlamadas.MarcarLlamadasPerdidasComoVistas: " + e.toString());
            // On failure, the shared missed-call count and the cell labels stay as they were.
            return;
        }

        // Resets the in-memory count directly instead of re-reading the log.
        clsPrincipal.oDatos.iLlamadasPerdidas = 0;
        for (clsPagina oPagina : clsPrincipal.oDatos.cPaginas) {
            for (clsCelda oCelda : oPagina.cCeldas) {
                // Only cells whose layout exists are touched; the count is shown in the child view
                // tagged "Texto".
                if (oCelda.iAccion == clsDatos.iACCION_MOSTRAR_LLAMADAS_PERDIDAS && oCelda.layoutCelda != null) {
                    TextView lblTexto = (TextView) oCelda.layoutCelda.findViewWithTag("Texto");
                    if (lblTexto != null)
                        lblTexto.setText("");
                }
            }
        }
    }

    private int ConvertirDPenPX(int dp) {
        // Adding 0.5 rounds to the nearest pixel: 5 dp at density 1.5 is 7.5, plus 0.5 gives 8.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5);
    }
}
