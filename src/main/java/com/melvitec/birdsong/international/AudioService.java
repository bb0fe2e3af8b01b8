package com.melvitec.birdsong.international;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. (Skeleton: the playback issue fills it in.)
 */
public class AudioService extends Service {
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
