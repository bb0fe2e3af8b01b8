/*
 * Handles a TrackInfo lookup result for one AudioItem on Audio233705: dialog 3 is removed, the
 * refresh animation stopped, the track info fields filled, the list refreshed, the seek bar
 * updated and dialog 2 shown.
 */
package com.melvitec.birdsong.international;

final class Audio233705TrackInfoListener implements TrackInfoListener
{

  /** 音频数据项 */
  final AudioItem item;

  /** 容器引用 */
  final Audio233705 owner;

  Audio233705TrackInfoListener(final Audio233705 paramAudioActivity, final AudioItem paramAudioItem)
  {
    super();
    owner = paramAudioActivity;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo( final TrackInfo trackInfo )
  {
    owner.removeDialog( 3 );

    owner.stopRefreshAnimation();

    // Both branches set title, shoutcast and description the same way; they differ only in whether
    // artist, album and year come from trackInfo or are left empty, so a null result still opens
    // the dialog.
    if ( trackInfo != null )
    {
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
    }
    else
    {
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
    }

    owner.refreshList();

    owner.showingTrackInfo = true;

    owner.updateSeekBar();
    owner.showDialog( 2 );
  }

}
