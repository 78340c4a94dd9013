/*
 * Implements the go.wtbcommons Canvas interface over an ARGB bitmap, so code behind that interface
 * can paint filled rectangles that the Android side reads back through getImage. The constructor
 * allocates the bitmap and clears it to transparent. Each drawRect call then paints opaquely onto
 * that same bitmap.
 */
package com.telverel.worldtimebuddy.widget;

import android.graphics.Bitmap;
import android.graphics.Paint;

import go.wtbcommons.Canvas;

public class CanvasProxy implements Canvas {
    private Bitmap _bitmap;
    private int height;
    private int width;

    public CanvasProxy(int width, int height) {
        // Integer division rounds the width down to a multiple of 24 before it is widened
        // fivefold, e.g. 250 gives 240 and then 1200.
        this.width = width / 24 * 24 * 5;
        this.height = height;

        createBitmap();
        drawBackground();
    }

    private void createBitmap() {
        _bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
    }

    public Bitmap getImage() {
        return _bitmap;
    }

    private void drawBackground() {
        android.graphics.Canvas _canvas = new android.graphics.Canvas(_bitmap);
        _canvas.drawRect(0, 0, width, height, getPaint(0x00000000));
    }

    public void drawRect(long left, long top, long right, long bottom, long color) {
        android.graphics.Canvas _canvas = new android.graphics.Canvas(_bitmap);
        // ORing in 0xff000000 forces full alpha, so a colour given as 0xRRGGBB draws opaque; the
        // int cast keeps the low 32 bits.
        _canvas.drawRect(left, top, right, bottom, getPaint((int) (0xff000000 | color)));
    }

    private Paint getPaint(int color) {
        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        return paint;
    }

    public long height() {
        return height;
    }

    /**
     * Reports the widened width set in the constructor, not the width that was passed in.
     */
    public long width() {
        return width;
    }
}
