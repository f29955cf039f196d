package com.telviren.idg.sdk.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import f5.g_2;

import k3.a_2;
import k3.b_2;

/**
 * Keeps the latest preview frame and camera so callers can read them after a scan.
 */
public class MyZXingScannerView extends b_2 {

  private byte[] imageData;
  private Camera camera;


  public MyZXingScannerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public g_2 a(Context context) {
    return new a_2(context);
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    // The superclass is called first so its own frame handling still runs; the frame stored here
    // is then the latest one.
    super.onPreviewFrame(data, camera);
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
