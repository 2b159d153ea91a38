/*
 * Keeps the stickers, each placed by its own matrix, and draws them in list order. It then
 * outlines the current sticker and puts each icon drawable on its mapped corner. A touch down
 * hit-tests sticker bodies from the top, then the current sticker's icons. A body hit selects that
 * sticker and starts a drag; an icon hit sends down, move and up to that icon's event handler. The
 * corners array is shared scratch space that mapCorners refills, so it is read only right after
 * that call.
 */
package com.minebex.beforeaftercollageedit.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import stickers.Sticker;
import stickers.StickerIcon;

/**
 * Layer laid over the editing area that draws the bitmap stickers. The current sticker gets a
 * border with the icons at its corners. A touch that lands on no sticker and no icon is left to
 * the views beneath.
 */
public class StickerView extends View {

    /**
     * Called on a touch down that lands on a sticker body, before the redraw.
     */
    public interface StickerSelectListener {
        void onStickerSelected(Sticker sticker);
    }

    /**
     * Index 0 is drawn first, at the bottom; findSticker walks the list backwards.
     */
    private final List<Sticker> stickers = new ArrayList<>();
    /**
     * setIcons stores the caller's list reference and does not copy it.
     */
    private List<StickerIcon> icons = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Corners of a sticker in view coordinates, in icon position order: top left, top right,
    // bottom left, bottom right.
    private final float[] corners = new float[8];
    /**
     * Holds the current sticker's matrix from the down event. Each drag move resets to it and
     * translates, so offsets never accumulate.
     */
    private final Matrix downMatrix = new Matrix();
    private Sticker currentSticker;
    private StickerIcon touchedIcon;
    private StickerSelectListener selectListener;
    /**
     * True only between a down on a body and the following up or cancel, or until clearSelection.
     */
    private boolean dragging;
    private float downX, downY;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        // A 2 dp stroke: at density 3 the border is 6 pixels wide.
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void addSticker(Sticker sticker) {
        // Centres the sticker: in a 1080 px wide view, a 200 px sticker gets x = 440. setTranslate
        // replaces any earlier transform.
        sticker.getMatrix().setTranslate((getWidth() - sticker.getWidth()) / 2f,
                (getHeight() - sticker.getHeight()) / 2f);
        stickers.add(sticker);
        // The new sticker becomes current without calling selectListener.
        currentSticker = sticker;
        invalidate();
    }

    public void setIcons(List<StickerIcon> icons) {
        this.icons = icons;
        invalidate();
    }

    public void setOnStickerSelectListener(StickerSelectListener listener) {
        selectListener = listener;
    }

