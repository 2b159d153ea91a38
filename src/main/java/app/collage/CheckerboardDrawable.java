package app.collage;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a checkerboard pattern to be used as a drawable resource
 */
public class CheckerboardDrawable extends Drawable {

    /** Size of the squares */
    private int tileSize;
    /** Color of the first pair of squares */
    private int color1;
    /** Color of the second pair of squares */
    private int color2;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CheckerboardDrawable(Builder builder) {
        tileSize = builder.size;
        color1 = builder.color1;
        color2 = builder.color2;
        createPattern();
    }

    /**
     * Builds one 2x2-square tile and repeats it through a shader, so draw() can fill any size with
     * a single call. With the default size of 40 the tile is 80x80.
     */
    private void createPattern() {
        Bitmap bm = Bitmap.createBitmap(tileSize * 2, tileSize * 2, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        Canvas canvas = new Canvas(bm);
        Rect r = new Rect(0, 0, tileSize, tileSize);

        paint.setColor(color1);
        canvas.drawRect(r, paint);
        // Moves to the bottom-right square, so color1 fills the main diagonal at (0,0) and
        // (size,size).
        r.offset(tileSize, tileSize);
        canvas.drawRect(r, paint);

        paint.setColor(color2);
        // r now covers the bottom-left square. The next offset moves it to the top-right, so
        // color2 fills the other diagonal.
        r.offset(-tileSize, 0);
        canvas.drawRect(r, paint);
        r.offset(tileSize, -tileSize);
        canvas.drawRect(r, paint);

        this.paint.setShader(
                new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    /**
     * @return A Checkerboard Drawable with a default builder: Size: 40 | Color1: 0xC2C2C2 | Color2: 0xF3F3F3
     */
    public static CheckerboardDrawable create() {
        return new CheckerboardDrawable(new Builder());
    }

    @Override
    public void draw(Canvas canvas) {
        // drawPaint fills the whole clip, not only getBounds(). The REPEAT shader tiles from the
        // canvas origin.
        canvas.drawPaint(paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    public static final class Builder {
        /**
         * Size of squares in checkerboard
         */
        private int size = 40;
        /**
         * default 0xC2C2C2 (grey)
         */
        private int color1 = 0xFFC2C2C2;
        /**
         * default 0xF3F3F3 (bright grey)
         */
        private int color2 = 0xFFF3F3F3;

    }
}
