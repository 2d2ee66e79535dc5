/*
 * Static factory helpers, each returning a new object built from its arguments by the matching
 * platform or java.nio.file constructor; no state is kept between calls.
 */
package freemarker.core;

import android.media.AudioTrack;
import android.media.MediaCodecInfo;

import java.nio.file.FileSystemLoopException;

public final class _Java8Impl$$ExternalSyntheticApiModelOutline0 {
    public static void m$1() {
    }

    public static void m$2() {
    }

    public static void m_2() {
    }

    public static AudioTrack.Builder m() {
        return new AudioTrack.Builder();
    }

    /**
     * Arguments pass straight to the constructor in width, height, frame-rate order.
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static FileSystemLoopException m(String message) {
        return new FileSystemLoopException(message);
    }
}