    public void clearSelection() {
        currentSticker = null;
        // Also ends any drag or icon touch in progress, so later move events change nothing.
        touchedIcon = null;
        dragging = false;
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    public void removeCurrentSticker() {
        if (currentSticker != null) {
            // Other stickers keep their order and matrices.
            stickers.remove(currentSticker);
            currentSticker = null;
            invalidate();
        }
    }

    /**
     * Turns the current sticker about its centre so that the corner of the touched icon (the top
     * right one when no icon is touched) points at the finger.
     */
    public void rotateCurrentSticker(MotionEvent event) {
        if (currentSticker == null) {
            return;
        }
        PointF centre = centreOf(currentSticker);
        // Positions index pairs in corners; 1 is the top-right corner.
        int position = touchedIcon != null ? touchedIcon.getPosition() : 1;
        mapCorners(currentSticker);
        // Angles come from atan2 in view coordinates, where y grows downwards, measured from the
        // sticker's centre.
        double cornerAngle = Math.atan2(corners[position * 2 + 1] - centre.y, corners[position * 2] - centre.x);
        double fingerAngle = Math.atan2(event.getY() - centre.y, event.getX() - centre.x);
        // Rotating by the difference turns the corner onto the finger's direction: a corner at 45°
        // and a finger at 90° give a 45° post-rotation.
        currentSticker.getMatrix().postRotate((float) Math.toDegrees(fingerAngle - cornerAngle), centre.x, centre.y);
        invalidate();
    }

    Sticker getCurrentSticker() {
        return currentSticker;
    }

    PointF centreOf(Sticker sticker) {
        // The local centre is mapped through the matrix, so it stays right after any scale or
        // rotation.
        float[] point = {sticker.getWidth() / 2f, sticker.getHeight() / 2f};
        sticker.getMatrix().mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    private void mapCorners(Sticker sticker) {
        float w = sticker.getWidth();
        float h = sticker.getHeight();
        // Local corners in icon position order, before mapping into view coordinates.
        corners[0] = 0; corners[1] = 0;
        corners[2] = w; corners[3] = 0;
        corners[4] = 0; corners[5] = h;
        corners[6] = w; corners[7] = h;
        sticker.getMatrix().mapPoints(corners);
    }

    private int iconRadius(StickerIcon icon) {
        Drawable drawable = icon.getDrawable();
        // For example, a 48 by 40 drawable gives a radius of 24.
        return Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()) / 2;
    }

    // Of the icons whose circle holds the finger, the one whose corner is nearest.
    private StickerIcon findIcon(float x, float y) {
        // Icons are drawn only on the current sticker, so only its corners can be hit.
        if (currentSticker == null) {
            return null;
        }
        mapCorners(currentSticker);
        StickerIcon nearest = null;
        float nearestDistance = 0;
        for (StickerIcon icon : icons) {
            float dx = x - corners[icon.getPosition() * 2];
            float dy = y - corners[icon.getPosition() * 2 + 1];
            // Squared distances are compared with the squared radius, which avoids a square root.
            float distance = dx * dx + dy * dy;
            int radius = iconRadius(icon);
            // When icon circles overlap, as on a small sticker, the strictly nearer corner wins
            // and ties keep the earlier icon.
            if (distance <= radius * radius && (nearest == null || distance < nearestDistance)) {
                nearest = icon;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    // The last sticker added is drawn on top, so it is the first one tested.
    private Sticker findSticker(float x, float y) {
        Matrix inverse = new Matrix();
        float[] point = new float[2];
        for (int i = stickers.size() - 1; i >= 0; i--) {
            Sticker sticker = stickers.get(i);
            // A matrix that cannot be inverted, such as one scaled to 0, cannot map the point
            // back, so that sticker is not tested.
            if (!sticker.getMatrix().invert(inverse)) {
                continue;
            }
            point[0] = x;
            point[1] = y;
            inverse.mapPoints(point);
            // In the sticker's local space, a rotated or scaled sticker is tested as the rectangle
            // from 0 to its width and height, edges included.
            if (point[0] >= 0 && point[0] <= sticker.getWidth() && point[1] >= 0 && point[1] <= sticker.getHeight()) {
                return sticker;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        if (currentSticker == null) {
            return;
        }
        // Lines run through corners 0, 1, 3, 2 and back to 0, since the array order is TL, TR, BL,
        // BR.
        mapCorners(currentSticker);
        canvas.drawLine(corners[0], corners[1], corners[2], corners[3], borderPaint);
        canvas.drawLine(corners[2], corners[3], corners[6], corners[7], borderPaint);
        canvas.drawLine(corners[6], corners[7], corners[4], corners[5], borderPaint);
        canvas.drawLine(corners[4], corners[5], corners[0], corners[1], borderPaint);
        for (StickerIcon icon : icons) {
            // Each icon is centred on its corner, rounded to whole pixels for setBounds.
            int x = Math.round(corners[icon.getPosition() * 2]);
            int y = Math.round(corners[icon.getPosition() * 2 + 1]);
            int radius = iconRadius(icon);
            Drawable drawable = icon.getDrawable();
            drawable.setBounds(x - radius, y - radius, x + radius, y + radius);
            drawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A sticker's body comes first, so icons larger than a small sticker leave it
                // draggable; an icon takes the touches around the body.
                Sticker sticker = findSticker(event.getX(), event.getY());
                if (sticker == null) {
                    // Only reached when no body was hit, so an icon overlapping another sticker's
                    // body never sees this touch.
                    touchedIcon = findIcon(event.getX(), event.getY());
                    if (touchedIcon != null) {
                        touchedIcon.getIconEvent().onActionDown(this, event);
                        return true;
                    }
                    // Not consumed: the photos and text beneath get the touch.
                    return false;
                }
                // Cleared so that moves drag the body instead of going to an icon from an earlier
                // touch.
                touchedIcon = null;
                currentSticker = sticker;
                dragging = true;
                downX = event.getX();
                downY = event.getY();
                downMatrix.set(sticker.getMatrix());
                if (selectListener != null) {
                    selectListener.onStickerSelected(sticker);
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchedIcon != null) {
                    touchedIcon.getIconEvent().onActionMove(this, event);
                } else if (dragging && currentSticker != null) {
                    // Restoring the down matrix before translating makes the offset absolute from
                    // the down point.
                    currentSticker.getMatrix().set(downMatrix);
                    currentSticker.getMatrix().postTranslate(event.getX() - downX, event.getY() - downY);
                    invalidate();
                }
                // Moves are consumed even when nothing changes, since this view accepted the down.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (touchedIcon != null) {
                    // Only up events reach the icon handler; a cancel resets state without calling
                    // it.
                    touchedIcon.getIconEvent().onActionUp(this, event);
                }
                touchedIcon = null;
                dragging = false;
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                touchedIcon = null;
                dragging = false;
                return true;
            }
        }
        // Other actions, such as a second finger going down, are consumed without any effect.
        return true;
    }
}
