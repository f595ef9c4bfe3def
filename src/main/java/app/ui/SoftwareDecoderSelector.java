package app.ui;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Mode 0 narrows only HEVC, after a codec error or on an emulator. Every other mode prefers
 * software decoders for all video.
 */
public final class SoftwareDecoderSelector implements MediaCodecSelector {
    public final int mode;
    public final VideoPlayerActivity activity;

    public SoftwareDecoderSelector(VideoPlayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final List getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
        VideoPlayerActivity activity = this.activity;
        switch (mode) {
            case 0:
                // 1. Obtenir la liste compl\u00e8te des d\u00e9codeurs compatibles.
                List<MediaCodecInfo> decoders = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);

                // Prefix match, case-sensitive. Audio, other video types and a null list pass
                // through unchanged.
                if (decoders == null || mimeType == null || !mimeType.startsWith("video/hevc")) {
                    // Ne s'applique qu'\u00e0 la vid\u00e9o H.265. Pour l'audio ou d'autres vid\u00e9os, on ne fait rien.
                    return decoders;
                }

                // The flag is read on every query, so after a codec error later queries switch to
                // software.
                boolean codecErrorPreviouslySeen = activity.isCodecErrorSeen;

                if (codecErrorPreviouslySeen || VideoPlayerActivity.isEmulator()) {
                    // 2. Appliquer la strat\u00e9gie "software-first" pour le H.265.
                    List<MediaCodecInfo> softwareOnlyList = new ArrayList<>();
                    for (MediaCodecInfo info : decoders) {
                        if (info.softwareOnly) {
                            softwareOnlyList.add(info);
                        }
                    }

                    // Apr\u00e8s une erreur de codec, seule la liste logicielle est retourn\u00e9e, m\u00eame vide.
                    // Sinon, la liste compl\u00e8te sert de secours s'il n'existe aucun d\u00e9codeur logiciel.
                    if (!softwareOnlyList.isEmpty() || codecErrorPreviouslySeen) {
                        // An empty list here leaves the renderer no decoder for the format.
                        return softwareOnlyList;
                    } else {
                        return decoders;
                    }
                }

                return decoders;
            default:
                // The secure and tunneling flags are passed through, so the default filtering
                // still applies before the software filter.
                List<MediaCodecInfo> decoderList = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);

                // Non-video types, such as audio or text, come back unfiltered.
                if (decoderList == null || mimeType == null || !mimeType.startsWith("video")) {
                    return decoderList;
                }

                // Cas sp\u00e9cifique pour le H.265 apr\u00e8s une erreur
                if (activity.isCodecErrorSeen && "video/hevc".equalsIgnoreCase(mimeType)) {
                    List<MediaCodecInfo> softwareOnlyList = new ArrayList<>();
                    for (MediaCodecInfo info : decoderList) {
                        if (info.softwareOnly) {
                            softwareOnlyList.add(info);
                        }
                    }
                    // Unlike mode 0, an empty software list after an HEVC error falls back to the
                    // full list.
                    if (!softwareOnlyList.isEmpty()) {
                        return softwareOnlyList;
                    }
                } else {
                    // Logique "software-first" pour les autres vid\u00e9os.
                    List<MediaCodecInfo> softwareOnlyList = new ArrayList<>();
                    for (MediaCodecInfo info : decoderList) {
                        if (info.softwareOnly) {
                            softwareOnlyList.add(info);
                        }
                    }
                    // Si on a trouv\u00e9 des d\u00e9codeurs logiciels, on les utilise, sinon on se rabat sur la liste compl\u00e8te.
                    if (!softwareOnlyList.isEmpty()) {
                        return softwareOnlyList;
                    }
                }

                // Si aucune r\u00e8gle sp\u00e9cifique n'a \u00e9t\u00e9 appliqu\u00e9e, on retourne la liste originale.
                return decoderList;
        }
    }
}
