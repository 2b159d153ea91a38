package stickers;

import android.view.MotionEvent;

import com.minebex.beforeaftercollageedit.sticker.StickerView;

/**
 * Removes the current sticker when the finger lifts from the icon.
 */
public class DeleteIconEvent implements StickerTouchListener {

    @Override
    public void onActionDown(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onActionMove(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        stickerView.removeCurrentSticker();
    }
}
