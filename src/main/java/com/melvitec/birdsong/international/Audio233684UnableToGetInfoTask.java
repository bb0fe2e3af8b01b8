package com.melvitec.birdsong.international;

import android.widget.Toast;

final class Audio233684UnableToGetInfoTask
  implements Runnable
{
  final Audio233684 outer;

  Audio233684UnableToGetInfoTask(Audio233684 audio233684)
  {
    outer = audio233684;
  }

  @Override
  public final void run()
  {
    // Removes dialog 3 and reports the failure with a toast instead of the info dialog.
    outer.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
