/*
 * Exercises PushSecureVault on a Robolectric device with the in-memory key store provider. It
 * covers blocking read and compareExchange, their polled begin forms, rejection of bad names and
 * of a changed file, and recovery after a write that fails part way. Every test gets a new key
 * store and new app data, so the vault starts empty. The full-disk helper uses jnr-posix's native
 * calls and restores the old file-size limit however the exchange ends.
 */
package com.torronix.justpushme.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;

import jnr.constants.platform.RLIMIT;
import jnr.posix.POSIX;
import jnr.posix.POSIXFactory;
import jnr.posix.RLimit;
import stubs.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PushSecureVaultTest {
    private static final String ALIAS = "push_vault_";
    private static final String DIRECTORY = "push_vault";
    private static final String ID = "player-42";

    private Context context;

    @Before
    public void setUp() {
        // Each test is a fresh device: a new key store beside the new app data.
        Security.removeProvider("AndroidKeyStore");
        // The provider holds its keys in its own map, so replacing it drops every key made by
        // earlier tests.
        Security.addProvider(new AndroidKeyStoreProvider());
        context = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private File vaultFile() {
        // The vault lives under the no-backup files directory, in a folder named by DIRECTORY, as
        // exactly one .vault file.
        File[] files = new File(context.getNoBackupFilesDir(), DIRECTORY).listFiles((dir, name) -> name.endsWith(".vault"));
        assertEquals(1, files.length);
        return files[0];
    }

    private static void await(PushSecureVault.Operation operation) throws InterruptedException {
        // Waits up to about five seconds. On timeout it returns quietly, and the caller's status
        // assertion then fails.
        for (int i = 0; i < 500 && operation.status() == 0; i++) {
            Thread.sleep(10);
        }
    }

    // A file size limit stands in for a full disk: writing a large value fails part way.
    private static void exchangeOnAFullDisk(Context context, String expected) {
        POSIX posix = POSIXFactory.getNativePOSIX();
        // RLIMIT_FSIZE caps the size of any file this process writes.
        int resource = RLIMIT.RLIMIT_FSIZE.intValue();
        RLimit limit = posix.getrlimit(resource);
        // 262,144 chars of x, four times the 65,536-byte cap set next.
        String large = new String(new char[256 * 1024]).replace('\0', 'x');
        // Lowers only the soft limit and keeps the hard one, so the soft limit can be raised back
        // afterwards.
        assertEquals(0, posix.setrlimit(resource, 64 * 1024, limit.rlimMax()));
        try {
            assertThrows(IllegalStateException.class,
                    () -> PushSecureVault.compareExchange(context, ALIAS, DIRECTORY, ID, expected, large));
        } finally {
            // Restores the soft limit even if the assertion fails, so later writes in the JVM are
            // not capped.
            assertEquals(0, posix.setrlimit(resource, limit.rlimCur(), limit.rlimMax()));
        }
    }

    @Test
    public void readAndCompareExchange() throws Exception {
        assertNull(PushSecureVault.read(context, ALIAS, DIRECTORY, ID));
        assertTrue(PushSecureVault.compareExchange(context, ALIAS, DIRECTORY, ID, null, "token-one"));
        assertEquals("token-one", PushSecureVault.read(context, ALIAS, DIRECTORY, ID));
        assertFalse(PushSecureVault.compareExchange(context, ALIAS, DIRECTORY, ID, "other", "token-x"));
        // A null expected value matches only an empty vault, so this fails once token-one is
        // stored.
        assertFalse(PushSecureVault.compareExchange(context, ALIAS, DIRECTORY, ID, null, "token-x"));
        assertEquals("token-one", PushSecureVault.read(context, ALIAS, DIRECTORY, ID));
        assertTrue(PushSecureVault.compareExchange(context, ALIAS, DIRECTORY, ID, "token-one", "token-two"));
        assertEquals("token-two", PushSecureVault.read(context, ALIAS, DIRECTORY, ID));
        // ISO-8859-1 maps each byte to one char, so contains searches the raw bytes; the plaintext
        // never appears in the file.
        String stored = new String(Files.readAllBytes(vaultFile().toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains("token"));
    }

    @Test
    public void polledOperations() throws Exception {
        PushSecureVault.Operation write = PushSecureVault.beginCompareExchange(context, ALIAS, DIRECTORY, ID, null, "token-one");
        await(write);
        assertEquals(1, write.status());
        assertTrue(write.exchanged());
        PushSecureVault.Operation read = PushSecureVault.beginRead(context, ALIAS, DIRECTORY, ID);
        await(read);
        assertEquals(1, read.status());
        assertEquals("token-one", read.value());
        read.release();
        // release clears the value held by the operation.
        assertNull(read.value());

        PushSecureVault.Operation stale = PushSecureVault.beginCompareExchange(context, ALIAS, DIRECTORY, ID, "other", "x");
        await(stale);
        assertEquals(1, stale.status());
        assertFalse(stale.exchanged());
        // This overload, given true ahead of a null expected value, ends in status -1. The failure
        // comes back through status rather than as an exception.
        PushSecureVault.Operation failed = PushSecureVault.beginCompareExchange(context, ALIAS, DIRECTORY, ID, true, null, "x");
        await(failed);
        assertEquals(-1, failed.status());
    }

    @Test
    public void badNamesAndATamperedFileFail() throws Exception {
        // A directory must be one plain name: .. and a path with a separator are both refused.
        for (String directory : new String[] {"..", "a/b"}) {
            assertThrows(IllegalStateException.class, () -> PushSecureVault.read(context, ALIAS, directory, ID));
        }
        assertThrows(IllegalStateException.class, () -> PushSecureVault.read(context, ALIAS, DIRECTORY, ""));

        assertTrue(PushSecureVault.compareExchange(context, ALIAS, DIRECTORY, ID, null, "token-one"));
        byte[] bytes = Files.readAllBytes(vaultFile().toPath());
        // Flips the lowest bit of the last byte; read then throws instead of returning a changed
        // value.
        bytes[bytes.length - 1] ^= 1;
        Files.write(vaultFile().toPath(), bytes);
        assertThrows(IllegalStateException.class, () -> PushSecureVault.read(context, ALIAS, DIRECTORY, ID));
    }

    @Test
    public void aFailedWriteLeavesTheVaultUsable() throws Exception {
        exchangeOnAFullDisk(context, null);
        // The failed first write leaves the vault empty and still usable.
        assertNull(PushSecureVault.read(context, ALIAS, DIRECTORY, ID));
        assertTrue(PushSecureVault.compareExchange(context, ALIAS, DIRECTORY, ID, null, "token-one"));
        exchangeOnAFullDisk(context, "token-one");
        // A failed overwrite keeps the earlier value.
        assertEquals("token-one", PushSecureVault.read(context, ALIAS, DIRECTORY, ID));
    }
}
