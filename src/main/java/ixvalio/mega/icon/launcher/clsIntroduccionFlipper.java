/*
 * Shows a swipeable introduction: onCreate fills a ViewFlipper with five picture pages chosen by
 * the device language, then appends a scrollable final page built in code with a continue label, a
 * mail row, a video row and, when enabled, an expandable licence text. Navigation comes from
 * flings, read by a GestureDetector fed by both the flipper's touch listener and
 * dispatchTouchEvent, and from taps on the row of page dots, which MostrarIndicadoresDePagina
 * rebuilds after each page change. The three public static flags must be set before the activity
 * is created or exits, because they are read during onCreate, onBackPressed and Salir. Leaving
 * through Salir stores a shared preference flag and can start clsPrincipal again.
 */
package ixvalio.mega.icon.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.Locale;

public class clsIntroduccionFlipper extends Activity {

    /**
     * Row of page dots, emptied and refilled from the flipper's current position by
     * MostrarIndicadoresDePagina so that it shows one dot per flipper child.
     */
    private LinearLayout llIndicadorDePagina;
    /**
     * The activity itself, kept so that listeners and the inner gesture class can load slide
     * animations.
     */
    private Context mContext;
    /**
     * Holds the pages in display order; its child indices are the tags stored on the dots and the
     * positions compared in onBackPressed.
     */
    private ViewFlipper oViewFlipper;
    /**
     * One shared fade from full to 10% opacity, started on each tapped control of the final page
     * as click feedback.
     */
    private AlphaAnimation oAlphaAnimationClick = new AlphaAnimation(1.0f, 0.10f);

    // Static Fields.
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * Fling limits used by clsSwipeGestureDetector: the horizontal travel must exceed
     * SWIPE_MIN_DISTANCE pixels, and the horizontal speed must exceed this many pixels per second.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * When true, Salir also starts clsPrincipal again before finishing; because the field is
     * static, a value set by other code stays in force for later instances of this activity in the
     * same process.
     */
    public static boolean bReiniciarAlTerminar = false;
    /**
     * When true, Back exits only from the last page; when false, Back exits from any page.
     */
    public static boolean bBotonAtrasSoloEnPantallaFinal = true;
    /**
     * Read only while CrearUltimaVentana builds the final page, so changing it after onCreate does
     * not change the current screen.
     */
    public static boolean bMostrarEulaEnUltimaPantalla = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, because both the flipper and the dot row
        // come from this layout.
        setContentView(R.layout.layout_mostrar_intro_ayuda);
        mContext = this;

        oViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        llIndicadorDePagina = (LinearLayout) findViewById(R.id.llIndicadorDePagina);
        // Returning true claims each touch on the flipper, so the gesture detector sees the whole
        // down, move and up sequence that a fling needs.
        oViewFlipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                oGestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // Clears any children declared in the layout, so the flipper holds only the pages added
        // below, in order, with the built final page last.
        oViewFlipper.removeAllViews();
        Locale oLocale = Locale.getDefault();
        // Any language code starting with "es" gets the Spanish pictures; every other locale gets
        // the English set.
        if (oLocale.getLanguage().startsWith("es")) {
            CargarImagenDeVentana(R.drawable.intro_es_1);
            CargarImagenDeVentana(R.drawable.intro_es_2);
            CargarImagenDeVentana(R.drawable.intro_es_3);
            CargarImagenDeVentana(R.drawable.intro_es_4);
            CargarImagenDeVentana(R.drawable.intro_es_5);
        } else {
            CargarImagenDeVentana(R.drawable.intro_en_1);
            CargarImagenDeVentana(R.drawable.intro_en_2);
            CargarImagenDeVentana(R.drawable.intro_en_3);
            CargarImagenDeVentana(R.drawable.intro_en_4);
            CargarImagenDeVentana(R.drawable.intro_en_5);
        }
        // The final page is added last, so it is the child at index getChildCount() - 1, which
        // onBackPressed treats as the exit page.
        ScrollView oScrollView = CrearUltimaVentana();
        if (oScrollView != null) {
            oViewFlipper.addView(oScrollView);
        }

