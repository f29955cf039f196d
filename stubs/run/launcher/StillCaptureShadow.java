// Stand-in for the camera's still capture: Robolectric's capture session takes a capture request
// and never answers it. This one keeps the request until the device (FaceFrames) takes the
// picture and answers it.
package launcher;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class StillCaptureShadow extends ShadowCameraCaptureSessionImpl {
  @RealObject private CameraCaptureSessionImpl session;
  private Still pending;

  /** A capture the camera has been asked for and not yet answered. */
  static final class Still {
    final CameraCaptureSession session;
    final CaptureRequest request;
    final CameraCaptureSession.CaptureCallback callback;
    final Handler handler;

    Still(CameraCaptureSession session, CaptureRequest request,
        CameraCaptureSession.CaptureCallback callback, Handler handler) {
      this.session = session;
      this.request = request;
      this.callback = callback;
      this.handler = handler;
    }
  }

  @Implementation
  @Override
  protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
    synchronized (this) {
      pending = new Still(session, request, callback, handler);
    }
    return 1;
  }

  /** The capture waiting for its picture, which is then no longer waiting; null when none. */
  synchronized Still take() {
    Still still = pending;
    pending = null;
    return still;
  }
}
