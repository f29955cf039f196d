/*
 * Sizes a TextureView to keep a given aspect ratio inside the space its parent offers, without
 * fixing any buffer size. setAspectRatio stores width/height and requests layout. onMeasure fits
 * that ratio, inverted when the offered space is portrait or square, into the offered width and
 * height, shrinking one side. setTopMargin moves the view within a FrameLayout parent.
 */
package com.telviren.idg.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

public class AutoFitTextureViewV2 extends TextureView {
  private final String tag = "Face3D_" + AutoFitTextureViewV2.class.getSimpleName();
  private float aspectRatio = 0f;

  public AutoFitTextureViewV2(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AutoFitTextureViewV2(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setAspectRatio(int width, int height) {
    // A zero or negative size is only logged, so the previous ratio, or none, stays in effect.
    if (width > 0 && height > 0) {
      aspectRatio = (float) width / height;
      requestLayout();
    } else {
      Log.d(tag, "Size cannot be negative");
    }
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    int height = View.MeasureSpec.getSize(heightMeasureSpec);
    // With no ratio set, the view fills the offered size unchanged.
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
    // Example: a 4/3 ratio in a 1920x1080 landscape space is kept as it is; 1920 > 1440, so the
    // view measures 1440x1080.
    if (width > height * ratio) {
      newWidth = Math.round(((float) height * ratio));
      newHeight = height;
    } else {
      newWidth = width;
      newHeight = Math.round(((float) width / ratio));
    }
    Log.d(tag, "Measured dimensions set: " + newWidth + "x " + newHeight);
    setMeasuredDimension(newWidth, newHeight);
  }

  public void setTopMargin(int topMargin) {
    // The cast requires a FrameLayout parent, because the margin is set on FrameLayout params.
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
    params.topMargin = topMargin;
    setLayoutParams(params);
  }
}
