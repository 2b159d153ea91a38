/*
 * Shows a Drawable as a Sticker sized by its intrinsic width and height. Drawing maps the
 * drawable's bounds, set once to (0,0)-(width,height), through the sticker's matrix.
 */
package stickers;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class BitmapSticker extends Sticker {

    private final Drawable drawable;

    public BitmapSticker(Drawable drawable) {
        this.drawable = drawable;
        drawable.setBounds(0, 0, getWidth(), getHeight());
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public int getWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        // Save and restore keep the matrix from applying to whatever the canvas draws after this
        // sticker.
        canvas.save();
        canvas.concat(getMatrix());
        drawable.draw(canvas);
        canvas.restore();
    }
}
