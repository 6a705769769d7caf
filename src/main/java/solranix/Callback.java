package solranix;

/**
 * Passed to Solranix.start with the config string. Dimensions and bitrate are carried as long.
 */
public interface Callback {
    void onKeyframeRequest();

    void onLog(String message);

    void onPeerAudio(byte[] data);

    void onPeerPlaybackOnly(byte[] data);

    void onPeerVideo(boolean enabled);

    void onSignal(String signal);

    void onVideo(byte[] frame, long width, long height, boolean keyFrame);

    void onVideoTarget(long width, long height, long bitrate);
}
