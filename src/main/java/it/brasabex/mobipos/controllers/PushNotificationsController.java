/*
 * Builds and posts one local notification: the constructors fix its title, text, icon and channel,
 * and createLocalPushNotification registers that channel with the system and then shows it. The
 * alert flag picks the high-importance channel.
 */
package it.brasabex.mobipos.controllers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import it.brasabex.mobipos.R;

/**
 * Notifiche locali dei servizi (cassetti, sincronizzazione, chiamate in arrivo): titolo e testo
 * su un canale; un avviso urgente va sul canale ad alta importanza.
 */
public class PushNotificationsController {
    private static final String CHANNEL_DEFAULT = "MOBIPOS";
    private static final String CHANNEL_ALERT = "MOBIPOS_ALERT";

    private final Context context;
    private final String title;
    private final String message;
    private final String channel;
    private final int icon;

    public PushNotificationsController(Context context, String title, String message, boolean alert) {
        // Same as the next constructor, with the default notifications icon.
        this(context, title, message, alert, R.drawable.ic_notifiche);
    }

    public PushNotificationsController(Context context, String title, String message, boolean alert, int icon) {
        this(context, title, message, alert ? CHANNEL_ALERT : CHANNEL_DEFAULT, icon);
    }

    /**
     * A channel named here gets high importance unless it equals CHANNEL_DEFAULT, as the
     * importance choice in createLocalPushNotification shows.
     */
    public PushNotificationsController(Context context, String title, String message, String channel) {
        this(context, title, message, channel, R.drawable.ic_notifiche);
    }

    private PushNotificationsController(Context context, String title, String message, String channel, int icon) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.channel = channel;
        this.icon = icon;
    }

    public void createLocalPushNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service nothing is shown and no error is raised.
        if (manager == null)
            return;
        // The channel id doubles as its visible name; every channel except CHANNEL_DEFAULT is
        // created with IMPORTANCE_HIGH.
        manager.createNotificationChannel(new NotificationChannel(channel, channel,
                CHANNEL_DEFAULT.equals(channel) ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH));
        // BigTextStyle lets a long message show in full when expanded; auto-cancel removes it once
        // tapped.
        Notification notification = new Notification.Builder(context, channel)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .build();
        // The id comes from the clock, so each call posts a new notification instead of replacing
        // the last; the remainder keeps the long within int range before the cast.
        manager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), notification);
    }
}
