/*
 * Sizes a SurfaceView to the largest size that keeps a given aspect ratio inside the space its
 * parent offers. setAspectRatio stores width/height, fixes the surface buffer to that size and
 * requests layout. onMeasure then fits the ratio, flipped for portrait, into the offered width and
 * height. setTopMargin shifts the view inside a FrameLayout parent.
 */
package com.telviren.idg.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

@SuppressLint("LongLogTag")
public class AutoFitSurfaceView extends SurfaceView {

  private final static String TAG = "Face3D_" + AutoFitSurfaceView.class.getSimpleName();
  private float aspectRatio = 0f;

  public AutoFitSurfaceView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AutoFitSurfaceView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setAspectRatio(int width, int height) {
    // A zero or negative size is only logged, so any earlier ratio stays in effect.
    if (width > 0 && height > 0) {
      aspectRatio = (float) width / height;
      getHolder().setFixedSize(width, height);
      requestLayout();
    } else {
      Log.d(TAG, "Size cannot be negative");
    }
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    int height = View.MeasureSpec.getSize(heightMeasureSpec);
    // Until a valid ratio is set, the view takes the full offered size.
    if (aspectRatio == 0) {
      setMeasuredDimension(width, height);
      return;
    }
    // The ratio is inverted only for this measurement in portrait layouts
    float ratio = aspectRatio;
    if (width <= height) {
      ratio = 1 / ratio;
    }
    int newWidth, newHeight;
    // Example: a ratio of 4/3 in a 1080x1920 portrait space flips to 0.75; 1080 > 1440 is false,
    // so the width stays 1080 and the height becomes 1440.
    if (width > height * ratio) {
      newWidth = Math.round(((float) height * ratio));
      newHeight = height;
    } else {
      newWidth = width;
      newHeight = Math.round(((float) width / ratio));
    }
    Log.d(TAG, "Measured dimensions set: " + newWidth + "x " + newHeight);
    setMeasuredDimension(newWidth, newHeight);
  }

  public void setTopMargin(int topMargin) {
    // The cast requires the view to sit inside a FrameLayout.
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
    params.topMargin = topMargin;
    setLayoutParams(params);
  }
}
