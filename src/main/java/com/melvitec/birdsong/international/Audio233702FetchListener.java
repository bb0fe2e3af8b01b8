package com.melvitec.birdsong.international;

/**
 * Relays metadata fetch results for the captured item back to the activity.
 */
final class Audio233702FetchListener implements MetadataFetchTask.FetchListener {
  final Audio233702 this$0;
  
  final AudioItem val$item;
  
  Audio233702FetchListener(Audio233702 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onMetadataFetched(TrackMetadata paramTrackMetadata) {
    this.this$0.showTrackInfo(this.val$item, paramTrackMetadata);
  }
  
  @Override
  public final void onFetchError(String paramString, int paramInt) {
    // Only codes -3 and -1 keep the returned text in lastBadHtml; other codes are ignored.
    switch (paramInt) {
      case -3:
      case -1:
        this.this$0.lastBadHtml = paramString;
        return;
    } 
  }
}
