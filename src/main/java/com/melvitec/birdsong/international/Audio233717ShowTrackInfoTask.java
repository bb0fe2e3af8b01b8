/*
 * Runnable that opens the owner's dialog 2 without tags. It removes dialog 3, hides the refresh
 * action, updates the seek bar, takes the title and description from the item and blanks the rest.
 */
package com.melvitec.birdsong.international;

final class Audio233717ShowTrackInfoTask implements Runnable {
  final Audio233717 owner;
  final AudioItem item;
  
  Audio233717ShowTrackInfoTask(final Audio233717 audio_233717,final AudioItem item) {
    owner = audio_233717;this.item=item;
  }

  @Override
  public void run() {
    owner.removeDialog(3);
    owner.hideRefreshAction();
    owner.updateSeekBar();
    owner.trackInfoTitle=item.title;
    owner.trackInfoArtist=(owner.trackInfoAlbum=(owner.trackInfoYear=""));
    owner.trackInfoShoutcast="";
    owner.trackInfoDescription=item.description;
    owner.refreshList();
    owner.showingTrackInfo=true;
    owner.showDialog(2);
  }
}
