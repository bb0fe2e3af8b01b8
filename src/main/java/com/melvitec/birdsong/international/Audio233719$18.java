package com.melvitec.birdsong.international;

final class Audio233719$18 implements Runnable {
  final Audio233719 activity;
  final AudioItem item;

  Audio233719$18(Audio233719 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // Shows dialog 2 with only the item's title and description; every other field is left empty.
    activity.removeDialog(3);
    Audio233719.resetTrackInfo(activity);
    Audio233719.prepareTrackInfoDialog(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio233719.refreshTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
