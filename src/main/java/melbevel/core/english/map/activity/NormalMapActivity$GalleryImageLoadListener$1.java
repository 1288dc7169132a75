/*
 * Runnable that marks the gallery's currently selected child view as selected and redraws it.
 */
package melbevel.core.english.map.activity;

import android.view.View;
import android.widget.Gallery;

class NormalMapActivity$GalleryImageLoadListener$1
  implements Runnable
{
  final NormalMapActivity.GalleryImageLoadListener listener;
  private final Gallery gallery;

  NormalMapActivity$GalleryImageLoadListener$1(NormalMapActivity.GalleryImageLoadListener listener, Gallery gallery)
  {
    this.listener = listener;
    this.gallery = gallery;
  }

  @Override
  public void run()
  {
    View child = this.gallery.getSelectedView();
    // With nothing selected there is no selected view, so nothing happens then.
    if (child != null)
    {
      child.setSelected(true);
      child.invalidate();
    }
  }
}
