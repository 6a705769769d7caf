// Stand-in for gomobile's runtime (go.Seq), only as solranix.Solranix uses it: it loads the native
// library that holds the media engine stand-in (stubs/native/solranix.c) and keeps the proxies that
// native code refers to by number.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    /** An object handed to native code under a reference number. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Proxy> proxies = new HashMap<>();
    private static final Map<Integer, Integer> counts = new HashMap<>();

    static {
        System.loadLibrary("gojni");
    }

    private Seq() {
    }

    /** Runs the static initializer, which loads the native library. */
    public static void touch() {
    }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        proxies.put(refnum, proxy);
        counts.merge(refnum, 1, Integer::sum);
    }

    public static void incGoRef(int refnum, Proxy proxy) {
        trackGoRef(refnum, proxy);
    }
}
