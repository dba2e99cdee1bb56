package com.obberix.smb.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.obberix.smb.SiffHelper;

/**
 * Started beside ObbeRixService so that removing the app's task still cancels the media
 * notification and resets the player.
 */
public class ObbeRixKilledService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(7232138);

        SiffHelper.handleResetEverything(this);
        stopSelf();
    }
}
