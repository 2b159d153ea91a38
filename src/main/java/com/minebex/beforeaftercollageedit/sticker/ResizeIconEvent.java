/*
 * Scales the current sticker from its resize icon. On the down event it stores the sticker's
 * matrix, its centre and the finger's distance from that centre. Each move restores the stored
 * matrix and scales it by the new distance over the stored one.
 */
package com.minebex.beforeaftercollageedit.sticker;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import stickers.Sticker;
import stickers.StickerTouchListener;

/**
 * Dragging the resize icon scales the current sticker about its centre by the finger's distance
 * from the centre now over that distance at the down.
 */
public class ResizeIconEvent implements StickerTouchListener {

    private final Matrix downMatrix = new Matrix();
    private PointF centre;
    private float downDistance;

    @Override
    public void onActionDown(StickerView stickerView, MotionEvent event) {
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker == null) {
            return;
        }
        // Copied, not kept as a reference, so it holds the matrix as it was at the down event
        // while moves change the live one.
        downMatrix.set(sticker.getMatrix());
        centre = stickerView.centreOf(sticker);
        downDistance = distance(event);
    }

    @Override
    public void onActionMove(StickerView stickerView, MotionEvent event) {
        Sticker sticker = stickerView.getCurrentSticker();
        // A down exactly on the centre gives a distance of 0, and dividing by it would make the
        // scale infinite.
        if (sticker == null || downDistance == 0) {
            return;
        }
        // A finger 40 px from the centre at the down event and 60 px now gives a scale of 1.5.
        float scale = distance(event) / downDistance;
        // Resetting first makes the scale relative to the down event, so repeated moves do not
        // compound.
        sticker.getMatrix().set(downMatrix);
        sticker.getMatrix().postScale(scale, scale, centre.x, centre.y);
        stickerView.refresh();
    }

    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
    }

    private float distance(MotionEvent event) {
        // The centre is fixed at the down event, in the view's coordinates like the event.
        return (float) Math.hypot(event.getX() - centre.x, event.getY() - centre.y);
    }
}
