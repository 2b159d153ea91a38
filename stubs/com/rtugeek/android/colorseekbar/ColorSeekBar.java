// Stand-in for the com.rtugeek.android colorseekbar library (not served here): a plain
// horizontal colour bar with a thumb.
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSeekBar extends View {

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    /**
     * The maximum position and the colour stops are fixed in this stub, unlike the library, which
     * lets them be changed through setMaxPosition and setColorSeeds; the stub also draws no alpha
     * bar, which the library can show.
     */
    private static final int MAX_POSITION = 100;
    private static final int[] COLORS = {
            Color.BLACK, Color.WHITE, Color.RED, 0xFFFF8000, Color.YELLOW,
            Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA
    };

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();
    private OnColorChangeListener listener;
    private int colorBarPosition;
    private boolean initialised;

    public ColorSeekBar(Context context) {
        super(context);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public int getColorBarPosition() {
        return colorBarPosition;
    }

    public void setColorBarPosition(int position) {
        colorBarPosition = Math.max(0, Math.min(MAX_POSITION, position));
        invalidate();
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            // There is no alpha bar, so its position is always 0.
            listener.onColorChangeListener(colorBarPosition, 0, colorAt(colorBarPosition));
        }
    }

    private static int colorAt(int position) {
        float f = position * (COLORS.length - 1) / (float) MAX_POSITION;
        int i = Math.min((int) f, COLORS.length - 2);
        float t = f - i;
        int a = COLORS[i];
        int b = COLORS[i + 1];
        return Color.rgb(
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float barHeight = (h - getPaddingTop() - getPaddingBottom()) / 3f;
        float centerY = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
        barRect.set(getPaddingLeft() + barHeight, centerY - barHeight / 2,
                w - getPaddingRight() - barHeight, centerY + barHeight / 2);
        barPaint.setShader(new LinearGradient(barRect.left, 0, barRect.right, 0,
                COLORS, null, Shader.TileMode.CLAMP));
        // Like the library, the bar reports its colour once when it first comes up.
        if (!initialised && w > 0) {
            initialised = true;
            notifyListener();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = barRect.height() / 2;
        float thumbRadius = barRect.height();
        canvas.drawRoundRect(barRect, radius, radius, barPaint);
        float x = barRect.left + barRect.width() * colorBarPosition / MAX_POSITION;
        float y = barRect.centerY();
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(colorAt(colorBarPosition));
        canvas.drawCircle(x, y, thumbRadius, thumbPaint);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(radius / 2);
        thumbPaint.setColor(Color.GRAY);
        canvas.drawCircle(x, y, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && barRect.width() > 0) {
            getParent().requestDisallowInterceptTouchEvent(true);
            float fraction = (event.getX() - barRect.left) / barRect.width();
            int position = Math.max(0, Math.min(MAX_POSITION, Math.round(fraction * MAX_POSITION)));
            if (action == MotionEvent.ACTION_DOWN || position != colorBarPosition) {
                setColorBarPosition(position);
            }
        }
        return true;
    }
}
