package com.melvitec.birdsong.international;

import android.widget.Toast;

final class Audio233682UnableToGetInfoTask implements Runnable {
   final Audio233682 activity;

   Audio233682UnableToGetInfoTask(Audio233682 activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      this.activity.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
