// Stand-in for the notification builder InstallResultReceiver names: androidx.core's builder.
package v;

import android.content.Context;

import androidx.core.app.NotificationCompat;

public class NotificationBuilder extends NotificationCompat.Builder {
    public NotificationBuilder(Context context, String channelId) {
        super(context, channelId);
    }

    public static CharSequence sanitize(CharSequence text) {
        return limitCharSequenceLength(text);
    }
}
