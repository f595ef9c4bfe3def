// Stand-in for the Media3 FFmpeg extension's FfmpegLibrary (media3-decoder-ffmpeg is not served and its native
// library is not built here): it reports itself unavailable, so the app takes its platform-decoder path.
package androidx.media3.decoder.ffmpeg;

public final class FfmpegLibrary {
    private FfmpegLibrary() {
    }

    public static boolean isAvailable() {
        return false;
    }
}
