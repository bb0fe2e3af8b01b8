/*
 * Runnable that opens the owner's dialog 2 without tag data. It removes dialog 3, stops the
 * refresh animation and updates the seek bar, takes the title and description from the item and
 * blanks the other fields.
 */
package com.melvitec.birdsong.international;

final class Audio233716ShowTrackInfoTask implements Runnable {
  final Audio233716 owner;
  final AudioItem item;
  
  Audio233716ShowTrackInfoTask(final Audio233716 audio_233716,final AudioItem item) {
    owner = audio_233716;this.item=item;
  }

  @Override
  public void run() {
    owner.removeDialog(3);
    owner.stopRefreshAnimation();
    owner.updateSeekBar();
    owner.trackInfoTitle=item.title;
    // Chained assignment: year, then album, then artist all become the empty string.
    owner.trackInfoArtist=(owner.trackInfoAlbum=(owner.trackInfoYear=""));
    owner.trackInfoShoutcast="";
    owner.trackInfoDescription=item.description;
    owner.refreshList();
    owner.showingTrackInfo=true;
    owner.showDialog(2);
  }
}
