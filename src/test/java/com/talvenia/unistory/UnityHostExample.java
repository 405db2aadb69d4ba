/*
 * Calls the plug-in's CommonUtil and NotificationHelper entries and then the PushSecureVault
 * calls, in the order a game would, printing each result. The device is prepared first: installer,
 * signing lineage and advertising ID through Robolectric's shadows, and the zh-Hans-CN locale
 * through @Config. The LocalBase extract and the vault's begin calls are asynchronous, so the
 * example polls each one until it leaves its running state before reading results. The key-store
 * provider is added just before the vault section, the first code here that uses it.
 */
package com.talvenia.unistory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.torronix.justpushme.vault.PushSecureVault;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.Arrays;

import stubs.keystore.AndroidKeyStoreProvider;

/**
 * The example: does Unity's part (an activity set as UnityPlayer.currentActivity, the device's state set
 * through Robolectric's shadows), then calls the plug-in's entries as the game would and prints what
 * comes back. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "b+zh+Hans+CN")
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Published before any entry runs, as each test in this package also does.
        UnityPlayer.currentActivity = activity;
        shadowOf(activity.getPackageManager())
                .setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        PackageInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        info.signingInfo = new SigningInfo();
        Signature oldKey = new Signature("old signing certificate".getBytes());
        Signature newKey = new Signature("new signing certificate".getBytes());
        shadowOf(info.signingInfo).setSignatures(new Signature[] {newKey});
        // newKey is the only current signer and the last entry in the history. So
        // getCurrentSignatureSHA1 prints newKey's digest, and the digest lists show oldKey first.
        shadowOf(info.signingInfo).setPastSigningCertificates(new Signature[] {oldKey, newKey});
        // limit_ad_tracking is left unset, so getAmazonAdvertisingId prints this ID.
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "6c1e9f4a-0b52-4d0e-9a77-3f5a2b1c8d90");

        print("getCountryCode", CommonUtil.getCountryCode());
        print("getLanguageCode", CommonUtil.getLanguageCode());
        print("getCurrencyCode", CommonUtil.getCurrencyCode());
        print("getCurrencySymbol", CommonUtil.getCurrencySymbol());
        print("elapsedRealtime", CommonUtil.elapsedRealtime());
        print("getAndroidVersion", CommonUtil.getAndroidVersion());
        print("getInstallerPackageName", CommonUtil.getInstallerPackageName());
        print("isGooglePlayServicesAvailable", CommonUtil.isGooglePlayServicesAvailable());
        print("getAmazonAdvertisingId", CommonUtil.getAmazonAdvertisingId());
        print("getSignaturesMD5", Arrays.toString(CommonUtil.getSignaturesMD5()));
        print("getSignaturesSHA1", Arrays.toString(CommonUtil.getSignaturesSHA1()));
        print("getSignaturesSHA256", Arrays.toString(CommonUtil.getSignaturesSHA256()));
        print("getCurrentSignatureSHA1", CommonUtil.getCurrentSignatureSHA1());
        print("getCurrentNotificationsStatus", NotificationHelper.getCurrentNotificationsStatus());
        NotificationHelper.redirectToSetting();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent carries the app-details action and a package: URI for this app.
        print("redirectToSetting started", started.getAction() + " " + started.getData());

        // The LocalBase extract: two bundles of the packed StreamingAssets file LocalBase.bin, into the app's files.
        String[] md5s = {"40d2794d0bd00058cb4f4044dd76f447", "eb16efd2f850623f3ad5cc035590e3e2"};
        // Final files go under the activity's files directory in bundles, with each temp file
        // beside its final file under a .tmp suffix.
        File bundles = new File(activity.getFilesDir(), "bundles");
        String[] finals = {new File(bundles, md5s[0]).getPath(), new File(bundles, md5s[1]).getPath()};
        String[] temps = {finals[0] + ".tmp", finals[1] + ".tmp"};
        String taskId = CommonUtil.startExtractLocalBaseTask("LocalBase.bin", md5s, finals, temps);
        String[] state = CommonUtil.getExtractLocalBaseTaskState(taskId);
        // A state whose first entry is "0" is still running. Polling every 10 ms waits for it to
        // end, with no limit on the wait.
        while (state[0].equals("0")) {
            Thread.sleep(10);
            state = CommonUtil.getExtractLocalBaseTaskState(taskId);
        }
        print("getExtractLocalBaseTaskState " + taskId, Arrays.toString(state));
        // Lists the bundles directory, where the extracted records end up, each named by its md5.
        for (File bundle : bundles.listFiles()) {
            print("extracted " + bundle.getName(), new String(Files.readAllBytes(bundle.toPath())));
        }
        CommonUtil.cleanupExtractLocalBaseTask(taskId);
        // After cleanup, the state reports the task as not found.
        print("after cleanupExtractLocalBaseTask", Arrays.toString(CommonUtil.getExtractLocalBaseTaskState(taskId)));

        // The vault: the device's key store, as Android installs it at process start.
        Security.addProvider(new AndroidKeyStoreProvider());
        // Every vault call below gets the same prefix, folder and id, so all of them act on one
        // stored value.
        String aliasPrefix = "push_vault_", directory = "push_vault", id = "player-1";
        // Nothing is stored yet, so this prints null.
        print("read", PushSecureVault.read(activity, aliasPrefix, directory, id));
        print("compareExchange(null, first)", PushSecureVault.compareExchange(activity, aliasPrefix, directory, id, null, "first"));
        print("read", PushSecureVault.read(activity, aliasPrefix, directory, id));
        // "stale" does not match "first", so this prints false and leaves "first" stored.
        print("compareExchange(stale, second)", PushSecureVault.compareExchange(activity, aliasPrefix, directory, id, "stale", "second"));
        print("compareExchange(first, second)", PushSecureVault.compareExchange(activity, aliasPrefix, directory, id, "first", "second"));
        print("read", PushSecureVault.read(activity, aliasPrefix, directory, id));
        // status() is 0 while the operation runs. The tests see 1 once it has finished and -1 when
        // it has failed.
        PushSecureVault.Operation exchange = PushSecureVault.beginCompareExchange(activity, aliasPrefix, directory, id, "second", "third");
        while (exchange.status() == 0) {
            Thread.sleep(10);
        }
        print("beginCompareExchange(second, third) status, exchanged", exchange.status() + ", " + exchange.exchanged());
        PushSecureVault.Operation read = PushSecureVault.beginRead(activity, aliasPrefix, directory, id);
        while (read.status() == 0) {
            Thread.sleep(10);
        }
        print("beginRead status, value", read.status() + ", " + read.value());
        // release drops the value held by the operation; value() gives null after it.
        read.release();
    }

    private static void print(String entry, Object result) {
        System.out.println(entry + ": " + result);
    }
}
