/*
 * Reads the frame rate from an H.264 sequence parameter set by walking its fields in bitstream
 * order up to the VUI timing info. ParsableNalUnitBitArray skips emulation-prevention bytes along
 * the way. Fields that are not needed are still read, because each later field starts only after
 * them. Any other MIME type, missing data, a first NAL unit that is not an SPS, absent timing or a
 * read error returns 0.
 */
package video;

import androidx.media3.common.MimeTypes;
import androidx.media3.container.ParsableNalUnitBitArray;

import java.util.List;

/**
 * Frame rate from a video format's codec initialization data when the container gives none: the
 * H.264 sequence parameter set's VUI timing (time_scale / (2 * num_units_in_tick)). 0 when the
 * codec is another one or the SPS carries no timing.
 */
public final class VideoFormatParser {
    private VideoFormatParser() {
    }

    public static float extractFrameRate(String mimeType, List<byte[]> initializationData) {
        if (!MimeTypes.VIDEO_H264.equals(mimeType) || initializationData == null || initializationData.isEmpty()) {
            return 0f;
        }
        try {
            byte[] sps = initializationData.get(0);
            int start = 0;
            // Skip an Annex B start code (00 00 01 or 00 00 00 01) before the NAL header.
            while (start + 2 < sps.length && !(sps[start] == 0 && sps[start + 1] == 0 && sps[start + 2] == 1)) start++;
            // With no start code found, parsing begins at byte 0 as a bare NAL unit; otherwise it
            // begins just after the 01 byte.
            start = start + 2 < sps.length ? start + 3 : 0;
            // The low 5 bits of the NAL header hold nal_unit_type, and 7 marks a sequence
            // parameter set.
            if ((sps[start] & 0x1F) != 7) return 0f;
            ParsableNalUnitBitArray b = new ParsableNalUnitBitArray(sps, start + 1, sps.length);
            // Reads profile_idc, then skips the constraint flags and level_idc (16 bits) and
            // seq_parameter_set_id.
            int profile = b.readBits(8);
            b.skipBits(16);
            b.readUnsignedExpGolombCodedInt();
            // These high profiles carry chroma format, bit depths and optional scaling lists,
            // which must be consumed before the common fields.
            if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
                    || profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139
                    || profile == 134 || profile == 135) {
                int chroma = b.readUnsignedExpGolombCodedInt();
                if (chroma == 3) b.skipBit();
                b.readUnsignedExpGolombCodedInt();
                b.readUnsignedExpGolombCodedInt();
                b.skipBit();
                if (b.readBit()) {
                    for (int i = 0; i < (chroma == 3 ? 12 : 8); i++) {
                        if (!b.readBit()) continue;
                        int last = 8, next = 8;
                        for (int j = 0; j < (i < 6 ? 16 : 64); j++) {
                            // Scaling-list deltas are read only until next becomes 0. The rest of
                            // the list repeats the last value and reads no more bits.
                            if (next != 0) next = (last + b.readSignedExpGolombCodedInt() + 256) % 256;
                            last = next == 0 ? last : next;
                        }
                    }
                }
            }
            // Reads log2_max_frame_num_minus4, then pic_order_cnt_type, whose value decides which
            // fields follow.
            b.readUnsignedExpGolombCodedInt();
            int pocType = b.readUnsignedExpGolombCodedInt();
            if (pocType == 0) {
                b.readUnsignedExpGolombCodedInt();
            } else if (pocType == 1) {
                b.skipBit();
                b.readSignedExpGolombCodedInt();
                b.readSignedExpGolombCodedInt();
                int cycle = b.readUnsignedExpGolombCodedInt();
                for (int i = 0; i < cycle; i++) b.readSignedExpGolombCodedInt();
            }
            // Reads max_num_ref_frames, the gaps flag and the width and height in macroblocks.
            // When frame_mbs_only_flag is 0, the adaptive frame/field flag follows.
            b.readUnsignedExpGolombCodedInt();
            b.skipBit();
            b.readUnsignedExpGolombCodedInt();
            b.readUnsignedExpGolombCodedInt();
            if (!b.readBit()) b.skipBit();
            // Skips direct_8x8_inference_flag, then the four cropping offsets if cropping is
            // flagged.
            b.skipBit();
            if (b.readBit()) {
                for (int i = 0; i < 4; i++) b.readUnsignedExpGolombCodedInt();
            }
            // Reads vui_parameters_present_flag; without VUI there is no timing to read.
            if (!b.readBit()) return 0f;
            // Reads aspect ratio info, where idc 255 (Extended_SAR) adds a 16-bit width and a
            // 16-bit height.
            if (b.readBit() && b.readBits(8) == 255) b.skipBits(32);
            // Overscan info, then the video signal type: format and range bits, plus 24 bits of
            // colour description when present.
            if (b.readBit()) b.skipBit();
            if (b.readBit()) {
                b.skipBits(4);
                if (b.readBit()) b.skipBits(24);
            }
            // Skips chroma location info, then reads timing_info_present_flag below.
            if (b.readBit()) {
                b.readUnsignedExpGolombCodedInt();
                b.readUnsignedExpGolombCodedInt();
            }
            if (!b.readBit()) return 0f;
            long unitsInTick = ((long) b.readBits(16) << 16) | b.readBits(16);
            long timeScale = ((long) b.readBits(16) << 16) | b.readBits(16);
            // For example, num_units_in_tick 1001 and time_scale 60000 give 60000 / 2002 ≈ 29.97
            // fps. A zero tick returns 0 instead of dividing.
            return unitsInTick > 0 ? timeScale / (2f * unitsInTick) : 0f;
        } catch (RuntimeException e) {
            return 0f;
        }
    }
}
