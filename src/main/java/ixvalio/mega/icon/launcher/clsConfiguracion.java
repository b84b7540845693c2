/*
 * Lets the user edit the launcher's stored preferences: notification bar, text size, call delay,
 * contact editing, password, call button modes, reject button, background type and background
 * color. A field on the activity holds the working value of each setting, and a label shows it.
 * The values come from the saved instance state after recreation, or else from
 * clsPrincipal.oDatos.oPreferencias. Tapping a label opens a single-choice dialog, a text input or
 * the color picker, and the result updates the field and the label. Salvar runs on every onPause
 * and copies the working values back into the shared preferences object, then persists them.
 */
package ixvalio.mega.icon.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Each setting has a working-copy field paired with the TextView that shows it. The click handlers
 * and dialogs change only these fields; nothing reaches the shared preferences until Salvar runs.
 */
public class clsConfiguracion extends FragmentActivity {	
	/**
	 * Request code for the color picker launch, so onActivityResult can pick out that result.
	 */
	private final static int ACTIVITY_RESULT_COLOR_PICKER = 1101;

	//Controles
	int iMostrarBarraDeNotificaciones;
	TextView lblMostrarBarraDeNotificaciones;
	
	int iTamanoDeTexto;
	TextView lblTamanoDeTexto;
	
	int iSegundosEsperaEmitirLlamada;
	TextView lblSegundosEsperaEmitirLlamada;
	
	boolean bElUsuarioPuedeEditarContactos;
	TextView lblElUsuarioPuedeEditarContactos;
	
	String sPassword;
	TextView lblPassword;
	
	int iModoBotonAceptarLlamada;
	TextView lblModoBotonAceptarLlamada;
	
	int iModoBotonCancelarLlamada;
    TextView lblModoBotonCancelarLlamada;
	
	boolean bMostrarBotonRechazarLlamada;
	TextView lblMostrarBotonRechazarLlamada;
	
	/**
	 * Background type: 1 shows the wallpaper and 2 a solid color. Any other value is labelled as
	 * solid color, but the color controls are enabled only for 2.
	 */
	int iTipoDeFondo;
	TextView lblTipoDeFondo;
	
	/**
	 * Color as a packed int, passed straight to setBackgroundColor on the preview image.
	 */
	int iColorDeFondo;
	TextView lblColorDeFondo;
	ImageView imgvwColorDeFondo;
	
	/**
	 * Bundle held from onCreate until MostrarValores reads it. A null bundle means the values load
	 * from the stored preferences.
	 */
	Bundle oSavedInstanceState = null;
	
	LinearLayout llPrincipal;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// Android requires window features to be requested before setContentView, so this must
    	// stay above it.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.layout_configuracion);
		
		// The caller sees RESULT_CANCELED; no path in this activity sets another result.
		setResult(RESULT_CANCELED);
		
		// Every view must be found before MostrarValores runs, because it writes text, listeners
		// and enabled state into them.
		llPrincipal = (LinearLayout) findViewById(R.id.llPrincipal);
		lblMostrarBarraDeNotificaciones = (TextView) findViewById(R.id.lblMostrarBarraDeNotificaciones);
		lblTamanoDeTexto = (TextView) findViewById(R.id.lblTamanoDeTexto);
		lblSegundosEsperaEmitirLlamada = (TextView) findViewById(R.id.lblSegundosEsperaEmitirLlamada);
		lblElUsuarioPuedeEditarContactos = (TextView) findViewById(R.id.lblElUsuarioPuedeEditarContactos);
		lblPassword = (TextView) findViewById(R.id.lblPassword);
		lblModoBotonAceptarLlamada = (TextView) findViewById(R.id.lblModoBotonAceptarLlamada);
		lblModoBotonCancelarLlamada = (TextView) findViewById(R.id.lblModoBotonCancelarLlamada);
		lblMostrarBotonRechazarLlamada = (TextView) findViewById(R.id.lblMostrarBotonRechazarLlamada);
		lblTipoDeFondo = (TextView) findViewById(R.id.lblTipoDeFondo);
		lblColorDeFondo = (TextView) findViewById(R.id.lblColorDeFondo);
		imgvwColorDeFondo = (ImageView) findViewById(R.id.imgvwColorDeFondo);		
		
		// The stored preference decides this, not the restored bundle. On recreation the earlier
		// onPause has already run Salvar, so the stored value matches the working copy. A value of
		// 1 shows the bar; any other value hides it.
		if (clsPrincipal.oDatos.oPreferencias.iMostrarBarraDeNotificaciones == 1 ) {			
				clsGlobal.OcultarBarraDeNotificaciones(clsConfiguracion.this, false);
		}
		else {
			clsGlobal.OcultarBarraDeNotificaciones(clsConfiguracion.this, true);
		}
		
