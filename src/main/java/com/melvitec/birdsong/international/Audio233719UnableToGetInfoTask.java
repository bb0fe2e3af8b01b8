/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be got.
 */
package com.melvitec.birdsong.international;

import android.widget.Toast;

final class Audio233719UnableToGetInfoTask implements Runnable {
  final Audio233719 activity;

  Audio233719UnableToGetInfoTask(Audio233719 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }
}
