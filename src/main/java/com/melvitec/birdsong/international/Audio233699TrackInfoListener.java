/*
 * Applies the outcome of a track info lookup for one AudioItem to Audio233699: it closes dialog 3,
 * stops the refresh progress, fills the track info fields, shows the playlist, updates the seek
 * bar and opens dialog 2.
 */
package com.melvitec.birdsong.international;

final class Audio233699TrackInfoListener implements TrackInfoListener {
  final Audio233699 activity;
  
  final AudioItem item;
  
  Audio233699TrackInfoListener(Audio233699 activity, AudioItem paramAudioItem) {
    this.activity = activity;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.activity.removeDialog(3);
    this.activity.stopRefreshProgress();
    this.activity.trackInfoTitle = this.item.title;
    // With a null result, artist, album and year become empty strings instead of being copied from
    // the TrackInfo.
    if (paramTrackInfo != null) {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    } 
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showPlaylist();
    this.activity.showingTrackInfo = true;
    this.activity.updateSeekBar();
    this.activity.showDialog(2);
  }
}
