/*
 * Exposes static device, locale, install-source and app-signature queries built on the current
 * Unity activity, plus a background job that extracts selected bundles from one packaged asset.
 * The extraction job is started with parallel arrays of md5 names, final paths and temp paths. It
 * returns a string task id at once and runs on its own thread, while callers poll its state as a
 * string array, may cancel it, and can drop it with the cleanup call. The worker reads records
 * made of a length-prefixed UTF-8 name, a little-endian payload length and an XOR-masked payload.
 * It writes each wanted payload to its temp path and renames the temp files to their final paths
 * only after every target has been found.
 */
package com.talvenia.unistory;

import android.content.ContentResolver;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CommonUtil {
  private static final String LOG_TAG = "CommonUtil";
  /**
   * Chunk size for copying and skipping payloads is 65536 bytes, so a payload of 150000 bytes is
   * handled as 65536, 65536 and 18928.
   */
  private static final int LOCAL_BASE_BUFFER_SIZE = 64 * 1024;
  /**
   * Mask XORed onto every payload byte before it is written; XOR is its own inverse, so the same
   * step both masks and unmasks.
   */
  private static final int LOCAL_BASE_DECRYPT_KEY = 0xE5;
  /**
   * Supplies the numeric suffix of task ids; the first task is localbase-extract-1 and each later
   * start gets the next number.
   */
  private static final AtomicInteger localBaseExtractTaskCounter = new AtomicInteger(1);
  /**
   * Maps task id to live state and is shared by the worker threads that write progress and the
   * caller threads that poll, cancel and clean up.
   */
  private static final ConcurrentHashMap<String, LocalBaseExtractTaskState> localBaseExtractTaskStates = new ConcurrentHashMap<>();

  /**
   * One wanted bundle: md5 is the name looked up in the asset stream, tempFullPath receives the
   * payload during the read, and finalFullPath is where the file is renamed at the end.
   */
  private static final class LocalBaseExtractTarget {
    final String md5;
    final String finalFullPath;
    final String tempFullPath;

    LocalBaseExtractTarget(String md5, String finalFullPath, String tempFullPath) {
      this.md5 = md5;
      this.finalFullPath = finalFullPath;
      this.tempFullPath = tempFullPath;
    }
  }

  /**
   * Progress of one task; fields are volatile because the worker writes them while other threads
   * read them. processedBundleCount and bytesRead are updated only by the worker, cancelRequested
   * only by the cancel call, and workerThread is cleared when the worker finishes.
   */
  private static final class LocalBaseExtractTaskState {
    volatile boolean completed = false;
    volatile boolean success = false;
    volatile boolean cancelRequested = false;
    volatile int processedBundleCount = 0;
    volatile int expectedBundleCount = 0;
    volatile long bytesRead = 0L;
    volatile String errorMessage = "";
    volatile Thread workerThread = null;
  }

  public static String getCountryCode(){
    // Only the first locale of the activity's configuration counts when the user has several; its
    // country may be an empty string.
    Locale currentLocale = UnityPlayer.currentActivity.getResources().getConfiguration().getLocales().get(0);
    return currentLocale.getCountry(); // Use this if considering country specifics
  }

  public static String getLanguageCode(){
    Locale currentLocale = UnityPlayer.currentActivity.getResources().getConfiguration().getLocales().get(0);
    String language = currentLocale.getLanguage();
    String country = currentLocale.getCountry();
    String script = currentLocale.getScript();
    // A locale with no language reports Unknown instead of an empty tag.
    if (language == null || language.isEmpty()) {
      return "Unknown";
    }
    // Script and country are appended only when present; for example language fr with no script
    // and country FR gives fr-FR.
    if (script != null && !script.isEmpty()) {
      language += "-" + script;
    }
    if (country != null && !country.isEmpty()) {
      language += "-" + country;
    }
    return language; // Results in something like zh-Hans-CN, use this if languages specifics are considered
  }

  public static String getCurrencyCode(){
    Locale locale = UnityPlayer.currentActivity.getResources().getConfiguration().getLocales().get(0);
    // Nothing is caught here, so a locale whose country is not a supported ISO country makes
    // Currency.getInstance throw to the caller.
    Currency currency = Currency.getInstance(locale);
    return currency.getCurrencyCode();
  }

  public static String getCurrencySymbol(){
    Locale locale = UnityPlayer.currentActivity.getResources().getConfiguration().getLocales().get(0);
    Currency currency = Currency.getInstance(locale);
    return currency.getSymbol();
  }

  /**
   * Milliseconds since boot, including time spent in deep sleep, so it keeps counting where an
   * uptime clock would pause.
   */
  public static long elapsedRealtime() {
    return SystemClock.elapsedRealtime();
  }

  public static int getAndroidVersion() {
    return Build.VERSION.SDK_INT;
  }

  /**
   * Never throws: a null installer or any failure from the query becomes an empty string, with the
   * exception logged.
   */
  public static String getInstallerPackageName() {
    try {
      String installerPackageName = queryInstallerPackageName();
      return installerPackageName != null ? installerPackageName : "";
    } catch (Exception e) {
      Log.e(LOG_TAG, "getInstallerPackageName Exception: " + e.getMessage());
      return "";
    }
  }

  public static String queryInstallerPackageName() throws Exception {
    PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
    String packageName = UnityPlayer.currentActivity.getPackageName();
    // On API level 30 and above the installer comes from InstallSourceInfo; older levels use the
    // single-call PackageManager query. Either branch can yield null when no installer is
    // recorded.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      InstallSourceInfo sourceInfo = packageManager.getInstallSourceInfo(packageName);
      return sourceInfo != null ? sourceInfo.getInstallingPackageName() : null;
    }
    return packageManager.getInstallerPackageName(packageName);
  }

  public static boolean isGooglePlayServicesAvailable(){
    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
    int result = googleAPI.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);

    // Counts as available both when the services are ready and when the error is one the user can
    // resolve, such as an update prompt, so true does not mean the services can be used right now.
    return((result == ConnectionResult.SUCCESS) || googleAPI.isUserResolvableError(result));
  }

  /**
   * Returns an empty string when tracking is limited, when the advertising_id setting is missing,
   * or when reading the settings throws.
   */
  public static String getAmazonAdvertisingId() {
    try {
      ContentResolver cr = UnityPlayer.currentActivity.getContentResolver();

      // Honor LAT and skip reading AAID when tracking is limited.
      int isLimited = Settings.Secure.getInt(cr, "limit_ad_tracking", 0);
      if (isLimited != 0) {
        return "";
      }

      String aaid = Settings.Secure.getString(cr, "advertising_id");
      return aaid != null ? aaid : "";
    } catch (Exception e) {
      Log.e(LOG_TAG, "getAmazonAdvertisingId Exception: " + e.getMessage());
      return "";
    }
  }

  /**
   * Hashes the certificate bytes with the algorithm named by digestKey and formats the result as
   * uppercase two-digit hex pairs joined by colons; bytes 0x0A and 0xFF give 0A:FF. An unknown
   * algorithm name makes MessageDigest.getInstance throw.
   */
  private static String buildSignatureDigest(Signature signature, String digestKey) throws Exception {
    MessageDigest md = MessageDigest.getInstance(digestKey);
    md.update(signature.toByteArray());
    byte[] digest = md.digest();

    StringBuilder hexString = new StringBuilder();
    for (int i = 0; i < digest.length; i++) {
      if (i != 0) hexString.append(":");
      // Masking with 0xFF turns negative bytes into 0 to 255 before formatting, and the zero pad
      // below keeps values under 16 two characters wide.
      String h = Integer.toHexString(digest[i] & 0xFF).toUpperCase();
      if (h.length() == 1)
        hexString.append("0");
      hexString.append(h);
    }
    return hexString.toString();
  }

  /**
   * Builds one string for a set of signers: null entries are skipped, and the digests are sorted
   * and joined with a bar, so the result does not depend on signer order. Returns null when the
   * array is null, empty or holds only nulls.
   */
  private static String buildSortedDigestSet(Signature[] signatures, String digestKey) throws Exception {
    if (signatures == null || signatures.length == 0) {
      return null;
    }

    String[] digests = new String[signatures.length];
    int count = 0;
    for (int i = 0; i < signatures.length; i++) {
      if (signatures[i] == null) {
        continue;
      }
      digests[count++] = buildSignatureDigest(signatures[i], digestKey);
    }
    if (count == 0) {
      return null;
    }

    // Trims the unused slots left by skipped null entries before sorting; for digests B1 and A2
    // the joined result is A2|B1.
    String[] sortedDigests = Arrays.copyOf(digests, count);
    Arrays.sort(sortedDigests);
    return String.join("|", sortedDigests);
  }

  /**
   * Returns one formatted digest per signer, or null when no signatures are found or any step
   * throws; in the second case digests already computed are discarded.
   */
  public static String[] getSignatures(String digestKey){
    Log.e(LOG_TAG, "Digest Key: " + digestKey);
    PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
    String packageName = UnityPlayer.currentActivity.getPackageName();
    Signature[] signatures = null;

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        SigningInfo signingInfo = packageInfo.signingInfo;
        boolean hasMultipleSigners = signingInfo.hasMultipleSigners();
        Log.i(LOG_TAG, "HasMultipleSigners: " + hasMultipleSigners);
        // With several signers the current APK signers are used; with one signer the whole
        // signing-certificate history is returned, so past rotated certificates appear too.
        if(hasMultipleSigners){
          signatures = signingInfo.getApkContentsSigners();
        } else {
          signatures = signingInfo.getSigningCertificateHistory();
        }
      }
      else {
        // Before API level 28 the plain signatures field is the only source.
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        signatures = packageInfo.signatures;
      }

      String[] result = null;
      if (signatures != null && signatures.length > 0){
        result = new String[signatures.length];

        Log.e(LOG_TAG, "Signatures Length: " + signatures.length);
        for(int i=0; i< signatures.length; i++){
          result[i] = buildSignatureDigest(signatures[i], digestKey);
          Log.e(LOG_TAG, "getSignatures " + result[i]);
        }
      } else {
        Log.e(LOG_TAG, "No Signatures");
      }

      return result;
    } catch (Exception e) {
      Log.e(LOG_TAG, "getSignatures Exception: " + e.getMessage());
    }

    return null;
  }

  /**
   * Unlike getSignatures this throws to the caller on failure and returns a single SHA1 value.
   * That value is the sorted bar-joined set for multiple signers, the last entry of the
   * certificate history for a single signer, or the first legacy signature before API level 28.
   * Returns null when no certificate is found.
   */
  public static String getCurrentSignatureSHA1() throws Exception {
    PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
    String packageName = UnityPlayer.currentActivity.getPackageName();
    Signature current = null;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
      SigningInfo signingInfo = packageInfo.signingInfo;
      if (signingInfo.hasMultipleSigners()) {
        return buildSortedDigestSet(signingInfo.getApkContentsSigners(), "SHA1");
      }
      Signature[] history = signingInfo.getSigningCertificateHistory();
      if (history != null && history.length > 0) {
        current = history[history.length - 1];
      }
    } else {
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
        current = packageInfo.signatures[0];
      }
    }

    return current == null ? null : buildSignatureDigest(current, "SHA1");
  }

  /**
   * Fixed-algorithm shortcuts over getSignatures, passing the names MD5, SHA1 and SHA256 to
   * MessageDigest.
   */
  public static String[] getSignaturesMD5(){
    return getSignatures("MD5");
  }

  public static String[] getSignaturesSHA1(){
    return getSignatures("SHA1");
  }

  public static String[] getSignaturesSHA256(){
    return getSignatures("SHA256");
  }

  /**
   * Validates the three parallel arrays, pairs element i of each into a target, registers the
   * state and starts a worker thread, then returns the task id without waiting for extraction. A
   * null or empty asset path, any null array, or unequal lengths throw IllegalArgumentException
   * before any state is created.
   */
  public static String startExtractLocalBaseTask(
      String assetRelativePath,
      String[] md5Array,
      String[] finalFullPathArray,
      String[] tempFullPathArray) {

    if (assetRelativePath == null || assetRelativePath.isEmpty()) {
      throw new IllegalArgumentException("assetRelativePath is empty.");
    }
    if (md5Array == null || finalFullPathArray == null || tempFullPathArray == null) {
      throw new IllegalArgumentException("LocalBase extract task arrays cannot be null.");
    }
    if (md5Array.length != finalFullPathArray.length || md5Array.length != tempFullPathArray.length) {
      throw new IllegalArgumentException("LocalBase extract task arrays length mismatch.");
    }

    LocalBaseExtractTarget[] targets = new LocalBaseExtractTarget[md5Array.length];
    for (int i = 0; i < md5Array.length; i++) {
      targets[i] = new LocalBaseExtractTarget(md5Array[i], finalFullPathArray[i], tempFullPathArray[i]);
    }

    String taskId = "localbase-extract-" + localBaseExtractTaskCounter.getAndIncrement();
    LocalBaseExtractTaskState state = new LocalBaseExtractTaskState();
    // The worker must match exactly this many records for the task to succeed.
    state.expectedBundleCount = targets.length;

    Thread worker = new Thread(
        () -> extractLocalBaseBundles(taskId, assetRelativePath, targets, state),
        "LocalBaseExtract-" + taskId);
    // workerThread is set and the state registered before start, so a cancel or poll using the
    // returned id finds the task even if the worker has not begun.
    state.workerThread = worker;
    localBaseExtractTaskStates.put(taskId, state);
    worker.start();

    return taskId;
  }

  /**
   * Returns six strings: completed flag, success flag, processed count, expected count, bytes read
   * and error text. An unknown or already cleaned-up id reports completed but failed with
   * TaskNotFound, so a poller stops instead of waiting.
   */
  public static String[] getExtractLocalBaseTaskState(String taskId) {
    LocalBaseExtractTaskState state = localBaseExtractTaskStates.get(taskId);
    if (state == null) {
      return new String[] {"1", "0", "0", "0", "0", "TaskNotFound"};
    }

    return new String[] {
        state.completed ? "1" : "0",
        state.success ? "1" : "0",
        Integer.toString(state.processedBundleCount),
        Integer.toString(state.expectedBundleCount),
        Long.toString(state.bytesRead),
        state.errorMessage == null ? "" : state.errorMessage
    };
  }

  /**
   * Sets the flag and interrupts the worker; the worker notices at its next ensureTaskNotCancelled
   * check, which runs before each record and each read chunk. Unknown ids are ignored, and for a
   * finished task only the flag is set because workerThread is already null.
   */
  public static void cancelExtractLocalBaseTask(String taskId) {
    LocalBaseExtractTaskState state = localBaseExtractTaskStates.get(taskId);
    if (state == null) {
      return;
    }

    state.cancelRequested = true;
    Thread worker = state.workerThread;
    if (worker != null) {
      worker.interrupt();
    }
  }

  /**
   * Only removes the state entry; it does not cancel a running worker, and later polls for the id
   * report TaskNotFound.
   */
  public static void cleanupExtractLocalBaseTask(String taskId) {
    localBaseExtractTaskStates.remove(taskId);
  }

  /**
   * Runs on the worker thread. success is written before completed, and both are volatile, so a
   * poller that sees completed=1 also sees the final success value.
   */
  private static void extractLocalBaseBundles(
      String taskId,
      String assetRelativePath,
      LocalBaseExtractTarget[] targets,
      LocalBaseExtractTaskState state) {
    Log.i(LOG_TAG, "LocalBase extract task begin. taskId=" + taskId
        + " asset=" + assetRelativePath
        + " targetCount=" + targets.length);

    // Removes temp files left by an earlier run before anything is written.
    cleanupTempFiles(targets);
    // With no targets the task succeeds without opening the asset.
    if (targets.length == 0) {
      state.success = true;
      state.completed = true;
      Log.i(LOG_TAG, "LocalBase extract task skipped. taskId=" + taskId + " targetCount=0");
      return;
    }

    try (InputStream inputStream = openStreamingAssetInputStream(assetRelativePath)) {
      // If two targets share an md5, the later one replaces the earlier in the map.
      HashMap<String, LocalBaseExtractTarget> targetMap = new HashMap<>(targets.length);
      for (LocalBaseExtractTarget target : targets) {
        targetMap.put(target.md5, target);
      }

      int processed = 0;
      byte[] buffer = new byte[LOCAL_BASE_BUFFER_SIZE];
      // Each record is a length-prefixed name, a four-byte payload length and the payload; the
      // loop ends only at a clean end of stream before a name, and any other short read throws.
      while (true) {
        ensureTaskNotCancelled(state);
        String bundleMd5 = tryReadDotNetString(inputStream, state);
        if (bundleMd5 == null) {
          break;
        }

        int payloadLength = readInt32LittleEndian(inputStream, state);
        LocalBaseExtractTarget target = targetMap.get(bundleMd5);
        // Records not asked for are read past, since the stream cannot seek by name.
        if (target == null) {
          skipExactly(inputStream, payloadLength, buffer, state);
          continue;
        }

        writeBundleToTempFile(inputStream, payloadLength, buffer, target, state);
        processed++;
        state.processedBundleCount = processed;
      }

      // Compares matched records with the number of targets; a shortfall throws before anything is
      // moved, and the catch below removes the temp files.
      if (processed != targets.length) {
        throw new IOException("LocalBase.bin does not contain all missing bundles.");
      }

      // Renames start only after every payload has been written, so a failure while reading leaves
      // all final paths untouched.
      for (LocalBaseExtractTarget target : targets) {
        moveTempFileToFinalPath(target);
      }

      state.success = true;
      Log.i(LOG_TAG, "LocalBase extract task complete. taskId=" + taskId
          + " targetCount=" + targets.length
          + " bytesRead=" + state.bytesRead);
    } catch (CancellationException ex) {
      state.errorMessage = ex.getMessage() == null ? "Cancelled" : ex.getMessage();
      Log.w(LOG_TAG, "LocalBase extract task cancelled. taskId=" + taskId + " reason=" + state.errorMessage);
      cleanupTempFiles(targets);
    } catch (Exception ex) {
      // Any other failure stores the full stack trace text as the error shown by
      // getExtractLocalBaseTaskState.
      state.errorMessage = Log.getStackTraceString(ex);
      Log.e(LOG_TAG, "LocalBase extract task failed. taskId=" + taskId + " asset=" + assetRelativePath, ex);
      cleanupTempFiles(targets);
    } finally {
      // Runs on every exit path, including cancellation; clearing workerThread makes a later
      // cancel skip the interrupt.
      state.completed = true;
      state.workerThread = null;
    }
  }

  /**
   * Opens the path inside the app's packaged assets through the activity's AssetManager; the
   * caller owns and closes the stream.
   */
  private static InputStream openStreamingAssetInputStream(String assetRelativePath) throws IOException {
    AssetManager assetManager = UnityPlayer.currentActivity.getAssets();
    return assetManager.open(assetRelativePath);
  }

  /**
   * Reads a string prefixed by its byte length in 7-bit groups, low group first, with the high bit
   * marking that another byte follows. Bytes 0x85 0x01 give 5 | (1 << 7) = 133. Returns null only
   * when the stream ends before the first byte; an end after that throws.
   */
  private static String tryReadDotNetString(InputStream inputStream, LocalBaseExtractTaskState state) throws IOException {
    int first = inputStream.read();
    if (first < 0) {
      return null;
    }
    state.bytesRead += 1L;

    int shift = 0;
    int length = 0;
    int current = first;
    while (true) {
      length |= (current & 0x7F) << shift;
      if ((current & 0x80) == 0) {
        break;
      }

      shift += 7;
      // At most five length bytes are read; if the fifth still has its high bit set, the length is
      // rejected.
      if (shift >= 35) {
        throw new IOException("Invalid 7-bit encoded string length.");
      }

      current = inputStream.read();
      if (current < 0) {
        throw new EOFException("Unexpected EOF while reading string length.");
      }
      state.bytesRead += 1L;
    }

    byte[] raw = new byte[length];
    readExactly(inputStream, raw, 0, raw.length, state);
    return new String(raw, StandardCharsets.UTF_8);
  }

  /**
   * Combines four bytes low byte first: 10 27 00 00 gives 0x2710 = 10000. A top byte of 0x80 or
   * more gives a negative value, which the skip and write helpers reject.
   */
  private static int readInt32LittleEndian(InputStream inputStream, LocalBaseExtractTaskState state) throws IOException {
    byte[] data = new byte[4];
    readExactly(inputStream, data, 0, data.length, state);
    return (data[0] & 0xFF)
        | ((data[1] & 0xFF) << 8)
        | ((data[2] & 0xFF) << 16)
        | ((data[3] & 0xFF) << 24);
  }

  /**
   * Loops because one read may return fewer bytes than asked; a read returning zero or end of
   * stream before length bytes arrive throws EOFException. Checks cancellation before each read
   * and adds each chunk to bytesRead.
   */
  private static void readExactly(
      InputStream inputStream,
      byte[] buffer,
      int offset,
      int length,
      LocalBaseExtractTaskState state) throws IOException {
    int totalRead = 0;
    while (totalRead < length) {
      ensureTaskNotCancelled(state);
      int readSize = inputStream.read(buffer, offset + totalRead, length - totalRead);
      if (readSize <= 0) {
        throw new EOFException("Unexpected EOF while reading LocalBase.bin.");
      }
      totalRead += readSize;
      state.bytesRead += readSize;
    }
  }

  /**
   * Reads and drops size bytes through the scratch buffer in chunks of at most its length,
   * counting them into bytesRead and checking cancellation between chunks.
   */
  private static void skipExactly(
      InputStream inputStream,
      int size,
      byte[] scratchBuffer,
      LocalBaseExtractTaskState state) throws IOException {
    int remaining = size;
    if (remaining < 0) {
      throw new IOException("Negative payload length: " + size);
    }

    while (remaining > 0) {
      ensureTaskNotCancelled(state);
      int readSize = inputStream.read(scratchBuffer, 0, Math.min(scratchBuffer.length, remaining));
      if (readSize <= 0) {
        throw new EOFException("Unexpected EOF while skipping LocalBase payload.");
      }
      remaining -= readSize;
      state.bytesRead += readSize;
    }
  }

  /**
   * Streams payloadLength bytes from the asset into the target's temp file, unmasking each chunk
   * before writing, and a zero length creates an empty file. On any failure, including
   * cancellation, the partial temp file is deleted before the exception propagates.
   */
  private static void writeBundleToTempFile(
      InputStream inputStream,
      int payloadLength,
      byte[] buffer,
      LocalBaseExtractTarget target,
      LocalBaseExtractTaskState state) throws IOException {
    int remaining = payloadLength;
    if (remaining < 0) {
      throw new IOException("Negative payload length for " + target.finalFullPath + ": " + payloadLength);
    }

    ensureParentDirectory(target.tempFullPath);
    tryDeleteFile(target.tempFullPath);

    boolean succeeded = false;
    try (FileOutputStream fileOutputStream = new FileOutputStream(target.tempFullPath)) {
      while (remaining > 0) {
        // Only the first chunkSize bytes of the shared buffer are unmasked and written, so
        // leftovers from earlier, longer chunks are ignored.
        int chunkSize = Math.min(buffer.length, remaining);
        readExactly(inputStream, buffer, 0, chunkSize, state);
        decryptInPlace(buffer, chunkSize);
        fileOutputStream.write(buffer, 0, chunkSize);
        remaining -= chunkSize;
      }
      fileOutputStream.flush();
      succeeded = true;
    } finally {
      if (!succeeded) {
        tryDeleteFile(target.tempFullPath);
      }
    }
  }

  /**
   * XORs the first size bytes with the mask; bytes past size are left as they were.
   */
  private static void decryptInPlace(byte[] buffer, int size) {
    for (int i = 0; i < size; i++) {
      buffer[i] ^= LOCAL_BASE_DECRYPT_KEY;
    }
  }

  /**
   * Deletes any existing file at the final path, then renames the temp file onto it. Either step
   * failing throws, and the caller's catch then deletes the remaining temp files.
   */
  private static void moveTempFileToFinalPath(LocalBaseExtractTarget target) throws IOException {
    ensureParentDirectory(target.finalFullPath);

    File finalFile = new File(target.finalFullPath);
    if (finalFile.exists() && !finalFile.delete()) {
      throw new IOException("Failed to delete existing bundle: " + target.finalFullPath);
    }

    File tempFile = new File(target.tempFullPath);
    if (!tempFile.renameTo(finalFile)) {
      throw new IOException("Failed to rename bundle temp file to final path: " + target.finalFullPath);
    }
  }

  /**
   * Deletes each target's temp path and never throws, so it can run from catch blocks.
   */
  private static void cleanupTempFiles(LocalBaseExtractTarget[] targets) {
    for (LocalBaseExtractTarget target : targets) {
      tryDeleteFile(target.tempFullPath);
    }
  }

  /**
   * Missing files are ignored; a failed delete or any exception is logged as a warning instead of
   * thrown.
   */
  private static void tryDeleteFile(String fullPath) {
    try {
      File file = new File(fullPath);
      if (file.exists() && !file.delete()) {
        Log.w(LOG_TAG, "Delete file failed: " + fullPath);
      }
    } catch (Exception ex) {
      Log.w(LOG_TAG, "Delete file exception: " + fullPath + " error=" + ex.getMessage());
    }
  }

  /**
   * Does nothing for a path without a parent or when the parent exists. A false mkdirs result is
   * accepted when the directory exists afterwards, for example if another thread created it first.
   */
  private static void ensureParentDirectory(String fullPath) throws IOException {
    File file = new File(fullPath);
    File parent = file.getParentFile();
    if (parent == null || parent.exists()) {
      return;
    }

    if (!parent.mkdirs() && !parent.exists()) {
      throw new IOException("Failed to create parent directory: " + parent.getAbsolutePath());
    }
  }

  /**
   * Throws the unchecked CancellationException when cancel was requested or the thread was
   * interrupted; extractLocalBaseBundles catches it separately from other failures.
   */
  private static void ensureTaskNotCancelled(LocalBaseExtractTaskState state) {
    if (state.cancelRequested || Thread.currentThread().isInterrupted()) {
      throw new CancellationException("LocalBase extract task cancelled.");
    }
  }
}
