/*
 * Callback that receives either the selected preview sizes or an exception.
 */
package camera.preview;

import scanner.SelectedSize;

public interface PreviewSizeListener {
  void onSizeSelected(SelectedSize sizes);

  void onError(Exception exc);
}
