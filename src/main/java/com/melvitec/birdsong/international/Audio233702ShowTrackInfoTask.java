package com.melvitec.birdsong.international;

final class Audio233702ShowTrackInfoTask implements Runnable {
  final Audio233702 this$0;
  
  final AudioItem val$item;
  
  Audio233702ShowTrackInfoTask(Audio233702 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }
  
  /**
   * Gives the same outcome as a null track info result: the dialog opens with only the captured
   * item's title and description filled.
   */
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.hideRefreshAction();
    this.this$0.updateSeekBar();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshList();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
