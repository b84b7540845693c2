package ixvalio.mega.icon.launcher;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends text lines to a file in the app's Log folder on external storage.
 */
public class clsLog {

    Context Contexto;
    String sNombre="";
    File oFichero = null;

    public clsLog (Context _Contexto) {
        // El nombre del fichero por defecto será Log.txt
        Contexto = _Contexto;
        InicializarFichero("Log.txt");
    }

    public clsLog (Context _Contexto, String _sNombre) {
        /*
        *	Entrada: Nombre del fichero en el que se quiere log
        */
        Contexto = _Contexto;
        InicializarFichero(_sNombre);
    }

    /**
     * oFichero stays null if the folder cannot be created or storage is not writable; the writers
     * then try to initialise again instead of writing.
     */
    void InicializarFichero(String _sNombre) {
        // Buscamos la tarjeta SD
        String sPath;

        sNombre = _sNombre;

        // Vemos si existe la carpeta de la app, y si no existe la creamos
        sPath = Environment.getExternalStorageDirectory() + "/" + Contexto.getString(R.string.Global_PathDeAplicacion) +"/Log";
        if (CrearDirectorio(sPath)) {
            File root;

            String sCaminoCompleto = sPath + "/" + sNombre;
            try {
                root = Environment.getExternalStorageDirectory();
                if (root.canWrite()){
                    oFichero = new File(sCaminoCompleto);
                }
            } catch (Exception e) {
            }
        }
    }

    public void Escribir ( String s ) {
        // A call made while the file is uninitialised only retries setup, so that message is lost.
        if (oFichero == null) {
            InicializarFichero(sNombre);
        } else {

            SimpleDateFormat sdf = new SimpleDateFormat("ddMMM HH:mm:ss.SSS", Locale.US);

            String sAux = sdf.format(new Date()) + ": " + s + "\n";

            // The file is opened in append mode and closed on every call, so each line is on
            // disk before the next one is written.
            try (FileWriter oFileWriter = new FileWriter(oFichero, true)) {   // closed on a failed write too
                BufferedWriter outFile = new BufferedWriter(oFileWriter);
                outFile.write(sAux);
                outFile.close();
            }catch(IOException e){
                // If the file has vanished, setup runs again so the next call can write; the line
                // that failed is not retried.
                if (!clsGlobal.ExisteFichero(sNombre)) {
                    // El fichero se ha borrado durante la ejecucion
                    InicializarFichero(sNombre);
                }
            }
        }
    }

    public void EscribirSinFecha (String s) {
        if (oFichero == null) {
            InicializarFichero(sNombre);
        } else {
            try (FileWriter oFileWriter = new FileWriter(oFichero, true)) {   // closed on a failed write too
                BufferedWriter outFile = new BufferedWriter(oFileWriter);
                outFile.write(s);
                outFile.close();
            }catch(IOException e){
            }
        }
    }

    /**
     * Returns true if the folder already exists or mkdirs creates it.
     */
    private boolean CrearDirectorio(String sPath) {
        //Devuelve True si el directorio existe o se ha podido crear
        File file = new File("", sPath);
        return file.exists() || file.mkdirs();
    }

    /**
     * Posts to the main looper, so this may be called from any thread.
     */
    public void MostrarToast(final String sMensajeNuevo) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast1 = Toast.makeText(Contexto, sMensajeNuevo, Toast.LENGTH_LONG);
                toast1.setGravity(Gravity.CENTER, 0, 0);
                toast1.show();
            }
        });
    }
}
