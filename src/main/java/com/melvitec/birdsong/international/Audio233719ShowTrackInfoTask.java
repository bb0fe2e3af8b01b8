/*
 * Runnable bound to one activity and one item; run copies the item's title and description into
 * the activity's track info fields.
 */
package com.melvitec.birdsong.international;

final class Audio233719ShowTrackInfoTask implements Runnable {
  final Audio233719 activity;
  final AudioItem item;

  Audio233719ShowTrackInfoTask(Audio233719 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // Shows dialog 2 with only the item's title and description; every other field is left empty.
    activity.removeDialog(3);
    activity.stopRefreshSpinner();
    // The seek bar updates before the fields change; the track info listener updates it after
    // them.
    activity.updateSeekBar();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshAdapter();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
