/*
 * Draws a SeekBar as a half-circle gauge and turns touches into an angle around the bottom center.
 * onTouchEvent rewrites each touch's x so the base SeekBar derives progress from that angle.
 * onDraw paints the lower bitmap, then a gradient wedge sweeping from the left by the progress
 * fraction of 180 degrees, then the upper bitmap at half alpha. onSizeChanged rebuilds the
 * gradient shader whenever the width changes.
 */
package com.zalrator.vocodelibrary.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.zalrator.vocodelibrary.R;

/**
 * This is the speedometer slider
 *
 */
public class Speedometer extends SeekBar {
  
  Paint paint = new Paint();
  Paint gradientPaint = new Paint();
  RectF arcBox = new RectF();
  
  int gradientColor1 = 0x9900BFFF;
  int gradientColor2 = 0x3300688B;
  
  Bitmap upper, lower;
  
  public Speedometer(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    gradientPaint.setColor(0xFF151B8D);
    gradientPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    
    upper = BitmapFactory.decodeResource(getResources(), R.drawable.speedometer_top);
    lower = BitmapFactory.decodeResource(getResources(), R.drawable.speedometer_bottom);
    
    // These string resources replace the default gradient colors above.
    gradientColor1 = Color.parseColor(context.getString(R.string.gradient_color_1));
    gradientColor2 = Color.parseColor(context.getString(R.string.gradient_color_2));
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    double w = getWidth();
    double h = getHeight();
    double x = event.getX();
    // y is flipped so it grows upward from the bottom edge.
    double y = h - event.getY();

    x = Math.min(Math.max(x, 0.0d), w);
    y = Math.min(Math.max(y, 0.0d), h);

    // dx is scaled into -0.5..0.5 and dy into 0..1, so theta falls between 0 and pi.
    double dx = (x - w / 2.0) / w;
    double dy = y / h;
    double theta = Math.atan2(dy, dx);

    // The angle is mapped back onto the arc: theta pi gives x 0, pi/2 gives w/2, 0 gives w.
    double nx = Math.cos(theta) * w / 2.0;
    double ny = Math.sin(theta) * h;

    // A touch at the top center gives dx 0 and dy 1, so theta is pi/2 and x is w/2, which is half
    // progress.
    event.setLocation((int)(0.5 + nx + w / 2.0), (int)(0.5 + ny));

    return super.onTouchEvent(event);
  }
  
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    
    // Spans the same 5 to w-10 horizontal range as the arc's bounding box.
    Shader linearGradient = new LinearGradient(5, 0, w - 10, 0, 
        new int[] {gradientColor1, gradientColor2}, null, Shader.TileMode.CLAMP);
    
    gradientPaint.setShader(linearGradient);
  }
  
  protected synchronized void onDraw(Canvas canvas)
  {
    // Nothing is drawn if either bitmap failed to decode.
    if(lower == null || upper == null) return;
    
    arcBox.left = 0;
    arcBox.right = this.getWidth();
    arcBox.top = 0;
    arcBox.bottom = this.getHeight();
    
    paint.setAlpha(255);
    canvas.drawBitmap(lower, null, arcBox, paint);

    arcBox.left = 5;
    arcBox.right = this.getWidth() - 10;
    arcBox.top = 5;
    // An oval twice the view's height, so only its upper half falls inside the view.
    arcBox.bottom = this.getHeight() * 2 - 10;
    
    float perc = (float)this.getProgress() / this.getMax();
    
    // Angles run clockwise from three o'clock, so 180 starts at the left; 50 of 100 sweeps 90
    // degrees up to the top.
    canvas.drawArc(arcBox, 180, 180 * perc, true, gradientPaint);
    
    arcBox.bottom = this.getHeight();
    paint.setAlpha(128);
    canvas.drawBitmap(upper, null, arcBox, paint);
  }
}
