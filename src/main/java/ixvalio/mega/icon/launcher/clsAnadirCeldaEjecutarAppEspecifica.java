package ixvalio.mega.icon.launcher;

/**
 * The run-app screen for one given external app ("Big Email" in clsAnadirCelda). It is
 * clsAnadirCeldaEjecutarApp with the app, icon and texts preset instead of the installed-apps
 * picker, so it returns an ordinary run-app cell (iAccion 4, sAux1 = package) that the pages
 * already draw, run and badge.
 * The caller sets the statics first: iAnchoCelda and iAltoCelda (inherited, so the parent's code
 * reads the same fields) and iAplicacionExterna.
 */
public class clsAnadirCeldaEjecutarAppEspecifica extends clsAnadirCeldaEjecutarApp {

	// Paquete de Big Email. No aparece en ningún otro sitio del código: sigue el prefijo del
	// resto de apps del autor (ixvalio.gps.tracker).
	public static final String sPAQUETE_BIG_EMAIL = "ixvalio.big.email";

	/**
	 * This is static and outlives each launch. The caller sets it before every start, and it
	 * defaults to Big Email.
	 */
	public static int iAplicacionExterna = clsDatos.iAPP_EXTERNA_BIG_EMAIL;

	/**
	 * clsAnadirCeldaEjecutarApp calls this on a fresh start without extras and from "Buscar app".
	 * Here the external app is preselected instead of opening the list of installed apps.
	 */
	@Override
	void MostrarAppsInstaladas() {
		switch (iAplicacionExterna) {
			case clsDatos.iAPP_EXTERNA_BIG_EMAIL:
				// The parent returns sPaqueteSeleccionado as the cell's sAux1.
				sPaqueteSeleccionado = sPAQUETE_BIG_EMAIL;
				lblDatosApp.setText(getString(R.string.Accion_BigEmail));
				txtTexto.setText(getString(R.string.Accion_BigEmail));
				// onClickIcono copia el icono a las tres vistas y lo guarda en TempImage.png2
				imgviewIcono.setImageResource(R.drawable.bigemail);
				// This must run after setImageResource, so that it copies and saves the Big Email
				// icon and not the previous one.
				onClickIcono(imgviewIcono);
				break;
			default:
				clsGlobal.GuardarLog("clsAnadirCeldaEjecutarAppEspecifica: iAplicacionExterna " + iAplicacionExterna + " desconocida");
				// An unknown value is logged and falls back to the normal installed-apps list.
				super.MostrarAppsInstaladas();
		}
	}
}
