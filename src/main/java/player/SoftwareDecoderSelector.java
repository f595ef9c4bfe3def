/*
 * Filters the platform decoder list for a MIME type in three ordered steps, returning at the first
 * that applies. With FFmpeg enabled, the legacy video types listed in RenderersFactoryProvider get
 * an empty list, which leaves MediaCodec renderers without a decoder for them. Next, if software
 * decoders are preferred, only software-only entries are returned, provided at least one exists.
 * Then HEVC is restricted to software decoders, or emptied when none exist and FFmpeg is enabled.
 * Otherwise the default list is returned unchanged.
 */
package player;

import android.text.TextUtils;
import android.util.Log;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class SoftwareDecoderSelector implements MediaCodecSelector {
    public final boolean ffmpegEnabled;
    public final boolean preferSoftwareDecoders;
    public final boolean preferSoftwareHevc;

    public SoftwareDecoderSelector(boolean ffmpegEnabled, boolean preferSoftwareDecoders, boolean preferSoftwareHevc) {
        this.ffmpegEnabled = ffmpegEnabled;
        this.preferSoftwareDecoders = preferSoftwareDecoders;
        this.preferSoftwareHevc = preferSoftwareHevc;
    }

    @Override // androidx.media3.exoplayer.mediacodec.MediaCodecSelector
    public final List getDecoderInfos(String mimeType, boolean z, boolean z2) throws MediaCodecUtil.DecoderQueryException {
        // The default query always runs first, even when the bypass below discards its result.
        List decoderInfos = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, z, z2);
        if (this.ffmpegEnabled && !TextUtils.isEmpty(mimeType)) {
            // The type is lower-cased with Locale.US to match the set, so "VIDEO/MP2T" is bypassed
            // too.
            if (RenderersFactoryProvider.SOFTWARE_DECODED_VIDEO_TYPES.contains(mimeType.toLowerCase(Locale.US))) {
                Log.i("RenderersFactoryProv", "Bypassing MediaCodec for " + mimeType + " to route decoding to FFmpeg.");
                return Collections.emptyList();
            }
        }
        if (this.preferSoftwareDecoders && decoderInfos != null) {
            ArrayList arrayList = new ArrayList();
            Iterator it = decoderInfos.iterator();
            while (it.hasNext()) {
                MediaCodecInfo mediaCodecInfo = (MediaCodecInfo) it.next();
                if (mediaCodecInfo.softwareOnly) {
                    arrayList.add(mediaCodecInfo);
                }
            }
            // If no software-only decoder exists, this step falls through to the later checks
            // rather than returning an empty list. Example: AVC with only hardware decoders keeps
            // its full list.
            if (!arrayList.isEmpty()) {
                return arrayList;
            }
        }
        if (this.preferSoftwareHevc && mimeType != null && mimeType.equalsIgnoreCase("video/hevc")) {
            ArrayList arrayList2 = new ArrayList();
            if (decoderInfos != null) {
                Iterator it2 = decoderInfos.iterator();
                while (it2.hasNext()) {
                    MediaCodecInfo mediaCodecInfo2 = (MediaCodecInfo) it2.next();
                    if (mediaCodecInfo2.softwareOnly) {
                        arrayList2.add(mediaCodecInfo2);
                    }
                }
            }
            if (!arrayList2.isEmpty()) {
                return arrayList2;
            }
            // Without FFmpeg, HEVC keeps its hardware decoders so playback is not left with no
            // decoder at all.
            if (this.ffmpegEnabled) {
                Log.i("RenderersFactoryProv", "HEVC hardware disabled, forcing FFmpeg if available");
                return Collections.emptyList();
            }
        }
        return decoderInfos;
    }
}
