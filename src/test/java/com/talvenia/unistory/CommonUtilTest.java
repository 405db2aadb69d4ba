/*
 * Checks the plug-in's locale, currency, clock and OS-level entries under Robolectric. Each case
 * sets the emulated device's resource qualifiers, publishes a newly built activity as
 * UnityPlayer.currentActivity, then compares CommonUtil's answers with the values that locale
 * implies.
 */
package com.talvenia.unistory;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {
    /**
     * Qualifiers are set before the activity is built, so the new activity starts under that
     * locale.
     */
    private static void startGame(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void localeGivesCountryAndLanguageTag() {
        // The BCP 47 qualifier form keeps the script, so the language tag comes back as zh-Hans-CN
        // and not just zh-CN.
        startGame("b+zh+Hans+CN");
        assertEquals("CN", CommonUtil.getCountryCode());
        assertEquals("zh-Hans-CN", CommonUtil.getLanguageCode());
        startGame("en-rGB");
        assertEquals("GB", CommonUtil.getCountryCode());
        assertEquals("en-GB", CommonUtil.getLanguageCode());
    }

    @Test
    public void currencyFollowsTheLocalesCountry() {
        startGame("en-rGB");
        assertEquals("GBP", CommonUtil.getCurrencyCode());
        assertEquals("£", CommonUtil.getCurrencySymbol());
        startGame("en-rUS");
        assertEquals("USD", CommonUtil.getCurrencyCode());
        assertEquals("$", CommonUtil.getCurrencySymbol());
    }

    @Test
    public void clockAndOsLevel() {
        startGame("en-rUS");
        long before = CommonUtil.elapsedRealtime();
        // Robolectric's SystemClock.sleep advances its clock instead of waiting, so the elapsed
        // time grows by exactly 1500 ms.
        SystemClock.sleep(1500);
        assertEquals(before + 1500, CommonUtil.elapsedRealtime());
        assertEquals(35, CommonUtil.getAndroidVersion());
    }
}
