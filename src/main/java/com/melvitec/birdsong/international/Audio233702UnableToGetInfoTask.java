package com.melvitec.birdsong.international;

import android.widget.Toast;

final class Audio233702UnableToGetInfoTask implements Runnable {
  final Audio233702 this$0;
  
  Audio233702UnableToGetInfoTask(Audio233702 this$0) {
    this.this$0 = this$0;
  }
  
  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast instead of track info.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
