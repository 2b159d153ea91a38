package stickers;

import android.graphics.drawable.Drawable;

/**
 * An icon drawn at a corner of the current sticker's border. Position 0 is the top left corner,
 * 1 the top right, 2 the bottom left and 3 the bottom right.
 */
public class StickerIcon {

    private final Drawable drawable;
    private final int position;
    private StickerTouchListener iconEvent;

    public StickerIcon(Drawable drawable, int position) {
        this.drawable = drawable;
        this.position = position;
    }

    public void setIconEvent(StickerTouchListener iconEvent) {
        this.iconEvent = iconEvent;
    }

    public StickerTouchListener getIconEvent() {
        return iconEvent;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public int getPosition() {
        return position;
    }
}
