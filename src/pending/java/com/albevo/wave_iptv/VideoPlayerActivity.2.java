package com.albevo.wave_iptv;

import androidx.appcompat.app.AlertDialog;

import text.KeyBuilder;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.transformer.i_2;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.o_2;
import androidx.recyclerview.widget.RecyclerView;
import com.myapp.wave.R;
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;
import ui.PlaybackMonitor;
import ui.PlayerControls;
import ui.PlayerEventListener;
import ui.TrackAdapter;
import ui.TrackDialogClickListener;
import app.ui.TrackInfo;
import ui.TrackOption;
import ui.TrackSelectListener;
import app.ui.VideoPlayerDismissListener;

import app.iptv.util.ViewHost;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import support.ChannelSelectionState;
import support.ImageLoader;

import collect.ImmutableLists;

import core.Pair;

/**
 * Player screen. The static helpers either work on track lists alone or take the activity as an
 * explicit argument, so the dialogs and selection logic can run from listeners outside the
 * instance.
 */
public class VideoPlayerActivity extends BaseActivity implements ViewHost {

    /**
     * Matched as substrings of the lowercased label or language tag. Any hit makes isForcedTrack
     * treat the subtitle as forced, so the picker and automatic selection skip it.
     */
    public static final String[] forcedSubtitleKeywords = {"forced", "forcé", "forç", "forz", "oblig", "obblig"};
    public static final HashMap languageCache = new HashMap<>();
    public static final int[] audioEncodings = {5, 6, 18, 7, 8, 17};

    public TextView overlayText;
    public String currentStreamInfo;
    public PlayerEventListener playerEventListener;
    public Animation fadeInAnimation;
    public Animation fadeOutAnimation;
    public ExoPlayer player;
    public PlayerView playerView;
    public PlayerControls playerControls;
    public DefaultTimeBar timeBar;
    public PowerManager.WakeLock wakeLock;
    public LinearLayout infoLayout;
    public ImageView logoImage;
    public TextView detailText;
    public boolean autoStart = true;
    public String currentLanguage;
    public String savedLanguage;
    public long lastPosition;
    public boolean hasAudioFallback;
    public int currentIndex;
    public final ImageLoader imageLoader;
    public boolean isPaused;
    public final ChannelSelectionState channelSelectionState;
    public final PlaybackMonitor playbackMonitor;

    /**
     * Indices 1 to 5 map to fixed caption colors. Any other value, including 0 and negatives,
     * falls back to the default caption foreground.
     */
    public static int colorForIndex(int index) {
        switch (index) {
            case 1:
                return Color.WHITE;
            case 2:
                return Color.parseColor("#FFF59D");
            case 3:
                return Color.parseColor("#FFCC80");
            case 4:
                return Color.parseColor("#C5E1A5");
            case 5:
                return Color.parseColor("#80DEEA");
            default:
                return CaptionStyleCompat.DEFAULT.foregroundColor;
        }
    }

    /**
     * Indices 1 to 6 pick a family. Any other value yields Typeface.DEFAULT.
     */
    public static Typeface typefaceForIndex(int index) {
        switch (index) {
            case 1:
                return Typeface.SANS_SERIF;
            case 2:
                return Typeface.SERIF;
            case 3:
                return Typeface.MONOSPACE;
            case 4:
                return Typeface.create("sans-serif-medium", Typeface.NORMAL);
            case 5:
                return Typeface.create("sans-serif-condensed", Typeface.NORMAL);
            case 6:
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            default:
                return Typeface.DEFAULT;
        }
    }

