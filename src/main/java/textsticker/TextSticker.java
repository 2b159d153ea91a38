package textsticker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A line of text laid on an editor's FrameLayout. A drag moves it (through its translation), a tap
 * selects it and shows its border, and a double tap asks to edit it.
 */
public class TextSticker extends FrameLayout {

    public interface TextStickerListener {
        void onEdit(TextSticker textSticker);

        void onSelect(TextSticker textSticker);

        /** For a sticker that removes itself; nothing here calls it yet. */
        void onDeselect(TextSticker textSticker);
    }

    /** The screens centre a new sticker with (screenWidth - width) / 2 from its layout params. */
    private static final int WIDTH = 600;

    public TextView label;

    private final TextStickerListener listener;
    private final GradientDrawable border = new GradientDrawable();
    private final int touchSlop;
    private float downRawX, downRawY, downTranslationX, downTranslationY;
    private boolean dragging;
    private boolean tapPending;
    private long lastTapTime;

    public TextSticker(Context context, TextStickerListener listener) {
        super(context);
        this.listener = listener;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        int width = Math.min(WIDTH, context.getResources().getDisplayMetrics().widthPixels);
        setLayoutParams(new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));

        float density = context.getResources().getDisplayMetrics().density;
        border.setColor(Color.TRANSPARENT);
        border.setStroke(Math.max(1, Math.round(2 * density)), Color.WHITE);

        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        label.setTextColor(Color.BLACK);
        int padding = Math.round(8 * density);
        label.setPadding(padding, padding, padding, padding);
        addView(label, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setstring(String text) {
        label.setText(text);
    }

    public void setTypeface(Typeface typeface) {
        label.setTypeface(typeface);
    }

    public void setColorText(int color) {
        label.setTextColor(color);
    }

    /** Hides the border. Calls back nothing, since the screens call it from their onSelect. */
    public void deselect() {
        setBackground(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates, since the view itself moves under the finger.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downTranslationX = getTranslationX();
                downTranslationY = getTranslationY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    tapPending = false;
                }
                if (dragging) {
                    setTranslationX(downTranslationX + dx);
                    setTranslationY(downTranslationY + dy);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    onTap(event.getDownTime(), event.getEventTime());
                }
                break;
        }
        return true;
    }

    /** A tap that comes down within the double-tap timeout of the last tap's lift is a double tap. */
    private void onTap(long downTime, long upTime) {
        if (tapPending && downTime - lastTapTime < ViewConfiguration.getDoubleTapTimeout()) {
            tapPending = false;
            listener.onEdit(this);
        } else {
            tapPending = true;
            lastTapTime = upTime;
            // The screens deselect every text sticker inside onSelect, this one included, so the
            // border is shown only after it returns.
            listener.onSelect(this);
            setBackground(border);
        }
    }
}
