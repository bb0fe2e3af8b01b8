/*
 * Runnable that shows the track info dialog of Audio233702 from the AudioItem's title and
 * description only, clearing artist, album, year and shoutcast, after dismissing dialog 3 and
 * hiding the refresh action.
 */
package com.melvitec.birdsong.international;

final class Audio233702ShowTrackInfoTask implements Runnable {
  final Audio233702 activity;
  
  final AudioItem item;
  
  Audio233702ShowTrackInfoTask(Audio233702 activity, AudioItem paramAudioItem) {
    this.activity = activity;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.hideRefreshAction();
    this.activity.updateSeekBar();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // refreshList runs after the fields are set and before showingTrackInfo is raised.
    this.activity.refreshList();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
