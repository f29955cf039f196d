package camera.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Rect;
import com.journeyapps.barcodescanner.Size;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewStrategyTest {
  @Test
  public void rankPreviewsPutsTheBestFirstAndKeepsTheOrderWithoutAViewfinder() {
    Size small = new Size(320, 240);
    Size exact = new Size(1080, 1920);
    Size wide = new Size(1920, 1080);
    List<Size> previews = new ArrayList<>(Arrays.asList(small, wide, exact));
    Size viewfinder = new Size(1080, 1920);
    PreviewSizeSelector fit = new FitPreviewStrategy();

    // With no viewfinder the strategy gives back the very list it was handed, in its original
    // order.
    assertSame(previews, fit.rankPreviews(previews, null));
    assertEquals(Arrays.asList(small, wide, exact), previews);

    // 1080x1920 matches the viewfinder exactly, so it beats 1920x1080, which has the same pixels
    // but the wrong orientation.
    assertSame(exact, fit.selectBest(previews, viewfinder));
    assertSame(exact, new CropPreviewStrategy().selectBest(
        new ArrayList<>(Arrays.asList(small, exact, wide)), viewfinder));
  }

  @Test(expected = IndexOutOfBoundsException.class)
  public void selectBestOfNoPreviewsThrows() {
    // An empty list has no first element, so callers must pass at least one preview size.
    new CropPreviewStrategy().selectBest(new ArrayList<>(), new Size(100, 100));
  }

  @Test
  public void cropCentresTheScaledPreviewAndFitCoversTheViewfinder() {
    // 1000x1800 scaled to cover 1080x1920 gives 1080x1944: an inset of 12 top and bottom.
    Rect crop = new CropPreviewStrategy().cropRect(new Size(1000, 1800), new Size(1080, 1920));
    assertEquals(new Rect(0, -12, 1080, 1932), crop);
    // 2000x1000 scaled to cover 1080x360 gives 1080x540: 90 cut from the top and the bottom.
    assertEquals(new Rect(0, -90, 1080, 450),
        new CropPreviewStrategy().cropRect(new Size(2000, 1000), new Size(1080, 360)));
    // Fit always returns the whole viewfinder, whatever the preview size.
    assertEquals(new Rect(0, 0, 1080, 1920),
        new FitPreviewStrategy().cropRect(new Size(640, 480), new Size(1080, 1920)));
  }
}