    /**
     * Returns -1 for null, empty or unparsable text, so a literal "-1" cannot be told apart from a
     * failure.
     */
    public static int parseIntOrDefault(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception ignore) {
            return -1;
        }
    }

    /**
     * url must not be null, because trim runs outside the try. A blank URL, a URI without a host
     * and a parse failure each return a distinct marker string instead of throwing.
     */
    public static String extractHost(String url) {
        if (url.trim().isEmpty()) {
            return "INVALID_URL";
        }

        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            return host != null ? host : "NO_HOST";
        } catch (Exception e) {
            Log.w("VideoPlayerActivity", "[URL-TRACK] Erreur extraction domaine: " + e.getMessage());
            return "PARSE_ERROR";
        }
    }

    /**
     * Same contract as parseIntOrDefault: -1 for null, empty or unparsable input.
     */
    public static long parseLongOrDefault(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1L;
        }
        try {
            return Long.parseLong(value);
        } catch (Exception ignore) {
            return -1L;
        }
    }

    /**
     * Builds every spelling a tag may be matched under. For example "en-US" gives {"en-us", "en",
     * "us"}. A three-letter part also adds its two-letter form when toIso2Language returns one.
     * Null, blank, "und" and "undefined" give an empty set, so such tracks never match a preferred
     * language.
     */
    public static HashSet buildLanguageVariants(String language) {
        HashSet set = new HashSet<>();
        if (TextUtils.isEmpty(language)) {
            return set;
        }
        String normalized = language.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.isEmpty() || "und".equals(normalized) || "undefined".equals(normalized)) {
            return set;
        }
        set.add(normalized);

        String[] parts = normalized.split("[-_]");
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            set.add(part);
            if (part.length() == 3) {
                String iso2 = toIso2Language(part);
                if (!TextUtils.isEmpty(iso2)) {
                    set.add(iso2);
                }
            }
        }

        if (normalized.length() == 3) {
            String iso2 = toIso2Language(normalized);
            if (!TextUtils.isEmpty(iso2)) {
                set.add(iso2);
            }
        }
        return set;
    }

    /**
     * Picks the best non-forced, supported text track whose language variants intersect
     * preferredLanguages. Returns null when preferredLanguages is null or empty, or when nothing
     * matches. Ties keep the first track seen, because only a strictly lower score replaces the
     * best.
     */
    public static Pair findBestTextTrack(Tracks tracks,
                                         Set preferredLanguages,
                                         String language,
                                         String label) {
        if (preferredLanguages == null || preferredLanguages.isEmpty()) {
            return null;
        }

        Tracks.Group bestGroup = null;
        int bestIndex = -1;
        int bestScore = Integer.MAX_VALUE;

        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) {
                    continue;
                }
                Format format = group.getTrackFormat(i);
                if (!isTextFormat(format)) {
                    continue;
                }
                if (isForcedTrack(format)) {
                    continue;
                }

                boolean languageMatch = false;
                if (!preferredLanguages.isEmpty()) {
                    HashSet formatVariants = buildLanguageVariants(format.language);
                    for (Object variant : formatVariants) {
                        if (preferredLanguages.contains(variant)) {
                            languageMatch = true;
                            break;
                        }
                    }
                    if (!languageMatch) {
                        continue;
                    }
                }

                // Lower score wins: exact locale and matching hearing-impaired flag are preferred
                int score = Integer.MAX_VALUE;
                if (!preferredLanguages.isEmpty()) {
                    String targetNormalized = normalizeLanguageTag(language);
                    String candidateNormalized = normalizeLanguageTag(format.language);
                    // Worked example: an exact tag match with matching hearing-impaired flags and
                    // both DEFAULT and AUTOSELECT set scores -4 - 2 = -6. A prefix match on a
                    // hearing-impaired track for a plain target with neither flag scores -2 + 3 +
                    // 2 + 1 = 4.
                    int localeScore = 0;
                    if (!TextUtils.isEmpty(targetNormalized) && !TextUtils.isEmpty(candidateNormalized)) {
                        if (targetNormalized.equals(candidateNormalized)) {
                            localeScore = -4;
                        } else if (targetNormalized.startsWith(candidateNormalized)
                                || candidateNormalized.startsWith(targetNormalized)) {
                            localeScore = -2;
                        }
                    }
                    boolean hiTrack = isHearingImpairedTrack(format.label);
                    boolean hiTarget = isHearingImpairedTrack(label);
                    // A plain track offered for a hearing-impaired target gets no penalty. Only
                    // the reverse mismatch adds 3.
                    if (hiTrack == hiTarget) {
                        localeScore -= 2;
                    } else if (hiTrack && !hiTarget) {
                        localeScore += 3;
                    }
                    score = localeScore;
                }
                if ((format.selectionFlags & C.SELECTION_FLAG_DEFAULT) == 0) {
                    score += 2;
                }
                if ((format.selectionFlags & C.SELECTION_FLAG_AUTOSELECT) == 0) {
                    score += 1;
                }

                if (score < bestScore) {
                    bestScore = score;
                    bestGroup = group;
                    bestIndex = i;
                }
            }
        }

        if (bestGroup == null || bestIndex < 0 || bestScore == Integer.MAX_VALUE) {
            return null;
        }

        return new Pair(bestGroup, bestIndex);
    }

    /**
     * A null or empty string hides the view, or does nothing when the view itself is null.
     * Otherwise the patterns below are tried in order and the result is shown as "dd MMMM yyyy" in
     * the default locale.
     */
    public static void formatAndSetDate(TextView date, String dateString) {
        if (dateString == null || dateString.isEmpty() || date == null) {
            if (date != null) date.setVisibility(View.GONE);
            return;
        }

        try {
            // DateFormat.parse reads from the start of the text and may ignore what follows. The
            // order of these attempts therefore decides which pattern a string is read with.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date parsedDate = inputFormat.parse(dateString);
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
            dateString = outputFormat.format(parsedDate);
        } catch (ParseException e1) {
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yy", Locale.getDefault());
                Date parsedDate = inputFormat.parse(dateString);
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                dateString = outputFormat.format(parsedDate);
            } catch (ParseException e2) {
                try {
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                                                        Locale.getDefault());
                    Date parsedDate = inputFormat.parse(dateString);
                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                    dateString = outputFormat.format(parsedDate);
                } catch (ParseException e3) {
                    // Fall back to a Unix timestamp in seconds or milliseconds
                    try {
                        long timestampSeconds = Long.parseLong(dateString);
                        // Values below 10000000000 are taken as seconds and multiplied by 1000.
                        // For example 1700000000 becomes 1700000000000 ms. Larger values are used
                        // as milliseconds unchanged.
                        long timestampMillis = timestampSeconds < 10000000000L ? timestampSeconds * 1000L : timestampSeconds;
                        Date timestamp = new Date(timestampMillis);
                        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                        dateString = outputFormat.format(timestamp);
                    } catch (NumberFormatException e4) {
                        // Only digit strings too long for a long fail here while still being all
                        // digits, and those are hidden. Any other unparsed text falls through and
                        // is displayed as given.
                        if (dateString.matches("\\d+")) {
                            date.setVisibility(View.GONE);
                            return;
                        }
                    }
                }
            }
        }

        date.setText(dateString);
        date.setVisibility(View.VISIBLE);
    }

    /**
     * Among supported video tracks whose HDR state equals wantHdr, returns the group holding the
     * best format. All matching indices of that group are kept in support. Returns null when no
     * group has such a track.
     */
    public static TrackInfo findVideoTrackOverride(Tracks tracks, boolean wantHdr) {
        TrackInfo best = null;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) {
                continue;
            }
            ArrayList support = new ArrayList<>();
            Format bestFormatInGroup = null;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) {
                    continue;
                }
                Format format = group.getTrackFormat(i);
                boolean isHdr = !TextUtils.isEmpty(getHdrType(format));
                if (wantHdr != isHdr) {
                    continue;
                }
                support.add(i);
                if (bestFormatInGroup == null || isBetterFormat(format, bestFormatInGroup)) {
                    bestFormatInGroup = format;
                }
            }
            if (support.isEmpty() || bestFormatInGroup == null) {
                continue;
            }
            TrackInfo candidate = new TrackInfo(group, ImmutableLists.copyOf(support), bestFormatInGroup);
            // Groups are compared by their single best format, not by how many tracks matched.
            if (best == null || isBetterFormat(bestFormatInGroup, best.format)) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Rounds to whole frames, for example 29.97 gives "30 fps". Invalid rates and rates that round
     * to 0 or below give an empty string, so callers can skip the field.
     */
    public static String formatFrameRate(float frameRate) {
        if (!isValidFrameRate(frameRate)) {
            return "";
        }
        int rounded = Math.round(frameRate);
        if (rounded <= 0) {
            return "";
        }
        return rounded + " fps";
    }

    public static void setupTrackList(RecyclerView recyclerView, java.util.ArrayList items, int currentIndex,
                                      TrackSelectListener listener) {
        // Sticky focus is turned off and no edge items or anchor offset are used, so the list
        // scrolls like a plain linear list.
        StickyFocusLinearLayoutManager lm = new StickyFocusLinearLayoutManager();
        lm.stickyEnabled = false;
        lm.setEdgeCount(0);
        lm.setAnchorRatio(0f);

        recyclerView.setLayoutManager(lm);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        TrackAdapter adapter = new TrackAdapter(items, currentIndex, listener, (byte) 0);
        recyclerView.setAdapter(adapter);
    }

    /**
     * A null format counts as forced, so every caller that skips forced tracks also skips it.
     */
    public static boolean isForcedTrack(Format format) {
        if (format == null) {
            return true;
        }

        if ((format.selectionFlags & C.SELECTION_FLAG_FORCED) != 0) {
            return true;
        }

        String label = format.label != null ? format.label.toLowerCase(java.util.Locale.ROOT) : "";
        String language = format.language != null ? format.language.toLowerCase(java.util.Locale.ROOT) : "";

        for (String keyword : forcedSubtitleKeywords) {
            if (!TextUtils.isEmpty(label) && label.contains(keyword)) {
                return true;
            }
            if (!TextUtils.isEmpty(language) && language.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    public static Throwable getRootCause(PlaybackException error) {
        Throwable current = error;
        // Walks to the innermost cause. It stops at a throwable with no cause or whose cause is
        // itself.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    public static void setDelayText(TextView textView, long ms) {
        // Only positive values get "+", because %d already prints the minus sign. For example 150
        // gives "+150 ms", -40 gives "-40 ms" and 0 gives "0 ms".
        String prefix = ms == 0 ? "" : (ms > 0 ? "+" : "");
        textView.setText(String.format("%s%d ms", prefix, ms));
    }

    public static void showAudioTrackDialog(VideoPlayerActivity activity) {
        // Runs before the null-player check, so the auto-hide timer is restarted even when no
        // dialog opens.
        activity.scheduleAutoHide();

        if (activity.player == null) return;

        java.util.ArrayList audioTracks = new java.util.ArrayList<>();
        java.util.ArrayList trackOptions = new java.util.ArrayList<>();

        Tracks tracks = activity.player.getCurrentTracks();
        java.util.HashMap uniqueTracks = new java.util.HashMap<>();

        for (int i = 0; i < tracks.getGroups().size(); i++) {
            Tracks.Group group = tracks.getGroups().get(i);

            if (group.getType() == C.TRACK_TYPE_AUDIO) {
                for (int j = 0; j < group.length; j++) {
                    Format format = group.getTrackFormat(j);
                    boolean isSupported = group.isTrackSupported(j);
                    boolean isSelected = group.isTrackSelected(j);

                    StringBuilder displayText = new StringBuilder();

                    if (format.language != null) {
                        displayText.append(format.language.toUpperCase());
                    } else {
                        displayText.append(activity.getString(R.string.dialog_langue_inconnue));
                    }

                    if (format.channelCount > 0) {
                        String channels;
                        switch (format.channelCount) {
                            case 1:
                                channels = activity.getString(R.string.text_mono);
                                break;
                            case 2:
                                channels = activity.getString(R.string.text_stereo);
                                break;
                            case 6:
                                channels = activity.getString(R.string.text_surround_5_1);
                                break;
                            case 8:
                                channels = activity.getString(R.string.text_surround_7_1);
                                break;
                            default:
                                channels = String.format(activity.getString(R.string.text_canaux_format),
                                                         format.channelCount);
                        }
                        KeyBuilder.appendAll(displayText, " [", channels, "]");
                    }

                    if (format.label != null && !format.label.isEmpty()) {
                        displayText.append(" (").append(format.label).append(")");
                    }

                    if (format.sampleMimeType != null) {
                        String codecName;
                        switch (format.sampleMimeType) {
                            case "audio/dts-hd":
                                codecName = "DTS-HD";
                                break;
                            case "audio/vorbis":
                                codecName = "Vorbis";
                                break;
                            case "audio/mp4a-latm":
                            case "audio/mp4":
                                codecName = "AAC";
                                break;
                            case "audio/ac3":
                                codecName = activity.getString(R.string.validation_dolby_digital);
                                break;
                            case "audio/dts":
                                codecName = "DTS";
                                break;
                            case "audio/raw":
                                codecName = "PCM";
                                break;
                            case "audio/eac3":
                                codecName = "Dolby Digital+";
                                break;
                            case "audio/flac":
                                codecName = "FLAC";
                                break;
                            case "audio/opus":
                                codecName = "Opus";
                                break;
                            case "audio/true-hd":
                                codecName = activity.getString(R.string.validation_dolby_truehd);
                                break;
                            default:
                                codecName = format.sampleMimeType.replace("audio/", "").toUpperCase();
                                break;
                        }
                        if (!codecName.isEmpty()) {
                            displayText.append(activity.getString(R.string.text_)).append(codecName);
                        }
                    }

                    if (format.sampleRate > 0) {
                        // Integer division, so 44100 Hz is shown as 44 and 22050 Hz as 22.
                        displayText.append(" ").append(format.sampleRate / 1000).append(
                                activity.getString(R.string.text_khz));
                    }

                    if (isSelected) {
                        displayText.append(" ✓");
                    }

                    if (!isSupported) {
                        displayText.append(activity.getString(R.string.text_non_supporté));
                    }

                    // Tracks with identical properties are listed once, unless the duplicate is selected
                    String trackKey = format.language + "_" + format.channelCount
                            + "_" + format.sampleMimeType + "_" + format.sampleRate;
                    // Only the presence of the key matters here. A selected duplicate is still
                    // listed and overwrites the stored value.
                    Boolean existing = (Boolean) uniqueTracks.get(trackKey);
                    if (existing != null && !isSelected) {
                        continue;
                    }

                    // The key is recorded even for an unsupported track, so a later supported
                    // duplicate of it is skipped unless that duplicate is selected.
                    uniqueTracks.put(trackKey, isSupported);

                    // audioTracks and trackOptions grow together. Each label's index is also the
                    // index of its (format, group) pair used by the click listener.
                    if (isSupported || isSelected) {
                        audioTracks.add(displayText.toString());
                        trackOptions.add(new Pair(format, group));
                    }
                }
            }
        }

        // With nothing to list, a toast is shown instead of an empty dialog.
        if (audioTracks.isEmpty()) {
            i_2.s(activity, R.string.toast_no_alternative_audio, activity, 0);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.TransparentDialogTheme);
        builder.setTitle(activity.getString(R.string.dialog_pistes_audio))
                .setItems((CharSequence[]) audioTracks.toArray(new String[0]),
                        new TrackDialogClickListener(activity, trackOptions, audioTracks, 3));

        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_background);
        dialog.setOnDismissListener(new VideoPlayerDismissListener(activity, 3));

        // The dialog is built regardless, but it is shown only while the activity is still alive.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
    }

    public static void showSubtitleTrackDialog(VideoPlayerActivity activity) {
        activity.scheduleAutoHide();

        if (activity.player == null) return;

        ArrayList subtitleTracks = new ArrayList<>();
        ArrayList trackOptions = new ArrayList<>();

        Tracks tracks = activity.player.getCurrentTracks();

        // Row 0 is always the "no subtitles" entry, kind 1 with no format. trackOptions stays
        // parallel to subtitleTracks.
        subtitleTracks.add(activity.getString(R.string.no_subtitles));
        trackOptions.add(new TrackOption(1, null, null));

        int subtitleCount = 0;
        for (int i = 0; i < tracks.getGroups().size(); i++) {
            Tracks.Group group = tracks.getGroups().get(i);

            if (group.getType() == C.TRACK_TYPE_TEXT) {
                for (int j = 0; j < group.length; j++) {
                    Format format = group.getTrackFormat(j);
                    boolean isSupported = group.isTrackSupported(j);
                    boolean isSelected = group.isTrackSelected(j);

                    if (!isSupported) {
                        continue;
                    }

                    if (!isTextFormat(format)) {
                        continue;
                    }

                    if (isForcedTrack(format)) {
                        continue;
                    }

                    // Closed-caption tracks without label or language are not listed
                    String mimeType = format.sampleMimeType != null ? format.sampleMimeType
                                                                            .toLowerCase(java.util.Locale.ROOT) : "";
                    if (mimeType.contains("media3-cues") || mimeType.contains("cea-608") || mimeType.contains("cea608")) {
                        boolean hasLabel = !TextUtils.isEmpty(format.label);
                        boolean hasLanguage = !TextUtils.isEmpty(format.language)
                                && !"und".equalsIgnoreCase(format.language);
                        if (!hasLabel && !hasLanguage) {
                            continue;
                        }
                    }

                    StringBuilder displayText = new StringBuilder();

                    if (format.language != null) {
                        displayText.append(format.language.toUpperCase());
                    } else {
                        displayText.append(activity.getString(R.string.dialog_langue_inconnue));
                    }

                    if (format.label != null && !format.label.isEmpty()) {
                        displayText.append(" (").append(format.label).append(")");
                    }

                    if (format.sampleMimeType != null) {
                        String lowerMimeType = format.sampleMimeType.toLowerCase();
                        String subtitleFormat = "";
                        // The first matching substring wins. The broad "text" test comes last so
                        // it cannot claim more specific types.
                        if (lowerMimeType.contains("subrip") || lowerMimeType.contains("srt")) {
                            subtitleFormat = "SRT";
                        } else if (lowerMimeType.contains("webvtt")) {
                            subtitleFormat = "WebVTT";
                        } else if (lowerMimeType.contains("ttml")) {
                            subtitleFormat = "TTML";
                        } else if (lowerMimeType.contains("ass")) {
                            subtitleFormat = "ASS";
                        } else if (lowerMimeType.contains("ssa")) {
                            subtitleFormat = "SSA";
                        } else if (lowerMimeType.contains("dvb")) {
                            subtitleFormat = "DVB";
                        } else if (lowerMimeType.contains("pgs")) {
                            subtitleFormat = "PGS";
                        } else if (lowerMimeType.contains("vobsub")) {
                            subtitleFormat = "VobSub";
                        } else if (lowerMimeType.contains("text")) {
                            subtitleFormat = "TXT";
                        }

                        if (!subtitleFormat.isEmpty()) {
                            KeyBuilder.appendAll(displayText, " [", subtitleFormat, "]");
                        }
                    }

                    if (isSelected) {
                        displayText.append(" ✓");
                    }

                    subtitleTracks.add(displayText.toString());
                    trackOptions.add(new TrackOption(2, format, group));
                    subtitleCount++;
                }

            }
        }

        // Counts real tracks only. The "no subtitles" row alone does not open the dialog.
        if (subtitleCount == 0) {
            i_2.s(activity, R.string.toast_no_subtitles_available, activity, 0);
            return;
        }

        // At this point the list holds at least two rows, so the appearance option always lands at
        // index 1, right after "no subtitles". Both lists are shifted at the same index to keep
        // them aligned.
        int insertIndex = Math.min(1, subtitleTracks.size());
        subtitleTracks.add(insertIndex, activity.getString(R.string.subtitle_appearance_option_label));
        trackOptions.add(insertIndex, new TrackOption(3, null, null));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.TransparentDialogTheme);
        builder.setTitle(activity.getString(R.string.dialog_subtitles_selection))
                .setItems((CharSequence[]) subtitleTracks.toArray(new String[0]),
                        new o_2(activity, trackOptions, 6));

        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_background);

        dialog.setOnDismissListener(new VideoPlayerDismissListener(activity, 2));

        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
    }

    /**
     * Applies the video mode in currentIndex to the given tracks. It returns without change when
     * the player or the tracks are null.
     */
    public static void applyTrackSelection(VideoPlayerActivity host, Tracks tracks) {
        if (host.player == null || tracks == null) {
            return;
        }

        // 0 = automatic, 1 = HDR tracks (only when supported), 2 = non-HDR tracks
        int selection = host.currentIndex;
        // HDR mode is honored only when hasAudioFallback is set. Otherwise the request is treated
        // as automatic.
        if (selection == 1 && !host.hasAudioFallback) {
            selection = 0;
        }

        TrackInfo choice;
        if (selection == 1) {
            choice = findVideoTrackOverride(tracks, true);
        } else if (selection == 2) {
            choice = findVideoTrackOverride(tracks, false);
        } else {
            choice = null;
        }

        // When the requested HDR or non-HDR override finds no track, the mode drops to automatic
        // instead of leaving the video unconstrained by a stale override.
        int mode = choice != null || selection == 0 ? selection : 0;

        // Both branches clear earlier video overrides first, so at most one video override is ever
        // in effect.
        TrackSelectionParameters.Builder builder = host.player.getTrackSelectionParameters().buildUpon();
        if (mode == 0) {
            builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
            host.player.setTrackSelectionParameters(builder.build());
            // Stores the HDR type of the video format the player reports at this moment, then
            // refreshes the info display.
            host.currentLanguage = getHdrType(host.player.getVideoFormat());
            host.updateVideoInfo();
        } else {
            builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
            if (choice != null) {
                TrackGroup mediaTrackGroup = choice.group.getMediaTrackGroup();
                // The override lists every matching index of the chosen group, not only the best
                // one, so the player can still adapt among them.
                TrackSelectionOverride override = new TrackSelectionOverride(mediaTrackGroup, choice.support);
                builder.setOverrideForType(override);
            }
            host.player.setTrackSelectionParameters(builder.build());
            host.currentLanguage = getHdrType(host.player.getVideoFormat());
            host.updateVideoInfo();
        }
    }
}
