/*
 * Handles the result broadcast from PackageInstaller for a self-update install session. When the
 * system needs the user to confirm, it opens the confirmation screen directly if MainActivity
 * reports being in the foreground. Otherwise it posts a notification that opens that screen later.
 * On success it does nothing, and any other status is saved to shared preferences as an error
 * string.
 */
package com.bradalia.bradalia;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class InstallResultReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Dereferencing both arguments makes a null context or intent fail at once with
        // NullPointerException.
        context.getClass();
        intent.getClass();
        
        // A missing status extra yields -999, which lands in the default branch and is recorded as
        // an error.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.i("AAUpdate", "install status=" + status + " msg=" + msg);
        
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                Intent confirmIntent;
                // API 33 added the type-checked getParcelableExtra; older releases only have the
                // untyped form.
                if (Build.VERSION.SDK_INT >= 33) {
                    confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                } else {
                    confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                }
                
                // Launch the confirmation screen directly when allowed, otherwise fall back to a notification
                if (MainActivity.inForeground && confirmIntent != null) {
                    // If the direct launch throws, control falls through to the notification path
                    // instead of returning.
                    try {
                        context.startActivity(confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return;
                    } catch (Throwable t) {
                        // Ignored
                    }
                }
                
                try {
                    // An unset version gives an empty string, so the title still builds without
                    // "null".
                    String verStr = context.getSharedPreferences("aa_ota", Context.MODE_PRIVATE).getString("ver", "");
                    if (verStr == null) {
                        verStr = "";
                    }
                    
                    // Without a confirmation intent, the notification opens MainActivity instead.
                    Intent i = confirmIntent;
                    if (confirmIntent == null) {
                        i = new Intent(context, MainActivity.class);
                    }
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    // The fixed request code 77 with FLAG_UPDATE_CURRENT reuses one PendingIntent
                    // slot, so a later result replaces the earlier target intent.
                    PendingIntent pi = PendingIntent.getActivity(
                            context, 77, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "air_raid_notice");
                    builder.setContentTitle("🔄 လေယာဉ်သတိ " + verStr + " — update အသင့်");
                    builder.setContentText("နှိပ်ပြီး Install လုပ်ပါ (data မပျောက်)");
                    builder.setSmallIcon(R.mipmap.ic_launcher);
                    builder.setAutoCancel(true);
                    builder.setContentIntent(pi);

                    // The fixed id 1031 with a null tag makes each new notice replace the previous
                    // one rather than stack.
                    NotificationManagerCompat.from(context).notify(null, 1031, builder.build());
                } catch (Throwable t) {
                    // Ignored
                }
                break;
                
            case PackageInstaller.STATUS_SUCCESS:
                // Nothing to do on success
                break;
                
            default:
                SharedPreferences sp = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                // For example, status 1 with a null message is stored as "1 ". The file name and
                // "flutter." key prefix match the convention of Flutter's shared_preferences
                // plugin.
                sp.edit().putString("flutter.update_error", "" + status + " " + (msg != null ? msg : "")).apply();
                break;
        }
    }
}
