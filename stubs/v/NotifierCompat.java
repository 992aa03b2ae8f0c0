// Stand-in for the notifier InstallResultReceiver names: hands on to androidx.core's manager.
package v;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public final class NotifierCompat {
    private final NotificationManagerCompat manager;

    public NotifierCompat(Context context) {
        manager = NotificationManagerCompat.from(context);
    }

    @SuppressWarnings("MissingPermission")
    public void notify(String tag, int id, Notification notification) {
        manager.notify(tag, id, notification);
    }
}
