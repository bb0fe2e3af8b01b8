/*
 * Runnable that dismisses dialog 3 on Audio233699 and shows a toast that track info is
 * unavailable.
 */
package com.melvitec.birdsong.international;

import android.widget.Toast;

final class Audio233699UnableToGetInfoTask implements Runnable {
  final Audio233699 activity;
  
  Audio233699UnableToGetInfoTask(Audio233699 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // The duration 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
