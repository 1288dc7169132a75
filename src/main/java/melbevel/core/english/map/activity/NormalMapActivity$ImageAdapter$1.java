/*
 * Runnable that, when run, tells the captured image adapter its data changed so bound views
 * refresh.
 */
package melbevel.core.english.map.activity;

class NormalMapActivity$ImageAdapter$1
  implements Runnable
{
  final NormalMapActivity.ImageAdapter adapter;

  NormalMapActivity$ImageAdapter$1(NormalMapActivity.ImageAdapter adapter)
  {
    this.adapter = adapter;
  }

  @Override
  public void run()
  {
    this.adapter.notifyDataSetChanged();
  }
}
