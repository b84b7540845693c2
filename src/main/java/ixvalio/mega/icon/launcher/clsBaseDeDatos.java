/*
 * Opens the app's SQLite database, builds its schema and default content on first run, and
 * migrates older files step by step to the current schema. It also offers thin wrappers for
 * running statements, queries and transactions on the one open connection. The constructor opens
 * the database at once, so the helper runs onCreate or onUpgrade before any wrapper can be used.
 * After Cerrar the shared db field is null, and each wrapper then records an error in sUltimoError
 * instead of touching the connection. onCreate also writes a first page and up to five icon cells,
 * saving each icon bitmap into the page's folder before inserting its row. Further helpers save
 * the wallpaper as a PNG, convert dp to pixels, read single preference fields and map ISO country
 * codes to international dialling prefixes.
 */
package ixvalio.mega.icon.launcher;

import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * One instance owns one writable connection in the db field. onCreate and onUpgrade receive their
 * own SQLiteDatabase argument and must use it, because the field is assigned only after
 * getWritableDatabase returns, and that is the call inside which those two callbacks run.
 */
public class clsBaseDeDatos extends SQLiteOpenHelper
    {
        // With each update of this DB, iVersion is being increased
        static int iVersion = 18;

        // SQLiteDatabase instance
        private SQLiteDatabase db = null;

        // Last error occured, holds the descrption of this error
        public String sUltimoError = "";

        // App's context
        private Context Contexto = null;

        // Log files
        private clsLog oLog = null;

        // Constructor: Open (or Create and Open) the DB
        public clsBaseDeDatos(Context _contexto)
            {
                // super only records the file name and iVersion; the file is opened by
                // getWritableDatabase at the end of the constructor. Contexto and oLog are set
                // before that call because onCreate and onUpgrade run inside it and use both. A
                // missing file runs onCreate. A stored version lower than iVersion runs onUpgrade
                // with the stored number as versionAnterior. Raising iVersion without adding a
                // matching block in onUpgrade only changes the stored number.
                super(_contexto, "dbMegaIconLauncher", null, iVersion);
                // Save the app's context
                Contexto = _contexto;
                // Initialize log object
                oLog = new clsLog(Contexto,"DB.txt");
                // Initialize last error value
                sUltimoError = "";
                // Open the data base since this instant
                db = getWritableDatabase();
            }

        // Called when the data base is created for the first time
        @Override
        public void onCreate(SQLiteDatabase db)
            {
                String sAux = "";
                // Call the clsLog object
                oLog.Escribir("Creando base de datos");
                // Inform to user what it is going to happen
                MostrarToast(Contexto.getString(R.string.Global_PorFavorEspere));

                // Wait half a second
                try { Thread.sleep(500); }
                catch (InterruptedException e) { ;}

                // Table creation is wrapped so that a failure is logged and onCreate returns
                // normally. In that case none of the default preferences, page or cells below are
                // written.
                try
                    {
                        // Creating tbPreferencias
                        oLog.Escribir("Creando tabla tbPreferencias");
                        // The preferences table holds a single row keyed by iKey 1, and every
                        // UPDATE in onUpgrade and the read in ObtenerValorDePreferencias target
                        // that key. Its columns must match what the upgrade blocks add, so a new
                        // preference needs both a column here and an ALTER block in onUpgrade.
                        sAux =  "CREATE TABLE tbPreferencias (iKey INTEGER, " +
                                "iMostrarBarraDeNotificaciones INTEGER, " +
                                "iTamanoDeTexto INTEGER, " +
                                "iSegundosEsperaEmitirLlamada INTEGER, " +
                                "bElUsuarioPuedeEditarContactos INTEGER, " +
                                "iTipoDeFondo INTEGER, " +
                                "iColorDeFondo INTEGER, " +
                                "sPassword VARCHAR(20), " +
                                "iModoBotonAceptarLlamada INTEGER, " +
                                "iModoBotonCancelarLlamada INTEGER, " +
                                "bMostrarBotonRechazarLlamada INTEGER, " +
                                "PRIMARY KEY (iKey))";
                        // Statements go to the db argument; the field of the same name is still
                        // null while onCreate runs from the constructor.
                        db.execSQL(sAux);

                        // Creating tbPaginas
                        oLog.Escribir("Creando tabla tbPaginas");
                        // Pages are keyed by their number, with the sId string taken from a
                        // clsPagina object stored next to it.
                        sAux = "CREATE TABLE tbPaginas (iPagina INTEGER, sId VARCHAR(14), PRIMARY KEY (iPagina))";
                        db.execSQL(sAux);

                        // Creating tbCeldas (could be called "tbIconos" too)
                        oLog.Escribir("Creando tabla tbCeldas...");
                        // Cells are keyed by page and cell number together, so inserting the same
                        // iCelda twice on one page fails the primary key, while the same number on
                        // two pages is allowed.
                        sAux = "CREATE TABLE tbCeldas (iPagina INTEGER, " +
                                "iCelda INTEGER, " +
                                "iAccion INTEGER, " +
                                "sTexto VARCHAR(100), " +
                                "iGravedadDelTexto INTEGER, " +
                                "iColorDelTexto INTEGER, " +
                                "sIcono VARCHAR(100), " +
                                "iPosicionX INTEGER, " +
                                "iPosicionY INTEGER, " +
                                "iAncho INTEGER, " +
                                "iAlto INTEGER, " +
                                "sAux1 VARCHAR(100), " +
                                "sAux2 VARCHAR(100), " +
                                "iAux1 INTEGER," +
                                "iAux2 INTEGER," +
                                "PRIMARY KEY (iPagina, iCelda))";

                        db.execSQL(sAux);

                        // Creating tbNotificaciones
                        oLog.Escribir("Creando tabla tbNotificaciones");
                        // One row per package name; the primary key rejects a second row with the
                        // same name.
                        sAux =  "CREATE TABLE tbNotificaciones (sPaquete VARCHAR(100), " +
                                "PRIMARY KEY (sPaquete))";
                        db.execSQL(sAux);
                    }
                catch (Exception e)
                    {
                        oLog.Escribir(e.toString());
                        return;
                    }

                // Creating default preferences
                oLog.Escribir("Creando preferencias por defecto");
                // The background colour is Color.rgb(204, 204, 204), the int 0xFFCCCCCC, which is
                // concatenated into the SQL as its signed value -3355444. This insert and the ones
                // below sit outside the try, so an SQLException here leaves onCreate and the
                // constructor instead of being logged.
                sAux = "INSERT INTO tbPreferencias " +
                        "(iKey, " +
                        "iMostrarBarraDeNotificaciones, " +
                        "iTamanoDeTexto, " +
                        "iSegundosEsperaEmitirLlamada, " +
                        "bElUsuarioPuedeEditarContactos, " +
                        "iTipoDeFondo, " +
                        "iColorDeFondo, " +
                        "sPassword, " +
                        "iModoBotonAceptarLlamada, " +
                        "iModoBotonCancelarLlamada, " +
                        "bMostrarBotonRechazarLlamada) " +
                        "VALUES (" +
                        "1, " +
                        "1, " +
                        "25, " +
                        "5, " +
                        "1, " +
                        "2, " +
                        Color.rgb(204, 204, 204) +
                        ", '', " +
                        "2, 2, 0)";
                db.execSQL(sAux);

                // Add first main page
                oLog.Escribir("Creando una primera página por defecto");
                // Page 1 is built in memory first so that its sId can go into tbPaginas and its
                // sPath can receive the icon files.
                clsPagina oPagina = new clsPagina(1);
                // Create the directory for the new page
                oPagina.CrearDirectorio(Contexto);

                sAux =  "INSERT INTO tbPaginas " +
                        "(iPagina, sId) " +
                        "VALUES (" + oPagina.iPagina + ", '" + oPagina.sId + "')";
                // The page row is inserted before the cells that refer to page 1 by number. No
                // foreign key is declared, so SQLite does not enforce that order.
                db.execSQL(sAux);

                // Default "contacts", "dial", "battery", "all apps" and "calls" icons are added to the top of the interface
                oLog.Escribir("Creando directorio de página");
                // The page directory is requested again right before the icon bitmaps are written
                // into oPagina.sPath.
                oPagina.CrearDirectorio(Contexto);

                // Size and spacing of the default cells
                int iAnchoDeCelda       = ConvertirDPenPX(12)*8;
                // Cells are square. At a screen density of 2.0, ConvertirDPenPX(12) gives 24, so
                // each cell is 192 px wide and high.
                int iAltoDeCelda        = iAnchoDeCelda;
                // A quarter of a cell, 48 px in that example. The five cells then form two columns
                // at x 0 and 288 (192 + 48 + 48) and three rows at y 48, 288 and 528: contacts and
                // battery on the first row, dial and all apps on the second, calls alone on the
                // third.
                int iSeparador          = iAnchoDeCelda/4;

                // Each default cell follows the same three steps: decode a drawable, save it as a
                // file in the page folder, and insert a row naming that file.
                oLog.Escribir("Creando celda por defecto de mostrar contactos");
                // Default cell numbers start at 1000000001 and rise by one per cell. Each number
                // serves both as the tbCeldas key and as part of the icon file name.
                int iCelda = 1000000001;
                // decodeResource scales the drawable resource to the device density before it is
                // saved.
                Bitmap oBitmap = BitmapFactory.decodeResource(Contexto.getResources(), R.drawable.contactos);
                // For this cell the name is Icon1000000001.png2. The same sIcono value is passed
                // to SalvarBitmap and stored in the row, so the row and the file stay matched.
                String sIcono = "Icon" + iCelda + ".png2";
                // When SalvarBitmap returns false, clsGlobal.sError carries its failure text.
                boolean rc = clsGlobal.SalvarBitmap(Contexto, oPagina.sPath, sIcono, oBitmap);
                // A failed save is logged and shown, and the row is skipped, so the page simply
                // lacks that cell. The remaining default cells are still attempted.
                if (rc == false)
                    {
                        oLog.Escribir(clsGlobal.sError);
                        MostrarToast(clsGlobal.sError);
                    }
                else
                    {
                        // Values in order: page, cell, action code 5, empty text, text gravity 17
                        // (the value of Gravity.CENTER), and black text colour, which
                        // Color.parseColor gives as -16777216. Then come the icon file name, x 0,
                        // y one separator, width and height of one cell, two empty auxiliary
                        // strings, iAux1 -1 and iAux2 0.
                        sAux =  "INSERT INTO tbCeldas(" +
                                "iPagina, " +
                                "iCelda, " +
                                "iAccion, " +
                                "sTexto, " +
                                "iGravedadDelTexto, " +
                                "iColorDelTexto, " +
                                "sIcono, " +
                                "iPosicionX, " +
                                "iPosicionY, " +
                                "iAncho, " +
                                "iAlto, " +
                                "sAux1, " +
                                "sAux2, " +
                                "iAux1, " +
                                "iAux2) " +
                                "VALUES ("   +
                                oPagina.iPagina + ", " +
                                iCelda + ", " +
                                "5, " +
                                "'', " +
                                "17, " +
                                Color.parseColor("#000000") + ", " +
                                " '" + sIcono + "', " +
                                "0, " +
                                iSeparador + ", " +
                                iAnchoDeCelda + ", " +
                                "   " + iAnchoDeCelda + ", " +
                                "   '', " +
                                "   '', " +
                                "   -1, " +
                                "   0)";

                        db.execSQL(sAux);
                    }

                // Dial
                oLog.Escribir("Creando celda por defecto de mostrar dialer");
                // Dial cell: same shape as the contacts cell but with action 2 and y one cell plus
                // two separators, placing it under the contacts cell.
                iCelda = 1000000002;
                oBitmap = BitmapFactory.decodeResource(Contexto.getResources(), R.drawable.dial);
                sIcono = "Icon" + iCelda + ".png2";
                rc = clsGlobal.SalvarBitmap(Contexto, oPagina.sPath, sIcono, oBitmap);
                if (rc == false)
                    {
                        oLog.Escribir(clsGlobal.sError);
                        MostrarToast(clsGlobal.sError);
                    }
                else
                    {
                        sAux =  "INSERT INTO tbCeldas(" +
                                "iPagina, " +
                                "iCelda, " +
                                "iAccion, " +
                                "sTexto, " +
                                "iGravedadDelTexto, " +
                                "iColorDelTexto, " +
                                "sIcono, " +
                                "iPosicionX, " +
                                "iPosicionY, " +
                                "iAncho, " +
                                "iAlto, " +
                                "sAux1, " +
                                "sAux2, " +
                                "iAux1, " +
                                "iAux2) " +
                                "VALUES ("   +
                                oPagina.iPagina + ", " +
                                iCelda + ", " +
                                "2, " +
                                "'', " +
                                "17, " +
                                Color.parseColor("#000000") + ", " +
                                " '" + sIcono + "', " +
                                "0, " +
                                (iAnchoDeCelda + iSeparador + iSeparador) + ", " +
                                iAnchoDeCelda + ", " +
                                "   " + iAnchoDeCelda + ", " +
                                "   '', " +
                                "   '', " +
                                "   -1, " +
                                "   0)";
                        db.execSQL(sAux);
                    }

                // Battery Level
                oLog.Escribir("Creando celda por defecto de mostrar batería");
                // Battery cell: action 3, x one cell plus two separators and y one separator,
                // putting it to the right of the contacts cell. iAltoDeCelda is used for x, which
                // is the same value as the width.
                iCelda = 1000000003;
                oBitmap = BitmapFactory.decodeResource(Contexto.getResources(), R.drawable.bateria50);
                sIcono = "Icon" + iCelda + ".png2";
                rc = clsGlobal.SalvarBitmap(Contexto, oPagina.sPath, sIcono, oBitmap);
                if (rc == false)
                    {
                        oLog.Escribir(clsGlobal.sError);
                        MostrarToast(clsGlobal.sError);
                    }
                else
                    {
                        sAux =  "INSERT INTO tbCeldas(" +
                                "iPagina, " +
                                "iCelda, " +
                                "iAccion, " +
                                "sTexto, " +
                                "iGravedadDelTexto, " +
                                "iColorDelTexto, " +
                                "sIcono, " +
                                "iPosicionX, " +
                                "iPosicionY, " +
                                "iAncho, " +
                                "iAlto, " +
                                "sAux1, " +
                                "sAux2, " +
                                "iAux1, " +
                                "iAux2) " +
                                "VALUES ("   +
                                oPagina.iPagina + ", " +
                                iCelda + ", " +
                                "3, " +
                                "'', " +
                                "17, " +
                                Color.parseColor("#000000") + ", " +
                                " '" + sIcono + "', " +
                                (iAltoDeCelda + iSeparador + iSeparador) + ", " +
                                iSeparador + ", " +
                                "        " + iAnchoDeCelda + ", " +
                                "   " + iAnchoDeCelda + ", " +
                                "   '', " +
                                "   '', " +
                                "   -1, " +
                                "   0)";
                        db.execSQL(sAux);
                    }

                // "All Apps" default "button"
                oLog.Escribir("Creando celda por defecto de mostrar las apps");
                // All-apps cell: action 7, with both x and y one cell plus two separators, so it
                // sits right of the dial cell and under the battery cell.
                iCelda = 1000000004;
                oBitmap = BitmapFactory.decodeResource(Contexto.getResources(), R.drawable.aplicaciones);
                sIcono = "Icon" + iCelda + ".png2";
                rc = clsGlobal.SalvarBitmap(Contexto, oPagina.sPath, sIcono, oBitmap);
                if (rc == false)
                    {
                        oLog.Escribir(clsGlobal.sError);
                        MostrarToast(clsGlobal.sError);
                    }
                else
                    {
                        sAux =  "INSERT INTO tbCeldas(" +
                                "iPagina, " +
                                "iCelda, " +
                                "iAccion, " +
                                "sTexto, " +
                                "iGravedadDelTexto, " +
                                "iColorDelTexto, " +
                                "sIcono, " +
                                "iPosicionX, " +
                                "iPosicionY, " +
                                "iAncho, " +
                                "iAlto, " +
                                "sAux1, " +
                                "sAux2, " +
                                "iAux1, " +
                                "iAux2) " +
                                "VALUES ("   +
                                oPagina.iPagina + ", " +
                                iCelda + ", " +
                                "7, " +
                                "'', " +
                                "17, " +
                                Color.parseColor("#000000") + ", " +
                                " '" + sIcono + "', " +
                                (iAltoDeCelda + iSeparador + iSeparador) + ", " +
                                (iAnchoDeCelda + iSeparador + iSeparador) + ", " +
                                "        " + iAnchoDeCelda + ", " +
                                "   " + iAnchoDeCelda + ", " +
                                "   '', " +
                                "   '', " +
                                "   -1, " +
                                "   0)";
                        db.execSQL(sAux);
                    }

                // "Calls Log" default "button"
                oLog.Escribir("Creando celda por defecto de mostrar las llamadas");
                // Calls cell: action 8 at x 0, with y two cells plus three separators, forming a
                // third row under the dial cell.
                iCelda = 1000000005;
                oBitmap = BitmapFactory.decodeResource(Contexto.getResources(), R.drawable.llamadas_perdidas);
                sIcono = "Icon" + iCelda + ".png2";
                rc = clsGlobal.SalvarBitmap(Contexto, oPagina.sPath, sIcono, oBitmap);
                if (rc == false)
                    {
                        oLog.Escribir(clsGlobal.sError);
                        MostrarToast(clsGlobal.sError);
                    }
                else
                    {
                        sAux =  "INSERT INTO tbCeldas(" +
                                "iPagina, " +
                                "iCelda, " +
                                "iAccion, " +
                                "sTexto, " +
                                "iGravedadDelTexto, " +
                                "iColorDelTexto, " +
                                "sIcono, " +
                                "iPosicionX, " +
                                "iPosicionY, " +
                                "iAncho, " +
                                "iAlto, " +
                                "sAux1, " +
                                "sAux2, " +
                                "iAux1, " +
                                "iAux2) " +
                                "VALUES ("   +
                                oPagina.iPagina + ", " +
                                iCelda + ", " +
                                "8, " +
                                "'', " +
                                "17, " +
                                Color.parseColor("#000000") + ", " +
                                " '" + sIcono + "', " +
                                "0, " +
                                (iAnchoDeCelda + iSeparador + iAnchoDeCelda + iSeparador + iSeparador) + ", " +
                                iAnchoDeCelda + ", " +
                                "   " + iAnchoDeCelda + ", " +
                                "   '', " +
                                "   '', " +
                                "   -1, " +
                                "   0)";
                        db.execSQL(sAux);
                    }

                // Reached even when some icon saves failed; only a failure while creating the
                // tables ends onCreate early.
                oLog.Escribir("Fin de creación de tablas");

            }

        // If the current data base is older, call all the updates of the data base one by one,
        // this way the user won't lose the data
        @Override
        public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva)
            {
                // onUpgrade runs from inside getWritableDatabase in the constructor, after oLog
                // was first set, and this new object writes to the same DB.txt file name.
                oLog = new clsLog(Contexto,"DB.txt");
                // The blocks below are independent ifs in ascending order, not else-ifs, so an old
                // file runs every later block too. A file at version 12 runs the blocks for 13,
                // 14, 16, 17 and 18, in that order. There is no block for releases 4, 5, 7, 9, 10,
                // 11 or 15.
                oLog.Escribir("Upgrading DB...");

                // Text gravity and text color are new
                if (versionAnterior < 2)
                    {
                        oLog.Escribir("DB release 2");
                        // Each block catches its own exception and only logs it. A failing step,
                        // such as adding a column that already exists, does not stop later blocks,
                        // and onUpgrade still returns normally so the helper records the new
                        // version.
                        try
                            {
                                // The two new columns are added without values, so existing cells
                                // hold NULL in them.
                                String sSQL = "ALTER TABLE tbCeldas ADD COLUMN iGravedadDelTexto INTEGER";
                                db.execSQL(sSQL);
                                sSQL = "ALTER TABLE tbCeldas ADD COLUMN iColorDelTexto INTEGER";
                                db.execSQL(sSQL);
                            }
                        catch (Exception e)
                            {
                                oLog.Escribir(e.toString());
                            }
                        oLog.Escribir("End release 2");
                    }

                // "Always show notification Bar" preference
                if (versionAnterior < 3)
                    {
                        try
                            {
                                oLog.Escribir("DB release 3");
                                // Because we need a new table for preferences in the data base
                                String sSQL = "CREATE TABLE tbPreferencias (iKey INTEGER, " +
                                        "iMostrarBarraDeNotificaciones INTEGER, " +
                                        "PRIMARY KEY (iKey))";
                                // tbPreferencias starts here with only two columns, and later
                                // blocks add the rest one release at a time. A version-1 file that
                                // passes every step ends with the columns onCreate builds plus
                                // iModoDeBotones.
                                db.execSQL(sSQL);
                                // Insert default preferences
                                sSQL = "INSERT INTO tbPreferencias " +
                                        "(iKey, iMostrarBarraDeNotificaciones) " +
                                        "VALUES (1, 1)";
                                // Inserts the single iKey 1 row that every later UPDATE depends
                                // on; those UPDATEs change nothing when the row is missing.
                                db.execSQL(sSQL);
                                oLog.Escribir("End release 3");
                            }
                        catch (Exception e)
                            {
                                oLog.Escribir(e.toString());
                            }
                    }

                // Add button text size preference
                if (versionAnterior < 6)
                {
                    oLog.Escribir("DB release 6");
                    try
                    {
                        String sSQL = "ALTER TABLE tbPreferencias ADD COLUMN iTamanoDeTexto INTEGER";
                        db.execSQL(sSQL);
                        // An ALTER alone leaves the new column NULL in the existing row, so it is
                        // set to 25, the same default onCreate writes.
                        sSQL = "UPDATE tbPreferencias SET iTamanoDeTexto=25 WHERE iKey=1";
                        db.execSQL(sSQL);
                    }
                    catch (Exception e)
                    {
                        oLog.Escribir(e.toString());
                    }
                    oLog.Escribir("End release 6");
                }

                // Add the time to wait before emitting a call, and whether the user can edit contacts
                if (versionAnterior < 8)
                {
                    oLog.Escribir("DB release 8");
                    try
                    {
                        String sSQL = "ALTER TABLE tbPreferencias ADD COLUMN iSegundosEsperaEmitirLlamada INTEGER";
                        db.execSQL(sSQL);
                        sSQL = "ALTER TABLE tbPreferencias ADD COLUMN bElUsuarioPuedeEditarContactos INTEGER";
                        db.execSQL(sSQL);
                        // 5 and 1 are the same defaults that onCreate writes for these two
                        // columns.
                        sSQL = "UPDATE tbPreferencias SET iSegundosEsperaEmitirLlamada=5, bElUsuarioPuedeEditarContactos=1 WHERE iKey=1";
                        db.execSQL(sSQL);
                    }
                    catch (Exception e)
                    {
                        oLog.Escribir(e.toString());
                    }
                    oLog.Escribir("End release 8");
                }

                if (versionAnterior < 12)
                {
                    oLog.Escribir("DB release 12");
                    try
                    {
                        String sSQL = "ALTER TABLE tbPreferencias ADD COLUMN iTipoDeFondo INTEGER";
                        db.execSQL(sSQL);

                        sSQL = "ALTER TABLE tbPreferencias ADD COLUMN iColorDeFondo INTEGER";
                        db.execSQL(sSQL);

                        // Same values as onCreate: background type 2 and colour 0xFFCCCCCC.
                        sSQL = "UPDATE tbPreferencias SET iTipoDeFondo=2, iColorDeFondo=" + Color.rgb(204, 204, 204) + " WHERE iKey=1";
                        db.execSQL(sSQL);
                    }
                    catch (Exception e)
                    {
                        oLog.Escribir(e.toString());
                    }
                    oLog.Escribir("End release 12");
                }

                if (versionAnterior < 13)
                {
                    oLog.Escribir("DB release 13");
                    try
                    {
                        // VARCHAR(20) is only a declared type; SQLite does not enforce the length.
                        String sSQL = "ALTER TABLE tbPreferencias ADD COLUMN sPassword VARCHAR(20)";
                        db.execSQL(sSQL);

                        sSQL = "UPDATE tbPreferencias SET sPassword='' WHERE iKey=1";
                        db.execSQL(sSQL);
                    }
                    catch (Exception e)
                    {
                        oLog.Escribir(e.toString());
                    }
                    oLog.Escribir("End release 13");
                }

                if (versionAnterior < 14)
                {
                    oLog.Escribir("DB release 14");
                    try
                    {
                        // iModoDeBotones exists only in files that went through this block;
                        // onCreate never creates it. Block 18 reads it to seed the two columns
                        // that replace it.
                        String sSQL = "ALTER TABLE tbPreferencias ADD COLUMN iModoDeBotones INTEGER";
                        db.execSQL(sSQL);

                        sSQL = "UPDATE tbPreferencias SET iModoDeBotones=2 WHERE iKey=1";
                        db.execSQL(sSQL);
                    }
                    catch (Exception e)
                    {
                        oLog.Escribir(e.toString());
                    }
                    oLog.Escribir("End release 14");
                }

                if (versionAnterior < 16)
                {
                    try
                    {
                        oLog.Escribir("DB release 16");
                        // Same definition as in onCreate, so upgraded and freshly created files
                        // end with the same notifications table.
                        String sSQL = "CREATE TABLE tbNotificaciones (sPaquete VARCHAR(100), " +
                                "PRIMARY KEY (sPaquete))";
                        db.execSQL(sSQL);
                        oLog.Escribir("End release 16");
                    }
                    catch (Exception e)
                    {
                        oLog.Escribir(e.toString());
                    }
                }

                if (versionAnterior < 17)
                {
                    oLog.Escribir("DB release 17");
                    try
                    {
                        String sSQL = "ALTER TABLE tbPreferencias ADD COLUMN bMostrarBotonRechazarLlamada INTEGER";
                        db.execSQL(sSQL);

                        // 0 matches the default onCreate writes for this column.
                        sSQL = "UPDATE tbPreferencias SET bMostrarBotonRechazarLlamada=0 WHERE iKey=1";
                        db.execSQL(sSQL);
                    }
                    catch (Exception e)
                    {
                        oLog.Escribir(e.toString());
                    }
                    oLog.Escribir("End release 17");
                }

                // The single buttons mode is split into an accept call mode and a cancel call mode
                if (versionAnterior < 18)
                {
                    oLog.Escribir("DB release 18");
                    try
                    {
                        // Both ALTERs must run before the UPDATEs below, which write into the new
                        // columns.
                        String sSQL = "ALTER TABLE tbPreferencias ADD COLUMN iModoBotonAceptarLlamada INTEGER";
                        db.execSQL(sSQL);

                        sSQL = "ALTER TABLE tbPreferencias ADD COLUMN iModoBotonCancelarLlamada INTEGER";
                        db.execSQL(sSQL);

                        // Update with the old "iModoDeBotones" value
                        sSQL = "UPDATE tbPreferencias SET iModoBotonAceptarLlamada=iModoDeBotones WHERE iKey=1";
                        // Both new columns copy the iModoDeBotones value of row 1. A file upgraded
                        // from before release 14 therefore gets 2, set by block 14, in each.
                        db.execSQL(sSQL);

                        sSQL = "UPDATE tbPreferencias SET iModoBotonCancelarLlamada=iModoDeBotones WHERE iKey=1";
                        db.execSQL(sSQL);
                    }
                    catch (Exception e)
                    {
                        oLog.Escribir(e.toString());
                    }
                    oLog.Escribir("End release 18");
                }

                oLog.Escribir("End upgrading db");
            }

        // Close the data base
        public boolean Cerrar()
            {
                // If data base of this class is not null
                if (db != null)
                    {
                        // Close the data base
                        db.close();
                        // Set null the instance of the data base
                        db = null;
                    }
                // Returns true in every case, including when the connection was already closed. A
                // second call finds db null and does nothing.
                return true;
            }

        // Execute a SQL command, returns true on success
        public boolean EjecutarSQL(String strSQL)
            {
                // Runs one statement through execSQL, which returns no rows. On failure false is
                // returned and sUltimoError holds the exception text. sUltimoError is not cleared
                // on success, so its text is meaningful only right after a false result.
                boolean rc = false;
                // If the data base is available
                if (db == null)
                    {
                        sUltimoError = "db == null";
                    }
                else
                    {
                        // Try to execute the SQL query and if it is succesful execution , then return success result
                        try
                            {
                                db.execSQL(strSQL);
                                rc = true;
                            }
                        catch (Exception e) { sUltimoError = e.toString(); }
                    }
                return rc;
            }

        //  Return the description as a string of the las error occured
        public String ObtenerError() { return sUltimoError; }


        // Execute a query and return as output the Cursor object, or null on error
        public Cursor ObtenerQuery(String sSQL)
            {
                // The returned Cursor belongs to the caller, who must close it. Null means the
                // database was closed or rawQuery threw, with the reason in sUltimoError. The SQL
                // string is passed unchanged, with no bind arguments.
                Cursor cur = null;
                if (db == null)
                    {
                        sUltimoError = "La base de datos no est\u00c3\u00a1 abierta. Data base is not open";
                    }
                else
                    {
                        // Try to search selected rows from database
                        try
                            {
                                // After executing this command, remember to close Cursor cur
                                cur = db.rawQuery(sSQL, null);
                            }
                        catch(Exception e)
                            {
                                sUltimoError = e.toString();
                                cur = null;
                            }
                    }
                return cur;
            }

        // Execute a query and return as output the (int) amount of rows of the query, or -1 on error
        public int ObtenerContadorQuery(String sSQL)
            {
                // -1 marks an error or a closed database. 0 is a valid count for a query with no
                // rows, so callers must test for -1 separately.
                int n = -1;
                if (db == null)
                    {
                        sUltimoError = "La base de datos no est\u00c3\u00a1 abierta. Data base is not open";
                    }
                else
                    {
                        Cursor cur;
                        // Command to search selected columns from database
                        try
                            {
                                // On an exception no cursor exists yet, so the early return has
                                // nothing to close.
                                cur = db.rawQuery(sSQL, null);
                            }
                        catch(Exception e)
                            {
                                sUltimoError = e.toString();
                                return n;
                            }
                        // getCount evaluates the whole result. The cursor is closed here, so the
                        // caller never holds one and has nothing to release.
                        n = cur.getCount();
                        cur.close();
                    }
                return n;
            }

        // Execute a query and return whether it returns any row
        public boolean QueryRetornaValores(String sSQL)
            {
                // false covers both an empty result and a failed query or closed database; the
                // return value alone does not tell them apart.
                boolean b = false;
                if (db == null)
                    {
                        sUltimoError = "La base de datos no est\u00c3\u00a1 abierta. Data base is not open";
                    }
                else
                    {
                        Cursor cur;
                        // Command to search selected columns from database
                        try
                            {
                                cur = db.rawQuery(sSQL, null);
                            }
                        catch(Exception e)
                            {
                                sUltimoError = e.toString();
                                return b;
                            }
                        if (cur.getCount()!=0) b = true;
                        cur.close();
                    }
                return b;
            }

        // Begin a data base transaction
        // When we start a transaction, we have to do follow:
        // 1) Very first line of code: IniciarTransaccion();
        // 2) We execute a lot of command using only the methods EjecutarSQL()
        // 3) If all is good call: FinalizarTransaccion();
        // 4) Else ALWAYS call: CancelarTransaccion();
        public void IniciarTransaccion()
            {
                // The transaction belongs to the calling thread, so FinalizarTransaccion or
                // CancelarTransaccion must be called on that same thread. Android transactions on
                // one connection nest: if an inner one ends without being marked successful, the
                // outermost one rolls back too.
                if (db == null)
                    {
                        sUltimoError = "La base de datos no est\u00c3\u00a1 abierta. Data base is not open";
                    }
                else
                    {
                        db.beginTransaction();
                    }
            }

        // Finish a data base transaction
        // When we start a transaction, we have to do follow:
        // 1) Very first line of code: IniciarTransaccion();
        // 2) We execute a lot of command using only the methods EjecutarSQL()
        // 3) If all is good call: FinalizarTransaccion();
        // 4) Else ALWAYS call: CancelarTransaccion();
        public void FinalizarTransaccion()
            {
                if (db == null)
                    {
                        sUltimoError = "La base de datos no est\u00c3\u00a1 abierta. Data base is not open";
                    }
                else
                    {
                        // Marking success right before endTransaction commits every statement run
                        // since IniciarTransaccion.
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
            }

        // Cancel a data base transaction. Usualy happens in case of an error
        // When we start a transaction, we have to do follow:
        // 1) Very first line of code: IniciarTransaccion();
        // 2) We execute a lot of command using only the methods EjecutarSQL()
        // 3) If all is good call: FinalizarTransaccion();
        // 4) Else ALWAYS call: CancelarTransaccion();
        public void CancelarTransaccion()
            {
                if (db == null)
                    {
                        sUltimoError = "La base de datos no est\u00c3\u00a1 abierta. Data base is not open";
                    }
                else
                    {
                        // endTransaction without setTransactionSuccessful rolls back every
                        // statement since IniciarTransaccion, including ones EjecutarSQL reported
                        // as successful.
                        db.endTransaction();
                    }
            }

        // Mostrar un toast (mensaje emergente en la pantalla táctil)
        public void MostrarToast(final String sMensajeNuevo)
            {
                // Posting to the main looper lets this be called from any thread, including from
                // onCreate during the constructor. The toast appears only when the main thread
                // handles the message, so a caller that blocks the main thread delays it.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                            {
                                // Uses the context given to the constructor. sMensajeNuevo is
                                // final so the anonymous Runnable can read it.
                                Toast toast1 = Toast.makeText(Contexto, sMensajeNuevo, Toast.LENGTH_LONG);
                                // Gravity.CENTER with zero offsets places the toast in the middle
                                // of the screen.
                                toast1.setGravity(Gravity.CENTER, 0, 0);
                                toast1.show();
                            }
                    });
            }

        // Save the current wallpaper as a PNG file in sPath/sFichero
        boolean SalvarFondoDePantallaEnFichero(String sPath, String sFichero)
            {
                // Returns true only when the folder exists or was made, the wallpaper is a
                // BitmapDrawable, and the PNG was written and closed. Every failure sets
                // sUltimoError and leaves rc false. The letter-tagged log lines show how far the
                // method got.
                Bitmap bmp = null;
                boolean rc = false;
                oLog.Escribir("SalvarFondoDePantallaEnFichero a");
                if (CrearDirectorio(sPath)==false)
                    {
                        // The localised message is a format string with sPath inserted.
                        sUltimoError = String.format(Contexto.getString(R.string.Global_ErrorCreandoCarpetas),sPath);
                    }
                else
                    {
                        oLog.Escribir("SalvarFondoDePantallaEnFichero b");
                        WallpaperManager wpm = WallpaperManager.getInstance(Contexto);
                        oLog.Escribir("SalvarFondoDePantallaEnFichero c");
                        // getDrawable returns the current system wallpaper as a Drawable; only a
                        // BitmapDrawable can be turned into a bitmap below.
                        Drawable d = wpm.getDrawable();
                        oLog.Escribir("SalvarFondoDePantallaEnFichero d");
                        // Null here means the wallpaper drawable was null or of another Drawable
                        // type.
                        bmp = PasarDeDrawableABitmap(d);
                        if (bmp==null)
                            {
                                sUltimoError = "PasarDeDrawableABitmap == null";
                            }
                        else
                            {
                                oLog.Escribir("SalvarFondoDePantallaEnFichero e");
                                try
                                    {
                                        // The file path is sPath, a slash and sFichero, and an
                                        // existing file is overwritten. FileOutputStream creates
                                        // the file but no folders, which is why CrearDirectorio
                                        // ran first.
                                        FileOutputStream out = new FileOutputStream(sPath + "/" + sFichero);
                                        oLog.Escribir("SalvarFondoDePantallaEnFichero f");
                                        // PNG is lossless, so the quality argument 90 has no
                                        // effect for this format.
                                        bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                                        out.close();
                                        oLog.Escribir("SalvarFondoDePantallaEnFichero g");
                                        rc = true;
                                    }
                                catch(Exception e)
                                    {
                                        oLog.Escribir("SalvarFondoDePantallaEnFichero g");
                                        sUltimoError = e.toString();
                                    }
                                oLog.Escribir("SalvarFondoDePantallaEnFichero i");
                            }
                    }
                return rc;
            } // End SalvarFondoDePantallaEnFichero

        // Crear directorios
        public static boolean CrearDirectorio(String sPath)
            {
                File file = new File(sPath);
                // exists() is also true when sPath names a plain file, so the result is true then
                // as well. mkdirs creates any missing parent folders and returns false when
                // creation fails.
                if (file.exists() || file.mkdirs())  return true;
                else return false;
            } // End CrearDirectorio

        // Get the bitmap of a drawable, or null if it is not a BitmapDrawable
        private Bitmap PasarDeDrawableABitmap(Drawable d)
            {
                // Returns the bitmap held by the drawable, not a copy drawn from it, so other
                // drawable types are not rendered.
                Bitmap bitmap;
                try
                    {
                        oLog.Escribir("PasarDeDrawableABitmap 1");
                        // The cast throws ClassCastException for any other Drawable type, and a
                        // null d makes getBitmap throw NullPointerException. Both land in the
                        // catch, so the caller only ever sees null.
                        BitmapDrawable bmd = (BitmapDrawable) d;
                        oLog.Escribir("PasarDeDrawableABitmap 2");
                        bitmap = bmd.getBitmap();
                        oLog.Escribir("PasarDeDrawableABitmap 3");
                    }
                catch (Exception e)
                    {
                        oLog.Escribir("PasarDeDrawableABitmap = " + e.toString());
                        bitmap = null;
                    }
                return bitmap;
            } // End private Bitmap PasarDeDrawableABitmap(Drawable d)

        // Is bluetooth on?
        private boolean BluetoothActivado()
            {
                // getDefaultAdapter returns null on a device without Bluetooth, which counts as
                // off here.
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if ( btAdapter == null || btAdapter.isEnabled() == false )
                    {
                        return false;
                    }
                else return true;
            }

        // Obtener el país de la SIM (código ISO)
        private String ObtenerPais()
            {
                TelephonyManager manager = (TelephonyManager) Contexto.getSystemService(Context.TELEPHONY_SERVICE);
                // getSimCountryIso gives a two-letter ISO 3166-1 code in lower case, and
                // ObtenerPrefijoInternacionalDePais compares without regard to case, so its result
                // can be passed straight in.
                return manager.getSimCountryIso();
            }

        // Prefijo telefónico internacional a partir del código ISO 3166 del país; 0 si no se conoce
        int ObtenerPrefijoInternacionalDePais(String sPais)
            {
                // Starting at 0 makes any unknown code return 0. A null sPais throws
                // NullPointerException at the first comparison.
                int nPrefijo = 0;
                // Codes are matched ignoring case, so es and ES both give 34, and the chain stops
                // at the first match. Several codes share a prefix, so the mapping cannot be
                // reversed to one country: CA, PR and US give 1; GB and IM give 44; RU and KZ give
                // 7; IT and VA give 39; AU, CX and CC give 61.
                if      (sPais.equalsIgnoreCase("AF")) nPrefijo = 93;
                else if (sPais.equalsIgnoreCase("AL")) nPrefijo = 355;
                else if (sPais.equalsIgnoreCase("DZ")) nPrefijo = 213;
                else if (sPais.equalsIgnoreCase("AD")) nPrefijo = 376;
                else if (sPais.equalsIgnoreCase("AO")) nPrefijo = 244;
                else if (sPais.equalsIgnoreCase("AQ")) nPrefijo = 672;
                else if (sPais.equalsIgnoreCase("AR")) nPrefijo = 54;
                else if (sPais.equalsIgnoreCase("AM")) nPrefijo = 374;
                else if (sPais.equalsIgnoreCase("AW")) nPrefijo = 297;
                else if (sPais.equalsIgnoreCase("AU")) nPrefijo = 61;
                else if (sPais.equalsIgnoreCase("AT")) nPrefijo = 43;
                else if (sPais.equalsIgnoreCase("AZ")) nPrefijo = 994;
                else if (sPais.equalsIgnoreCase("BH")) nPrefijo = 973;
                else if (sPais.equalsIgnoreCase("BD")) nPrefijo = 880;
                else if (sPais.equalsIgnoreCase("BY")) nPrefijo = 375;
                else if (sPais.equalsIgnoreCase("BE")) nPrefijo = 32;
                else if (sPais.equalsIgnoreCase("BZ")) nPrefijo = 501;
                else if (sPais.equalsIgnoreCase("BJ")) nPrefijo = 229;
                else if (sPais.equalsIgnoreCase("BT")) nPrefijo = 975;
                else if (sPais.equalsIgnoreCase("BO")) nPrefijo = 591;
                else if (sPais.equalsIgnoreCase("BA")) nPrefijo = 387;
                else if (sPais.equalsIgnoreCase("BW")) nPrefijo = 267;
                else if (sPais.equalsIgnoreCase("BR")) nPrefijo = 55;
                else if (sPais.equalsIgnoreCase("BN")) nPrefijo = 673;
                else if (sPais.equalsIgnoreCase("BG")) nPrefijo = 359;
                else if (sPais.equalsIgnoreCase("BF")) nPrefijo = 226;
                else if (sPais.equalsIgnoreCase("MM")) nPrefijo = 95;
                else if (sPais.equalsIgnoreCase("BI")) nPrefijo = 257;
                else if (sPais.equalsIgnoreCase("KH")) nPrefijo = 855;
                else if (sPais.equalsIgnoreCase("CM")) nPrefijo = 237;
                else if (sPais.equalsIgnoreCase("CA")) nPrefijo = 1;
                else if (sPais.equalsIgnoreCase("CV")) nPrefijo = 238;
                else if (sPais.equalsIgnoreCase("CF")) nPrefijo = 236;
                else if (sPais.equalsIgnoreCase("TD")) nPrefijo = 235;
                else if (sPais.equalsIgnoreCase("CL")) nPrefijo = 56;
                else if (sPais.equalsIgnoreCase("CN")) nPrefijo = 86;
                else if (sPais.equalsIgnoreCase("CX")) nPrefijo = 61;
                else if (sPais.equalsIgnoreCase("CC")) nPrefijo = 61;
                else if (sPais.equalsIgnoreCase("CO")) nPrefijo = 57;
                else if (sPais.equalsIgnoreCase("KM")) nPrefijo = 269;
                else if (sPais.equalsIgnoreCase("CG")) nPrefijo = 242;
                else if (sPais.equalsIgnoreCase("CD")) nPrefijo = 243;
                else if (sPais.equalsIgnoreCase("CK")) nPrefijo = 682;
                else if (sPais.equalsIgnoreCase("CR")) nPrefijo = 506;
                else if (sPais.equalsIgnoreCase("HR")) nPrefijo = 385;
                else if (sPais.equalsIgnoreCase("CU")) nPrefijo = 53;
                else if (sPais.equalsIgnoreCase("CY")) nPrefijo = 357;
                else if (sPais.equalsIgnoreCase("CZ")) nPrefijo = 420;
                else if (sPais.equalsIgnoreCase("DK")) nPrefijo = 45;
                else if (sPais.equalsIgnoreCase("DJ")) nPrefijo = 253;
                else if (sPais.equalsIgnoreCase("TL")) nPrefijo = 670;
                else if (sPais.equalsIgnoreCase("EC")) nPrefijo = 593;
                else if (sPais.equalsIgnoreCase("EG")) nPrefijo = 20;
                else if (sPais.equalsIgnoreCase("SV")) nPrefijo = 503;
                else if (sPais.equalsIgnoreCase("GQ")) nPrefijo = 240;
                else if (sPais.equalsIgnoreCase("ER")) nPrefijo = 291;
                else if (sPais.equalsIgnoreCase("EE")) nPrefijo = 372;
                else if (sPais.equalsIgnoreCase("ET")) nPrefijo = 251;
                else if (sPais.equalsIgnoreCase("FK")) nPrefijo = 500;
                else if (sPais.equalsIgnoreCase("FO")) nPrefijo = 298;
                else if (sPais.equalsIgnoreCase("FJ")) nPrefijo = 679;
                else if (sPais.equalsIgnoreCase("FI")) nPrefijo = 358;
                else if (sPais.equalsIgnoreCase("FR")) nPrefijo = 33;
                else if (sPais.equalsIgnoreCase("PF")) nPrefijo = 689;
                else if (sPais.equalsIgnoreCase("GA")) nPrefijo = 241;
                else if (sPais.equalsIgnoreCase("GM")) nPrefijo = 220;
                else if (sPais.equalsIgnoreCase("GE")) nPrefijo = 995;
                else if (sPais.equalsIgnoreCase("DE")) nPrefijo = 49;
                else if (sPais.equalsIgnoreCase("GH")) nPrefijo = 233;
                else if (sPais.equalsIgnoreCase("GI")) nPrefijo = 350;
                else if (sPais.equalsIgnoreCase("GR")) nPrefijo = 30;
                else if (sPais.equalsIgnoreCase("GL")) nPrefijo = 299;
                else if (sPais.equalsIgnoreCase("GT")) nPrefijo = 502;
                else if (sPais.equalsIgnoreCase("GN")) nPrefijo = 224;
                else if (sPais.equalsIgnoreCase("GW")) nPrefijo = 245;
                else if (sPais.equalsIgnoreCase("GY")) nPrefijo = 592;
                else if (sPais.equalsIgnoreCase("HT")) nPrefijo = 509;
                else if (sPais.equalsIgnoreCase("HN")) nPrefijo = 504;
                else if (sPais.equalsIgnoreCase("HK")) nPrefijo = 852;
                else if (sPais.equalsIgnoreCase("HU")) nPrefijo = 36;
                else if (sPais.equalsIgnoreCase("IN")) nPrefijo = 91;
                else if (sPais.equalsIgnoreCase("ID")) nPrefijo = 62;
                else if (sPais.equalsIgnoreCase("IR")) nPrefijo = 98;
                else if (sPais.equalsIgnoreCase("IQ")) nPrefijo = 964;
                else if (sPais.equalsIgnoreCase("IE")) nPrefijo = 353;
                else if (sPais.equalsIgnoreCase("IM")) nPrefijo = 44;
                else if (sPais.equalsIgnoreCase("IL")) nPrefijo = 972;
                else if (sPais.equalsIgnoreCase("IT")) nPrefijo = 39;
                else if (sPais.equalsIgnoreCase("CI")) nPrefijo = 225;
                else if (sPais.equalsIgnoreCase("JP")) nPrefijo = 81;
                else if (sPais.equalsIgnoreCase("JO")) nPrefijo = 962;
                else if (sPais.equalsIgnoreCase("KZ")) nPrefijo = 7;
                else if (sPais.equalsIgnoreCase("KE")) nPrefijo = 254;
                else if (sPais.equalsIgnoreCase("KI")) nPrefijo = 686;
                else if (sPais.equalsIgnoreCase("KW")) nPrefijo = 965;
                else if (sPais.equalsIgnoreCase("KG")) nPrefijo = 996;
                else if (sPais.equalsIgnoreCase("LA")) nPrefijo = 856;
                else if (sPais.equalsIgnoreCase("LV")) nPrefijo = 371;
                else if (sPais.equalsIgnoreCase("LB")) nPrefijo = 961;
                else if (sPais.equalsIgnoreCase("LS")) nPrefijo = 266;
                else if (sPais.equalsIgnoreCase("LR")) nPrefijo = 231;
                else if (sPais.equalsIgnoreCase("LY")) nPrefijo = 218;
                else if (sPais.equalsIgnoreCase("LI")) nPrefijo = 423;
                else if (sPais.equalsIgnoreCase("LT")) nPrefijo = 370;
                else if (sPais.equalsIgnoreCase("LU")) nPrefijo = 352;
                else if (sPais.equalsIgnoreCase("MO")) nPrefijo = 853;
                else if (sPais.equalsIgnoreCase("MK")) nPrefijo = 389;
                else if (sPais.equalsIgnoreCase("MG")) nPrefijo = 261;
                else if (sPais.equalsIgnoreCase("MW")) nPrefijo = 265;
                else if (sPais.equalsIgnoreCase("MY")) nPrefijo = 60;
                else if (sPais.equalsIgnoreCase("MV")) nPrefijo = 960;
                else if (sPais.equalsIgnoreCase("ML")) nPrefijo = 223;
                else if (sPais.equalsIgnoreCase("MT")) nPrefijo = 356;
                else if (sPais.equalsIgnoreCase("MH")) nPrefijo = 692;
                else if (sPais.equalsIgnoreCase("MR")) nPrefijo = 222;
                else if (sPais.equalsIgnoreCase("MU")) nPrefijo = 230;
                else if (sPais.equalsIgnoreCase("YT")) nPrefijo = 262;
                else if (sPais.equalsIgnoreCase("MX")) nPrefijo = 52;
                else if (sPais.equalsIgnoreCase("FM")) nPrefijo = 691;
                else if (sPais.equalsIgnoreCase("MD")) nPrefijo = 373;
                else if (sPais.equalsIgnoreCase("MC")) nPrefijo = 377;
                else if (sPais.equalsIgnoreCase("MN")) nPrefijo = 976;
                else if (sPais.equalsIgnoreCase("ME")) nPrefijo = 382;
                else if (sPais.equalsIgnoreCase("MA")) nPrefijo = 212;
                else if (sPais.equalsIgnoreCase("MZ")) nPrefijo = 258;
                else if (sPais.equalsIgnoreCase("NA")) nPrefijo = 264;
                else if (sPais.equalsIgnoreCase("NR")) nPrefijo = 674;
                else if (sPais.equalsIgnoreCase("NP")) nPrefijo = 977;
                else if (sPais.equalsIgnoreCase("NL")) nPrefijo = 31;
                else if (sPais.equalsIgnoreCase("AN")) nPrefijo = 599;
                else if (sPais.equalsIgnoreCase("NC")) nPrefijo = 687;
                else if (sPais.equalsIgnoreCase("NZ")) nPrefijo = 64;
                else if (sPais.equalsIgnoreCase("NI")) nPrefijo = 505;
                else if (sPais.equalsIgnoreCase("NE")) nPrefijo = 227;
                else if (sPais.equalsIgnoreCase("NG")) nPrefijo = 234;
                else if (sPais.equalsIgnoreCase("NU")) nPrefijo = 683;
                else if (sPais.equalsIgnoreCase("KP")) nPrefijo = 850;
                else if (sPais.equalsIgnoreCase("NO")) nPrefijo = 47;
                else if (sPais.equalsIgnoreCase("OM")) nPrefijo = 968;
                else if (sPais.equalsIgnoreCase("PK")) nPrefijo = 92;
                else if (sPais.equalsIgnoreCase("PW")) nPrefijo = 680;
                else if (sPais.equalsIgnoreCase("PA")) nPrefijo = 507;
                else if (sPais.equalsIgnoreCase("PG")) nPrefijo = 675;
                else if (sPais.equalsIgnoreCase("PY")) nPrefijo = 595;
                else if (sPais.equalsIgnoreCase("PE")) nPrefijo = 51;
                else if (sPais.equalsIgnoreCase("PH")) nPrefijo = 63;
                else if (sPais.equalsIgnoreCase("PN")) nPrefijo = 870;
                else if (sPais.equalsIgnoreCase("PL")) nPrefijo = 48;
                else if (sPais.equalsIgnoreCase("PT")) nPrefijo = 351;
                else if (sPais.equalsIgnoreCase("PR")) nPrefijo = 1;
                else if (sPais.equalsIgnoreCase("QA")) nPrefijo = 974;
                else if (sPais.equalsIgnoreCase("RO")) nPrefijo = 40;
                else if (sPais.equalsIgnoreCase("RU")) nPrefijo = 7;
                else if (sPais.equalsIgnoreCase("RW")) nPrefijo = 250;
                else if (sPais.equalsIgnoreCase("BL")) nPrefijo = 590;
                else if (sPais.equalsIgnoreCase("WS")) nPrefijo = 685;
                else if (sPais.equalsIgnoreCase("SM")) nPrefijo = 378;
                else if (sPais.equalsIgnoreCase("ST")) nPrefijo = 239;
                else if (sPais.equalsIgnoreCase("SA")) nPrefijo = 966;
                else if (sPais.equalsIgnoreCase("SN")) nPrefijo = 221;
                else if (sPais.equalsIgnoreCase("RS")) nPrefijo = 381;
                else if (sPais.equalsIgnoreCase("SC")) nPrefijo = 248;
                else if (sPais.equalsIgnoreCase("SL")) nPrefijo = 232;
                else if (sPais.equalsIgnoreCase("SG")) nPrefijo = 65;
                else if (sPais.equalsIgnoreCase("SK")) nPrefijo = 421;
                else if (sPais.equalsIgnoreCase("SI")) nPrefijo = 386;
                else if (sPais.equalsIgnoreCase("SB")) nPrefijo = 677;
                else if (sPais.equalsIgnoreCase("SO")) nPrefijo = 252;
                else if (sPais.equalsIgnoreCase("ZA")) nPrefijo = 27;
                else if (sPais.equalsIgnoreCase("KR")) nPrefijo = 82;
                else if (sPais.equalsIgnoreCase("ES")) nPrefijo = 34;
                else if (sPais.equalsIgnoreCase("LK")) nPrefijo = 94;
                else if (sPais.equalsIgnoreCase("SH")) nPrefijo = 290;
                else if (sPais.equalsIgnoreCase("PM")) nPrefijo = 508;
                else if (sPais.equalsIgnoreCase("SD")) nPrefijo = 249;
                else if (sPais.equalsIgnoreCase("SR")) nPrefijo = 597;
                else if (sPais.equalsIgnoreCase("SZ")) nPrefijo = 268;
                else if (sPais.equalsIgnoreCase("SE")) nPrefijo = 46;
                else if (sPais.equalsIgnoreCase("CH")) nPrefijo = 41;
                else if (sPais.equalsIgnoreCase("SY")) nPrefijo = 963;
                else if (sPais.equalsIgnoreCase("TW")) nPrefijo = 886;
                else if (sPais.equalsIgnoreCase("TJ")) nPrefijo = 992;
                else if (sPais.equalsIgnoreCase("TZ")) nPrefijo = 255;
                else if (sPais.equalsIgnoreCase("TH")) nPrefijo = 66;
                else if (sPais.equalsIgnoreCase("TG")) nPrefijo = 228;
                else if (sPais.equalsIgnoreCase("TK")) nPrefijo = 690;
                else if (sPais.equalsIgnoreCase("TO")) nPrefijo = 676;
                else if (sPais.equalsIgnoreCase("TN")) nPrefijo = 216;
                else if (sPais.equalsIgnoreCase("TR")) nPrefijo = 90;
                else if (sPais.equalsIgnoreCase("TM")) nPrefijo = 993;
                else if (sPais.equalsIgnoreCase("TV")) nPrefijo = 688;
                else if (sPais.equalsIgnoreCase("AE")) nPrefijo = 971;
                else if (sPais.equalsIgnoreCase("UG")) nPrefijo = 256;
                else if (sPais.equalsIgnoreCase("GB")) nPrefijo = 44;
                else if (sPais.equalsIgnoreCase("UA")) nPrefijo = 380;
                else if (sPais.equalsIgnoreCase("UY")) nPrefijo = 598;
                else if (sPais.equalsIgnoreCase("US")) nPrefijo = 1;
                else if (sPais.equalsIgnoreCase("UZ")) nPrefijo = 998;
                else if (sPais.equalsIgnoreCase("VU")) nPrefijo = 678;
                else if (sPais.equalsIgnoreCase("VA")) nPrefijo = 39;
                else if (sPais.equalsIgnoreCase("VE")) nPrefijo = 58;
                else if (sPais.equalsIgnoreCase("VN")) nPrefijo = 84;
                else if (sPais.equalsIgnoreCase("WF")) nPrefijo = 681;
                else if (sPais.equalsIgnoreCase("YE")) nPrefijo = 967;
                else if (sPais.equalsIgnoreCase("ZM")) nPrefijo = 260;
                else if (sPais.equalsIgnoreCase("ZW")) nPrefijo = 263;
                // The prefix is returned as a plain number, with no leading plus sign or zeros.
                return nPrefijo;
            } // End ObtenerPrefijoInternacionalDePais

        // Convertir un valor DP a PIXELES usando la densidad de la pantalla
        private int ConvertirDPenPX(int dp)
            {
                int px;
                DisplayMetrics displayMetrics = Contexto.getResources().getDisplayMetrics();
                // Adding 0.5 before the cast rounds to the nearest pixel for positive values. For
                // 12 dp at density 2.625, 31.5 + 0.5 is 32.0, which casts to 32, where plain
                // truncation would give 31.
                px = (int)(dp * displayMetrics.density + 0.5);
                return px;
            }

        // Read one field from preferences, Integer.MIN_VALUE on error
        private int ObtenerValorDePreferencias(SQLiteDatabase db, String sCampo)
            {
                // Takes the SQLiteDatabase as a parameter rather than using the field.
                // Integer.MIN_VALUE signals any failure: the SELECT throws for an unknown column,
                // and getInt throws when there is no iKey 1 row because moveToFirst returned
                // false. A NULL stored value reads back as 0.
                int i = Integer.MIN_VALUE;
                try
                    {
                        // sCampo is pasted into the SQL text and used again to locate the column
                        // in the cursor, so it must be a plain column name.
                        Cursor c = db.rawQuery("SELECT " + sCampo + " FROM tbPreferencias WHERE iKey=1", null );
                        c.moveToFirst();
                        i = c.getInt(c.getColumnIndex(sCampo));
                        c.close();
                    }
                catch (Exception e) {i=Integer.MIN_VALUE;}
                return i;
            }

        // Rename a directory
        public boolean RenombrarDirectorio(File OldFolder , File NewFolder)
            {
                // renameTo reports failure by returning false rather than throwing, so callers
                // must check the result.
                return OldFolder.renameTo(NewFolder);
            }

    } // End of class clsBaseDeDatos
