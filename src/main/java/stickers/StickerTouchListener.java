package stickers;

import android.view.MotionEvent;

import com.minebex.beforeaftercollageedit.sticker.StickerView;

/**
 * What a StickerIcon does when touched. StickerView passes it the down, the moves and the up of
 * a touch that began on the icon.
 */
public interface StickerTouchListener {

    void onActionDown(StickerView stickerView, MotionEvent event);

    void onActionMove(StickerView stickerView, MotionEvent event);

    void onActionUp(StickerView stickerView, MotionEvent event);
}
