/*
 * Passes fetch results to the Audio233719 activity. Metadata goes to showTrackInfo with the stored
 * item. For error codes -3 and -1 the text is kept in lastHtml, and other codes leave it
 * unchanged.
 */
package com.melvitec.birdsong.international;

final class Audio233719FetchListener implements MetadataFetchTask.FetchListener {
  final Audio233719 activity;
  final AudioItem item;

  Audio233719FetchListener(Audio233719 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataFetched(TrackMetadata track) {
    activity.showTrackInfo(item, track);
  }

  @Override
  public final void onFetchError(String stream, int error) {
    switch (error) {
      case -3:
      case -1:
        activity.lastHtml = stream;
        break;
    }
  }
}
