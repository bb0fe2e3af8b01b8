package com.melvitec.birdsong.international;

final class Audio233705ShowTrackInfoTask implements Runnable
{

  /** 音频数据项 */
  final AudioItem item;

  /** 容器引用 */
  final Audio233705 owner;

  Audio233705ShowTrackInfoTask( final Audio233705 paramAudioActivity, final AudioItem paramAudioItem )
  {
    super();
    owner = paramAudioActivity;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // This sets the same fields as Audio233705TrackInfoListener with a null trackInfo, except that
    // setTrackInfoButtonsVisibility runs before showingTrackInfo is set.
    owner.removeDialog( 3 );

    owner.stopRefreshAnimation();
    owner.updateSeekBar();

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.refreshList();

    owner.showingTrackInfo = true;
    owner.showDialog( 2 );

  }

}
