package com.torronix.justpushme.vault;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileLock;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class PushSecureVault {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PushSecureVault");
            thread.setDaemon(true);
            return thread;
        }
    });
    public static final class Operation {
        private volatile String result;
        private volatile boolean matched;
        // -1 failed, 0 pending, 1 completed
        private volatile int completion;
        private boolean released;

        private Operation() {
        }

        public int status() {
            return completion;
        }

        public String value() {
            return completion == 1 ? result : null;
        }

        public boolean exchanged() {
            return completion == 1 && matched;
        }

        public synchronized void release() {
            released = true;
            result = null;
            matched = false;
        }

        private synchronized void succeed(String readValue, boolean updateMatched) {
            if (!released) {
                result = readValue;
                matched = updateMatched;
            }
            completion = 1;
        }

        private synchronized void fail() {
            result = null;
            matched = false;
            completion = -1;
        }
    }

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final byte[] MAGIC = new byte[] {'S', 'P', 'V', 1};
    private static final int IV_BYTES = 12;
    private static final int TAG_BYTES = 16;
    private static final int ID_BYTES = 64;
    private static final int MAX_IDENTIFIER_BYTES = 4096;
    private static final int MAX_BYTES = 1048576;
    private static final String ERROR = "Secure vault operation failed.";

    private PushSecureVault() {
    }

    private static final class Vault {
        final File directory;
        final StructStat directoryIdentity;
        final File base;
        final File backup;
        final File pending;
        final File lock;
        final AtomicFile atomic;
        final String alias;
        final byte[] aad;

        Vault(Context context, String aliasPrefix, String directoryName, String identifier) throws Exception {
            if (context == null) {
                throw new IOException();
            }
            Arrays.fill(identifier(aliasPrefix, MAX_IDENTIFIER_BYTES - ID_BYTES), (byte) 0);
            validateDirectoryName(directoryName);
            byte[] identifierBytes = identifier(identifier, MAX_IDENTIFIER_BYTES);
            String suffix;
            try {
                suffix = hash(identifierBytes);
            } finally {
                Arrays.fill(identifierBytes, (byte) 0);
            }
            alias = aliasPrefix + suffix;
            aad = identifier(alias, MAX_IDENTIFIER_BYTES);
            File nobackupRoot = context.getNoBackupFilesDir();
            if (nobackupRoot == null) {
                throw new IOException();
            }
            StructStat nobackupIdentity = Os.lstat(nobackupRoot.getPath());
            if (!OsConstants.S_ISDIR(nobackupIdentity.st_mode)) {
                throw new IOException();
            }
            directory = new File(nobackupRoot, directoryName);
            try {
                Os.mkdir(directory.getPath(), 00700);
            } catch (ErrnoException e) {
                if (e.errno != OsConstants.EEXIST) {
                    throw e;
                }
            }
            int directoryFlags = OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW | OsConstants.O_CLOEXEC;
            FileDescriptor directoryDescriptor = Os.open(directory.getPath(), directoryFlags, 0);
            try {
                directoryIdentity = Os.fstat(directoryDescriptor);
                if (!OsConstants.S_ISDIR(directoryIdentity.st_mode) ||
                        !sameFile(directoryIdentity, Os.lstat(directory.getPath()))) {
                    throw new IOException();
                }
                Os.fchmod(directoryDescriptor, 00700);
                Os.fsync(directoryDescriptor);
            } finally {
                Os.close(directoryDescriptor);
            }
            sync(nobackupRoot, true);
            base = new File(directory, suffix + ".vault");
            backup = new File(base.getPath() + ".bak");
            pending = new File(base.getPath() + ".new");
            lock = new File(directory, suffix + ".lock");
            atomic = new AtomicFile(base);
        }

        void checkDirectory() throws Exception {
            StructStat current = Os.lstat(directory.getPath());
            if (!OsConstants.S_ISDIR(current.st_mode) ||
                    !sameFile(directoryIdentity, current)) {
                throw new IOException();
            }
        }

        VaultLock acquireLock() throws Exception {
            return new VaultLock(this);
        }

        KeyStore store() throws Exception {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            return keyStore;
        }

        SecretKey existingKey() throws Exception {
            Key key = store().getKey(alias, null);
            if (!(key instanceof SecretKey)) {
                throw new IOException();
            }
            return (SecretKey) key;
        }

        SecretKey createKey() throws Exception {
            if (store().containsAlias(alias) || regularFileExists(base) ||
                    regularFileExists(backup) || regularFileExists(pending)) {
                throw new IOException();
            }
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
            generator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            return generator.generateKey();
        }

        String readExisting() throws Exception {
            checkDirectory();
            boolean baseExists = regularFileExists(base);
            boolean backupExists = regularFileExists(backup);
            boolean pendingExists = regularFileExists(pending);
            boolean keyExists = store().containsAlias(alias);
            if (pendingExists) {
                throw new IOException();
            }
            if (!baseExists && !backupExists) {
                if (keyExists) {
                    throw new IOException();
                }
                return null;
            }
            if (!keyExists) {
                throw new IOException();
            }
            byte[] bytes = readPacket(backupExists ? backup : base);
            String decrypted = decrypt(bytes);
            if (backupExists) {
                FileInputStream input = atomic.openRead();
                try {
                    if (!OsConstants.S_ISREG(Os.fstat(input.getFD()).st_mode) ||
                            regularFileExists(backup) || regularFileExists(pending)) {
                        throw new IOException();
                    }
                } finally {
                    input.close();
                }
                sync(base, false);
                sync(directory, true);
                if (!Arrays.equals(bytes, readPacket(base))) {
                    throw new IOException();
                }
            }
            return decrypted;
        }

        String decrypt(byte[] bytes) throws Exception {
            if (bytes.length < MAGIC.length + IV_BYTES + TAG_BYTES) {
                throw new IOException();
            }
            for (int index = 0; index < MAGIC.length; index++) {
                if (bytes[index] != MAGIC[index]) {
                    throw new IOException();
                }
            }
            byte[] iv = Arrays.copyOfRange(bytes, MAGIC.length,
                    MAGIC.length + IV_BYTES);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, existingKey(),
                    new GCMParameterSpec(TAG_BYTES * Byte.SIZE, iv));
            cipher.updateAAD(aad);
            byte[] plaintext = cipher.doFinal(bytes, MAGIC.length + IV_BYTES,
                    bytes.length - MAGIC.length - IV_BYTES);
            try {
                if (plaintext.length > MAX_BYTES) {
                    throw new IOException();
                }
                return decode(plaintext);
            } finally {
                Arrays.fill(plaintext, (byte) 0);
            }
        }

        byte[] readPacket(File file) throws Exception {
            checkDirectory();
            int flags = OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW | OsConstants.O_CLOEXEC;
            FileDescriptor descriptor = Os.open(file.getPath(), flags, 0);
            try {
                StructStat first = Os.fstat(descriptor);
                if (!OsConstants.S_ISREG(first.st_mode) || first.st_nlink != 1 ||
                        first.st_size > MAGIC.length + MAX_BYTES + IV_BYTES + TAG_BYTES ||
                        !sameFile(first, Os.lstat(file.getPath()))) {
                    throw new IOException();
                }
                FileInputStream input = new FileInputStream(descriptor);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int size;
                    while ((size = input.read(buffer)) != -1) {
                        if (output.size() + size >
                                MAGIC.length + MAX_BYTES + IV_BYTES + TAG_BYTES) {
                            throw new IOException();
                        }
                        output.write(buffer, 0, size);
                    }
                    return output.toByteArray();
                } finally {
                    output.close();
                    input.close();
                }
            } finally {
                Os.close(descriptor);
            }
        }

        void commit(byte[] bytes) throws Exception {
            checkDirectory();
            FileOutputStream output = null;
            try {
                output = atomic.startWrite();
                StructStat writeIdentity = Os.fstat(output.getFD());
                if (!OsConstants.S_ISREG(writeIdentity.st_mode) ||
                        writeIdentity.st_nlink != 1) {
                    throw new IOException();
                }
                Os.fchmod(output.getFD(), 00600);
                sync(directory, true);
                output.write(bytes);
                output.flush();
                output.getFD().sync();
                atomic.finishWrite(output);
                output = null;
                if (regularFileExists(backup) || regularFileExists(pending) ||
                        !regularFileExists(base)) {
                    throw new IOException();
                }
                sync(base, false);
                sync(directory, true);
                if (!Arrays.equals(bytes, readPacket(base))) {
                    throw new IOException();
                }
            } finally {
                if (output != null) {
                    atomic.failWrite(output);
                }
            }
        }
    }

    private static final class VaultLock implements Closeable {
        final FileDescriptor descriptor;
        final FileOutputStream stream;
        final FileLock held;

        VaultLock(Vault vault) throws Exception {
            int flags = OsConstants.O_RDWR | OsConstants.O_CREAT |
                    OsConstants.O_NOFOLLOW | OsConstants.O_CLOEXEC;
            descriptor = Os.open(vault.lock.getPath(), flags, 00600);
            FileOutputStream output = null;
            FileLock acquired = null;
            try {
                StructStat identity = Os.fstat(descriptor);
                if (!OsConstants.S_ISREG(identity.st_mode) || identity.st_nlink != 1 ||
                        identity.st_size != 0) {
                    throw new IOException();
                }
                output = new FileOutputStream(descriptor);
                acquired = output.getChannel().lock();
                vault.checkDirectory();
                if (!sameFile(identity, Os.lstat(vault.lock.getPath()))) {
                    throw new IOException();
                }
                Os.fchmod(descriptor, 00600);
                Os.fsync(descriptor);
                sync(vault.directory, true);
                stream = output;
                held = acquired;
            } catch (Throwable thrown) {
                try {
                    if (acquired != null) {
                        acquired.release();
                    }
                } finally {
                    try {
                        if (output != null) {
                            output.close();
                        }
                    } finally {
                        Os.close(descriptor);
                    }
                }
                throw thrown;
            }
        }

        @Override
        public void close() throws IOException {
            try {
                held.release();
            } finally {
                try {
                    stream.close();
                } finally {
                    try {
                        Os.close(descriptor);
                    } catch (ErrnoException e) {
                        throw new IOException();
                    }
                }
            }
        }
    }

    public static synchronized String read(Context context, String aliasPrefix,
                                           String parent, String identifier) {
        try {
            Vault vault = new Vault(context, aliasPrefix, parent, identifier);
            try (VaultLock ignored = vault.acquireLock()) {
                return vault.readExisting();
            }
        } catch (Throwable thrown) {
            throw new IllegalStateException(ERROR);
        }
    }

    public static synchronized boolean compareExchange(Context context, String aliasPrefix,
                                          String parent, String identifier,
                                          String expected, String replacement) {
        byte[] replacementBytes = null;
        try {
            replacementBytes = encode(replacement, MAX_BYTES);
            if (expected != null) {
                Arrays.fill(encode(expected, MAX_BYTES), (byte) 0);
            }
            Vault vault = new Vault(context, aliasPrefix, parent, identifier);
            try (VaultLock ignored = vault.acquireLock()) {
                String current = vault.readExisting();
                if (expected == null ? current != null : !expected.equals(current)) {
                    return false;
                }
                SecretKey key = current == null ? vault.createKey() :
                        vault.existingKey();
                try {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    cipher.updateAAD(vault.aad);
                    byte[] iv = cipher.getIV();
                    if (iv == null || iv.length != IV_BYTES) {
                        throw new IOException();
                    }
                    byte[] encrypted = cipher.doFinal(replacementBytes);
                    ByteBuffer output = ByteBuffer.allocate(MAGIC.length +
                            IV_BYTES + encrypted.length);
                    output.put(MAGIC).put(iv).put(encrypted);
                    vault.commit(output.array());
                } catch (Throwable thrown) {
                    // A first value that did not land takes its new key with it.
                    if (current == null && !regularFileExists(vault.base)) {
                        vault.store().deleteEntry(vault.alias);
                    }
                    throw thrown;
                }
                return true;
            }
        } catch (Throwable thrown) {
            throw new IllegalStateException(ERROR);
        } finally {
            if (replacementBytes != null) {
                Arrays.fill(replacementBytes, (byte) 0);
            }
        }
    }

    public static Operation beginRead(final Context context, final String aliasPrefix,
                                      final String parent, final String identifier) {
        final Operation operation = new Operation();
        try {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        operation.succeed(PushSecureVault.read(context, aliasPrefix, parent,
                                identifier), false);
                    } catch (Throwable thrown) {
                        operation.fail();
                    }
                }
            });
        } catch (Throwable thrown) {
            operation.fail();
        }
        return operation;
    }

    public static Operation beginCompareExchange(Context context, String aliasPrefix, String parent,
                                                 String identifier, String expected,
                                                 String replacement) {
        return beginCompareExchange(context, aliasPrefix, parent, identifier,
                expected != null, expected, replacement);
    }

    public static Operation beginCompareExchange(Context context, String aliasPrefix, String parent,
                                                 String identifier, boolean expectedPresent,
                                                 String expected, String replacement) {
        final Operation operation = new Operation();
        try {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (expectedPresent && expected == null) {
                            throw new IOException();
                        }
                        boolean matched = compareExchange(context, aliasPrefix, parent, identifier,
                                expectedPresent ? expected : null, replacement);
                        operation.succeed(null, matched);
                    } catch (Throwable thrown) {
                        operation.fail();
                    }
                }
            });
        } catch (Throwable thrown) {
            operation.fail();
        }
        return operation;
    }

    private static byte[] encode(String value, int limit)
            throws Exception {
        if (value == null || value.length() > limit) {
            throw new IOException();
        }
        ByteBuffer buffer = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(value));
        try {
            if (buffer.remaining() > limit) {
                throw new IOException();
            }
            byte[] output = new byte[buffer.remaining()];
            buffer.get(output);
            return output;
        } finally {
            if (buffer.hasArray()) {
                Arrays.fill(buffer.array(), (byte) 0);
            }
        }
    }

    private static byte[] identifier(String value, int limit)
            throws Exception {
        if (value == null || value.length() == 0 ||
                value.indexOf('\u0000') >= 0) {
            throw new IOException();
        }
        return encode(value, limit);
    }

    private static void validateDirectoryName(String value)
            throws Exception {
        byte[] bytes = identifier(value, MAX_IDENTIFIER_BYTES);
        Arrays.fill(bytes, (byte) 0);
        if (value.equals(".") || value.equals("..") || value.indexOf('/') >= 0 ||
                value.indexOf('\\') >= 0 || value.indexOf(':') >= 0) {
            throw new IOException();
        }
    }

    private static String decode(byte[] bytes) throws Exception {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    private static String hash(byte[] value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        char[] output = new char[digest.length * 2];
        char[] alphabet = "0123456789abcdef".toCharArray();
        for (int index = 0; index < digest.length; index++) {
            int next = index * 2;
            int current = digest[index] & 255;
            output[next] = alphabet[current >>> 4];
            output[next + 1] = alphabet[current & 15];
        }
        return new String(output);
    }

    private static boolean regularFileExists(File file) throws Exception {
        try {
            StructStat identity = Os.lstat(file.getPath());
            if (!OsConstants.S_ISREG(identity.st_mode) || identity.st_nlink != 1) {
                throw new IOException();
            }
            return true;
        } catch (ErrnoException error) {
            if (error.errno == OsConstants.ENOENT) {
                return false;
            }
            throw error;
        }
    }

    private static boolean sameFile(StructStat first, StructStat second) {
        return first.st_dev == second.st_dev && first.st_ino == second.st_ino;
    }

    private static void sync(File file, boolean directory) throws Exception {
        int flags = OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW |
                OsConstants.O_CLOEXEC;
        FileDescriptor descriptor = Os.open(file.getPath(), flags, 0);
        try {
            StructStat identity = Os.fstat(descriptor);
            if (directory ? !OsConstants.S_ISDIR(identity.st_mode) :
                    (!OsConstants.S_ISREG(identity.st_mode) || identity.st_nlink != 1)) {
                throw new IOException();
            }
            if (!sameFile(identity, Os.lstat(file.getPath()))) {
                throw new IOException();
            }
            Os.fsync(descriptor);
        } finally {
            Os.close(descriptor);
        }
    }
}
