/*
 * Runnable that removes the owner's dialog 3 and shows a toast saying track info is unavailable.
 */
package com.melvitec.birdsong.international;

import android.widget.Toast;

final class Audio233716UnableToGetInfoTask implements Runnable {
  final Audio233716 owner;
  
  Audio233716UnableToGetInfoTask(final Audio233716 audio_233716) {
    owner = audio_233716;
  }

  @Override
  public void run() {
    owner.removeDialog(3);
    // 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(owner,R.string.unable_to_get_track_info,1).show();
  }
}
