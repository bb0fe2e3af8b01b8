package com.melvitec.birdsong.international;

final class Audio233699TrackInfoListener implements TrackInfoListener {
  final Audio233699 this$0;
  
  final AudioItem val$item;
  
  Audio233699TrackInfoListener(Audio233699 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    this.this$0.removeDialog(3);
    this.this$0.stopRefreshProgress();
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result still opens the dialog, with artist, album and year blank rather than null;
    // title and description always come from the captured item.
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.showPlaylist();
    this.this$0.showingTrackInfo = true;
    this.this$0.updateSeekBar();
    this.this$0.showDialog(2);
  }
}
