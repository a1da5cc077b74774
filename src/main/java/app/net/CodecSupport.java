/*
 * Builds the device's regular codec list on each call and looks for a decoder that takes VP8 or
 * VP9 video.
 */
package app.net;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * What media formats the device can decode.
 */
public class CodecSupport {
    /** Whether the device has a VP8 or VP9 video decoder (the video formats of WebM). */
    public static boolean isWebmSupported() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            // Encoders are skipped because only decoding matters for playback.
            if (!info.isEncoder()) {
                for (String type : info.getSupportedTypes()) {
                    // MIME types are compared ignoring case, and the first match returns at once.
                    if (type.equalsIgnoreCase("video/x-vnd.on2.vp8") || type.equalsIgnoreCase("video/x-vnd.on2.vp9")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
