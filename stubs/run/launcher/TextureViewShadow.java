// Stand-in for what a TextureView shows: Robolectric's TextureView has no layer to read, so
// getBitmap() gives null. Here it gives the picture the stand-in camera shows (DeviceStandIn), at
// the view's size, as the camera preview drawn into the view would be.
package launcher;

import android.graphics.Bitmap;
import android.view.TextureView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;

@Implements(TextureView.class)
public class TextureViewShadow extends ShadowTextureView {
  @RealObject private TextureView view;

  @Implementation
  protected Bitmap getBitmap() {
    Bitmap image = DeviceStandIn.image();
    if (image == null) {
      return null;
    }
    if (view.getWidth() <= 0 || view.getHeight() <= 0) {
      return image.copy(Bitmap.Config.ARGB_8888, true);
    }
    return Bitmap.createScaledBitmap(image, view.getWidth(), view.getHeight(), true);
  }
}
