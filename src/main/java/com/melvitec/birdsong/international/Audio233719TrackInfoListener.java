/*
 * Fills the activity's track info fields from the tags read for an item and opens dialog 2, after
 * removing dialog 3 and stopping the refresh spinner. Title and description come from the item,
 * and a null info gives empty artist, album and year. The list and seek bar are refreshed before
 * the dialog shows.
 */
package com.melvitec.birdsong.international;

final class Audio233719TrackInfoListener implements TrackInfoListener {
  final Audio233719 activity;
  final AudioItem item;

  Audio233719TrackInfoListener(Audio233719 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(3);
    activity.stopRefreshSpinner();
    activity.trackInfoTitle = item.title;
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshAdapter();
    activity.showingTrackInfo = true;
    activity.updateSeekBar();
    activity.showDialog(2);
  }
}
