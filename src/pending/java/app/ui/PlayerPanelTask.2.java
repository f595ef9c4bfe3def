// Parked part of app.ui.PlayerPanelTask: the whole first-commit class, verbatim. Mode 1 (saving an edited playlist)
// is in PlayerPanelTask.java; modes 0 and 2 (live player panels, QR code) wait for the live player.
package app.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import app.iptv.util.IptvUtils;
import app.iptv.util.TimeZoneGuard;
import app.iptv.util.TimezoneConfig;
import bitmatrix.BitMatrix;
import common.CursorUtil;
import dates.ProgramDate;
import encoding.EncodeHint;
import qrcode.QrCodeSource;
import qrcode.QrCodeUpdateTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;


/**
 * All three constructors fill the same nine Object slots with values of different types, and run()
 * casts them back by mode, so a slot may only be read in the branch whose constructor filled it.
 */
public final class PlayerPanelTask implements Runnable {
    /**
     * Fixed by the constructor used (0, 1 or 2) and read only by the switch in run().
     */
    public final int mode;
    /**
     * For example, payload holds the channel in mode 0, the type string in mode 1 and the QR
     * source in mode 2.
     */
    public final Object owner;
    public final Object payload;
    public final Object textView;
    public final Object extra;
    public final Object extraView;
    public final Object flags;
    public final Object labels;
    public final Object progressOrImage;

    /**
     * Mode 0 mapping: channel is the activity (owner) and playlist the channel entity (payload).
     * The next three TextViews go to textView, extra and extraView, epgText to flags, epgProgress
     * to progressOrImage, and the last TextView, named imageView, to labels.
     */
    public PlayerPanelTask(VideoPlayerActivity_TV channel, ChaineTVEntity playlist, TextView playlistView, TextView categoryView, TextView channelView, TextView epgText, ProgressBar epgProgress, TextView imageView) {
        this.mode = 0;
        this.owner = channel;
        this.payload = playlist;
        this.textView = playlistView;
        this.extra = categoryView;
        this.extraView = channelView;
        this.flags = epgText;
        this.progressOrImage = epgProgress;
        this.labels = imageView;
    }

    public PlayerPanelTask(EditPlaylistViewModel viewModel, String type, String serverUrl, String username, String password, String m3uUrl, String epgUrl, String name) {
        this.mode = 1;
        this.owner = viewModel;
        this.payload = type;
        this.textView = serverUrl;
        this.extra = username;
        this.extraView = password;
        this.flags = m3uUrl;
        this.labels = epgUrl;
        this.progressOrImage = name;
    }

    /**
     * Mode 2 stores the handler in extraView, the state and text holder arrays in flags and
     * labels, and the activity in owner; run() later hands them to QrCodeUpdateTask.
     */
    public PlayerPanelTask(QrCodeSource qrCodeSource, String qrText, Handler handler, boolean[] stateHolder, String[] textHolder, TextView textView, ImageView imageView, VideoPlayerActivity_TV videoPlayerActivity_TV) {
        this.mode = 2;
        this.payload = qrCodeSource;
        this.extra = qrText;
        this.extraView = handler;
        this.flags = stateHolder;
        this.labels = textHolder;
        this.textView = textView;
        this.progressOrImage = imageView;
        this.owner = videoPlayerActivity_TV;
    }

