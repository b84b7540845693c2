package ixvalio.mega.icon.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indicador de página (R.id.page_indicator de layout_principal): un punto por página del
 * ViewPager, con el de la página actual encendido. Escucha al ViewPager y pasa sus cambios de
 * página al listener que se le da con setOnPageChangeListener.
 * La visibilidad la decide clsPrincipal.
 */
public class clsIndicadorDePagina extends View implements ViewPager.OnPageChangeListener
{
	private ViewPager oViewPager;
	private ViewPager.OnPageChangeListener oListener;

	int iNumeroDePaginas = 0;
	int iPaginaActual = 0;

	private float fRadio;
	private float fSeparacion;
	private Paint oPaintEncendido;
	private Paint oPaintApagado;
	private Paint oPaintBorde;

	public clsIndicadorDePagina(Context context)
	{
		super(context);
		Inicializar();
	}

	public clsIndicadorDePagina(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Inicializar();
	}

	private void Inicializar()
	{
		float fDensidad = getResources().getDisplayMetrics().density;
		fRadio = 4 * fDensidad;
		fSeparacion = 10 * fDensidad;

		oPaintEncendido = new Paint(Paint.ANTI_ALIAS_FLAG);
		oPaintEncendido.setStyle(Paint.Style.FILL);
		oPaintEncendido.setColor(0xFFFFFFFF);

		oPaintApagado = new Paint(Paint.ANTI_ALIAS_FLAG);
		oPaintApagado.setStyle(Paint.Style.FILL);
		oPaintApagado.setColor(0x66FFFFFF);

		// borde oscuro para que los puntos se vean también sobre fondos claros
		oPaintBorde = new Paint(Paint.ANTI_ALIAS_FLAG);
		oPaintBorde.setStyle(Paint.Style.STROKE);
		oPaintBorde.setStrokeWidth(fDensidad);
		oPaintBorde.setColor(0x99000000);
	}

	/**
	 * clsPrincipal la llama en cada RecargarPaginas con el mismo ViewPager (y un adaptador nuevo):
	 * se quita antes como listener para no acumularse.
	 */
	public void setViewPager(ViewPager vp)
	{
		if (oViewPager != null) {
			oViewPager.removeOnPageChangeListener(this);
		}
		oViewPager = vp;
		oViewPager.addOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	/**
	 * Vuelve a leer del adaptador el número de páginas y la página actual.
	 */
	public void notifyDataSetChanged()
	{
		// Reset first, so with no ViewPager or no adapter the count stays 0 and onDraw draws
		// nothing.
		iNumeroDePaginas = 0;
		iPaginaActual = 0;
		if (oViewPager != null && oViewPager.getAdapter() != null) {
			iNumeroDePaginas = oViewPager.getAdapter().getCount();
			iPaginaActual = oViewPager.getCurrentItem();
		}
		// The measured width depends on the page count, so a new layout is needed, not just a
		// redraw.
		requestLayout();
		invalidate();
	}

	/**
	 * Sustituye al listener anterior: solo hay uno.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
		oListener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		if (oListener != null) {
			oListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position)
	{
		// Only a page selection moves the lit dot; scroll events are just passed on.
		iPaginaActual = position;
		invalidate();
		if (oListener != null) {
			oListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		if (oListener != null) {
			oListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int iAnchoPuntos = 0;
		if (iNumeroDePaginas > 0) {
			// Width of all dots plus the border's stroke width, since a stroke centred on the
			// circle adds half its width on each outer side. Example at density 1 with 3 pages:
			// 3*8 + 2*10 + 1 = 45 px.
			iAnchoPuntos = (int) Math.ceil(iNumeroDePaginas * 2 * fRadio + (iNumeroDePaginas - 1) * fSeparacion + oPaintBorde.getStrokeWidth());
		}
		int iAncho = getPaddingLeft() + iAnchoPuntos + getPaddingRight();
		// Height is one dot's diameter plus the stroke, so at density 1 it is 9 px plus padding.
		int iAlto = getPaddingTop() + (int) Math.ceil(2 * fRadio + oPaintBorde.getStrokeWidth()) + getPaddingBottom();

		setMeasuredDimension(resolveSize(iAncho, widthMeasureSpec), resolveSize(iAlto, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (iNumeroDePaginas <= 0) {
			return;
		}

		// los puntos quedan centrados en el espacio disponible
		float fAnchoPuntos = iNumeroDePaginas * 2 * fRadio + (iNumeroDePaginas - 1) * fSeparacion;
		float fAnchoDisponible = getWidth() - getPaddingLeft() - getPaddingRight();
		float fAltoDisponible = getHeight() - getPaddingTop() - getPaddingBottom();
		// fX is the centre of the first dot, hence the extra fRadio after the centring offset.
		float fX = getPaddingLeft() + (fAnchoDisponible - fAnchoPuntos) / 2 + fRadio;
		float fY = getPaddingTop() + fAltoDisponible / 2;

		for (int i = 0; i < iNumeroDePaginas; i++) {
			// If iPaginaActual is not below iNumeroDePaginas, no dot is lit.
			canvas.drawCircle(fX, fY, fRadio, i == iPaginaActual ? oPaintEncendido : oPaintApagado);
			// The border is drawn after the fill so it stays on top of it.
			canvas.drawCircle(fX, fY, fRadio, oPaintBorde);
			fX += 2 * fRadio + fSeparacion;
		}
	}
}
