/*
 * Hands a finished metadata fetch for one AudioItem to Audio233702.showTrackInfo.
 */
package com.melvitec.birdsong.international;

final class Audio233702FetchListener implements MetadataFetchTask.FetchListener {
  final Audio233702 activity;
  
  final AudioItem item;
  
  Audio233702FetchListener(Audio233702 activity, AudioItem paramAudioItem) {
    this.activity = activity;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onMetadataFetched(TrackMetadata paramTrackMetadata) {
    this.activity.showTrackInfo(this.item, paramTrackMetadata);
  }
  
  @Override
  public final void onFetchError(String paramString, int paramInt) {
    // Only codes -3 and -1 record the text in lastBadHtml; any other code falls out of the switch
    // with no effect.
    switch (paramInt) {
      case -3:
      case -1:
        this.activity.lastBadHtml = paramString;
        return;
    } 
  }
}
