/*
 * Draws a circular focus ring over a tinted overlay. onDraw centers a circle in the view with a
 * radius of 85% of half the width (portrait) or half the height (landscape), strokes its outline,
 * then clips to the area outside it and fills that area with the overlay color.
 */
package com.telviren.idg.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import res.ColorRes;

import utils.AppUtils;

public class CircleFocusView extends View {

  private Paint paint;
  private Paint maskPaint;
  private Path path;
  private boolean isLandscape;

  public CircleFocusView(Context context, AttributeSet attrs) {
    super(context, attrs);
    path = new Path();
    initPaints();
  }

  private void initPaints() {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(getResources().getColor(ColorRes.focusCircle));
    paint.setStrokeWidth(10f);
    paint.setStyle(Paint.Style.STROKE);

    maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    maskPaint.setColor(getResources().getColor(ColorRes.focusCircle));
    maskPaint.setStrokeWidth(10f);
    maskPaint.setStyle(Paint.Style.FILL);

    // Orientation is read once at construction and is not re-read when the view redraws.
    isLandscape = AppUtils.isLandscape(getContext());
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int w = getWidth() / 2;
    int h = getHeight() / 2;

    path.reset();
    // Example: a 1080-wide portrait view gives w = 540 and a radius of 459.
    path.addCircle(w, h, (float) ((isLandscape ? h : w) * 0.85), Path.Direction.CW);
    // Inverse even-odd fill makes the path cover everything outside the circle, so the mask fill
    // and the clip leave the circle's inside untouched.
    path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
    canvas.drawCircle(w, h, (float) ((isLandscape ? h : w) * 0.85), paint);
    canvas.drawPath(path, maskPaint);
    // After clipping to the outer region, drawColor tints only that region with the overlay.
    canvas.clipPath(path);
    canvas.drawColor(getResources().getColor(ColorRes.focusOverlay));
  }
}
