/*
 * Drives the asynchronous extract of md5-named records from a packed asset into final files.
 * startExtractLocalBaseTask takes parallel arrays of md5s, final paths and temp paths and returns
 * a task id. getExtractLocalBaseTaskState is polled until its first entry is "1", and
 * cleanupExtractLocalBaseTask forgets the task. In the state, the second entry is "1" on success
 * and "0" on failure, and the sixth holds the error text, which is empty on success.
 */
package com.talvenia.unistory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocalBaseExtractTest {
    // src/test/assets/LocalBase.bin: three records, "alpha bundle", "bravo" and "charlie bundle", each
    // named by the md5 of its bytes; 142 bytes in all.
    private static final String ALPHA = "40d2794d0bd00058cb4f4044dd76f447";
    private static final String BRAVO = "fd9ab41e47a9ef4f6477a8a000bf404f";
    private static final String CHARLIE = "eb16efd2f850623f3ad5cc035590e3e2";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private File file(String name) {
        return new File(folder.getRoot(), name);
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, and returns the state once it reports
     * completion, whether the task succeeded or not; callers check the rest.
     */
    private static String[] waitForCompletion(String taskId) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            String[] state = CommonUtil.getExtractLocalBaseTaskState(taskId);
            if (state[0].equals("1")) {
                return state;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("task did not complete");
    }

    /**
     * Builds the parallel path arrays: record i goes to bundles/<md5> by way of tmp/<md5>.tmp,
     * inside the test's temporary folder.
     */
    private String[] extract(String asset, String... md5s) throws InterruptedException {
        String[] finals = new String[md5s.length];
        String[] temps = new String[md5s.length];
        for (int i = 0; i < md5s.length; i++) {
            finals[i] = file("bundles/" + md5s[i]).getPath();
            temps[i] = file("tmp/" + md5s[i] + ".tmp").getPath();
        }
        return waitForCompletion(CommonUtil.startExtractLocalBaseTask(asset, md5s, finals, temps));
    }

    @Test
    public void extractsTheAskedRecordsWithDecodedBytes() throws Exception {
        // CHARLIE is asked for before ALPHA, the reverse of their order in the asset, and both
        // arrive, so records are found by md5 and not by position.
        String[] state = extract("LocalBase.bin", CHARLIE, ALPHA);
        // The middle entries read 2 and 2 for the two records, and 142 matches the asset's full
        // size.
        assertArrayEquals(new String[] {"1", "1", "2", "2", "142", ""}, state);
        assertEquals("alpha bundle", new String(Files.readAllBytes(file("bundles/" + ALPHA).toPath()), StandardCharsets.UTF_8));
        assertEquals("charlie bundle", new String(Files.readAllBytes(file("bundles/" + CHARLIE).toPath()), StandardCharsets.UTF_8));
        assertFalse(file("bundles/" + BRAVO).exists());
        // The tmp folder exists but is empty: no temp file outlives the task.
        assertEquals(0, file("tmp").list().length);
    }

    @Test
    public void aMissingRecordFailsWithoutWritingAFinalFile() throws Exception {
        // The second md5 names no record in the asset.
        String[] state = extract("LocalBase.bin", ALPHA, "00000000000000000000000000000000");
        assertEquals("1", state[0]);
        assertEquals("0", state[1]);
        assertTrue(state[5].contains("LocalBase.bin does not contain all missing bundles."));
        // ALPHA exists in the asset, yet no bundles folder is made: when one record is missing,
        // nothing is moved into place.
        assertFalse(file("bundles").exists());
        assertEquals(0, file("tmp").list().length);
    }

    @Test
    public void aLengthPrefixOverFiveBytesFailsTheTask() throws Exception {
        // A 7-bit encoded length carries 7 bits per byte, so a 32-bit length needs at most five
        // bytes (5 × 7 = 35). This asset's prefix runs longer, and the task fails with that
        // message.
        String[] state = extract("LongPrefix.bin", ALPHA);
        assertEquals("0", state[1]);
        assertTrue(state[5].contains("Invalid 7-bit encoded string length."));
    }

    @Test
    public void zeroTargetsCleanupAndBadArguments() throws Exception {
        // The asset does not exist: success shows that it was not opened.
        String taskId = CommonUtil.startExtractLocalBaseTask("Missing.bin", new String[0], new String[0], new String[0]);
        // With zero targets the task still completes, with success and zero counts.
        assertArrayEquals(new String[] {"1", "1", "0", "0", "0", ""}, waitForCompletion(taskId));
        CommonUtil.cleanupExtractLocalBaseTask(taskId);
        // After cleanup the task id is unknown, and the error entry reads TaskNotFound.
        assertEquals("TaskNotFound", CommonUtil.getExtractLocalBaseTaskState(taskId)[5]);

        // Arrays of unequal length are rejected at the call with IllegalArgumentException, before
        // any task starts.
        assertThrows(IllegalArgumentException.class, () -> CommonUtil.startExtractLocalBaseTask(
                "LocalBase.bin", new String[] {ALPHA}, new String[] {"a"}, new String[0]));
        // An empty asset name is rejected even when there is nothing to extract.
        assertThrows(IllegalArgumentException.class, () -> CommonUtil.startExtractLocalBaseTask(
                "", new String[0], new String[0], new String[0]));
    }
}