        // Runs after all pages are added because the dot count comes from the flipper's child
        // count; at start child 0 is displayed, so the first dot is the highlighted one.
        MostrarIndicadoresDePagina();
    }

    /**
     * Single-attempt loader: it decodes the picture at 500 by 500 and, on failure, logs and shows
     * clsGlobal.sError and adds no page.
     */
    void CargarImagenDeVentana_Ori(int iDrawableResource) {
        clsGlobal.GuardarLog("CargarImagenDeVentana 1");
        // Create a new ImageView
        ImageView oImageView = new ImageView(this);

        // load the origial BitMap (500 x 500 pixels)
        int iLado = 500;
        Bitmap bitmap = clsGlobal.DecodificarRecurso(this, iDrawableResource, iLado,iLado);
        if (bitmap == null) {
            clsGlobal.GuardarLog(clsGlobal.sError);
            MostrarToast(clsGlobal.sError);
        } else {
            oImageView.setImageBitmap(bitmap);
            // Add it to the ViewFlipper
            oViewFlipper.addView(oImageView);
            clsGlobal.GuardarLog("CargarImagenDeVentana fin");
        }
    }

    /**
     * Adds one picture page and retries at smaller decode sizes. The side goes 500, 400, 300, 200,
     * 100, and the loop stops at the first bitmap that decodes, or after 100, when the next value,
     * 0, fails the iLado > 1 test. Each failed size logs and toasts clsGlobal.sError. If all five
     * fail, no page is added, so the flipper and the dot row each have one page fewer.
     */
    void CargarImagenDeVentana(int iDrawableResource) {
        clsGlobal.GuardarLog("CargarImagenDeVentana 1");
        // Create a new ImageView
        ImageView oImageView = new ImageView(this);

        // Try decreasing sizes until the bitmap can be decoded
        for (int iLado = 500; iLado > 1; iLado = iLado-100) {
            Bitmap bitmap = clsGlobal.DecodificarRecurso(this, iDrawableResource, iLado,iLado);
            if (bitmap != null) {
                oImageView.setImageBitmap(bitmap);
                // Add it to the ViewFlipper
                oViewFlipper.addView(oImageView);
                break;
            } else {
                clsGlobal.GuardarLog("iLado=" + iLado + ": " + clsGlobal.sError);
                MostrarToast(clsGlobal.sError);
            }
        }
        clsGlobal.GuardarLog("CargarImagenDeVentana fin");
    }

    /**
     * Builds the final page as a ScrollView around a vertical column: logo, a right-aligned
     * continue label that calls Salir, an explanatory text, a mail row, a video row and the
     * optional licence text. Whole rows carry the click listener, so tapping either the icon or
     * the text of a row starts the same action.
     */
    ScrollView CrearUltimaVentana() {
        ScrollView oScrollView = new ScrollView(this);
        LinearLayout.LayoutParams oLinearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        oScrollView.setLayoutParams(oLinearLayoutParams);

        LinearLayout llUltimaVentana = new LinearLayout(this);
        oLinearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llUltimaVentana.setLayoutParams(oLinearLayoutParams);
        llUltimaVentana.setOrientation(LinearLayout.VERTICAL);
        llUltimaVentana.setGravity(Gravity.CENTER_HORIZONTAL);
        llUltimaVentana.setPadding(ConvertirDPenPX(5), ConvertirDPenPX(5), ConvertirDPenPX(5), ConvertirDPenPX(5));
        oScrollView.addView(llUltimaVentana);


        ImageView oImageView = new ImageView(this);
        oImageView.setImageResource(R.drawable.mega_icon_launcher);
        oLinearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        oImageView.setLayoutParams(oLinearLayoutParams);
        oImageView.setPadding(0, 0, 0, 0);
        llUltimaVentana.addView(oImageView);

        LinearLayout llSalir = new LinearLayout(this);
        oLinearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llSalir.setLayoutParams(oLinearLayoutParams);
        llSalir.setOrientation(LinearLayout.VERTICAL);
        llSalir.setGravity(Gravity.RIGHT);
        llSalir.setPadding(ConvertirDPenPX(5), ConvertirDPenPX(5), ConvertirDPenPX(5), ConvertirDPenPX(5));
        llUltimaVentana.addView(llSalir);

        TextView lblSalir = new TextView(this);
        lblSalir.setText(getString(R.string.Global_Continuar));
        oLinearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lblSalir.setLayoutParams(oLinearLayoutParams);

        // Light text shadow of radius 5, offset 1 pixel right and down; every text on this page
        // uses the same shadow.
        lblSalir.setShadowLayer(5, 1, 1, Color.parseColor("#fdfcfc"));
        lblSalir.setBackgroundResource(R.drawable.borde_redondeado_aprendizaje_loentiendo);
        lblSalir.setTextColor(Color.WHITE);
        lblSalir.setPadding(ConvertirDPenPX(20), ConvertirDPenPX(20), ConvertirDPenPX(20), ConvertirDPenPX(20));
        lblSalir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(oAlphaAnimationClick);
                Salir();
            }
        });
        llSalir.addView(lblSalir);

        //Rellenamos el TextView
        TextView lblTexto = new TextView(this);
        lblTexto.setText(getString(R.string.SiHaySugerencias));
        lblTexto.setShadowLayer(5, 1, 1, Color.parseColor("#fdfcfc"));
        lblTexto.setPadding(ConvertirDPenPX(10), ConvertirDPenPX(20), ConvertirDPenPX(1), ConvertirDPenPX(10));
        llUltimaVentana.addView(lblTexto);

        ////////////////// Para enviar el mail

        LinearLayout oLinearLayout = new LinearLayout(this);
        oLinearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        oLinearLayout.setLayoutParams(oLinearLayoutParams);
        oLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        oLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
        oLinearLayout.setPadding(ConvertirDPenPX(5), ConvertirDPenPX(5), ConvertirDPenPX(5), ConvertirDPenPX(5));
        oLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(oAlphaAnimationClick);
                EnviarMailPidiendoAyuda();
            }
        });
        llUltimaVentana.addView(oLinearLayout);

        oImageView = new ImageView(this);
        oImageView.setImageResource(R.drawable.email);
        oLinearLayoutParams = new LinearLayout.LayoutParams(ConvertirDPenPX(50), ConvertirDPenPX(50));
        oImageView.setLayoutParams(oLinearLayoutParams);
        oImageView.setPadding(0, 0, ConvertirDPenPX(5), 0);
        oLinearLayout.addView(oImageView);

        //Rellenamos el TextView
        TextView oTextView = new TextView(this);
        oTextView.setText(getString(R.string.EscribirAMegaIconLauncher));
        oTextView.setGravity(Gravity.CENTER);
        oTextView.setShadowLayer(5, 1, 1, Color.parseColor("#fdfcfc"));
        oTextView.setPadding(ConvertirDPenPX(10), ConvertirDPenPX(10), ConvertirDPenPX(1), ConvertirDPenPX(15));
        oLinearLayout.addView(oTextView);


        ////////////////// Para mirar el video

        oLinearLayout = new LinearLayout(this);
        oLinearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        oLinearLayout.setLayoutParams(oLinearLayoutParams);
        oLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        oLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
        oLinearLayout.setPadding(ConvertirDPenPX(5), ConvertirDPenPX(5), ConvertirDPenPX(5), ConvertirDPenPX(5));
        oLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(oAlphaAnimationClick);
                AbrirAyuda();
            }
        });
        llUltimaVentana.addView(oLinearLayout);

        oImageView = new ImageView(this);
        oImageView.setImageResource(R.drawable.youtube);
        oLinearLayoutParams = new LinearLayout.LayoutParams(ConvertirDPenPX(50), ConvertirDPenPX(50));
        oImageView.setLayoutParams(oLinearLayoutParams);
        oImageView.setPadding(0, 0, ConvertirDPenPX(5), 0);
        oLinearLayout.addView(oImageView);

        //Rellenamos el TextView
        oTextView = new TextView(this);
        oTextView.setText(getString(R.string.MostrarAyuda));
        oTextView.setGravity(Gravity.CENTER);
        oTextView.setShadowLayer(5, 1, 1, Color.parseColor("#fdfcfc"));
        oTextView.setPadding(10, 10, 1, 15);
        oTextView.setPadding(ConvertirDPenPX(10), ConvertirDPenPX(10), ConvertirDPenPX(1), ConvertirDPenPX(15));

        oLinearLayout.addView(oTextView);

        ////////////////// Eula

        if (bMostrarEulaEnUltimaPantalla) {

            //Rellenamos el TextView
            oTextView = new TextView(this);
            oTextView.setText(getString(R.string.LeerEula));
            oTextView.setGravity(Gravity.LEFT);
            oTextView.setShadowLayer(5, 1, 1, Color.parseColor("#fdfcfc"));
            // The tag records whether the licence body is expanded; it starts false and the click
            // handler flips it.
            oTextView.setTag(false);
            oTextView.setPadding(10, 10, 1, 15);
            oTextView.setPadding(ConvertirDPenPX(10), ConvertirDPenPX(10), ConvertirDPenPX(1), ConvertirDPenPX(15));

            oTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(oAlphaAnimationClick);

                    TextView oTextView = (TextView)v;
                    // Each click toggles the tag. When collapsed, the text shows only the LeerEula
                    // heading; when expanded, it appends two line breaks and the Eula string below
                    // the heading.
                    boolean bMostrado = (Boolean) oTextView.getTag();

                    if (bMostrado) {
                        bMostrado = false;
                    } else {
                        bMostrado = true;
                    }
                    oTextView.setTag(bMostrado);

                    if (!bMostrado) {
                        oTextView.setText(getString(R.string.LeerEula));
                    } else {
                        oTextView.setText(getString(R.string.LeerEula) + "\n\n" + getString(R.string.Eula));
                    }

                }
            });

            llUltimaVentana.addView(oTextView);
        }

        return oScrollView;

    }

    /**
     * Rebuilds the dots from scratch: off dots for the children before the displayed one, a single
     * on dot for it, then off dots for the rest. With six children and child 2 displayed, the row
     * is off 0, off 1, on, off 3, off 4, off 5. Each off dot's tag is its child index, and the on
     * dot has no click handler.
     */
    void MostrarIndicadoresDePagina() {
        llIndicadorDePagina.removeAllViews();
        int i;
        for (i = 0; i < oViewFlipper.getDisplayedChild(); i = i + 1) {
            ImageView oImageView = new ImageView(this);
            oImageView.setImageResource(R.drawable.pageindicator_grisoscuro_off);
            oImageView.setTag(i);
            oImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onIndicadorDePagina((Integer) v.getTag());
                }
            });
            llIndicadorDePagina.addView(oImageView);
        }


        ImageView oImageView = new ImageView(this);
        oImageView.setImageResource(R.drawable.pageindicator_grisoscuro_on);
        llIndicadorDePagina.addView(oImageView);

        for (i = (oViewFlipper.getDisplayedChild() +1 ); i < oViewFlipper.getChildCount(); i = i + 1) {
            ImageView oImageView1 = new ImageView(this);
            oImageView1.setImageResource(R.drawable.pageindicator_grisoscuro_off);
            oImageView1.setTag(i);
            oImageView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onIndicadorDePagina((Integer) v.getTag());
                }
            });
            llIndicadorDePagina.addView(oImageView1);
        }
    }

    /**
     * Jumps straight to the tapped page. A higher target uses the left slide animations and a
     * lower one the right slide animations, which matches the fling directions.
     */
    void onIndicadorDePagina(int iIndicador) {
        int iPaginaActual = oViewFlipper.getDisplayedChild();
        if (iPaginaActual < iIndicador) {
            oViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
            oViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out));
        } else {
            oViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_in));
            oViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_out));
        }

        oViewFlipper.setDisplayedChild(iIndicador);

        // The dots are redrawn only when the incoming page's animation ends, so the highlight
        // moves after the slide has finished.
        oViewFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MostrarIndicadoresDePagina();
            }
        });

    }

    // defining the gesture detector
    private final GestureDetector oGestureDetector = new GestureDetector(
            new clsSwipeGestureDetector());

    /**
     * Runs the normal dispatch first, so children such as the final page's scroll view and
     * clickable rows still get each event. It then passes the same event to the gesture detector,
     * so flings are recognised even when a child consumes the touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return oGestureDetector.onTouchEvent(ev);
    }

    /**
     * With bBotonAtrasSoloEnPantallaFinal true, Back exits only on the child at index
     * getChildCount() - 1. With six pages that is index 5; any other page shows a short reminder
     * instead.
     */
    @Override
    public void onBackPressed() {
        if (!bBotonAtrasSoloEnPantallaFinal) {
            Salir();
        } else {
            if (oViewFlipper.getDisplayedChild() == (oViewFlipper.getChildCount() - 1)) {
                Salir();
            } else {
                MostrarToastCorto(getString(R.string.VerPantallasAntesDeSalir));
            }
        }
    }

    /**
     * Stores true under bSeHaMostradoIntroduccionDeAyuda before leaving, then restarts the app if
     * bReiniciarAlTerminar is set, and finishes this activity.
     */
    private void Salir() {
        clsGlobalSharedPreferences.GuardarValor(this,"bSeHaMostradoIntroduccionDeAyuda",true);

        if (bReiniciarAlTerminar) {
            ReiniciarApp();
        }

        finish();
    }

    /**
     * Finishes this activity and starts clsPrincipal with CLEAR_TOP and NEW_TASK; CLEAR_TOP brings
     * an existing instance forward and removes the activities above it. Any failure is logged and
     * shown in a toast rather than thrown.
     */
    private void ReiniciarApp() {
        clsGlobal.GuardarLog("Reiniciando...");
        finish();
        try {
            Intent intent = new Intent(this, clsPrincipal.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            clsGlobal.GuardarLog(e.toString());
            MostrarToast("ReiniciarApp: " + e.toString());
        }
    }

    /**
     * Sends a mail request through a chooser. The message/rfc822 type asks for apps that handle
     * mail, and the subject and body come from string resources. If the chooser cannot start, the
     * exception is logged and shown in a long toast.
     */
    private void EnviarMailPidiendoAyuda() {
        MostrarToastCorto(getString(R.string.Global_PorFavorEspere));
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"soporte@ayuda.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Ayuda));
            i.putExtra(Intent.EXTRA_TEXT, getString(R.string.SolicitarAyuda));
            startActivity(Intent.createChooser(i, getString(R.string.SeleccioneUnaAplicacion)));
        } catch (Exception ex) {
            clsGlobal.GuardarLog("Error openning eMail:\n" + ex.toString());
            MostrarToast("Error openning eMail:\n" + ex.toString());
        }
    }

    /**
     * Picks the Spanish or English video link with the same language test as onCreate and opens it
     * with ACTION_VIEW. If no app can open it, the exception is logged together with the link and
     * a help message is shown.
     */
    private void AbrirAyuda() {
        clsGlobal.GuardarLog("AbrirAyuda 1");
        String sLink;
        Locale oLocale = Locale.getDefault();
        if (oLocale.getLanguage().startsWith("es")) {
            sLink = "https://videos.example/ayuda_es";
        } else {
            sLink = "https://videos.example/help_en";
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sLink)));
        } catch (Exception ex) {
            clsGlobal.GuardarLog(ex.toString() + "\n" + sLink);
            MostrarToast(getString(R.string.AyudaYouTube));
        }
        clsGlobal.GuardarLog("AbrirAyuda fin");
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest value by adding 0.5
     * before truncating. For example, 5 dp at density 1.5 gives 7.5 + 0.5 = 8.0, so 8 px; at
     * density 2.625 it gives 13.125 + 0.5 = 13.625, so 13 px.
     */
    private int ConvertirDPenPX(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) ((dp * displayMetrics.density) + 0.5);
    }


    // Class for gesture detection.
    class clsSwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * A right-to-left fling shows the next page: start x minus end x must exceed 120, so a
         * fling from 400 to 250 gives 150 and qualifies. A left-to-right fling shows the previous
         * page. Each also needs |velocityX| above 200. ViewFlipper wraps, so going next from the
         * last page returns to the first. Here the dots are rebuilt at once rather than after the
         * animation. Any exception is logged and toasted, and false is returned when no fling
         * matched.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Set the required Animation type to ViewFlipper.
                    oViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
                    oViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out));
                    // Show the next Screen
                    oViewFlipper.showNext();
                    MostrarIndicadoresDePagina();
                    return true;
                }
                // left to right swipe
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Set the required Animation type to ViewFlipper.
                    oViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_in));
                    oViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_out));

                    // Show The Previous Screen
                    oViewFlipper.showPrevious();
                    MostrarIndicadoresDePagina();
                    return true;
                }
            } catch (Exception e) {
                clsGlobal.GuardarLog(e.toString());
                MostrarToast(e.toString());
            }
            return false;
        }
    }

    /**
     * Long, centred toast built on the application context, used for decoding and launch errors.
     */
    public void MostrarToast(String strMensaje) {
        Toast toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_LONG);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }

    /**
     * Short, centred variant for hints such as the Back reminder and the wait message.
     */
    public void MostrarToastCorto(String strMensaje) {
        Toast toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_SHORT);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }

}
