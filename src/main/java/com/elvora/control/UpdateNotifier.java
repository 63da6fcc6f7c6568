package com.elvora.control;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elvora.quicksetsdk.R;

/**
 * Posts a system notification that a newer version is available. Tapping it opens a view intent
 * whose URL comes from a resource format filled with this package name. It runs as a Runnable on
 * whatever thread executes it and needs the Service context to be live.
 */
class UpdateNotifier implements Runnable {

    final Service service;

    private final String version;

    UpdateNotifier(Service service, String version) {
        this.service = service;
        this.version = version;
    }

    @Override
    public void run() {
        NotificationManager mgr = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence subject = service.getText(R.string.NewVersionAvailableTitle);
        Notification notification = new Notification(R.drawable.icon, subject, System.currentTimeMillis());
        // The MarketURL resource must contain one format slot, which is filled with the package
        // name.
        String marketUrl = String.format(service.getResources().getString(R.string.MarketURL), service.getPackageName());
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, 0);
        // The message resource's format slot receives the version string passed to the
        // constructor.
        CharSequence message = String.format((String) service.getText(R.string.NewVersionAvailable), version);
        notification.setLatestEventInfo(service, subject, message, contentIntent);
        // The fixed id 1 makes a later update notification replace this one instead of stacking.
        mgr.notify(1, notification);
    }
}
