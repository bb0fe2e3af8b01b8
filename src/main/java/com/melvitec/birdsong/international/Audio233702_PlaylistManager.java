/*
 * Runs as an IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker
 * thread, while a CANCEL intent is acted on at once in onStartCommand on the main thread. LOAD
 * reads a stored playlist through a PlaylistLoader and rejects it when it is older than a maximum
 * age. EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records its status both in a volatile field and in
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * context, and each outcome is announced by a broadcast. The static currentPlaylist is shared by
 * the static accessors and by the three handlers.
 */
package com.melvitec.birdsong.international;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * @description 播放列表管理器
 */
public class Audio233702_PlaylistManager
  extends IntentService
{

  /**
   * 当前播放列表
   */
  private static Playlist currentPlaylist;

  /**
   * 存放播放列表当前状态
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * 布尔值，设置该标志位 true 则中断服务程序
   */
  private volatile boolean cancelled;

  /**
   * 播放列表加载/保存器
   */
  private volatile Playlist.PlaylistLoader storage;

  /**
   * 播放列表构建器
   */
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * 构造函数
   */
  public Audio233702_PlaylistManager()
  {
    // 将类名作为默认服务名称
    super( "Audio233702" + "_PlaylistManager" );
  }

  /**
   * 静态函数，获取当前播放列表
   * @return 当前播放列表
   */
  static Playlist getCurrentPlaylist()
  {
    // Returns the playlist last stored by a successful LOAD or EXPAND or by setCurrentPlaylist; it
    // stays null until one of these runs, and EXPAND and SAVE take it as their input.
    return Audio233702_PlaylistManager.currentPlaylist;
  }

  /**
   * 加载播放列表 API 主体
   * @param filename - 播放列表文件名
   * @param maxAge - 有效时间期限
   * @return 播放列表实例
   */
  private Playlist loadPlaylist( String filename, long maxAge )
  {
    // 本地对象
    Playlist playlist = null;
    // 创建加载器
    storage = new Playlist.PlaylistLoader();
    if ( storage != null )
    {
      // Java requires the subclass FileNotFoundException to be caught ahead of IOException; that
      // order lets a missing file report NOT_FOUND rather than ERROR_LOADING.
      try
      {
        // 加载开始前的时间戳
        final long now = System.currentTimeMillis();
        // 开始加载
        storage.load( this, filename );
        // 未取消且未失败时才继续
        if ( ( storage.isCancelled() == false ) && ( storage.hasFailed() == false ) )
        {
          // 计算时间差
          final long age = now - storage.timestamp;
          // 如果当前播放列表已长期过期，设定错误码为 STALE
          if ( ( maxAge > 0 ) && ( ( age < 0 ) || ( age > maxAge ) ) )
          {
            // Age is counted from the time taken just before loading. With the default maxAge of
            // 86,400,000 ms, a timestamp 90,000,000 ms old gives an age above maxAge and so STALE,
            // as does a timestamp later than now (negative age); a maxAge of 0 or less skips the
            // check.
            setStatus( PlaylistStatus.STALE );
          }
          else
          { // 加载已存储的播放列表
            // Only this branch yields a playlist, so a non-null result always comes with FRESH
            // status.
            playlist = storage.getPlaylist( this );
            setStatus( PlaylistStatus.FRESH );
          }
        }
      }
      catch ( final FileNotFoundException e )
      {
        // A missing file gives NOT_FOUND and a null result, which LOAD reports through a
        // not-loaded broadcast rather than an error broadcast.
        setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch ( final IOException e )
      {
        e.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    // Null means stale, missing, unreadable, or a loader that reported cancelled or failed; in
    // that last case no status is set here, so the caller's LOADING stays in place.
    return playlist;
  }

  /**
   * 读取当前播放列表状态
   * @param appContext - 当前上下文对象
   * @return 状态
   */
  static PlaylistStatus readStatus( final ContextWrapper appContext )
  {
    // 初始化局部引用变量 status
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // 偏好设置对象
    final SharedPreferences prefs = appContext.getSharedPreferences(
        "com.melvitec.birdsong.international.Audio233702.PlaylistManager", Context.MODE_PRIVATE
        );
    // 如果 prefs 存在 实例对象 且 成员"状态"，存在
    if ( ( prefs != null ) && prefs.contains( "STATUS" ) )
    {
      // 存放当前状态 错误码
      status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
    }
    // Reads the same preferences file and key that setStatus writes, so another component can see
    // this service's latest status; it yields UNKNOWN when nothing was ever stored, and the stored
    // text must be a constant name as setStatus writes it.
    return status;
  }

  /**
   * 静态函数，设定当前播放列表
   * @param playlist
   */
  static void setCurrentPlaylist( final Playlist playlist )
  {
    // Replaces the shared playlist that the next EXPAND expands and the next SAVE writes; a later
    // successful LOAD or EXPAND overwrites it.
    Audio233702_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * 保存播放列表
   * @param playlist - 播放列表实例
   * @param filename - 播放列表文件名
   */
  private void savePlaylist( final Playlist playlist, final String filename )
  {
    // Saving needs a playlist and a non-empty file name; failing either skips straight to the
    // ERROR_SAVING report below.
    if ( ( playlist != null ) && ( filename != null ) && ( "".equals( filename ) == false ) )
    {
      // 将当前播放列表状态设定为 保存状态
      setStatus( PlaylistStatus.SAVING );
      // 装载播放列表实例到数据
      storage = new Playlist.PlaylistLoader( playlist );
      if ( storage != null )
      {
        // storage now holds the saving loader, so onStartCommand and onDestroy act on it while the
        // write runs.
        try
        {
          // 开始保存
          storage.save( this, filename );
          // 设定播放列表为已保存状态
          setStatus( PlaylistStatus.SAVED );
          // 创建意图对象
          final Intent intent = new Intent();
          // 设定动作
          intent.setAction( "com.melvitec.birdsong.international.Audio233702.PlaylistManager.broadcast.PLAYLIST_SAVED" );
          // 设置意图类别
          intent.addCategory( Intent.CATEGORY_DEFAULT );
          // 设置扩展数据
          intent.putExtra( "com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename );
          // 发送意图
          sendBroadcast( intent );
          // Returning here keeps a successful save from falling through to the error report.
          return;
        }
        catch ( final IOException e )
        {
          e.printStackTrace();
        }
      }
    }
    // 设置具体错误状态 ERROR_SAVING
    setStatus( PlaylistStatus.ERROR_SAVING );
    // Reached when the playlist is null, the file name is null or empty, or the write threw; the
    // file name is attached only when it is not null.
    broadcastError( filename, null );
  }

  /**
   * 设置播放列表管理器状态
   * @param status
   */
  private void setStatus( final PlaylistStatus status )
  {
    // The field is set first because broadcastError reads it for the status extra; commit then
    // stores the value synchronously, so the static status checks see it as soon as this returns.
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(
        "com.melvitec.birdsong.international.Audio233702.PlaylistManager", Context.MODE_PRIVATE
        );
    if ( prefs != null )
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if ( editor != null )
      {
        editor.putString( "STATUS", status.name() );
        editor.commit();
      }
    }
  }

  /**
   * 播放列表管理器错误广播器
   * @param filename - 播放列表存放文件路径
   * @param playlistId - 播放列表可选标识
   */
  private void broadcastError( final String filename, final String playlistId )
  {
    // 创建意图对象
    final Intent intent = new Intent();
    // 设定动作
    intent.setAction( "com.melvitec.birdsong.international.Audio233702.PlaylistManager.broadcast.ERROR" );
    // 设定类别
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    // 添加附加字段
    intent.putExtra( "com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", status.name() );
    // 如果播放列表文件名不为空
    if ( filename != null ) // Attach filename
    {
      // Every error broadcast carries the status name; the file name and playlist id are added
      // only when given, so a receiver must allow for either being absent.
      intent.putExtra( "com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename );
    }
    // 如果播放列表标识不为空
    if ( playlistId != null ) // Attach playlist ID
    {
      intent.putExtra( "com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", playlistId );
    }
    // 发送错误广播
    sendBroadcast( intent );
  }

  /**
   * 是否正在扩充播放列表
   * @param appContext
   * @return 布尔值
   */
  static boolean isExpanding( final ContextWrapper appContext )
  {
    // Compares only the stored status, so it turns false once EXPAND moves on to EXPANDED, a
    // cancelled or error status, or a following save.
    return readStatus( appContext ) == PlaylistStatus.EXPANDING;
  }

  /**
   * 是否正在加载或扩充播放列表
   * @param appContext
   * @return 布尔值
   */
  static boolean isLoading( final ContextWrapper appContext )
  {
    // 读取播放器列表管理器状态
    final PlaylistStatus status = readStatus( appContext );
    // 返回布尔值
    return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
  }

  /**
   * 播放列表管理器是否在保存或扩充播放列表
   * @param appContext - 上下文对象
   * @return 布尔值
   */
  static boolean isSaving( final ContextWrapper appContext )
  {
    // 读取状态
    final PlaylistStatus status = readStatus( appContext );
    // EXPANDING counts here too, as it does in isLoading, so both checks report true during an
    // expansion.
    return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // While the service is SAVING the loader is left alone, so a write under way is not marked
    // cancelled; otherwise a loader still loading or saving is marked CANCELLED.
    if ( status != PlaylistStatus.SAVING )
    {
      if ( ( storage != null ) && ( ( storage.isLoading() ) || ( storage.isSaving() ) ) )
      {
        storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // A builder that is still pending or running is cancelled before the base class shuts its
    // worker down.
    if ( ( expander != null ) && ( ( expander.isPending() ) || ( expander.isRunning() ) ) )
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * 处理加载、扩充与保存请求
   * @param intent
   */
  @Override
  protected void onHandleIntent( final Intent intent )
  {
    // 检查意图对象
    if ( intent != null )
    {
      // 获取意图动作
      final String action = intent.getAction();
      // 如果意图为 com.melvitec.birdsong.international.Audio233702.PlaylistManager.action.LOAD
      if ( "com.melvitec.birdsong.international.Audio233702.PlaylistManager.action.LOAD".equals( action ) )
      {
        // 将播放器列表管理器设定为 加载状态
        setStatus( PlaylistStatus.LOADING );
        // 读取播放列表文件名
        final String filename = intent.getStringExtra( "com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME" );
        // 读取播放列表最大有效时长
        final long maxAge = intent.getLongExtra(
            "com.melvitec.birdsong.international.PlaylistManager.extra.MAX_AGE_MILLISECS", ( 24 * 60 * 60 * 1000 )
            ); // Default to 1 day
        // 尝试加载播放列表
        if ( ( filename != null ) && ( "".equals( filename ) == false ) )
        {
          // The result is used only if neither the service's cancel flag, nor the loader, nor a
          // builder left from an earlier EXPAND reports cancellation; otherwise the outcome is
          // CANCELLED_LOADING.
          final Playlist playlist = loadPlaylist( filename, maxAge );
          // Only proceed if not cancelled - otherwise STOP!
          if ( ( cancelled == false ) && ( ( storage == null ) || ( storage.isCancelled() == false ) )
              && ( ( expander == null ) || ( expander.isCancelled() == false ) ) )
          {
            if ( playlist != null )
            { // Already loaded from disk
              final Playlist currentPlaylist = playlist;
              if ( currentPlaylist != null )
              {
                // Broadcast
                final Intent broadcastIntent = new Intent();
                // The shared currentPlaylist is set to the loaded one before the broadcast is
                // sent, so receivers of PLAYLIST_LOADED can read it through getCurrentPlaylist;
                // the status stays FRESH.
                broadcastIntent
                    .setAction( "com.melvitec.birdsong.international.Audio233702.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                // Store reference to current playlist
                Audio233702_PlaylistManager.currentPlaylist = playlist;
                broadcastIntent.putExtra( "com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename );
                sendBroadcast( broadcastIntent );
              }
            }
            else
            { // Failed to load from disk
              // Broadcast
              final Intent broadcastIntent = new Intent();
              // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND,
              // ERROR_LOADING, or LOADING when the loader reported failure without throwing.
              broadcastIntent
                  .setAction( "com.melvitec.birdsong.international.Audio233702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
              broadcastIntent.putExtra( "com.melvitec.birdsong.international.PlaylistManager.extra.STATUS", status.name() );
              broadcastIntent.putExtra( "com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME", filename );
              sendBroadcast( broadcastIntent );
            }
          }
          else
          { // Play-list loading cancelled
            // A cancel seen after loading overrides any outcome, including a playlist that did
            // load; that playlist is dropped and currentPlaylist is left unchanged.
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError( filename, null );
          }
        }
        else
        { // No filename was provided
          // A null or empty file name skips loading; the error broadcast then has no file name
          // extra when the name was null.
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( filename, null );
        }
      }
      // Expand
      else if ( "com.melvitec.birdsong.international.Audio233702.PlaylistManager.action.EXPAND".equals( action ) )
      {
        // From here until the expansion ends, isLoading and isSaving also report true.
        setStatus( PlaylistStatus.EXPANDING );
        // 只读取一次当前播放列表
        final Playlist currentPlaylist = Audio233702_PlaylistManager.currentPlaylist;
        // The shared playlist was read once into a local, so a setCurrentPlaylist call during the
        // expansion cannot change the input midway.
        if ( currentPlaylist != null )
        {
          final String playlistId = currentPlaylist.id; // ID
          int filesResId = 0; // Entry array
          // Each of the four ids must name a string-array resource; an absent extra gives 0, which
          // names none.
          filesResId = intent.getIntExtra( "com.melvitec.birdsong.international.PlaylistManager.extra.FILES_RES_ID", 0 );
          int titlesResId = 0; // Title array
          titlesResId = intent.getIntExtra( "com.melvitec.birdsong.international.PlaylistManager.extra.TITLES_RES_ID", 0 );
          int descriptionsResId = 0; // Description array
          descriptionsResId = intent.getIntExtra(
              "com.melvitec.birdsong.international.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
              );
          int trackTypesResId = 0; // Track type array
          trackTypesResId = intent.getIntExtra(
              "com.melvitec.birdsong.international.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
              );
          final String filename = intent
              .getStringExtra( "com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME" );
          boolean saveAfterExpanding = false;
          // A null file name also passes this test, because "".equals(null) is false; the save
          // flag is then read, and savePlaylist reports ERROR_SAVING for the missing name.
          if ( "".equals( filename ) == false )
          {
            saveAfterExpanding = intent
                .getBooleanExtra(
                    "com.melvitec.birdsong.international.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                    );
          }
          Playlist playlist = null;
          // Ensure not cancelled at this point
          if ( cancelled )
          {
            // A cancel that arrived before building is reported here, and the status it sets makes
            // the checks below skip every other outcome.
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, currentPlaylist.id );
          }
          else
          {
            if ( currentPlaylist != null )
            {
              // Get access to resources
              final Resources resources = getResources();
              if ( resources != null )
              {
                // The builder starts from the current playlist's id and title; holding it in the
                // field lets onStartCommand and onDestroy cancel it while it works.
                expander = new Playlist.PlaylistBuilder( currentPlaylist.id, currentPlaylist.title );
                if ( expander != null )
                {
                  final String[] files = resources.getStringArray( filesResId );
                  final String[] titles = resources.getStringArray( titlesResId );
                  final String[] descriptions = resources.getStringArray( descriptionsResId );
                  final String[] trackTypes = resources.getStringArray( trackTypesResId );
                  // 复制播放列表属性
                  expander.creator = currentPlaylist.creator;
                  expander.annotation = currentPlaylist.annotation;
                  expander.info = currentPlaylist.info;
                  expander.image = currentPlaylist.image;
                  // Creator, annotation, info and image are copied above so the rebuilt playlist
                  // keeps them; the arrays go to addTracks in files, titles, descriptions, track
                  // types order.
                  playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                }
              }
            }
          }
          // Ensure expansion was not cancelled
          if ( status == PlaylistStatus.CANCELLED_EXPANDING )
          {
            // The cancel was already reported before any builder ran.
          }
          else if ( ( expander != null ) && ( expander.isCancelled() ) )
          {
            // A builder cancelled while it ran wins over its result, so a built playlist is
            // discarded and the shared one stays as it was.
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlistId );
          }
          else if ( playlist != null )
          { // Expanded currentPlaylist successfully
            setStatus( PlaylistStatus.EXPANDED );
            // Broadcast
            if ( playlist != null )
            {
              final Intent broadcastIntent = new Intent();
              // The shared playlist becomes the expanded one before the broadcast, which carries
              // the new playlist's id.
              broadcastIntent
                  .setAction( "com.melvitec.birdsong.international.Audio233702.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
              // Store reference to current playlist
              Audio233702_PlaylistManager.currentPlaylist = playlist;
              broadcastIntent.putExtra(
                  "com.melvitec.birdsong.international.PlaylistManager.extra.PLAYLIST_ID", playlist.id
                  );
              sendBroadcast( broadcastIntent );
            }
            if ( saveAfterExpanding )
            {
              // A save runs only when the intent asked for it; its SAVING and then SAVED or
              // ERROR_SAVING status replace EXPANDED.
              savePlaylist( playlist, filename );
            }
          }
          else
          { // Failed to expand currentPlaylist;
            // No playlist came out of the build step, so the error carries the id of the playlist
            // that was to be expanded.
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, playlistId );
          }
        }
        else
        { // No current playlist
          // Without a current playlist there is nothing to expand, and the error has neither a
          // file name nor an id.
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
        }
      }
      // Save
      else if ( "com.melvitec.birdsong.international.Audio233702.PlaylistManager.action.SAVE".equals( action ) )
      {
        // SAVING is set here and again inside savePlaylist; the input is the shared playlist, so a
        // SAVE before any LOAD, EXPAND or setCurrentPlaylist ends in ERROR_SAVING.
        setStatus( PlaylistStatus.SAVING );
        final String filename = intent.getStringExtra( "com.melvitec.birdsong.international.PlaylistManager.extra.FILENAME" );
        savePlaylist( currentPlaylist, filename );
      }
      // Cancel (handled in onStartCommand)
      else if ( "com.melvitec.birdsong.international.Audio233702.PlaylistManager.action.CANCEL".equals( action ) )
      {
      }
    }
  }

  @Override
  public int onStartCommand( final Intent intent, final int flags, final int startId )
  {
    if ( intent != null )
    { // Check for action types
      // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
      // effect while an earlier intent is still being handled on the worker.
      if ( "com.melvitec.birdsong.international.Audio233702.PlaylistManager.action.CANCEL".equals( intent.getAction() ) )
      {
        // The flag is never reset in this instance, so LOAD and EXPAND intents it handles later
        // end as cancelled when they reach their cancel checks.
        cancelled = true;
        // Ensures storage
        if ( storage != null )
        {
          storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Ensure expander
        if ( expander != null )
        {
          expander.cancel();
        }
        // stopSelf ends the service and leads to onDestroy; the CANCEL intent is still passed to
        // the base class, and if it reaches onHandleIntent it falls into the empty CANCEL branch.
        stopSelf();
      }
    }
    return super.onStartCommand( intent, flags, startId );
  }
}
