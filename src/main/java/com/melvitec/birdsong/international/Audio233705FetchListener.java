package com.melvitec.birdsong.international;

/**
 * @description 获取曲目元数据的回调
 */
final class Audio233705FetchListener implements MetadataFetchTask.FetchListener
{

  /**
   * 音频数据项
   */
  final AudioItem item;

  /**
   * 容器引用
   */
  final Audio233705 owner;

  /**
   * 构造函数
   * @param outterClass - 类引用
   * @param paramAudioItem - 音频数据项
   */
  Audio233705FetchListener( final Audio233705 outterClass, final AudioItem paramAudioItem )
  {
    super();
    owner = outterClass;
    item = paramAudioItem;
  }

  /**
   * 回调方法
   * @param metadata - 音频元数据 / 参数
   */
  @Override
  public final void onMetadataFetched( final TrackMetadata metadata )
  {
    // Passes the fetched metadata to the owner together with the item captured at construction.
    owner.showTrackInfo( item, metadata );
  }

  /**
   * 回调方法
   * @param badData - bad data
   * @param code - error code
   */
  @Override
  public final void onFetchError( final String badData, final int code )
  {
    // Only codes -3 and -1 store badData in owner.lastBadHtml; for any other code the previous
    // value is kept.
    switch ( code )
    {
      case -3:
      case -1:
      {
        owner.lastBadHtml = badData;
        break;
      }
    }
  }

}
