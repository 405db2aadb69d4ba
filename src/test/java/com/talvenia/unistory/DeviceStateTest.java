/*
 * Checks the plug-in's device-state entries against state written through Robolectric's shadows:
 * the installer recorded for the package, the Play services check, the Amazon advertising ID in
 * Settings.Secure, and MD5, SHA-1 and SHA-256 digests of the signing certificates. setUp publishes
 * a fresh activity as UnityPlayer.currentActivity before each test. setSigners rewrites the
 * signing data that the package manager reports for that activity's package.
 */
package com.talvenia.unistory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {
    // Digests of "abc" and of "" are the published test vectors of MD5, SHA-1 and SHA-256.
    private static final Signature ABC = new Signature("abc".getBytes(StandardCharsets.US_ASCII));
    private static final Signature EMPTY = new Signature(new byte[0]);
    private static final String ABC_SHA1 = "A9:99:3E:36:47:06:81:6A:BA:3E:25:71:78:50:C2:6C:9C:D0:D8:9D";
    private static final String EMPTY_SHA1 = "DA:39:A3:EE:5E:6B:4B:0D:32:55:BF:EF:95:60:18:90:AF:D8:07:09";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /**
     * Replaces the SigningInfo in the package info Robolectric keeps for this package. signers is
     * the current signer set and history is the list of past signing certificates; a null history
     * leaves no lineage, and the last test shows that this makes getCurrentSignatureSHA1 use the
     * signer set instead.
     */
    private void setSigners(Signature[] signers, Signature[] history) {
        PackageInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(signers);
        shadowOf(info.signingInfo).setPastSigningCertificates(history);
    }

    @Test
    public void installerOfThePackage() throws Exception {
        assertEquals("com.talvenia.unistory", activity.getPackageName());
        // With no install source recorded, the installer comes back as an empty string, not null.
        assertEquals("", CommonUtil.getInstallerPackageName());
        // The second package is the initiating one and the third is the installer; the plug-in
        // reports the third.
        shadowOf(activity.getPackageManager())
                .setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.amazon.venezia");
        assertEquals("com.amazon.venezia", CommonUtil.queryInstallerPackageName());
        // After the query, getInstallerPackageName also gives the new installer rather than the
        // empty string seen before.
        assertEquals("com.amazon.venezia", CommonUtil.getInstallerPackageName());
    }

    @Test
    public void playServicesAnswerWithoutThrowing() {
        // Robolectric's device has no valid Play services: SERVICE_INVALID, which the user can resolve.
        assertEquals(ConnectionResult.SERVICE_INVALID,
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity));
        assertTrue(CommonUtil.isGooglePlayServicesAvailable());
    }

    @Test
    public void amazonAdvertisingIdHonoursLimitAdTracking() {
        ContentResolver resolver = activity.getContentResolver();
        Settings.Secure.putString(resolver, "advertising_id", "df07c7dc-cea7-4a89-b328-810ff5acb15d");
        assertEquals("df07c7dc-cea7-4a89-b328-810ff5acb15d", CommonUtil.getAmazonAdvertisingId());
        // Once limit_ad_tracking is 1, the stored ID is withheld and an empty string comes back.
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
        assertEquals("", CommonUtil.getAmazonAdvertisingId());
    }

    @Test
    public void signatureDigestsInHistoryOrder() {
        // Digests follow the history, ABC then EMPTY, not the single current signer. Each digest
        // is uppercase hex pairs joined by colons: 16 pairs for MD5 and 32 for SHA-256.
        setSigners(new Signature[] {EMPTY}, new Signature[] {ABC, EMPTY});
        assertArrayEquals(new String[] {
                "90:01:50:98:3C:D2:4F:B0:D6:96:3F:7D:28:E1:7F:72",
                "D4:1D:8C:D9:8F:00:B2:04:E9:80:09:98:EC:F8:42:7E"}, CommonUtil.getSignaturesMD5());
        assertArrayEquals(new String[] {ABC_SHA1, EMPTY_SHA1}, CommonUtil.getSignaturesSHA1());
        assertArrayEquals(new String[] {
                "BA:78:16:BF:8F:01:CF:EA:41:41:40:DE:5D:AE:22:23:B0:03:61:A3:96:17:7A:9C:B4:10:FF:61:F2:00:15:AD",
                "E3:B0:C4:42:98:FC:1C:14:9A:FB:F4:C8:99:6F:B9:24:27:AE:41:E4:64:9B:93:4C:A4:95:99:1B:78:52:B8:55"},
                CommonUtil.getSignaturesSHA256());
    }

    @Test
    public void currentSignatureIsTheLastInHistoryOrTheSortedSet() throws Exception {
        // When there is a history, the current signature is its last entry, ABC.
        setSigners(new Signature[] {EMPTY}, new Signature[] {EMPTY, ABC});
        assertEquals(ABC_SHA1, CommonUtil.getCurrentSignatureSHA1());
        setSigners(new Signature[] {EMPTY, ABC}, null);
        // Without a history, the SHA-1 digests of all signers are joined by | in ascending text
        // order. A9... sorts before DA..., so ABC leads although EMPTY was given first.
        assertEquals(ABC_SHA1 + "|" + EMPTY_SHA1, CommonUtil.getCurrentSignatureSHA1());
        // The digest list itself keeps the signers in the order they were given, unsorted.
        assertArrayEquals(new String[] {EMPTY_SHA1, ABC_SHA1}, CommonUtil.getSignaturesSHA1());
    }
}
