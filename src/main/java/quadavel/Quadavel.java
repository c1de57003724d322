/*
 * Exposes a Go library's functions to Java as static native methods, bridged through go.Seq.
 * Loading the class loads the native library and initializes it, so any native call first triggers
 * that setup.
 */
package quadavel;

import go.Seq;

public abstract class Quadavel {
    static {
        Seq.touch(); // for loading the native library
        // Must come after Seq.touch, since _init is itself native and needs the library loaded.
        _init();
    }

    private Quadavel() {} // uninstantiable

    // Calling this forces the static initializer to run
    public static void touch() {}

    private static native void _init();

    public static native String checkProxy(String config);

    public static native String speedtest(String proxy, String urlDownload, String urlUpload);

    public static native String startNextGenerationVPN2(String path);

    public static native String startNextGenerationVPN(long fd, String path, boolean blockquic, Protector tp);

    public static native void stopNextGenerationVPN();

    public static native boolean ngtunIsRunning();

    public static native long uptime();

    public static native long download();

    public static native long upload();

    public static native void log(String msg);

    /**
     * Java face of a Go-side Protector identified by refnum; protect is implemented natively.
     */
    private static final class proxyProtector implements Seq.Proxy, Protector {
        private final int refnum;

        proxyProtector(int refnum) {
            this.refnum = refnum;
            // Registers this wrapper with Seq under refnum so the Go reference is tracked.
            Seq.trackGoRef(refnum, this);
        }

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override public native boolean protect(int fd);
    }
}
