/*
 * Extends the ZXing scanner view so callers can choose the framing rectangle and read the latest
 * preview frame. The view finder returns the rectangle given to setRect when one is set. Each
 * preview frame is passed to the parent scanner first, then its bytes and camera are kept for
 * getImageData and getCamera.
 */
package com.telviren.idg.sdk.view;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;

import me.dm7.barcodescanner.core.IViewFinder;

import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class MyZXingScannerView extends ZXingScannerView {

  private byte[] imageData;
  private Camera camera;
  private Rect rect;


  public MyZXingScannerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public IViewFinder createViewFinderView(Context context) {
    return new ViewFinderView(context) {
      @Override
      public Rect getFramingRect() {
        // A null rectangle falls back to the library's default frame.
        return rect != null ? rect : super.getFramingRect();
      }
    };
  }

  /** The frame, in this view's coordinates, that scanning keeps to. */
  public void setRect(Rect rect) {
    this.rect = rect;
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    super.onPreviewFrame(data, camera);
    // Only the most recent frame is kept, because each call replaces the previous one.
    this.imageData = data;
    this.camera = camera;
  }

  public Camera getCamera() {
    return camera;
  }

  public byte[] getImageData() {
    return imageData;
  }
}
