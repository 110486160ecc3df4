/*
 * Stand-in for the OpenVPN engine's service (de.blinkt.openvpn.core): the engine is a whole VPN
 * device and is not rebuilt here. It binds locally, hands out its management interface and shows
 * the app's notification.
 */
package de.blinkt.openvpn.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import base.VpnBaseActivity;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    static final String CHANNEL = "openvpn_bg";

    private final IBinder binder = new LocalBinder();
    private final OpenVPNManagement management = new OpenVPNManagement();

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public OpenVPNManagement getManagement() {
        return management;
    }

    /** Shows a notification with the given title and text that opens the app's main screen. */
    public void showNotification(String title, String body, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle(title).setContentText(body).setSmallIcon(context.getApplicationInfo().icon).setAutoCancel(true);
        if (context instanceof VpnBaseActivity) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, ((VpnBaseActivity) context).getMainIntent(), PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(1, builder.build());
    }
}
