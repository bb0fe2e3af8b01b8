package com.melvitec.birdsong.international;

final class Audio233682TrackInfoListener implements TrackInfoListener {
   final Audio233682 activity;
   final AudioItem item;

   Audio233682TrackInfoListener(Audio233682 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.activity.removeDialog(3);
      this.activity.hideRefreshSpinner();
      this.activity.trackInfoTitle = this.item.title;
      // A null result clears artist, album and year, so no values from an earlier track remain.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Rebuilt after the fields are set and before showDialog(2).
      this.activity.setupAdapter();
      this.activity.showingTrackInfo = true;
      this.activity.updateSeekBar();
      this.activity.showDialog(2);
   }
}
