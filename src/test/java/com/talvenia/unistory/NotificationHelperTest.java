/*
 * Checks NotificationHelper against Robolectric's shadows. The notification status follows the
 * switch set on the shadow NotificationManager. redirectToSetting starts the app's details screen
 * or, when that cannot be started, the general settings screen.
 */
package com.talvenia.unistory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void notificationStatusFollowsTheDeviceSwitch() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The status is an int: 1 while notifications are enabled and 0 once they are turned off.
        shadowOf(manager).setNotificationsEnabled(true);
        assertEquals(1, NotificationHelper.getCurrentNotificationsStatus());
        shadowOf(manager).setNotificationsEnabled(false);
        assertEquals(0, NotificationHelper.getCurrentNotificationsStatus());
    }

    @Test
    public void redirectToSettingOpensTheAppDetails() {
        NotificationHelper.redirectToSetting();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The details screen is addressed by a package: URI naming this app.
        assertEquals(Uri.parse("package:" + activity.getPackageName()), started.getData());
    }

    @Test
    public void redirectToSettingFallsBackToGeneralSettings() {
        // Only the general settings screen resolves, so opening the app details screen throws.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        // Registers an activity for ACTION_SETTINGS alone, so only the fallback can start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);

        NotificationHelper.redirectToSetting();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Settings.ACTION_SETTINGS, shadow.getNextStartedActivity().getAction());
        // Exactly one start is recorded: the failed details intent leaves no entry.
        assertEquals(null, shadow.getNextStartedActivity());
    }
}
