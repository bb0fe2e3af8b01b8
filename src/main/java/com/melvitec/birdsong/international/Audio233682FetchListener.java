package com.melvitec.birdsong.international;

final class Audio233682FetchListener implements MetadataFetchTask.FetchListener {
   final Audio233682 activity;
   final AudioItem item;

   Audio233682FetchListener(Audio233682 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public void onMetadataFetched(TrackMetadata track) {
      this.activity.showTrackInfo(this.item, track);
   }

   @Override
   public void onFetchError(String body, int responseCode) {
      // Only codes -3 and -1 keep the bad status page's address in lastBadHtml, and other errors are
      // dropped silently.
      switch(responseCode) {
      case -3:
      case -1:
         this.activity.lastBadHtml = body;
         break;
      default:
         break;
      }
   }
}
