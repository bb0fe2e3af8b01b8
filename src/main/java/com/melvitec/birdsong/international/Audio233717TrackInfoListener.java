/*
 * Receives the tags read for an item and shows them in the owner's dialog 2, after removing dialog
 * 3 and hiding the refresh action. Title and description come from the item. A null info blanks
 * artist, album and year, and shoutcast is always blank.
 */
package com.melvitec.birdsong.international;

final class Audio233717TrackInfoListener implements TrackInfoListener {
  final Audio233717 owner;
  final AudioItem item;
  
  Audio233717TrackInfoListener(final Audio233717 audio_233717,final AudioItem item) {
    owner = audio_233717;this.item=item;
  }

  @Override
  public void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);
    owner.hideRefreshAction();
    owner.trackInfoTitle=item.title;
    if (info != null) {
      owner.trackInfoArtist=info.artist;
      owner.trackInfoAlbum=info.album;
      owner.trackInfoYear=info.year;
    }
    else {
      owner.trackInfoArtist=(owner.trackInfoAlbum=(owner.trackInfoYear=""));
    }
    owner.trackInfoShoutcast="";
    owner.trackInfoDescription=item.description;
    owner.refreshList();
    owner.showingTrackInfo=true;
    owner.updateSeekBar();
    owner.showDialog(2);
  }
}
