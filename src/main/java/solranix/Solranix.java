/*
 * Declares static native calls into a Go library bridged by go.Seq; start passes a config string
 * and a Callback to native code, and the other calls push signals, outgoing bytes and video frames
 * in. The static block calls Seq.touch before _init, so Seq is initialized before this class's
 * native setup runs. proxyCallback represents a Callback implemented on the Go side: each of its
 * methods is native, and its refnum ties it to that object through Seq.
 */
package solranix;

import go.Seq;

public abstract class Solranix {
    private Solranix() {
    }

    /**
     * Has no body; calling it forces class initialization and so runs the static block.
     */
    public static void touch() {
    }

    public static native void handleSignal(String signal);

    public static native void start(String config, Callback callback);

    public static native void stop(String reason);

    public static native void writeOutgoing(byte[] data);

    public static native void writeVideo(byte[] frame, long width, long height);

    static {
        Seq.touch();
        _init();
    }

    private static final class proxyCallback implements Seq.Proxy, Callback {
        private final int refnum;

        proxyCallback(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override // go.Seq.Proxy
        public final int incRefnum() {
            // Raises Seq's count for refnum on each call before returning the number.
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        @Override // solranix.Callback
        public native void onPeerAudio(byte[] data);

        @Override // solranix.Callback
        public native void onPeerPlaybackOnly(byte[] data);

        @Override // solranix.Callback
        public native void onPeerVideo(boolean enabled);

        @Override // solranix.Callback
        public native void onSignal(String signal);

        @Override // solranix.Callback
        public native void onLog(String message);

        @Override // solranix.Callback
        public native void onKeyframeRequest();

        @Override // solranix.Callback
        public native void onVideo(byte[] frame, long width, long height, boolean keyFrame);

        @Override // solranix.Callback
        public native void onVideoTarget(long width, long height, long bitrate);
    }

    private static native void _init();
}
