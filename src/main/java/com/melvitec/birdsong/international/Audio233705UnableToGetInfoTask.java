/*
 * Runnable that, when run, removes the owner activity's dialog with id 3 and then shows a long
 * toast saying that the track info could not be fetched.
 */
package com.melvitec.birdsong.international;

import android.widget.Toast;

final class Audio233705UnableToGetInfoTask implements Runnable
{
  final Audio233705 owner;

  Audio233705UnableToGetInfoTask( final Audio233705 paramAudioActivity )
  {
    super();
    owner = paramAudioActivity;
  }

  @Override
  public final void run()
  {
    owner.removeDialog( 3 );
    Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }

}
