/*
 * Runnable that shows the track info dialog of Audio233699 from the AudioItem's title and
 * description only, clearing artist, album, year and shoutcast, after dismissing dialog 3 and
 * stopping the refresh progress.
 */
package com.melvitec.birdsong.international;

final class Audio233699ShowTrackInfoTask implements Runnable {
  final Audio233699 activity;
  
  final AudioItem item;
  
  Audio233699ShowTrackInfoTask(Audio233699 activity, AudioItem paramAudioItem) {
    this.activity = activity;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.stopRefreshProgress();
    this.activity.updateSeekBar();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // showPlaylist runs after the fields are set and before showingTrackInfo is raised.
    this.activity.showPlaylist();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
