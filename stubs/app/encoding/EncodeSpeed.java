// Stand-in for the encoding speed presets of the video/audio encoder (an FFmpeg wrapper) that no
// public registry serves here (see EncodeJob).
package encoding;

public enum EncodeSpeed {
    VERY_FAST,
    MEDIUM
}
