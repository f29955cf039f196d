// Stand-in for a still-picture ImageReader: Robolectric's image reader has no pixel planes, so
// the picture the camera takes (FaceFrames) is handed out by acquireNextImage from here.
package launcher;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.Image;
import android.media.ImageReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(ImageReader.class)
public class StillReaderShadow extends ShadowImageReader {
  @RealObject private ImageReader reader;
  private final Deque<Image> stills = new ArrayDeque<>();
  private final List<Image> handedOut = new ArrayList<>();

  synchronized void deliver(Image still) {
    stills.add(still);
  }

  @Implementation
  protected Image acquireNextImage() {
    synchronized (this) {
      if (!stills.isEmpty()) {
        handedOut.add(stills.peek());
        return stills.poll();
      }
    }
    return reflector(ReaderReflector.class, reader).acquireNextImage();
  }

  /** The stills handed out and not closed yet: a real reader has maxImages buffers for them. */
  public synchronized long open() {
    return handedOut.stream().filter(still -> ((FaceFrames.JpegImage) still).isOpen()).count();
  }

  @ForType(ImageReader.class)
  interface ReaderReflector {
    @Direct
    Image acquireNextImage();
  }
}