		// When the incoming call screen is turned off, the accept and reject rows and their
		// separators are removed from the layout. The cancel row stays visible.
		if (clsPrincipal.oDatos.oPreferencias.bMostrarLlamadaEntrante == false == true) {
			lblModoBotonAceptarLlamada.setVisibility(LinearLayout.GONE);
			lblMostrarBotonRechazarLlamada.setVisibility(LinearLayout.GONE);
			View vwModoBotonAceptarLlamadaSeparador = findViewById(R.id.vwModoBotonAceptarLlamadaSeparador);
			vwModoBotonAceptarLlamadaSeparador.setVisibility(LinearLayout.GONE);
			View vwModoBotonRechazarLlamadaSeparador = findViewById(R.id.vwModoBotonRechazarLlamadaSeparador);
			vwModoBotonRechazarLlamadaSeparador.setVisibility(LinearLayout.GONE);
		}
		
		// The layout uses three quarters of the chosen size, truncated. For example 35 becomes 26
		// and 45 becomes 33. This local shadows the field, which keeps the unscaled value.
		int iTamanoDeTexto = (int) (clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto * 0.75);		
		clsGlobal.AsignarTamanoDeTexto(llPrincipal, iTamanoDeTexto);

		// Assigned before MostrarValores, which picks its source from this bundle.
		oSavedInstanceState = savedInstanceState;
	    MostrarValores();
		
	}
    
    @Override
    public void onPause() {
    	// Saving runs before super.onPause, so every pause persists the working values, including
    	// one that precedes a rotation.
    	Salvar();
    	
    	super.onPause(); 
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);         
        
        // These keys must match the ones read back in MostrarValores exactly. A mismatched key
        // reads back as 0, false or null.
        savedInstanceState.putInt("iMostrarBarraDeNotificaciones", iMostrarBarraDeNotificaciones);
        savedInstanceState.putInt("iTamanoDeTexto", iTamanoDeTexto);
        savedInstanceState.putInt("iSegundosEsperaEmitirLlamada", iSegundosEsperaEmitirLlamada);
        savedInstanceState.putBoolean("bElUsuarioPuedeEditarContactos", bElUsuarioPuedeEditarContactos);
        savedInstanceState.putString("sPassword", sPassword);
        savedInstanceState.putInt("iModoBotonAceptarLlamada", iModoBotonAceptarLlamada);
        savedInstanceState.putInt("iModoBotonCancelarLlamada", iModoBotonCancelarLlamada);
        savedInstanceState.putBoolean("bMostrarBotonRechazarLlamada", bMostrarBotonRechazarLlamada);    
        savedInstanceState.putInt("iTipoDeFondo", iTipoDeFondo);    
        savedInstanceState.putInt("iColorDeFondo", iColorDeFondo);    
    }
	
    /**
     * Loads the working values, then builds every label as a title line plus a value line and
     * attaches a click handler to each.
     */
    private void MostrarValores() { 
    	clsGlobal.GuardarLog("MostrarValores 1");
		
		// After recreation the bundle wins, so choices made but not yet applied to the preferences
		// survive the rotation.
		if (oSavedInstanceState != null) {
			iMostrarBarraDeNotificaciones = oSavedInstanceState.getInt("iMostrarBarraDeNotificaciones");
			iTamanoDeTexto = oSavedInstanceState.getInt("iTamanoDeTexto");
			iSegundosEsperaEmitirLlamada = oSavedInstanceState.getInt("iSegundosEsperaEmitirLlamada");
			bElUsuarioPuedeEditarContactos = oSavedInstanceState.getBoolean("bElUsuarioPuedeEditarContactos");
			sPassword = oSavedInstanceState.getString("sPassword");
			iModoBotonAceptarLlamada = oSavedInstanceState.getInt("iModoBotonAceptarLlamada");
			iModoBotonCancelarLlamada = oSavedInstanceState.getInt("iModoBotonCancelarLlamada");
			bMostrarBotonRechazarLlamada = oSavedInstanceState.getBoolean("bMostrarBotonRechazarLlamada");
			iTipoDeFondo = oSavedInstanceState.getInt("iTipoDeFondo");		
			iColorDeFondo = oSavedInstanceState.getInt("iColorDeFondo");
			
			// Cleared so the bundle is used once; a later call would read from the preferences
			// instead.
			oSavedInstanceState = null;
		}
		else {		
			iMostrarBarraDeNotificaciones = clsPrincipal.oDatos.oPreferencias.iMostrarBarraDeNotificaciones;
			iTamanoDeTexto = clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto;
			iSegundosEsperaEmitirLlamada = clsPrincipal.oDatos.oPreferencias.iSegundosEsperaEmitirLlamada;
			bElUsuarioPuedeEditarContactos = clsPrincipal.oDatos.oPreferencias.bElUsuarioPuedeEditarContactos;
			sPassword = clsPrincipal.oDatos.oPreferencias.sPassword;
			iModoBotonAceptarLlamada = clsPrincipal.oDatos.oPreferencias.iModoBotonAceptarLlamada;
			iModoBotonCancelarLlamada = clsPrincipal.oDatos.oPreferencias.iModoBotonCancelarLlamada;
			bMostrarBotonRechazarLlamada = clsPrincipal.oDatos.oPreferencias.bMostrarBotonRechazarLlamada;
			iTipoDeFondo = clsPrincipal.oDatos.oPreferencias.iTipoDeFondo;
			iColorDeFondo = clsPrincipal.oDatos.oPreferencias.iColorDeFondo;			
		}
		
		lblMostrarBarraDeNotificaciones.setText(R.string.Configuracion_MostrarBarraDeNotificaciones);
		if (iMostrarBarraDeNotificaciones == 1) {
			lblMostrarBarraDeNotificaciones.append("\n" + getString(R.string.Mostrar));
		}
		else {
			lblMostrarBarraDeNotificaciones.append("\n" + getString(R.string.Ocultar));
		}		
		// The handler reads the field when the label is tapped, not when the listener is
		// registered, so the dialog preselects the latest choice.
		lblMostrarBarraDeNotificaciones.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(oAlphaAnimation);				
				PedirValorDeMostrarBarraDeNotificaciones(iMostrarBarraDeNotificaciones);
			}
		});	
	
		lblTamanoDeTexto.setText(R.string.Configuracion_TamanoDeTexto);
		lblTamanoDeTexto.append("\n" + iTamanoDeTexto);
		lblTamanoDeTexto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(oAlphaAnimation);			
				PedirValorDeTamanoDeTexto(iTamanoDeTexto);
			}
		});
		
		lblSegundosEsperaEmitirLlamada.setText(R.string.Configuracion_SegundosEsperaEmitirLlamada);
		lblSegundosEsperaEmitirLlamada.append("\n" + iSegundosEsperaEmitirLlamada + " " + getString(R.string.Segundos));		
		lblSegundosEsperaEmitirLlamada.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(oAlphaAnimation);				
				PedirValorDeSegundosEsperaEmitirLlamada(iSegundosEsperaEmitirLlamada);
			}
		});
		
		lblElUsuarioPuedeEditarContactos.setText(R.string.Configuracion_ElUsuarioPuedeEditarContactos);
		
		String sElUsuarioPuedeEditarContactos;
		if (bElUsuarioPuedeEditarContactos) {
			sElUsuarioPuedeEditarContactos = getString(R.string.Si);
		}
		else {
			sElUsuarioPuedeEditarContactos = getString(R.string.No);
		}			
		lblElUsuarioPuedeEditarContactos.append("\n" + sElUsuarioPuedeEditarContactos);
		lblElUsuarioPuedeEditarContactos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(oAlphaAnimation);				
				PedirValorDeElUsuarioPuedeEditarContactos(bElUsuarioPuedeEditarContactos);
			}
		});
		
		lblPassword.setText(R.string.Configuracion_Password);
		String sAux;
		// An empty password shows the "no password" text; otherwise the password itself appears on
		// the label.
		if (sPassword.length() == 0) {
			sAux = getString(R.string.SinPassword);
		}
		else {
			sAux = sPassword;
		}
		lblPassword.append("\n" + sAux);
		lblPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(oAlphaAnimation);				
				// The tag "sPassword" is how the OK handler in InputBox decides which field to
				// update.
				InputBox(getString(R.string.Configuracion_PasswordNueva),
						InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,  
						 "sPassword",
						 sPassword);
			} 
		});
		
		lblModoBotonAceptarLlamada.setText(R.string.Configuracion_ModoBotonAceptarLlamada);
		
		// An unrecognised mode value is shown as "???", and its dialog opens with nothing
		// preselected.
		if (iModoBotonAceptarLlamada == clsPreferencias.iMODO_BOTON_DESLIZANTE) {
			sAux = getString(R.string.BotonDeslizante);
		}
		else if (iModoBotonAceptarLlamada == clsPreferencias.iMODO_BOTON_PULSACION_CORTA) {
			sAux = getString(R.string.BotonPulsacionCorta);
		}
		else if (iModoBotonAceptarLlamada == clsPreferencias.iMODO_BOTON_PULSACION_LARGA) {
			sAux = getString(R.string.BotonPulsacionLarga);
		}
		else {
			sAux = "???";
		}
		
		lblModoBotonAceptarLlamada.append("\n" + sAux);
		lblModoBotonAceptarLlamada.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(oAlphaAnimation);				
				PedirValorDeTipoDeBotonAceptarLlamada(iModoBotonAceptarLlamada);
			}
		});
		
		lblModoBotonCancelarLlamada.setText(R.string.Configuracion_ModoBotonCancelarLlamada);
		
		if (iModoBotonCancelarLlamada == clsPreferencias.iMODO_BOTON_DESLIZANTE) {
			sAux = getString(R.string.BotonDeslizante);
		}
		else if (iModoBotonCancelarLlamada == clsPreferencias.iMODO_BOTON_PULSACION_CORTA) {
			sAux = getString(R.string.BotonPulsacionCorta);
		}
		else if (iModoBotonCancelarLlamada == clsPreferencias.iMODO_BOTON_PULSACION_LARGA) {
			sAux = getString(R.string.BotonPulsacionLarga);
		}
		else {
			sAux = "???";
		}
		
		lblModoBotonCancelarLlamada.append("\n" + sAux);
		lblModoBotonCancelarLlamada.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(oAlphaAnimation);				
				PedirValorDeTipoDeBotonCancelarLlamada(iModoBotonCancelarLlamada);
			}
		});
		
		lblMostrarBotonRechazarLlamada.setText(R.string.Configuracion_MostrarBotonRechazarLlamada);
		
		if (bMostrarBotonRechazarLlamada) {
			sAux = getString(R.string.Si);
		}
		else {
			sAux = getString(R.string.No);
		}
		
		lblMostrarBotonRechazarLlamada.append("\n" + sAux);
		lblMostrarBotonRechazarLlamada.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(oAlphaAnimation);				
				PedirValorDeMostrarBotonRechazarLlamada(bMostrarBotonRechazarLlamada);
			}
		});
		
		lblTipoDeFondo.setText(R.string.Configuracion_TipoDeFondo);		
		
		String sFondo;
		// 1 shows the wallpaper text; every other value shows the solid color text.
		if (iTipoDeFondo == 1) {
			sFondo = getString(R.string.Wallpaper);
		}		
		else {
			sFondo = getString(R.string.ColorSolido);
		}
		lblTipoDeFondo.append("\n" + sFondo);
		lblTipoDeFondo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(oAlphaAnimation);				
				PedirValorDeTipoDeFondo(iTipoDeFondo);
			}
		});
		
		lblColorDeFondo.setText(R.string.Configuracion_ColorDeFondo);
		// The label and the preview image both open the same picker. Its result arrives in
		// onActivityResult.
		lblColorDeFondo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(oAlphaAnimation);				
				Intent intencion = new Intent(clsConfiguracion.this, clsColorPicker.class);        		
        		startActivityForResult(intencion, ACTIVITY_RESULT_COLOR_PICKER);
			}
		});
		
		// The preview shows the working color, which may be a restored, not yet saved value.
		imgvwColorDeFondo.setBackgroundColor(iColorDeFondo);
		imgvwColorDeFondo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(oAlphaAnimation);				
				Intent intencion = new Intent(clsConfiguracion.this, clsColorPicker.class);        		
        		startActivityForResult(intencion, ACTIVITY_RESULT_COLOR_PICKER);
			}
		});
		
		// The color controls respond only when the background is a solid color (type 2).
		// PedirValorDeTipoDeFondo applies the same rule after a change.
		if (iTipoDeFondo == 2) {
			lblColorDeFondo.setEnabled(true);
			imgvwColorDeFondo.setEnabled(true);
		}
		else {
			lblColorDeFondo.setEnabled(false);
			imgvwColorDeFondo.setEnabled(false);
		}
    }
    
    /**
     * One shared fade from full to 10% opacity plays on whichever view was tapped. As an instance
     * field it exists before onCreate, so no handler sees it as null.
     */
    private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1F, 0.1F);
    
    /**
     * Shows a Hide/Show choice with values 0 and 1. The choice is applied to the screen at once,
     * so the user sees the effect before it is saved.
     */
    void PedirValorDeMostrarBarraDeNotificaciones(int iValorPorDefecto) { 
		final String[] arrsNombres;
		final int[] arriValores;		
		int iTotal = 2;
		int iIndicePorDefecto = -1;
		
		// Values and display names share indices, so the position the dialog reports indexes both
		// arrays.
		arriValores = new int[iTotal]; arrsNombres = new String[iTotal];
		arriValores[0] = 0; arrsNombres[0] = getString(R.string.Ocultar);			
		arriValores[1] = 1; arrsNombres[1] = getString(R.string.Mostrar);
		
		// Finds the index of the current value. With no match the index stays -1, and the dialog
		// then shows no item checked.
		for (int i = 0; i < iTotal; i++) {
			if (arriValores[i] == iValorPorDefecto) {
				iIndicePorDefecto = i;
				break;
			}
		}
		
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.Configuracion_MostrarBarraDeNotificaciones));			
			builder.setSingleChoiceItems(arrsNombres, iIndicePorDefecto, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int iPosicion) {	
					// Closing on the first tap makes a single selection commit without an OK
					// button.
					dialog.cancel();
					iMostrarBarraDeNotificaciones = arriValores[iPosicion];
					lblMostrarBarraDeNotificaciones.setText(R.string.Configuracion_MostrarBarraDeNotificaciones);
					lblMostrarBarraDeNotificaciones.append("\n" + arrsNombres[iPosicion]);	
					// Mirrors the rule in onCreate: 1 shows the bar and 0 hides it.
					if (iMostrarBarraDeNotificaciones == 1 ) {			
						clsGlobal.OcultarBarraDeNotificaciones(clsConfiguracion.this, false);
					}
					else {
						clsGlobal.OcultarBarraDeNotificaciones(clsConfiguracion.this, true);
					}
					
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();		
		} 
		catch (Exception e) {
			clsGlobal.GuardarLog(e.toString());
			MostrarToast(e.toString());			
		}
	}
    
    /**
     * Offers sizes 15, 25, 35 and 45. A stored size outside this list opens with nothing
     * preselected.
     */
    void PedirValorDeTamanoDeTexto(int iValorPorDefecto) { 
		final String[] arrsNombres;
		final int[] arriValores;		
		int iTotal = 4;
		int iIndicePorDefecto = -1;
		
		arriValores = new int[iTotal]; arrsNombres = new String[iTotal];		
		arriValores[0] = 15; arrsNombres[0] = "15";
		arriValores[1] = 25; arrsNombres[1] = "25";
		arriValores[2] = 35; arrsNombres[2] = "35";
		arriValores[3] = 45; arrsNombres[3] = "45";

		for (int i = 0; i < iTotal; i++) {
			if (arriValores[i] == iValorPorDefecto) {
				iIndicePorDefecto = i;
				break;
			}
		}
		
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.Configuracion_TamanoDeTexto));			
			builder.setSingleChoiceItems(arrsNombres, iIndicePorDefecto, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int iPosicion) {	
					dialog.cancel();
					iTamanoDeTexto = arriValores[iPosicion];
					lblTamanoDeTexto.setText(R.string.Configuracion_TamanoDeTexto);
					lblTamanoDeTexto.append("\n" + arrsNombres[iPosicion]);	
					// The field keeps the chosen size, and the layout gets 75% of it. For example
					// 25 becomes 18 after truncating 18.75. The explicit outer reference is needed
					// because the local has the same name.
					int iTamanoDeTexto = (int) (clsConfiguracion.this.iTamanoDeTexto * 0.75);					
					clsGlobal.AsignarTamanoDeTexto(llPrincipal, iTamanoDeTexto);
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();		
		} 
		catch (Exception e) {
			clsGlobal.GuardarLog(e.toString());
			MostrarToast(e.toString());			
		}
	}
    
    /**
     * Offers 0, 3, 5 or 7 seconds. The label reuses the option text, so 0 is shown as the "no
     * wait" string and not as "0 seconds".
     */
    void PedirValorDeSegundosEsperaEmitirLlamada(int iValorPorDefecto) { 
		final String[] arrsNombres;
		final int[] arriValores;		
		int iTotal = 4;
		int iIndicePorDefecto = -1;
		
		arriValores = new int[iTotal]; arrsNombres = new String[iTotal];		
		arriValores[0] = 0; arrsNombres[0] = getString(R.string.SinEspera);
		arriValores[1] = 3; arrsNombres[1] = "3 " + getString(R.string.Segundos);
		arriValores[2] = 5; arrsNombres[2] = "5 " + getString(R.string.Segundos);
		arriValores[3] = 7; arrsNombres[3] = "7 " + getString(R.string.Segundos);

		for (int i = 0; i < iTotal; i++) {
			if (arriValores[i] == iValorPorDefecto) {
				iIndicePorDefecto = i;
				break;
			}
		}
		
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.Configuracion_SegundosEsperaEmitirLlamada));			
			builder.setSingleChoiceItems(arrsNombres, iIndicePorDefecto, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int iPosicion) {	
					dialog.cancel();
					iSegundosEsperaEmitirLlamada = arriValores[iPosicion];
					lblSegundosEsperaEmitirLlamada.setText(R.string.Configuracion_SegundosEsperaEmitirLlamada);
					lblSegundosEsperaEmitirLlamada.append("\n" + arrsNombres[iPosicion]);		
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();		
		} 
		catch (Exception e) {
			clsGlobal.GuardarLog(e.toString());
			MostrarToast(e.toString());			
		}
	}
    
    /**
     * Boolean version of the same pattern. Index 0 is false and index 1 is true, so both possible
     * values always match an option.
     */
    void PedirValorDeElUsuarioPuedeEditarContactos(boolean bValorPorDefecto) { 
		final String[] arrsNombres;
		final boolean[] arriValores;		
		int iTotal = 2;
		int iIndicePorDefecto = -1;
		
		arriValores = new boolean[iTotal]; arrsNombres = new String[iTotal];
		arriValores[0] = false; arrsNombres[0] = getString(R.string.No);			
		arriValores[1] = true; arrsNombres[1] = getString(R.string.Si);
		
		for (int i = 0; i < iTotal; i++) {
			if (arriValores[i] == bValorPorDefecto) {
				iIndicePorDefecto = i;
				break;
			}
		}
		
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.Configuracion_ElUsuarioPuedeEditarContactos));			
			builder.setSingleChoiceItems(arrsNombres, iIndicePorDefecto, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int iPosicion) {	
					dialog.cancel();
					bElUsuarioPuedeEditarContactos = arriValores[iPosicion];
					lblElUsuarioPuedeEditarContactos.setText(R.string.Configuracion_ElUsuarioPuedeEditarContactos);
					lblElUsuarioPuedeEditarContactos.append("\n" + arrsNombres[iPosicion]);	
				}
			});
			AlertDialog alert = builder.create();
			alert.show();		
		} 
		catch (Exception e) {
			clsGlobal.GuardarLog(e.toString());
			MostrarToast(e.toString());			
		}
	}
    
    /**
     * Same mode constants as the label code in MostrarValores. Choosing the short press mode also
     * shows a warning message.
     */
    void PedirValorDeTipoDeBotonAceptarLlamada(int iValorPorDefecto) { 
		final String[] arrsNombres;
		final int[] arriValores;		
		int iTotal = 3;
		int iIndicePorDefecto = -1;
		
		arriValores = new int[iTotal]; arrsNombres = new String[iTotal];
		arriValores[0] = clsPreferencias.iMODO_BOTON_DESLIZANTE; arrsNombres[0] = getString(R.string.BotonDeslizante);			
		arriValores[1] = clsPreferencias.iMODO_BOTON_PULSACION_LARGA; arrsNombres[1] = getString(R.string.BotonPulsacionLarga);
		// Dialog order is slide, long press, short press. The preselect loop searches by value, so
		// this order need not follow the constants.
		arriValores[2] = clsPreferencias.iMODO_BOTON_PULSACION_CORTA; arrsNombres[2] = getString(R.string.BotonPulsacionCorta);	
		
		for (int i = 0; i < iTotal; i++) {
			if (arriValores[i] == iValorPorDefecto) {
				iIndicePorDefecto = i;
				break;
			}
		}
		
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.Configuracion_ModoBotonAceptarLlamada));			
			builder.setSingleChoiceItems(arrsNombres, iIndicePorDefecto, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int iPosicion) {	
					dialog.cancel();
					iModoBotonAceptarLlamada = arriValores[iPosicion];
					lblModoBotonAceptarLlamada.setText(R.string.Configuracion_ModoBotonAceptarLlamada);
					lblModoBotonAceptarLlamada.append("\n" + arrsNombres[iPosicion]);	
					// The warning dialog opens after the choice dialog is cancelled, so it stands
					// alone on screen.
					if (iModoBotonAceptarLlamada == clsPreferencias.iMODO_BOTON_PULSACION_CORTA) {
						MessageBox(getString(R.string.BotonPulsacionCortaAviso));
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();		
		} 
		catch (Exception e) {
			clsGlobal.GuardarLog(e.toString());
			MostrarToast(e.toString());			
		}
	}
    
    /**
     * Same flow as the accept button mode, applied to the cancel button field and label.
     */
    void PedirValorDeTipoDeBotonCancelarLlamada(int iValorPorDefecto) { 
		final String[] arrsNombres;
		final int[] arriValores;		
		int iTotal = 3;
		int iIndicePorDefecto = -1;
		
		arriValores = new int[iTotal]; arrsNombres = new String[iTotal];
		arriValores[0] = clsPreferencias.iMODO_BOTON_DESLIZANTE; arrsNombres[0] = getString(R.string.BotonDeslizante);			
		arriValores[1] = clsPreferencias.iMODO_BOTON_PULSACION_LARGA; arrsNombres[1] = getString(R.string.BotonPulsacionLarga);
		arriValores[2] = clsPreferencias.iMODO_BOTON_PULSACION_CORTA; arrsNombres[2] = getString(R.string.BotonPulsacionCorta);	
	
		for (int i = 0; i < iTotal; i++) {
			if (arriValores[i] == iValorPorDefecto) {
				iIndicePorDefecto = i;
				break;
			}
		}
		
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.Configuracion_ModoBotonCancelarLlamada));			
			builder.setSingleChoiceItems(arrsNombres, iIndicePorDefecto, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int iPosicion) {	
					dialog.cancel();
					iModoBotonCancelarLlamada = arriValores[iPosicion];
					lblModoBotonCancelarLlamada.setText(R.string.Configuracion_ModoBotonCancelarLlamada);
					lblModoBotonCancelarLlamada.append("\n" + arrsNombres[iPosicion]);	
					if (iModoBotonCancelarLlamada == clsPreferencias.iMODO_BOTON_PULSACION_CORTA) {
						MessageBox(getString(R.string.BotonPulsacionCortaAviso));
					}
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();		
		} 
		catch (Exception e) {
			clsGlobal.GuardarLog(e.toString());
			MostrarToast(e.toString());			
		}
	}
    
    /**
     * Yes/No choice for the reject button. It is stored only, with no immediate effect on screen.
     */
    void PedirValorDeMostrarBotonRechazarLlamada(boolean bValorPorDefecto) { 
		final String[] arrsNombres;
		final boolean[] arriValores;		
		int iTotal = 2;
		int iIndicePorDefecto = -1;
		
		arriValores = new boolean[iTotal]; arrsNombres = new String[iTotal];
		arriValores[0] = false; arrsNombres[0] = getString(R.string.No);			
		arriValores[1] = true; arrsNombres[1] = getString(R.string.Si);	
		
		for (int i = 0; i < iTotal; i++) {
			if (arriValores[i] == bValorPorDefecto) {
				iIndicePorDefecto = i;
				break;
			}
		}
		
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.Configuracion_MostrarBotonRechazarLlamada));			
			builder.setSingleChoiceItems(arrsNombres, iIndicePorDefecto, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int iPosicion) {	
					dialog.cancel();
					bMostrarBotonRechazarLlamada = arriValores[iPosicion];
					lblMostrarBotonRechazarLlamada.setText(R.string.Configuracion_MostrarBotonRechazarLlamada);
					lblMostrarBotonRechazarLlamada.append("\n" + arrsNombres[iPosicion]);	
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();		
		} 
		catch (Exception e) {
			clsGlobal.GuardarLog(e.toString());
			MostrarToast(e.toString());			
		}
	}
    
    /**
     * Options are 1 (wallpaper) and 2 (solid color). Selecting one also updates whether the color
     * controls respond.
     */
    void PedirValorDeTipoDeFondo(int iValorPorDefecto) { 
		final String[] arrsNombres;
		final int[] arriValores;		
		int iTotal = 2;
		int iIndicePorDefecto = -1;
		
		arriValores = new int[iTotal]; arrsNombres = new String[iTotal];
		arriValores[0] = 1; arrsNombres[0] = getString(R.string.Wallpaper);			
		arriValores[1] = 2; arrsNombres[1] = getString(R.string.ColorSolido);
		
		for (int i = 0; i < iTotal; i++) {
			if (arriValores[i] == iValorPorDefecto) {
				iIndicePorDefecto = i;
				break;
			}
		}
		
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.Configuracion_TipoDeFondo));			
			builder.setSingleChoiceItems(arrsNombres, iIndicePorDefecto, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int iPosicion) {	
					dialog.cancel();
					iTipoDeFondo = arriValores[iPosicion];
					lblTipoDeFondo.setText(R.string.Configuracion_TipoDeFondo);
					lblTipoDeFondo.append("\n" + arrsNombres[iPosicion]);
					
					// Keeps the enabled state of the color controls in step with the new type, the
					// same way MostrarValores sets it.
					if (iTipoDeFondo == 2) {
						lblColorDeFondo.setEnabled(true);
						imgvwColorDeFondo.setEnabled(true);						
					}
					else {
						lblColorDeFondo.setEnabled(false);
						imgvwColorDeFondo.setEnabled(false);	
					}
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();		
		} 
		catch (Exception e) {
			clsGlobal.GuardarLog(e.toString());
			MostrarToast(e.toString());			
		}
	}    
    
    /**
     * Generic text prompt. The tag tells the OK handler which setting the text belongs to, and
     * only "sPassword" is acted on. Cancel discards the typed text.
     */
    void InputBox(String sTitulo,
			int iTipo,			
			String sTag, 
			String sValorPorDefecto) {
    	 
		// The input type comes from the caller. For the password it is the visible password
		// variation, so the text shows as typed.
		final EditText oEditText = new EditText(this);		
		oEditText.setTag(sTag);		
		oEditText.setInputType(iTipo);
		oEditText.setText(sValorPorDefecto);
		
		AlertDialog.Builder oBuilder = new AlertDialog.Builder(this);
	    oBuilder.setTitle(sTitulo);
	    oBuilder.setView(oEditText);
	    
	    // Cancel closes the dialog and leaves the working value unchanged.
	    oBuilder.setNegativeButton(R.string.Global_Cancelar, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {	            
	            dialog.cancel();
	        }
	    });
	    
	    oBuilder.setPositiveButton(R.string.Global_OK, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// Accepts any text, including an empty one, which the label then shows as "no
	        	// password".
	        	if (oEditText.getTag().equals("sPassword")) {
	        		sPassword = oEditText.getText().toString();
	        		lblPassword.setText(R.string.Configuracion_Password);
	        		String sAux;
	        		if (sPassword.length() == 0) {
	        			sAux = getString(R.string.SinPassword);
	        		}
	        		else {
	        			sAux = sPassword;
	        		}	        		
	        		lblPassword.append("\n" + sAux);
	        		// Besides updating the working password, this resets the value stored under
	        		// "lRetrasarPassword" to 0. Unlike the other settings, that write happens at
	        		// once and not in Salvar.
	        		clsGlobalSharedPreferences.GuardarValor(clsConfiguracion.this, "lRetrasarPassword" , 0L);
	        	}        	
	        }
	    });    
	    
	    oBuilder.show();		    	   
	}

	/**
	 * Copies every working value into clsPrincipal.oDatos.oPreferencias, then asks oDatos to
	 * persist them. The in-memory preferences change even when persisting fails.
	 */
	public void Salvar() {
		clsGlobal.GuardarLog("Salvar 1");
		clsPrincipal.oDatos.oPreferencias.iMostrarBarraDeNotificaciones = iMostrarBarraDeNotificaciones;
		clsPrincipal.oDatos.oPreferencias.iTamanoDeTexto = iTamanoDeTexto;
		clsPrincipal.oDatos.oPreferencias.iSegundosEsperaEmitirLlamada = iSegundosEsperaEmitirLlamada;
		clsPrincipal.oDatos.oPreferencias.bElUsuarioPuedeEditarContactos = bElUsuarioPuedeEditarContactos;
		clsPrincipal.oDatos.oPreferencias.sPassword = sPassword;
		clsPrincipal.oDatos.oPreferencias.iModoBotonAceptarLlamada = iModoBotonAceptarLlamada;
		clsPrincipal.oDatos.oPreferencias.iModoBotonCancelarLlamada = iModoBotonCancelarLlamada;
		clsPrincipal.oDatos.oPreferencias.bMostrarBotonRechazarLlamada = bMostrarBotonRechazarLlamada;	
		clsPrincipal.oDatos.oPreferencias.iTipoDeFondo = iTipoDeFondo;		
		clsPrincipal.oDatos.oPreferencias.iColorDeFondo = iColorDeFondo;		
	    // On failure the error text from oDatos is both logged and shown as a toast; the activity
	    // carries on.
	    if (clsPrincipal.oDatos.GuardarPreferencias() == false) {
			clsGlobal.GuardarLog(clsPrincipal.oDatos.sError);
			MostrarToast(clsPrincipal.oDatos.sError);
		}		
	    
	    clsGlobal.GuardarLog("Salvar fin");
	}

	/**
	 * Only the color picker's request code is handled, and any result other than cancelled is
	 * taken as a pick.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {        
		if (requestCode == ACTIVITY_RESULT_COLOR_PICKER) {
            if (resultCode != RESULT_CANCELED) {
            	// The picked color is read from a static field on clsColorPicker, not from the
            	// returned Intent.
            	iColorDeFondo = clsColorPicker.iColor;
            	imgvwColorDeFondo.setBackgroundColor(iColorDeFondo);
            }
        }
    }

    /**
     * Posting to the main looper lets this be called from any thread, and the toast still shows on
     * the UI thread.
     */
    public void MostrarToast(final String sMensajeNuevo) {	

		// A fresh Handler on the main looper is created for each call; the toast is long and
		// centered.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast toast1 = Toast.makeText(clsConfiguracion.this, sMensajeNuevo, Toast.LENGTH_LONG);
				toast1.setGravity(Gravity.CENTER, 0, 0);
				toast1.show();
			}
		});
	}
	
    /**
     * Plain information dialog whose OK button only closes it, with no callback to the caller.
     */
    public void MessageBox(final String strMensaje) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
		builder.setMessage(strMensaje);
		// The OK label comes from the platform's own string resources, not the app's.
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		Dialog d = builder.create();
		d.show();			
    }	
}
