/*
 * Stand-in for the native part of the device's local sockets (android.net.LocalSocketImpl):
 * under Robolectric a LocalSocket has no socket ("socket not created"), so the host registers
 * this shadow. A client socket is a real unix socket (stubs/jni/localsocket.c): connect reaches
 * the filesystem socket at the given path, and a write carries the descriptors set for sending
 * (SCM_RIGHTS), as on Android.
 */
package host;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    static {
        System.loadLibrary("localsocket");
    }

    @RealObject
    private Object impl;

    @Implementation
    protected void create(int sockType) throws IOException {
        ReflectionHelpers.setField(impl, "fd", socket());
        ReflectionHelpers.setField(impl, "mFdCreatedInternally", true);
    }

    @Implementation
    protected void connectLocal(FileDescriptor fd, String name, int namespace) throws IOException {
        connect(fd, name);
    }

    @Implementation
    protected void write_native(int b, FileDescriptor fd) throws IOException {
        FileDescriptor[] outbound = ReflectionHelpers.getField(impl, "outboundFileDescriptors");
        write(fd, b, outbound);
        // as Android's, the descriptors go out once
        ReflectionHelpers.setField(impl, "outboundFileDescriptors", null);
    }

    @Implementation
    protected void close() throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(impl, "fd");
        if (fd != null) {
            close(fd);
            ReflectionHelpers.setField(impl, "fd", null);
        }
    }

    private static native FileDescriptor socket() throws IOException;

    private static native void connect(FileDescriptor fd, String path) throws IOException;

    private static native void write(FileDescriptor fd, int b, FileDescriptor[] outbound) throws IOException;

    private static native void close(FileDescriptor fd);
}
