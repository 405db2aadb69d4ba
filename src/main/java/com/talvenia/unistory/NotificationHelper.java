/*
 * Reports whether notifications are enabled for the app and opens system settings so the user can
 * change them. The app details screen is tried first, and the general settings screen is opened
 * only if that launch throws. Both launches go through a static helper that logs a debug line and
 * skips a null intent.
 */
package com.talvenia.unistory;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

public class NotificationHelper {
    // Returns 0 (unavailable), 1 (authorized)
    public static int getCurrentNotificationsStatus() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(UnityPlayer.currentActivity.getApplicationContext());
        return notificationManager.areNotificationsEnabled() ? 1 : 0;
    }

    public static void redirectToSetting() {
        try {
            String packageName = UnityPlayer.currentActivity.getPackageName();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI selects this app's details screen rather than the general settings
            // list.
            intent.setData(Uri.parse("package:" + packageName));
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(UnityPlayer.currentActivity, intent);
        } catch (Exception e) {
            Log.e("NotificationHelper", e.getMessage());

            // A second failure here is only logged, so the method never throws.
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(UnityPlayer.currentActivity, intent);
            } catch (Exception fallbackException) {
                Log.e("NotificationHelper", fallbackException.getMessage());
            }
        }
    }

    /**
     * Returns without action for a null intent; otherwise starts the activity and lets any
     * exception reach the caller.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        activity.startActivity(intent);
    }
}
