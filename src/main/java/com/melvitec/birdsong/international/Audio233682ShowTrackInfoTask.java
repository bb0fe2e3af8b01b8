package com.melvitec.birdsong.international;

final class Audio233682ShowTrackInfoTask implements Runnable {
   final Audio233682 activity;
   final AudioItem item;

   Audio233682ShowTrackInfoTask(Audio233682 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public void run() {
      // Same as the track-info callback with no metadata: only the title and description are kept,
      // and the rest are cleared.
      this.activity.removeDialog(3);
      this.activity.hideRefreshSpinner();
      this.activity.updateSeekBar();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Rebuilt after the fields are set and before showDialog(2).
      this.activity.setupAdapter();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
