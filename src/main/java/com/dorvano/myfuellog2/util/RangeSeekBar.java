package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.core.content.ContextCompat;

/**
 * Horizontal bar with two thumbs that choose a sub-range between a minimum and a maximum. Dragging
 * a thumb moves its value in steps counted from the minimum (the maximum is also a stop), and the
 * lower thumb cannot pass the upper one. The listener hears only changes made by dragging: on every
 * move when notify-while-dragging is on, otherwise when the finger is lifted.
 * <p>
 * The values are times in milliseconds, as DialogPriceMarca uses them, and the text above each
 * thumb shows the month and year of its value.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T extends Number> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<T> bar, T minValue, T maxValue);
    }

    private static final int NESSUNO = 0;
    private static final int POLLICE_MIN = 1;
    private static final int POLLICE_MAX = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintTesto = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float raggioPollice;
    private final float altezzaLinea;
    private final float distanzaTesto;
    private final float margine;

    // The minimum as given: marks the range as set and gives the type of the values
    private T absoluteMinValue;
    private double minimo;
    private double massimo;
    private double passo;

    // Selected values, between minimo and massimo
    private double selezionatoMin;
    private double selezionatoMax;

    private int colore = Color.DKGRAY;
    private int coloreLinea = 0xFFBDBDBD;

    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;
    private int pollicePremuto = NESSUNO;

    public RangeSeekBar(Context context) {
        super(context);
        float densita = context.getResources().getDisplayMetrics().density;
        float scalaTesto = context.getResources().getDisplayMetrics().scaledDensity;
        raggioPollice = 10 * densita;
        altezzaLinea = 4 * densita;
        distanzaTesto = 6 * densita;
        margine = 8 * densita;
        paintTesto.setTextSize(12 * scalaTesto);
        paintTesto.setTextAlign(Paint.Align.CENTER);
        setFocusable(true);
    }

    /**
     * Sets the whole range and the step of the thumbs, and selects all of it.
     */
    public void setRangeValues(T minValue, T maxValue, T step) {
        absoluteMinValue = minValue;
        minimo = minValue.doubleValue();
        massimo = maxValue.doubleValue();
        passo = step.doubleValue();
        selezionatoMin = minimo;
        selezionatoMax = massimo;
        invalidate();
    }

    /**
     * Moves the lower thumb without notifying the listener. A value outside the range is brought
     * back inside it, and one above the upper thumb moves that too.
     */
    public void setSelectedMinValue(T value) {
        selezionatoMin = limita(value.doubleValue());
        if (selezionatoMin > selezionatoMax) selezionatoMax = selezionatoMin;
        invalidate();
    }

    /**
     * Moves the upper thumb without notifying the listener. A value outside the range is brought
     * back inside it, and one below the lower thumb moves that too.
     */
    public void setSelectedMaxValue(T value) {
        selezionatoMax = limita(value.doubleValue());
        if (selezionatoMax < selezionatoMin) selezionatoMin = selezionatoMax;
        invalidate();
    }

    /**
     * Colour of the text above the thumbs, also used for the thumbs and the selected part of the
     * bar.
     */
    public void setTextAboveThumbsColorResource(int resId) {
        colore = ContextCompat.getColor(getContext(), resId);
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int larghezza = (int) (200 * getResources().getDisplayMetrics().density);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            larghezza = MeasureSpec.getSize(widthMeasureSpec);
        }
        Paint.FontMetrics fm = paintTesto.getFontMetrics();
        int altezza = (int) Math.ceil(getPaddingTop() + margine + (fm.descent - fm.ascent) + distanzaTesto
                + 2 * raggioPollice + margine + getPaddingBottom());
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            altezza = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            altezza = Math.min(altezza, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(larghezza, altezza);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (absoluteMinValue == null) return;

        float yLinea = centroY();
        float sinistra = inizioBarra();
        float destra = fineBarra();

        // whole bar
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(coloreLinea);
        canvas.drawRect(sinistra, yLinea - altezzaLinea / 2, destra, yLinea + altezzaLinea / 2, paint);

        float xMin = valoreInX(selezionatoMin);
        float xMax = valoreInX(selezionatoMax);

        // selected part
        paint.setColor(colore);
        canvas.drawRect(xMin, yLinea - altezzaLinea / 2, xMax, yLinea + altezzaLinea / 2, paint);

        // thumbs; the one being dragged is drawn larger
        canvas.drawCircle(xMin, yLinea, pollicePremuto == POLLICE_MIN ? raggioPollice * 1.2f : raggioPollice, paint);
        canvas.drawCircle(xMax, yLinea, pollicePremuto == POLLICE_MAX ? raggioPollice * 1.2f : raggioPollice, paint);

        // values above the thumbs
        paintTesto.setColor(colore);
        float yTesto = yLinea - raggioPollice - distanzaTesto - paintTesto.getFontMetrics().descent;
        String testoMin = testoValore(selezionatoMin);
        String testoMax = testoValore(selezionatoMax);
        float mezzoMin = paintTesto.measureText(testoMin) / 2;
        float mezzoMax = paintTesto.measureText(testoMax) / 2;
        float limiteSinistro = getPaddingLeft();
        float limiteDestro = getWidth() - getPaddingRight();
        if (testoMin.equals(testoMax)) {
            // Both thumbs in the same month: one text between them
            float cx = Math.max(limiteSinistro + mezzoMin, Math.min(limiteDestro - mezzoMin, (xMin + xMax) / 2));
            canvas.drawText(testoMin, cx, yTesto, paintTesto);
            return;
        }
        // The texts are kept inside the view; if they would overlap, they are pushed apart
        float cxMin = Math.max(xMin, limiteSinistro + mezzoMin);
        float cxMax = Math.min(xMax, limiteDestro - mezzoMax);
        if (cxMin + mezzoMin + distanzaTesto > cxMax - mezzoMax) {
            float meta = (cxMin + cxMax) / 2;
            cxMin = meta - mezzoMin - distanzaTesto / 2;
            cxMax = meta + mezzoMax + distanzaTesto / 2;
        }
        canvas.drawText(testoMin, cxMin, yTesto, paintTesto);
        canvas.drawText(testoMax, cxMax, yTesto, paintTesto);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || absoluteMinValue == null) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pollicePremuto = pollicePiuVicino(event.getX());
                if (pollicePremuto == NESSUNO) return false;
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                trascina(event.getX());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pollicePremuto != NESSUNO) {
                    if (trascina(event.getX()) && notifyWhileDragging) avvisa();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pollicePremuto != NESSUNO) {
                    trascina(event.getX());
                    pollicePremuto = NESSUNO;
                    setPressed(false);
                    invalidate();
                    avvisa();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (pollicePremuto != NESSUNO) {
                    pollicePremuto = NESSUNO;
                    setPressed(false);
                    invalidate();
                    avvisa();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void avvisa() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, comeT(selezionatoMin), comeT(selezionatoMax));
        }
    }

    /**
     * Moves the pressed thumb to x. Returns true when its value changed.
     */
    private boolean trascina(float x) {
        double valore = aPasso(xInValore(x));
        if (pollicePremuto == POLLICE_MIN) {
            valore = Math.min(valore, selezionatoMax);
            if (valore == selezionatoMin) return false;
            selezionatoMin = valore;
            return true;
        } else if (pollicePremuto == POLLICE_MAX) {
            valore = Math.max(valore, selezionatoMin);
            if (valore == selezionatoMax) return false;
            selezionatoMax = valore;
            return true;
        }
        return false;
    }

    /**
     * The thumb within reach of x; when both are (they overlap), the one that can move towards x.
     */
    private int pollicePiuVicino(float x) {
        float xMin = valoreInX(selezionatoMin);
        float xMax = valoreInX(selezionatoMax);
        float raggio = raggioPollice * 2;
        boolean vicinoMin = Math.abs(x - xMin) <= raggio;
        boolean vicinoMax = Math.abs(x - xMax) <= raggio;
        if (vicinoMin && vicinoMax) {
            if (xMin == xMax) return x < xMin ? POLLICE_MIN : POLLICE_MAX;
            return Math.abs(x - xMin) <= Math.abs(x - xMax) ? POLLICE_MIN : POLLICE_MAX;
        }
        if (vicinoMin) return POLLICE_MIN;
        if (vicinoMax) return POLLICE_MAX;
        return NESSUNO;
    }

    /**
     * Rounds to the nearest step counted from the minimum; the maximum counts as a step too.
     */
    private double aPasso(double valore) {
        valore = limita(valore);
        if (passo <= 0) return valore;
        double aStep = minimo + Math.round((valore - minimo) / passo) * passo;
        if (aStep > massimo || (massimo - valore) < Math.abs(valore - aStep)) {
            aStep = massimo;
        }
        return aStep;
    }

    private double limita(double valore) {
        return Math.max(minimo, Math.min(massimo, valore));
    }

    private float centroY() {
        return getHeight() - getPaddingBottom() - margine - raggioPollice;
    }

    private float inizioBarra() {
        return getPaddingLeft() + raggioPollice * 1.2f;
    }

    private float fineBarra() {
        return getWidth() - getPaddingRight() - raggioPollice * 1.2f;
    }

    private float valoreInX(double valore) {
        if (massimo <= minimo) return inizioBarra();
        return (float) (inizioBarra() + (valore - minimo) / (massimo - minimo) * (fineBarra() - inizioBarra()));
    }

    private double xInValore(float x) {
        float larghezza = fineBarra() - inizioBarra();
        if (larghezza <= 0 || massimo <= minimo) return minimo;
        return minimo + (x - inizioBarra()) / larghezza * (massimo - minimo);
    }

    private String testoValore(double valore) {
        return DateUtils.formatDateTime(getContext(), Math.round(valore),
                DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * Converts back to the type of the range values.
     */
    @SuppressWarnings("unchecked")
    private T comeT(double valore) {
        Number n;
        if (absoluteMinValue instanceof Long) n = Math.round(valore);
        else if (absoluteMinValue instanceof Integer) n = (int) Math.round(valore);
        else if (absoluteMinValue instanceof Float) n = (float) valore;
        else n = valore;
        return (T) n;
    }
}
