/*
 * Measures a TextureView to the largest size with the setAspectRatio ratio that fits the offered
 * space, using integer arithmetic and the ratio exactly as given, with no portrait flip.
 */
package com.telviren.idg.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {
  private int ratioWidth = 0;
  private int ratioHeight = 0;

  public AutoFitTextureView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setAspectRatio(int width, int height) {
    // Zero is accepted and turns fitting off; only negative sizes throw.
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Size cannot be negative.");
    }
    ratioWidth = width;
    ratioHeight = height;
    requestLayout();
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    int height = View.MeasureSpec.getSize(heightMeasureSpec);
    if (0 == ratioWidth || 0 == ratioHeight) {
      setMeasuredDimension(width, height);
    } else {
      // Example: a 4:3 ratio in a 1080x1920 space gives tempWidth 1920*4/3 = 2560; because 1080 <
      // 2560, the view becomes 1080 by 1080*3/4 = 810.
      int tempWidth = (height * ratioWidth) / ratioHeight;
      if (width < tempWidth) {
        setMeasuredDimension(width, (width * ratioHeight) / ratioWidth);
      } else {
        setMeasuredDimension(tempWidth, height);
      }
    }
  }
}