    @Override
    public final void run() {
            Object extraView = this.extraView;

            Object progressOrImage = this.progressOrImage;

            Object textView = this.textView;

            Object owner = this.owner;

            Object labels = this.labels;

            Object flags = this.flags;

            Object extra = this.extra;

            Object payload = this.payload;
            switch (mode) {
            case 0: {
                VideoPlayerActivity_TV activity = (VideoPlayerActivity_TV) owner;
                ChaineTVEntity channel = (ChaineTVEntity) payload;
                TextView playlistView2 = (TextView) textView;
                TextView categoryView2 = (TextView) extra;
                TextView channelView2 = (TextView) extraView;
                TextView epgTextView = (TextView) flags;
                ProgressBar epgProgress2 = (ProgressBar) progressOrImage;
                TextView imageView2 = (TextView) labels;
                // Stays null if the channel is null or no programme is found; the UI task is
                // posted in either case.
                ProgramInfo programCurrent = null;
                if (channel != null) {
                    try {
                        long now = System.currentTimeMillis();
                        // These offsets feed only the log line below; the programme lookup does
                        // not use them.
                        int effectiveOffsetMin = TimezoneConfig.getEffectiveOffset(activity);
                        int displayOffsetMin = TimezoneConfig.getOffsetDifference(activity);
                        Log.d("VideoPlayerActivity_TV", "[TIME] nowLocal=" + VideoPlayerActivity_TV.formatLocalTime(now) + " tz=" + TimeZone.getDefault().getID() + ", nowUTC=" + VideoPlayerActivity_TV.formatUtcTime(now) + ", progOffsetMin=" + effectiveOffsetMin + ", displayOffsetMin=" + displayOffsetMin);
                        EPGEntity epgEntity = activity.findCurrentEpg(channel);
                        if (epgEntity != null) {
                            // The trailing Z makes each timestamp's own zone offset fix the
                            // instant, so 14 digits, a space and an offset such as +0100 parse to
                            // absolute epoch milliseconds; a string in another shape throws, is
                            // caught below and leaves the fallback to run.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault());
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date start = sdf.parse(epgEntity.start);
                            Date end = sdf.parse(epgEntity.stop);
                            if (start != null && end != null) {
                                Log.d("VideoPlayerActivity_TV", "[LIVE] DB current program='" + epgEntity.title + "' startUTC=" + VideoPlayerActivity_TV.formatUtcTime(start.getTime()) + " (disp=" + VideoPlayerActivity_TV.formatLocalTime(IptvUtils.applyCatchupOffset(activity, start.getTime())) + "), endUTC=" + VideoPlayerActivity_TV.formatUtcTime(end.getTime()) + " (disp=" + VideoPlayerActivity_TV.formatLocalTime(IptvUtils.applyCatchupOffset(activity, end.getTime())) + ")");
                                programCurrent = new ProgramInfo(epgEntity.title, epgEntity.description, start.getTime(), end.getTime());
                            }
                        }
                    } catch (Exception e) {
                        Log.e("VideoPlayerActivity_TV", "resolvePanelProgramInfo: error while querying current programme for " + channel.name, e);
                    }
                    // No usable EPG entry: take the program airing now from the day's list, else the nearest one
                    if (programCurrent == null) {
                        try {
                            // Loads the channel's programme list for the day that starts at
                            // ProgramDate.startOfDayMillis, in the zone that
                            // TimeZoneGuard.systemZone returns.
                            ArrayList<EpgProgram> list = activity.getChannelPrograms(channel, ProgramDate.startOfDayMillis(TimeZoneGuard.systemZone(activity)));
                            if (!list.isEmpty()) {
                                long now2 = System.currentTimeMillis();
                                EpgProgram last = null;
                                // Starting at Long.MAX_VALUE makes the first non-null programme
                                // the first candidate.
                                long bestDiff = Long.MAX_VALUE;
                                Iterator<EpgProgram> it = list.iterator();
                                while (true) {
                                    if (it.hasNext()) {
                                        EpgProgram program = it.next();
                                        if (program != null) {
                                            // The airing test uses raw start and end times,
                                            // half-open, against a clock read afresh for each
                                            // programme; a match ends the search at once.
                                            long now3 = System.currentTimeMillis();
                                            long pStart = program.startMillis;
                                            long pEnd = program.endMillis;
                                            if (now3 >= pStart && now3 < pEnd) {
                                                last = program;
                                                break;
                                            }
                                            // The distance uses times shifted by
                                            // applyCatchupOffset, measured against now2, which is
                                            // read once before the loop. With shifted times of
                                            // 600000 to 4200000 ms and now2 at 5100000, diff is
                                            // 900000; a now2 inside the window gives 0.
                                            long pStartDisp = IptvUtils.applyCatchupOffset(activity, pStart);
                                            long pEndDisp = IptvUtils.applyCatchupOffset(activity, pEnd);
                                            long diff = now2 < pStartDisp ? pStartDisp - now2 : now2 > pEndDisp ? now2 - pEndDisp : 0;
                                            // Strict less-than keeps the earlier programme on a
                                            // tie, so of two equally near programmes the first in
                                            // list order wins.
                                            if (diff < bestDiff) {
                                                bestDiff = diff;
                                                last = program;
                                            }
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                if (last != null) {
                                    Log.d("VideoPlayerActivity_TV", "[LIVE-FALLBACK] selected='" + last.title + "' startUTC=" + VideoPlayerActivity_TV.formatUtcTime(last.startMs) + " (disp=" + VideoPlayerActivity_TV.formatLocalTime(IptvUtils.applyCatchupOffset(activity, last.startMs)) + "), endUTC=" + VideoPlayerActivity_TV.formatUtcTime(last.endMs) + " (disp=" + VideoPlayerActivity_TV.formatLocalTime(IptvUtils.applyCatchupOffset(activity, last.endMs)) + ")");
                                    programCurrent = new ProgramInfo(last.title, last.description, last.startMs, last.endMs);
                                }
                            }
                        } catch (Exception ee) {
                            Log.e("VideoPlayerActivity_TV", "resolvePanelProgramInfo: error while loading TVProgram list for channel " + channel.name, ee);
                        }
                    }
                }
                // Only the finished result goes to the UI thread, where ChannelPanelUpdate
                // receives the channel, the programme or null, and the views to fill.
                activity.runOnUiThread(new ChannelPanelUpdate(activity, channel, programCurrent, playlistView2, categoryView2, channelView2, epgTextView, epgProgress2, imageView2));
                return;
            }
            case 1: {
                String type = (String) payload;
                String serverUrl = (String) textView;
                String username = (String) extra;
                String password = (String) extraView;
                String m3uUrl = (String) flags;
                String epgUrl = (String) labels;
                String name = (String) progressOrImage;
                EditPlaylistViewModel editPlaylistViewModel = (EditPlaylistViewModel) owner;
                androidx.lifecycle.b0_2 closeEvent = editPlaylistViewModel.closeEvent;
                SessionManager2 sessionManager = editPlaylistViewModel.sessionManager;
                androidx.lifecycle.b0_2 saveStatus = editPlaylistViewModel.saveStatus;
                androidx.lifecycle.b0_2 isLoading = editPlaylistViewModel.isLoading;
                // A missing original playlist throws and is reported through the outer catch.
                try {
                    if (editPlaylistViewModel.currentPlaylist == null) {
                        throw new IllegalStateException(editPlaylistViewModel.getApplication().getString(R.string.error_playlist_originale_non_chargee));
                    }
                    boolean idConnexionDetected = "id".equalsIgnoreCase(type);
                    if (idConnexionDetected) {
                        // Credentials are checked with the server only when one of them differs
                        // from the stored playlist.
                        if (!TextUtils.equals(editPlaylistViewModel.currentPlaylist.getServerUrl(), serverUrl) || !TextUtils.equals(editPlaylistViewModel.currentPlaylist.getUsername(), username) || !TextUtils.equals(editPlaylistViewModel.currentPlaylist.getPassword(), password)) {
                            XtreamClient client = new XtreamClient(serverUrl, username, password);
                            CompletableFuture future = client.authenticate();
                            try {
                                // Waits up to 15 seconds; the client is closed on success and on
                                // failure, and a reply without user_info counts as a failure.
                                JSONObject authResult = (JSONObject) future.get(15L, TimeUnit.SECONDS);
                                client.close();
                                if (authResult == null || !authResult.has("user_info")) {
                                    throw new Exception(editPlaylistViewModel.getApplication().getString(R.string.error_echec_authentification_id_edit));
                                }
                            } catch (Exception e2) {
                                client.close();
                                // A failed check returns here before any field of the playlist is
                                // changed.
                                saveStatus.i(String.format(editPlaylistViewModel.getApplication().getString(R.string.error_echec_verification_format), e2.getMessage()));
                                isLoading.i(false);
                                return;
                            }
                        }
                    } else if ("M3U_URL".equalsIgnoreCase(type) && TextUtils.equals(editPlaylistViewModel.currentPlaylist.getServerUrl(), m3uUrl)) {
                        TextUtils.equals(editPlaylistViewModel.currentPlaylist.getEpgUrl(), epgUrl);
                    }
                    PlaylistEntity playlist = editPlaylistViewModel.currentPlaylist;
                    // Change detection must run before the setters below, because playlist is the
                    // same object as editPlaylistViewModel.currentPlaylist. A null name throws here and
                    // goes to the error path.
                    boolean changed = !TextUtils.equals(playlist.getName(), name.trim()) | !TextUtils.equals(editPlaylistViewModel.currentPlaylist.getType(), type) | !TextUtils.equals(editPlaylistViewModel.currentPlaylist.getServerUrl(), "id".equalsIgnoreCase(type) ? serverUrl : m3uUrl);
                    // Non-id types drop the user name and password; the EPG URL is kept for M3U or
                    // when non-empty, so M3U_URL with an empty field stores null.
                    String username2 = "id".equalsIgnoreCase(type) ? username : null;
                    String password2 = "id".equalsIgnoreCase(type) ? password : null;
                    String epgUrl2 = ("M3U".equalsIgnoreCase(type) || !TextUtils.isEmpty(epgUrl)) ? epgUrl : null;
                    boolean changed2 = changed | !TextUtils.equals(editPlaylistViewModel.currentPlaylist.getUsername(), username2) | !TextUtils.equals(editPlaylistViewModel.currentPlaylist.getPassword(), password2) | !TextUtils.equals(editPlaylistViewModel.currentPlaylist.getEpgUrl(), epgUrl2);
                    playlist.setName(name.trim());
                    playlist.setType(type);
                    playlist.setServerUrl(idConnexionDetected ? serverUrl : m3uUrl);
                    playlist.setUsername(username2);
                    playlist.setPassword(password2);
                    playlist.setEpgUrl(epgUrl2);
                    // Only the database write is conditional; the setters above change the shared
                    // in-memory object even when changed2 is false.
                    if (changed2) {
                        editPlaylistViewModel.playlistDao.updatePlaylist(playlist);
                    }
                    // The session reloads only when the edited playlist is the current one.
                    if (playlist.getPlaylistId() == sessionManager.getCurrentPlaylistId()) {
                        sessionManager.reloadPlaylist(playlist.getPlaylistId());
                    }
                    isLoading.i(false);
                    closeEvent.i(true);
                    return;
                } catch (Exception e3) {
                    // Exceptions from the DAO, the session or a null name end here, with false
                    // sent to closeEvent.
                    Log.e("EditPlaylistVM", "Erreur lors de la sauvegarde de la playlist", e3);
                    saveStatus.i(String.format(editPlaylistViewModel.getApplication().getString(R.string.error_sauvegarde_format), e3.getMessage()));
                    isLoading.i(false);
                    closeEvent.i(false);
                    return;
                }
            }
            // Any mode other than 0 and 1, which means the mode 2 constructor, builds the QR
            // bitmap.
            default:
                String qrText = (String) extra;

                Bitmap bitmap = null;

                // An empty or null text skips encoding, and a null bitmap is posted.
                if (!TextUtils.isEmpty(qrText)) {

                    try {
                        // The hints ask for UTF-8 text and a margin of 1.
                        HashMap<EncodeHint, Object> hashMap = new HashMap<EncodeHint,
                                Object>();

                        hashMap.put(EncodeHint.CHARACTER_SET, "UTF-8");

                        hashMap.put(EncodeHint.MARGIN, 1);
                        // The loops below read 512 by 512 cells, which matches the requested size.
                        BitMatrix encode = CursorUtil.encode(qrText, 512,
                                512, hashMap);

                        bitmap = Bitmap.createBitmap(512, 512,
                                Bitmap.Config.ARGB_8888);
                        for (int i = 0; i < 512; i++) {
                            for (int i2 = 0; i2 < 512; i2++) {
                                // Set cells become opaque black 0xFF000000 and clear cells -1,
                                // which is opaque white 0xFFFFFFFF; the loops make 262144 setPixel
                                // calls.
                                bitmap.setPixel(i, i2, encode.get(i, i2) ?
                                        0xFF000000 : -1);
                            }
                        }
                    } catch (Exception ex) {
                        // An encoding or bitmap failure falls back to a null bitmap instead of
                        // stopping the update.
                        bitmap = null;
                    }
                }
                // The result is posted to the given Handler, so QrCodeUpdateTask runs on that
                // handler's thread with the holders, text, bitmap and views.
                QrCodeUpdateTask updateUITask = new QrCodeUpdateTask((boolean[]) flags, (String[]) labels, qrText, bitmap, (TextView) textView, (ImageView) progressOrImage, (VideoPlayerActivity_TV) owner);
                ((Handler) extraView).post(updateUITask);
                return;
        }
    }
}
