// Stand-in for the platform's file calls under Robolectric: a shadow of libcore.io.Linux, registered with
// shadows= in robolectric.properties, that hands open, fstat, lstat, fchmod, fsync, close and mkdir to
// the machine's own POSIX calls through jnr-posix. Android's open flags and errno values are mapped by
// name to the machine's; the other calls stay with Robolectric's own shadow.
package stubs.libcore;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

import jnr.constants.platform.Errno;
import jnr.constants.platform.OpenFlags;
import jnr.posix.FileStat;
import jnr.posix.POSIX;
import jnr.posix.POSIXFactory;
import jnr.posix.util.DefaultPOSIXHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxPosix extends ShadowLinux {
    private static final String[] OPEN_FLAGS = {
            "O_WRONLY", "O_RDWR", "O_CREAT", "O_EXCL", "O_TRUNC", "O_APPEND", "O_NOFOLLOW", "O_CLOEXEC"};
    // Failed calls return -1 and leave errno to be read, instead of throwing.
    private static final POSIX POSIX = POSIXFactory.getNativePOSIX(new DefaultPOSIXHandler() {
        @Override
        public void error(Errno error, String extraData) {
        }

        @Override
        public void error(Errno error, String methodName, String extraData) {
        }
    });
    private static final Field FD;

    static {
        try {
            FD = FileDescriptor.class.getDeclaredField("fd");
            FD.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        int hostFlags = 0;
        // Only these eight flags are passed on, and any other bit in flags is dropped, unlike
        // libcore's open, which hands every flag to the kernel.
        for (String name : OPEN_FLAGS) {
            if ((flags & androidConstant(name)) != 0) {
                hostFlags |= OpenFlags.valueOf(name).intValue();
            }
        }
        int fd = check("open", POSIX.open(path, hostFlags, mode));
        FileDescriptor descriptor = new FileDescriptor();
        setFd(descriptor, fd);
        return descriptor;
    }

    @Implementation
    @Override
    protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
        FileStat stat = POSIX.allocateStat();
        check("fstat", POSIX.fstat(fd(descriptor), stat));
        return structStat(stat);
    }

    @Implementation
    @Override
    protected StructStat lstat(String path) throws ErrnoException {
        FileStat stat = POSIX.allocateStat();
        check("lstat", POSIX.lstat(path, stat));
        return structStat(stat);
    }

    @Implementation
    @Override
    public void mkdir(String path, int mode) throws ErrnoException {
        check("mkdir", POSIX.mkdir(path, mode));
    }

    @Implementation
    protected void fchmod(FileDescriptor descriptor, int mode) throws ErrnoException {
        check("fchmod", POSIX.fchmod(fd(descriptor), mode));
    }

    @Implementation
    protected void fsync(FileDescriptor descriptor) throws ErrnoException {
        check("fsync", POSIX.fsync(fd(descriptor)));
    }

    @Implementation
    protected void close(FileDescriptor descriptor) throws ErrnoException {
        int fd = fd(descriptor);
        // A Java stream built on the descriptor closes it itself and leaves -1 behind.
        if (fd != -1) {
            setFd(descriptor, -1);
            check("close", POSIX.close(fd));
        }
    }

    private static StructStat structStat(FileStat stat) {
        return new StructStat(stat.dev(), stat.ino(), stat.mode(), stat.nlink(), stat.uid(), stat.gid(),
                stat.rdev(), stat.st_size(), stat.atime(), stat.mtime(), stat.ctime(), stat.blockSize(),
                stat.blocks());
    }

    private static int check(String call, int result) throws ErrnoException {
        if (result < 0) {
            String name = Errno.valueOf(POSIX.errno()).name();
            // An errno with no field of that name in OsConstants ends in IllegalArgumentException
            // rather than ErrnoException, unlike libcore, which reports every failed call as
            // ErrnoException.
            throw new ErrnoException(call, androidConstant(name));
        }
        return result;
    }

    private static int androidConstant(String name) {
        try {
            return OsConstants.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private static int fd(FileDescriptor descriptor) {
        try {
            return FD.getInt(descriptor);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setFd(FileDescriptor descriptor, int fd) {
        try {
            FD.setInt(descriptor, fd);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
