/*
 * Passes fetch results to the Audio233717 owner. Metadata goes to showTrackInfo with the stored
 * item. For codes -3 and -1 the text is kept in lastBadHtml, and other codes are ignored.
 */
package com.melvitec.birdsong.international;

final class Audio233717FetchListener implements MetadataFetchTask.FetchListener {
  final Audio233717 owner;
  final AudioItem item;
  
  Audio233717FetchListener(final Audio233717 audio_233717,final AudioItem item) {
    owner = audio_233717;this.item=item;
  }

  @Override
  public void onMetadataFetched(TrackMetadata metadata) {
    owner.showTrackInfo(item,metadata);
  }

  @Override
  public void onFetchError(String html,int code) {
    switch (code) {
    case -3:
    case -1:
        owner.lastBadHtml=html;
    }
  }
}
