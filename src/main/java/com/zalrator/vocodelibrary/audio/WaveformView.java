/*
 * A custom View that draws a 16-bit sample array as vertical bars into an offscreen bitmap, which
 * is then copied to the screen. setWavBuffer stores its own copy of the samples, onSizeChanged
 * rebuilds the bitmap for each new size, and onDraw first fades the previous frame and then draws
 * one bar per pixel column. Nothing is drawn until both a buffer has been set and a non-zero size
 * has been seen.
 */
package com.zalrator.vocodelibrary.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Renders the input wav waveform to a Canvas
 */
public class WaveformView extends View {
    Paint linePaint;
    Paint eraserPaint;
    private Canvas canvas;
    private Bitmap bitmap;
    private Rect rect;
    short[] wavBuffer = null;
    int counter = 0;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);

        eraserPaint = new Paint();

        eraserPaint.setMaskFilter(new BlurMaskFilter(35, BlurMaskFilter.Blur.NORMAL));
        eraserPaint.setAlpha(200);
        // DST_IN with alpha 200 scales the existing bitmap pixels to about 200/255 of their alpha
        // on each frame, so old bars fade out gradually instead of being cleared.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        eraserPaint.setMaskFilter(new BlurMaskFilter(35, BlurMaskFilter.Blur.NORMAL));
    }

    /**
     * Copies into a private array that is reallocated only when the length changes; values past
     * effectiveLength are zeroed so stale samples are not drawn.
     */
    public void setWavBuffer(short[] buffer, int effectiveLength) {
        if (wavBuffer == null || buffer.length != wavBuffer.length) {
            wavBuffer = new short[buffer.length];
        }
        if (effectiveLength >= buffer.length) {
            effectiveLength = buffer.length;
        }
        for (int i = 0; i < effectiveLength; i++) {
            wavBuffer[i] = buffer[i];
        }
        for (int i = effectiveLength; i < wavBuffer.length; i++) {
            wavBuffer[i] = 0;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        canvas = null;
        if (w == 0 || h == 0) return;
        canvas = new Canvas();
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public void destroy() {
        if (bitmap != null)
            bitmap.recycle();
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        if (wavBuffer == null || canvas == null || bitmap == null) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        int len = wavBuffer.length;
        // Uses integer division, so a width of 480 gives a margin of 20 and a drawing width of 440
        // pixels.
        float margin = width / 24;
        float actualWidth = width - 2.0f * margin;

        float yStep = height / 2.0f;
        // Since i stays below actualWidth, i * samplesPerPixel stays below len, so idx is always a
        // valid index.
        float samplesPerPixel = len / actualWidth;

        canvas.drawPaint(eraserPaint);
        synchronized (this) {
            linePaint.setColor(0x99ffff00);
            linePaint.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < actualWidth; i++) {
                float x = i + margin;
                int idx = (int)(i * samplesPerPixel);
                // Each bar runs from the vertical middle to the sample's scaled position: 32767
                // reaches the top, and -32767 reaches the bottom.
                double y = yStep - (wavBuffer[idx] / 32767.0) * yStep;
                canvas.drawLine(x, yStep, x, (float)y, linePaint);
            }
        }

        c.drawBitmap(bitmap, rect, rect, null);
    }
}
